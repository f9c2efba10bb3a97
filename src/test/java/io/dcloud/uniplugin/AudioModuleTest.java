/*
 * Exercises AudioModule under Robolectric through Page.call, the way a page calls it: listing the
 * phone's inputs, choosing one for the next recording, and recording into a WAV file. Inputs are
 * faked by input(), which builds an AudioDeviceInfo and rewrites its hidden port fields, and by
 * plugIn(), which hands them to the shadow AudioManager. Sound comes from a Mic installed as the
 * source of every AudioRecord. The module records on another thread, so tests poll the Mic until
 * its recorders have read or its samples have run out, and only then assert.
 */
package io.dcloud.uniplugin;

import static io.dcloud.uniplugin.Page.call;
import static io.dcloud.uniplugin.Page.options;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecord;

import org.robolectric.RuntimeEnvironment;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioModuleTest {
    private Context context;
    private AudioModule module;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Joining sets the module's SDK instance, so its methods run with the application context
        // and its global events land in the Page.
        module = new Page(context).join(new AudioModule());
    }

    /**
     * An input as the phone lists it: Robolectric's builder gives each one id 0, no name, no role,
     * and the output device code of its type, so these are set as an input's.
     */
    static AudioDeviceInfo input(int type, int id, String name, String address) {
        // The builder only sets the type, so the rest is written into the device's port by
        // reflection.
        AudioDeviceInfo d = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        Object port = ReflectionHelpers.getField(d, "mPort");
        // The id sits on the port's handle, not on the port itself.
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", id);
        ReflectionHelpers.setField(port, "mName", name);
        ReflectionHelpers.setField(port, "mAddress", address);
        ReflectionHelpers.setField(port, "mRole", 1); // AudioPort.ROLE_SOURCE
        // Replaces the output code the builder stored with the input code for the same public
        // type, found by AudioDeviceInfo's own static conversion, so the device reads back as that
        // input type.
        ReflectionHelpers.setField(port, "mType", ReflectionHelpers.callStaticMethod(AudioDeviceInfo.class,
                "convertDeviceTypeToInternalInputDevice", ReflectionHelpers.ClassParameter.from(int.class, type)));
        return d;
    }

    private void plugIn(AudioDeviceInfo... inputs) {
        // Replaces the whole list each call; the tests index the module's listing by position,
        // expecting this order.
        shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setInputDevices(Arrays.asList(inputs));
    }

    @Test
    public void listsEachInputWithItsIdTypeNameAndAddress() {
        plugIn(input(AudioDeviceInfo.TYPE_BUILTIN_MIC, 7, "Built-in mic", "bottom"),
                input(AudioDeviceInfo.TYPE_USB_HEADSET, 12, "USB headset", "card=1;device=0"));

        // Page.call returns whatever the method handed its callback before returning.
        JSONObject ret = call(module, "listInputDevices", new JSONObject());

        assertEquals(true, ret.get("ok"));
        JSONArray devices = ret.getJSONArray("devices");
        assertEquals(2, devices.size());
        JSONObject usb = devices.getJSONObject(1);
        // The id comes back as the string "12", not as the int given to input().
        assertEquals("12", usb.get("id"));
        assertEquals("usb", usb.get("type"));
        assertEquals("USB headset", usb.get("name"));
        assertEquals("card=1;device=0", usb.get("address"));
        // Follows from the source role set in input().
        assertEquals(true, usb.get("isSource"));
        assertEquals("7", devices.getJSONObject(0).get("id"));
        assertEquals("builtin", devices.getJSONObject(0).get("type"));
    }

    @Test
    public void typeLabelsCoverEachGroupAndOther() {
        int[] types = {AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET,
                AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_WIRED_HEADSET,
                AudioDeviceInfo.TYPE_LINE_ANALOG, AudioDeviceInfo.TYPE_IP, AudioDeviceInfo.TYPE_TELEPHONY,
                AudioDeviceInfo.TYPE_FM_TUNER};
        AudioDeviceInfo[] inputs = new AudioDeviceInfo[types.length];
        // Ids run 1 to 8, so no device keeps the builder's id 0; the empty address is accepted.
        for (int i = 0; i < types.length; i++) inputs[i] = input(types[i], i + 1, "in" + i, "");
        plugIn(inputs);

        JSONArray devices = call(module, "listInputDevices", new JSONObject()).getJSONArray("devices");

        String[] labels = new String[devices.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = devices.getJSONObject(i).getString("type");
        // Wired headset and analog line both map to "wired", while telephony and FM tuner, in no
        // group, fall to "other".
        assertArrayEquals(new String[]{"bluetooth", "ble", "usb", "wired", "wired", "ip", "other", "other"}, labels);
    }

    @Test
    public void chosenInputIsTheNextRecordersPreferredDevice() throws Exception {
        AudioDeviceInfo usb = input(AudioDeviceInfo.TYPE_USB_HEADSET, 12, "USB headset", "");
        plugIn(input(AudioDeviceInfo.TYPE_BUILTIN_MIC, 7, "Built-in mic", ""), usb);
        // An empty clip with silence after keeps the recorder reading zeros for as long as
        // recording lasts, so each recorder surely reaches the Mic and is counted.
        Mic mic = Mic.play(new byte[0], true);
        // Index 1 is the USB headset because the listing keeps plugIn's order; its id goes back as
        // the string the listing gave.
        String id = call(module, "listInputDevices", new JSONObject()).getJSONArray("devices").getJSONObject(1).getString("id");

        assertEquals(true, call(module, "setInputDevice", options("deviceId", id)).get("ok"));
        assertEquals(true, call(module, "startRecord", new JSONObject()).get("ok"));
        // Recording starts on another thread, so the recorder is only known once it has read from
        // the Mic.
        AudioRecord first = recorder(mic, 1);
        call(module, "stopRecord", new JSONObject());
        assertEquals(usb, first.getPreferredDevice());

        // Choosing -1 clears the choice, so the next recorder has no preferred device.
        call(module, "setInputDevice", options("deviceId", -1));
        call(module, "startRecord", new JSONObject());
        AudioRecord second = recorder(mic, 2);
        call(module, "stopRecord", new JSONObject());
        assertNull(second.getPreferredDevice());
    }

    /** Waits until the n-th recorder has read from the microphone, and returns it. */
    private static AudioRecord recorder(Mic mic, int n) throws InterruptedException {
        // Polls at most 200 times 10 ms, about 2 s, then lets the size assertion fail if the
        // recorder never came.
        for (int i = 0; i < 200 && mic.recorders.size() < n; i++) Thread.sleep(10);
        assertEquals(n, mic.recorders.size());
        return mic.recorders.get(n - 1);
    }

    @Test
    public void recordsTheMicrophoneIntoA16kMonoWav() throws Exception {
        byte[] samples = new byte[16000]; // half a second
        // A pattern that changes at every position, so a shifted, dropped or reordered byte in the
        // file fails the content check.
        for (int i = 0; i < samples.length; i++) samples[i] = (byte) (i * 7);
        // No silence after: once the samples are played, reads return 0 bytes, so the file holds
        // exactly these samples.
        Mic mic = Mic.play(samples, false);

        assertEquals(true, call(module, "startRecord", new JSONObject()).get("ok"));
        // A second start while recording still answers ok and opens no second recorder, as the
        // recorder count below shows.
        assertEquals(true, call(module, "startRecord", new JSONObject()).get("ok"));
        // Waits up to about 3 s for the Mic to have played everything before stopping.
        for (int i = 0; i < 300 && !mic.played(); i++) Thread.sleep(10);
        JSONObject ret = call(module, "stopRecord", new JSONObject());

        assertEquals(1, mic.recorders.size());
        assertEquals(true, ret.get("ok"));
        assertTrue(ret.getLongValue("duration") >= 0);
        File wav = new File(ret.getString("path"));
        assertEquals(new File(context.getExternalCacheDir(), "record"), wav.getParentFile());
        assertTrue(wav.getName().matches("rec-\\d+\\.wav"));
        byte[] bytes = Files.readAllBytes(wav.toPath());
        ByteBuffer h = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(bytes, 0, 4, "US-ASCII"));
        // The RIFF size counts the 36 header bytes after this field plus the data: 36 + 16000 =
        // 16036.
        assertEquals(36 + samples.length, h.getInt(4));
        assertEquals("WAVEfmt ", new String(bytes, 8, 8, "US-ASCII"));
        assertEquals(16, h.getInt(16));
        assertEquals(1, h.getShort(20));          // PCM
        assertEquals(1, h.getShort(22));          // mono
        assertEquals(16000, h.getInt(24));
        // 16000 samples a second times 1 channel times 2 bytes gives 32000.
        assertEquals(32000, h.getInt(28));        // byte rate
        assertEquals(2, h.getShort(32));          // block align
        assertEquals(16, h.getShort(34));         // bits
        assertEquals("data", new String(bytes, 36, 4, "US-ASCII"));
        assertEquals(samples.length, h.getInt(40));
        // The samples follow the 44-byte header unchanged.
        assertArrayEquals(samples, Arrays.copyOfRange(bytes, 44, bytes.length));
    }

    @Test
    public void recordingThatCapturedNothingAnswersAnEmptyPath() {
        // Neither samples nor silence: every read returns 0, so nothing is captured.
        Mic.play(new byte[0], false);
        call(module, "startRecord", new JSONObject());
        JSONObject ret = call(module, "stopRecord", new JSONObject());
        assertEquals(true, ret.get("ok"));
        // With nothing captured, stop still answers ok but gives an empty path instead of a file.
        assertEquals("", ret.get("path"));
    }
}
