/*
 * Shows one ranking activity: its header (title, description, date range, tips, the user's own
 * rank) above a list of top entries. onCreate reads an endpoint URL and an avatar URI template
 * from the intent and hashes the URL into a cache key. Shortly after the layout is set, any cached
 * response is bound first and then page 1 is requested. Both the cached JSON and the network reply
 * go through DataBind, which fills the header and passes the rows to the adapter. The search
 * button stores the typed keyword and requests again. A non-empty keyword blanks the rank column
 * and stops the reply from being cached.
 */
package com.mellatra.plugin.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ryg.dynamicload.internal.DLIntent;
import com.mellatra.core.Config;
import com.mellatra.core.activity.BasePluginActivity;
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
import com.mellatra.core.widget.CircleImageView;
import com.mellatra.core.widget.MyListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LingLongDetailActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	private Adapter adapter;
	private ViewHolder holder;
	/**
	 * Created with the activity, so the runnables it posts (the first load and the adapter update)
	 * run on that thread's looper.
	 */
	private Handler handler = new Handler();
	private String entry;
	/**
	 * Empty means ranking mode. Only the search button changes it. It is sent as "keywords" and
	 * also decides whether rank numbers are drawn and whether the reply is cached.
	 */
	private String keyword = "";

	/**
	 * Template in which every "{userid}" is replaced per row by getAvatarUri(EItem).
	 */
	private String avatarUri;

	public String getAvatarUri() {
		return avatarUri;
	}

	public void setAvatarUri(String avatarUri) {
		this.avatarUri = avatarUri;
	}


	public String getEntry() {
		return this.entry;
	}

	/**
	 * MD5 of entry. The cache key is "linglong_" plus this value, so each endpoint has its own
	 * cache slot.
	 */
	private String hash;

	/**
	 * Set entry through this setter so the hash, and with it the cache key, always matches the
	 * current endpoint.
	 */
	public void setEntry(String entry) {
		this.entry = entry;
		this.setHash(MD5Utils.MD5String(entry));
	}

	private CacheService cache;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new Adapter(that);
		// Must exist before initView posts the first load, because loadCache and getItems both use
		// it.
		cache = CacheServiceImpl.getInstance(that);
		Intent i = getIntent();
		this.setAvatarUri(IntentUtils.getString(i, "avatarUri"));
		// Entry and avatar template are set before initView, since the posted load reads the entry
		// and its hash.
		this.setEntry(IntentUtils.getString(i, "entry"));
		initView(savedInstanceState);
	}

	/**
	 * 初始化界面
	 */
	private void initView(Bundle savedInstanceState) {
		View v = LayoutInflater.from(that).inflate(R.layout.linglong_detail,
				null);
		holder = new ViewHolder(v);

		that.setContentView(v);

		// Runs 10 ms after the content view is set. loadCache comes before getItems, so whatever
		// the request binds later replaces the cached content.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadCache();
				getItems(1);
			}
		}, 10);
	}

	/**
	 * 加载缓存
	 */
	private void loadCache() {
		try {
			// 读取缓存
			String tmp = cache.getData("linglong_" + this.getHash());
			// A missing or empty cache entry binds nothing. A parse or bind error is printed and
			// swallowed, and the view waits for the network reply.
			if (!TextUtils.isEmpty(tmp)) {
				showLoading("请稍候...");
				ItemData item = JsonUtils.fromJson(tmp, ItemData.class);
				DataBind(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取排行榜数据
	 */
	private void getItems(int page) {
		// Kind is fixed at 2 and rows at 50. Every call in this class passes page 1, so at most
		// the first 50 entries are requested.
		RequestParams data = new RequestParams();
		data.put("userid", app.getUserid());
		data.put("kind", 2);
		data.put("keywords",keyword);
		data.put("page", page);
		data.put("rows", 50);
		Api api = new Api("get", getEntry());
		GoTo(api, data, true, new ResponseHandler() {
			@Override
			public void onSuccess(Response response, String responseBody) {
				try {
					// If the body fails to parse, the exception lands in the catch below, so
					// nothing is bound or cached.
					ItemData item = JsonUtils.fromJson(responseBody, ItemData.class);
					DataBind(item);
					// Written only after DataBind returns, so a response that fails to parse or
					// bind is never cached; a keyword search's rows are not cached as the ranking.
					if (TextUtils.isEmpty(keyword))
						cache.insert("linglong_" + getHash(), responseBody);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * A null item is ignored. A null activity throws, and both callers catch it; missing topranks
	 * or rows empty the list.
	 */
	private void DataBind(final ItemData item) {

		if (item != null) {
			holder.actionBar.setTitle(item.activity.title);

			holder.tv_intro.setText(Html.fromHtml(item.activity.descriptions));

			// The date line needs both dates. Each is formatted as yyyy-MM-dd; if either is
			// missing, the line is hidden.
			if (item.activity.beginDate != null
					&& item.activity.endDate != null) {

				holder.tv_time.setText(String
						.format("活动时间：%1$s 至 %2$s", TimeUtils.toString(
								item.activity.beginDate, "yyyy-MM-dd"),
								TimeUtils.toString(item.activity.endDate,
										"yyyy-MM-dd")));
				holder.tv_time.setVisibility(View.VISIBLE);
			} else {
				holder.tv_time.setVisibility(View.GONE);
			}
			
			// Empty tips leave the view's previous text in place, for example text already bound
			// from the cache.
			if (!TextUtils.isEmpty(item.activity.tips)) {
				holder.tv_tips.setText(Html.fromHtml(item.activity.tips));
			}

			// The rank is inserted as red bold HTML. The row shows only for myrank > 0, so a rank
			// of 0 hides it.
			holder.tv_myrank.setText(Html.fromHtml(String
					.format("我的排名第 <b><font color=\"#ff0000\">%1$s</font></b> 名 (5星好评：%2$s)",
							item.myrank, item.myratingcount)));
			holder.tv_myrank
					.setVisibility((item.myrank > 0) ? View.VISIBLE : View.GONE);
			// Posted 10 ms later instead of set inline. A null topranks or rows becomes an empty
			// list, because setData's addAll needs a non-null list.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					adapter.setData(item.topranks == null || item.topranks.rows == null
							? new ArrayList<EItem>() : item.topranks.rows);
				}
			}, 10);
		}
	}

	/**
	 * 获取用户头像地址
	 */
	public String getAvatarUri(EItem item) {
		// Example: a template ending in "/{userid}.jpg" with UserID 42 ends in "/42.jpg". A null
		// template throws here, and the caller in ItemHolder.DataBind catches it.
		return getAvatarUri().replaceAll("\\{userid\\}",
				String.valueOf(item.UserID));
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	/**
	 * 顶部布局
	 * 
	 */
	class ViewHolder {
		private TextView tv_intro;
		private MyListView myListView1;
		private TextView tv_myrank;
		private View iv_search;
		private EditText et_keyword;
		private TextView tv_tips;
		private TextView tv_time;
		private TextView tv_title;
		private ActionBar actionBar;

		public ViewHolder(View v) {
			actionBar = ViewUtils.findViewById(v, R.id.actionBar1);
			actionBar.setTitle("玲珑榜");
			actionBar.setHomeAction(new BasePluginActivity.BackAction(
					LingLongDetailActivity.this));
			// Action bar button that opens the list of past ranking activities.
			actionBar.addAction(new HistoryAction());
			tv_intro = ViewUtils.findViewById(v, R.id.tv_intro);
			tv_time = ViewUtils.findViewById(v, R.id.tv_time);
			myListView1 = ViewUtils.findViewById(v, R.id.myListView1);
			// The adapter must already exist; onCreate builds it before calling initView.
			myListView1.setAdapter(adapter);
			myListView1.setOnItemClickListener(LingLongDetailActivity.this);
			tv_myrank = ViewUtils.findViewById(v, R.id.tv_myrank);
			tv_myrank.setOnClickListener(LingLongDetailActivity.this);
			iv_search = ViewUtils.findViewById(v, R.id.iv_search);
			et_keyword = ViewUtils.findViewById(v, R.id.et_keyword);
			iv_search.setOnClickListener(LingLongDetailActivity.this);
			tv_tips = ViewUtils.findViewById(v, R.id.tv_tips);
			tv_title = ViewUtils.findViewById(v, R.id.tv_title);
		}

	}

	/**
	 * Rows of the ranking. A row's position in the list gives its rank number.
	 */
	class Adapter extends BaseAdapter {

		private Resources res;
		public ImageLoader imageLoader = ImageLoader.getInstance();

		public Adapter(Context context) {
			// Resources come from the enclosing activity, not from the context argument.
			res = getResources();
		}

		private List<EItem> list = new ArrayList<EItem>();

		/**
		 * Copies the rows into the adapter's own list. The argument must be non-null.
		 */
		public void setData(List<EItem> data) {
			this.list.clear();
			this.list.addAll(data);
			this.notifyDataSetChanged();
		}

		public void put(EItem item) {
			list.add(item);
		}

		@Override
		public int getCount() {
			return this.list.size();
		}

		@Override
		public EItem getItem(int position) {
			return this.list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every id is 0; onItemClick finds the row by position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			EItem item = getItem(position);
			// A new row view gets an ItemHolder stored as its tag. Recycled views reuse that
			// holder and are rebound to the new position.
			if (convertView == null) {
				convertView = LayoutInflater.from(that).inflate(
						R.layout.linglong_item1, null);
				ItemHolder holder = new ItemHolder(convertView);
				holder.DataBind(item, position);
			} else {
				ItemHolder holder = (ItemHolder) convertView.getTag();
				holder.DataBind(item, position);
			}
			// Only the last row gets linglong_item_bg2. With 50 rows, that is position 49.
			if (position >= this.getCount() - 1) {
				convertView
						.setBackgroundResource(R.drawable.linglong_item_bg2);
			} else {
				convertView.setBackgroundResource(R.drawable.linglong_item_bg);
			}

			return convertView;
		}

		class ItemHolder {
			private TextView tv_ticket;

			private CircleImageView iv_head;
			private TextView tv_rank;
			private TextView tv_realName;
			private TextView tv_userid;
			private TextView tv_org;
			private View v_line;
			private View rl_advisory;

			public ItemHolder(View v) {
				tv_ticket = ViewUtils.findViewById(v, R.id.tv_ticket);
				iv_head = ViewUtils.findViewById(v, R.id.iv_head);
				iv_head.setDefaultBorder();
				// The activity handles head taps, and onClick reads the UserID that DataBind
				// stores as this view's tag.
				iv_head.setOnClickListener(LingLongDetailActivity.this);
				tv_rank = ViewUtils.findViewById(v, R.id.tv_rank);
				tv_realName = ViewUtils.findViewById(v, R.id.tv_realName);
				tv_userid = ViewUtils.findViewById(v, R.id.tv_userid);
				tv_org = ViewUtils.findViewById(v, R.id.tv_org);
				v_line = ViewUtils.findViewById(v, R.id.v_line);
				rl_advisory = ViewUtils.findViewById(v, R.id.rl_advisory);

				// In package com.mellatra.lawyer.law the advisory button is hidden and gets no click
				// listener.
				if (that.getPackageName().equals("com.mellatra.lawyer.law")) {
					rl_advisory.setVisibility(View.GONE);
				} else {
					rl_advisory.setVisibility(View.VISIBLE);
					rl_advisory
							.setOnClickListener(LingLongDetailActivity.this);
				}
				// Tag read back in getView when the view is recycled.
				v.setTag(this);
			}

			public void DataBind(EItem item, int position) {
				Drawable dr = null;
				// In ranking mode the text is position + 1. For the first three positions the
				// drawable mini_ranking_no1 to no3 is looked up; if found, the number is cleared
				// and the icon shown above. Example: position 0 uses mini_ranking_no1. In search
				// mode positions are not ranks, so the text is blank.
				if (TextUtils.isEmpty(keyword)) {
					tv_rank.setText(String.valueOf(position + 1));
					if (position < 3) {
						int resid = res.getIdentifier("mini_ranking_no"
								+ (position + 1), "drawable", getPackageName());
						if (resid > 0) {
							tv_rank.setText("");
							dr = res.getDrawable(resid);
						}
					}
				} else {
					tv_rank.setText("");
				}
				// dr is null whenever no medal applies, which also clears a medal left on a
				// recycled view.
				tv_rank.setCompoundDrawablesWithIntrinsicBounds(null, dr, null,
						null);
				tv_realName.setText(item.FullName);
				// Shows BUserID when positive, otherwise UserID; for example, BUserID 0 with
				// UserID 42 shows "(42)".
				tv_userid.setText(String.format("(%1$s)",
						(item.BUserID > 0) ? item.BUserID : item.UserID));
				tv_ticket.setText(Html.fromHtml(String.format("%1$s",
						item.RatingCount)));
				tv_org.setText(item.LawFirmName);
				// Stored as a Long; onClick casts it back.
				iv_head.setTag(item.UserID);
				if (rl_advisory != null) {
					rl_advisory.setTag(item);
				}

				try {
					imageLoader.displayImage(getAvatarUri(item), iv_head,
							getHeadOption());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The separator line is hidden only below the last row.
				if (position >= Adapter.this.getCount() - 1) {
					v_line.setVisibility(View.GONE);
				} else {
					v_line.setVisibility(View.VISIBLE);
				}

				tv_ticket.setTag(item);

			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		EItem item = (EItem) parent.getItemAtPosition(position);
		// Rows whose UserID is 0 open nothing. Others open CommitListActivity with that user's id
		// and name.
		if (item.UserID != 0) {
			DLIntent intent = new DLIntent(this.getPackageName(),
					CommitListActivity.class);
			intent.putExtra("userid", item.UserID);
			intent.putExtra("realName", item.FullName);
			startPluginActivity(intent);
		}
	}

	/**
	 * One ranked row. UserID drives the avatar, the row tap and the profile tap; BUserID, when
	 * positive, is the number shown instead.
	 */
	class EItem {
		private Long UserID;
		private String FullName;
		private String LawFirmName;
		private int RatingCount;
		private int BUserID;
	}

	class Head {
		private String descriptions = "";
		private String title;
		private Date beginDate;
		private Date endDate;
		private String tips = "";
	}

	class RankItems {
		private List<EItem> rows;
	}

	/**
	 * Root of both the network reply and the cached JSON. myrank is this user's place; topranks
	 * holds the rows.
	 */
	class ItemData {
		private Head activity;
		private RankItems topranks;
		private int myrank;
		private Long myratingcount;
	}

	public class HistoryAction extends ActionBar.AbstractAction {

		public HistoryAction() {
			// The icon is resolved by resource name through getResid.
			super(getResid("icon_ranking72", "drawable"));
		}

		@Override
		public void performAction(View view) {
			// Opens the past-activities list with the kind=2 endpoint and the configured avatar
			// template, clearing activities above it in the task.
			DLIntent i = new DLIntent(getPackageName(),
					LingLongListActivity.class);
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("entry", Config.getApiUrl() + "activity?kind=2");
			i.putExtra("avatarUri", Config.getAvatarUri());
			startPluginActivityForResult(i,0);
		}
	}

	@Override
	public void onClick(View v) {
		Bundle data;
		EItem item;
		switch (v.getId()) {
		case R.id.iv_head:
			data = new Bundle();
			Long UserID = (Long) v.getTag();

			// Inside package com.mellatra.lawyer.law the tap opens the account details activity by
			// class name. Otherwise the lawyer plugin runs, with the id passed as a string
			// PrimaryKey.
			if (that.getPackageName().equals("com.mellatra.lawyer.law")) {
				Intent i = new Intent();
				i.setClassName(that.getPackageName(),
						"com.mellatra.account.LawyerDetailsActivity");
				i.putExtra("UserID", UserID);
				that.startActivity(i);
			} else {
				data.putString("PrimaryKey", String.valueOf(UserID));
				app.RunPlugins("com.mellatra.plugin.lawyer",
						"com.mellatra.plugin.lawyer.DetailActivity", data);
			}

			break;
		case R.id.rl_advisory:
			item = (EItem) v.getTag();
			data = new Bundle();
			// The Long UserID is narrowed to int for the advisory form.
			data.putInt("OwnerLawyerID", item.UserID.intValue());
			data.putInt("TypeID", 2);
			data.putInt("orderType", 2);
			data.putString("Title", String.format("咨询%1$s", item.FullName));
			data.putString("realName", item.FullName);

			app.RunActivity("com.mellatra.lawyer.task.AddActivity", data);

			break;
		case R.id.tv_myrank:
			// The user's own rank row opens the same comment list for the current user, labeled
			// "我".
			DLIntent intent = new DLIntent(this.getPackageName(),
					CommitListActivity.class);
			intent.putExtra("userid", app.getUserid());
			intent.putExtra("realName", "我");
			startPluginActivity(intent);
			break;
		case R.id.iv_search:
			// Clearing the box and searching again restores ranking mode, so rank numbers and
			// caching come back.
			keyword = holder.et_keyword.getText().toString();
			getItems(1);

			break;
		default:
			break;
		}

	}
}
