package com.bramemex.laguminangandrarespatimp3;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * On large screens, chooses a span count whose column width is closest to the reference width
 * divided by the requested count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    // Picks the span count (tried up to 8 above the given one) whose column width comes closest to the reference column width.
    protected final int computeSpanCount(int requestedCount) {
        RecyclerView view = this.recyclerView.get();
        if (view == null) {
            return requestedCount;
        }
        // Width is 0 before the first layout. The listener recomputes once a size exists, and the
        // requested count is used until then.
        if (view.getWidth() == 0) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(view));
            return requestedCount;
        }
        Context context = view.getContext();
        // Small screens keep the requested count.
        if (!ScreenUtils.isLargeScreen(context)) {
            return requestedCount;
        }
        int width = view.getWidth();
        // requestedCount must be positive, or this divides by zero.
        int columnWidth = ScreenUtils.getReferenceWidth(context) / requestedCount;
        int diffPrev = Integer.MAX_VALUE;
        int bestCount = requestedCount;
        int bestDiff = Integer.MAX_VALUE;
        // Column width differences fall and then rise, so the search stops at the first rise.
        // Example: width 1200, reference 800, requestedCount 2 gives a target of 400. Spans 2, 3, 4 give
        // differences 200, 0, 100, so the result is 3.
        for (int added = 0; added < 9; added++) {
            int diff = Math.abs((width / (requestedCount + added)) - columnWidth);
            if (diff < bestDiff) {
                bestCount = requestedCount + added;
                bestDiff = diff;
            } else if (diff > diffPrev) {
                return bestCount;
            }
            diffPrev = diff;
        }
        return bestCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Held weakly so the view can be collected after detach.
        this.recyclerView = new WeakReference<>(view);
        setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerView = new WeakReference<>(null);
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            // Removed first so the listener runs once; setSpanCount below triggers another layout.
            // removeOnGlobalLayoutListener exists only from API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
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
