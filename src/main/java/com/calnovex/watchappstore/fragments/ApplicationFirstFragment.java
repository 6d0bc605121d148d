/*
 * Shows the first page of an app's watch screens: its name, its rating and its icon. The inherited
 * onCreateView inflates the layout from childCreateView and registers this class as the
 * WatchViewStub's inflation listener, so onLayoutInflated only runs once the stub has inflated. At
 * that point it fills in the views and asks the hosting ApplicationsActivity to load the icon. The
 * activity then calls onLoadSucceeded or onFailure.
 */
package com.calnovex.watchappstore.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.wearable.view.WatchViewStub;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.calnovex.watchappstore.ApplicationsActivity;
import com.calnovex.watchappstore.BitmapLoadingListener;
import com.calnovex.watchappstore.R;
import com.calnovex.watchappstore.shared.ApplicationDescriptor;

public class ApplicationFirstFragment extends WatchViewStubFragment implements BitmapLoadingListener {

    private TextView titleTextView;
    private ImageView iconImageView;
    private RatingBar ratingBar;

    @Override
    protected View childCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        return inflater.inflate(R.layout.application_first_fragment, null);
    }

    @Override
    public void onLayoutInflated(WatchViewStub stub) {
        // getView returns the root from childCreateView, and the stub has inflated its layout into
        // it by now; the descriptor must be set before this runs, or descriptor.getName() throws.
        View view = getView();
        ApplicationDescriptor descriptor = getDescriptor();

        iconImageView = (ImageView) view.findViewById(R.id.app_icon);
        titleTextView = (TextView) view.findViewById(R.id.app_title);
        ratingBar = (RatingBar) view.findViewById(R.id.app_rating);

        // A placeholder icon is shown until the load finishes, and it stays if onFailure is
        // called.
        iconImageView.setImageResource(R.drawable.ic_android_white_48dp);
        titleTextView.setText(descriptor.getName());
        titleTextView.setFocusable(false);
        titleTextView.setFocusableInTouchMode(false);

        // The rating bar holds at most 5, shows the float rating from the descriptor, and is
        // disabled so it only displays the value.
        ratingBar.setMax(5);
        ratingBar.setRating(descriptor.getRating());
        ratingBar.setEnabled(false);

        // The host must be an ApplicationsActivity, otherwise this cast throws ClassCastException.
        ApplicationsActivity activity = (ApplicationsActivity) getActivity();
        activity.loadImageAt(getDescriptor().getIcon(), this);
    }

    @Override
    public void onLoadSucceeded(Bitmap bmp) {
        // Replaces the placeholder with the loaded icon.
        iconImageView.setImageBitmap(bmp);
    }

    @Override
    public void onFailure() {
        /* Nothing to do here */
    }
}
