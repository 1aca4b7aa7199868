/*
 * Drives the plug-in's ranking screens under Robolectric against the Server rule: the current
 * ranking, keyword search, the past rankings list and the rating lists. Screens load their data
 * off the main thread and post it back, so each test waits for list counts before it checks texts
 * and started intents. Most tests press MainActivity's second button first, so the screens that
 * fill {userid} send the id it stores.
 */
package com.mellatra.plugin.activity;

import static com.mellatra.plugin.activity.Server.list;
import static com.mellatra.plugin.activity.Server.pull;
import static com.mellatra.plugin.activity.Server.text;
import static com.mellatra.plugin.activity.Server.title;
import static com.mellatra.plugin.activity.Server.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mellatra.core.BaseApplication;
import com.mellatra.core.Config;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LingLongDetailActivityTest {

	/**
	 * JUnit makes a new test instance per test, so each test gets its own Server, set up and torn
	 * down by the rule.
	 */
	@Rule
	public final Server server = new Server();

	/** Taps MainActivity's second button, which signs the user in, and returns what it starts. */
	private static Intent pressSecondButton() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.button2).performClick();
		// The next intent started for a result, which carries the entry and avatarUri extras the
		// ranking screen reads.
		return shadowOf(main).getNextStartedActivityForResult().intent;
	}

	/** Opens the 玲珑榜 as MainActivity's second button does, and waits for its rows. */
	private static LingLongDetailActivity openCurrent() throws InterruptedException {
		return open(pressSecondButton());
	}

	private static LingLongDetailActivity open(Intent intent) throws InterruptedException {
		// setup drives the screen through create, start and resume; its rows arrive only after the
		// background reply is posted, hence the wait.
		LingLongDetailActivity activity = Robolectric.buildActivity(LingLongDetailActivity.class, intent).setup().get();
		waitUntil(() -> rows(activity).getCount() > 0);
		return activity;
	}

	private static ListView rows(LingLongDetailActivity activity) {
		return activity.findViewById(R.id.myListView1);
	}

	private static Intent nextStarted(Application app) {
		// Takes the next intent started through the application; it returns null once none is
		// left, which the drain loop below relies on.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void showsTheCurrentRankingWithAllItsRows() throws Exception {
		LingLongDetailActivity activity = openCurrent();
		ListView list = rows(activity);
		assertEquals("2026年12月玲珑榜", title(activity));
		assertEquals("玲珑榜按当月用户五星好评数排名", ((TextView) activity.findViewById(R.id.tv_intro)).getText().toString());
		assertEquals("活动时间：2026-12-01 至 2026-12-28", ((TextView) activity.findViewById(R.id.tv_time)).getText().toString());
		assertEquals("好评统计截至每日零点", ((TextView) activity.findViewById(R.id.tv_tips)).getText().toString());
		TextView myrank = activity.findViewById(R.id.tv_myrank);
		// The signed-in user is first with 19 five-star ratings, so the my-rank line is filled and
		// shown.
		assertEquals("我的排名第 1 名 (5星好评：19)", myrank.getText().toString());
		assertEquals(View.VISIBLE, myrank.getVisibility());
		assertEquals(8, list.getCount());
		// getCount is the adapter's size right after loading, but child views exist only after
		// layout, which settle lets run before they are counted.
		Server.settle();
		assertEquals(8, list.getChildCount());
		assertEquals("张明", text(list, 0, R.id.tv_realName));
		assertEquals("19", text(list, 0, R.id.tv_ticket));
		View first = list.getAdapter().getView(0, null, list);
		// Index 1 is the top compound drawable: the first place shows a picture above its rank,
		// while row 3 shows the plain number 4.
		assertNotNull(((TextView) first.findViewById(R.id.tv_rank)).getCompoundDrawables()[1]);
		assertEquals("4", text(list, 3, R.id.tv_rank));
		// The divider is hidden on the last of the 8 rows, index 7, and shown on the others.
		assertEquals(View.GONE, list.getAdapter().getView(7, null, list).findViewById(R.id.v_line).getVisibility());
		assertEquals(View.VISIBLE, first.findViewById(R.id.v_line).getVisibility());
	}

	@Test
	public void myRankIsHiddenForAUserWhoIsNotRanked() throws Exception {
		Intent intent = pressSecondButton();
		((BaseApplication) RuntimeEnvironment.getApplication()).setUserid(10287401L);
		// The button stores its own id, so overriding it afterwards makes the screen's request
		// carry 10287401, a user not in the ranking, and the my-rank line must be hidden.
		LingLongDetailActivity activity = open(intent);
		assertEquals(View.GONE, activity.findViewById(R.id.tv_myrank).getVisibility());
	}

	@Test
	public void aSecondOpeningShowsTheCachedReply() throws Exception {
		Intent intent = openCurrent().getIntent();
		// With the server stopped, the same intent must still show the first reply's title and 8
		// rows, so the screen has to show what it cached.
		Server.stop();
		LingLongDetailActivity again = open(intent);
		assertEquals("2026年12月玲珑榜", title(again));
		assertEquals(8, rows(again).getCount());
	}

	@Test
	public void aKeywordListsMatchingLawyersWithoutRanks() throws Exception {
		LingLongDetailActivity activity = openCurrent();
		ListView list = rows(activity);
		EditText keyword = activity.findViewById(R.id.et_keyword);
		// A one-character keyword leaves one match, shown without a rank number; an empty keyword
		// brings back the 8 ranked rows with their numbers.
		keyword.setText("杨");
		activity.findViewById(R.id.iv_search).performClick();
		waitUntil(() -> list.getCount() == 1);
		assertEquals("杨帆", text(list, 0, R.id.tv_realName));
		assertEquals("", text(list, 0, R.id.tv_rank));
		keyword.setText("");
		activity.findViewById(R.id.iv_search).performClick();
		waitUntil(() -> list.getCount() == 8);
		assertEquals("4", text(list, 3, R.id.tv_rank));
	}

	@Test
	public void tapsOpenRatingsDetailAndConsult() throws Exception {
		LingLongDetailActivity activity = openCurrent();
		Application app = activity.getApplication();
		// Empties the queue of earlier starts, so each read below returns the intent of the tap
		// just made.
		while (nextStarted(app) != null)
			;
		ListView list = rows(activity);
		// Tapping row 1 opens that person's ratings, named by realName.
		list.performItemClick(null, 1, 0);
		Intent ratings = nextStarted(app);
		assertEquals(CommitListActivity.class.getName(), ratings.getComponent().getClassName());
		assertEquals("黄敏", ratings.getStringExtra("realName"));

		// The my-rank line opens the user's own ratings: the id goes in as a Long, hence the
		// serializable read, and the name as 我.
		activity.findViewById(R.id.tv_myrank).performClick();
		Intent mine = nextStarted(app);
		assertEquals(10287400L, mine.getSerializableExtra("userid"));
		assertEquals("我", mine.getStringExtra("realName"));

		View row = list.getAdapter().getView(1, null, list);
		// The head opens a detail screen in another plug-in package, with the key as text.
		row.findViewById(R.id.iv_head).performClick();
		Intent detail = nextStarted(app);
		assertEquals("com.mellatra.plugin.lawyer.DetailActivity", detail.getComponent().getClassName());
		assertEquals("10287308", detail.getStringExtra("PrimaryKey"));

		// The consult area opens a host activity whose id and type extras are ints, and whose
		// title is 咨询 followed by the name.
		row.findViewById(R.id.rl_advisory).performClick();
		Intent consult = nextStarted(app);
		assertEquals("com.mellatra.lawyer.task.AddActivity", consult.getComponent().getClassName());
		assertEquals(10287308, consult.getIntExtra("OwnerLawyerID", 0));
		assertEquals(2, consult.getIntExtra("TypeID", 0));
		assertEquals(2, consult.getIntExtra("orderType", 0));
		assertEquals("咨询黄敏", consult.getStringExtra("Title"));
		assertEquals("黄敏", consult.getStringExtra("realName"));

		// Building the ratings screen from that intent gives a title that names the person.
		CommitListActivity commits = Robolectric.buildActivity(CommitListActivity.class, ratings).setup().get();
		assertEquals("用户对黄敏评价", title(commits));
	}

	@Test
	public void thePastListPagesToTheEndAndOpensAnActivity() throws Exception {
		LingLongDetailActivity activity = openCurrent();
		// Action 0 opens the past-rankings list, whose entry asks the API for kind 2.
		Server.tapAction(activity, 0);
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Config.getApiUrl() + "activity?kind=2", intent.getStringExtra("entry"));
		LingLongListActivity past = Robolectric.buildActivity(LingLongListActivity.class, intent).setup().get();
		View ptr = past.findViewById(R.id.pullToRefreshListView1);
		ListView list = list(ptr);
		// Pages hold 20 rows: the first load gives 20, each pull(ptr, false) loads the next page,
		// and the third page has only 5, giving 45.
		waitUntil(() -> list.getCount() == 20);
		assertEquals("历届玲珑榜", title(past));
		assertEquals("2026年12月玲珑榜", text(list, 0, R.id.tv_title));
		pull(ptr, false);
		waitUntil(() -> list.getCount() == 40);
		// Loaded pages are appended, so row 0 is still the newest ranking and row 20 starts page
		// two.
		assertEquals("2026年12月玲珑榜", text(list, 0, R.id.tv_title));
		assertEquals("2025年4月玲珑榜", text(list, 20, R.id.tv_title));
		pull(ptr, false);
		waitUntil(() -> list.getCount() == 45);
		assertEquals("2023年8月玲珑榜", text(list, 40, R.id.tv_title));

		// Opening row 40 starts a detail screen for that older ranking; its title shows the entry
		// was passed on.
		list.performItemClick(null, 40, 0);
		intent = shadowOf(past).getNextStartedActivityForResult().intent;
		LingLongDetailActivity detail = Robolectric.buildActivity(LingLongDetailActivity.class, intent).setup().get();
		waitUntil(() -> "2023年8月玲珑榜".equals(title(detail)));
		// tapAction with -1 reaches the home action, and the assertion shows that it finishes the
		// screen, as BackAction does.
		Server.tapAction(past, -1);
		assertTrue(past.isFinishing());
	}

	@Test
	public void myOwnRatingsArePagedWithPlainNamesAndStars() throws Exception {
		// The list opens with the user's own id 10287400; the button is pressed only to store that
		// id, and its intent is not used.
		Intent intent = new Intent().putExtra("userid", 10287400L).putExtra("realName", "我");
		pressSecondButton();
		CommitListActivity activity = Robolectric.buildActivity(CommitListActivity.class, intent).setup().get();
		View ptr = activity.findViewById(R.id.pullToRefreshListView1);
		ListView list = list(ptr);
		waitUntil(() -> list.getCount() == 20);
		assertEquals("用户对我评价", title(activity));
		// In the user's own ratings, names and a mobile number show in full.
		assertEquals("钱多多", text(list, 0, R.id.tv_nickName));
		assertEquals("还可以", text(list, 0, R.id.tv_body));
		assertEquals("2026-12-14 11:13:00", text(list, 1, R.id.tv_time));
		assertEquals("13812345678", text(list, 2, R.id.tv_nickName));
		android.widget.ImageView star = list.getAdapter().getView(2, null, list).findViewById(R.id.iv_star);
		// Row 2's rating picks the four-star small icon.
		assertEquals(R.drawable.icon_star_small4, shadowOf(star.getDrawable()).getCreatedFromResId());
		pull(ptr, false);
		// The second page adds 3 rows to the first 20.
		waitUntil(() -> list.getCount() == 23);
	}

	@Test
	public void othersNamesAndPhonesAreMasked() throws Exception {
		// In another person's ratings, nicknames are masked: row 0 shows "-", a mobile number
		// hides its middle four digits as RegExp.hideCellPhone does, and other names keep all but
		// their last character.
		pressSecondButton();
		Intent intent = new Intent().putExtra("userid", 10287305L).putExtra("realName", "陈静");
		CommitListActivity activity = Robolectric.buildActivity(CommitListActivity.class, intent).setup().get();
		ListView list = list(activity.findViewById(R.id.pullToRefreshListView1));
		waitUntil(() -> list.getCount() == 5);
		assertEquals("-", text(list, 0, R.id.tv_nickName));
		assertEquals("138****5678", text(list, 1, R.id.tv_nickName));
		assertEquals("晴*", text(list, 2, R.id.tv_nickName));
		assertEquals("李小*", text(list, 3, R.id.tv_nickName));
		assertEquals("钱多*", text(list, 4, R.id.tv_nickName));
		android.widget.ImageView star = list.getAdapter().getView(4, null, list).findViewById(R.id.iv_star);
		// Row 4 is shown with three small stars.
		assertEquals(R.drawable.icon_star_small3, shadowOf(star.getDrawable()).getCreatedFromResId());
	}
}
