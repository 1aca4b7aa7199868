/*
 * Tests RankListActivity under Robolectric: its rows, the screens and web pages its row taps
 * start, and how a Link fills its placeholders. The first test talks to the server process
 * Server.start launches; the second starts none and sets the list's data itself.
 */
package com.mellatra.plugin.activity;

import static com.mellatra.plugin.activity.Server.title;
import static com.mellatra.plugin.activity.Server.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.mellatra.core.BaseApplication;
import com.mellatra.core.domain.Link;
import com.mellatra.core.util.JsonUtils;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RankListActivityTest {

	@Test
	public void linksListAndOpenTheirScreens() throws Exception {
		Server.start();
		try {
			// This first instance only reaches the Application to set the user id; the second is
			// built afterwards so its rows are made with that id, hence userid=10287400 in the
			// URLs below.
			RankListActivity activity = Robolectric.buildActivity(RankListActivity.class).setup().get();
			Application app = activity.getApplication();
			((BaseApplication) app).setUserid(10287400L);
			activity = Robolectric.buildActivity(RankListActivity.class).setup().get();
			ListView list = activity.findViewById(R.id.listView1);
			assertEquals("排行榜", title(activity));
			assertEquals(3, list.getCount());
			// Binds row 1 afresh through the adapter; index 0 of getCompoundDrawables is the left
			// drawable.
			TextView row = (TextView) list.getAdapter().getView(1, null, list);
			assertEquals("玲珑榜", row.getText().toString());
			assertNotNull(row.getCompoundDrawables()[0]);

			list.performItemClick(null, 0, 0);
			Intent vote = shadowOf(app).getNextStartedActivity();
			assertEquals(VoteListActivity.class.getName(), vote.getComponent().getClassName());
			assertEquals("http://sandbox.app.example/api/activity?method=getcurrent&userid=10287400", vote.getStringExtra("entry"));
			assertEquals("http://sandbox.app.example/api/avatar/{userid}.png", vote.getStringExtra("avatarUri"));
			// Waiting for the title shows that the filled entry URL reaches the server and that
			// its reply is displayed.
			VoteListActivity screen = Robolectric.buildActivity(VoteListActivity.class, vote).setup().get();
			waitUntil(() -> "2026年度金榜律师评选".equals(title(screen)));

			list.performItemClick(null, 2, 0);
			assertEquals("http://sandbox.app.example/rank/rules.html?userid=10287400&v=1.0",
					shadowOf(activity).getNextStartedActivity().getDataString());
		} finally {
			// Stopped in finally, so a failing assertion does not leave the server holding port
			// 80.
			Server.stop();
		}
	}

	@Test
	public void aLinkFillsItsPlaceholdersAndAnEmptyPluginStartsAHostActivity() {
		Link link = JsonUtils.fromJson("{\"activityName\":\"com.mellatra.lawyer.HostActivity\",\"plugin\":\"\","
				+ "\"url\":\"{homeUrl}a?u={userid}&k={kept}\",\"extras\":{\"entry\":\"{apiUrl}x?u={userid}&u2={userid}\",\"isend\":true}}", Link.class);
		link.setValues(Map.of("homeUrl", "http://h/", "apiUrl", "http://h/api/", "userid", 7L));
		// Names in the map are replaced, the Long 7 as "7"; {kept} is not in the map and stays as
		// written.
		assertEquals("http://h/a?u=7&k={kept}", link.getUrl());
		assertEquals("http://h/api/x?u=7&u2=7", link.getBundle().getString("entry"));
		assertEquals(true, link.getBundle().getBoolean("isend"));

		RankListActivity activity = Robolectric.buildActivity(RankListActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.listView1);
		((RankListActivity.Adapter) list.getAdapter()).setData(java.util.List.of(link));
		list.performItemClick(null, 0, 0);
		Intent host = shadowOf(activity.getApplication()).getNextStartedActivity();
		// The plugin is empty, so the class is started inside the app's own package.
		assertEquals("com.mellatra.plugin.activity", host.getComponent().getPackageName());
		assertEquals("com.mellatra.lawyer.HostActivity", host.getComponent().getClassName());
		// The entry is filled from the app's own API URL and user id 0, since this test sets no
		// user, not from the values given to setValues above.
		assertEquals("http://sandbox.app.example/api/x?u=0&u2=0", host.getStringExtra("entry"));
	}
}
