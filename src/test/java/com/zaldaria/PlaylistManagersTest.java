/*
 * The same tests run against three playlist manager services, each wrapped in a Manager that holds
 * its class, its action prefix and its static calls. A test starts intents named prefix +
 * "action." + verb and lets a Host run them until idle. The receiver turns each local broadcast
 * named prefix + "broadcast." + event into an event string, adding the STATUS extra when there is
 * one. listen clears the current playlist and AudioService.queue before each test, and
 * stopListening destroys the running services and unregisters the receiver. The tests cover an
 * expand, save and load round trip, the reasons a load gives up, errors on missing input, a CANCEL
 * queued behind a job, and status read from shared preferences.
 */
package com.zaldaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** The three playlist managers, each driven through its own actions as the app starts them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extras carry one prefix for all three managers, while actions use each manager's own prefix.
     */
    private static final String EXTRA = "com.zaldaria.PlaylistManager.extra.";

    /** One manager: its service, its action prefix and its static calls. */
    static final class Manager {
        /**
         * The service class that action intents are addressed to and that cancelDuring builds
         * directly.
         */
        final Class<? extends Service> type;
        final String prefix;
        final Function<ContextWrapper, PlaylistStatus> status;
        final Predicate<ContextWrapper> isLoading;
        final Predicate<ContextWrapper> isExpanding;
        /**
         * Two managers map this to isSavingOrExpanding and one to isSaving;
         * statusCallsReadTheStoredStatus needs all three to be true for EXPANDING.
         */
        final Predicate<ContextWrapper> isSaving;
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        /**
         * Builds a LOAD intent for the given filename.
         */
        final BiFunction<Context, String, Intent> loadIntent;

        Manager(Class<? extends Service> type, String prefix, Function<ContextWrapper, PlaylistStatus> status,
                Predicate<ContextWrapper> isLoading, Predicate<ContextWrapper> isExpanding, Predicate<ContextWrapper> isSaving,
                Supplier<Playlist> current, Consumer<Playlist> setCurrent, BiFunction<Context, String, Intent> loadIntent) {
            this.type = type;
            this.prefix = prefix;
            this.status = status;
            this.isLoading = isLoading;
            this.isExpanding = isExpanding;
            this.isSaving = isSaving;
            this.current = current;
            this.setCurrent = setCurrent;
            this.loadIntent = loadIntent;
        }

        @Override
        public String toString() {
            // The parameter name "{0}" uses this, so each test is labelled with the manager's
            // class name.
            return type.getSimpleName();
        }
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // The first manager's prefix is written out, and the other two ask their class for it.
        return Arrays.asList(new Object[][] {
            {new Manager(AudioplayerPlaylistManager.class, "com.zaldaria.Audioplayer_1594656794_d7dbb09069.PlaylistManager.",
                    AudioplayerPlaylistManager::getStatus, AudioplayerPlaylistManager::isLoading,
                    AudioplayerPlaylistManager::isExpanding, AudioplayerPlaylistManager::isSavingOrExpanding,
                    AudioplayerPlaylistManager::getCurrentPlaylist, AudioplayerPlaylistManager::setCurrentPlaylist,
                    AudioplayerPlaylistManager::createLoadIntent)},
            {new Manager(Audioplayer_1594656792_4f4567a29a_PlaylistManager.class, Audioplayer_1594656792_4f4567a29a_PlaylistManager.getActionPrefix(),
                    Audioplayer_1594656792_4f4567a29a_PlaylistManager::readStatus, Audioplayer_1594656792_4f4567a29a_PlaylistManager::isLoading,
                    Audioplayer_1594656792_4f4567a29a_PlaylistManager::isExpanding, Audioplayer_1594656792_4f4567a29a_PlaylistManager::isSaving,
                    Audioplayer_1594656792_4f4567a29a_PlaylistManager::getCurrentPlaylist, Audioplayer_1594656792_4f4567a29a_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1594656792_4f4567a29a_PlaylistManager::createLoadIntent)},
            {new Manager(Audioplayer_1594656798_a9d27714fa_PlaylistManager.class, Audioplayer_1594656798_a9d27714fa_PlaylistManager.getActionPrefix(),
                    Audioplayer_1594656798_a9d27714fa_PlaylistManager::readStatus, Audioplayer_1594656798_a9d27714fa_PlaylistManager::isLoading,
                    Audioplayer_1594656798_a9d27714fa_PlaylistManager::isExpanding, Audioplayer_1594656798_a9d27714fa_PlaylistManager::isSavingOrExpanding,
                    Audioplayer_1594656798_a9d27714fa_PlaylistManager::getCurrentPlaylist, Audioplayer_1594656798_a9d27714fa_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1594656798_a9d27714fa_PlaylistManager::createLoadIntent)},
        });
    }

    private final Manager manager;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final List<String> events = new ArrayList<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Strips the prefix and "broadcast.", so for example prefix +
            // "broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" becomes "PLAYLIST_NOT_LOADED
            // STALE".
            events.add(intent.getAction().substring(manager.prefix.length() + "broadcast.".length()) + (status != null ? " " + status : ""));
            // Keeps the whole intent so a test can read extras such as PLAYLIST_ID.
            broadcasts.add(intent);
        }
    };

    public PlaylistManagersTest(Manager manager) {
        this.manager = manager;
    }

    @Before
    public void listen() {
        manager.setCurrent.accept(null);
        // The managers hand the playlist to this static field, so it is reset for assertSame to
        // mean this test's playlist.
        AudioService.queue = null;
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(manager.prefix + "broadcast." + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening() {
        host.shutDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private Intent action(String action) {
        // An explicit intent with no data, so startService reaches manager.type.
        return new Intent(manager.prefix + "action." + action, null, app, manager.type);
    }

    private Intent expand(String filename) {
        // SAVE_AFTER_EXPANDING makes one expand emit PLAYLIST_EXPANDED and then PLAYLIST_SAVED.
        return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private List<String> run(Intent... intents) throws InterruptedException {
        // The same list is returned and cleared by every call, so a caller must check it before
        // running again.
        events.clear();
        for (Intent intent : intents) {
            app.startService(intent);
        }
        host.run();
        return events;
    }

    private static Playlist playlist(String id) {
        // Metadata only; expansion adds the tracks from the resource arrays.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Sampler");
        builder.author = "Zaldaria";
        builder.coverArt = "cover.png";
        builder.category = "Jazz";
        return builder.build();
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem track : playlist.tracks) {
            titles.add(track.title);
        }
        return titles;
    }

    @Test
    public void expandsSavesAndLoadsThePlaylist() throws Exception {
        manager.setCurrent.accept(playlist("p1"));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand("mine")));
        Playlist expanded = manager.current.get();
        // Expansion keeps the existing playlist's id and metadata and fills in its tracks.
        assertEquals(Arrays.asList("p1", "Sampler", "Zaldaria", "cover.png", "Jazz"),
                Arrays.asList(expanded.id, expanded.name, expanded.author, expanded.coverArt, expanded.category));
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles)), titles(expanded));
        assertEquals("https://example.org/audio/night_train.mp3", expanded.tracks.get(2).url);
        // The expanded playlist itself, not a copy, becomes the queue.
        assertSame(expanded, AudioService.queue);
        assertEquals(PlaylistStatus.SAVED, manager.status.apply(app));

        manager.setCurrent.accept(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(manager.loadIntent.apply(app, "mine")));
        // The last broadcast names the loaded playlist's id, which was saved by the expand.
        assertEquals("p1", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = manager.current.get();
        assertEquals(titles(expanded), titles(loaded));
        assertEquals(Arrays.asList("Sampler", "Zaldaria", "cover.png", "Jazz"),
                Arrays.asList(loaded.name, loaded.author, loaded.coverArt, loaded.category));
        assertSame(loaded, AudioService.queue);
        // A load sets FRESH, where the save had left SAVED.
        assertEquals(PlaylistStatus.FRESH, manager.status.apply(app));
    }

    @Test
    public void loadTellsWhyNothingLoaded() throws Exception {
        Playlist current = playlist("p1");
        manager.setCurrent.accept(current);
        run(action("SAVE").putExtra(EXTRA + "FILENAME", "old"));
        // The file is then at least 20 ms old, past the 10 ms MAX_AGE_MILLISECS, so the load
        // reports STALE.
        Thread.sleep(20);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"),
                run(action("LOAD").putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
        // A missing file gives PLAYLIST_NOT_LOADED with NOT_FOUND.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(manager.loadIntent.apply(app, "none")));
        // An empty filename produces an ERROR broadcast, not PLAYLIST_NOT_LOADED.
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), run(manager.loadIntent.apply(app, "")));
        // Writes bytes that are not a playlist into the app's file "bad", so the read fails while
        // parsing.
        try (FileOutputStream out = app.openFileOutput("bad", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(manager.loadIntent.apply(app, "bad")));
        // None of the failed loads replaced the current playlist.
        assertSame(current, manager.current.get());
    }

    @Test
    public void expandAndSaveNeedAPlaylistAndAName() throws Exception {
        // listen cleared the current playlist, so there is nothing to expand.
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), run(expand("mine")));
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), run(action("SAVE").putExtra(EXTRA + "FILENAME", "mine")));
        manager.setCurrent.accept(playlist("p1"));
        // A playlist without a filename still fails to save.
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), run(action("SAVE").putExtra(EXTRA + "FILENAME", "")));
    }

    /** Sends the job and a CANCEL to one instance before its worker thread takes the job. */
    private List<String> cancelDuring(Intent job) throws InterruptedException {
        // Takes a snapshot of the loopers first, so the one the service makes in create is the
        // only new entry.
        Set<Looper> others = new HashSet<>(ShadowLooper.getAllLoopers());
        Service service = Robolectric.buildService(manager.type).create().get();
        Set<Looper> loopers = new HashSet<>(ShadowLooper.getAllLoopers());
        loopers.removeAll(others);
        // Takes the single looper that was added, which is the service's worker.
        Looper worker = loopers.iterator().next();
        CountDownLatch held = new CountDownLatch(1);
        // Blocks the worker, so the job and the CANCEL are both handed to the service before the
        // worker takes the job.
        new Handler(worker).post(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        events.clear();
        // Start ids 1 and 2 go straight to the service, which Host does not track.
        service.onStartCommand(job, 0, 1);
        service.onStartCommand(action("CANCEL"), 0, 2);
        held.countDown();
        // Releases the worker and drains it, then delivers its broadcasts on the main looper.
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
        return events;
    }

    @Test
    public void cancelKeepsThePreviousPlaylist() throws Exception {
        Playlist current = playlist("p1");
        manager.setCurrent.accept(current);
        run(action("SAVE").putExtra(EXTRA + "FILENAME", "mine"));
        // After the CANCEL, the load reports CANCELLED_LOADING and leaves the current playlist
        // alone.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), cancelDuring(manager.loadIntent.apply(app, "mine")));
        assertSame(current, manager.current.get());
        // A CANCEL that comes before the expansion starts is followed by ERROR_EXPANDING too.
        assertEquals("ERROR CANCELLED_EXPANDING", cancelDuring(expand("mine")).get(0));
        assertSame(current, manager.current.get());
    }

    @Test
    public void statusCallsReadTheStoredStatus() {
        // UNKNOWN is returned when no status has been stored.
        assertEquals(PlaylistStatus.UNKNOWN, manager.status.apply(app));
        // The preferences file is named by the prefix without its trailing dot.
        String prefs = manager.prefix.substring(0, manager.prefix.length() - 1);
        // commit writes synchronously, so the next read sees EXPANDING.
        app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
        assertEquals(PlaylistStatus.EXPANDING, manager.status.apply(app));
        // EXPANDING counts as loading, expanding and saving for every manager.
        assertTrue(manager.isLoading.test(app) && manager.isExpanding.test(app) && manager.isSaving.test(app));
        app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", "SAVING").commit();
        assertTrue(manager.isSaving.test(app));
        // SAVING counts only as saving.
        assertFalse(manager.isLoading.test(app) || manager.isExpanding.test(app));
    }
}
