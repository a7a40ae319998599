/*
 * A RecyclerView that clears its adapter every time it is detached from a window; its three
 * constructors only pass their arguments on to RecyclerView.
 */
package com.mivorio.dev842139.app976894;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(final Context context) {
        super(context);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Setting a null adapter with true removes and recycles the current item views, so a
        // reattached view stays empty until an adapter is set again.
        swapAdapter(null, true);
    }
}
