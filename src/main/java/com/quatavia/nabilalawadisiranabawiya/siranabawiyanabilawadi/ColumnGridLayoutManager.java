package com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * <p>
 * Grid layout manager that adjusts its number of columns to the width of the RecyclerView
 * it is attached to.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    // number of span counts tried, starting at the default one
    private final static int MAX_WIDTH_DELTAS = 9;
    /**
     * This has no initializer, so a value stored by setSpanCount while the superclass constructor
     * runs is not overwritten.
     */
    protected int spanCount;
    /**
     * A weak reference, so the manager never keeps a detached RecyclerView alive. An empty
     * reference means not attached.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    /**
     * The span count given to the constructor, from which each attach computes its span count.
     */
    protected final int defaultSpanCount;


    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        defaultSpanCount = spanCount;
    }

    /**
     * <p>
     * Picks the span count whose column width on the recycler view comes closest to the
     * column width that the default span count gives on the whole screen.
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = recyclerRef.get();
        int result = defaultSpanCount;

        if (recyclerView == null) {
            // not attached
        } else if (recyclerView.getWidth() == 0) {
            // not laid out yet; recompute once it is
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
        } else {
            Context context = recyclerView.getContext();

            if (DisplayUtils.isLargeScreen(context)) {
                int smallestWidthDp = DisplayUtils.getScreenWidth(context);
                int recyclerWidth = recyclerView.getWidth();
                // Example: screen 1200 with default 3 wants columns of 400. On a 1300-wide
                // recycler, 3 spans give 433 (delta 33) and 4 give 325 (delta 75). The delta
                // grows, so the loop stops and keeps 3.
                int desiredColumnWidth = smallestWidthDp / defaultSpanCount;
                int prevDelta = Integer.MAX_VALUE;
                int bestDelta = Integer.MAX_VALUE;


                // Candidates only go up from the default, so the result is never below
                // defaultSpanCount. The loop stops once the delta starts growing.
                for (int i = 0; i < MAX_WIDTH_DELTAS; i++) {
                    int candidateSpanCount = i + defaultSpanCount;
                    int actualColumnWidth = recyclerWidth / candidateSpanCount;
                    int columnWidthDelta = Math.abs(actualColumnWidth - desiredColumnWidth);

                    if (columnWidthDelta < bestDelta) {
                        result = candidateSpanCount;
                        bestDelta = columnWidthDelta;
                    } else if (columnWidthDelta > prevDelta) {

                        break;
                    }

                    prevDelta = columnWidthDelta;
                }
            }
        }

        return result;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerRef = new WeakReference<>(recyclerView);
        // Starts from the default span count, so a reattach does not build on the previously
        // chosen count.
        int computedSpanCount = computeSpanCount(defaultSpanCount);

        setSpanCount(computedSpanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * <p>
     * Listens for the view tree observer mechanism to signal that the recycler view's
     * dimensions have been computed.
     */
    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        /**
         * <p>
         * Creates a listener that recomputes the recycler view's span count.
         *
         * @param rv the recycler view whose span count to recompute when the view's
         *           dimensions have been laid out.
         */
        public SpanUpdateListener(RecyclerView rv) {
            recyclerView = rv;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            View container = recyclerView;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener is removed before recomputing, so it runs only once per
                // registration. The removeGlobalOnLayoutListener spelling is the one available
                // before Jelly Bean.
                container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager gridLayout = (GridLayoutManager) recyclerView.getLayoutManager();

            // This assumes the recycler still uses a GridLayoutManager and starts from the outer
            // manager's default span count.
            gridLayout.setSpanCount(computeSpanCount(defaultSpanCount));
        }
    }
}
