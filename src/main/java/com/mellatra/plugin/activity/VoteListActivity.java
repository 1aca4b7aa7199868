/*
 * Shows a vote ranking for one activity: a header row with the activity details and the user's own
 * rank and tickets, followed by paged candidate rows that can each receive a vote. On creation the
 * entry URL from the intent is hashed to key cached copies of the activity data and of the last
 * item page; these are shown at once, and a delayed network refresh then replaces them. The
 * activity response decides the layout: a maintenance panel, a fixed top-rank list, or a keyword
 * search loaded page by page through pull-to-refresh. The activity id, remaining tickets, ended
 * flag, search keyword and paging counters are shared fields. The responses write them, and the
 * list rows, the vote flow and the refresh listeners read them. Voting asks for confirmation,
 * posts the vote and updates the header and the voted row in place from the reply.
 */
package com.mellatra.plugin.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.markupartist.android.widget.ActionBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ryg.dynamicload.internal.DLIntent;
import com.mellatra.core.Config;
import com.mellatra.core.activity.BasePluginActivity;
import com.mellatra.core.domain.Message;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.service.CacheService;
import com.mellatra.core.service.impl.CacheServiceImpl;
import com.mellatra.core.util.IntentUtils;
import com.mellatra.core.util.JsonUtils;
import com.mellatra.core.util.MD5Utils;
import com.mellatra.core.util.TimeUtils;
import com.mellatra.core.util.ViewUtils;
import com.mellatra.core.widget.Alert;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;

public class VoteListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private static String tag = VoteListActivity.class.getSimpleName();
	private CacheService cache;
	private Adapter adapter;
	/**
	 * Read from the intent but set to true in initView before it is tested, so the intent value
	 * never changes whether the network refresh runs.
	 */
	private boolean nocache;
	/**
	 * True once the activity has ended (status 2). It comes from the intent and is overwritten
	 * whenever header data is bound. It hides search and vote buttons and stops item and note
	 * fetches.
	 */
	private boolean isEnd;
	private String avatarUri;
	private String entry;
	/**
	 * Header data last drawn in the header row; doVote updates its ticket count after a vote. It
	 * stays null until the header row has been drawn.
	 */
	private EData model;
	/**
	 * Taken from the bound activity. getItems and the vote request both send it, so both depend on
	 * header data having been bound first.
	 */
	private long activityid;
	/**
	 * Remaining tickets as last shown in the header, quoted in the vote confirmation.
	 */
	private int mytickets = 0;
	/**
	 * pagecount comes from the last item response and currentPage is the page last requested.
	 * Pull-up loads currentPage + 1 only while it is below pagecount.
	 */
	private int pagecount = 1;
	private int currentPage = 1;
	/**
	 * MD5 of the entry URL, set by setEntry. It makes the cache keys per entry, so different
	 * entries don't share cached data.
	 */
	private String hash;
	private ViewHolder holder;
	private Handler handler = new Handler();
	/**
	 * Keyword of the last item request; a non-empty value hides rank numbers and medals in the
	 * rows.
	 */
	private String searchKeyword = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cache and adapter must exist before initView, which reads the cache and hands the
		// adapter to the list.
		cache = CacheServiceImpl.getInstance(that);
		adapter = new Adapter(that);
		Intent intent = getIntent();
		nocache = IntentUtils.getBoolean(intent, "nocache", false);
		isEnd = IntentUtils.getBoolean(intent, "isend", false);
		setAvatarUri(IntentUtils.getString(intent, "avatarUri"));
		// setEntry also computes hash, which initView needs for its cache keys, so this must run
		// before initView.
		setEntry(IntentUtils.getString(intent, "entry"));
		initView(savedInstanceState);
	}

	private void initView(Bundle savedInstanceState) {
		View view = LayoutInflater.from(that).inflate(R.layout.vote_list_activity, null);
		// ViewHolder wires the adapter, the refresh listener and the click handlers onto the
		// inflated layout.
		holder = new ViewHolder(view);
		searchKeyword = IntentUtils.getString(getIntent(), "keyword");
		adapter.setKeyword(searchKeyword);
		that.setContentView(view);
		// Two cache entries per entry hash: the raw activity response and the raw body of the last
		// item page fetched.
		String data = cache.getData("vote_data_" + hash);
		String baseData = cache.getData("vote_data_base_" + hash);
		// Binding cached activity data may change isEnd and may start an item fetch through
		// DataBind; on any failure baseData is cleared.
		if (!TextUtils.isEmpty(baseData)) {
			try {
				EData model = JsonUtils.fromJson(baseData, EData.class);
				DataBind(model);
			} catch (Exception e) {
				e.printStackTrace();
				baseData = "";
			}
		}
		// Cached rows are restored only for running activities, and isEnd may just have been
		// changed by the cached header.
		if (!isEnd) {
			if (!TextUtils.isEmpty(data))
				try {
					EItems items = JsonUtils.fromJson(data, EItems.class);
					adapter.setData(items.rows);
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		nocache = true;// 不使用缓存
		// With nocache forced to true just above, !nocache is false, so this condition always
		// holds and the delayed refresh is always scheduled.
		if (!(isEnd && !nocache && !TextUtils.isEmpty(baseData))) {
			// After 100 ms the activity data is requested. The note is requested only if isEnd is
			// false when the runnable runs, which can reflect cached header data.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					initEntry();
					if (!isEnd)
						getNote();
				}
			}, 100);
		}
	}

	public String getAvatarUri() {
		return avatarUri;
	}

	public void setAvatarUri(String avatarUri) {
		this.avatarUri = avatarUri;
	}

	/**
	 * Requests the activity data for this user from the entry URL. A successful parse is bound and
	 * the raw body is cached; an error in parsing or binding is printed and skips the cache write.
	 */
	private void initEntry() {
		RequestParams data = new RequestParams();
		data.put("userid", app.getUserid());
		GoTo(new Api("get", getEntry()), data, new ResponseHandler() {
			@Override
			public void onSuccess(Response response, String responseBody) {
				try {
					EData model = JsonUtils.fromJson(responseBody, EData.class);
					DataBind(model);
					cache.insert("vote_data_base_" + hash, responseBody);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Chooses the layout from the activity status: 3 shows the panel, whose tap retries initEntry,
	 * and any other status shows the list. With topranks present, those rows are shown as a fixed
	 * list with pulling disabled; without it, page 1 is fetched for the current keyword.
	 * activityid must be set first because getItems sends it.
	 */
	private void DataBind(EData model) {
		activityid = model.activity.id;
		adapter.setHeadData(model);
		if (model.activity.status == 3) {
			holder.rl_ranking_inprogress.setVisibility(View.VISIBLE);
			holder.pullToRefreshListView1.setVisibility(View.GONE);
		} else {
			holder.rl_ranking_inprogress.setVisibility(View.GONE);
			holder.pullToRefreshListView1.setVisibility(View.VISIBLE);
			if (model.topranks == null)
				getItems(searchKeyword, 1);
			else {
				adapter.setData(model.topranks.rows);
				holder.pullToRefreshListView1.setMode(PullToRefreshBase.Mode.DISABLED);
			}
		}
	}

	/**
	 * Stores the keyword and page before the request so the response handler and pull listeners
	 * see them. Example: pagecount 3 after page 1 enables both pull directions; pull-up then
	 * requests pages 2 and 3, and a further pull-up only ends the refresh animation.
	 */
	private void getItems(String keyword, int page) {
		searchKeyword = keyword;
		adapter.setKeyword(keyword);
		currentPage = page;
		RequestParams data = new RequestParams();
		data.put("userid", app.getUserid());
		data.put("method", "doSearchLawyer");
		data.put("activityid", activityid);
		data.put("keywords", keyword);
		data.put("page", page);
		GoTo(new Api("get", Config.getApiUrl() + "activity"), data, page == 1, new ResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				holder.pullToRefreshListView1.onRefreshComplete();
			}

			@Override
			public void onSuccess(Response response, String responseBody) {
				EItems items = JsonUtils.fromJson(responseBody, EItems.class);
				pagecount = items.pagecount;
				// A single page disables pulling entirely, pull-down refresh included.
				if (pagecount > 1)
					holder.pullToRefreshListView1.setMode(PullToRefreshBase.Mode.BOTH);
				else
					holder.pullToRefreshListView1.setMode(PullToRefreshBase.Mode.DISABLED);
				// Page 1 replaces the rows and adds the header placeholder again; later pages are
				// appended after the existing rows.
				if (currentPage == 1)
					adapter.setData(items.rows);
				else
					adapter.put(items.rows);
				// Every page overwrites the same cache key, so the cache holds whichever page came
				// last, and initView restores it with setData.
				cache.insert("vote_data_" + hash, responseBody);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						holder.pullToRefreshListView1.onRefreshComplete();
					}
				}, 300);
			}
		});
	}

	/**
	 * Row 0 is always the header, drawn from headData, and rows 1 onward are candidates, so a
	 * row's position doubles as its rank.
	 */
	class Adapter extends BaseAdapter {
		List<EItem> list = new ArrayList<EItem>();
		private EData headData;
		public ImageLoader imageLoader = ImageLoader.getInstance();
		private CharSequence keyword = "";
		/**
		 * Position of the header keyword field last touched, or -1. It is used to give the field
		 * focus again after a rebind.
		 */
		private int index = -1;
		private Resources res;

		public Adapter(Context context) {
			this.res = getResources();
		}

		/**
		 * Ignores null data or data without an activity, keeping the previous header. Otherwise it
		 * redraws the rows, sets the title and recomputes isEnd, so status 2 hides voting and
		 * search on the next bind.
		 */
		public void setHeadData(EData data) {
			if (data != null && data.activity != null) {
				this.headData = data;
				notifyDataSetChanged();
				holder.actionBar.setTitle(data.activity.title);
				isEnd = data.activity.status == 2;
			}
		}

		/**
		 * Adds an empty item as the placeholder for row 0. Its UserID is 0, which is how
		 * onItemClick ignores taps on the header.
		 */
		public void initHead() {
			EItem item = new EItem();
			this.list.add(item);
		}

		/**
		 * Always puts the placeholder first and then the new rows, so an empty list still yields
		 * one header row.
		 */
		public void setData(List<EItem> data) {
			this.list.clear();
			initHead();
			this.list.addAll(data);
			notifyDataSetChanged();
		}

		/**
		 * Appends a later page without a placeholder, so it relies on setData having run for page
		 * 1.
		 */
		public void put(List<EItem> data) {
			this.list.addAll(data);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public EItem getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * The adapter reports a single view type, so a recycled view may belong to the other
		 * layout. The holder type kept in the view tag decides whether to rebind it or inflate a
		 * new one.
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			EItem item = getItem(position);
			if (view == null) {
				if (position == 0) {
					view = LayoutInflater.from(that).inflate(R.layout.vote_head_item, null);
					HeadHolder headHolder = new HeadHolder(view);
					headHolder.DataBind(headData, position);
				} else {
					view = LayoutInflater.from(that).inflate(R.layout.vote_item1, null);
					ItemHolder holder = new ItemHolder(view);
					holder.DataBind(item, position);
				}
			} else {
				if (position == 0) {
					if (view.getTag() instanceof HeadHolder) {
						HeadHolder headHolder = (HeadHolder) view.getTag();
						headHolder.DataBind(headData, position);
					} else {
						view = LayoutInflater.from(that).inflate(R.layout.vote_head_item, null);
						HeadHolder headHolder = new HeadHolder(view);
						headHolder.DataBind(headData, position);
					}
				} else {
					if (view.getTag() instanceof ItemHolder) {
						ItemHolder holder = (ItemHolder) view.getTag();
						holder.DataBind(item, position);
					} else {
						view = LayoutInflater.from(that).inflate(R.layout.vote_item1, null);
						ItemHolder holder = new ItemHolder(view);
						holder.DataBind(item, position);
					}
				}
			}
			return view;
		}

		class HeadHolder {
			private TextView tv_descriptions;
			private TextView tv_time;
			private TextView tv_mytickets;
			private TextView tv_myrank;
			private TextView tv_myvote;
			private View ll_myrank;
			private View iv_search;
			private View ll_search;
			private View iv_end;
			private EditText et_keyword;

			public HeadHolder(View v) {
				tv_descriptions = ViewUtils.findViewById(v, R.id.tv_descriptions);
				tv_time = ViewUtils.findViewById(v, R.id.tv_time);
				tv_mytickets = ViewUtils.findViewById(v, R.id.tv_mytickets);
				tv_myrank = ViewUtils.findViewById(v, R.id.tv_myrank);
				tv_myvote = ViewUtils.findViewById(v, R.id.tv_myvote);
				ll_myrank = ViewUtils.findViewById(v, R.id.ll_myrank);
				iv_search = ViewUtils.findViewById(v, R.id.iv_search);
				iv_search.setOnClickListener(VoteListActivity.this);
				ll_search = ViewUtils.findViewById(v, R.id.ll_search);
				iv_end = ViewUtils.findViewById(v, R.id.iv_end);
				et_keyword = ViewUtils.findViewById(v, R.id.et_keyword);
				// Each edit stores the typed text in the adapter. The search button reads it
				// later, so typing alone starts no request.
				et_keyword.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						setKeyword(s);
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {

					}
				});
				// Records which position's field was touched. Returning false leaves the field's
				// normal touch handling in place.
				et_keyword.setOnTouchListener(new View.OnTouchListener() {
					@SuppressLint("ClickableViewAccessibility")
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							index = (Integer) v.getTag();
						}
						return false;
					}
				});
				// The tag lets getView recognise this layout when the view is recycled.
				v.setTag(this);
			}

			/**
			 * Also writes the shared model and mytickets, so the vote dialog and the vote reply
			 * work from the header last drawn.
			 */
			public void DataBind(EData item, int position) {
				model = item;
				tv_descriptions.setText(item.activity.descriptions);
				tv_time.setText(String.format("活动时间：%1$s 至 %2$s", TimeUtils.toString(item.activity.beginDate, "yyyy-MM-dd"),
						TimeUtils.toString(item.activity.endDate, "yyyy-MM-dd")));
				tv_mytickets.setText(Html.fromHtml(String.format("可投<font color=\"#FF8800\">%1$s</font>票", item.mytickets)));
				mytickets = item.mytickets;
				tv_myrank.setText(Html.fromHtml(String.format("我的排名第 <b><font color=\"#ff0000\">%1$s</font></b> 名", item.myrank)));
				tv_myvote.setText(Html.fromHtml(String.format("(当前得票数 <font color=\"#ff8800\">%1$s</font> 票)", item.myvotecount)));
				// A negative rank hides the rank line; zero or more shows it.
				ll_myrank.setVisibility(item.myrank < 0 ? View.GONE : View.VISIBLE);
				// Restoring the kept keyword fires the text watcher with the same text, so the
				// keyword is unchanged. Focus is then cleared and given back only if this field
				// was the one last touched.
				et_keyword.setText(getKeyword());
				et_keyword.setTag(position);
				et_keyword.clearFocus();
				if (index != -1 && index == position)
					et_keyword.requestFocus();
				if (isEnd) {
					ll_search.setVisibility(View.GONE);
					iv_end.setVisibility(View.VISIBLE);
				}
			}
		}

		class ItemHolder {
			private TextView tv_ticket;
			private ImageView iv_head;
			private TextView tv_rank;
			private TextView tv_realName;
			private TextView tv_userid;
			private TextView tv_vote;
			private View btn_vote;
			private TextView tv_org;

			public ItemHolder(View v) {
				tv_ticket = ViewUtils.findViewById(v, R.id.tv_ticket);
				iv_head = ViewUtils.findViewById(v, R.id.iv_head);
				tv_rank = ViewUtils.findViewById(v, R.id.tv_rank);
				tv_realName = ViewUtils.findViewById(v, R.id.tv_realName);
				tv_userid = ViewUtils.findViewById(v, R.id.tv_userid);
				tv_vote = ViewUtils.findViewById(v, R.id.tv_vote);
				btn_vote = ViewUtils.findViewById(v, R.id.btn_vote);
				tv_org = ViewUtils.findViewById(v, R.id.tv_org);
				btn_vote.setOnClickListener(VoteListActivity.this);
				v.setTag(this);
			}

			/**
			 * With no keyword, positions 1 to 3 use the drawables named vote_no1 to vote_no3 when
			 * they exist, or else the number; later positions show the number. With a keyword, no
			 * rank is shown. Example: position 2 with no keyword and an existing vote_no2 gives
			 * empty text with that drawable on top, and position 7 gives the text 7.
			 */
			public void DataBind(EItem item, int position) {
				// Cleared first because a recycled row may carry an earlier row's rank.
				tv_rank.setText("");
				if (position < 4) {
					int resid = res.getIdentifier("vote_no" + position, "drawable", getPackageName());
					Drawable drawable = null;
					if (TextUtils.isEmpty(searchKeyword)) {
						if (resid > 0) {
							tv_rank.setText("");
							drawable = res.getDrawable(resid);
						} else
							tv_rank.setText(String.valueOf(position));
					}
					tv_rank.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
				} else {
					if (TextUtils.isEmpty(searchKeyword))
						tv_rank.setText(String.valueOf(position));
					tv_rank.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				}
				tv_realName.setText(item.FullName);
				// BUserID is shown when positive, otherwise UserID; for example, BUserID 0 and
				// UserID 57 shows (57).
				tv_userid.setText(String.format("(%1$s)", item.BUserID > 0 ? item.BUserID : item.UserID));
				tv_vote.setText(Html.fromHtml(String.format("<font color=\"#ff0000\">%1$s</font> 票", item.totalVoteCount)));
				// An exception from building the URL or starting the load is printed, and the rest
				// of the row is still drawn.
				try {
					imageLoader.displayImage(getAvatarUri(item), iv_head, getHeadOption());
				} catch (Exception e) {
					e.printStackTrace();
				}
				tv_org.setText(item.LawFirmName);
				// The position tag lets onClick find this row's item when voting.
				btn_vote.setTag(position);
				// For an ended activity, the vote button and vote text give way to the ticket
				// count.
				if (isEnd) {
					btn_vote.setVisibility(View.GONE);
					tv_ticket.setVisibility(View.VISIBLE);
					tv_ticket.setText(Html.fromHtml(String.format("<font color=\"#ff0000\">%1$s</font> 票", item.totalVoteCount)));
					tv_vote.setVisibility(View.GONE);
				}
			}
		}

		/**
		 * Keeps the CharSequence as given; getKeyword turns it into a String when it is read.
		 */
		public void setKeyword(CharSequence keyword) {
			this.keyword = keyword;
		}

		public String getKeyword() {
			return keyword.toString();
		}

	}

	class ViewHolder {
		private ActionBar actionBar;
		private View rl_ranking_inprogress;
		private PullToRefreshListView pullToRefreshListView1;
		private View ll_top_tips;
		private TextView tv_top_tips;
		private TextView tv_top_tips_btn;

		public ViewHolder(View v) {
			rl_ranking_inprogress = ViewUtils.findViewById(v, R.id.rl_ranking_inprogress);
			rl_ranking_inprogress.setOnClickListener(VoteListActivity.this);
			actionBar = ViewUtils.findViewById(v, R.id.actionBar1);
			actionBar.setTitle("金榜投票");
			actionBar.setHomeAction(new BasePluginActivity.BackAction(VoteListActivity.this));
			actionBar.addAction(new HistoryAction());
			pullToRefreshListView1 = ViewUtils.findViewById(v, R.id.pullToRefreshListView1);
			pullToRefreshListView1.setEmptyView(v.findViewById(R.id.rl_nodata));
			pullToRefreshListView1.setAdapter(adapter);
			pullToRefreshListView1.setOnItemClickListener(VoteListActivity.this);
			// Pull-down reloads page 1. Pull-up asks for the next page while pagecount is above
			// currentPage; otherwise it only ends the refresh after 500 ms.
			pullToRefreshListView1.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					getItems(searchKeyword, 1);
				}

				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
					Log.d(tag, "pagecount＝" + pagecount + " currentPage=" + currentPage);
					if (pagecount > currentPage) {
						getItems(searchKeyword, currentPage + 1);
					} else
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								pullToRefreshListView1.onRefreshComplete();
							}
						}, 500);
				}
			});
			ll_top_tips = ViewUtils.findViewById(v, R.id.ll_top_tips);
			tv_top_tips = ViewUtils.findViewById(v, R.id.tv_top_tips);
			tv_top_tips_btn = ViewUtils.findViewById(v, R.id.tv_top_tips_btn);
			// Both tip views open the URL kept in their tag, which showTipMsg sets.
			tv_top_tips.setOnClickListener(VoteListActivity.this);
			tv_top_tips_btn.setOnClickListener(VoteListActivity.this);
		}
	}

	/**
	 * Replaces each literal {userid} in the avatar template with the item's UserID; for example, a
	 * template ending in /{userid}.png with UserID 42 ends in /42.png.
	 */
	public String getAvatarUri(EItem item) {
		return getAvatarUri().replaceAll("\\{userid\\}", String.valueOf(item.UserID));
	}

	public String getEntry() {
		return entry;
	}

	/**
	 * The hash made here keys both cache entries, so a different entry reads and writes different
	 * cache slots.
	 */
	public void setEntry(String entry) {
		this.entry = entry;
		hash = MD5Utils.MD5String(entry);
	}

	@Override
	public void onClick(View v) {
		// The search button starts page 1 with the adapter's typed keyword, which getItems then
		// makes the current search keyword. The tip views open a URL only when their tag holds
		// non-empty text.
		switch (v.getId()) {
		case R.id.iv_search:
			getItems(adapter.getKeyword(), 1);
			break;
		case R.id.btn_vote:
			doVote((Integer) v.getTag());
			break;
		case R.id.tv_top_tips:
		case R.id.tv_top_tips_btn:
			if (v.getTag() != null && !TextUtils.isEmpty(v.getTag().toString()))
				doOpenUrl(v.getTag().toString());
			break;
		case R.id.rl_ranking_inprogress:
			initEntry();
			break;
		}

	}

	/**
	 * Finds the row by its tag position and asks for confirmation, quoting the remaining tickets
	 * and the candidate's name. Only the left button sends the vote.
	 */
	private void doVote(final Integer position) {
		final EItem item = adapter.getItem(position);
		if (item != null) {
			alert = Alert.getInstance(that);
			alert.setTitle("投票确认");
			alert.setContent(String.format("您当前剩余可投票数 %1$s 张\n是否确定投给 %2$s ", mytickets, item.FullName));
			alert.setOnClickListener(new Alert.OnClickListener() {
				@Override
				public void onRightClick(Alert sender, View view) {
					sender.dismiss();
				}

				@Override
				public void onLeftClick(Alert sender, View view) {
					sender.dismiss();
					doVote(position, item);
				}
			});
			alert.show();
		}
	}

	/**
	 * Posts a vote for the item's UserID in the current activity. On Code 200, the reply's ticket
	 * balance updates the header and its vote total replaces the row's, and both are redrawn in
	 * place; any other code shows the reply message as an error. The local update needs model,
	 * which is set once the header row has been drawn.
	 */
	private void doVote(Integer position, final EItem item) {
		RequestParams data = new RequestParams();
		data.put("userid", app.getUserid());
		data.put("method", "dovote");
		data.put("activityid", activityid);
		data.put("targetid", item.UserID);
		data.put("originid", 1);
		data.put("descriptions", "");
		GoTo(new Api("post", Config.getApiUrl() + "activity"), data, new ResponseHandler() {
			@Override
			public void onSuccess(Response response, String responseBody) {
				Log.d(tag, responseBody);
				Result result = JsonUtils.fromJson(responseBody, Result.class);
				if (result.Code == 200) {
					showSuccess(result.Message);
					if (model != null) {
						model.mytickets = result.Model.mytickets;
						adapter.setHeadData(model);
						item.totalVoteCount = result.Model.totalVoteCount;
						adapter.notifyDataSetChanged();
					}
				} else
					showError(result.Message);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		EItem e = (EItem) parent.getItemAtPosition(position);
		if (e.UserID != 0) {
			if (that.getPackageName().equals("com.mellatra.lawyer.law")) {
				Intent intent = new Intent();
				intent.setClassName(that.getPackageName(), "com.mellatra.account.LawyerDetailsActivity");
				intent.putExtra("UserID", e.UserID);
				that.startActivity(intent);
			} else {
				Bundle data = new Bundle();
				data.putString("PrimaryKey", String.valueOf(e.UserID));
				app.RunPlugins("com.mellatra.plugin.lawyer", "com.mellatra.plugin.lawyer.DetailActivity", data);
			}
		}
	}

	private void getNote() {
		// Skipped for the com.mellatra.lawyer package and for ended activities. A cached note is shown
		// at once, then the fetched one replaces it and is cached; only messages with a positive
		// id are shown.
		if (!that.getPackageName().equals("com.mellatra.lawyer") && !isEnd) {
			String tmp = cache.getData("vote_note");
			if (!TextUtils.isEmpty(tmp))
				try {
					Message msg = new Message(tmp, 0);
					if (msg.getId() > 0)
						showTipMsg(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			RequestParams data = new RequestParams();
			data.put("method", "getnote");
			data.put("msgtype", 124);
			GoTo(new Api("get", Config.getApi("im")), data, false, new ResponseHandler() {
				@Override
				public void onSuccess(Response response, String responseBody) {
					// The body is cached before it is checked, so any fetched note replaces the
					// cached one even when it has no positive id.
					cache.insert("vote_note", responseBody);
					Message msg = new Message(responseBody, 0);
					if (msg.getId() > 0)
						showTipMsg(msg);
				}
			});
		}
	}

	/**
	 * Shows the tip bar with the message body. url comes from the data's url key, and the right
	 * button takes righttext and opens righturl, or url if righturl is absent. A JSON error stops
	 * at the failing key and keeps what was set before it. Without data, the right button's tag is
	 * not set here. A null message hides the bar.
	 */
	private void showTipMsg(Message msg) {
		if (msg != null) {
			holder.ll_top_tips.setVisibility(View.VISIBLE);
			holder.tv_top_tips.setText(msg.getBody());
			String url = "";
			if (msg.getData() != null) {
				try {
					if (!msg.getData().isNull("url"))
						url = msg.getData().getString("url");
					if (!msg.getData().isNull("righttext"))
						holder.tv_top_tips_btn.setText(msg.getData().getString("righttext"));
					if (!msg.getData().isNull("righturl"))
						holder.tv_top_tips_btn.setTag(msg.getData().getString("righturl"));
					else
						holder.tv_top_tips_btn.setTag(url);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			holder.tv_top_tips.setTag(url);
		} else
			holder.ll_top_tips.setVisibility(View.GONE);
	}

	/**
	 * Activity response; its fields are set only by JsonUtils.fromJson. When topranks is present,
	 * a fixed list replaces the paged search.
	 */
	class EData {
		private Activity activity;
		private int myrank = 0;
		private int mytickets;
		private int myvotecount;
		private RankItems topranks;
	}

	/**
	 * Vote reply: Code 200 means success, and Model carries the new ticket balance and the
	 * candidate's new total.
	 */
	class Result {
		private int Code;
		private String Message;
		private EModel Model;
	}

	class EModel {
		private int mytickets;
		private int totalVoteCount;
	}

	/**
	 * One page of search results, with the total page count.
	 */
	class EItems {
		private int pagecount;
		private List<EItem> rows;
	}

	class RankItems {
		private List<EItem> rows;
	}

	/**
	 * One candidate row. An instance with default fields serves as the header placeholder.
	 */
	class EItem {
		private int UserID;
		private int BUserID;
		private String FullName;
		private String LawFirmName;
		private int totalVoteCount;
	}

	class Activity {
		private long id;
		private String title;
		private String descriptions;
		private Date beginDate;
		private Date endDate;
		private int status;// 活动状态：0=未开始；1=报名中；2=结束；3=维护中
	}

	/**
	 * Action bar button that opens the history list plugin, passing the activity API as its entry
	 * along with the avatar template.
	 */
	public class HistoryAction extends ActionBar.AbstractAction
	{
		public HistoryAction() {
			super(getResid("icon_ranking72", "drawable"));
		}

		@Override
		public void performAction(View view) {
			DLIntent intent = new DLIntent(getPackageName(), HistoryListActivity.class);
			intent.addCategory(DLIntent.CATEGORY_LAUNCHER);
			intent.setFlags(DLIntent.FLAG_ACTIVITY_NEW_TASK | DLIntent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("entry", Config.getApiUrl() + "activity");
			intent.putExtra("avatarUri", Config.getAvatarUri());
			startPluginActivityForResult(intent, 0);
		}
	}
}
