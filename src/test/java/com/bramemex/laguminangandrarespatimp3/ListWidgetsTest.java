/*
 * Lays out a RecyclerView subclass with a column grid manager inside a real activity window. It
 * checks the span count chosen for screen sizes and widths, and that detaching the list releases
 * its adapter. All grids in a test share one adapter of twenty text rows and one window.
 */
package com.bramemex.laguminangandrarespatimp3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ListWidgetsTest {
    /**
     * JUnit builds a fresh test instance per test, so each test gets its own activity, window and
     * detached flag.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final FrameLayout window = new FrameLayout(activity);
    /**
     * Set only by the adapter's detach callback; the removal test reads it to confirm the list
     * released the adapter.
     */
    private boolean detached;

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText("item " + position);
        }

        @Override
        public int getItemCount() {
            return 20;
        }

        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            detached = true;
        }
    };

    /** A grid asking for 2 spans, laid out in the activity's window at the given width. */
    private DetachingRecyclerView grid(int width) {
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        list.setAdapter(adapter);
        window.addView(list, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        // The window becomes the activity's content only on first use, so a second grid in the
        // same test is added beside the first.
        if (window.getParent() == null) {
            activity.setContentView(window);
        }
        // Idling the main looper runs the pending layout, so the span count and children exist
        // before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private static int spans(RecyclerView list) {
        return ((ColumnGridLayoutManager) list.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "xlarge-land-mdpi")
    public void largeScreensTakeTheSpanCountClosestToTheReferenceColumn() {
        // 360dp at mdpi makes 180px columns: 1200px gives 7 spans (171px), 720px gives 4 (180px).
        assertEquals(7, spans(grid(1200)));
        assertEquals(4, spans(grid(720)));
    }

    @Test
    @Config(qualifiers = "normal-port-mdpi")
    public void normalScreensKeepTheRequestedSpanCount() {
        // On a normal screen the requested 2 spans are kept whatever the width.
        assertEquals(2, spans(grid(ViewGroup.LayoutParams.MATCH_PARENT)));
    }

    @Test
    public void removingTheListFromItsWindowDropsTheAdapter() {
        DetachingRecyclerView list = grid(ViewGroup.LayoutParams.MATCH_PARENT);
        assertTrue(list.getChildCount() > 0);
        // Removing the list detaches it from the window. It must then have dropped its adapter,
        // which the adapter sees through onDetachedFromRecyclerView.
        window.removeView(list);
        assertTrue(detached);
        assertNull(list.getAdapter());
    }
}
