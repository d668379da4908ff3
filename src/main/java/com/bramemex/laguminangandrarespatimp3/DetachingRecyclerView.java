package com.bramemex.laguminangandrarespatimp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView which will detach the Adapter when detached from Window. This allows the Adapter
 * to detach itself from the RecyclerView.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {

        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
    }

    /**
     * Dropping the adapter on detach lets the adapter run its own detach callback and release this
     * view; the true flag also recycles the views it had bound.
     */
    @Override
    public void onDetachedFromWindow() {

        super.onDetachedFromWindow();

        swapAdapter(null, true);

    }
}
