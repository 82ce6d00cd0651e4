/*
 * Extends ListView with a footer loading indicator and a load-more callback. It registers itself
 * as the list's scroll listener and forwards both scroll callbacks to an outside listener kept
 * separately. When the last item comes into view during an active scroll, it shows the indicator
 * and calls OnLoadMoreListener once. The caller must call onLoadMoreComplete when loading ends
 * before another load can start.
 */
package com.dalvirel.etc;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.dalvirel.R;
import com.wang.avi.AVLoadingIndicatorView;

public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {
    private static final String TAG = "LoadMoreListView";
    private LayoutInflater mInflater;

    private RelativeLayout mFooterView;
    private AVLoadingIndicatorView mProgressBarLoadMore;

    /**
     * Blocks repeated load requests until onLoadMoreComplete clears it.
     */
    private boolean mIsLoadingMore = false;
    private int mCurrentScrollState;
    private OnLoadMoreListener mOnLoadMoreListener;

    private AbsListView.OnScrollListener mOnScrollListener;

    public LoadMoreListView(Context context) {
        super(context);
        init(context);
    }

    public LoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LoadMoreListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mFooterView = (RelativeLayout) mInflater.inflate(R.layout.load_more_footer, this,
                false);

        mProgressBarLoadMore = (AVLoadingIndicatorView) mFooterView.findViewById(R.id.load_more_progressBar);

        addFooterView(mFooterView);
        // Calls super so that the override below doesn't just store this as the outside listener.
        super.setOnScrollListener(this);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {

        super.setAdapter(adapter);

    }

    /**
     * Stores the listener for forwarding instead of replacing this view as the list's scroll
     * listener.
     */
    @Override
    public void setOnScrollListener(OnScrollListener l) {
        this.mOnScrollListener = l;
    }


    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.mOnLoadMoreListener = onLoadMoreListener;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
                    totalItemCount);
        }

        if (mOnLoadMoreListener != null) {

            // When every row, footer included, already fits on screen, the indicator is hidden and
            // no load starts.
            if (visibleItemCount == totalItemCount) {
                mProgressBarLoadMore.setVisibility(View.GONE);
                return;
            }

            // True once the last visible row reaches the end: first 15, 6 visible and 20 total
            // gives 21 >= 20.
            boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;

            // Requiring a non-idle scroll state keeps layout passes without user scrolling from
            // starting a load.
            if (!mIsLoadingMore && loadMore && mCurrentScrollState != SCROLL_STATE_IDLE) {
                mProgressBarLoadMore.setVisibility(View.VISIBLE);
                mIsLoadingMore = true;
                onLoadMore();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.mCurrentScrollState = scrollState;

        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }


    public void onLoadMore() {
        Log.d(TAG, "onLoadMore");
        if (mOnLoadMoreListener != null) {
            mOnLoadMoreListener.onLoadMore();
        }
    }


    /**
     * Lets the next scroll to the end start another load and hides the indicator.
     */
    public void onLoadMoreComplete() {
        mIsLoadingMore = false;
        mProgressBarLoadMore.setVisibility(View.GONE);
    }

    public interface OnLoadMoreListener {
        public abstract void onLoadMore();
    }

}
