/*
 * Shows one screenshot of an app, chosen by index into the descriptor's screenshot links.
 * onCreateView shows a progress bar and asks the hosting ApplicationsActivity to load the image.
 * When the load succeeds, onLoadSucceeded swaps the bar for the image. The descriptor and index
 * must both be set before the view is created.
 */
package com.calnovex.watchappstore.fragments;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.calnovex.watchappstore.ApplicationsActivity;
import com.calnovex.watchappstore.BitmapLoadingListener;
import com.calnovex.watchappstore.R;
import com.calnovex.watchappstore.shared.ApplicationDescriptor;

public class ScreenshotFragment extends Fragment implements BitmapLoadingListener, DescriptorContainer {
    private ApplicationDescriptor descriptor;
    /**
     * Defaults to 0, the first screenshot, if it is never set.
     */
    private int screenshotIndex;
    private ProgressBar progressBar;
    private ImageView screenshotImageView;

    /**
     * Must be within the descriptor's screenshot array, or onCreateView throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setScreenshotIndex(int screenshotIndex) {
        this.screenshotIndex = screenshotIndex;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screenshot_fragment, null);
        screenshotImageView = (ImageView) view.findViewById(R.id.screenshot);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        // The image stays hidden and the progress bar stays visible until a bitmap arrives.
        screenshotImageView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        // With no descriptor, no load is started, so the progress bar stays visible.
        if (descriptor != null) {
            ApplicationsActivity activity = ((ApplicationsActivity) getActivity());
            activity.loadImageAt(descriptor.getScreenshots()[screenshotIndex], this);

            screenshotImageView.setOnClickListener(
                    new ClickListener(getActivity(), descriptor));
        }

        return view;
    }

    /**
     * Hides the progress bar and then shows the loaded screenshot in its place.
     */
    @Override
    public void onLoadSucceeded(Bitmap bmp) {
        progressBar.setVisibility(View.INVISIBLE);
        screenshotImageView.setImageBitmap(bmp);
        screenshotImageView.setVisibility(View.VISIBLE);
    }

    /**
     * On failure the progress bar is left showing.
     */
    @Override
    public void onFailure() {
        /* Nothing to do here */
    }

    @Override
    public void setDescriptor(ApplicationDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public ApplicationDescriptor getDescriptor() {
        return descriptor;
    }
}
