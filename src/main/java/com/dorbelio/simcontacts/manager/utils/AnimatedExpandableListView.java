/*
 * The list and its adapter share one field, expandingGroup. expandGroupWithAnimation marks the
 * group in the adapter before expanding it, and the adapter's final getChildView starts a fade-in
 * on each child view it binds for that group, clearing the mark once the last child is bound.
 * Collapsing works the other way round: the first child row is copied into a bitmap, which fades
 * out in the view overlay while the real rows are already gone. Only the expand fade needs an
 * AnimatedExpandableListAdapter; the collapse fade runs with any adapter.
 */
package com.dorbelio.simcontacts.manager.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView whose child rows fade in on expandGroupWithAnimation and fade out on
 * collapseGroupWithAnimation. The group changes state at once; only the drawing is animated.
 */
public class AnimatedExpandableListView extends ExpandableListView {

    /**
     * Milliseconds, used by both the fade-in and the fade-out.
     */
    private static final int ANIMATION_DURATION = 200;

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean expandGroupWithAnimation(int groupPos) {
        ExpandableListAdapter adapter = getExpandableListAdapter();
        // With any other adapter type the group expands without a fade. The mark is set before
        // expandGroup so it is in place when the child rows are next bound.
        if (adapter instanceof AnimatedExpandableListAdapter) {
            ((AnimatedExpandableListAdapter) adapter).expandingGroup = groupPos;
        }
        return expandGroup(groupPos);
    }

    /**
     * Fades a snapshot of the group's visible child row out in the list's overlay while the group
     * collapses.
     */
    public boolean collapseGroupWithAnimation(int groupPos) {
        if (isGroupExpanded(groupPos)) {
            // Only child 0 is copied. Subtracting the first visible position turns the flat list
            // position into an index among the views on screen, and getChildAt returns null when
            // that row is off screen.
            int flatPos = getFlatListPosition(getPackedPositionForChild(groupPos, 0));
            View child = getChildAt(flatPos - getFirstVisiblePosition());
            // A view of zero width or height can't back a bitmap, because createBitmap throws on
            // either being zero.
            if (child != null && child.getWidth() > 0 && child.getHeight() > 0) {
                Bitmap bitmap = Bitmap.createBitmap(child.getWidth(), child.getHeight(), Bitmap.Config.ARGB_8888);
                child.draw(new Canvas(bitmap));
                final BitmapDrawable snapshot = new BitmapDrawable(getResources(), bitmap);
                snapshot.setBounds(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
                getOverlay().add(snapshot);
                ObjectAnimator fade = ObjectAnimator.ofInt(snapshot, "alpha", 255, 0).setDuration(ANIMATION_DURATION);
                fade.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Removing the snapshot when the fade ends keeps the overlay from holding
                        // the bitmap afterwards.
                        getOverlay().remove(snapshot);
                    }
                });
                fade.start();
            }
        }
        return collapseGroup(groupPos);
    }

    /**
     * Adapters implement getRealChildView and getRealChildrenCount; the child row of a group
     * expanded with animation fades in when it is next bound.
     */
    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

        /**
         * -1 means no group is expanding, since group positions start at 0.
         */
        private int expandingGroup = -1;

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View view = getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
            if (groupPosition == expandingGroup) {
                AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
                fadeIn.setDuration(ANIMATION_DURATION);
                view.startAnimation(fadeIn);
                // The mark is cleared only at the last child, so every child bound in that pass
                // fades in.
                if (isLastChild) {
                    expandingGroup = -1;
                }
            }
            return view;
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            return getRealChildrenCount(groupPosition);
        }
    }
}
