/*
 * Shows an app's description text, and tapping the text opens the action dialog from
 * ClickListener. The descriptor must be set through setDescriptor before onCreateView runs.
 */
package com.calnovex.watchappstore.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnovex.watchappstore.R;
import com.calnovex.watchappstore.shared.ApplicationDescriptor;

public class DescriptionFragment extends Fragment implements DescriptorContainer {
    private ApplicationDescriptor descriptor;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.description_fragment, null);
        TextView descriptionView = (TextView) view.findViewById(R.id.description);

        // With no descriptor, the inflated layout is returned unchanged and has no click listener.
        if (descriptor != null) {
            descriptionView.setText(descriptor.getDescription());
            descriptionView.setOnClickListener(new ClickListener(getActivity(), descriptor));
        }

        return view;
    }

    /**
     * Only stores the value, so a descriptor set after the view exists does not change what is
     * shown.
     */
    @Override
    public void setDescriptor(ApplicationDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public ApplicationDescriptor getDescriptor() {
        return descriptor;
    }
}
