/*
 * Holds the details of one store app, passed between components and stored in the wishlist as
 * bytes. The custom writeObject and readObject handle the fields in a fixed order: rating as a raw
 * float, the rest as objects. The two methods must change together, or blobs already stored will
 * no longer read back. toByteArray and fromByteArray wrap this in Java serialization to and from a
 * byte array.
 */
package com.calnovex.watchappstore.shared;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class ApplicationDescriptor implements Serializable {
    private String name;
    private String url;
    private String description;
    private float rating;
    private String icon;
    private String[] screenshots;

    public String getName() {
        return name;
    }

    public float getRating() {
        return rating;
    }

    public String getIcon() {
        return icon;
    }

    public String[] getScreenshots() {
        return screenshots;
    }

    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }

    public ApplicationDescriptor(String name, String url, String description, float rating, String icon, String[] screenshots) {
        this.name = name;
        this.url = url;
        this.description = description;
        this.rating = rating;
        this.icon = icon;
        this.screenshots = screenshots;
    }

    /**
     * Uses empty strings and an empty screenshot array instead of nulls, so the getters of a
     * default instance never return null.
     */
    public ApplicationDescriptor() {
        name = "";
        url = "";
        description = "";
        rating = 0;
        icon = "";
        screenshots = new String[]{};
    }


    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeObject(name);
        oos.writeObject(url);
        oos.writeObject(description);
        oos.writeFloat(rating);
        oos.writeObject(icon);
        oos.writeObject(screenshots);
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        name = (String) ois.readObject();
        url = (String) ois.readObject();
        description = (String) ois.readObject();
        rating = ois.readFloat();
        icon = (String) ois.readObject();
        screenshots = (String[]) ois.readObject();
    }

    public byte[] toByteArray() throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(this);
        // Closing flushes the object stream's buffer into baos; reading baos before this could
        // miss trailing bytes.
        oos.close();
        return baos.toByteArray();
    }

    public static ApplicationDescriptor fromByteArray(byte[] blob) throws IOException {
        final ByteArrayInputStream bais = new ByteArrayInputStream(blob);
        final ObjectInputStream ois = new ObjectInputStream(bais);
        ApplicationDescriptor result = null;
        try {
            // Returns null when a class in the stream cannot be found; corrupt or truncated bytes
            // throw IOException instead.
            result = (ApplicationDescriptor) ois.readObject();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        ois.close();

        return result;
    }
}
