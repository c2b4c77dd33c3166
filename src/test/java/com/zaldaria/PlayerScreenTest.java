/*
 * The tests build the two player screens through Robolectric and let a Host run the services and
 * broadcasts each screen starts, so the track list is filled before any check. They check the
 * titles shown, the stored playlist status and the grid's span count. They also seed
 * ShadowMediaMetadataRetriever with tags, a duration or an exception for URL, tap the first track,
 * and compare the track-info text each screen ends with.
 */
package com.zaldaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Both player screens as the app starts them, and their track info for each outcome of the read. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * The seeded metadata and the exception are keyed by this URL, and the second screen's dialog
     * ends with it.
     */
    private static final String URL = "https://example.org/audio/morning_walk.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();

    @After
    public void tearDown() {
        // Destroys the services a test left running and clears the app-wide current playlist, so
        // the next test's first start does not reuse it.
        host.shutDown();
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
    }

    private <T extends AudioplayerActivity> T start(Class<T> screen) throws InterruptedException {
        // setupActivity takes the screen through create, start and resume; host.run then handles
        // the services it started, and their broadcasts, until everything is idle.
        T activity = Robolectric.setupActivity(screen);
        host.run();
        return activity;
    }

    private static List<String> titles(AudioplayerActivity activity) {
        RecyclerView tracks = activity.findViewById(R.id.tracks);
        List<String> titles = new ArrayList<>();
        // Only attached child views are read, so this lists the rows laid out, and each row must
        // be a TextView.
        for (int i = 0; i < tracks.getChildCount(); i++) {
            titles.add(((TextView) tracks.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void startShowsTheAppPlaylistInAColumnGridAndLoadsItNextTime() throws Exception {
        List<String> expected = Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles));
        AudioplayerActivity first = start(AudioplayerActivity.class);
        assertEquals(expected, titles(first));
        // With no playlist yet, the first start expands the resource playlist and saves it, which
        // leaves the status at SAVED.
        assertEquals(PlaylistStatus.SAVED, AudioplayerPlaylistManager.getStatus(app));
        RecyclerView tracks = first.findViewById(R.id.tracks);
        assertEquals(2, ((GridLayoutManager) tracks.getLayoutManager()).getSpanCount());

        // Clearing the current playlist makes the second start read the saved file, and FRESH then
        // tells a load apart from another expansion.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        assertEquals(expected, titles(start(AudioplayerActivity.class)));
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.getStatus(app));
    }

    @Test
    public void onPhonesTheSpanCountFitsTheCellsToTheScreen() {
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(app, 2);
        RecyclerView list = new RecyclerView(app);
        list.layout(0, 0, 1000, 100);
        // Setting recyclerRef directly lets calculateSpanCount measure the list's 1000 pixel width
        // without attaching the layout manager.
        layoutManager.recyclerRef = new WeakReference<>(list);
        // Cells of 1000 / 6 are nearest to half the 320 pixel screen.
        assertEquals(6, layoutManager.calculateSpanCount(2));
        RuntimeEnvironment.setQualifiers("sw600dp");
        // Under the sw600dp qualifier the requested count of 2 comes back unchanged.
        assertEquals(2, layoutManager.calculateSpanCount(2));
    }

    /**
     * Taps the first track on each screen and returns the message of the dialog 2 that follows,
     * or the screen's status message when none does.
     */
    private List<String> tapOnEachScreen() throws InterruptedException {
        List<String> messages = new ArrayList<>();
        for (Class<? extends AudioplayerActivity> screen : Arrays.asList(AudioplayerActivity.class, Audioplayer_1594656794_d7dbb09069.class)) {
            AudioplayerActivity activity = start(screen);
            ((RecyclerView) activity.findViewById(R.id.tracks)).getChildAt(0).performClick();
            // Robolectric's removeDialog forgets the dialog without dismissing it, so the test
            // follows the screen's dialogs by id.
            assertTrue(shadowOf(activity).getDialogById(3) instanceof ProgressDialog);
            // Polls the main looper until the screen drops progress dialog 3, which marks the end
            // of the read; Host fails with an AssertionError if that takes too long.
            host.runUntil(() -> shadowOf(activity).getDialogById(3) == null);
            Dialog dialog = shadowOf(activity).getDialogById(2);
            // A showing dialog 2 supplies the message; otherwise the screen's statusMessage field
            // does, as on a failed read.
            messages.add(dialog != null && dialog.isShowing() ? shadowOf((AlertDialog) dialog).getMessage().toString() : activity.statusMessage);
            if (activity instanceof Audioplayer_1594656794_d7dbb09069) {
                // Each screen keeps its own flag for whether track info reached dialog 2.
                assertEquals(dialog != null, ((Audioplayer_1594656794_d7dbb09069) activity).showingTrackInfo);
            } else {
                assertEquals(dialog != null, activity.trackInfoReady);
            }
        }
        return messages;
    }

    @Test
    public void theTagsReadShowInDialog2() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(URL, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Lee");
        ShadowMediaMetadataRetriever.addMetadata(URL, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Walks");
        ShadowMediaMetadataRetriever.addMetadata(URL, MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
        // 185000 ms is 185 s, that is 3 min 5 s, shown as "03:05"; the second screen shows the URL
        // in place of the duration.
        ShadowMediaMetadataRetriever.addMetadata(URL, MediaMetadataRetriever.METADATA_KEY_DURATION, "185000");
        String tags = "Morning Walk\nArtist: Ann Lee\nAlbum: Walks\nGenre: Folk\n";
        assertEquals(Arrays.asList(tags + "Duration: 03:05", tags + "URL: " + URL), tapOnEachScreen());
    }

    @Test
    public void aTrackWithoutTagsShowsItsTitleAndDurationOrUrl() throws Exception {
        // 61000 ms gives "01:01"; the absent tags leave their labels with empty values.
        ShadowMediaMetadataRetriever.addMetadata(URL, MediaMetadataRetriever.METADATA_KEY_DURATION, "61000");
        String blank = "Morning Walk\nArtist: \nAlbum: \nGenre: \n";
        assertEquals(Arrays.asList(blank + "Duration: 01:01", blank + "URL: " + URL), tapOnEachScreen());
    }

    @Test
    public void anUnreadableTrackClosesDialog3WithAToast() throws Exception {
        // The exception is keyed by the URL with empty headers, and both screens report its
        // message.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(URL, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        assertEquals(Arrays.asList("unreadable", "unreadable"), tapOnEachScreen());
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
