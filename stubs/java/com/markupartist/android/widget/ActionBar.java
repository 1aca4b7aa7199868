/*
 * Stand-in for the ActionBar widget (com.markupartist.android.widget), which no registry serves:
 * a bar with a home button, the title and one button for each action.
 */
package com.markupartist.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActionBar extends LinearLayout {
	private final LinearLayout home;
	private final TextView title;
	private final LinearLayout actions;

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(Color.rgb(0xC6, 0x28, 0x28));
		home = new LinearLayout(context);
		title = new TextView(context);
		title.setTextColor(Color.WHITE);
		title.setTextSize(18);
		actions = new LinearLayout(context);
		addView(home);
		addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(actions);
	}

	public void setTitle(CharSequence text) {
		title.setText(text);
	}

	public void setHomeAction(Action action) {
		home.removeAllViews();
		home.addView(newButton(action));
	}

	public void addAction(Action action) {
		actions.addView(newButton(action));
	}

	private View newButton(final Action action) {
		ImageButton button = new ImageButton(getContext());
		button.setImageResource(action.getDrawable());
		button.setTag(action);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				action.performAction(v);
			}
		});
		return button;
	}

	public interface Action {
		int getDrawable();

		void performAction(View view);
	}

	public static abstract class AbstractAction implements Action {
		private final int drawable;

		public AbstractAction(int drawable) {
			this.drawable = drawable;
		}

		@Override
		public int getDrawable() {
			return drawable;
		}
	}
}
