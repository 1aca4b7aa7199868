/*
 * Opens MainActivity against the server process and prints every visible non-empty text of its
 * window. It then opens the screen its first button starts for result and prints that screen once
 * rows appear.
 */
package com.mellatra.plugin.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): opens MainActivity under Robolectric against the API stand-in, prints what
 * it shows, follows its first button and prints that screen. Kept out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Server.start();
		try {
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			show(main);
			main.findViewById(R.id.button1).performClick();
			Activity vote = Robolectric.buildActivity(VoteListActivity.class,
					org.robolectric.Shadows.shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
			// Counts laid-out child views, not adapter rows, so more than one means a row besides
			// the header was drawn.
			Server.waitUntil(() -> Server.list(vote.findViewById(R.id.pullToRefreshListView1)).getChildCount() > 1);
			show(vote);
		} finally {
			Server.stop();
		}
	}

	private static void show(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		// Skips a hidden or gone view together with all its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
