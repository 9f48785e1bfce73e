package com.ixnonix.app.adapter;

import android.widget.AbsListView;

/**
 * Tells a BrowserAdapter when the list scrolls and when it settles.
 */
public class BrowserAdapterScrollListener implements AbsListView.OnScrollListener {

	private BrowserAdapter adapter;

	public BrowserAdapterScrollListener(BrowserAdapter adapter) {
		this.adapter = adapter;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		boolean idle = scrollState == SCROLL_STATE_IDLE;
		adapter.setScrollStatus(idle);
		if (idle)
			adapter.scrollIdle(view);
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
