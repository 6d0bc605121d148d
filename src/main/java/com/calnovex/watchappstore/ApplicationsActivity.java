/*
 * Shows the applications of one category on a wearable grid pager, with one row per application.
 * onCreate reads the category from the starting intent and binds to DataManagerService. When the
 * binder arrives, loadCategory fetches the descriptors on a background thread, and showResults
 * builds the pager back on the UI thread. openOnPhone, addToWishlist and loadImageAt hand their
 * work to the service on new threads. The first two do nothing while unbound; loadImageAt reports
 * failure at once.
 */
package com.calnovex.watchappstore;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.support.wearable.view.FragmentGridPagerAdapter;
import android.support.wearable.view.GridViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.calnovex.watchappstore.fragments.ApplicationFirstFragment;
import com.calnovex.watchappstore.fragments.DescriptionFragment;
import com.calnovex.watchappstore.fragments.ScreenshotFragment;
import com.calnovex.watchappstore.shared.ApplicationDescriptor;
import com.calnovex.watchappstore.shared.Categories;

import java.util.Collections;
import java.util.List;

public class ApplicationsActivity extends Activity {

	private static final String PREFIX = ApplicationsActivity.class.getName();
	/**
	 * The extra must hold the name of a Categories constant.
	 */
	public static final String CATEGORY_EXTRA = PREFIX + "_category_extra";
	
	private ProgressBar mProgressBar;
	private GridViewPager mPager;

	private DataManagerService mDataManagerService = null;
	/**
	 * Set true only when the binder arrives, and checked before every use of mDataManagerService.
	 */
	private boolean mConnected = false;
	private final ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			DataManagerService.DataManagerServiceBinder binder = (DataManagerService.DataManagerServiceBinder) iBinder;
			mDataManagerService = binder.getService();
			mConnected = true;
			// Loading starts here rather than in onCreate because the service reference exists
			// only after binding.
			loadCategory();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mDataManagerService = null;
		}
	};
	private ViewGroup mContainer;
	private Categories mCategory;
	
	private void loadCategory() {
		if (mConnected) {
			new Thread("Get App Category") {

				@Override
				public void run() {
					// Kept off the UI thread because the service may block while it connects and
					// may wait up to ten seconds for the phone's reply; 0 is sent as the minimum
					// version.
					final List<ApplicationDescriptor> descriptors = mDataManagerService.getApplicationsForCategory(mCategory, 0);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// The list is null when nothing could be read; the grid then stays empty.
							showResults(descriptors != null ? descriptors : Collections.<ApplicationDescriptor>emptyList());
						}
					});
				};

			}.start();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Retrieves the category
		Intent startIntent = getIntent();
		// valueOf throws if the extra is missing or does not name a constant exactly.
		mCategory = Categories.valueOf(startIntent.getStringExtra(CATEGORY_EXTRA));
		
		Intent dms = new Intent(this, DataManagerService.class);
		// The connection callback runs later on the main thread, after the views below have been
		// looked up, so showResults can use them.
		bindService(dms, connection, Context.BIND_AUTO_CREATE);
		
		setContentView(R.layout.activity_applications);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		mContainer = (ViewGroup) findViewById(R.id.applications_container);
		
	}
	
	private void showResults(List<ApplicationDescriptor> descriptors) {
		// Hides the progress bar
		mProgressBar.setVisibility(View.INVISIBLE);
		
		// The pager is added only once results exist, so the progress bar is all that shows until
		// loading finishes.
		mPager = new GridViewPager(this);
		mPager.setId(R.id.gridViewPager);
		mContainer.addView(mPager);
		
		ApplicationsGridPageAdapter adapter = new ApplicationsGridPageAdapter(getFragmentManager(), descriptors);

		mPager.setAdapter(adapter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the binding made in onCreate.
		unbindService(connection);
	}
	
	/**
	 * Maps each row to the descriptor at that index. Column 0 is the first page, column 1 the
	 * description, and each further column one screenshot.
	 */
	private class ApplicationsGridPageAdapter extends FragmentGridPagerAdapter {
		private final List<ApplicationDescriptor> mDescriptors;
		
        public ApplicationsGridPageAdapter(FragmentManager fm, List<ApplicationDescriptor> descriptors) {
			super(fm);
			mDescriptors = descriptors;
		}

        @Override        
        public Fragment getFragment(int row, int col) {
        	Fragment fragment;
        	int imageIdx;
        	ApplicationDescriptor descriptor = mDescriptors.get(row);
            switch (col) {
            case 0:
            	ApplicationFirstFragment firstFragment = new ApplicationFirstFragment();
            	firstFragment.setDescriptor(descriptor);
            	fragment = firstFragment;
            	break;
            case 1:
            	DescriptionFragment descriptionFragment = new DescriptionFragment();
            	descriptionFragment.setDescriptor(descriptor);
            	fragment = descriptionFragment;
            	break;
            default:
            	// For example, column 3 becomes screenshot index 1.
            	imageIdx = col - 2;
            	if (imageIdx > descriptor.getScreenshots().length) {
            		throw new IndexOutOfBoundsException();
            	} else {
					ScreenshotFragment screenshotFragment = new ScreenshotFragment();
					screenshotFragment.setDescriptor(descriptor);
					screenshotFragment.setScreenshotIndex(imageIdx);
					fragment = screenshotFragment;
            	}
            	break;
            }
            return fragment;
        }
        

        @Override
        public int getRowCount() {
            return mDescriptors.size();
        }

        @Override
        public int getColumnCount(int row) {
        	// For example, a descriptor with 3 screenshots gives 5 columns; a row past the list
        	// end gives 0.
        	return row < mDescriptors.size() ? mDescriptors.get(row).getScreenshots().length + 2 : 0;
        }
        
		
	}

	/**
	 * The request is sent off the UI thread because the service blocks while it looks up the
	 * connected phone.
	 */
	public void openOnPhone(final ApplicationDescriptor descriptor) {
		if (mConnected) {
			new Thread("Open on phone " + descriptor.getName()) {
				@Override
				public void run() {
					mDataManagerService.openOnPhone(descriptor);
				}
			}.start();
		}
	}

	public void addToWishlist(final ApplicationDescriptor descriptor) {
		if (mConnected) {
			new Thread("Add to wishlist" + descriptor.getName()) {
				@Override
				public void run() {
					mDataManagerService.addToWishList(descriptor);
				}
			}.start();
		}
	}

	/**
	 * If the service is not connected, the listener fails at once on the caller's thread.
	 * Otherwise the listener is wrapped, so the service's success or failure reaches it on the UI
	 * thread.
	 */
	public void loadImageAt(final String image, final BitmapLoadingListener listener) {
		if (!mConnected) {
			listener.onFailure();
		} else {
			// Fetches the image
			new Thread("Fetch image " + image) {
				@Override
				public void run() {
					mDataManagerService.loadImageAt(image, new UIThreadBitmapListener(listener));
				}
			}.start();
		}
	}

	/**
	 * Reposts each callback to the UI thread, because the service calls it from worker or message
	 * threads.
	 */
	private class UIThreadBitmapListener implements BitmapLoadingListener {
		
		private final BitmapLoadingListener mListener;

		public UIThreadBitmapListener(BitmapLoadingListener listener) {
			mListener = listener;
		}

		@Override
		public void onLoadSucceeded(final Bitmap bitmap) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mListener.onLoadSucceeded(bitmap);
				}
			});
		}

		@Override
		public void onFailure() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mListener.onFailure();
				}
			});
		}

	}
}
