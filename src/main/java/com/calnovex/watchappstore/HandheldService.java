/*
 * Runs on the phone and answers messages from a paired watch, choosing a handler by the message
 * path: fetch store category data, load and shrink icons, open store pages, or add apps to the
 * wishlist. Each message gets its own Wearable client, which is connected before dispatch and
 * disconnected in a finally block, and replies go back to the sending node. Category requests
 * share two fields across messages, the last loaded index version and the category-to-URL map,
 * both filled from a JSON index fetched over HTTP.
 */
package com.calnovex.watchappstore;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.calnovex.watchappstore.data.DataManager;
import com.calnovex.watchappstore.shared.ApplicationDescriptor;
import com.calnovex.watchappstore.shared.Categories;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class HandheldService extends WearableListenerService {
    private static final String TAG = HandheldService.class.getSimpleName();
    /**
     * Read once at class load; a JVM system property of that name replaces the default index URL.
     */
    private static final String ENDPOINT_URL = System.getProperty("watchappstore.endpoint", "http://cdn.example/mobile/app/paths.json");

    public static final String ADD_TO_WISHLIST_ACTION = TAG + ".addToWishlistAction";

    /**
     * Version of the last index that parsed. -1 means none yet, so any request version of 0 or
     * more triggers a fetch.
     */
    private int mIndexVersion = -1;
    /**
     * Maps each category to its data URL and is rebuilt whole from each loaded index; it stays
     * null until an index has been parsed.
     */
    private HashMap<Categories,String> mCategoriesMap = null;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onPeerConnected(Node peer) {
        super.onPeerConnected(peer);
        Log.i(HandheldService.class.getSimpleName(), peer.getDisplayName());
    }

    /**
     * Listener callbacks run off the main thread, so the client can block for up to 30 seconds
     * while it connects; if that fails, the message is dropped with only a log entry.
     */
    @Override
    public void onMessageReceived(final MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);

        // Create Google Client
        final GoogleApiClient googleClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .build();

        final ConnectionResult connectionResult = googleClient.blockingConnect(30, TimeUnit.SECONDS);

        if (!connectionResult.isSuccess()) {
            Log.e(TAG, "Failed to connect to GoogleApiClient.");
            return;
        }

        // The finally disconnects the client on every way out, including the early return for an
        // empty path; paths that match no branch are ignored.
        try {
            final String path = messageEvent.getPath();

            if (path == null || path.isEmpty()) {
                Log.e(TAG, "Empty path received");
                return;
            }
        
            if (path.startsWith("/fetch-category/")){
                handleFetchCategoryMessage(messageEvent, googleClient);
            }else if (path.equals("/open-on-playstore")) {
                try {
                    final String urlString = new String(messageEvent.getData(), "UTF-8");
                    handleOpenOnPlayStore(urlString);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }else if (path.equals("/add-descriptor-to-wishlist")){
                handleAddToWishlist(messageEvent.getData());
            }else if (path.startsWith("/load-bitmap/")) {
                handleLoadBitmap(messageEvent, googleClient);
            }else if (path.startsWith("/wearable-app-start")){
                handleWearableAppStart(messageEvent,googleClient);
            }
        } finally {
            googleClient.disconnect();
        }
    }

    /**
     * The bytes are decoded by ApplicationDescriptor. A null descriptor or a false from
     * addToWishlist means nothing was stored, so no broadcast is sent, and decode failures are
     * only printed.
     */
    private void handleAddToWishlist(final byte[] binaryDescriptor){
        try {
            ApplicationDescriptor descriptor = ApplicationDescriptor.fromByteArray(binaryDescriptor);
            if (descriptor != null){
                DataManager manager = DataManager.getInstanceFrom(this);
                if (manager.addToWishlist(descriptor)){
                    //successful insert. Send a broadcast to notify
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ADD_TO_WISHLIST_ACTION));
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void handleWearableAppStart(MessageEvent messageEvent, GoogleApiClient googleClient) {
        //empty
    }

    /**
     * The payload is the image URL in UTF-8, and Picasso's get() loads it synchronously on this
     * thread. The bitmap is scaled to 240 by 240 and encoded as lossless PNG, so the quality value
     * has no effect, then sent back on the request's own path.
     */
    private void handleLoadBitmap(final MessageEvent messageEvent, final GoogleApiClient googleClient) {
        try {
            final String bitmapURL = new String(messageEvent.getData(), "UTF-8");
            Bitmap downloaded = Picasso.with(this).load(Uri.parse(bitmapURL)).resize(240, 240).get();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            downloaded.compress(Bitmap.CompressFormat.PNG, 100, bos);
            Wearable.MessageApi.sendMessage(googleClient, messageEvent.getSourceNodeId(), messageEvent.getPath(), bos.toByteArray());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void handleOpenOnPlayStore(final String desiredUrl){

        final Uri desiredUri = Uri.parse(desiredUrl);
        final String uriId = desiredUri.getQueryParameter("id");

        final Intent wakeIntent = new Intent(this, WakeUpActivity.class);
        try {
            if (uriId == null) {
                throw new Exception("Invalid url");
            } else {
                // open in play store app
                wakeIntent.setData(Uri.parse("market://details?id=" + uriId));
            }
        } catch (Exception e) {
            // invalid uri, simply open as URL
            wakeIntent.setData(desiredUri);
        }
        wakeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(wakeIntent);
    }

    /**
     * Paths look like /fetch-category/NAME or /fetch-category/NAME/VERSION. NAME must match a
     * Categories constant exactly, and a missing VERSION counts as 0.
     */
    private void handleFetchCategoryMessage(MessageEvent event, GoogleApiClient googleClient) {
        final String[] frags = event.getPath().split("/");
        final Categories category = Categories.valueOf(frags[2]);
        int versionInRequest = 0;

        if (frags.length > 3){
            versionInRequest = Integer.parseInt(frags[3]);
        }

        // The index is reloaded whenever the cached version is not newer than the watch's.
        // Example: with cached -1 and request version 0, the index is fetched; if it reports ver
        // 5, the mismatch below sends the category data tagged 5. A later request carrying 5
        // reloads the index and, if it is still 5, gets only a notification.
        if (mIndexVersion <= versionInRequest) {
            HttpURLConnection connection = null;
            try {
                URL indexURL = new URL(ENDPOINT_URL);
                connection = (HttpURLConnection) indexURL.openConnection();
                // Only a 200 response updates the version and the map; other codes and the caught
                // exceptions keep the previous values. Only the "en" section of the index supplies
                // category URLs.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream is = connection.getInputStream();
                    JSONObject index = loadJSON(is);
                    mIndexVersion = index.getInt("ver");
                    JSONObject localeDependentIndex = index.getJSONObject("en");
                    fillCategoriesMap(localeDependentIndex);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        final String sourceNodeId = event.getSourceNodeId();

        // Equal versions mean the watch already holds current data, so the reply is an empty
        // message on the request path.
        if (mIndexVersion == versionInRequest) {
            //version matches. Notify only
            Wearable.MessageApi.sendMessage(googleClient, sourceNodeId, event.getPath(), null);
        }else {

            HttpURLConnection connection = null;
            InputStream is = null;


            try {
                // If no index has loaded or the category is absent from it, this lookup or the URL
                // construction throws, and the catch answers on the /error-fetch-category/ path
                // instead.
                final String categoryURL = mCategoriesMap.get(category);
                connection = (HttpURLConnection) new URL(categoryURL).openConnection();

                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new RuntimeException("Can't fetch category " + category.toString() + " at " + categoryURL);
                }

                byte[] buffer = new byte[2048];
                is = connection.getInputStream();
                int read;

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                while ((read = is.read(buffer)) > 0) {
                    baos.write(buffer, 0, read);
                }
                // The reply path carries the index version the data came from, so the watch knows
                // which version it now holds.
                Wearable.MessageApi.sendMessage(googleClient, sourceNodeId, "/fetch-category/" + category + "/" + mIndexVersion, baos.toByteArray());
            } catch (Exception e) {
                Log.d(this.getClass().getSimpleName(), "Error fetching category", e);
                Wearable.MessageApi.sendMessage(googleClient, sourceNodeId, "/error-fetch-category/" + category + "/" + mIndexVersion, null);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * Keys are upper-cased with Locale.ROOT, so "games" maps to GAMES on any device locale. A key
     * with no matching constant makes valueOf throw IllegalArgumentException.
     */
    private void fillCategoriesMap(JSONObject index) throws JSONException {
        Iterator<String> categoryKeys = index.keys();
        mCategoriesMap = new HashMap<>();

        while (categoryKeys.hasNext()) {
            String key = categoryKeys.next();
            Categories category = Categories.valueOf(key.toUpperCase(Locale.ROOT));
            mCategoriesMap.put(category, index.getString(key));
        }
    }

    /**
     * Reads the stream to its end in 4 KB chunks, then decodes the bytes with the platform default
     * charset before parsing.
     */
    private JSONObject loadJSON(InputStream is) throws IOException, JSONException {
        final byte[] buffer = new byte[4096];
        int bytesRead;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        while ((bytesRead = is.read(buffer)) > 0) {
            baos.write(buffer, 0, bytesRead);
        }

        String jsonStr = new String(baos.toByteArray());
        return new JSONObject(jsonStr);

    }
}
