/*
 * Stand-in for Vosk's Recognizer (org.vosk), which can't be had here. It collects the 16-bit mono
 * audio it is given and, for the final result, writes it as a WAV and hands it on to Debian's
 * pocketsphinx_continuous (its en-us model), answering Vosk's JSON: {"text": "recognized words"}.
 */
package org.vosk;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

public class Recognizer implements AutoCloseable {
    private final int sampleRate;
    private final ByteArrayOutputStream audio = new ByteArrayOutputStream();

    /**
     * The model is only checked for null, while Vosk's recognizer decodes with it.
     */
    public Recognizer(Model model, float sampleRate) throws IOException {
        if (model == null) throw new IOException("Failed to create a recognizer: no model");
        this.sampleRate = (int) sampleRate;
    }

    /** Collects the audio; the words come with the final result, so it never ends an utterance. */
    public boolean acceptWaveForm(byte[] data, int len) {
        audio.write(data, 0, len);
        // Always false here; Vosk's returns true when silence ends an utterance.
        return false;
    }

    public String getFinalResult() {
        File wav = null;
        try {
            wav = File.createTempFile("vosk-", ".wav");
            Files.write(wav.toPath(), wav(audio.toByteArray()));
            Process p = new ProcessBuilder("pocketsphinx_continuous", "-infile", wav.getAbsolutePath(),
                    "-samprate", String.valueOf(sampleRate), "-logfn", "/dev/null")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
                throw new IllegalStateException("pocketsphinx_continuous failed");
            }
            JSONObject result = new JSONObject();
            result.put("text", String.join(" ", out.trim().split("\\s+")));
            audio.reset();
            return result.toJSONString();
        } catch (IOException e) {
            throw new IllegalStateException("pocketsphinx_continuous failed", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted", e);
        } finally {
            if (wav != null) wav.delete();
        }
    }

    private byte[] wav(byte[] pcm) {
        ByteBuffer b = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length);
        b.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1);
        b.putInt(sampleRate).putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length).put(pcm);
        return b.array();
    }

    /**
     * Only drops the collected audio; Vosk's frees its native recognizer.
     */
    @Override
    public void close() {
        audio.reset();
    }
}
