package com.calnovex.watchappstore.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.calnovex.watchappstore.ApplicationsActivity;
import com.calnovex.watchappstore.R;
import com.calnovex.watchappstore.shared.ApplicationDescriptor;

/**
 * This listener is attached to views that opens an AlertDialog for the user to choose from
 * "open in phone" and "add to wishlist".
 */
class ClickListener implements View.OnClickListener {
    private final ApplicationDescriptor descriptor;
    private final ApplicationsActivity activity;

    /**
     * @param activity: Must be an ApplicationsActivity because that's the activity we will cast
     *                  to to perform the actions "open in phone" and "add to wishlist".
     *
     * @throws java.lang.ClassCastException: If argument `activity` is not an ApplicationsActivity.
     */
    ClickListener(Activity activity, ApplicationDescriptor descriptor) {
        // Only the cast can throw here. It is rethrown with a message naming the required activity
        // type.
        try {
            this.activity = (ApplicationsActivity) activity;
            this.descriptor = descriptor;
        } catch (ClassCastException e) {
            throw new ClassCastException("Must be inside an ApplicationsActivity");
        }
    }

    @Override
    public void onClick(View v) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.select_an_action)
                .setItems(R.array.actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog closes before the action runs, whichever item was chosen.
                        dialog.dismiss();
                        // which is the position in R.array.actions: 0 opens on the phone and 1
                        // adds to the wishlist. Reordering that array changes the action, and any
                        // other position does nothing.
                        switch (which) {
                            case 0:
                                activity.openOnPhone(descriptor);
                                break;
                            case 1:
                                activity.addToWishlist(descriptor);
                                break;
                        }
                    }
                }).create();
        dialog.show();
    }
}
