package com.quadazo.abulqaremabdulqader;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * You must ensure you initialize GridLayoutManager param columnCount to a reasonable value (preferably the modal value)
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Holds the span count last passed to setSpanCount, and computeSpanCount keeps it when dynamic
     * columns are off.
     */
    protected int columnCount;
    /**
     * The column count given to the constructor; with dynamic columns on, computeSpanCount starts
     * from it each time, so the count can shrink again on a narrower list.
     */
    protected final int initialColumnCount;
    /**
     * A weak reference, so the manager does not keep a detached RecyclerView alive. It is cleared
     * on detach.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
        this.initialColumnCount = columnCount;
    }

    /**
     * With dynamic columns on, counts from initialColumnCount to initialColumnCount + 8 are tried,
     * and it must be positive, or screenWidth / initialColumnCount divides by zero.
     */
    protected final int computeSpanCount(int minimumSpanCount) {
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            return minimumSpanCount;
        }

        int width = recyclerView.getWidth();
        if (width == 0) {
            // don't compute; this will be called again later with actual width
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return minimumSpanCount;
        }

        Context context = recyclerView.getContext();

        if (ScreenUtils.useDynamicColumns(context)) {

            int screenWidth = ScreenUtils.getScreenWidth(context);
            // For example, screenWidth 1080 and minimum 3 give an estimate of 360. With width
            // 1440, 3 columns give 480 (score 120), 4 give 360 (score 0), and 5 give 288 (score
            // 72), so the loop stops and returns 4.
            int estimatedColumnWidth = screenWidth / initialColumnCount;

            // default to the minimum span count
            int bestColumnCount = initialColumnCount;
            // Starting at MAX_VALUE guarantees that the first count tried is recorded as the best.
            int score, bestScore = Integer.MAX_VALUE;
            int prevScore = Integer.MAX_VALUE;

            // try column counts from initialColumnCount upwards and select the one
            // whose average column width is closest to the estimated width
            for (int i = 0; i < 10 - 1; ++i) {

                // columnCount increases as i increases
                int columnCount = initialColumnCount + i;

                // average column width at that number of columns
                int averageColumnWidth = width / columnCount;

                // lower scores are better
                score = Math.abs(averageColumnWidth - estimatedColumnWidth);

                // if we found a lower scoring then store that column count
                if (score < bestScore) {
                    bestScore = score;
                    bestColumnCount = columnCount;
                }

                // as we go higher and higher in columnCount the number of columns will eventually be so bad
                // that the computed average column will get further from the estimate of a good column width,
                // so getting a higher score value. But that is after we've passed a sweet spot. We can very
                // well conclude we don't need to iterate above this point, so we break out
                if (score > prevScore) {
                    break;
                }

                // store the latest score
                prevScore = score;
            }

            return bestColumnCount;
        }

        // When dynamic columns are off, the span count is left as it was.
        return minimumSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerRef = new WeakReference<>(view);

        // Runs on attach, when the width is often still 0, which triggers the deferred
        // recomputation.
        int newSpanCount = computeSpanCount(columnCount);

        setSpanCount(newSpanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keeps columnCount in step with the real span count, including spans set by callers.
        this.columnCount = spanCount;
    }

    /**
     * Holds a strong reference to the RecyclerView until it fires.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            RecyclerView recyclerView = this.recyclerView;

            // Before API 16 only removeGlobalOnLayoutListener exists. Removing the listener first
            // makes it fire only once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            int newSpanCount = computeSpanCount(columnCount);

            // The cast requires the RecyclerView's layout manager to be a GridLayoutManager.
            GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
            layoutManager.setSpanCount(newSpanCount);
        }
    }
}
