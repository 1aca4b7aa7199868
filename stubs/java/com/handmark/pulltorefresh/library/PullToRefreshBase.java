/*
 * Stand-in for the pull-to-refresh library (com.handmark.pulltorefresh.library), which no
 * registry serves: a drag down from the top of the wrapped view calls onPullDownToRefresh, a drag
 * up at its end calls onPullUpToRefresh, as the mode allows, and an indicator shows until
 * onRefreshComplete.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
	private static final int PULL_DISTANCE = 60;
	private final TextView header;
	private final TextView footer;
	private final T refreshableView;
	/**
	 * This stub starts as BOTH, while the library's default mode is PULL_FROM_START.
	 */
	private Mode mode = Mode.BOTH;
	private OnRefreshListener2<T> listener;
	private boolean showBottomIndicator;
	private float downY;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		header = indicator(context, "正在刷新...");
		footer = indicator(context, "正在加载...");
		refreshableView = createRefreshableView(context, attrs);
		addView(header);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		addView(footer);
	}

	private static TextView indicator(Context context, String text) {
		TextView view = new TextView(context);
		view.setText(text);
		view.setPadding(0, 16, 0, 16);
		view.setGravity(android.view.Gravity.CENTER);
		view.setVisibility(GONE);
		return view;
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullStart();

	protected abstract boolean isReadyForPullEnd();

	protected T getView() {
		return refreshableView;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		this.listener = listener;
	}

	public void setShowBottomIndicator(boolean show) {
		this.showBottomIndicator = show;
	}

	public void onRefreshComplete() {
		header.setVisibility(GONE);
		footer.setVisibility(GONE);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
			float distance = event.getY() - downY;
			if (distance > PULL_DISTANCE && mode.start && isReadyForPullStart()) {
				header.setVisibility(VISIBLE);
				listener.onPullDownToRefresh(this);
			} else if (-distance > PULL_DISTANCE && mode.end && isReadyForPullEnd()) {
				footer.setVisibility(showBottomIndicator ? VISIBLE : GONE);
				listener.onPullUpToRefresh(this);
			}
		}
		return super.dispatchTouchEvent(event);
	}

	public enum Mode {
		DISABLED(false, false), PULL_FROM_START(true, false), PULL_FROM_END(false, true), BOTH(true, true);

		private final boolean start;
		private final boolean end;

		Mode(boolean start, boolean end) {
			this.start = start;
			this.end = end;
		}
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}
}
