package com.calnovex.watchappstore;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.calnovex.watchappstore.data.DataManager;
import com.google.android.gms.wearable.Wearable;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The Android system's part for tests and starts: the phone's and the watch's services as Android
 * would run them, and the stubs' web data served at the endpoint's address on this machine.
 */
final class Devices {
    static final File WEB = new File("stubs/web");
    /** Served in place of paths.json when set. */
    static volatile byte[] index;
    /** The server answers 503 while set. */
    static volatile boolean down;

    private static HttpServer server;
    private static final List<ServiceController<?>> services = new ArrayList<>();

    static void serve() throws Exception {
        index = null;
        down = false;
        if (server == null) {
            URL endpoint = new URL(System.getProperty("watchappstore.endpoint"));
            server = HttpServer.create(new InetSocketAddress(endpoint.getHost(), endpoint.getPort()), 0);
            server.createContext("/", exchange -> {
                File file = new File(WEB, exchange.getRequestURI().getPath());
                byte[] body = index != null && file.getName().equals("paths.json") ? index
                        : file.isFile() ? Files.readAllBytes(file.toPath()) : null;
                exchange.sendResponseHeaders(down ? 503 : body == null ? 404 : 200, body == null || down ? -1 : body.length);
                if (body != null && !down) {
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            });
            server.start();
        }
    }

    /** Android starts a service, as Wear OS does the phone's listener service. */
    static <T extends Service> T start(Class<T> service) {
        ServiceController<T> controller = Robolectric.buildService(service).create();
        services.add(controller);
        return controller.get();
    }

    /** Android creates DataManagerService and hands its binder to whoever binds it. */
    static DataManagerService watch() {
        DataManagerService service = start(DataManagerService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DataManagerService.class),
                service.onBind(new Intent()));
        return service;
    }

    /** Stops what a test started, as the system would between two runs of the apps. */
    static void reset() throws Exception {
        for (ServiceController<?> controller : services) {
            if (controller.get() instanceof DataManagerService) {
                Wearable.MessageApi.removeListener(null, (DataManagerService) controller.get());
            }
            controller.destroy();
        }
        services.clear();
        Field instance = DataManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper until the condition holds, for 15 s at most. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Writes what the activity's window shows to target/NAME and returns the file. */
    static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name);
        try (OutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return file;
    }
}
