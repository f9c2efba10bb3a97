/*
 * Drives the four modules one after another as a page would, printing each call's options and
 * answer and every global event: a recording from a Mic fed by the -Dmic file, a BLE scan started
 * and stopped, the pen's listing and audio scan, and wake-word listening. The same clip is played
 * twice, once for the recording and once for the wake-word module's own recorder.
 */
package io.dcloud.uniplugin;

import android.app.Activity;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

/**
 * The uni-app host's part, under Robolectric: on an Activity it makes the SDK instance, hands it to
 * the four modules, and calls them the way a page does, printing every answer and global event.
 * The phone has one input, a built-in microphone: -Dmic=FILE (16 kHz mono 16-bit, raw or WAV) is what the microphone hears, then silence;
 * -Dpen=DIR is mounted as the recorder pen's removable volume. Runs only when named:
 * mvn -q test -Dtest=HostExample -Dmic=FILE [-Dpen=DIR]
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Page page = new Page(activity);
        // Prints each global event as it arrives, beside the Page's own listener that stores it.
        page.instance.addGlobalEventListener((name, params) -> System.out.println("event " + name + " " + JSONObject.toJSONString(params)));
        Shadows.shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setInputDevices(
                List.of(AudioModuleTest.input(AudioDeviceInfo.TYPE_BUILTIN_MIC, 1, "Built-in mic", "bottom")));
        String pen = System.getProperty("pen");
        // Without -Dpen no volume is mounted, so the pen module finds no pen.
        if (pen != null) AxsPenUsbModuleTest.mountVolume(activity, new File(pen).getAbsoluteFile());
        // Without -Dmic the clip is empty, so played() is true at once and the waits below end
        // immediately.
        byte[] speech = micInput(System.getProperty("mic"));

        AudioModule audio = page.join(new AudioModule());
        call(audio, "listInputDevices", "{}");
        // A new Mic replaces the source for every recorder opened from now on.
        Mic mic = Mic.play(speech, true);
        call(audio, "startRecord", "{}");
        while (!mic.played()) Thread.sleep(50);
        // Reached only once the loop above saw the whole clip read; that loop has no time limit
        // and, at 32 bytes a millisecond, lasts as long as the clip.
        call(audio, "stopRecord", "{}");

        BleModule ble = page.join(new BleModule());
        call(ble, "init", "{}");
        call(ble, "requestPermissions", "{}");
        call(ble, "startScan", "{}");
        call(ble, "stopScan", "{}");

        AxsPenUsbModule penModule = page.join(new AxsPenUsbModule());
        call(penModule, "start", "{}");
        call(penModule, "scanAudio", "{}");
        call(penModule, "checkAudioPermission", "{}");
        call(penModule, "stop", "{}");

        WakeWordModule wake = page.join(new WakeWordModule());
        call(wake, "init", "{}");
        // The clip is played again from the start for the wake-word module's recorder.
        mic = Mic.play(speech, true);
        call(wake, "start", "{}");
        while (!mic.played()) Thread.sleep(50);
        Thread.sleep(3000); // 1.5 s of silence ends the utterance, then it is transcribed
        call(wake, "stop", "{}");
    }

    /** The microphone's samples: a raw file as it is, a WAV without its 44-byte header. */
    private static byte[] micInput(String file) throws Exception {
        if (file == null) return new byte[0];
        byte[] bytes = Files.readAllBytes(Path.of(file));
        // A WAV is recognised only by its RIFF tag and is taken to have the plain 44-byte header;
        // anything else counts as raw samples.
        boolean wav = bytes.length > 44 && new String(bytes, 0, 4, "US-ASCII").equals("RIFF");
        return wav ? Arrays.copyOfRange(bytes, 44, bytes.length) : bytes;
    }

    private static void call(UniModule module, String method, String options) {
        // Options are given as JSON text and parsed into the JSONObject Page.call expects.
        JSONObject answer = Page.call(module, method, JSONObject.parseObject(options));
        System.out.println(module.getClass().getSimpleName() + "." + method + " " + options + " -> " + answer);
    }
}
