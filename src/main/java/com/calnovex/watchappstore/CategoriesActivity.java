/*
 * Shows each Categories value as one row of a plain list and, on a tap, starts
 * ApplicationsActivity with that value's constant name as the category extra. Both the adapter and
 * the click handler index Categories.values(), so row position and chosen category always agree.
 */
package com.calnovex.watchappstore;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calnovex.watchappstore.shared.Categories;

/**
 * The watch's launcher: lists the categories and opens the chosen one in ApplicationsActivity.
 */
public class CategoriesActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<Categories>(this, android.R.layout.simple_list_item_1, Categories.values()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The cast relies on simple_list_item_1 having a TextView as its root; the text
                // set by the base adapter is then replaced with the nameId string resource.
                TextView view = (TextView) super.getView(position, convertView, parent);
                Categories category = getItem(position);
                view.setText(category.nameId);
                view.setCompoundDrawablesWithIntrinsicBounds(category.iconId, 0, 0, 0);
                return view;
            }
        });
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent(this, ApplicationsActivity.class);
        // The constant's name is sent rather than its position, e.g. row 4 sends "GAMES".
        intent.putExtra(ApplicationsActivity.CATEGORY_EXTRA, Categories.values()[position].name());
        startActivity(intent);
    }
}
