/*
 * Shows the phone-side wishlist from a DataManager cursor and lets the user open an entry in the
 * store or select entries to remove. A long press switches from normal to selection mode and
 * attaches the remove/cancel bar to the root view; either button detaches the bar and returns to
 * normal mode. The cursor is fetched in onResume and closed in onPause, and while the activity is
 * resumed a local broadcast from HandheldService triggers a reload.
 */
package com.calnovex.watchappstore;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.calnovex.watchappstore.data.AppDataOpenHelper;
import com.calnovex.watchappstore.data.DataManager;
import com.calnovex.watchappstore.shared.ApplicationDescriptor;

public class MainActivity extends Activity
        implements
            AdapterView.OnItemLongClickListener,
            AdapterView.OnItemClickListener,
            View.OnClickListener{
    private static final IntentFilter DESCRIPTOR_ADDED_TO_WISHLIST
            = new IntentFilter(HandheldService.ADD_TO_WISHLIST_ACTION);

    private enum Mode {
        NORMAL_MODE,
        SELECTION_MODE
    }

    /**
     * In selection mode a tap toggles the row instead of opening the store.
     */
    private Mode mMode = Mode.NORMAL_MODE;
    private View mIntroText;
    private ListView mWishlist;
    private Button mRemoveButton;
    private Button mCancelButton;
    private View mWishlistControls;
    private ViewGroup mRootView;
    private WishlistAdapter mAdapter;

    /**
     * The cursor currently shown; it is replaced on each refresh and closed in onPause.
     */
    private Cursor mCurrentCursor;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mIntroText = findViewById(R.id.introtext);
        mWishlist = (ListView) findViewById(R.id.wishlist);
        mRemoveButton = (Button)  findViewById(R.id.wishlist_remove_button);
        mCancelButton = (Button)  findViewById(R.id.wishlist_cancel_button);
        mWishlistControls = findViewById(R.id.wishlist_actions);
        mRootView = (ViewGroup) findViewById(R.id.activity_root_view);
        // The action bar starts detached and is only added back when selection mode begins.
        mRootView.removeView(mWishlistControls);
        mWishlist.setOnItemLongClickListener(this);
        mWishlist.setOnItemClickListener(this);
        mCancelButton.setOnClickListener(this);
        mRemoveButton.setOnClickListener(this);

        // Opening a writable database makes the helper create or upgrade the schema now, before
        // any query runs; the handle is closed right after.
        AppDataOpenHelper app= new AppDataOpenHelper(this);
        app.getWritableDatabase();
        app.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Register the receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,DESCRIPTOR_ADDED_TO_WISHLIST);
        refreshData();
    }

    /**
     * The adapter is built once from the first non-empty cursor and later gets new cursors through
     * changeCursor, which also clears any selection. With an empty result the intro text replaces
     * the list, yet the adapter still takes the new cursor so it stops holding the previous one.
     */
    private void refreshData(){
        mCurrentCursor = DataManager.getInstanceFrom(this).getWishlist();
        int count = mCurrentCursor.getCount();
        if (count > 0){
            mIntroText.setVisibility(View.INVISIBLE);
            mWishlist.setVisibility(View.VISIBLE);

            if (mAdapter != null){
                mAdapter.changeCursor(mCurrentCursor);
            }else {
                mAdapter = new WishlistAdapter(this, mCurrentCursor, false);
            }

            mWishlist.setAdapter(mAdapter);
        }else {
           mIntroText.setVisibility(View.VISIBLE);
           mWishlist.setVisibility(View.INVISIBLE);
           if (mAdapter != null){
               mAdapter.changeCursor(mCurrentCursor);
           }
        }
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

        if (mCurrentCursor != null && !mCurrentCursor.isClosed()){
            mCurrentCursor.close();
        }
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();


        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {

        // A long press only enters selection mode from normal mode and once an adapter exists.
        // Otherwise it returns false and leaves the event unconsumed, so in selection mode taps do
        // the toggling.
        if (mAdapter != null && mMode == Mode.NORMAL_MODE){
            mMode = Mode.SELECTION_MODE;
            mRootView.addView(mWishlistControls);
        }else
            return false;

        toggleItemSelectionState(v);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (mMode == Mode.SELECTION_MODE){
            toggleItemSelectionState(view);
        }else {
            // The row's database ID comes from the view holder, which is set during binding, not
            // from the list position. The id-to-market conversion matches HandheldService, but the
            // store is launched directly instead of through WakeUpActivity.
            WishlistViewHolder holder = (WishlistViewHolder) view.getTag();
            ApplicationDescriptor descriptor = DataManager.getInstanceFrom(this).getDescriptorByID(holder.currentID);
            final Uri desiredUri = Uri.parse(descriptor.getUrl());
            final String gplayId = desiredUri.getQueryParameter("id");
            Intent openGplayStore = new Intent(Intent.ACTION_VIEW);
            if (gplayId != null){
                openGplayStore.setData(Uri.parse("market://details?id=" + gplayId));
            }else{
                openGplayStore.setData(desiredUri);
            }
            openGplayStore.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(openGplayStore);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.wishlist_cancel_button : mMode = Mode.NORMAL_MODE;
                                               mRootView.removeView(mWishlistControls);
                                               mAdapter.clearSelected();
                                               break;
            // Removal runs before the refresh, so the reloaded cursor no longer has those rows,
            // and changeCursor drops the old selection.
            case R.id.wishlist_remove_button : mMode = Mode.NORMAL_MODE;
                                               mRootView.removeView(mWishlistControls);
                                               removeSelected(mAdapter.getSelectedIDs());
                                               refreshData();
                                               break;
        }
    }

    private void removeSelected(Long[] selectedIDs) {
        DataManager.getInstanceFrom(this).remove(selectedIDs);
    }

    private void toggleItemSelectionState(View v) {
        WishlistViewHolder viewHolder = (WishlistViewHolder) v.getTag();
        long rowId = viewHolder.currentID;
        mAdapter.toggleElement(rowId);
    }

    /**
     * Closes the shown cursor before reloading so it is not left open when refreshData replaces
     * it.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mCurrentCursor != null && !mCurrentCursor.isClosed()){
                mCurrentCursor.close();
            }
            refreshData();
        }
    };
}
