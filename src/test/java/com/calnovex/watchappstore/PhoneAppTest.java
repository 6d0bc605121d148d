/*
 * Drives the phone app under Robolectric: MainActivity's wishlist screen, DataManager's storage
 * and HandheldService's answers to watch messages. setUp starts the local web server from Devices,
 * which answers from files under stubs/web, and registers a listener that collects every message
 * the phone sends. tearDown removes that listener and calls Devices.reset, which stops the started
 * services and clears the DataManager singleton, so each test begins with a new instance. Watch
 * requests go through the Wearable MessageApi to the first connected node, and reply() takes the
 * phone's answers one at a time. Each wait goes through Devices.await, which runs the main looper
 * in 20 ms steps for up to 15 s.
 */
package com.calnovex.watchappstore;

import static com.calnovex.watchappstore.Devices.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calnovex.watchappstore.data.DataManager;
import com.calnovex.watchappstore.shared.ApplicationDescriptor;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The phone app, with the watch's side played through the message layer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneAppTest {
    /**
     * Image URLs built on this prefix are fetched from the server Devices.serve binds, so it has
     * to match the watchappstore.endpoint property; e.g. WEB + "img/icon-red.png" is answered with
     * stubs/web/img/icon-red.png.
     */
    private static final String WEB = "http://127.0.0.1:8765/";
    private static final String STORE = "https://play.google.com/store/apps/details?id=";

    /**
     * A copy-on-write list, so the listener can add a message while reply() is checking or
     * removing one without a ConcurrentModificationException.
     */
    private final List<MessageEvent> replies = new CopyOnWriteArrayList<>();
    /**
     * Keeps each message the phone sends, in arrival order; these are what the watch would
     * receive.
     */
    private final MessageApi.MessageListener watch = replies::add;

    @Before
    public void setUp() throws Exception {
        // serve also clears the index override and the down flag, so a previous test's changes to
        // them do not carry over; the server itself is created only once.
        Devices.serve();
        Wearable.MessageApi.addListener(null, watch);
    }

    @After
    public void tearDown() throws Exception {
        // Removed before the reset, so this test's list no longer collects messages once the next
        // test has registered its own listener.
        Wearable.MessageApi.removeListener(null, watch);
        Devices.reset();
    }

    /**
     * Every descriptor gets the description name + " text", rating 4.5 and a single teal
     * screenshot; the tests assert these values, e.g. "Red" reads back as "Red text".
     */
    private static ApplicationDescriptor app(String name, String url, String icon) {
        return new ApplicationDescriptor(name, url, name + " text", 4.5f, icon, new String[]{WEB + "img/shot-teal.png"});
    }

    private static DataManager data() {
        return DataManager.getInstanceFrom(RuntimeEnvironment.getApplication());
    }

    /** Sends a message from the watch to the phone's node. */
    private static void sendToPhone(String path, byte[] data) {
        GoogleApiClient client = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication()).addApi(Wearable.API).build();
        // The first connected node is taken as the phone; sending to it delivers the message to
        // HandheldService once that service is started.
        String phone = Wearable.NodeApi.getConnectedNodes(client).await().getNodes().get(0).getId();
        Wearable.MessageApi.sendMessage(client, phone, path, data);
    }

    private MessageEvent reply() throws InterruptedException {
        // Waits until at least one reply has arrived, then removes the oldest, so successive calls
        // return replies in the order they were sent.
        await(() -> !replies.isEmpty());
        return replies.remove(0);
    }

    private static int centrePixel(Drawable drawable) {
        // The cast assumes the icon was set as a BitmapDrawable. The pixel is read as ARGB at the
        // centre, e.g. at (24, 24) for a 48x48 bitmap.
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static View row(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.wishlist);
        // getChildAt counts only visible children, so the first visible position is subtracted.
        // While a row is not laid out the result is null, which the tests use as a wait condition.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    @Test
    public void wishlistShowsIntroWhenEmptyElseRowsWithIcons() throws Exception {
        // setup() runs create, start and resume; the database file is expected to exist once that
        // is done.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertTrue(main.getDatabasePath("data.db").exists());
        assertEquals(View.VISIBLE, main.findViewById(R.id.introtext).getVisibility());

        data().addToWishlist(app("Red", STORE + "red", WEB + "img/icon-red.png"));
        data().addToWishlist(app("Lost", STORE + "lost", WEB + "img/missing.png"));
        // The rows were added while the activity was already showing; pausing and resuming it is
        // what brings them onto the screen.
        controller.pause().resume();

        assertEquals(View.INVISIBLE, main.findViewById(R.id.introtext).getVisibility());
        // Icons load asynchronously, so the test waits until both rows exist and both have a
        // drawable.
        await(() -> row(main, 1) != null && ((ImageView) row(main, 0).findViewById(R.id.icon)).getDrawable() != null
                && ((ImageView) row(main, 1).findViewById(R.id.icon)).getDrawable() != null);
        // Row 0 is "Lost", the item added last, so the wishlist lists the newest item first. The
        // missing image leaves the grey 0xFF757575 fallback, while Red's icon has the red
        // 0xFFE53935 at its centre.
        assertEquals("Lost", ((TextView) row(main, 0).findViewById(R.id.title)).getText().toString());
        assertEquals("Red text", ((TextView) row(main, 1).findViewById(R.id.description)).getText().toString());
        assertEquals(0xFF757575, centrePixel(((ImageView) row(main, 0).findViewById(R.id.icon)).getDrawable()));
        assertEquals(0xFFE53935, centrePixel(((ImageView) row(main, 1).findViewById(R.id.icon)).getDrawable()));
    }

    @Test
    public void descriptorSentByWatchBecomesRowOnOpenWishlist() throws Exception {
        Devices.start(HandheldService.class);
        // The phone's HandheldService and the watch's DataManagerService run together in one
        // process, so the watch's request reaches the phone through the message layer.
        DataManagerService watchService = Devices.watch();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The item is added on the watch side, and the open activity shows it without being paused
        // and resumed.
        watchService.addToWishList(app("Tiny Chess", STORE + "chess", WEB + "img/icon-blue.png"));

        await(() -> row(main, 0) != null);
        assertEquals("Tiny Chess", ((TextView) row(main, 0).findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.wishlist).getVisibility());
    }

    @Test
    public void longPressSelectsTapsToggleRemoveDeletesCancelClears() throws Exception {
        // Newest first, the rows are C, B, A, so row 0 is C and row 2 is A.
        for (String name : new String[]{"A", "B", "C"}) {
            data().addToWishlist(app(name, STORE + name, WEB + "img/icon-red.png"));
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.wishlist);
        await(() -> row(main, 2) != null);
        assertNull(main.findViewById(R.id.wishlist_actions));

        // The long press returns true because it is consumed; it selects row 0 and starts the
        // selection actions, which appear once the looper runs.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row(main, 0), 0, list.getItemIdAtPosition(0)));
        shadowOf(Looper.getMainLooper()).idle();
        // In selection mode a tap toggles the row, so row 1 is selected too instead of being
        // opened.
        list.performItemClick(row(main, 1), 1, list.getItemIdAtPosition(1));
        // One second of looper time lets the rows' alpha values reach their final state: a
        // selected row shows the check icon in place of its app icon.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(main.findViewById(R.id.wishlist_actions));
        assertEquals(1f, row(main, 1).findViewById(R.id.checkicon).getAlpha(), 0f);
        assertEquals(0f, row(main, 1).findViewById(R.id.icon).getAlpha(), 0f);
        assertEquals(0f, row(main, 2).findViewById(R.id.checkicon).getAlpha(), 0f);

        // With two of the three rows selected, Remove leaves 3 − 2 = 1 row in both the database
        // and the adapter, and it ends selection mode.
        main.findViewById(R.id.wishlist_remove_button).performClick();
        assertNull(main.findViewById(R.id.wishlist_actions));
        assertEquals(1, data().getWishlist().getCount());
        assertEquals(1, list.getAdapter().getCount());

        shadowOf(Looper.getMainLooper()).idle();
        // The remaining row is selected again, then Cancel empties the selection without deleting
        // anything.
        list.getOnItemLongClickListener().onItemLongClick(list, row(main, 0), 0, list.getItemIdAtPosition(0));
        main.findViewById(R.id.wishlist_cancel_button).performClick();
        assertEquals(0, ((WishlistAdapter) list.getAdapter()).getSelectedIDs().length);
        assertNull(main.findViewById(R.id.wishlist_actions));
        assertEquals(1, data().getWishlist().getCount());
    }

    @Test
    public void tapOpensStorePageForAnIdElseTheUrl() throws Exception {
        // Added in this order, Site is shown as row 0 and Store as row 1.
        data().addToWishlist(app("Store", STORE + "com.example.store", WEB + "img/icon-red.png"));
        data().addToWishlist(app("Site", "https://example.com/site", WEB + "img/icon-red.png"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.wishlist);
        await(() -> row(main, 1) != null);

        list.performItemClick(row(main, 0), 0, list.getItemIdAtPosition(0));
        // A URL without the store prefix is opened exactly as stored.
        assertEquals("https://example.com/site", shadowOf(main).getNextStartedActivity().getDataString());
        list.performItemClick(row(main, 1), 1, list.getItemIdAtPosition(1));
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store URL is converted to a market: URI carrying the same id.
        assertEquals("market://details?id=com.example.store", store.getDataString());
    }

    @Test
    public void optionsMenuHasSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // RoboMenu fills in for the menu the framework would pass; onCreateOptionsMenu must add
        // the settings item to it.
        RoboMenu menu = new RoboMenu(main);
        assertTrue(main.onCreateOptionsMenu(menu));
        MenuItem settings = menu.findItem(R.id.action_settings);
        // true means the activity handled the settings item.
        assertTrue(main.onOptionsItemSelected(settings));
    }

    @Test
    public void categoryRequestIsAnsweredWithTheServedList() throws Exception {
        Devices.start(HandheldService.class);
        // The request path names the category and ends with 0; it carries no data.
        sendToPhone("/fetch-category/GAMES/0", null);
        MessageEvent reply = reply();
        // The reply keeps the request's path but ends with 3 instead of 0, and carries the bytes
        // of games.json unchanged.
        assertEquals("/fetch-category/GAMES/3", reply.getPath());
        assertArrayEquals(Files.readAllBytes(new File(Devices.WEB, "games.json").toPath()), reply.getData());
    }

    @Test
    public void categoryRequestWithSameVersionMissingCategoryOrServerDown() throws Exception {
        Devices.start(HandheldService.class);
        // A request ending with the same 3 the phone just answered with gets the same path back,
        // with no data.
        sendToPhone("/fetch-category/GAMES/3", null);
        MessageEvent reply = reply();
        assertEquals("/fetch-category/GAMES/3", reply.getPath());
        assertNull(reply.getData());

        JSONObject index = new JSONObject(new String(Files.readAllBytes(new File(Devices.WEB, "paths.json").toPath())));
        // The games entry is removed from the index's "en" object; Devices then serves this JSON
        // in place of paths.json.
        index.getJSONObject("en").remove("games");
        Devices.index = index.toString().getBytes();
        // The phone service is restarted after each change, so every request is answered by a
        // service that has only seen the current index.
        Devices.reset();
        Devices.start(HandheldService.class);
        sendToPhone("/fetch-category/GAMES/0", null);
        // A category missing from the index is answered on the error path, still ending with 3.
        assertEquals("/error-fetch-category/GAMES/3", reply().getPath());

        Devices.down = true;
        Devices.reset();
        Devices.start(HandheldService.class);
        sendToPhone("/fetch-category/GAMES/0", null);
        // With the server answering 503, the error path ends with −1.
        assertEquals("/error-fetch-category/GAMES/-1", reply().getPath());
    }

    @Test
    public void imageRequestIsAnsweredWithPngOf240() throws Exception {
        Devices.start(HandheldService.class);
        // The data is the image URL in UTF-8, and the last path segment, abc, is returned
        // unchanged so the watch can match the reply to its request.
        sendToPhone("/load-bitmap/abc", (WEB + "img/shot-teal.png").getBytes("UTF-8"));
        MessageEvent reply = reply();
        assertEquals("/load-bitmap/abc", reply.getPath());
        Bitmap bitmap = BitmapFactory.decodeByteArray(reply.getData(), 0, reply.getData().length);
        // The reply is a PNG scaled to 240x240, and its centre keeps the teal 0xFF00897B of
        // shot-teal.png.
        assertEquals(240, bitmap.getWidth());
        assertEquals(240, bitmap.getHeight());
        assertEquals(0xFF00897B, bitmap.getPixel(120, 120));
    }

    @Test
    public void openRequestWakesPhoneOnStorePageOrUrl() throws Exception {
        Devices.start(HandheldService.class);
        // The phone answers this message by starting an activity rather than sending a reply, so
        // the test waits on the application's started activities.
        sendToPhone("/open-on-playstore", (STORE + "com.example.chess").getBytes("UTF-8"));
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent wake = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // WakeUpActivity gets the market: URI as its data, converted from the store URL.
        assertEquals(WakeUpActivity.class.getName(), wake.getComponent().getClassName());
        assertEquals("market://details?id=com.example.chess", wake.getDataString());

        WakeUpActivity wakeUp = Robolectric.buildActivity(WakeUpActivity.class, wake).setup().get();
        // On start, WakeUpActivity sends an ACTION_VIEW intent with the same URI.
        Intent view = shadowOf(wakeUp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("market://details?id=com.example.chess", view.getDataString());
        // Pausing it makes it finish.
        wakeUp.onPause();
        assertTrue(wakeUp.isFinishing());

        // A URL without the store prefix reaches WakeUpActivity unchanged.
        sendToPhone("/open-on-playstore", "https://example.com/site".getBytes("UTF-8"));
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals("https://example.com/site", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void connectingWatchIsLogged() throws Exception {
        Devices.start(HandheldService.class);
        // Any request from the watch's DataManagerService brings the watch into contact with the
        // phone; HandheldService logs "Watch" under its own tag when that happens.
        Devices.watch().openOnPhone(app("Any", STORE + "any", ""));
        await(() -> ShadowLog.getLogsForTag("HandheldService").stream().anyMatch(log -> log.msg.equals("Watch")));
    }

    @Test
    public void dataManagerAddsReadsBackAndRemoves() throws Exception {
        // addToWishlist returns true when the row is stored.
        assertTrue(data().addToWishlist(app("First", STORE + "first", WEB + "img/icon-red.png")));
        assertTrue(data().addToWishlist(app("Second", STORE + "second", WEB + "img/icon-blue.png")));
        android.database.Cursor rows = data().getWishlist();
        assertEquals(2, rows.getCount());
        rows.moveToFirst();
        // Column 0 holds the row id. The cursor is newest first, so the first row is Second.
        long second = rows.getLong(0);
        rows.moveToNext();
        long first = rows.getLong(0);
        rows.close();

        ApplicationDescriptor back = data().getDescriptorByID(first);
        assertEquals("First", back.getName());
        assertEquals(STORE + "first", back.getUrl());
        assertEquals(4.5f, back.getRating(), 0f);
        assertArrayEquals(new String[]{WEB + "img/shot-teal.png"}, back.getScreenshots());
        // An id with no row gives null rather than an exception.
        assertNull(data().getDescriptorByID(second + 100));

        // remove accepts ids that do not exist; only the existing row is deleted.
        data().remove(new Long[]{second, second + 100});
        assertEquals(1, data().getWishlist().getCount());
        assertNull(data().getDescriptorByID(second));
        assertEquals("First", data().getDescriptorByID(first).getName());
        // Three bytes are not a serialised descriptor, so fromByteArray fails with an IOException.
        assertThrows(IOException.class, () -> ApplicationDescriptor.fromByteArray(new byte[]{1, 2, 3}));
    }
}
