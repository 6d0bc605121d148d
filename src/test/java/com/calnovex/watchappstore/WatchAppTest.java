/*
 * Drives the watch app under Robolectric: the category launcher, ApplicationsActivity's swipeable
 * grid, DataManagerService's list and image requests, and DescriptorsReader's JSON parsing. The
 * phone side is either the real HandheldService, which answers from the local web server started
 * by Devices, or RecordingPhone, which only queues incoming messages so the test can check each
 * request and answer it by hand to its source node. A blocking service call is run on its own
 * thread with inBackground while the test thread answers, because the call waits for a reply.
 * setUp serves the web files again and empties the queue, and tearDown stops every service started
 * through Devices.
 */
package com.calnovex.watchappstore;

import static com.calnovex.watchappstore.Devices.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.calnovex.watchappstore.data.DataManager;
import com.calnovex.watchappstore.shared.ApplicationDescriptor;
import com.calnovex.watchappstore.shared.Categories;
import com.calnovex.watchappstore.utils.DescriptorsReader;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The watch app, with the phone's HandheldService or a phone played by the test. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchAppTest {

    /** A phone that only records what reaches it; the test answers in its place. */
    public static class RecordingPhone extends WearableListenerService {
        /**
         * Static because Robolectric creates the service and the test only holds the class. A
         * blocking queue, so received() can wait for a message that arrives on another thread.
         */
        static final BlockingQueue<MessageEvent> RECEIVED = new LinkedBlockingQueue<>();

        @Override
        public void onMessageReceived(MessageEvent messageEvent) {
            // Every message is queued and none is answered; the test replies with reply().
            RECEIVED.add(messageEvent);
        }
    }

    @Before
    public void setUp() throws Exception {
        Devices.serve();
        // The queue is static and outlives each test, so leftovers from an earlier test are
        // dropped here.
        RecordingPhone.RECEIVED.clear();
    }

    @After
    public void tearDown() throws Exception {
        Devices.reset();
    }

    private static MessageEvent received() throws InterruptedException {
        // poll returns null after 10 s; assertNotNull turns a missing request into a test failure
        // instead of a hang.
        MessageEvent event = RecordingPhone.RECEIVED.poll(10, TimeUnit.SECONDS);
        assertNotNull(event);
        return event;
    }

    /** Answers a request that reached the phone, as the phone would. */
    private static void reply(MessageEvent request, String path, byte[] data) {
        // The answer goes to the node that sent the request, so it reaches the watch call that is
        // waiting for it.
        Wearable.MessageApi.sendMessage(null, request.getSourceNodeId(), path, data);
    }

    private static ApplicationsActivity openCategory(Categories category) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ApplicationsActivity.class)
                .putExtra(ApplicationsActivity.CATEGORY_EXTRA, category.name());
        // Only create runs at first, so the progress bar is checked while the list is still
        // loading.
        ActivityController<ApplicationsActivity> controller = Robolectric.buildActivity(ApplicationsActivity.class, intent).create();
        ApplicationsActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        controller.start().postCreate(null).resume().visible();
        // The grid is added once the list has arrived, and the progress bar is then hidden.
        await(() -> activity.findViewById(R.id.gridViewPager) != null);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        return activity;
    }

    private static void swipe(View pager, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        // A drag from (120, 120) by (dx, dy) in three events 50 ms apart; e.g. dx = −100 ends at
        // (20, 120), a swipe to the left.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 120, 120, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 120 + dx / 2, 120 + dy / 2, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 120 + dx, 120 + dy, 0));
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Runs a blocking call of the service off the main thread, as ApplicationsActivity does. */
    private static <T> FutureTask<T> inBackground(Callable<T> call) {
        // A new thread runs each call, and FutureTask.get returns its result or throws what it
        // threw.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        return task;
    }

    @Test
    public void launcherListsCategoriesAndOpensTheChosenOne() throws Exception {
        CategoriesActivity launcher = Robolectric.buildActivity(CategoriesActivity.class).setup().get();
        ListView list = launcher.getListView();
        // The wait expects six rows, one per Categories value, in ordinal order.
        await(() -> list.getChildCount() == 6);
        for (Categories category : Categories.values()) {
            TextView row = (TextView) list.getChildAt(category.ordinal());
            assertEquals(launcher.getString(category.nameId), row.getText().toString());
            assertNotNull(row.getCompoundDrawables()[0]);
        }
        // Row 4 is GAMES, so the started intent carries "GAMES".
        list.performItemClick(list.getChildAt(4), 4, 4);
        Intent open = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ApplicationsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("GAMES", open.getStringExtra(ApplicationsActivity.CATEGORY_EXTRA));
    }

    @Test
    public void categoryGridShowsThePhonesListWithImagesAndSwipes() throws Exception {
        Devices.start(HandheldService.class);
        Devices.watch();
        // GAMES is loaded through the phone from games.json on the local server.
        View pager = openCategory(Categories.GAMES).findViewById(R.id.gridViewPager);

        assertEquals("Tiny Chess", text(pager, R.id.app_title));
        RatingBar rating = pager.findViewById(R.id.app_rating);
        // Five stars, all filled, and disabled, so the watch shows the rating but cannot change
        // it.
        assertEquals(5, rating.getNumStars());
        assertEquals(5f, rating.getRating(), 0f);
        assertFalse(rating.isEnabled());
        ImageView icon = pager.findViewById(R.id.app_icon);
        // The icon arrives after the page is built; a bitmap 240 wide marks the phone's scaled
        // image.
        await(() -> ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 240);

        // Swiping left moves to the next column of the same app: first the description page, then
        // the screenshot page.
        swipe(pager, -100, 0);
        assertEquals("Chess sized for a watch.", text(pager, R.id.description));
        swipe(pager, -100, 0);
        ImageView screenshot = pager.findViewById(R.id.screenshot);
        // The progress bar shows until the screenshot bitmap has come back from the phone.
        assertEquals(View.VISIBLE, pager.findViewById(R.id.progressBar).getVisibility());
        await(() -> screenshot.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, pager.findViewById(R.id.progressBar).getVisibility());
        swipe(pager, -100, 0);
        // One more swipe to the left still shows a screenshot page.
        assertNotNull(pager.findViewById(R.id.screenshot));

        // Swiping up moves to the next app's row. A second upward swipe keeps Tap Racer, so it is
        // the last row; swiping down goes back to Tiny Chess.
        swipe(pager, 0, -100);
        assertEquals("Tap Racer", text(pager, R.id.app_title));
        swipe(pager, 0, -100);
        assertEquals("Tap Racer", text(pager, R.id.app_title));
        swipe(pager, 0, 100);
        assertEquals("Tiny Chess", text(pager, R.id.app_title));
    }

    @Test
    public void tapOnPageOpensOnPhoneOrAddsToWishlist() throws Exception {
        Devices.start(HandheldService.class);
        Devices.watch();
        View pager = openCategory(Categories.GAMES).findViewById(R.id.gridViewPager);
        // The action dialog is opened from the description page, one column to the right.
        swipe(pager, -100, 0);

        pager.findViewById(R.id.description).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select an action", shadowOf(dialog).getTitle().toString());
        // Item 0 sends the app's URL to the phone, which starts WakeUpActivity with the market:
        // URI.
        shadowOf(dialog).clickOnItem(0);
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent wake = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WakeUpActivity.class.getName(), wake.getComponent().getClassName());
        assertEquals("market://details?id=com.example.tinychess", wake.getDataString());

        pager.findViewById(R.id.description).performClick();
        // Item 1 stores the descriptor in the wishlist through the message layer; the first stored
        // row gets id 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        DataManager wishlist = DataManager.getInstanceFrom(RuntimeEnvironment.getApplication());
        await(() -> wishlist.getWishlist().getCount() == 1);
        assertEquals("Tiny Chess", wishlist.getDescriptorByID(1).getName());
    }

    @Test
    public void listComesFromReplyFileOrAsset() throws Exception {
        DataManagerService watch = Devices.watch();
        // The list from the phone is saved under this name in the app's files directory.
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), Categories.GAMES.filename());

        // No phone: the bundled asset, without waiting.
        List<ApplicationDescriptor> asset = watch.getApplicationsForCategory(Categories.GAMES, 0);
        assertTrue(asset.get(0).getIcon().startsWith("http://cdn.example/"));

        // An unreadable saved file gives no list, and the category opens as an empty grid.
        Files.write(saved.toPath(), "not a list".getBytes("UTF-8"));
        // Without an app title on the opened grid, the grid has no pages.
        assertNull(openCategory(Categories.GAMES).findViewById(R.id.app_title));

        // A reply with data is saved and read.
        Devices.start(RecordingPhone.class);
        FutureTask<List<ApplicationDescriptor>> load = inBackground(() -> watch.getApplicationsForCategory(Categories.GAMES, 0));
        MessageEvent request = received();
        // A request with no saved list ends with 0.
        assertEquals("/fetch-category/GAMES/0", request.getPath());
        Thread.sleep(200);
        // The reply ends with 7 and carries one descriptor as JSON.
        reply(request, "/fetch-category/GAMES/7", "[{\"title\": \"Saved\"}]".getBytes("UTF-8"));
        assertEquals("Saved", load.get(5, TimeUnit.SECONDS).get(0).getName());
        // The reply's bytes are written to the file unchanged, and the "title" key becomes the
        // name "Saved".
        assertEquals("[{\"title\": \"Saved\"}]", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));

        // A reply with no data, then an error reply, end the wait and keep the saved file.
        for (String path : new String[]{"/fetch-category/GAMES/7", "/error-fetch-category/GAMES/7"}) {
            // Neither a reply without data nor an error reply changes the file, so the call still
            // returns the saved list.
            load = inBackground(() -> watch.getApplicationsForCategory(Categories.GAMES, 0));
            request = received();
            Thread.sleep(200);
            reply(request, path, null);
            assertEquals("Saved", load.get(5, TimeUnit.SECONDS).get(0).getName());
        }
    }

    @Test
    public void onlyTheThreeLatestImageRequestsKeepAListener() throws Exception {
        DataManagerService watch = Devices.watch();
        Devices.start(RecordingPhone.class);
        AtomicInteger[] loaded = new AtomicInteger[4];
        for (int i = 0; i < 4; i++) {
            AtomicInteger count = loaded[i] = new AtomicInteger();
            // Four image requests are sent one after another, each with its own listener that
            // counts successes.
            watch.loadImageAt("http://127.0.0.1:8765/img/" + i + ".png", new BitmapLoadingListener() {
                @Override
                public void onLoadSucceeded(Bitmap bitmap) {
                    count.incrementAndGet();
                }

                @Override
                public void onFailure() {
                }
            });
        }
        byte[] png = Files.readAllBytes(new File(Devices.WEB, "img/icon-red.png").toPath());
        for (int i = 0; i < 4; i++) {
            // All four requests reach the phone, and each is answered with the same PNG on its own
            // path.
            MessageEvent request = received();
            reply(request, request.getPath(), png);
        }
        // Only requests 1 to 3 call back, one success each: starting the fourth request drops the
        // listener of the first.
        await(() -> loaded[1].get() + loaded[2].get() + loaded[3].get() == 3);
        // A further wait gives a late callback for request 0 time to show before its count is
        // checked.
        Thread.sleep(200);
        assertEquals(0, loaded[0].get());
    }

    @Test
    public void readerMatchesKeysInAnyCaseSkipsUnknownDropsBadUrlsAndDefaults() throws Exception {
        // Key case does not matter for known keys: TITLE and Rating are read, while the unknown
        // "extra" object is skipped, nested values included.
        List<ApplicationDescriptor> apps = new DescriptorsReader(new StringReader("[{\"TITLE\": \"A\", \"Rating\": 3.5,"
                + " \"extra\": {\"x\": [1]}, \"Pic\": [\"http://h/1.png\", \"not a url\", \"http://h/2.png\"]}, {}]"))
                .readApplicationsDescriptors();
        assertEquals(2, apps.size());
        assertEquals("A", apps.get(0).getName());
        assertEquals(3.5f, apps.get(0).getRating(), 0f);
        // "not a url" is dropped from the screenshot list, and the two valid URLs keep their
        // order.
        assertArrayEquals(new String[]{"http://h/1.png", "http://h/2.png"}, apps.get(0).getScreenshots());
        // An empty object still yields a descriptor, with default text fields, rating 0 and no
        // screenshots.
        ApplicationDescriptor empty = apps.get(1);
        assertEquals("", empty.getName() + empty.getUrl() + empty.getDescription() + empty.getIcon());
        assertEquals(0f, empty.getRating(), 0f);
        assertEquals(0, empty.getScreenshots().length);
    }
}
