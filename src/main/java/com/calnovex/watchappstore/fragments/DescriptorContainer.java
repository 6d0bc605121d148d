package com.calnovex.watchappstore.fragments;

import com.calnovex.watchappstore.shared.ApplicationDescriptor;

/**
 * Implemented by fragments that show one app. The descriptor is read when the view is built, so it
 * is set beforehand.
 */
public interface DescriptorContainer {
    /**
     * Sets the descriptor of the app whose fragment this is.
     */
    void setDescriptor(ApplicationDescriptor descriptor);


    /**
     * Gets the descriptor of the app.
     *
     * @return The ApplicationDescriptor passed to the fragment, or null if it has not been set.
     */
    ApplicationDescriptor getDescriptor();
}
