/*
 * Robolectric tests that drive the files pages of DataCenterActivity. Each test first seeds data:
 * an installed package, rows in the in-memory MediaStoreProvider, or real files under
 * DocumentPermissions.ROOT_PATH. It then opens a tab through open(), waits with waitFor for the
 * tab's background load to post its result, and clicks rows and dialog items. It checks list
 * contents, label texts, started intents and files on disk. setUp clears the static caches before
 * every test, and one activity is built lazily and shared by all tabs within a test.
 */
package app.datacenter.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.valdavex.lanshare.R;
import com.valdavex.lanshare.StartApp;
import com.valdavex.lanshare.activity.DataCenterActivity;
import com.valdavex.lanshare.activity.preview.ReviewImages;
import com.valdavex.lanshare.service.MusicService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import adapter.FolderAdapter;
import app.config.AppConfig;
import app.data.MediaCaches;
import app.datacenter2.FilesFragment;
import app.dialog.InfoDialog;
import app.dialog.InputDialog;
import app.io.DocumentPermissions;
import app.model.AudioItem;
import app.model.FileItem;

/** The five files tabs inside DataCenterActivity: each lists what was prepared, and one menu action each. */
@RunWith(RobolectricTestRunner.class)
public class FilesTabsTest {
    Application app;
    /**
     * Built by the first open() call and reused afterwards, so every tab in one test lives in the
     * same activity and files fragment.
     */
    DataCenterActivity activity;
    FilesFragment files;
    MusicService music;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // These statics outlive a single test; setting them to null makes each test start from an
        // unloaded state rather than from lists a previous test filled.
        MediaCaches.apps = null;
        MediaCaches.musicTracks = null;
        MediaCaches.mediaFolders = null;
        AppConfig.fileTypes = null;
        // Registers MediaStoreProvider under MediaStore.AUTHORITY, so the tabs' queries and
        // insertMedia's inserts go to the same in-memory tables.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
        // The returned MusicService is the instance the music tests inspect for filePath and
        // player.
        music = StartApp.bindServices();
    }

    <T> T open(int tab) {
        // Only the first call builds the activity and moves its outer pager to page 1; later calls
        // just switch the inner pager.
        if (activity == null) {
            activity = Robolectric.buildActivity(DataCenterActivity.class).setup().get();
            files = activity.filesFragment;
            activity.pager.setCurrentItem(1, false); // the files page
            idle();
        }
        // No smooth scroll, then an idle, so the tab's fragment is created and its posted work has
        // run before it is returned.
        files.viewPager.setCurrentItem(tab, false);
        idle();
        // Unchecked cast: the caller's target type must match the fragment at that index (0 apps,
        // 1 photos, 2 music, 3 files, 4 search), or the assignment throws ClassCastException.
        return (T) files.fragments.get(tab);
    }

    static void idle() {
        // Runs only the tasks already queued on the paused main looper; anything a worker thread
        // posts afterwards needs another call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until cond holds (background loads post their UI step there). */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // At most 200 rounds of a 20 ms sleep, about 4 seconds, with an idle after each so results
        // posted by background loads are applied.
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        // The condition is checked once more after the loop, so one that never held fails with
        // this message instead of passing silently.
        assertTrue("condition not reached", cond.getAsBoolean());
    }

    /** Lays the list out (tall enough for every row) and returns the holder of a row. */
    static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        // Exact 1080 by 8000 pixel specs; the tall height lets the RecyclerView bind every row of
        // these small lists, because findViewHolderForAdapterPosition returns null for a position
        // that is not laid out.
        int width = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY);
        int height = View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY);
        list.measure(width, height);
        list.layout(0, 0, 1080, 8000);
        return list.findViewHolderForAdapterPosition(position);
    }

    static InfoDialog latestDialog() {
        // The cast assumes the latest dialog is an InfoDialog menu, so callers use this right
        // after the long click or tap that shows one.
        return (InfoDialog) ShadowDialog.getLatestDialog();
    }

    static File write(File file, String text) throws IOException {
        // Creates missing parent folders first, so nested paths such as DCIM/Camera/a.jpg work
        // under a fresh root.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes());
        }
        return file;
    }

    @Test(timeout = 30000)
    public void appsListInstalledAppsBackUpCopiesTheApkAndOpenPassesOverAnAppWithoutLauncher() throws Exception {
        // The fake apk's text becomes the expected backup content, which is compared at the end of
        // the test.
        File apk = write(new File(app.getFilesDir(), "demo-base.apk"), "not really an apk");
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.demo";
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.nonLocalizedLabel = "Demo";
        // Registers the package with Robolectric's package manager; its sourceDir points at the
        // file just written, and it declares no launcher activity.
        shadowOf(app.getPackageManager()).installPackage(info);

        AppListFragment apps = open(0);
        apps.reloadApps(true); // what pull-to-refresh does
        // Once loading has finished, the count label reads the number of apps, a space, and this
        // string.
        String loaded = " " + apps.getString(R.string.applications);
        // Waits for both the label and the end of the refresh spinner, so MediaCaches.apps is
        // filled before the loop below reads it.
        waitFor(() -> apps.countText.getText().toString().endsWith(loaded) && !apps.swipeRefresh.isRefreshing());
        int demo = -1;
        // Finds Demo's row by the path the list gives it, the label plus .apk; the last match
        // wins, and -1 stays if there is none.
        for (int i = 0; i < MediaCaches.apps.size(); i++) {
            if ("Demo.apk".equals(MediaCaches.apps.get(i).path)) demo = i;
        }
        assertTrue(demo >= 0);
        assertEquals(MediaCaches.apps.size(), apps.adapter.getItemCount());
        assertEquals(MediaCaches.apps.size() + " " + apps.getString(R.string.applications), apps.countText.getText().toString());

        // A long click on the row shows its menu dialog, whose item listener is then invoked
        // directly.
        row(apps.appRecycler, demo).itemView.performLongClick();
        latestDialog().itemListener.onItemClick(1); // back up
        // AppConfig.saveDir is concatenated with the name as is, so it must end with a separator
        // for the backup to land inside that folder.
        File backup = new File(AppConfig.saveDir + "Demo.apk");
        waitFor(backup::exists);
        // Waits until the latest dialog is no longer showing, so the copy has finished before its
        // bytes are read.
        waitFor(() -> !latestProgressShowing());
        assertEquals("not really an apk", new String(Files.readAllBytes(backup.toPath())));

        row(apps.appRecycler, demo).itemView.performLongClick();
        latestDialog().itemListener.onItemClick(3); // open: Demo has no launcher activity
        // Without a launcher activity there is no intent to start, so nothing is queued on the
        // activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    static boolean latestProgressShowing() {
        // Returns false when no dialog has been shown at all in this test.
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    static void insertMedia(android.net.Uri table, File file, String bucket, long added, String mime) throws IOException {
        // A one-byte file is written so the path exists on disk; the SIZE column below matches
        // that one byte.
        write(file, "x");
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, file.getPath());
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        row.put(MediaStore.MediaColumns.SIZE, 1L);
        row.put(MediaStore.MediaColumns.DATE_ADDED, added);
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, added);
        row.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        // BUCKET_ID comes from the bucket name's hashCode, so files given the same name share one
        // folder, like the two Camera images.
        row.put(MediaStore.Images.ImageColumns.BUCKET_ID, bucket.hashCode());
        row.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, bucket);
        // The same row shape serves both the images and the audio tables; the provider returns
        // only the projected columns, so the extra ones do no harm.
        row.put(MediaStore.Audio.AudioColumns.IS_MUSIC, 1);
        RuntimeEnvironment.getApplication().getContentResolver().insert(table, row);
    }

    @Test(timeout = 30000)
    public void photosListFoldersAndATapOpensThePreview() throws Exception {
        File root = new File(DocumentPermissions.ROOT_PATH);
        android.net.Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        insertMedia(images, new File(root, "DCIM/Camera/a.jpg"), "Camera", 1000, "image/jpeg");
        insertMedia(images, new File(root, "DCIM/Camera/b.jpg"), "Camera", 2000, "image/jpeg");
        // Two buckets: Camera with two images and Shots with one. DATE_ADDED ranks b.jpg (2000)
        // above a.jpg (1000) in Camera.
        insertMedia(images, new File(root, "Pictures/Shots/c.png"), "Shots", 1500, "image/png");

        PhotoFragment photos = open(1);
        // The folder list is ready once the adapter has become a FolderAdapter.
        waitFor(() -> photos.recyclerView.getAdapter() instanceof FolderAdapter);
        assertEquals(2, photos.recyclerView.getAdapter().getItemCount());
        // The label is the files string plus the folder count in parentheses, here 2.
        assertEquals(photos.getString(R.string.files) + "(2)", photos.sizeText.getText().toString());

        // Folder order is not asserted, so the Camera row's index is looked up.
        int camera = "Camera".equals(photos.folders.get(0).name) ? 0 : 1;
        row(photos.recyclerView, camera).itemView.performClick();
        assertEquals("Camera(2)", photos.sizeText.getText().toString());
        assertEquals(2, photos.photoAdapter.getItemCount());
        assertEquals("b.jpg", photos.photos.get(0).path); // newest first
        row(photos.recyclerView, 0).itemView.performLongClick();
        latestDialog().itemListener.onItemClick(0); // send: joins the selection bar
        assertTrue(activity.selectedItems.contains(photos.photos.get(0)));

        // With selectModeCheck cleared, a tap on a photo starts the preview activity instead of
        // opening a menu.
        photos.selectModeCheck.setChecked(false);
        row(photos.recyclerView, 1).itemView.performClick();
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReviewImages.class.getName(), preview.getComponent().getClassName());
        // Position 1 is a.jpg, the second newest, which the preview then shows as 2/2.
        assertEquals(1, preview.getIntExtra("position", -1));
        // The captured intent is replayed into a new ReviewImages, to check that its pager holds
        // both Camera images.
        ReviewImages review = Robolectric.buildActivity(ReviewImages.class, preview).setup().get();
        assertEquals(2, review.pager.getAdapter().getCount());
        assertEquals("2/2", review.indexText.getText().toString());
    }

    @Test(timeout = 30000)
    public void musicListsTracksPlaysAndGoesOnToTheNext() throws Exception {
        File root = new File(DocumentPermissions.ROOT_PATH);
        android.net.Uri audio = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        File one = new File(root, "Music/one.mp3");
        File two = new File(root, "Music/two.mp3");
        insertMedia(audio, one, "Music", 1000, "audio/mpeg");
        insertMedia(audio, two, "Music", 2000, "audio/mpeg");
        // Robolectric's media player needs info registered for each data source: here a 1000 ms
        // duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(one.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(two.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));

        MusicFragment musicTab = open(2);
        // The tab's refresh spinner stops when its track query has finished.
        waitFor(() -> !musicTab.swipeRefresh.isRefreshing());
        assertEquals(2, musicTab.musicAdapter.getItemCount());
        List<String> names = new ArrayList<>();
        // The assertion below shows that each track's path field holds the file name, such as
        // one.mp3.
        for (AudioItem track : musicTab.tracks) names.add(track.path);
        assertTrue(names.contains("one.mp3") && names.contains("two.mp3"));

        musicTab.playButton.performClick();
        idle();
        // Tapping play starts the first track; the service's filePath equals the item's name
        // field, and the title shows its path field.
        assertEquals(musicTab.tracks.get(0).name, music.filePath);
        assertTrue(music.player.isPlaying());
        assertEquals(musicTab.tracks.get(0).path, musicTab.titleText.getText().toString());

        shadowOf(music.player).invokeCompletionListener(); // the track ends
        idle();
        // Completion of track 0 moves playback on to track 1.
        assertEquals(musicTab.tracks.get(1).name, music.filePath);

        row(musicTab.recyclerView, 0).itemView.performLongClick();
        latestDialog().itemListener.onItemClick(3); // play
        Intent started = shadowOf(app).getNextStartedService();
        // Skips started-service intents that lack the musicFilePath extra; if none is left,
        // started is null and the next line fails.
        while (started != null && started.getStringExtra("musicFilePath") == null) {
            started = shadowOf(app).getNextStartedService();
        }
        assertEquals(musicTab.tracks.get(0).name, started.getStringExtra("musicFilePath"));
        music.onDestroy(); // releases the player, which ends the elapsed-time loop
    }

    @Test(timeout = 30000)
    public void previewJumpsSeveralPagesAtOnce() throws Exception {
        File camera = new File(DocumentPermissions.ROOT_PATH, "DCIM/Camera");
        // Six images in one Camera bucket, added at 1000 to 1005, so 5.jpg is newest and listed
        // first.
        for (int i = 0; i < 6; i++) {
            insertMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new File(camera, i + ".jpg"), "Camera", 1000 + i, "image/jpeg");
        }
        PhotoFragment photos = open(1);
        waitFor(() -> photos.recyclerView.getAdapter() instanceof FolderAdapter);
        // The first tap opens the only folder; after select mode is turned off, the tap on row 0
        // starts the preview.
        row(photos.recyclerView, 0).itemView.performClick();
        photos.selectModeCheck.setChecked(false);
        row(photos.recyclerView, 0).itemView.performClick();
        ReviewImages review = Robolectric.buildActivity(ReviewImages.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        idle();
        review.pager.setCurrentItem(1, false);
        // Jumping from page 1 to page 4 must give 5/6: the index is one-based, out of six images.
        review.pager.setCurrentItem(4, false); // three pages at once
        assertEquals("5/6", review.indexText.getText().toString());
    }

    @Test(timeout = 30000)
    public void musicPlayTappedBeforeTheServiceConnectsAndASeekWhilePaused() throws Exception {
        File one = new File(DocumentPermissions.ROOT_PATH, "Music/one.mp3");
        insertMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, one, "Music", 1000, "audio/mpeg");
        // A 60000 ms duration leaves room for the 30000 ms seek below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(one.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        open(0);
        files.viewPager.setCurrentItem(2, false); // the music tab binds; the connection comes later
        MusicFragment musicTab = (MusicFragment) files.fragments.get(2);
        // Waits for the tracks without idling, so work posted to the main looper stays queued
        // while the first tap happens.
        for (int i = 0; i < 200 && musicTab.tracks.isEmpty(); i++) Thread.sleep(20);
        musicTab.playButton.performClick(); // not connected yet: nothing to play on
        // This idle runs the queued main-looper work, after which the second tap finds a player to
        // start.
        idle();
        musicTab.playButton.performClick();
        idle();
        assertTrue(music.player.isPlaying());

        musicTab.playButton.performClick(); // pause
        idle();
        musicTab.seekBar.setProgress(30000);
        // setProgress alone does not seek; the stop-tracking callback is invoked by hand, as the
        // end of a drag would invoke it.
        shadowOf(musicTab.seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(musicTab.seekBar);
        idle();
        // The seek takes effect while paused: 30000 ms into the 60000 ms track.
        assertEquals(30000, music.player.getCurrentPosition());
        music.onDestroy();
    }

    @Test(timeout = 30000)
    public void filesBrowseAFolderAndDeleteAfterConfirming() throws Exception {
        File docs = new File(DocumentPermissions.ROOT_PATH, "Docs");
        // Two files, so the opened folder lists the parent entry plus both of them.
        write(new File(docs, "a.txt"), "a");
        write(new File(docs, "b.txt"), "bb");

        FileListFragment fileTab = open(3);
        int docsRow = -1;
        for (int i = 0; i < fileTab.entries.size(); i++) {
            if ("Docs".equals(fileTab.entries.get(i).path)) docsRow = i;
        }
        // Requires a row before Docs, so a result of 0 fails as well as -1.
        assertTrue(docsRow > 0);
        row(fileTab.fileRecycler, docsRow).itemView.performClick();
        idle();
        assertEquals(docs.getPath(), fileTab.pathText.getText().toString());
        assertEquals(3, fileTab.entries.size()); // "..", a.txt, b.txt
        assertEquals("a.txt", fileTab.entries.get(1).path);

        row(fileTab.fileRecycler, 1).itemView.performClick(); // a file opens its menu
        latestDialog().itemListener.onItemClick(3); // delete
        assertTrue(new File(docs, "a.txt").exists()); // not before confirming
        // info_layout_right confirms the InfoDialog; after the idle the file is gone and the list
        // drops to two rows.
        latestDialog().findViewById(R.id.info_layout_right).performClick();
        idle();
        assertFalse(new File(docs, "a.txt").exists());
        assertEquals(2, fileTab.entries.size());

        // Returns true because the tab handled back itself, going up from Docs to ROOT_PATH.
        assertTrue(fileTab.consumesBackPress()); // back goes up again
        assertEquals(DocumentPermissions.ROOT_PATH, fileTab.pathText.getText().toString());
    }

    @Test(timeout = 30000)
    public void searchFindsByNameAndByChosenTypes() throws Exception {
        File dir = new File(DocumentPermissions.ROOT_PATH, "Stuff");
        write(new File(dir, "report.txt"), "r");
        write(new File(dir, "sub/old-report.pdf"), "p");
        write(new File(dir, "photo.jpg"), "j");

        // A folder's menu on the files tab: "search", type the name, confirm.
        FileListFragment fileTab = open(3);
        // The last row whose path is Stuff wins; stays -1 if there is none.
        int stuff = -1;
        for (int i = 0; i < fileTab.entries.size(); i++) {
            if ("Stuff".equals(fileTab.entries.get(i).path)) stuff = i;
        }
        row(fileTab.fileRecycler, stuff).itemView.performLongClick();
        // Item 2 of the folder's menu opens an InputDialog for the name.
        latestDialog().itemListener.onItemClick(2);
        InputDialog input = (InputDialog) ShadowDialog.getLatestDialog();
        // Upper-case input must still find report.txt and old-report.pdf in the subfolder, so the
        // name match ignores case and descends into folders.
        input.editText.setText("REPORT");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming switches the inner pager to tab 4, the search tab.
        assertEquals(4, files.viewPager.getCurrentItem());
        SearchFragment search = (SearchFragment) files.fragments.get(4);
        // searching is cleared once the background search has ended.
        waitFor(() -> !search.searching);
        List<String> found = new ArrayList<>();
        for (FileItem item : search.entries) found.add(item.path);
        assertEquals(2, found.size());
        assertTrue(found.contains("report.txt") && found.contains("old-report.pdf"));
        assertEquals(2, search.adapter.getItemCount());

        // The chosen file types (settings): images only.
        AppConfig.fileTypes = new boolean[]{true, false, false, false, false, false};
        // The type search reads AppConfig.fileTypes; with only slot 0 set, photo.jpg must be found
        // and the txt and pdf files must not.
        search.rootView.findViewById(R.id.search_by_type).performClick();
        waitFor(() -> !search.searching);
        found.clear();
        for (FileItem item : search.entries) found.add(item.path);
        assertTrue(found.contains("photo.jpg"));
        assertFalse(found.contains("report.txt") || found.contains("old-report.pdf"));
    }
}
