/*
 * Keeps wishlisted app descriptors in the wishlist table of the local database. One shared
 * instance holds a single writable database for every call. Each insert stores display columns
 * plus the whole descriptor serialized into the descriptor column. That lets getWishlist read
 * light columns for a list while getDescriptorByID rebuilds the full object from the blob. Write
 * failures are printed, not thrown.
 */
package com.calnovex.watchappstore.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.calnovex.watchappstore.shared.ApplicationDescriptor;

import java.io.IOException;

public class DataManager {
    private static DataManager mInstance;
    private final SQLiteDatabase db;
    private static final String[] WISHLIST_PROJECTION = new String[]{"_id", "name", "description", "icon"};
    private final static String ID_WHERE_CLAUSE = "_id = ?";
    private static final String[] BLOB_PROJECTION = new String[]{"descriptor"};


    private DataManager(Context context) {
        final AppDataOpenHelper helper = new AppDataOpenHelper(context);
        db = helper.getWritableDatabase();
    }

    @Override
    protected void finalize() throws Throwable {
        db.close();
        super.finalize();
    }

    /**
     * Later calls ignore their Context; the instance keeps the database opened from the first one.
     * The inner null check stops two threads that both saw null from each building an instance.
     */
    public static DataManager getInstanceFrom(Context context) {
        if (mInstance == null) {
            synchronized (DataManager.class) {
                if (mInstance == null) {
                    mInstance = new DataManager(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * Returns false if serialization fails or the insert throws, for example on a constraint
     * violation.
     */
    public boolean addToWishlist(ApplicationDescriptor descriptor) {
        final ContentValues cv = descriptorToContentValues(descriptor);
        if (cv == null) {
            return false;
        }
        boolean success = false;
        db.beginTransaction();
        try {
            db.insertOrThrow("wishlist", null, cv);
            db.setTransactionSuccessful();
            success = true;
        } catch (SQLException se) {
            se.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return success;
    }

    public Cursor getWishlist() {
        // Newest _id first; the caller must close the returned Cursor.
        return db.query("wishlist", WISHLIST_PROJECTION, null, null, null, null, "_id DESC");
    }


    private ContentValues descriptorToContentValues(ApplicationDescriptor descriptor) {
        final ContentValues result = new ContentValues();

        byte[] blob;
        try {
            blob = descriptor.toByteArray();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        }

        result.put("name", descriptor.getName());
        result.put("url", descriptor.getUrl());
        result.put("description", descriptor.getDescription());
        result.put("rating", descriptor.getRating());
        result.put("icon", descriptor.getIcon());
        result.put("descriptor", blob);
        return result;
    }

    public void remove(Long[] selectedIDs) {
        db.beginTransaction();
        try {
            for (long id : selectedIDs) {
                // An id with no row deletes nothing. An SQLException stops the loop, and because
                // the transaction is never marked successful, every delete already made is undone.
                db.delete("wishlist", ID_WHERE_CLAUSE, new String[]{"" + id});
            }
            db.setTransactionSuccessful();
        } catch (SQLException se) {
            se.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns null when no row has this id or when the blob cannot be turned back into a
     * descriptor.
     */
    public ApplicationDescriptor getDescriptorByID(long id) {
        ApplicationDescriptor result = null;
        final Cursor c = db.query("wishlist", BLOB_PROJECTION, ID_WHERE_CLAUSE, new String[]{"" + id}, null, null, null);
        try {
            if(c.moveToFirst()) {
                byte[] blob = c.getBlob(0);
                result = ApplicationDescriptor.fromByteArray(blob);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            c.close();
        }
        return result;
    }
}
