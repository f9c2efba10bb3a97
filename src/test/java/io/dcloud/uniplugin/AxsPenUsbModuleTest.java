/*
 * Exercises AxsPenUsbModule: finding course recordings on a pen mounted as a removable volume,
 * following mount, unmount and USB broadcasts while started, copying an audio file picked through
 * the document picker into the cache, scanning the MediaStore's audio rows and checking the audio
 * permission. Tests run on a real Activity so pickFile can start a picker for its result, and a
 * Page collects the module's global events in sending order. RowsProvider is loaded through its
 * static fields with the rows and file each test needs, then registered under the authority being
 * queried. mountPen and mountVolume are also used by HostExample.
 */
package io.dcloud.uniplugin;

import static io.dcloud.uniplugin.Page.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AxsPenUsbModuleTest {
    /**
     * Each test gets fresh folders for the pen and the picked files, deleted afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Activity activity;
    private Page page;
    private AxsPenUsbModule module;

    @Before
    public void setUp() {
        // An Activity rather than the application, as pickFile needs one to start the picker for a
        // result.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        page = new Page(activity);
        module = page.join(new AxsPenUsbModule());
    }

    /** Mounts dir as the pen: a removable volume whose recording folder holds the given files, oldest first. */
    static void mountPen(Context context, File dir, String... names) throws Exception {
        File rec = new File(dir, "recording");
        rec.mkdirs();
        // A fixed base time; each file is a minute newer than the one before, so the order the
        // names are given in is oldest first.
        long mtime = 1_700_000_000_000L;
        for (String name : names) {
            File f = new File(rec, name);
            // Each file holds its own name, so sizes differ with name length.
            Files.write(f.toPath(), name.getBytes());
            f.setLastModified(mtime += 60_000);
        }
        mountVolume(context, dir);
    }

    /** Mounts dir as a removable volume, as the pen shows up. */
    static void mountVolume(Context context, File dir) {
        // Adds the volume to those the StorageManager shadow reports; id, description and owner
        // are fixed, and dir becomes the volume's path, which the module reports as "volume".
        shadowOf((StorageManager) context.getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(
                new StorageVolumeBuilder("pen", dir, "Pen", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                        .setIsRemovable(true).build());
    }

    private void broadcast(Intent intent) {
        activity.sendBroadcast(intent);
        // sendBroadcast only queues delivery on the main looper; idling runs the receivers, so
        // their events are in the Page before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> eventNames() {
        // Names in sending order, so tests check order as well as count.
        return page.events.stream().map(Map.Entry::getKey).toList();
    }

    @Test
    public void startListsTheCourseRecordingsOfThePenAndFollowsMounts() throws Exception {
        File pen = tmp.newFolder("pen");
        mountPen(activity, pen, "course01.wav", "memo.wav", "Course02.MP3", "course.txt");

        // start scans straight away, giving one penRecordings event before any broadcast.
        assertEquals(true, call(module, "start", new JSONObject()).get("ok"));

        List<Map<String, Object>> recordings = page.events("penRecordings");
        assertEquals(1, recordings.size());
        assertEquals(pen.getAbsolutePath(), recordings.get(0).get("volume"));
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> files = (List<Map<String, Object>>) recordings.get(0).get("files");
        // Only course recordings remain, matched regardless of case: memo.wav lacks the prefix and
        // course.txt is not audio; the two kept come in mtime order.
        assertEquals(List.of("course01.wav", "Course02.MP3"), files.stream().map(f -> f.get("name")).toList());
        File first = new File(pen, "recording/course01.wav");
        // Each file is its absolute path, bare name, size in bytes and last-modified time in
        // milliseconds; Map equality also rules out extra keys.
        assertEquals(Map.of("path", first.getAbsolutePath(), "name", "course01.wav", "size", first.length(),
                "mtime", first.lastModified()), files.get(0));

        Uri volume = Uri.fromFile(pen);
        // A media mount rescans, giving a second penRecordings; unmount and eject each send
        // penUnmounted.
        broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, volume));
        broadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, volume));
        broadcast(new Intent(Intent.ACTION_MEDIA_EJECT, volume));
        assertEquals(List.of("penRecordings", "penRecordings", "penUnmounted", "penUnmounted"), eventNames());

        assertEquals(true, call(module, "stop", new JSONObject()).get("ok"));
        broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, volume));
        // After stop the receivers no longer answer, so this mount adds nothing to the four
        // events.
        assertEquals(4, page.events.size());
        assertEquals(true, call(module, "start", new JSONObject()).get("ok"));
        // Starting again scans at once, giving the third penRecordings.
        assertEquals(3, page.events("penRecordings").size());
    }

    @Test
    public void usbAttachRescansAndDetachSendsUnmounted() throws Exception {
        mountPen(activity, tmp.newFolder("pen"), "course01.wav");
        call(module, "start", new JSONObject());

        // A USB attach rescans like a mount; a detach reports the pen gone.
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));

        assertEquals(List.of("penRecordings", "penRecordings", "penUnmounted"), eventNames());
    }

    private JSONObject pick(String displayName, byte[] content) throws Exception {
        // The picked document's display name is the only column; file holds the bytes the copy
        // must end up with.
        RowsProvider.rows = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
        ((MatrixCursor) RowsProvider.rows).addRow(new Object[]{displayName});
        RowsProvider.file = tmp.newFile();
        Files.write(RowsProvider.file.toPath(), content);
        // Registered under the authority of the URI handed back below, so the module's queries and
        // reads of it reach RowsProvider.
        Robolectric.setupContentProvider(RowsProvider.class, "io.dcloud.uniplugin.docs");

        Page.Answer answer = new Page.Answer();
        // Its own Answer rather than Page.call, because the answer only comes once the picker's
        // result arrives.
        module.pickFile(new JSONObject(), answer);
        // pickFile must have started the system document picker for audio.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("audio/*", picker.getType());
        // Feeds the picker's result back as the Activity would, with request code 2001 and a
        // document URI under the provider's authority; the answer is expected by the time this
        // returns.
        module.onActivityResult(2001, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://io.dcloud.uniplugin.docs/document/7")));
        return answer.value;
    }

    @Test
    public void pickFileCopiesThePickedAudioIntoTheCache() throws Exception {
        JSONObject ret = pick("lesson.wav", new byte[]{1, 2, 3});

        assertEquals(true, ret.get("ok"));
        File copy = new File(ret.getString("path"));
        // The copy is named after the display name, directly in the app's cache directory.
        assertEquals(new File(activity.getCacheDir(), "lesson.wav"), copy);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void pickedNamesStayInsideTheCache() throws Exception {
        // Path parts of the display name are dropped, so "../shared/lesson.wav" still lands at
        // cache/lesson.wav and never outside the cache.
        assertEquals(new File(activity.getCacheDir(), "lesson.wav").getAbsolutePath(),
                pick("../shared/lesson.wav", new byte[]{1}).getString("path"));
        // A display name of ".." leaves no usable file name, so a generated picked_<digits>.wav is
        // used instead.
        File fallback = new File(pick("..", new byte[]{2}).getString("path"));
        assertEquals(activity.getCacheDir(), fallback.getParentFile());
        assertTrue(fallback.getName().matches("picked_\\d+\\.wav"));
    }

    @Test
    public void pickFileCancelledOrWithoutAnActivity() {
        Page.Answer answer = new Page.Answer();
        module.pickFile(new JSONObject(), answer);
        // A cancelled picker with no data answers ok false and cancel true, nothing else.
        module.onActivityResult(2001, Activity.RESULT_CANCELED, null);
        assertEquals(Map.of("ok", false, "cancel", true), answer.value);

        // Joined with the application, which is not an Activity, so no picker can be started.
        module = new Page(RuntimeEnvironment.getApplication()).join(new AxsPenUsbModule());
        JSONObject ret = call(module, "pickFile", new JSONObject());
        assertEquals(false, ret.get("ok"));
        // This failure carries an err message rather than cancel.
        assertTrue(ret.containsKey("err"));
    }

    @Test
    public void scanAudioAnswersTheMediaStoreAudioRows() {
        MatrixCursor rows = new MatrixCursor(new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.RELATIVE_PATH, MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DATE_MODIFIED});
        // DATE_MODIFIED is in seconds and comes back in milliseconds: 1_700_000_300 becomes
        // 1_700_000_300_000.
        rows.addRow(new Object[]{1, "/storage/emulated/0/Music/a.mp3", "Music/", "a.mp3", 100, 1_700_000_300L});
        // No DATA: the expected path is built from the external storage directory, RELATIVE_PATH
        // and the display name.
        rows.addRow(new Object[]{2, null, "Recordings/", "b.M4A", 200, 1_700_000_200L});
        // A text file, expected to be left out, while the upper-case M4A above is kept.
        rows.addRow(new Object[]{3, "/storage/emulated/0/Documents/notes.txt", "Documents/", "notes.txt", 5, 1_700_000_100L});
        RowsProvider.rows = rows;
        // Registered under the MediaStore authority so the module's audio query returns these
        // rows.
        Robolectric.setupContentProvider(RowsProvider.class, MediaStore.AUTHORITY);

        JSONObject ret = call(module, "scanAudio", new JSONObject());

        assertEquals(true, ret.get("ok"));
        JSONArray files = ret.getJSONArray("files");
        assertEquals(2, files.size());
        // The int size comes back as a long, 100L.
        assertEquals(Map.of("path", "/storage/emulated/0/Music/a.mp3", "name", "a.mp3", "size", 100L,
                "mtime", 1_700_000_300_000L), files.getJSONObject(0));
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Recordings/b.M4A",
                files.getJSONObject(1).get("path"));
    }

    @Test
    public void scanAudioOnAndroid9WithoutRelativePath() {
        // No RELATIVE_PATH column, as on Android 9, where MediaStore does not have it.
        MatrixCursor rows = new MatrixCursor(new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DATE_MODIFIED});
        rows.addRow(new Object[]{1, "/storage/emulated/0/Music/a.mp3", "a.mp3", 100, 1_700_000_300L});
        // With neither DATA nor a relative path no path can be built, so this row is expected to
        // be dropped.
        rows.addRow(new Object[]{2, null, "b.mp3", 200, 1_700_000_200L});
        RowsProvider.rows = rows;
        Robolectric.setupContentProvider(RowsProvider.class, MediaStore.AUTHORITY);
        int sdk = Build.VERSION.SDK_INT;
        // Makes the module see SDK level 28, Android 9.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            JSONObject ret = call(module, "scanAudio", new JSONObject());
            assertEquals(true, ret.get("ok"));
            JSONArray files = ret.getJSONArray("files");
            assertEquals(1, files.size());
            assertEquals("/storage/emulated/0/Music/a.mp3", files.getJSONObject(0).get("path"));
        } finally {
            // SDK_INT is static, so it is restored even when an assertion fails; otherwise later
            // tests would see Android 9.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void checkAudioPermissionFollowsReadMediaAudio() {
        // Before READ_MEDIA_AUDIO is granted the answer reports granted false.
        assertEquals(false, call(module, "checkAudioPermission", new JSONObject()).get("granted"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        JSONObject ret = call(module, "checkAudioPermission", new JSONObject());
        assertEquals(true, ret.get("ok"));
        assertEquals(true, ret.get("granted"));
    }
}
