/*
 * A dialog item listener that closes the dialog whichever item is chosen, and keeps a
 * ClickListener passed in.
 */
package com.calnovex.watchappstore.fragments;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {
    final ClickListener owner;
    DismissListener(ClickListener owner) {
        this.owner = owner;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
