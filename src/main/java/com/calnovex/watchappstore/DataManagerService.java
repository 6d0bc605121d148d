package com.calnovex.watchappstore;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Pair;

import com.calnovex.watchappstore.shared.ApplicationDescriptor;
import com.calnovex.watchappstore.shared.Categories;
import com.calnovex.watchappstore.utils.DescriptorsReader;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.List;

/**
 * Talks to the first connected phone over the Wearable message API. The public request methods
 * block while connecting, looking up nodes or waiting for replies, so callers run them off the
 * main thread.
 */
public class DataManagerService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, MessageApi.MessageListener {

	private GoogleApiClient mClient;

	private static Object LOAD_CATEGORY_MONITOR = new Object();

	/**
	 * Only the 3 most recent image requests keep a listener. Replies to older ones are ignored.
	 */
	private static final int LISTENER_QUEUE_LIMIT = 3;

	private LinkedList<Pair<String, BitmapLoadingListener>> mListenersQueue = new LinkedList<Pair<String, BitmapLoadingListener>>();
	/**
	 * Each category request replaces this, so only the latest waiter can be woken early. An
	 * earlier waiter sits out its full timeout.
	 */
	private CategoryLoadMonitor mCurrentlyLoadingMonitor = null;
	
	/**
	 * Helper class used as a monitor to represent a loading category
	 *
	 */
	private static final class CategoryLoadMonitor {
		final Categories category;
		public CategoryLoadMonitor(Categories category) {
			super();
			this.category = category;
		}		
	}
	
	/**
	 * Retrieves a list of all application descriptors for a given category. The connected phone is asked
	 * for an updated list first, then the list is read from the internal storage if available, otherwise
	 * from the apk assets
	 * @param category the category to obtain
	 * @param minVersion the minimum version sent along with the request to the phone
	 * @return the descriptors read, or null if none could be read
	 */
	public List<ApplicationDescriptor> getApplicationsForCategory(Categories category, int minVersion) {
		List<ApplicationDescriptor> descriptors = null;
		ensureClientConnected();		
		
		// Asks the phone for new apps		
		NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mClient).await();
		List<Node> connectedNodes = nodes.getNodes();		
		if (connectedNodes.size() > 0) {
			Node node = connectedNodes.get(0);
			// Waits for the file to be loaded on the file system (10 seconds should be ok). The
			// monitor is published and held before sending, so a fast reply waits for the wait.
			CategoryLoadMonitor monitor = new CategoryLoadMonitor(category);
			mCurrentlyLoadingMonitor = monitor;
			synchronized (monitor) {
				// The path is "/fetch-category/<category>/<minVersion>". The phone answers on the same
				// prefix or on "/error-fetch-category/".
				Wearable.MessageApi.sendMessage(mClient, node.getId(), "/fetch-category/" + category + "/" + minVersion, null);
				try {
					// The wait ends on a matching reply or error reply, after 10 s, or on
					// interrupt. In every case the code goes on to read whatever file is present,
					// which may be an older copy or the asset.
					monitor.wait(10000);
				} catch (InterruptedException e) { }
			}
			
		}
		
		// Checks if the saved file exists, otherwise falls back to the assets
		File filesDir = getFilesDir();
		File categoryPath = new File(filesDir, category.filename());
		InputStream is = null;
		// A file saved from an earlier reply takes precedence over the bundled asset.
		if (categoryPath.exists() && categoryPath.isFile()) {
			try {
				is = new FileInputStream(categoryPath);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			try {
				is = getAssets().open(category.filename());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (null != is) {
			try {
				final DescriptorsReader descriptorsReader = new DescriptorsReader(new InputStreamReader(is, "UTF-8"));
				descriptors = descriptorsReader.readApplicationsDescriptors();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (is != null) is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return descriptors;
	}
	
	/**
	 * Asks the connected phone for the image at a url address; the listener is notified when it arrives
	 * @param url the address of the image
	 * @param loadingListener the listener to notify
	 */
	public void loadImageAt(String url, BitmapLoadingListener loadingListener) {
		ensureClientConnected();		
		String urlHash = getUrlHash(url);
		// The listener is registered before sending so that a fast reply still finds it.
		addBitmapLoadingListener(urlHash, loadingListener);

		// Asks the phone for the image
		NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mClient).await();
		List<Node> connectedNodes = nodes.getNodes();		
		if (connectedNodes != null && connectedNodes.size() > 0) {
			Node node = connectedNodes.get(0);
			try {
				// The hash becomes the last path segment so the reply can be matched, and the url
				// itself travels as the payload.
				Wearable.MessageApi.sendMessage(mClient, node.getId(), "/load-bitmap/" + urlHash, url.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			loadingListener.onFailure();
		}
	}
	
	private synchronized void addBitmapLoadingListener(String urlHash, BitmapLoadingListener loadingListener) {
		mListenersQueue.addLast(new Pair<String, BitmapLoadingListener>(urlHash, loadingListener));
		// The oldest entry goes first: with the limit at 3, a fourth request evicts the first.
		while (mListenersQueue.size() > LISTENER_QUEUE_LIMIT) {
			mListenersQueue.removeFirst();
		}
	}
	
	/**
	 * Returns the listener of the first entry with this hash, or null when none matches.
	 */
	private synchronized BitmapLoadingListener findBitmapLoadingListener(String urlHash) {
		BitmapLoadingListener listener = null;
		for (Pair<String, BitmapLoadingListener> entry : mListenersQueue) {
			String entryHash = entry.first;
			listener = entry.second;
			if (entryHash.equals(urlHash)) {
				break;
			}
			
			// This reset makes a search without a match return null instead of the last entry's
			// listener.
			listener = null;
		}
		return listener;
	}

	public void openOnPhone(ApplicationDescriptor descriptor) {
		ensureClientConnected();
		NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mClient).await();
		List<Node> connectedNodes = nodes.getNodes();		
		if (connectedNodes != null && connectedNodes.size() > 0) {
			Node node = connectedNodes.get(0);
			try {
				Wearable.MessageApi.sendMessage(mClient, node.getId(), "/open-on-playstore", descriptor.getUrl().getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	public void addToWishList(ApplicationDescriptor descriptor) {
		ensureClientConnected();
		NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mClient).await();
		List<Node> connectedNodes = nodes.getNodes();		
		if (connectedNodes != null && connectedNodes.size() > 0) {
			Node node = connectedNodes.get(0);
			try {
				Wearable.MessageApi.sendMessage(mClient, node.getId(), "/add-descriptor-to-wishlist", descriptor.toByteArray());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void onConnected(Bundle bundle) {
		
	}

	@Override
	public void onConnectionSuspended(int cause) {
		
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		
	}

	@Override
	public void onMessageReceived(MessageEvent messageEvent) {
		String path = messageEvent.getPath();
		if (path.startsWith("/fetch-category/")) {
			handleFetchCategoryReply(messageEvent);
		} else if (path.startsWith("/error-fetch-category/")) {
			handleFetchCategoryErrorReply(messageEvent);
		} else if (path.startsWith("/load-bitmap/")) {
			handleLoadedBitmap(messageEvent);
		}

	}
	
	private void handleFetchCategoryErrorReply(MessageEvent messageEvent) {
		// "/fetch-category/<CATEGORY>/..." splits into "", "fetch-category", "<CATEGORY>", ..., so
		// index 2 is the category. An unknown name makes valueOf throw.
		String [] splittedPath = messageEvent.getPath().split("/");
		Categories category = Categories.valueOf(splittedPath[2].toUpperCase());
		// Checks if someone currently is waiting for the result
		if (null != mCurrentlyLoadingMonitor) {
			synchronized (mCurrentlyLoadingMonitor) {
				if (mCurrentlyLoadingMonitor.category == category) {
					mCurrentlyLoadingMonitor.notify();
				}
			}
		}		
	}

	private void handleLoadedBitmap(MessageEvent messageEvent) {
		File path = new File(messageEvent.getPath());
		// This is the last segment of "/load-bitmap/<hash>". The hex hash contains no slash.
		String urlHash = path.getName();
		
		BitmapLoadingListener listener = findBitmapLoadingListener(urlHash);
		if (listener != null) {
			byte[] buffer = messageEvent.getData();
			ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
			// decodeStream yields null for data it cannot decode, which is passed on as a failure.
			Bitmap bitmap = BitmapFactory.decodeStream(bis);
			try {
				bis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			if (bitmap != null) {
				listener.onLoadSucceeded(bitmap);
			} else {
				listener.onFailure();
			}
		}
	}

	private void handleFetchCategoryReply(MessageEvent messageEvent) {
		String [] splittedPath = messageEvent.getPath().split("/");
		Categories category = Categories.valueOf(splittedPath[2].toUpperCase());
		
		// Saves the file		
		byte[] data = messageEvent.getData();
		
		// An empty reply leaves the previous file untouched but still wakes the waiter.
		if (null != data && data.length > 0) {			
			// Saves the app category
			final String tempName = String.format("%s.%d.%d", category.filename(), System.currentTimeMillis(), (int)(Math.random() * 100) % 100);
			final File tempFile = new File(getFilesDir(), tempName);
			File destFile = new File(getFilesDir(), category.filename());
			try {
				OutputStream os = new FileOutputStream(tempFile);
				try {
					os.write(data);
				} catch (IOException e) {
					e.printStackTrace();
					// A partly written file must not replace the saved one.
					tempFile.delete();
				} finally {
					os.close();
				}
				
				if (tempFile.exists()) { 
					tempFile.renameTo(destFile);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		
		// Checks if someone currently is waiting for the result
		if (null != mCurrentlyLoadingMonitor) {
			synchronized (mCurrentlyLoadingMonitor) {
				if (mCurrentlyLoadingMonitor.category == category) {
					mCurrentlyLoadingMonitor.notify();
				}
			}
		}		
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Starts listening for messages from the nodes
		Wearable.MessageApi.addListener(mClient, this);
		
		return new DataManagerServiceBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// The listener is removed only while the client is connected.
		if (null != mClient) {
			if (mClient.isConnected()) {
				Wearable.MessageApi.removeListener(mClient, this);
				mClient.disconnect();
			}
			mClient = null;
		}
		return super.onUnbind(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mClient = new GoogleApiClient.Builder(this)
			.addApi(Wearable.API)
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this)
			.build();
	}

	public final class DataManagerServiceBinder extends Binder {
		public DataManagerService getService() {
			return DataManagerService.this;
		}
	}

	private void ensureClientConnected() {
		if (!mClient.isConnected()) {
			// Blocks until connected, so this must not run on the main thread.
			mClient.blockingConnect();
		}
	}
	
	private String getUrlHash(String url) {
		String hash = "nohash";
		try {
			MessageDigest msgDigest = MessageDigest.getInstance("SHA1");
			byte[] digest = msgDigest.digest(url.getBytes("UTF-8"));
			// BigInteger is signed, so the hex may start with "-" and loses leading zeros. It only
			// has to match between request and reply. If hashing fails, every url shares "nohash".
			hash = new BigInteger(digest).toString(16);
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return hash;
	}
}
