/*
 * Bridges a pen recorder's USB storage to a uni-app page on Android. start registers one broadcast
 * receiver for media mount/unmount/eject and USB attach/detach. On attach or mount it scans the
 * "recording" folder of the first removable volume and posts the matching files as a global event;
 * on removal it posts an unmount event. pickFile and onActivityResult work as a pair: a picked
 * document is copied into the cache directory, and the stored callback carries back its path.
 * scanAudio lists device audio through MediaStore, and checkAudioPermission reports whether the
 * read permission that scan needs has been granted.
 */
package io.dcloud.uniplugin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 录音笔 USB 录音 uni 原生插件（Android）。
 *
 * 录音笔插入后作为可移动外部存储卷挂载，录音存放在卷根目录的 "recording" 文件夹。
 * 插件监听存储挂载 / USB 插拔广播，扫描 recording 目录返回音频文件列表；并支持手动拾取音频文件兜底。
 *
 * 事件：
 *   penUnmounted → 可移动存储被弹出/拔出，或 USB 设备断开
 *   penRecordings → {volume, files:[{path,name,size,mtime}]}
 */
public class AxsPenUsbModule extends UniModule {
    private static final String TAG = "AxsPenUsb";
    private static final String REC_DIR = "recording";
    private static final String EVENT_RECORDINGS = "penRecordings";
    private static final String EVENT_UNMOUNTED = "penUnmounted";
    /**
     * onActivityResult compares against this request code, so it handles only results from this
     * module's picker and passes others to the superclass.
     */
    private static final int PICK_FILE_REQUEST = 2001;
    /**
     * Matched against lower-cased file names, so "A.WAV" counts; both scan and isAudio use this
     * list.
     */
    private static final String[] AUDIO_EXT = {".wav", ".mp3", ".m4a", ".aac", ".amr"};

    /**
     * Kept so stop can unregister the same instance that start registered under both filters.
     */
    private BroadcastReceiver receiver;
    /**
     * volatile because start and stop run off the UI thread (uiThread = false), so a write on one
     * thread is visible to the next call on another.
     */
    private volatile boolean watching = false;
    /**
     * Set by pickFile and read once by onActivityResult, which clears it before invoking it.
     */
    private UniJSCallback pickCallback;

    /**
     * Reports {ok:true} or {ok:false, err}. While already watching, it only reports ok, so repeat
     * calls never register the receiver twice.
     */
    @UniJSMethod(uiThread = false)
    public void start(JSONObject options, UniJSCallback callback) {
        JSONObject res = new JSONObject();
        Context ctx = mUniSDKInstance == null ? null : mUniSDKInstance.getContext();
        if (ctx == null) {
            res.put("ok", false); res.put("err", "context 不可用");
            if (callback != null) callback.invoke(res);
            return;
        }
        if (watching) {
            res.put("ok", true);
            if (callback != null) callback.invoke(res);
            return;
        }
        try {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    String action = intent.getAction();
                    if (action == null) return;
                    if (Intent.ACTION_MEDIA_MOUNTED.equals(action) ||
                        UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                        // A USB attach can arrive before the volume is mounted; that scan then
                        // finds nothing and fires no event, and the later mount broadcast scans
                        // again.
                        scanAndNotify(); // 笔插入/挂载 → 立即扫一次
                    } else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action) ||
                               Intent.ACTION_MEDIA_EJECT.equals(action) ||
                               UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                        // The unmount event carries an empty map; the page learns only that
                        // removal happened.
                        fire(EVENT_UNMOUNTED, new HashMap<>());
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            // Media broadcasts carry a file: URI as their data, and a filter with no data scheme
            // matches only intents without data, so these actions need the scheme.
            filter.addDataScheme("file");
            ctx.registerReceiver(receiver, filter);
            // The USB intents carry no data, so they need a filter of their own without the scheme.
            IntentFilter usbFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            ctx.registerReceiver(receiver, usbFilter);
            // Set only after both registrations succeed; an exception in either leaves watching
            // false and reports ok:false.
            watching = true;
            res.put("ok", true);
            // Reports a pen that was mounted before start was called, since no mount broadcast
            // will arrive for it.
            scanAndNotify(); // 当前已挂载的也扫一次
        } catch (Exception e) {
            Log.e(TAG, "start failed", e);
            res.put("ok", false);
            res.put("err", String.valueOf(e.getMessage()));
        }
        if (callback != null) callback.invoke(res);
    }

    /**
     * Always reports ok:true. Unregister failures, such as a receiver that was never registered,
     * are swallowed, and the state is reset so a later start registers afresh.
     */
    @UniJSMethod(uiThread = false)
    public void stop(JSONObject options, UniJSCallback callback) {
        JSONObject res = new JSONObject();
        try {
            Context ctx = mUniSDKInstance == null ? null : mUniSDKInstance.getContext();
            if (ctx != null && receiver != null) ctx.unregisterReceiver(receiver);
        } catch (Exception ignored) {}
        receiver = null; watching = false;
        res.put("ok", true);
        if (callback != null) callback.invoke(res);
    }

    // ---------- 扫描 ----------

    /** 扫描并通过事件回传录音文件列表 */
    private void scanAndNotify() {
        // scan returns null or an empty list when there is nothing to report, and in both cases no
        // event is sent.
        List<Map<String, Object>> files = scan();
        if (files != null && !files.isEmpty()) {
            Map<String, Object> data = new HashMap<>();
            // Resolved again here; it yields the same first removable volume that scan used.
            data.put("volume", currentVolumePath());
            data.put("files", files);
            fire(EVENT_RECORDINGS, data);
        }
    }

    /**
     * Returns null when there is no removable volume, no "recording" directory or an empty
     * directory; otherwise the list can still be empty after filtering.
     */
    private List<Map<String, Object>> scan() {
        String path = currentVolumePath();
        if (path == null) return null;
        File dir = new File(path, REC_DIR);
        if (!dir.isDirectory()) return null;
        File[] children = dir.listFiles();
        if (children == null || children.length == 0) return null;

        // Sorts oldest first by modification time, so the event's files list is in ascending mtime
        // order.
        Arrays.sort(children, Comparator.comparingLong(File::lastModified));
        List<Map<String, Object>> list = new ArrayList<>();
        for (File f : children) {
            if (!f.isFile()) continue;
            // 只收 "course" 开头的录音音频文件
            String lower = f.getName().toLowerCase();
            // Example: "Course_01.WAV" lower-cases to "course_01.wav" and passes both checks,
            // while "note.wav" fails the prefix test and is skipped.
            if (!lower.startsWith("course")) continue;
            boolean isAudio = false;
            for (String e : AUDIO_EXT) { if (lower.endsWith(e)) { isAudio = true; break; } }
            if (!isAudio) continue;
            Map<String, Object> item = new HashMap<>();
            item.put("path", f.getAbsolutePath());
            item.put("name", f.getName());
            // size is in bytes and mtime in milliseconds since the epoch, as File.length and
            // File.lastModified return them.
            item.put("size", f.length());
            item.put("mtime", f.lastModified());
            list.add(item);
        }
        return list;
    }

    /** 取当前挂载的可移动外部存储卷根路径 */
    private String currentVolumePath() {
        try {
            Context ctx = mUniSDKInstance == null ? null : mUniSDKInstance.getContext();
            if (ctx == null) return null;
            StorageManager sm = (StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE);
            if (sm == null) return null;
            List<StorageVolume> volumes = sm.getStorageVolumes();
            for (StorageVolume v : volumes) {
                if (!v.isRemovable()) continue; // 跳过内置存储，只要可移动卷
                File dir = volumeDir(v);
                if (dir == null) continue;
                if (dir.exists()) return dir.getAbsolutePath();
            }
        } catch (Exception e) {
            Log.e(TAG, "currentVolumePath", e);
        }
        return null;
    }

    /** 反射调用 getDirectory() 取卷根目录，不可用时返回 null */
    private File volumeDir(StorageVolume v) {
        try {
            // getDirectory is called by reflection, so where the platform lacks the method the
            // lookup throws and the volume is skipped through the null return.
            Object d = StorageVolume.class.getMethod("getDirectory").invoke(v);
            if (d instanceof File) return (File) d;
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Exceptions are swallowed so a failed emit can never propagate out of the broadcast receiver
     * or a scan.
     */
    private void fire(String event, Map<String, Object> data) {
        try {
            if (mUniSDKInstance != null) mUniSDKInstance.fireGlobalEventCallback(event, data);
        } catch (Exception ignored) {}
    }

    // ---------- 兜底：拾取音频文件 ----------

    /** 调系统文件选择器选音频，回传临时副本路径 {ok, path} */
    @UniJSMethod(uiThread = true)
    public void pickFile(JSONObject options, UniJSCallback callback) {
        JSONObject res = new JSONObject();
        Context ctx = mUniSDKInstance == null ? null : mUniSDKInstance.getContext();
        if (!(ctx instanceof Activity)) {
            res.put("ok", false); res.put("err", "context 不是 Activity");
            if (callback != null) callback.invoke(res);
            return;
        }
        try {
            pickCallback = callback;
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("audio/*");
            // Adding application/octet-stream lets the picker also show audio files whose provider
            // reports no audio MIME type.
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"audio/*", "application/octet-stream"});
            ((Activity) ctx).startActivityForResult(intent, PICK_FILE_REQUEST);
        } catch (Exception e) {
            Log.e(TAG, "pickFile", e);
            // Cleared on failure so a stray later result for this request code finds no callback
            // to invoke.
            pickCallback = null;
            res.put("ok", false);
            res.put("err", String.valueOf(e.getMessage()));
            if (callback != null) callback.invoke(res);
        }
    }

    // ---------- 设备录音文件：枚举（MediaStore）+ 权限 ----------

    /**
     * 通过 MediaStore 枚举设备上的音频文件。
     * 需先有 READ_MEDIA_AUDIO (Android13+) / READ_EXTERNAL_STORAGE (≤12) 权限。
     */
    @UniJSMethod(uiThread = false)
    public void scanAudio(JSONObject options, UniJSCallback callback) {
        JSONObject res = new JSONObject();
        Context ctx = mUniSDKInstance == null ? null : mUniSDKInstance.getContext();
        if (ctx == null) {
            res.put("ok", false); res.put("err", "context 不可用");
            if (callback != null) callback.invoke(res);
            return;
        }
        try {
            JSONArray files = new JSONArray();
            String[] proj = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA,           // 绝对路径
                MediaStore.Audio.Media.RELATIVE_PATH,  // 相对路径
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DATE_MODIFIED
            };
            // RELATIVE_PATH only exists from API 29 (Android 10) and older devices reject it in a
            // query, so DATA is asked twice there and idxRel below is -1.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) proj[2] = MediaStore.Audio.Media.DATA;
            android.database.Cursor cursor = ctx.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj,
                null, null, MediaStore.Audio.Media.DATE_MODIFIED + " DESC");
            // A null cursor still reports ok:true with an empty files array.
            if (cursor != null) {
                int idxData = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                // getColumnIndex returns -1 instead of throwing when the column is absent, which
                // is the pre-Android-10 case set up above.
                int idxRel = cursor.getColumnIndex(MediaStore.Audio.Media.RELATIVE_PATH);
                int idxName = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
                int idxSize = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE);
                int idxMtime = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED);
                int limit = 200; // 最多回传 200 条
                int count = 0;
                // count grows only for rows that are kept, so the limit caps accepted audio
                // entries rather than rows read; skipped rows do not use up the 200.
                while (cursor.moveToNext() && count < limit) {
                    String name = cursor.getString(idxName);
                    if (name == null) name = "audio";
                    String path = cursor.getString(idxData);
                    if (path == null) {
                        String rel = idxRel < 0 ? null : cursor.getString(idxRel);
                        if (rel != null) {
                            // DATA 为空时用相对路径拼出绝对路径
                            path = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + rel + name;
                        }
                    }
                    // Filters on the display name's extension, not the MIME type; rows without any
                    // usable path are dropped too.
                    if (path == null || !isAudio(name)) continue;
                    JSONObject f = new JSONObject();
                    f.put("path", path);
                    f.put("name", name);
                    f.put("size", cursor.getLong(idxSize));
                    // DATE_MODIFIED is in seconds; for example 1234 becomes 1234000 ms.
                    f.put("mtime", cursor.getLong(idxMtime) * 1000L);
                    files.add(f);
                    count++;
                }
                cursor.close();
            }
            res.put("ok", true);
            res.put("files", files);
        } catch (Exception e) {
            Log.e(TAG, "scanAudio", e);
            res.put("ok", false);
            res.put("err", String.valueOf(e.getMessage()));
        }
        if (callback != null) callback.invoke(res);
    }

    /** 检查音频读取权限（Android13+ READ_MEDIA_AUDIO，≤12 READ_EXTERNAL_STORAGE） */
    @UniJSMethod(uiThread = false)
    public void checkAudioPermission(JSONObject options, UniJSCallback callback) {
        JSONObject res = new JSONObject();
        Context ctx = mUniSDKInstance == null ? null : mUniSDKInstance.getContext();
        if (ctx == null) {
            res.put("ok", false); res.put("granted", false);
            if (callback != null) callback.invoke(res);
            return;
        }
        boolean granted;
        try {
            String perm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? "android.permission.READ_MEDIA_AUDIO"
                : android.Manifest.permission.READ_EXTERNAL_STORAGE;
            granted = ctx.checkSelfPermission(perm) == android.content.pm.PackageManager.PERMISSION_GRANTED;
            res.put("ok", true);
            res.put("granted", granted);
        } catch (Exception e) {
            res.put("ok", false); res.put("granted", false);
        }
        if (callback != null) callback.invoke(res);
    }

    private boolean isAudio(String name) {
        // A null name becomes "", which ends with none of the extensions, so the result is false.
        String lower = name == null ? "" : name.toLowerCase();
        for (String e : AUDIO_EXT) if (lower.endsWith(e)) return true;
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_FILE_REQUEST) {
            UniJSCallback cb = pickCallback;
            pickCallback = null;
            JSONObject res = new JSONObject();
            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
                res.put("ok", false); res.put("cancel", true);
            } else {
                // The copy runs to completion before the callback fires, so the returned path
                // points to a complete file.
                String dst = copyToCache(data.getData());
                if (dst != null) {
                    res.put("ok", true); res.put("path", dst);
                } else {
                    res.put("ok", false); res.put("err", "读取文件失败");
                }
            }
            if (cb != null) cb.invoke(res);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** 把选中的音频复制到 app cache，返回本地路径 */
    private String copyToCache(Uri uri) {
        InputStream in = null;
        OutputStream out = null;
        try {
            Context ctx = mUniSDKInstance.getContext();
            String fileName = queryName(uri);
            // Keeps only the last path segment, so a display name "../x.wav" becomes "x.wav".
            if (fileName != null) fileName = new File(fileName).getName();
            // "." and ".." would name the cache directory or its parent rather than a file, so
            // they get the generated name as well.
            if (fileName == null || fileName.length() == 0 || ".".equals(fileName) || "..".equals(fileName)) {
                fileName = "picked_" + System.currentTimeMillis() + ".wav";
            }
            File cacheDir = ctx.getCacheDir();
            File dst = new File(cacheDir, fileName);
            // The target's canonical parent must equal the canonical cache directory; any name
            // that would place the file elsewhere falls back to a generated name.
            if (!cacheDir.getCanonicalFile().equals(dst.getCanonicalFile().getParentFile())) {
                dst = new File(cacheDir, "picked_" + System.currentTimeMillis() + ".wav");
            }
            in = ctx.getContentResolver().openInputStream(uri);
            out = new FileOutputStream(dst);
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
            out.flush();
            return dst.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "copyToCache", e);
            return null;
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignored) {}
            if (out != null) try { out.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Reads OpenableColumns.DISPLAY_NAME from the first row; returns null if the query fails,
     * returns no row or lacks that column.
     */
    private String queryName(Uri uri) {
        android.database.Cursor cursor = null;
        try {
            Context ctx = mUniSDKInstance.getContext();
            cursor = ctx.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) return cursor.getString(idx);
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) try { cursor.close(); } catch (Exception ignored) {}
        }
        return null;
    }
}
