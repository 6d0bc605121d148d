/*
 * Holds one wishlist row's views and swaps its app icon for a check mark when the row is selected,
 * either at once or through a pair of animator sets built once per holder. Each set plays its icon
 * and check animators together. The selected flag keeps repeated select or unselect calls from
 * restarting them.
 */
package com.calnovex.watchappstore;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class WishlistViewHolder {
    final ImageView icon;
    final ImageView checkIcon;
    final TextView description;
    final TextView title;
    private final AnimatorSet selectAnim;
    private final AnimatorSet unselectAnim;
    private boolean mSelected;
    /**
     * Database ID of the row last bound; WishlistAdapter writes it and MainActivity reads it to
     * act on the tapped row.
     */
    public long currentID;

    WishlistViewHolder(View v) {
        icon = (ImageView) v.findViewById(R.id.icon);
        checkIcon = (ImageView) v.findViewById(R.id.checkicon);
        title = (TextView) v.findViewById(R.id.title);
        description = (TextView) v.findViewById(R.id.description);

        //prepare animations
        final Context ctx = icon.getContext();
        Animator ia = AnimatorInflater.loadAnimator(ctx, R.animator.selection_icon_out);
        Animator ca = AnimatorInflater.loadAnimator(ctx,R.animator.selection_check_in);
        ia.setTarget(icon);
        ca.setTarget(checkIcon);

        selectAnim = new AnimatorSet();
        selectAnim.play(ia).with(ca);

        //same for unselect
        ia = AnimatorInflater.loadAnimator(ctx, R.animator.selection_icon_in);
        ca = AnimatorInflater.loadAnimator(ctx,R.animator.selection_check_out);
        ia.setTarget(icon);
        ca.setTarget(checkIcon);

        unselectAnim = new AnimatorSet();
        unselectAnim.play(ia).with(ca);
    }

    public boolean isSelected(){
        return mSelected;
    }

    /**
     * Without animation it jumps to the end state: icon hidden, check shown, and both rotations
     * reset to zero.
     */
    public final void select(boolean withAnimation){
        if (!mSelected){
            mSelected = true;

            if (!withAnimation){
                icon.setRotationY(0);
                checkIcon.setRotationY(0);
                icon.setAlpha(0.0f);
                checkIcon.setAlpha(1.0f);
            }else {

                // A select already in progress is left to finish. A running unselect is ended
                // first so its values settle before the select set plays on the same views.
                if (selectAnim.isStarted()){
                    //nothing to do
                }else {
                    if (unselectAnim.isRunning()){
                        unselectAnim.end();
                    }
                    selectAnim.start();
                }
            }
        }
    }

    public final void unselect(boolean withAnimation){
        if (mSelected){
            mSelected = false;

            if (!withAnimation){
                icon.setRotationY(0);
                checkIcon.setRotationY(0);
                icon.setAlpha(1.0f);
                checkIcon.setAlpha(0.0f);
            }else {
                // Mirrors select: a running select is ended before the unselect set starts.
                if (unselectAnim.isStarted()){
                    //nothing to do
                }else {
                    if (selectAnim.isRunning()){
                        selectAnim.end();
                    }
                    unselectAnim.start();
                }
            }
        }
    }
}
