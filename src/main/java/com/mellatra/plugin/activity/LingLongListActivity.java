/*
 * Lists past ranking activities page by page. onCreate reads the endpoint and avatar template from
 * the intent, and 100 ms after the layout is set it requests page 1. Each reply is parsed into
 * Items; page 1 replaces the adapter's rows, later pages append, and pagecount stores the server's
 * page total. Pulling down reloads page 1. Pulling up asks for currentPage + 1 only while pages
 * remain. Tapping a row opens LingLongDetailActivity with an endpoint built from that activity's
 * id.
 */
package com.mellatra.plugin.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.IntentUtils;
import com.mellatra.core.util.JsonUtils;
import com.mellatra.core.util.TimeUtils;
import com.mellatra.core.util.ViewUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LingLongListActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * The log tag is taken from HistoryListActivity's class name, not this class.
	 */
	private static String tag = HistoryListActivity.class.getSimpleName();
	private Adapter adapter;
	private ViewHolder holder;
	/**
	 * Page total from the latest reply, compared with currentPage on pull-up. Example: pagecount 3
	 * with currentPage 1 loads page 2.
	 */
	private int pagecount = 1;
	private int currentPage = 1;
	private Handler handler = new Handler();
	private String entry;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new Adapter(that);
		Intent i = getIntent();
		this.setAvatarUri(IntentUtils.getString(i, "avatarUri"));
		this.setEntry(IntentUtils.getString(i, "entry"));
		initView(savedInstanceState);

	}

	/**
	 * 初始状态
	 */
	private void initView(Bundle savedInstanceState) {
		View v = LayoutInflater.from(that).inflate(
				R.layout.vote_list_activity, null);
		holder = new ViewHolder(v);
		that.setContentView(v);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				getItems(1);
			}
		}, 100L);
	}

	private String avatarUri;

	public String getAvatarUri() {
		return avatarUri;
	}

	public void setAvatarUri(String avatarUri) {
		this.avatarUri = avatarUri;
	}

	/**
	 * 获取活动列表
	 */
	private void getItems(final int page) {
		// Set when the request starts, so a request that never succeeds still leaves currentPage
		// at the requested page.
		currentPage = page;
		RequestParams data = new RequestParams();
		data.put("userid", app.getUserid());
		data.put("page", page);
		// Unlike the detail screen, no row count is sent; the server's page size applies.
		data.put("method", "getItems");
		Api api = new Api("get", getEntry());
		GoTo(api, data, new ResponseHandler() {
			@Override
			public void onSuccess(Response response, String responseBody) {
				Log.d(tag, responseBody);
				try {
					Items items = JsonUtils.fromJson(responseBody, Items.class);
					// The first page replaces the list, later pages are appended; then the
					// server's page count is recorded.
					if (page == 1) {
						adapter.setData(items.rows);
					} else {
						adapter.put(items.rows);
					}
					pagecount = items.pagecount;
					// The refresh indicator is ended on both the success and the error path.
					holder.pullToRefreshListView1.onRefreshComplete();
				} catch (Exception e) {
					e.printStackTrace();
					holder.pullToRefreshListView1.onRefreshComplete();
				}
			}
		});
	}

	public String getEntry() {
		return entry;
	}

	public void setEntry(String entry) {
		this.entry = entry;
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * 打开活动详情
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Activity item = (Activity) parent.getItemAtPosition(position);
		DLIntent i = new DLIntent(this.getPackageName(),
				LingLongDetailActivity.class);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Example: activity id 15 appends "activity?method=getitem2&activityid=15" to the API base
		// URL.
		i.putExtra("entry", Config.getApiUrl() + "activity?method=getitem2&activityid="
				+ item.id);
		i.putExtra("avatarUri", Config.getAvatarUri());
		// True only when status is 2.
		i.putExtra("isend", 2 == item.status);
		startPluginActivityForResult(i, 0);
	}

	/**
	 * 顶部布局
	 * 
	 */
	class ViewHolder {
		private TextView tv_top_tips;
		private ActionBar actionBar;
		private TextView tv_top_tips_btn;
		private PullToRefreshListView pullToRefreshListView1;

		public ViewHolder(View v) {
			actionBar = ViewUtils.findViewById(v, R.id.actionBar1);
			actionBar.setTitle("历届玲珑榜");
			actionBar.setHomeAction(new BasePluginActivity.BackAction(
					LingLongListActivity.this));
			pullToRefreshListView1 = ViewUtils.findViewById(v, R.id.pullToRefreshListView1);
			// rl_nodata is shown in place of the list while the adapter is empty.
			pullToRefreshListView1.setEmptyView(v
					.findViewById(R.id.rl_nodata));
			pullToRefreshListView1.setAdapter(adapter);
			pullToRefreshListView1.setOnItemClickListener(LingLongListActivity.this);
			pullToRefreshListView1
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

						@Override
						public void onPullDownToRefresh(
								PullToRefreshBase<ListView> refreshView) {
							getItems(1);
						}

						@Override
						public void onPullUpToRefresh(
								PullToRefreshBase<ListView> refreshView) {
							Log.d(tag, "pagecount＝" + pagecount + " currentPage="
									+ currentPage);
							// With no pages left, the indicator is dismissed after 500 ms instead
							// of starting a request; for example, pagecount 1 with currentPage 1.
							if (pagecount > currentPage) {
								getItems(currentPage + 1);
							} else {
								handler.postDelayed(new Runnable() {
									public void run() {
										pullToRefreshListView1
												.onRefreshComplete();
									}
								}, 500);
							}
						}

					});
			tv_top_tips = ViewUtils.findViewById(v, R.id.tv_top_tips);
			tv_top_tips_btn = ViewUtils.findViewById(v, R.id.tv_top_tips_btn);
			tv_top_tips.setOnClickListener(LingLongListActivity.this);
			tv_top_tips_btn.setOnClickListener(LingLongListActivity.this);
		}

	}

	/**
	 * One page of the reply: the activities plus the server's total page count.
	 */
	class Items {
		private List<Activity> rows;
		private int pagecount;
	}

	class Adapter extends BaseAdapter {

		public ImageLoader imageLoader = ImageLoader.getInstance();

		public Adapter(Context context) {
		}

		List<Activity> list = new ArrayList<Activity>();

		/**
		 * A null rows list throws here; onSuccess catches it, and the list keeps its old rows.
		 */
		public void setData(List<Activity> data) {
			this.list.clear();
			this.list.addAll(data);
			this.notifyDataSetChanged();
		}

		public void put(List<Activity> data) {
			this.list.addAll(data);
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return this.list.size();
		}

		@Override
		public Activity getItem(int position) {
			return this.list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Activity item = getItem(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(that).inflate(
						R.layout.activity_item, null);
				ItemHolder holder = new ItemHolder(convertView);
				holder.DataBind(item);
			} else {
				ItemHolder holder = (ItemHolder) convertView.getTag();
				holder.DataBind(item);
			}
			return convertView;
		}

		class ItemHolder {
			private TextView tv_intro;
			private TextView tv_title;
			private ImageView iv_righticon;

			public ItemHolder(View v) {
				tv_intro = ViewUtils.findViewById(v, R.id.tv_intro);
				tv_title = ViewUtils.findViewById(v, R.id.tv_title);
				iv_righticon = ViewUtils.findViewById(v, R.id.iv_righticon);
				v.setTag(this);
			}

			public void DataBind(Activity data) {
				tv_title.setText(data.title);
				tv_intro.setText(String.format("活动时间：%1$s 至 %2$s",
				TimeUtils.toString(data.beginDate, "yyyy-MM-dd"),
				TimeUtils.toString(data.endDate, "yyyy-MM-dd")));
				// Status 1, 2 and 3 pick vote_ing, vote_end and vote_count. Any other value,
				// including 0, shows vote_notstart.
				switch(data.status)
				{
				case 1:
					iv_righticon.setImageResource(R.drawable.vote_ing);
					break;
				case 2:
					iv_righticon.setImageResource(R.drawable.vote_end);
					break;
				case 3:
					iv_righticon.setImageResource(R.drawable.vote_count);
					break;
				default:
					iv_righticon.setImageResource(R.drawable.vote_notstart);
					break;
				}
			}
		}
	}
	/**
	 * Row model for one activity. Every mention of Activity in this file means this nested class;
	 * status also drives the row icon and the isend extra.
	 */
	class Activity {
		private String title;
		private Date beginDate;
		private Date endDate;
		private long id;
		private int status;
	}
}
