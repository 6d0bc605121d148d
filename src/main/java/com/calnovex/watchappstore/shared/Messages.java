/*
 * Constant path strings that name the message types; the three ending in a slash can take a
 * further path segment without adding a separator.
 */
package com.calnovex.watchappstore.shared;

public class Messages {
    public static final String WEARABLE_APP_START = "/wearable-app-start";
    public static final String FETCH_CATEGORY = "/fetch-category/";
    public static final String FETCH_CATEGORY_ERROR = "/error-fetch-category/";
    public static final String ADD_DESCRIPTOR_TO_WISHLIST = "/add-descriptor-to-wishlist";
    public static final String OPEN_ON_PLAYSTORE = "/open-on-playstore";
    public static final String LOAD_BITMAP = "/load-bitmap/";
}
