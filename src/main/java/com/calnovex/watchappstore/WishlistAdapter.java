/*
 * Binds wishlist cursor rows to views showing name, description and icon. It also keeps a set of
 * selected row IDs that decides each row's check-mark state, and redraws after every selection
 * change.
 */
package com.calnovex.watchappstore;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.squareup.picasso.Picasso;

import java.util.Set;
import java.util.TreeSet;

public class WishlistAdapter extends CursorAdapter {
    /**
     * Holds row IDs, not positions. A TreeSet makes getSelectedIDs return them in ascending order.
     */
    private final Set<Long> mSelectedItems = new TreeSet<>();

    private final Drawable defaultIcon;
    private final int ID_COLUMN_INDEX;
    private final int NAME_COLUMN_INDEX;
    private final int DESCRIPTION_COLUMN_INDEX;
    private final int ICON_COLUMN_INDEX;

    public WishlistAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        // Column indexes are looked up once from the first cursor, so every later cursor passed to
        // changeCursor must have the same columns.
        ID_COLUMN_INDEX = c.getColumnIndex("_id");
        NAME_COLUMN_INDEX = c.getColumnIndex("name");
        DESCRIPTION_COLUMN_INDEX = c.getColumnIndex("description");
        ICON_COLUMN_INDEX = c.getColumnIndex("icon");
        defaultIcon = context.getResources().getDrawable(R.drawable.ic_android_grey600_48dp);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = View.inflate(context, R.layout.wishlist_row, null);
        v.setTag(new WishlistViewHolder(v));
        bindView(v,context,cursor);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        WishlistViewHolder holder = (WishlistViewHolder) view.getTag();
        final long ID = cursor.getLong(ID_COLUMN_INDEX);
        final String name = cursor.getString(NAME_COLUMN_INDEX);
        holder.title.setText(name);
        final String description = cursor.getString(DESCRIPTION_COLUMN_INDEX);
        holder.description.setText(description);
        final String iconUrl = cursor.getString(ICON_COLUMN_INDEX);

        Picasso.with(context).load(iconUrl).error(defaultIcon).into(holder.icon);

        // A row animates only when its holder already shows the same row, as when a toggle rebinds
        // it. A holder at ID 7 rebinding ID 7 animates, while a recycled holder at ID 3 bound to
        // ID 9 jumps straight to its state.
        final boolean animateTransition = (holder.currentID == ID);

        if (mSelectedItems.contains(ID)){
            holder.select(animateTransition);
        }else {
            holder.unselect(animateTransition);
        }
        //notify the holder about its new status
        holder.currentID = ID;
    }


    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        // A new cursor may not contain the old rows, so the selection is dropped.
        mSelectedItems.clear();
        notifyDataSetChanged();
    }

    public Long[] getSelectedIDs(){
        Long[] list = new Long[mSelectedItems.size()];
        list = mSelectedItems.toArray(list);
        return list;
    }

    public void toggleElement(long rowId) {
        // add returns false when the ID is already present, so a second toggle removes it.
        if (!mSelectedItems.add(rowId)){
            mSelectedItems.remove(rowId);
        }
        notifyDataSetChanged();
    }

    public void clearSelected() {
        mSelectedItems.clear();
        notifyDataSetChanged();
    }
}
