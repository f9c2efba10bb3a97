/*
 * Listens to the microphone, cuts speech into utterances with an energy threshold, transcribes
 * each offline with Vosk and reports it to JavaScript. init copies the model from the app assets
 * to internal storage and loads it. start opens a 16 kHz mono 16-bit AudioRecord and runs two
 * threads: listenLoop reads 20 ms chunks and queues finished utterances on pendingUtterances.
 * processLoop takes each one, recognizes it, saves a WAV copy and fires wakeWordText with text and
 * audioPath. stop ends both threads, and the WAV folder is pruned after every utterance.
 */
package io.dcloud.uniplugin;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.vosk.Model;
import org.vosk.Recognizer;

public class WakeWordModule extends UniModule {
    private static final String TAG = "WakeWordModule";
    private static final String EVENT = "wakeWordText";
    /**
     * All sizes below assume 16-bit mono PCM: 2 bytes per sample, so 32 000 bytes per second at
     * this rate.
     */
    private static final int SAMPLE_RATE = 16000;
    private static final int READ_MS = 20;
    /**
     * 16000 * 20 / 1000 * 2 = 640 bytes, i.e. 320 samples or 20 ms of audio per read.
     */
    private static final int READ_BYTES = SAMPLE_RATE * READ_MS / 1000 * 2;

    private AudioRecord audioRecord;
    private Thread listenThread;
    private Thread processThread;
    /**
     * Hand-off from listener to processor; it is unbounded, so capture never waits on slow
     * recognition.
     */
    private final LinkedBlockingQueue<byte[]> pendingUtterances = new LinkedBlockingQueue<>();
    /**
     * Shared run flag read by both worker threads; volatile so that a change made by stop is seen
     * by them.
     */
    private volatile boolean listening = false;
    private Model model;
    /**
     * Set only after the model loads; start refuses to run until then.
     */
    private volatile boolean initialized = false;
    /**
     * RMS level in raw 16-bit sample units (full scale 32768) at or above which a chunk counts as
     * speech; start can change it.
     */
    private volatile double speechThreshold = 500.0;

    @UniJSMethod(uiThread = false)
    public void init(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "init called");
        JSONObject ret = new JSONObject();
        try {
            // Copying is skipped once the model folder exists, so only the first init copies the
            // assets.
            String modelPath = copyModelFromAssets(mUniSDKInstance.getContext());
            Log.i(TAG, "model assets copied to " + modelPath);
            model = new Model(modelPath);
            initialized = true;
            Log.i(TAG, "model loaded ok");
            ret.put("ok", true);
        } catch (Exception e) {
            Log.e(TAG, "init failed", e);
            ret.put("ok", false);
            ret.put("err", String.valueOf(e.getMessage()));
        }
        if (callback != null) callback.invoke(ret);
    }

    /**
     * Unlike init, this answers synchronously by returning the JSON object.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject start(JSONObject options) {
        Log.i(TAG, "start called");
        JSONObject ret = new JSONObject();
        if (!initialized) {
            ret.put("ok", false);
            ret.put("err", "not initialized");
            return ret;
        }

        if (options != null) {
            // getDoubleValue yields 0 for a missing key, so an absent or non-positive threshold
            // keeps the current value. The value is applied even when already listening, so
            // calling start again adjusts a running detector.
            double thr = options.getDoubleValue("threshold");
            if (thr > 0) speechThreshold = thr;
        }

        if (listening) {
            ret.put("ok", true);
            return ret;
        }
        try {
            int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // Holds at least two 640-byte reads, so the buffer is never below 1280 bytes even if
            // the reported minimum is smaller.
            bufferSize = Math.max(bufferSize, READ_BYTES * 2);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            // An AudioRecord that could not be set up reports a state other than STATE_INITIALIZED
            // instead of throwing, so the state is checked and the object released.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release();
                audioRecord = null;
                ret.put("ok", false);
                ret.put("err", "AudioRecord init failed");
                return ret;
            }
            audioRecord.startRecording();
            // listening must be true before the threads start, since both loops stop as soon as
            // they find it false.
            listening = true;
            listenThread = new Thread(this::listenLoop, "wake-word-listener");
            listenThread.start();
            processThread = new Thread(this::processLoop, "wake-word-processor");
            // Priority 2 is below Thread.NORM_PRIORITY (5), so recognition yields CPU time to the
            // capture thread.
            processThread.setPriority(2);
            processThread.start();
            ret.put("ok", true);
        } catch (Exception e) {
            Log.e(TAG, "start failed", e);
            ret.put("ok", false);
            ret.put("err", String.valueOf(e.getMessage()));
        }
        return ret;
    }

    @UniJSMethod(uiThread = false)
    public JSONObject stop(JSONObject options) {
        // Order matters. Stopping the recorder ends the listener's blocking read. The listener is
        // joined before the recorder is released, so it does not read from a released object. The
        // processor is joined last because it keeps draining queued utterances after listening
        // turns false.
        listening = false;
        if (audioRecord != null) {
            try { audioRecord.stop(); } catch (Exception ignored) {}
        }
        if (listenThread != null) {
            try { listenThread.join(2000); } catch (InterruptedException ignored) {}
            listenThread = null;
        }
        if (audioRecord != null) {
            try { audioRecord.release(); } catch (Exception ignored) {}
            audioRecord = null;
        }
        if (processThread != null) {
            try { processThread.join(3000); } catch (InterruptedException ignored) {}
            processThread = null;
        }

        JSONObject ret = new JSONObject();
        ret.put("ok", true);
        return ret;
    }

    // ── VAD listen loop ─────────────────────────────────────────────────

    private void listenLoop() {
        byte[] pcmBuf = new byte[READ_BYTES];
        ByteArrayOutputStream utterance = new ByteArrayOutputStream();
        boolean inSpeech = false;
        int silentChunks = 0;
        // 75 consecutive quiet chunks of 20 ms, i.e. 1.5 s of silence, end an utterance.
        final int SILENT_THRESHOLD = 75;
        // 16000 * 2 * 30 = 960 000 bytes, so an utterance is cut at 30 s even without a pause.
        final int MAX_UTTERANCE_BYTES = SAMPLE_RATE * 2 * 30;
        ByteArrayOutputStream prePad = new ByteArrayOutputStream();
        // 16000 * 2 * 300 / 1000 = 9600 bytes: the last 300 ms before speech onset, prepended so
        // the start of speech is kept.
        final int PRE_PAD_BYTES = SAMPLE_RATE * 2 * 300 / 1000;

        while (listening) {
            int read = audioRecord.read(pcmBuf, 0, pcmBuf.length);
            // A zero or negative count, meaning no data or an error code, skips the chunk without
            // touching the detector state.
            if (read <= 0) continue;

            double energy = rms(pcmBuf, read);
            boolean speech = energy >= speechThreshold;

            // Idle state: every chunk goes into a rolling pre-pad trimmed to its newest 9600
            // bytes. For example, after 16 chunks it holds 10 240 bytes and the oldest 640 are
            // dropped.
            if (!inSpeech) {
                prePad.write(pcmBuf, 0, read);
                byte[] all = prePad.toByteArray();
                if (all.length > PRE_PAD_BYTES) {
                    prePad.reset();
                    prePad.write(all, all.length - PRE_PAD_BYTES, PRE_PAD_BYTES);
                }
                // The chunk that crossed the threshold is already in the pre-pad, so the utterance
                // starts with up to 300 ms ending at that chunk.
                if (speech) {
                    inSpeech = true;
                    byte[] pre = prePad.toByteArray();
                    utterance.write(pre, 0, pre.length);
                    prePad.reset();
                    silentChunks = 0;
                }
                continue;
            }

            // In speech, every chunk is kept, quiet ones included, so a finished utterance ends
            // with the 1.5 s of silence that closed it. Any speech chunk resets the silence count.
            utterance.write(pcmBuf, 0, read);
            if (speech) {
                silentChunks = 0;
            } else {
                silentChunks++;
            }

            if (silentChunks >= SILENT_THRESHOLD || utterance.size() >= MAX_UTTERANCE_BYTES) {
                inSpeech = false;
                silentChunks = 0;
                byte[] audio = utterance.toByteArray();
                utterance.reset();
                pendingUtterances.offer(audio);
            }
        }
    }

    // ── Process thread ──────────────────────────────────────────────────

    private void processLoop() {
        // Keeps running after stop while items remain, so utterances queued before stop are still
        // delivered. The 1 s poll timeout lets the loop notice listening turning false when the
        // queue is empty.
        while (listening || !pendingUtterances.isEmpty()) {
            byte[] audio;
            try {
                audio = pendingUtterances.poll(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                break;
            }
            if (audio == null) continue;

            // A null text (clip too short or recognition failed) still yields an event with an
            // empty string, but a failed WAV save drops the event entirely.
            String text = recognize(audio);
            String path = saveWav(audio);
            if (path != null) {
                Log.i(TAG, "dispatch event: " + text + " audio=" + path);
                Map<String, Object> params = new HashMap<>();
                params.put("text", text != null ? text : "");
                params.put("audioPath", path);
                try {
                    if (mUniSDKInstance != null) {
                        mUniSDKInstance.fireGlobalEventCallback(EVENT, params);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "fire event failed", e);
                }
            }
            cleanupWakeDir();
        }
    }

    /**
     * Uses the external app cache when available and the internal cache otherwise, since
     * getExternalCacheDir returns null when shared storage is unavailable. Files go in a wake
     * subfolder created on demand.
     */
    private File wakeDir() {
        File dir = mUniSDKInstance.getContext().getExternalCacheDir();
        if (dir == null) dir = mUniSDKInstance.getContext().getCacheDir();
        dir = new File(dir, "wake");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    private void cleanupWakeDir() {
        try {
            File dir = wakeDir();
            File[] files = dir.listFiles();
            if (files == null) return;
            // Oldest first, so the loop below removes the oldest files until both limits hold.
            Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            long total = 0;
            for (File f : files) total += f.length();
            int count = files.length;
            final long MAX_BYTES = 100L * 1024 * 1024;
            final int MAX_FILES = 200;
            // Deletes while the folder exceeds 100 MiB or 200 files; for example, 205 small files
            // lose their 5 oldest. A file that cannot be deleted leaves the totals unchanged, and
            // the next one is tried.
            for (File f : files) {
                if (total > MAX_BYTES || count > MAX_FILES) {
                    long len = f.length();
                    if (f.delete()) { total -= len; count--; }
                }
            }
        } catch (Exception ignored) {}
    }

    // ── Recognize via Vosk ──────────────────────────────────────────────

    private String recognize(byte[] audio) {
        // 16000 * 2 * 60 / 1000 = 1920 bytes, so clips under 60 ms return null without running the
        // recognizer.
        if (audio == null || audio.length < SAMPLE_RATE * 2 * 60 / 1000) return null;
        Recognizer r = null;
        try {
            // A fresh recognizer per utterance carries no state between clips and is closed in
            // finally to free its resources.
            r = new Recognizer(model, SAMPLE_RATE);
            r.acceptWaveForm(audio, audio.length);
            // 9600 zero bytes are 300 ms of silence, fed after the clip before the final result is
            // read.
            byte[] silence = new byte[SAMPLE_RATE * 2 * 300 / 1000];
            r.acceptWaveForm(silence, silence.length);
            String result = r.getFinalResult();
            // The final result is JSON whose text field holds the transcript; a missing object or
            // field yields an empty string, and a parse error goes to the catch and returns null.
            JSONObject json = JSONObject.parseObject(result);
            String text = json == null ? "" : json.getString("text");
            String trimmed = text == null ? "" : text.trim();
            Log.i(TAG, "recognized: [" + trimmed + "] len=" + audio.length);
            return trimmed;
        } catch (Exception e) {
            Log.e(TAG, "recognize failed", e);
            return null;
        } finally {
            if (r != null) {
                try { r.close(); } catch (Exception ignored) {}
            }
        }
    }

    // ── WAV file ────────────────────────────────────────────────────────

    private String saveWav(byte[] pcm) {
        try {
            File dir = wakeDir();
            // Named by the current time in milliseconds.
            File out = new File(dir, "utt-" + System.currentTimeMillis() + ".wav");
            try (FileOutputStream fos = new FileOutputStream(out)) {
                writeWavHeader(fos, pcm.length);
                fos.write(pcm);
            }
            return out.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "saveWav failed", e);
            return null;
        }
    }

    /**
     * Writes the 44-byte canonical PCM WAV header. The RIFF size is the data length plus the 36
     * header bytes after that field; for example, one second of audio (32 000 bytes) gives 32 036
     * and a 32 044-byte file.
     */
    private void writeWavHeader(FileOutputStream fos, int dataLen) throws IOException {
        int fileLen = dataLen + 36;
        int byteRate = SAMPLE_RATE * 2;
        fos.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        writeIntLE(fos, fileLen);
        fos.write("WAVE".getBytes(StandardCharsets.US_ASCII));
        fos.write("fmt ".getBytes(StandardCharsets.US_ASCII));
        // fmt chunk: a 16-byte body with format 1 (integer PCM), 1 channel, 16 000 Hz, 32 000
        // bytes per second, 2-byte frames and 16 bits per sample.
        writeIntLE(fos, 16);
        writeShortLE(fos, 1);
        writeShortLE(fos, 1);
        writeIntLE(fos, SAMPLE_RATE);
        writeIntLE(fos, byteRate);
        writeShortLE(fos, 2);
        writeShortLE(fos, 16);
        fos.write("data".getBytes(StandardCharsets.US_ASCII));
        writeIntLE(fos, dataLen);
    }

    /**
     * Little-endian, low byte first, as RIFF requires; for example, 16 000 (0x3E80) is written as
     * 80 3E 00 00.
     */
    private void writeIntLE(FileOutputStream fos, int v) throws IOException {
        fos.write(v & 0xff);
        fos.write((v >> 8) & 0xff);
        fos.write((v >> 16) & 0xff);
        fos.write((v >> 24) & 0xff);
    }

    private void writeShortLE(FileOutputStream fos, int v) throws IOException {
        fos.write(v & 0xff);
        fos.write((v >> 8) & 0xff);
    }

    // ── Utilities ───────────────────────────────────────────────────────

    private double rms(byte[] pcm, int len) {
        // Rebuilds each little-endian sample: the low byte is masked to 0..255 and the high byte
        // keeps its sign, so bytes 0x0C 0xFE give -500. The mean square is taken at 1.0 full scale
        // and scaled back, so a steady amplitude of 500 returns 500, exactly the default
        // threshold.
        int samples = len / 2;
        double sum = 0;
        for (int i = 0; i < samples; i++) {
            int lo = pcm[i * 2] & 0xFF;
            int hi = pcm[i * 2 + 1];
            short s = (short) (hi << 8 | lo);
            double d = s / 32768.0;
            sum += d * d;
        }
        return Math.sqrt(sum / samples) * 32768.0;
    }

    private String copyModelFromAssets(Context ctx) throws IOException {
        // The copy counts as complete when its am subfolder exists under the app's files
        // directory; otherwise the whole asset folder is copied.
        File dir = new File(ctx.getFilesDir(), "vosk-model-small-cn");
        File amDir = new File(dir, "am");
        if (amDir.isDirectory()) return dir.getAbsolutePath();

        copyAssetDir(ctx, "vosk-model-small-cn", dir);
        return dir.getAbsolutePath();
    }

    private void copyAssetDir(Context ctx, String assetPath, File dest) throws IOException {
        // AssetManager.list returns a folder's entries and an empty array for a file, so a
        // non-empty result means recurse and anything else means copy the bytes.
        String[] children = ctx.getAssets().list(assetPath);
        if (children != null && children.length > 0) {
            dest.mkdirs();
            for (String child : children) {
                copyAssetDir(ctx, assetPath + "/" + child, new File(dest, child));
            }
        } else {
            // Some asset managers (Robolectric's among them) list a folder's nested files as
            // "am/x", so a file's folder may not be made yet.
            dest.getParentFile().mkdirs();
            try (InputStream in = ctx.getAssets().open(assetPath);
                 FileOutputStream out = new FileOutputStream(dest)) {
                // Copies in 8 KiB blocks until read signals the end of the stream.
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
            }
        }
    }
}
