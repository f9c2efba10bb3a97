/*
 * Runs WakeWordModule under Robolectric, joined to a Page that records the events it fires, and
 * feeds it microphone input through Mic.play as little-endian 16-bit samples. tone and the byte
 * counts below take 32 bytes per millisecond, that is 16 kHz mono. Each test calls init before
 * start and then polls for "wakeWordText" events. It checks their text, the WAV saved at
 * audioPath, and the files and threads left behind. tearDown stops the module after every test.
 */
package io.dcloud.uniplugin;

import static io.dcloud.uniplugin.Page.call;
import static io.dcloud.uniplugin.Page.options;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WakeWordModuleTest {
    /**
     * A system file that is read as-is and played whole; the tests that use it need it installed.
     */
    static final Path GO_FORWARD = Path.of("/usr/share/pocketsphinx/test/data/goforward.raw");

    private Context context;
    private Page page;
    private WakeWordModule module;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        page = new Page(context);
        module = page.join(new WakeWordModule());
    }

    @After
    public void tearDown() {
        // Runs after every test, including those that never called start.
        module.stop(new JSONObject());
    }

    private void init() {
        assertEquals(true, call(module, "init", new JSONObject()).get("ok"));
    }

    private List<Map<String, Object>> awaitEvents(int n, long seconds) throws InterruptedException {
        // Polls every 50 ms, at most seconds*20 times, and stops early once n events are there. It
        // returns what it has, possibly fewer than n, so callers assert the count.
        for (long i = 0; i < seconds * 20 && page.events("wakeWordText").size() < n; i++) Thread.sleep(50);
        return page.events("wakeWordText");
    }

    /** 16-bit samples: a square wave of the given amplitude, or silence at 0, for ms milliseconds. */
    static byte[] tone(int amplitude, int ms) {
        // 16 samples per ms at 2 bytes each, so tone(1000, 500) gives 8000 samples in 16000 bytes.
        ByteBuffer b = ByteBuffer.allocate(ms * 32).order(ByteOrder.LITTLE_ENDIAN);
        // The sign flips every 20 samples, so one period is 40 samples (2.5 ms); an amplitude of 0
        // writes zeros.
        for (int i = 0; i < ms * 16; i++) b.putShort((short) ((i / 20) % 2 == 0 ? amplitude : -amplitude));
        return b.array();
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }

    private static byte[] pcmOf(String wavPath) throws Exception {
        byte[] wav = Files.readAllBytes(Path.of(wavPath));
        // Bytes 40 to 43 of the 44-byte header hold the data size, which must equal all the bytes
        // after the header.
        assertEquals(wav.length - 44, ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(40));
        return Arrays.copyOfRange(wav, 44, wav.length);
    }

    @Test
    public void initCopiesTheModelAndStartNeedsIt() {
        assertEquals("not initialized", module.start(new JSONObject()).get("err"));
        init();
        // init unpacks the model into the app's files dir; Model requires this am folder to load.
        assertTrue(new File(context.getFilesDir(), "vosk-model-small-cn/am").isDirectory());
    }

    @Test
    public void transcribesAndSavesEachUtterance() throws Exception {
        byte[] speech = Files.readAllBytes(GO_FORWARD);
        Mic.play(speech, true);
        init();

        assertEquals(true, module.start(new JSONObject()).get("ok"));
        List<Map<String, Object>> events = awaitEvents(1, 20);
        assertEquals(true, module.stop(new JSONObject()).get("ok"));

        assertEquals(1, events.size());
        // The text goes into the failure message, so a wrong transcription shows up.
        assertTrue(String.valueOf(events.get(0).get("text")), ((String) events.get(0).get("text")).contains("go forward"));
        File wav = new File((String) events.get(0).get("audioPath"));
        assertEquals(new File(context.getExternalCacheDir(), "wake"), wav.getParentFile());
        assertTrue(wav.getName().matches("utt-\\d+\\.wav"));
        // the utterance is a stretch of what the microphone played, from a 20 ms read on
        byte[] played = concat(speech, new byte[32000 * 3]);
        byte[] pcm = pcmOf(wav.getPath());
        boolean found = false;
        // Steps of 640 bytes are 20 ms, so the saved audio must start exactly on a read boundary;
        // copyOfRange pads with zeros past the end.
        for (int off = 0; off < speech.length && !found; off += 640) {
            found = Arrays.equals(pcm, Arrays.copyOfRange(played, off, off + pcm.length));
        }
        assertTrue(found);
        // After stop, no thread whose name starts with wake-word- may still be alive.
        assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("wake-word-")));
    }

    @Test
    public void onlyInputAtTheThresholdCountsAsSpeech() throws Exception {
        // 400 ms of silence, then 500 ms of a tone of amplitude 400. The default threshold must
        // reject it and a threshold of 300 must accept it.
        byte[] quiet = concat(tone(0, 400), tone(400, 500));
        Mic.play(quiet, true);
        init();
        module.start(new JSONObject());
        // A fixed wait, since an event that never comes can't be awaited.
        Thread.sleep(2500);
        module.stop(new JSONObject());
        assertTrue(page.events.isEmpty());

        Mic.play(quiet, true);
        module.start(options("threshold", 300));
        assertEquals(1, awaitEvents(1, 10).size());
    }

    @Test
    public void silenceOfOneAndAHalfSecondsEndsAnUtteranceAndTheWakeFolderKeeps200Files() throws Exception {
        File wake = new File(context.getExternalCacheDir(), "wake");
        wake.mkdirs();
        // 200 old files whose last-modified times rise with i, so old-0 is the oldest. The two new
        // utterances make 202 files, and the oldest two must go.
        for (int i = 0; i < 200; i++) {
            File old = new File(wake, "old-" + i + ".wav");
            Files.write(old.toPath(), new byte[1]);
            old.setLastModified(1_000_000L * (i + 1));
        }
        // 1 s of silence stays inside the utterance, 2 s end it; each keeps 300 ms from before it
        Mic.play(concat(tone(0, 500), tone(1000, 500), tone(0, 1000), tone(1000, 500), tone(0, 2000),
                tone(1000, 500)), true);
        init();

        module.start(new JSONObject());
        List<Map<String, Object>> events = awaitEvents(2, 20);
        module.stop(new JSONObject());

        assertEquals(2, events.size());
        // 9600 bytes is 300 ms at 32 bytes per ms, and each 640 is one 20 ms read. That gives 24
        // reads of the first tone, 50 of the 1 s gap, 25 of the second tone and 75 (1.5 s) of the
        // 2 s silence.
        assertEquals(9600 + 640 * (24 + 50 + 25 + 75), pcmOf((String) events.get(0).get("audioPath")).length);
        // Only the last tone: 300 ms before it, 24 reads of it and 75 of silence after it.
        assertEquals(9600 + 640 * (24 + 75), pcmOf((String) events.get(1).get("audioPath")).length);
        String[] names = wake.list();
        assertEquals(200, names.length);
        List<String> kept = Arrays.asList(names);
        assertFalse(kept.contains("old-0.wav") || kept.contains("old-1.wav"));
        assertTrue(kept.contains("old-2.wav"));
    }
}
