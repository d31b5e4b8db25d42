/*
 * An image view that shows an animated loading indicator only while the native isLagging() check
 * reports true; refresh() has to be called again and again for the indicator to follow that state.
 */
package com.evrevel;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class Loading extends ImageView {
    /**
     * Holds the last visibility applied, so refresh() touches the view only when the state
     * changes.
     */
    int visibility = View.INVISIBLE;

    public Loading(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void refresh() {
        int newVisibility = isLagging() ? View.VISIBLE : View.INVISIBLE;
        if (visibility != newVisibility) {
            visibility = newVisibility;
            setVisibility(visibility);
            if (visibility == View.VISIBLE) {
                invalidate();
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Applies the starting hidden state. The drawable has to be an AnimationDrawable, because
        // it is cast and started here.
        setVisibility(visibility);
        ((AnimationDrawable) getDrawable()).start();
    }

    static native boolean isLagging();
}
