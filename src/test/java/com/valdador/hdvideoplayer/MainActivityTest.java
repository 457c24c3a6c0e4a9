/*
 * Robolectric tests of the main screen, built on AppTest's simulated device with its standard
 * media: four items in three folders, since Movies/Trips counts as a folder of its own. Each test
 * starts MainActivity and drives it with taps, long presses, drawer choices and action-mode menu
 * items. The tests check lists through the text of their rows and dialogs through their text
 * views. They check effects through storage, the media store, the history file and
 * MainActivity.mediaItems. The action mode is read by reflection from the fragment in the content
 * frame, and a dialog is taken as the latest one shown, so choose must be called right after the
 * menu action that opens it.
 */
package com.valdador.hdvideoplayer;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.valdador.hdvideoplayer.Activities.MainActivity;
import com.valdador.hdvideoplayer.Activities.PlayerActivity;
import com.valdador.hdvideoplayer.Activities.PolicyActivity;
import com.valdador.hdvideoplayer.DataLoaders.MediaItemThumbLoader;
import com.valdador.hdvideoplayer.Utils.HistoryUtility;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    @Before
    public void setUpMedia() throws Exception {
        addStandardMedia();
    }

    @Test
    public void startAsksForStorageThenListsFolders() {
        // Built without startMain, so the permission is not granted yet and the activity has to
        // ask for it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Until the permission is granted no folder list is shown.
        assertNull(activity.findViewById(R.id.rv_folders));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is handed back the way the platform reports it, with the request code the
        // activity used.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle(100);

        RecyclerView folders = list(activity);
        assertEquals(Arrays.asList("Movies", "Trips", "Music"), texts(folders, R.id.tv_folder_name));
        // Movies counts only its own two files; Canyon in the Trips subfolder is not added to it.
        assertEquals(Arrays.asList("Total: 2", "Total: 1", "Total: 1"), texts(folders, R.id.tv_total_videos));
        assertEquals("Folders", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void folderTapListsItsOwnMediaByTitleAndBackReturns() throws Exception {
        // Only Beach gets a thumbnail, so only its row can show a loaded picture.
        addThumbnail(beachId);
        MainActivity activity = startMain();
        tap(list(activity), 0);

        RecyclerView media = list(activity);
        // The expected "alps" before "Beach" means titles are sorted without regard to case; a
        // plain String comparison would put 'B' (66) before 'a' (97).
        assertEquals(Arrays.asList("alps", "Beach"), texts(media, R.id.tv_title));
        // Each item lasts 65000 ms, which is 0 h, 1 min and 5 s, shown as "01:05".
        assertEquals(Arrays.asList("01:05", "01:05"), texts(media, R.id.tv_duration));
        assertEquals(Arrays.asList("640x480", "1280x720"), texts(media, R.id.tv_resolution));
        assertEquals("Movies", activity.getSupportActionBar().getTitle());
        // The folder tap reached the interstitial ad, which shows up as log lines under its tag.
        assertFalse(ShadowLog.getLogsForTag(InterstitialAd.TAG).isEmpty());
        // Row 1 is Beach; the picture loads off the main thread, so waitFor polls until the
        // drawable is a bitmap 48 wide like the thumbnail added above.
        final ImageView thumb = (ImageView) media.getChildAt(1).findViewById(R.id.iv_thumb);
        waitFor(() -> {
            Drawable drawable = thumb.getDrawable();
            return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().getWidth() == 48;
        });

        // Back as the platform's Activity.onBackPressed takes it (Robolectric's only finishes).
        activity.getFragmentManager().popBackStackImmediate();
        // Lets the fragment change and the new list reach the screen.
        idle(100);
        assertEquals("Folders", activity.getSupportActionBar().getTitle());
        assertEquals(3, list(activity).getChildCount());
    }

    @Test
    public void drawerShowsAllMedia() {
        MainActivity activity = startMain();
        drawer(activity, R.id.nav_all_media);
        // All media takes every folder's items, the audio item included, in one title order.
        assertEquals(Arrays.asList("alps", "Beach", "Canyon", "Song"), texts(list(activity), R.id.tv_title));
        assertEquals("All media", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void drawerShowsWhatWasPlayed() {
        MainActivity activity = startMain();
        tap(list(activity), 0);
        tap(list(activity), 1);
        // Tapping Movies and then row 1 (Beach) starts the player; only onCreate runs, and the
        // history check below expects that to be enough to record Beach.
        Robolectric.buildActivity(PlayerActivity.class, delivered(shadowOf(app).getNextStartedActivity())).create();

        drawer(activity, R.id.nav_history);
        assertEquals(Arrays.asList("Beach"), texts(list(activity), R.id.tv_title));
        assertEquals("History", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void folderSelectionShowsDetailsOfOneOrSeveral() {
        MainActivity activity = startMain();
        RecyclerView folders = list(activity);
        longPress(folders, 0);
        ActionMode mode = actionMode(activity);
        assertEquals("1 selected", mode.getTitle());
        Dialog details = choose(mode, R.id.menu_details);
        assertEquals("Movies", text(details, R.id.folder_name));
        assertEquals(file("Movies").getPath(), text(details, R.id.folder_path));
        assertEquals("2", text(details, R.id.total_videos));
        // Movies holds Beach (2000 B) and alps (1000 B): 3000 / 1024 = 2.93, shown as "2.9 KiB".
        assertEquals("2.9 KiB", text(details, R.id.size));
        details.findViewById(R.id.btn_ok).performClick();

        // With the action mode open, a tap adds Music to the selection instead of opening it.
        tap(folders, 2);
        assertEquals("2 selected", mode.getTitle());
        details = choose(mode, R.id.menu_details);
        assertEquals("2", text(details, R.id.total_selected));
        // Movies (3000 B) plus Music (3000 B) is 6000 / 1024 = 5.86, shown as "5.9 KiB".
        assertEquals("5.9 KiB", text(details, R.id.item_size));
    }

    @Test
    public void folderDeleteRemovesItsMediaAndTheFolder() {
        MainActivity activity = startMain();
        // Row 1 is Trips, holding only Canyon.
        longPress(list(activity), 1);
        Dialog prompt = choose(actionMode(activity), R.id.menu_delete);
        assertEquals("Delete folder", text(prompt, R.id.title_text));
        prompt.findViewById(R.id.btn_ok).performClick();
        idle(100);

        assertEquals(Arrays.asList("Movies", "Music"), texts(list(activity), R.id.tv_folder_name));
        assertFalse(file("Movies/Trips").exists());
        // A null content uri shows that Canyon's media store row is gone, not only its file.
        assertNull(MediaItemThumbLoader.getVideoContentUri(app, file("Movies/Trips/canyon.mp4").getPath()));
        // Four items less Canyon leave 3 in the shared list.
        assertEquals(3, MainActivity.mediaItems.size());
        // The action mode field is cleared once the deletion ends.
        assertNull(actionMode(activity));
    }

    @Test
    public void deletionsEndWellWhenTheUserHasLeftTheList() {
        List<Runnable> background = new ArrayList<>();
        // Replaces the immediate executor set in setUpDevice, so background tasks wait in this
        // list until runAll.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The controller is kept so that the lifecycle can be stepped by hand further down.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle(100);

        // Another list is chosen before the folder's deletion ends.
        longPress(list(activity), 1);
        choose(actionMode(activity), R.id.menu_delete).findViewById(R.id.btn_ok).performClick();
        // The user switches to All media while the folder's deletion is still queued.
        drawer(activity, R.id.nav_all_media);
        runAll(background);
        idle(100);
        assertFalse(file("Movies/Trips").exists());
        // The All media list, shown after the deletion started, must still drop Canyon once the
        // task ends.
        assertEquals(Arrays.asList("alps", "Beach", "Song"), texts(list(activity), R.id.tv_title));

        // Home is pressed before the item's deletion ends.
        longPress(list(activity), 0);
        choose(actionMode(activity), R.id.menu_delete).findViewById(R.id.btn_ok).performClick();
        // Stops the activity with its state saved, as pressing Home does, before the deletion task
        // runs.
        controller.pause().saveInstanceState(new Bundle()).stop();
        runAll(background);
        idle(100);
        // Coming back must show the list without alps.
        controller.restart().resume();
        idle(100);
        assertFalse(file("Movies/alps.mp4").exists());
        assertEquals(Arrays.asList("Beach", "Song"), texts(list(activity), R.id.tv_title));
    }

    @Test
    public void mediaSelectionShowsVideoAudioOrSeveralDetails() {
        MainActivity activity = startMain();
        drawer(activity, R.id.nav_all_media);
        RecyclerView media = list(activity);
        // Row 3 is Song, the only audio item, so its details take the audio layout.
        longPress(media, 3);
        ActionMode mode = actionMode(activity);
        Dialog details = choose(mode, R.id.menu_details);
        assertEquals("Audio Details", text(details, R.id.title_text));
        assertEquals("Band", text(details, R.id.item_artist));
        // Audio has no resolution, so that row is hidden.
        assertEquals(View.GONE, details.findViewById(R.id.lyt_resolution).getVisibility());
        details.findViewById(R.id.btn_ok).performClick();

        // Adds Beach (row 1) to the selection.
        tap(media, 1);
        assertEquals("2 selected", mode.getTitle());
        // Play is hidden once more than one item is selected.
        assertFalse(mode.getMenu().findItem(R.id.menu_play).isVisible());
        details = choose(mode, R.id.menu_details);
        assertEquals("2", text(details, R.id.total_selected));
        // Song (3000 B) plus Beach (2000 B) is 5000 / 1024 = 4.88, shown as "4.9 KiB".
        assertEquals("4.9 KiB", text(details, R.id.item_size));
        details.findViewById(R.id.btn_ok).performClick();

        // Tapping Song again deselects it, leaving Beach alone, so the details switch to the video
        // layout.
        tap(media, 3);
        details = choose(mode, R.id.menu_details);
        assertEquals("Video Details", text(details, R.id.title_text));
        assertEquals("Beach", text(details, R.id.item_title));
        assertEquals("1280x720", text(details, R.id.item_resolution));
        // 2000 / 1024 = 1.95, rounded to "2.0 KiB".
        assertEquals("2.0 KiB", text(details, R.id.item_size));
        assertEquals(View.GONE, details.findViewById(R.id.lyt_artist).getVisibility());
    }

    @Test
    public void mediaDeleteRemovesTheItemItsFileAndItsHistory() {
        MainActivity activity = startMain();
        tap(list(activity), 0);
        // Plays alps (row 0) and then Beach (row 1), so both are in the history with Beach on top.
        for (int row : new int[]{0, 1}) {
            tap(list(activity), row);
            Robolectric.buildActivity(PlayerActivity.class, delivered(shadowOf(app).getNextStartedActivity())).create();
        }
        // Selects alps, the first row of Movies.
        longPress(list(activity), 0);
        Dialog prompt = choose(actionMode(activity), R.id.menu_delete);
        assertEquals("Delete", text(prompt, R.id.title_text));
        prompt.findViewById(R.id.btn_ok).performClick();
        idle(100);

        assertEquals(Arrays.asList("Beach"), texts(list(activity), R.id.tv_title));
        assertFalse(file("Movies/alps.mp4").exists());
        // The null content uri shows that alps' media store row is gone as well.
        assertNull(MediaItemThumbLoader.getVideoContentUri(app, file("Movies/alps.mp4").getPath()));
        assertEquals(3, MainActivity.mediaItems.size());
        // Played "alps", then "Beach": only the deleted file leaves the history.
        assertEquals(1, HistoryUtility.getHistory(app).size());
        assertEquals("Beach", HistoryUtility.getHistory(app).get(0).getTitle());

        // An audio item leaves the media store and storage the same way.
        drawer(activity, R.id.nav_all_media);
        // All media now reads Beach, Canyon, Song, so row 2 is the audio item.
        longPress(list(activity), 2);
        choose(actionMode(activity), R.id.menu_delete).findViewById(R.id.btn_ok).performClick();
        idle(100);
        assertFalse(file("Music/song.mp3").exists());
        assertEquals(Arrays.asList("Beach", "Canyon"), texts(list(activity), R.id.tv_title));
    }

    @Test
    public void shareOffersTheScannedContentUri() {
        MainActivity activity = startMain();
        tap(list(activity), 0);
        // Row 1 of Movies is Beach.
        longPress(list(activity), 1);
        actionMode(activity).getMenu().performIdentifierAction(R.id.menu_share, 0);
        idle(100);

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared stream is the media store's content uri built from Beach's id, not the path
        // of its file.
        assertEquals(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, beachId),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void drawerOpensLegalAndPrivacyPages() {
        MainActivity activity = startMain();
        drawer(activity, R.id.nav_legal);
        // Builds the page from the intent the drawer item started.
        PolicyActivity legal = Robolectric.buildActivity(PolicyActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("https://docs.example/legal.html", shadowOf((WebView) legal.findViewById(R.id.wbv_policy)).getLastLoadedUrl());
        // The action bar shows the up arrow, and choosing it finishes the page.
        assertTrue((legal.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(legal).clickMenuItem(android.R.id.home);
        assertTrue(legal.isFinishing());

        drawer(activity, R.id.nav_privacy);
        PolicyActivity privacy = Robolectric.buildActivity(PolicyActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("https://docs.example/privacy-policy.html", shadowOf((WebView) privacy.findViewById(R.id.wbv_policy)).getLastLoadedUrl());
    }

    /**
     * Chooses a drawer item as the user would, then idles so that the new list or started activity
     * is in place.
     */
    private static void drawer(MainActivity activity, int itemId) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        idle(100);
    }

    /**
     * Runs the background work held back so far, and what it starts, in order.
     */
    private static void runAll(List<Runnable> background) {
        // remove(0) keeps the order of submission; the emptiness check runs again each turn
        // because a task can queue follow-up work.
        while (!background.isEmpty()) {
            background.remove(0).run();
        }
    }

    private static ActionMode actionMode(MainActivity activity) {
        // Reads the private field actionMode of the fragment in the content frame; it is null when
        // no selection is active.
        return ReflectionHelpers.getField(activity.getFragmentManager().findFragmentById(R.id.flyt_show_frag), "actionMode");
    }

    private static Dialog choose(ActionMode mode, int itemId) {
        mode.getMenu().performIdentifierAction(itemId, 0);
        // Takes the most recently shown dialog, which is the right one only if the menu item just
        // chosen opened one.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int textViewId) {
        return ((TextView) dialog.findViewById(textViewId)).getText().toString();
    }
}
