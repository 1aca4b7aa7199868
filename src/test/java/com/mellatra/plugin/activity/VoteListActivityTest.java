/*
 * Tests VoteListActivity and HistoryListActivity against a fresh server process for each test,
 * opening screens with the intents the app itself starts. Rows are read by binding the adapter,
 * and row 0 of the vote list is the activity header. Replies are awaited by running the main
 * looper until the views show them.
 */
package com.mellatra.plugin.activity;

import static com.mellatra.plugin.activity.Server.list;
import static com.mellatra.plugin.activity.Server.pull;
import static com.mellatra.plugin.activity.Server.text;
import static com.mellatra.plugin.activity.Server.title;
import static com.mellatra.plugin.activity.Server.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VoteListActivityTest {

	/**
	 * Restarts the server around every test. Votes and spent tickets, which it counts only in
	 * memory, therefore start over, and one test's vote cannot change another test's ticket count.
	 */
	@Rule
	public final Server server = new Server();

	/** Opens the vote list as MainActivity's first button does, and waits for its rows. */
	private static VoteListActivity openCurrent() throws InterruptedException {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.button1).performClick();
		// The button only records a start for result under Robolectric, so its intent is opened
		// here by hand.
		return open(shadowOf(main).getNextStartedActivityForResult().intent);
	}

	private static VoteListActivity open(Intent intent) throws InterruptedException {
		VoteListActivity activity = Robolectric.buildActivity(VoteListActivity.class, intent).setup().get();
		// Waits until either the rows arrive or the panel for an activity being counted shows,
		// since that panel keeps the list hidden.
		waitUntil(() -> rows(activity).getCount() > 1 || activity.findViewById(R.id.rl_ranking_inprogress).getVisibility() == View.VISIBLE);
		return activity;
	}

	private static ListView rows(VoteListActivity activity) {
		return list(activity.findViewById(R.id.pullToRefreshListView1));
	}

	@Test
	public void showsTheCurrentActivityAndPagesItsCandidates() throws Exception {
		VoteListActivity activity = openCurrent();
		ListView list = rows(activity);
		assertEquals("2026年度金榜律师评选", title(activity));
		assertEquals("每位用户每期可投5票，可重复投给同一位律师", text(list, 0, R.id.tv_descriptions));
		assertEquals("活动时间：2026-12-01 至 2026-12-31", text(list, 0, R.id.tv_time));
		assertEquals("可投5票", text(list, 0, R.id.tv_mytickets));
		assertEquals("我的排名第 15 名", text(list, 0, R.id.tv_myrank));
		assertEquals("(当前得票数 40 票)", text(list, 0, R.id.tv_myvote));
		// The header plus a first page of 20 candidates.
		assertEquals(21, list.getCount());
		View first = list.getAdapter().getView(1, null, list);
		// Index 1 is the top drawable: row 1 has one above its rank, while row 4 shows the plain
		// number.
		assertNotNull(((TextView) first.findViewById(R.id.tv_rank)).getCompoundDrawables()[1]);
		assertEquals("4", text(list, 4, R.id.tv_rank));

		View ptr = activity.findViewById(R.id.pullToRefreshListView1);
		pull(ptr, false);
		// A pull from the end adds the next page of 6 rows: 21 + 6 = 27.
		waitUntil(() -> list.getCount() == 27);
		pull(ptr, false); // the last page: nothing more is asked for
		// There is no reply to await, so the looper is run for a while and the count must stay 27.
		Server.settle();
		assertEquals(27, list.getCount());
		pull(ptr, true);
		// A pull from the top reloads page one and replaces the rows, so the count drops back to
		// 21.
		waitUntil(() -> list.getCount() == 21);
	}

	@Test
	public void searchListsMatchingCandidatesWithoutRanks() throws Exception {
		VoteListActivity activity = openCurrent();
		ListView list = rows(activity);
		// Row 0 is bound twice, once for the text and once for the tap, so this relies on each
		// binding of the header giving back the same keyword state.
		EditText keyword = list.getAdapter().getView(0, null, list).findViewById(R.id.et_keyword);
		keyword.setText("张");
		list.getAdapter().getView(0, null, list).findViewById(R.id.iv_search).performClick();
		// The header and the two candidates that match 张.
		waitUntil(() -> list.getCount() == 3);
		assertEquals("张明", text(list, 1, R.id.tv_realName));
		assertEquals("张强", text(list, 2, R.id.tv_realName));
		// Search rows carry no rank: the text is empty and there is no drawable above it.
		assertEquals("", text(list, 1, R.id.tv_rank));
		assertNull(((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_rank)).getCompoundDrawables()[1]);
	}

	@Test
	public void aConfirmedVoteSpendsATicketAndCountsForTheCandidate() throws Exception {
		VoteListActivity activity = openCurrent();
		ListView list = rows(activity);
		// The count shows as "N 票" and is parsed here to check the increase later.
		int before = Integer.parseInt(text(list, 2, R.id.tv_vote).replace(" 票", ""));
		String name = text(list, 2, R.id.tv_realName);

		list.getAdapter().getView(2, null, list).findViewById(R.id.btn_vote).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您当前剩余可投票数 5 张\n是否确定投给 " + name + " ", shadowOf(dialog).getMessage().toString());
		// Declining sends nothing, so after settling the five tickets remain.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Server.settle();
		assertEquals("可投5票", text(list, 0, R.id.tv_mytickets));

		list.getAdapter().getView(2, null, list).findViewById(R.id.btn_vote).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The ticket count changes only with the server's reply: 5 tickets less the one now used
		// gives 4.
		waitUntil(() -> "可投4票".equals(text(list, 0, R.id.tv_mytickets)));
		assertEquals("投票成功", ShadowToast.getTextOfLatestToast());
		assertEquals((before + 1) + " 票", text(list, 2, R.id.tv_vote));
	}

	@Test
	public void aVoteWithNoTicketLeftShowsTheRefusal() throws Exception {
		VoteListActivity activity = openCurrent();
		((BaseApplication) activity.getApplication()).setUserid(10287401L);
		activity = open(activity.getIntent());
		ListView list = rows(activity);
		// Waited for rather than asserted, because a reopened list can first show the cached
		// reply.
		waitUntil(() -> "可投0票".equals(text(list, 0, R.id.tv_mytickets)));
		String votes = text(list, 1, R.id.tv_vote);
		list.getAdapter().getView(1, null, list).findViewById(R.id.btn_vote).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// With no ticket left, the server answers Code 402 with this message and changes no count.
		waitUntil(() -> "您的票已用完".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(votes, text(list, 1, R.id.tv_vote));
		assertEquals("可投0票", text(list, 0, R.id.tv_mytickets));
	}

	@Test
	public void theNoteShowsAndItsLinksOpen() throws Exception {
		VoteListActivity activity = openCurrent();
		// The note bar shows only after its own reply, separate from the rows.
		waitUntil(() -> activity.findViewById(R.id.ll_top_tips).getVisibility() == View.VISIBLE);
		TextView tips = activity.findViewById(R.id.tv_top_tips);
		TextView button = activity.findViewById(R.id.tv_top_tips_btn);
		assertEquals("2026年度金榜评选进行中，每天都可以投票", tips.getText().toString());
		assertEquals("规则", button.getText().toString());
		tips.performClick();
		assertEquals("http://sandbox.app.example/notice/9.html", shadowOf(activity).getNextStartedActivity().getDataString());
		button.performClick();
		assertEquals("http://sandbox.app.example/notice/rules.html", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void aSecondOpeningShowsTheCacheBeforeTheReply() throws Exception {
		// This first opening leaves the reply cached; the asserts below run right after setup with
		// no wait, so they see the cache.
		Intent intent = openCurrent().getIntent();
		VoteListActivity again = Robolectric.buildActivity(VoteListActivity.class, intent).setup().get();
		ListView list = rows(again);
		assertEquals("2026年度金榜律师评选", title(again));
		assertEquals(21, list.getCount());
		assertEquals("可投5票", text(list, 0, R.id.tv_mytickets));
	}

	@Test
	public void anActivityBeingCountedShowsThePanelAndATapAsksAgain() throws Exception {
		// Built by hand to open activity 1021 by its id with getitem rather than the current
		// activity.
		Intent intent = new Intent().putExtra("entry", Config.getApiUrl() + "activity?method=getitem&activityid=1021")
				.putExtra("avatarUri", Config.getAvatarUri());
		VoteListActivity activity = open(intent);
		View panel = activity.findViewById(R.id.rl_ranking_inprogress);
		assertEquals(View.GONE, activity.findViewById(R.id.pullToRefreshListView1).getVisibility());
		assertEquals("2026年秋季金榜", title(activity));
		// Hidden by hand so that only the tap's new request can make the wait succeed.
		panel.setVisibility(View.GONE);
		panel.performClick();
		waitUntil(() -> panel.getVisibility() == View.VISIBLE);
	}

	@Test
	public void rowsOpenTheLawyerDetailAndTheHeaderNothing() throws Exception {
		VoteListActivity activity = openCurrent();
		ListView list = rows(activity);
		// Drains the starts made while opening, so the next null check sees only what the header
		// tap started.
		while (shadowOf(activity.getApplication()).getNextStartedActivity() != null)
			;
		list.performItemClick(null, 0, 0);
		assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
		list.performItemClick(null, 1, 0);
		Intent detail = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals("com.mellatra.plugin.lawyer.DetailActivity", detail.getComponent().getClassName());
		// The candidate's user id, passed as a string.
		assertEquals("10287306", detail.getStringExtra("PrimaryKey"));
	}

	@Test
	public void theHistoryListsPastActivitiesAndOpensAnEndedOne() throws Exception {
		VoteListActivity activity = openCurrent();
		// Action 0 of the bar opens the history for result.
		Server.tapAction(activity, 0);
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		HistoryListActivity history = Robolectric.buildActivity(HistoryListActivity.class, intent).setup().get();
		View ptr = history.findViewById(R.id.pullToRefreshListView1);
		ListView list = list(ptr);
		// The history has no header row, so a first page of 20 activities gives 20.
		waitUntil(() -> list.getCount() == 20);
		assertEquals("历届金榜", title(history));
		assertEquals("2027年春季金榜", text(list, 0, R.id.tv_title));
		assertEquals("活动时间：2027-01-10 至 2027-03-31", text(list, 0, R.id.tv_intro));
		pull(ptr, false);
		// The second page adds 3.
		waitUntil(() -> list.getCount() == 23);

		list.performItemClick(null, 3, 0); // 2026年第2季度金榜, ended
		intent = shadowOf(history).getNextStartedActivityForResult().intent;
		assertTrue(intent.getBooleanExtra("isend", false));
		VoteListActivity ended = open(intent);
		ListView rows = rows(ended);
		assertEquals("2026年第2季度金榜", title(ended));
		// The header and five candidates, all on one page.
		assertEquals(6, rows.getCount());
		View head = rows.getAdapter().getView(0, null, rows);
		// An ended activity hides the search and shows its end mark.
		assertEquals(View.GONE, head.findViewById(R.id.ll_search).getVisibility());
		assertEquals(View.VISIBLE, head.findViewById(R.id.iv_end).getVisibility());
		View row = rows.getAdapter().getView(1, null, rows);
		// Rows of an ended activity show tv_ticket in place of the vote button.
		assertEquals(View.GONE, row.findViewById(R.id.btn_vote).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.tv_ticket).getVisibility());
		// Lets any note request finish, then checks that the note bar stays hidden for the ended
		// activity.
		Server.settle();
		assertEquals(View.GONE, ended.findViewById(R.id.ll_top_tips).getVisibility());
	}

	@Test
	public void theHomeButtonClosesTheScreen() throws Exception {
		VoteListActivity activity = openCurrent();
		Server.tapAction(activity, -1);
		// The test checks that the screen was asked to finish, not that it was torn down.
		assertTrue(activity.isFinishing());
		assertFalse(activity.isDestroyed());
	}
}
