/*
 * Turns a JSON array of app objects from a Reader into ApplicationDescriptor objects.
 * readApplicationsDescriptors reads the outer array and calls readApp for each object. readApp
 * reads fields by name and calls readScreenshotArray for the list of screenshot links. The whole
 * stream is read once, in order, through a single JsonReader.
 */
package com.calnovex.watchappstore.utils;

import android.util.JsonReader;

import com.calnovex.watchappstore.shared.ApplicationDescriptor;

import java.io.IOException;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DescriptorsReader {
    private Reader mReader;
    public DescriptorsReader(Reader reader) {
        mReader = reader;
    }

    /**
     * Expects the input to start with an array, and an empty array gives an empty list.
     */
    public List<ApplicationDescriptor> readApplicationsDescriptors() throws IOException {
        JsonReader json = new JsonReader(mReader);
        List<ApplicationDescriptor> apps = new ArrayList<ApplicationDescriptor>();

        json.beginArray();
        while (json.hasNext()) {
            apps.add(readApp(json));
        }
        json.endArray();

        return apps;
    }

    /**
     * Field names match case-insensitively, unknown fields are skipped, and absent fields keep
     * their defaults; with a repeated key, the last value wins. For example,
     * {"Title":"Foo","rating":4.5,"x":1} gives name "Foo", rating 4.5f, and empty strings and an
     * empty screenshot array for the rest.
     */
    private ApplicationDescriptor readApp(JsonReader json) throws IOException {
        String name = "";
        String url = "";
        String description = "";
        float rating = 0.0f;
        String icon = "";
        String screenshots[] = {};

        json.beginObject();
        while (json.hasNext()) {
            String fieldName = json.nextName();
            if ("title".equalsIgnoreCase(fieldName)) {
                name = json.nextString();
            } else if ("url".equalsIgnoreCase(fieldName)) {
                url = json.nextString();
            } else if ("description".equalsIgnoreCase(fieldName)) {
                description = json.nextString();
            } else if ("rating".equalsIgnoreCase(fieldName)) {
                // The double is narrowed to float for the descriptor.
                rating = (float) json.nextDouble();
            } else if ("icon_link".equalsIgnoreCase(fieldName)) {
                icon = json.nextString();
            } else if ("pic".equalsIgnoreCase(fieldName)) {
                screenshots = readScreenshotArray(json);
            } else {
                json.skipValue();
            }
        }
        json.endObject();

        return new ApplicationDescriptor(name, url, description, rating, icon, screenshots);
    }

    private String[] readScreenshotArray(JsonReader json) throws IOException {
        List<String> screenshots = new ArrayList<String>();

        json.beginArray();

        while (json.hasNext()) {
            try {
                URL url = new URL(json.nextString());
                screenshots.add(url.toString());
            } catch (MalformedURLException ignored) {
                /* Malformed screenshot links are skipped */
            }
        }

        json.endArray();

        // The array is sized exactly, so toArray fills it and returns it.
        String array[] = new String[screenshots.size()];
        return screenshots.toArray(array);
    }
}
