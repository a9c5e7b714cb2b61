/*
 * Drives the song import flow. A content provider registered under the media store authority
 * serves one row per file in a static list, and the ringtone picker is reached through the home
 * page's function panel and alarm pages. The picker's menu opens either the phone import page or
 * the PC-transfer page. The first test uploads one song and follows it through the folder and file
 * lists, the transfer progress, the cube's song list and back into the picker. The second checks
 * that the upload-all menu state survives opening and closing a folder, and that recreating the
 * page leaves a single folder list fragment.
 */
package com.talsaro.sugrcube;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J18: songs from the phone's media store uploaded to the cube from the ringtone picker; the PC-transfer page. */
public class SongImportTest extends AppTest {
    /**
     * A fresh folder per test, deleted afterwards; the folder paths the import page shows are
     * built from its root.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    /** The phone's media store: one row per file in {@link #files}. */
    public static class MediaFiles extends ContentProvider {
        /**
         * Static, so the provider instance Robolectric creates reads what the test put in; it
         * outlives a test, which is why each test clears it first.
         */
        static final List<File> files = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Projection, selection and sort order are ignored, so every query returns all files
            // with these six columns.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Audio.Media.IS_MUSIC, MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM});
            for (File f : files) {
                // Every file is marked as music, including a .txt file, and its title is the file
                // name with its extension.
                cursor.addRow(new Object[]{1, f.getPath(), f.getName(), f.length(), "Artist", "Album"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes are not served: insert returns null, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** HomePage → function panel → alarms → add → ringtone row: the page whose menu imports songs. */
    private RingtoneSelectionPage openRingtones() {
        HomePage home = home();
        home.findViewById(R.id.functionBtn).performClick();
        Host.run(300);
        // The tag must match the one the panel is shown under; a null here fails on the next line,
        // so the Host.run before it lets the dialog fragment attach.
        DialogFragment panel = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("functionFragment");
        panel.getView().findViewById(R.id.alarm_button).performClick();
        AlarmListPage alarms = next(AlarmListPage.class);
        awaitOp("alarm.alarmget");
        shadowOf(alarms).clickMenuItem(R.id.add);
        next(AlarmAddPage.class).findViewById(R.id.ringtone_group).performClick();
        RingtoneSelectionPage page = next(RingtoneSelectionPage.class);
        awaitOp("local.songs_list");
        return page;
    }

    private File file(String path, int size) throws Exception {
        File f = new File(storage.getRoot(), path);
        f.getParentFile().mkdirs();
        // Bytes depend on index and path length, so files of equal size still differ; for
        // "Music/Sunrise.mp3" (17 chars), byte 5 is 5*31+17 = 172, which the cast wraps to -84.
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 31 + path.length());
        }
        Files.write(f.toPath(), data);
        return f;
    }

    @Test
    public void importFromPhone() throws Exception {
        MediaFiles.files.clear();
        MediaFiles.files.addAll(Arrays.asList(file("Music/Sunrise.mp3", 300_000), file("Music/notes.txt", 100),
                file("Podcasts/Talk.m4a", 2000)));
        // Registered under MediaStore.AUTHORITY so the app's media store queries reach MediaFiles.
        Robolectric.setupContentProvider(MediaFiles.class, MediaStore.AUTHORITY);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        RingtoneSelectionPage ringtones = openRingtones();

        shadowOf(ringtones).clickMenuItem(R.id.import_from_phone);
        SongImportPage page = next(SongImportPage.class);
        Host.run(300);
        ListView folders = (ListView) page.findViewById(R.id.list_view);
        String music = new File(storage.getRoot(), "Music").getPath();
        // Two texts per folder row, name then "N songs path"; Music expects 1 song although
        // notes.txt there is also offered as music.
        assertEquals(Arrays.asList("Music", "1 songs " + music, "Podcasts", "1 songs " + new File(storage.getRoot(), "Podcasts").getPath()),
                Host.texts(folders));

        folders.performItemClick(folders.getChildAt(0), 0, 0);
        Host.run(300);
        Fragment files = page.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ListView fileList = (ListView) files.getView().findViewById(R.id.list_view);
        // A file row shows the file name, then its folder path.
        assertEquals(Arrays.asList("Sunrise.mp3", music), Host.texts(fileList));

        fileList.getChildAt(0).findViewById(R.id.op_button).performClick();
        // The row's second text turns to "Transferred" once the upload ends; the long wait covers
        // the 300 000-byte file.
        assertTrue(Host.waitFor(() -> Host.texts(fileList).equals(Arrays.asList("Sunrise.mp3", "Transferred")), 15000));
        assertEquals(100, ((SongFileModel) fileList.getItemAtPosition(0)).getProgress());
        // the cube's local.add push puts the song in the app's list of the cube's songs
        assertTrue(Host.waitFor(() -> names(CubesManager.getInstance().getCubeBySn("SN0001").getLocalSongList()).contains("Sunrise"), 5000));
        page.onBackPressed();
        Host.run(300);
        // Only Music's two texts are checked, since Podcasts was not uploaded.
        assertEquals(Arrays.asList("Music", "All 1 songs transferred"), Host.texts(folders).subList(0, 2));

        // back in the picker, the new song can be chosen
        page.finish();
        // The picker's controller is found by identity and restarted and resumed, as when it comes
        // back on top after the import page finishes.
        for (ActivityController<? extends Activity> c : host.started) {
            if (c.get() == ringtones) {
                c.restart().resume();
            }
        }
        ListView songs = (ListView) ringtones.findViewById(R.id.list_view);
        assertTrue(Host.waitFor(() -> Host.texts(songs).contains("Sunrise"), 5000));
    }

    /** Upload all turns the menu to cancel all, also after a folder was opened and closed; the page made again shows one folder list. */
    @Test
    public void uploadAllMenuAndPageMadeAgain() throws Exception {
        MediaFiles.files.clear();
        MediaFiles.files.add(file("Music/Sunrise.mp3", 2000));
        Robolectric.setupContentProvider(MediaFiles.class, MediaStore.AUTHORITY);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(openRingtones()).clickMenuItem(R.id.import_from_phone);
        SongImportPage page = next(SongImportPage.class);
        Host.run(300);
        shadowOf(page).clickMenuItem(R.id.import_all_folders);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(100);
        Menu menu = ((Toolbar) page.findViewById(R.id.toolbar)).getMenu();
        String cancelAll = page.getString(R.string.menu_item_cancel_all);
        assertEquals(cancelAll, menu.findItem(R.id.import_all_folders).getTitle().toString());
        ListView folders = (ListView) page.findViewById(R.id.list_view);
        folders.performItemClick(folders.getChildAt(0), 0, 0);
        Host.run(300);
        page.onBackPressed();
        Host.run(300);
        assertEquals(cancelAll, menu.findItem(R.id.import_all_folders).getTitle().toString());

        // The last started controller is the import page; recreate destroys it and builds it again
        // from saved state.
        ActivityController<? extends Activity> controller = host.started.get(host.started.size() - 1);
        controller.recreate();
        Host.run(300);
        int lists = 0;
        for (Fragment f : ((SongImportPage) controller.get()).getSupportFragmentManager().getFragments()) {
            lists += f instanceof SongFolderListFragment ? 1 : 0;
        }
        // Exactly one, so a restored folder list plus one added again on creation fails here.
        assertEquals(1, lists);
    }

    @Test
    public void fromPcShowsTheCubesAddress() {
        RingtoneSelectionPage ringtones = openRingtones();
        shadowOf(ringtones).clickMenuItem(R.id.import_from_pc);
        PCTransferPage page = next(PCTransferPage.class);
        Host.run(300);
        // The cube's address is shown as an http URL, and the current Wi-Fi name is shown in
        // quotes after a label.
        assertEquals("http://127.0.0.2", ((TextView) page.findViewById(R.id.address_text_view)).getText().toString());
        assertEquals("Current Wi-Fi: \"HomeNet\"", ((TextView) page.findViewById(R.id.wifi_text_view)).getText().toString());
    }

    /**
     * Keeps list order and maps each song to its name for the contains check on the cube's song
     * list.
     */
    private static List<String> names(List<SongItem> songs) {
        List<String> names = new ArrayList<>();
        for (SongItem s : songs) {
            names.add(s.getName());
        }
        return names;
    }
}
