/*
 * Exposes microphone capture to a uni-app JavaScript layer: it lists input devices, remembers a
 * chosen device id, records 16 kHz mono 16-bit PCM on a background thread and saves it as a WAV
 * file in the app cache. startRecord builds and starts an AudioRecord and spawns recordLoop, which
 * buffers every chunk in memory while the volatile recording flag is true. stopRecord clears the
 * flag, stops the recorder, joins the thread for up to two seconds, releases the recorder and
 * reports the saved path and elapsed seconds. Each call answers through its callback with an "ok"
 * flag.
 */
package io.dcloud.uniplugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@SuppressLint("MissingPermission")
public class AudioModule extends UniModule {

    private static final String TAG = "AudioModule";

    // 保持的输入设备 id（-1 表示默认）
    private int selectedDeviceId = -1;

    // 录音相关
    private static final int SAMPLE_RATE = 16000;
    private AudioRecord audioRecord;
    /**
     * Volatile so the record thread sees the false written by stopRecord on another thread and
     * leaves its loop.
     */
    private volatile boolean recording = false;
    private Thread recordThread;
    /**
     * Written by the record thread at the end of recordLoop and read by stopRecord after the join;
     * empty when nothing was saved.
     */
    private String recordPath = "";
    /**
     * Wall-clock start time; stopRecord derives the reported duration from it, not from the sample
     * count.
     */
    private long recordStartAt = 0;

    @UniJSMethod(uiThread = false)
    public void listInputDevices(JSONObject options, UniJSCallback cb) {
        JSONObject ret = new JSONObject();
        JSONArray arr = new JSONArray();
        try {
            AudioManager am = (AudioManager) mUniSDKInstance.getContext()
                    .getSystemService(Context.AUDIO_SERVICE);
            // Without an AudioManager the call still reports ok with an empty device list.
            if (am != null) {
                AudioDeviceInfo[] devices = am.getDevices(AudioManager.GET_DEVICES_INPUTS);
                for (AudioDeviceInfo d : devices) {
                    JSONObject dev = new JSONObject();
                    // The id goes out as a string, while setInputDevice reads deviceId back as an
                    // int.
                    dev.put("id", String.valueOf(d.getId()));
                    dev.put("type", mapType(d.getType()));
                    dev.put("name", d.getProductName() == null ? "" : String.valueOf(d.getProductName()));
                    dev.put("address", d.getAddress() == null ? "" : String.valueOf(d.getAddress()));
                    dev.put("isSource", d.isSource());
                    arr.add(dev);
                }
            }
            ret.put("ok", true);
            ret.put("devices", arr);
        } catch (Exception e) {
            Log.e(TAG, "listInputDevices failed", e);
            ret.put("ok", false);
            ret.put("err", String.valueOf(e.getMessage()));
        }
        if (cb != null) cb.invoke(ret);
    }

    @UniJSMethod(uiThread = false)
    public void setInputDevice(JSONObject options, UniJSCallback cb) {
        JSONObject ret = new JSONObject();
        try {
            // A negative value restores the default input, because startRecord only routes when
            // the id is zero or more; a null options object throws and is reported as ok false.
            selectedDeviceId = options.getIntValue("deviceId");
            ret.put("ok", true);
        } catch (Exception e) {
            ret.put("ok", false);
            ret.put("err", String.valueOf(e.getMessage()));
        }
        if (cb != null) cb.invoke(ret);
    }

    @UniJSMethod(uiThread = false)
    public void startRecord(JSONObject options, UniJSCallback cb) {
        JSONObject ret = new JSONObject();
        // A second start while recording reports success and leaves the running recorder
        // untouched.
        if (recording) {
            ret.put("ok", true);
            if (cb != null) cb.invoke(ret);
            return;
        }
        try {
            Context ctx = mUniSDKInstance.getContext();

            int minBuf = AudioRecord.getMinBufferSize(
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize returns a negative error code when the format is unsupported, and
            // max then still yields 32000 bytes.
            int bufSize = Math.max(minBuf, SAMPLE_RATE * 2); // 至少 1 秒 16bit

            audioRecord = new AudioRecord.Builder()
                    .setAudioSource(MediaRecorder.AudioSource.MIC)
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(SAMPLE_RATE)
                            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                            .build())
                    .setBufferSizeInBytes(bufSize)
                    .build();

            // The builder can return a recorder that failed to initialize; it is released here so
            // its native resources are freed before the error is reported.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release();
                audioRecord = null;
                ret.put("ok", false);
                ret.put("err", "AudioRecord init failed");
                if (cb != null) cb.invoke(ret);
                return;
            }

            // 若指定了设备，则优先路由到该设备（仅影响“输入”）
            if (selectedDeviceId >= 0) {
                // If no connected input still has the saved id, no preference is set and the
                // default microphone is used.
                AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                if (am != null) {
                    for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
                        if (d.getId() == selectedDeviceId) {
                            audioRecord.setPreferredDevice(d);
                            break;
                        }
                    }
                }
            }

            // The recorder must be running and the flag true before the thread starts, or
            // recordLoop would read from an idle recorder or exit at once and save nothing.
            audioRecord.startRecording();
            recording = true;
            recordStartAt = System.currentTimeMillis();

            recordThread = new Thread(this::recordLoop, "audio-record");
            recordThread.start();

            ret.put("ok", true);
        } catch (Exception e) {
            Log.e(TAG, "startRecord failed", e);
            ret.put("ok", false);
            ret.put("err", String.valueOf(e.getMessage()));
        }
        if (cb != null) cb.invoke(ret);
    }

    @UniJSMethod(uiThread = false)
    public void stopRecord(JSONObject options, UniJSCallback cb) {
        JSONObject ret = new JSONObject();
        // Clearing the flag first makes the loop end after its current read; stop() below makes a
        // blocked read return.
        recording = false;
        if (audioRecord != null) {
            try {
                audioRecord.stop();
            } catch (Exception ignored) {
            }
        }
        if (recordThread != null) {
            try {
                // The recorder is released only after this bounded wait, so a finished loop is no
                // longer reading from it.
                recordThread.join(2000);
            } catch (InterruptedException ignored) {
            }
            recordThread = null;
        }
        if (audioRecord != null) {
            try {
                audioRecord.release();
            } catch (Exception ignored) {
            }
            audioRecord = null;
        }
        ret.put("ok", true);
        ret.put("path", recordPath == null ? "" : recordPath);
        // Integer division truncates, so 2999 ms reports 2 seconds.
        ret.put("duration", Math.max(0, (System.currentTimeMillis() - recordStartAt) / 1000));
        if (cb != null) cb.invoke(ret);
    }

    private void recordLoop() {
        ByteArrayOutputStream pcmBytes = new ByteArrayOutputStream();
        // 16000 × 2 × 2 / 10 = 6400 bytes; at 32000 bytes per second of mono audio that is 200 ms.
        byte[] buffer = new byte[SAMPLE_RATE * 2 * 2 / 10]; // ~200ms
        int read;
        while (recording) {
            // read blocks until data arrives; zero or negative error results are skipped and the
            // loop keeps polling until the flag clears.
            read = audioRecord.read(buffer, 0, buffer.length);
            if (read > 0) {
                pcmBytes.write(buffer, 0, read);
            }
        }
        // The whole recording stays in memory until here; one minute is 32000 × 60 = 1,920,000
        // bytes.
        recordPath = saveWav(pcmBytes.toByteArray());
    }

    private File recordDir() {
        // Falls back to internal cache when external storage is unavailable.
        File dir = mUniSDKInstance.getContext().getExternalCacheDir();
        if (dir == null) {
            dir = mUniSDKInstance.getContext().getCacheDir();
        }
        File rec = new File(dir, "record");
        // A failed mkdirs is not checked here; it surfaces when the file is opened and saveWav
        // handles the exception.
        if (!rec.exists()) rec.mkdirs();
        return rec;
    }

    private String saveWav(byte[] pcm) {
        // An empty capture writes no file and yields an empty path.
        if (pcm == null || pcm.length == 0) return "";
        File out = null;
        try {
            // Names come from the millisecond clock, so each saved recording gets its own file.
            out = new File(recordDir(), "rec-" + System.currentTimeMillis() + ".wav");
            try (FileOutputStream fos = new FileOutputStream(out)) {
                writeWavHeader(fos, pcm.length);
                fos.write(pcm);
            }
            return out.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "saveWav failed", e);
            // A half-written file is no recording.
            if (out != null) out.delete();
            return "";
        }
    }

    /**
     * Writes the 44-byte canonical PCM WAV header, whose sizes must match the PCM bytes written
     * right after it.
     */
    private void writeWavHeader(FileOutputStream fos, int dataLen) throws IOException {
        // Bytes per second: 16000 samples × 2 bytes each, or 32000.
        int byteRate = SAMPLE_RATE * 2; // 16bit mono
        // The RIFF size counts everything after its first 8 bytes: 4 for "WAVE", 24 for the fmt
        // chunk and 8 for the data chunk header, giving 36; 32000 PCM bytes give 32036.
        int totalLen = dataLen + 36;
        fos.write("RIFF".getBytes("US-ASCII"));
        writeIntLE(fos, totalLen);
        fos.write("WAVE".getBytes("US-ASCII"));
        fos.write("fmt ".getBytes("US-ASCII"));
        writeIntLE(fos, 16); // Subchunk1Size
        writeShortLE(fos, 1); // PCM
        writeShortLE(fos, 1); // mono
        writeIntLE(fos, SAMPLE_RATE);
        writeIntLE(fos, byteRate);
        // One frame of 16-bit mono is 2 bytes.
        writeShortLE(fos, 2); // block align
        writeShortLE(fos, 16); // bits per sample
        fos.write("data".getBytes("US-ASCII"));
        writeIntLE(fos, dataLen);
    }

    /**
     * WAV fields are little-endian: 16000 (0x3E80) is written as 80 3E 00 00; write(int) keeps
     * only the low 8 bits, which the masks make explicit.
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

    /**
     * Collapses platform device types into a few coarse labels for the JavaScript side; any type
     * not listed, such as telephony, becomes "other".
     */
    private String mapType(int t) {
        switch (t) {
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                return "bluetooth";

            case AudioDeviceInfo.TYPE_BLE_HEADSET:
            case AudioDeviceInfo.TYPE_BLE_SPEAKER:
            case AudioDeviceInfo.TYPE_BLE_BROADCAST:
                return "ble";

            case AudioDeviceInfo.TYPE_USB_DEVICE:
            case AudioDeviceInfo.TYPE_USB_ACCESSORY:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return "usb";

            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_LINE_ANALOG:
            case AudioDeviceInfo.TYPE_LINE_DIGITAL:
                return "wired";

            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
            case AudioDeviceInfo.TYPE_BUILTIN_MIC:
                return "builtin";

            case AudioDeviceInfo.TYPE_IP:
                return "ip";

            default:
                return "other";
        }
    }
}
