/*
 * Checks MainActivity's two buttons: their labels, the user id the first stores, and the screen
 * and extras each one opens.
 */
package com.mellatra.plugin.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import com.mellatra.core.BaseApplication;
import com.mellatra.core.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void buttonsOpenTheVoteListAndTheLingLongDetail() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Button vote = main.findViewById(R.id.button1);
		Button lingLong = main.findViewById(R.id.button2);
		assertEquals("金榜投票", vote.getText().toString());
		assertEquals("玲珑榜", lingLong.getText().toString());

		vote.performClick();
		// Pressing the vote button stores user 10287400 before the screen starts.
		assertEquals(10287400L, ((BaseApplication) main.getApplication()).getUserid().longValue());
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(VoteListActivity.class.getName(), intent.getComponent().getClassName());
		// The entry still holds the {userid} template; GoTo fills it from the stored id when the
		// call is made.
		assertEquals("http://sandbox.app.example/api/activity?method=getcurrent&userid={userid}", intent.getStringExtra("entry"));
		assertEquals(Config.getAvatarUri(), intent.getStringExtra("avatarUri"));

		lingLong.performClick();
		intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(LingLongDetailActivity.class.getName(), intent.getComponent().getClassName());
		// The ranking button opens the detail screen on the getcurrent2 method, with the same
		// avatar template.
		assertEquals(Config.getApiUrl() + "activity?method=getcurrent2", intent.getStringExtra("entry"));
		assertEquals(Config.getAvatarUri(), intent.getStringExtra("avatarUri"));
	}
}
