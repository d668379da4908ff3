package com.bramemex.laguminangandrarespatimp3;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * On large screens, chooses a span count whose column width is closest to the reference width
 * divided by the requested count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int i) {
        super(context, i);
    }

    // Picks the span count (tried up to 8 above the given one) whose column width comes closest to the reference column width.
    protected final int computeSpanCount(int i) {
        RecyclerView view = this.recyclerView.get();
        if (view == null) {
            return i;
        }
        // Width is 0 before the first layout. The listener recomputes once a size exists, and the
        // requested count is used until then.
        if (view.getWidth() == 0) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(view));
            return i;
        }
        Context context = view.getContext();
        // Small screens keep the requested count.
        if (!ScreenUtils.isLargeScreen(context)) {
            view.getWidth();
            return i;
        }
        int width = view.getWidth();
        // i must be positive, or this divides by zero.
        int columnWidth = ScreenUtils.getReferenceWidth(context) / i;
        int diffPrev = Integer.MAX_VALUE;
        int finalI = i;
        int bestDiff = Integer.MAX_VALUE;
        // Column width differences fall and then rise, so the search stops at the first rise.
        // Example: width 1200, reference 800, i 2 gives a target of 400. Spans 2, 3, 4 give
        // differences 200, 0, 100, so the result is 3.
        for (int i2 = 0; i2 < 9; i2++) {
            int abs = Math.abs((width / (i + i2)) - columnWidth);
            if (abs < bestDiff) {
                finalI = i + i2;
                bestDiff = abs;
            } else if (abs > diffPrev) {
                return finalI;
            }
            diffPrev = abs;
        }
        return finalI;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView2) {
        super.onAttachedToWindow(recyclerView2);
        // Held weakly so the view can be collected after detach.
        this.recyclerView = new WeakReference<>(recyclerView2);
        setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView2, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView2, recycler);
        this.recyclerView = new WeakReference<>(null);
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView2) {
            this.recyclerView = recyclerView2;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            // Removed first so the listener runs once; setSpanCount below triggers another layout.
            View recyclerView2 = this.recyclerView;
            // removeOnGlobalLayoutListener exists only from API 16.
            if (Build.VERSION.SDK_INT < 16) {
                recyclerView2.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView2.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(spanCount));
        }
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
