package com.calnovex.watchappstore.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.wearable.view.WatchViewStub;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calnovex.watchappstore.shared.ApplicationDescriptor;

/**
 * This fragment handles the necessary code for a fragment whose layout contains a WatchViewStub.
 *
 * A fragment that inherits from this has to implement
 * {@link #childCreateView(LayoutInflater, ViewGroup, Bundle)}, which is equivalent to calling
 * {@link android.app.Fragment#onCreateView(LayoutInflater, ViewGroup, Bundle)}.
 * These fragments are expected to call {@link #getView()} in their
 * {@link WatchViewStub.OnLayoutInflatedListener#onLayoutInflated(WatchViewStub)} method to
 * reference the root view provided by {@link #childCreateView(LayoutInflater, ViewGroup, Bundle)}.
 *
 * The descriptor has to be set before the view is created.
 */
abstract public class WatchViewStubFragment extends Fragment implements WatchViewStub.OnLayoutInflatedListener, DescriptorContainer {
    private ApplicationDescriptor descriptor;

    @Override
    public void setDescriptor(ApplicationDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public ApplicationDescriptor getDescriptor() {
        return descriptor;
    }

    protected abstract View childCreateView(LayoutInflater inflater, ViewGroup container,
                                  Bundle savedInstanceState);

    /**
     * This method is final so every subclass gets the stub wiring. Subclasses supply their layout
     * through childCreateView instead.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View childsView = childCreateView(inflater, container, savedInstanceState);

        WatchViewStub stub = findStub(childsView);

        if (stub != null) {
            stub.setOnLayoutInflatedListener(this);
            // The descriptor is captured now, so a later setDescriptor does not reach this
            // listener. The activity must be an ApplicationsActivity, or the constructor throws
            // ClassCastException.
            stub.setOnClickListener(new ClickListener(getActivity(), descriptor));
        } else {
            // A layout without a WatchViewStub fails here, at view creation.
            throw new RuntimeException("Your view must have a WatchViewStub");
        }

        return childsView;
    }

    /* Depth-first search for the first WatchViewStub in the hierarchy. */
    private WatchViewStub findStub(View child) {
        if (child instanceof WatchViewStub) {
            return (WatchViewStub) child;
        } else if (child instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) child;
            int childCount = viewGroup.getChildCount();
            WatchViewStub stub = null;
            // The search stops at the first stub found, depth-first. A leaf that is not a stub, or
            // a group with no children, yields null.
            for (int i = 0; i < childCount; i++) {
                stub = findStub(viewGroup.getChildAt(i));
                if (stub != null) {
                    break;
                }
            }
            return stub;
        } else {
            return null;
        }
    }
}
