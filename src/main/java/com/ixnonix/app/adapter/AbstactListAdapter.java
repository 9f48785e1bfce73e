package com.ixnonix.app.adapter;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

/**
 * A list adapter that does its heavier work (such as loading thumbnails) once scrolling settles.
 */
public abstract class AbstactListAdapter extends BaseAdapter {

	protected Context context;

	public AbstactListAdapter(Context context) {
		this.context = context;
	}

	public abstract void setScrollStatus(boolean idle);

	public abstract void scrollIdle(AbsListView view);
}
