/*
 * Lists past activities as a pulled, paged list, requesting each page from the URL passed in the
 * entry extra. onCreate stores the entry and avatarUri extras before initView builds the screen
 * and schedules page 1. Pull-down reloads page 1, and pull-up asks for the next page while
 * pagecount exceeds currentPage. Each reply replaces or extends the adapter's rows. Tapping a row
 * opens VoteListActivity as a plugin activity, with a per-activity entry URL built from the row's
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

/**
 * Serves as its own click listener for the two top tips views and as the row click listener of the
 * list.
 */
public class HistoryListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static String tag = HistoryListActivity.class.getSimpleName();

    private Adapter adapter;
    private ViewHolder holder;
    /**
     * Total pages from the last reply; the initial 1 means a pull-up before any reply loads
     * nothing.
     */
    private int pagecount = 1;
    /**
     * Set by getItems when a request is sent, so the pull-up handler asks for the page after the
     * last one requested.
     */
    private int currentPage = 1;
    private Handler handler = new Handler();

    private String avatarUri;
    /**
     * Endpoint URL for list requests, taken from the entry extra; getItems uses it as the Api
     * address.
     */
    private String entry;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before initView because ViewHolder attaches it to the list.
        adapter = new Adapter(that);
        Intent intent = getIntent();
        setAvatarUri(IntentUtils.getString(intent, "avatarUri"));
        setEntry(IntentUtils.getString(intent, "entry"));

        initView(savedInstanceState);
    }

    private void initView(Bundle savedInstanceState) {

        View view = LayoutInflater.from(that).inflate(R.layout.vote_list_activity, null);
        holder = new ViewHolder(view);

        that.setContentView(view);

        // The first page is requested 100 ms later, on a new Handler bound to the current thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getItems(1);
            }
        }, 100);
    }

    public String getAvatarUri() {
        return avatarUri;
    }

    public void setAvatarUri(String avatarUri) {
        this.avatarUri = avatarUri;
    }

    /**
     * page is final, so the callback uses the value this request was sent with; the choice to
     * replace or append depends on this request, not on the currentPage field that a later call
     * may have changed.
     */
    private void getItems(final int page) {
        currentPage = page;
        RequestParams data = new RequestParams();
        // Only the user, the page number and method=getItems are sent; no row count goes with the
        // request.
        data.put("userid", app.getUserid());
        data.put("page", page);
        data.put("method", "getItems");
        Api api = new Api("get", getEntry());
        GoTo(api, data, new ResponseHandler() {
            @Override
            public void onSuccess(Response response, String responseBody) {
                Log.d(tag, responseBody);
                try {
                    // Parse or bind failures go to the catch, which only closes the indicator and
                    // keeps the rows already shown.
                    Items items = JsonUtils.fromJson(responseBody, Items.class);
                    // the first page replaces the list, later pages are appended
                    if (page == 1) {
                        adapter.setData(items.rows);
                    } else {
                        adapter.put(items.rows);
                    }
                    pagecount = items.pagecount;
                    // Here the indicator closes right after binding, with no delay.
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

    /**
     * Finds the action bar, list and top tips views once and wires their listeners; the list
     * receives adapter, so the adapter must exist first.
     */
    class ViewHolder {
        private ActionBar actionBar;
        private TextView tv_top_tips;
        private TextView tv_top_tips_btn;
        private PullToRefreshListView pullToRefreshListView1;

        public ViewHolder(View v) {
            actionBar = ViewUtils.findViewById(v, R.id.actionBar1);
            actionBar.setTitle("历届金榜");
            actionBar.setHomeAction(new BackAction(HistoryListActivity.this));

            pullToRefreshListView1 = ViewUtils.findViewById(v, R.id.pullToRefreshListView1);
            pullToRefreshListView1.setEmptyView(v.findViewById(R.id.rl_nodata));
            pullToRefreshListView1.setAdapter(adapter);
            pullToRefreshListView1.setOnItemClickListener(HistoryListActivity.this);
            pullToRefreshListView1.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                    getItems(1);
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                    Log.d(tag, "pagecount＝" + pagecount + " currentPage=" + currentPage);
                    // Example: after page 2 of 4, a pull-up loads page 3; at page 4 of 4, no
                    // request goes out and the indicator is closed after 500 ms on the shared
                    // handler.
                    if (pagecount > currentPage) {
                        getItems(currentPage + 1);
                    } else {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pullToRefreshListView1.onRefreshComplete();
                            }
                        }, 500);
                    }

                }
            });

            tv_top_tips = ViewUtils.findViewById(v, R.id.tv_top_tips);
            tv_top_tips_btn = ViewUtils.findViewById(v, R.id.tv_top_tips_btn);
            tv_top_tips.setOnClickListener(HistoryListActivity.this);
            tv_top_tips_btn.setOnClickListener(HistoryListActivity.this);
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Activity here is the inner record class, not the Android type; getItemAtPosition returns
        // the adapter's row for the tapped position.
        final Activity item = (Activity) parent.getItemAtPosition(position);
        DLIntent intent = new DLIntent(this.getPackageName(), VoteListActivity.class);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The target screen gets its own entry URL, ending in activityid set to the row's id, and
        // Config's avatar URI rather than this screen's avatarUri field.
        intent.putExtra("entry", Config.getApiUrl() + "activity?method=getitem&activityid=" + item.id);
        intent.putExtra("avatarUri", Config.getAvatarUri());
        // isend is true only for status 2, the same value that shows the vote_end icon in the row.
        intent.putExtra("isend", 2 == item.status);//完结
        startPluginActivityForResult(intent, 0);
    }

    /**
     * Reply shape parsed by JsonUtils.fromJson: the total page count and the rows of one page.
     */
    class Items {
        private int pagecount;

        private List<Activity> rows;
    }

    /**
     * One past activity: id builds the detail URL, the two dates fill the row's period text, and
     * status picks both the row icon and isend.
     */
    class Activity {
        private long id;
        private String title;
        private Date beginDate;
        private Date endDate;
        private int status;
    }

    /**
     * setData replaces the rows for page 1 and put appends later pages; both notify the list to
     * redraw.
     */
    class Adapter extends BaseAdapter {
        List<Activity> list = new ArrayList<Activity>();
        public ImageLoader imageLoader = ImageLoader.getInstance();

        public Adapter(Context context) {
        }

        public void setData(List<Activity> data) {
            list.clear();
            list.addAll(data);
            notifyDataSetChanged();
        }

        public void put(List<Activity> data) {
            list.addAll(data);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Activity getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable id; each position reports 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            final Activity item = getItem(position);
            // New views get an ItemHolder that tags itself onto the view; recycled views take it
            // back from the tag and rebind.
            if (view == null) {
                view = LayoutInflater.from(that).inflate(R.layout.activity_item, null);
                new ItemHolder(view).DataBind(item);
            } else {
                ItemHolder holder = (ItemHolder) view.getTag();
                holder.DataBind(item);
            }

            return view;
        }

        class ItemHolder {
            private ImageView iv_righticon;
            private TextView tv_intro, tv_title;

            public ItemHolder(View v) {
                tv_intro = ViewUtils.findViewById(v, R.id.tv_intro);
                tv_title = ViewUtils.findViewById(v, R.id.tv_title);
                iv_righticon = ViewUtils.findViewById(v, R.id.iv_righticon);
                v.setTag(this);
            }

            public void DataBind(Activity item) {
                tv_title.setText(item.title);
                // Both dates are formatted as yyyy-MM-dd and inserted as the start and end of the
                // period text.
                tv_intro.setText(String.format("活动时间：%1$s 至 %2$s", TimeUtils.toString(item.beginDate, "yyyy-MM-dd"), TimeUtils.toString(item.endDate, "yyyy-MM-dd")));

                // Status 1 shows vote_ing, 2 vote_end and 3 vote_count; any other value, including
                // the int default 0, falls to vote_notstart, so a recycled row never keeps an
                // earlier icon.
                switch (item.status) {
                    case 2:
                        iv_righticon.setImageResource(R.drawable.vote_end);
                        break;
                    case 1:
                        iv_righticon.setImageResource(R.drawable.vote_ing);
                        break;
                    case 3:
                        iv_righticon.setImageResource(R.drawable.vote_count);
                        break;
                    default:
                        iv_righticon.setImageResource(R.drawable.vote_notstart);
                }
            }
        }
    }
}
