/*
 * Tests AudioCacheService in process under Robolectric, against an HTTP server on the loopback
 * address that serves a fixed audio body, an HTML page, a 404 or a held response. setUp starts the
 * server, binds the service to reach its AudioCacheApi directly, and registers a local receiver
 * that records broadcasts. Tests then drive the service through the API or through start intents,
 * let Host run, and check broadcasts, cache item state and files on disk. tearDown releases any
 * held response before stopping the server.
 */
package com.zaldaria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** AudioCacheService as a client binds it and as the app starts it, downloading from a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every extra name the service reads and writes.
     */
    private static final String X = "com.zaldaria.extra.";
    /**
     * Prefix of the service's action and broadcast names.
     */
    private static final String CACHE = "com.zaldaria.AudioCache.";

    /**
     * Filled with 7 in setUp, served for every path ending in .mp3, and compared byte for byte
     * with the downloaded file.
     */
    private final byte[] audio = new byte[100000];
    /**
     * Holds each /slow response after its first 10000 bytes until it is counted down.
     */
    private final CountDownLatch slowHeld = new CountDownLatch(1);
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /**
     * Every recorded broadcast except PROGRESS, in arrival order.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    private String base;
    private AudioCacheApi api;
    private Notification progress;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PROGRESS broadcasts are not recorded; each one instead refreshes progress with the
            // download notification as it stands at that moment.
            if (intent.getAction().endsWith("PROGRESS")) {
                NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                progress = shadowOf(manager).getNotification(R.id.audio_download_notification);
            } else {
                broadcasts.add(intent);
            }
        }
    };

    @Before
    public void setUp() throws IOException {
        Arrays.fill(audio, (byte) 7);
        // Port 0 lets the system pick a free port, which is read back when base is built.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Any path not ending in .mp3 gets a small HTML page labelled text/html, which serves
            // as the non-audio case.
            byte[] body = path.endsWith(".mp3") ? audio : "<html></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            // Paths starting with /missing get a 404, still sent with a body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The flush makes the first 10000 bytes reach the client while the handler waits,
                // so the download is seen in progress.
                if (path.startsWith("/slow")) {
                    out.write(body, 0, 10000);
                    out.flush();
                    slowHeld.await();
                }
                // Example: for /slow.mp3 the rest is written from offset 10000 with length 90000;
                // any other path gets the whole body from offset 0 with length 100000.
                out.write(body, path.startsWith("/slow") ? 10000 : 0, path.startsWith("/slow") ? body.length - 10000 : body.length);
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so an interrupted wait is wrapped in
                // one.
                throw new IOException(e);
            }
        });
        server.start();
        base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        // The binder hands back the service object itself, so tests call its AudioCacheApi without
        // IPC.
        api = (AudioCacheApi) ((ServiceBinder<?>) host.service(AudioCacheService.class).onBind(new Intent())).getService();
        IntentFilter filter = new IntentFilter("com.zaldaria.FileDownloader.broadcast.PROGRESS");
        // Only PROGRESS and the events listed here reach the receiver.
        for (String event : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "STATUS_CHANGE", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(CACHE + "broadcast." + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Counted down first so a handler still waiting on a slow response can finish before the
        // server stops.
        slowHeld.countDown();
        server.stop(0);
        host.shutDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * Returns the given extra of each recorded broadcast of that event, in order, with null for a
     * broadcast that lacks it.
     */
    private List<String> events(String event, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(CACHE + "broadcast." + event)) {
                values.add(intent.getStringExtra(X + extra));
            }
        }
        return values;
    }

    /**
     * An explicit intent to the service carrying the action name and the source URL; from may be
     * null for actions that take no URL.
     */
    private Intent action(String action, String from) {
        return new Intent(CACHE + "action." + action, null, app, AudioCacheService.class).putExtra(X + "FROM_URI", from);
    }

    /**
     * Asserts that the request was accepted and returns the path the API reports, even when the
     * download failed.
     */
    private String download(String url) throws InterruptedException {
        assertTrue(api.downloadFile(url));
        host.run();
        return api.getItemPath(url);
    }

    @Test
    public void downloadsIntoTheCache() throws Exception {
        // The file is expected in the cache directory under the URL's last path segment, a.mp3.
        String url = base + "/audio/a.mp3";
        PendingIntent autoplay = PendingIntent.getActivity(app, 0, new Intent(app, AudioplayerActivity.class), PendingIntent.FLAG_IMMUTABLE);
        // Started through an intent with autoplay set, so the finished download should start
        // AudioplayerActivity.
        app.startService(action("DOWNLOAD", url).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay));
        host.run();
        String path = api.getItemPath(url);
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), events("STATUS_CHANGE", "STATUS"));
        assertEquals(Arrays.asList(url), events("DOWNLOADING", "FROM_URI"));
        assertEquals(Arrays.asList(url), events("DOWNLOADED", "FROM_URI"));
        assertEquals(Arrays.asList(path), events("DOWNLOADING", "TO_PATH"));
        assertEquals(Arrays.asList(path), events("DOWNLOADED", "TO_PATH"));
        assertEquals(new File(api.getCacheDirectory(), "a.mp3").getPath(), path);
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertTrue(api.isDownloaded(url));
        assertEquals("a.mp3", api.getItemFileName(url));
        assertEquals(CacheItem.Status.DOWNLOADED, api.getCacheItem(url).status);
        assertEquals("a.mp3", progress.extras.getString(Notification.EXTRA_TEXT));
        // The notification's maximum equals the 100000-byte body length the server sent as
        // Content-Length.
        assertEquals(audio.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(AudioplayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A second request for a finished URL is answered from the cache: ALREADY_IN_CACHE with
        // the same path, status READY, and the service leaving the foreground.
        assertTrue(api.downloadFile(url));
        host.run();
        assertEquals(Arrays.asList(path), events("ALREADY_IN_CACHE", "TO_PATH"));
        assertEquals(CacheItem.Status.READY, api.getCacheItem(url).status);
        assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());
    }

    @Test
    public void failedDownloadsLeaveNoFile() throws Exception {
        int closedPort;
        // The socket is closed at once, so nothing listens on that port and the third URL fails to
        // connect.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        // Three failures: an HTML content type, a 404 and a refused connection. broadcasts is
        // cleared each time so the first ERROR belongs to the current URL.
        for (String url : new String[] {base + "/page.html", base + "/missing.mp3",
                "http://" + server.getAddress().getHostString() + ":" + closedPort + "/b.mp3"}) {
            broadcasts.clear();
            String path = download(url);
            assertEquals(CacheItem.Status.ERROR, api.getCacheItem(url).status);
            assertFalse(events("ERROR", "FILE").get(0).isEmpty());
            assertFalse(url, new File(path).exists());
            assertFalse(api.isDownloaded(url));
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String url = base + "/slow.mp3";
        api.downloadFile(url);
        host.runUntil(() -> api.getCacheItem(url).status == CacheItem.Status.DOWNLOADING);
        // The cancel comes while the server holds the response, and the rest of the body is
        // released only afterwards, so the service sees the cancel mid-transfer.
        api.cancelDownload(url);
        host.runUntil(() -> true);
        slowHeld.countDown();
        host.run();
        assertEquals(CacheItem.Status.CANCELLED, api.getCacheItem(url).status);
        // The partial file must be gone.
        assertFalse(new File(api.getItemPath(url)).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = base + "/a.mp3";
        String path = download(url);
        app.startService(action("DELETE", url));
        host.runUntil(() -> !events("DELETED", "TO_PATH").isEmpty());
        assertEquals(Arrays.asList(path), events("DELETED", "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(api.isDownloaded(url));
    }

    @Test
    public void savedItemsLoadAsTheyWereSaved() throws Exception {
        api.setCurrentFilename("saved");
        // Values set before the save must come back on load even though they were changed in
        // between; the persistent flag reads back as downloaded.
        api.setItemSizeAndStatus("k1", 42, CacheItem.Status.CANCELLED);
        api.setItemPersistent("k1", true);
        app.startService(action("SAVE_CACHE", null));
        host.run();
        api.setItemStatus("k1", CacheItem.Status.ERROR);
        api.setItemSize("k1", 7);
        api.setItemPersistent("k1", false);
        app.startService(action("LOAD_CACHE", null));
        host.run();
        assertEquals(Arrays.asList("saved"), events("SAVED", "FILENAME"));
        assertEquals(Arrays.asList("saved"), events("LOADED", "FILENAME"));
        CacheItem item = api.getCacheItem("k1");
        assertEquals(CacheItem.Status.CANCELLED, item.status);
        assertEquals(42, item.size);
        assertTrue(item.downloaded);
    }

    @Test
    public void aChangeMadeWhileSavingIsSavedNextTime() throws Exception {
        api.setCurrentFilename("saved");
        host.run();
        api.setItemStatus("k1", CacheItem.Status.CANCELLED);
        // The start command and the AudioCacheSaver intent it queues are handled by hand, so the
        // save runs now, before the next change.
        host.service(AudioCacheService.class).onStartCommand(action("SAVE_CACHE", null), 0, 1);
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(shadowOf(app).getNextStartedService());
        Thread.sleep(5);
        api.setItemStatus("k1", CacheItem.Status.ERROR);
        shadowOf(Looper.getMainLooper()).idle();
        // ONLY_IF_CHANGED must still write, since the status changed to ERROR after the first
        // save, and the file read below shows it.
        app.startService(action("SAVE_CACHE", null).putExtra(X + "ONLY_IF_CHANGED", true));
        host.run();
        assertEquals(CacheItem.Status.ERROR, AudioCacheMap.read(app, "saved").getStatus("k1"));
    }

    @Test
    public void anUnreadableCacheFileIsAnError() throws Exception {
        try (OutputStream out = app.openFileOutput("broken", Context.MODE_PRIVATE)) {
            // A JSON array missing its closing bracket.
            out.write("[{\"key\": 1}".getBytes("UTF-8"));
        }
        api.setCurrentFilename("broken");
        host.run();
        // A parse failure sends one ERROR with an empty FILE extra and no LOADED.
        assertEquals(Arrays.asList(""), events("ERROR", "FILE"));
        assertTrue(events("LOADED", "FILENAME").isEmpty());
    }

    @Test
    public void aDownloadEndingAfterASwitchUpdatesItsOwnFile() throws Exception {
        String url = base + "/slow.mp3";
        api.setCurrentFilename("first");
        api.downloadFile(url);
        host.runUntil(() -> api.getCacheItem(url).status == CacheItem.Status.DOWNLOADING);
        // Switching files mid-download; the wait below lets the first file be saved before the
        // held body is released.
        api.setCurrentFilename("second");
        host.runUntil(() -> !events("SAVED", "FILENAME").isEmpty());
        slowHeld.countDown();
        host.run();
        // The finished download is recorded in the first file, not in the current cache.
        assertFalse(api.hasItem(url));
        assertEquals(1, events("DOWNLOADED", "FROM_URI").size());
        AudioCacheMap first = AudioCacheMap.read(app, "first");
        assertTrue(first.isDownloaded(url));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getStatus(url));
        assertTrue(new File(first.getPath(url)).exists());
    }

    @Test
    public void loadAndMergeJoinsAnotherCacheOnce() throws Exception {
        api.setCurrentFilename("other");
        api.setItemStatus("k2", CacheItem.Status.CANCELLED);
        api.setCurrentFilename("main");
        host.run();
        api.setItemStatus("k1", CacheItem.Status.CANCELLED);
        api.loadAndMerge("other");
        // The wait ends once the merged file has been deleted.
        host.runUntil(() -> !app.getFileStreamPath("other").exists());
        assertTrue(api.hasItem("k1") && api.hasItem("k2"));
        assertEquals(Arrays.asList("other"), events("LOADED", "FILENAME"));
        // A second merge of the now absent file must start no service.
        api.loadAndMerge("other");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void theBoundDropsTheLeastRecentlyUsed() throws Exception {
        String url = base + "/a.mp3";
        String path = download(url);
        // Adds as many new keys as the default cache size, which pushes past the bound because
        // a.mp3 is already in the cache.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            api.setItemStatus("k" + i, CacheItem.Status.READY);
        }
        host.runUntil(() -> !events("DELETED", "TO_PATH").isEmpty());
        // The oldest entry, the downloaded URL, is the one dropped along with its file, while the
        // first new key and k1023 remain.
        assertEquals(Arrays.asList(url), events("DELETED", "FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(api.hasItem(url));
        assertTrue(api.hasItem("k0"));
        assertNotNull(api.getCacheItem("k1023").status);
    }
}
