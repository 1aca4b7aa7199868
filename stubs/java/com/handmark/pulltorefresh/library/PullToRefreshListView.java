/*
 * Stand-in for the pull-to-refresh library's list (com.handmark.pulltorefresh.library), which no
 * registry serves: a ListView wrapped in PullToRefreshBase.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		// This stub drops the attributes and sets no id, while the library passes attrs to its
		// internal ListView and gives it android.R.id.list.
		return new ListView(context);
	}

	@Override
	protected boolean isReadyForPullStart() {
		ListView list = getView();
		return list.getFirstVisiblePosition() == 0 && (list.getChildCount() == 0 || list.getChildAt(0).getTop() >= 0);
	}

	@Override
	protected boolean isReadyForPullEnd() {
		ListView list = getView();
		return list.getCount() == 0 || list.getLastVisiblePosition() >= list.getCount() - 1;
	}

	public void setAdapter(ListAdapter adapter) {
		getView().setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getView().setOnItemClickListener(listener);
	}

	public void setEmptyView(View view) {
		getView().setEmptyView(view);
	}
}
