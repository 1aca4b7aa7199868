/*
 * Shows a paged list of ratings left for one user, whose id and display name arrive as intent
 * extras. onCreate reads those extras, and initView builds the screen and schedules the first page
 * load. Each pull on the list calls getItems, which requests one page of 20 and hands the parsed
 * reply to DataBind. currentPage and pagecount are shared between the refresh listener, getItems
 * and DataBind, and decide whether a pull-up asks for more. Raters' names are shown in full when
 * the viewed user is the signed-in user and masked otherwise.
 */
package com.mellatra.plugin.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.markupartist.android.widget.ActionBar;
import com.mellatra.core.Config;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.IntentUtils;
import com.mellatra.core.util.JsonUtils;
import com.mellatra.core.util.RegExp;
import com.mellatra.core.util.TimeUtils;
import com.mellatra.core.util.ViewUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommitListActivity extends BaseActivity {
    private String tag = CommitListActivity.class.getSimpleName();

    private Adapter adapter;
    private ViewHolder holder;

    /**
     * Bound to the looper of the thread that constructs the activity; it runs the delayed first
     * load and the closing of the refresh indicator.
     */
    private Handler handler = new Handler();

    /**
     * Id of the user whose ratings are listed; it is sent as ownerlawyerid in each request and
     * compared with the signed-in user to set isSelf.
     */
    private Long userid = 0L;
    private String realName;
    /**
     * True when the list belongs to the signed-in user; it turns off name masking in getName and
     * replaces realName in the title.
     */
    private boolean isSelf = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter must exist before initView, because ViewHolder attaches it to the list while
        // it is being constructed.
        adapter = new Adapter(that);
        userid = IntentUtils.getLong(getIntent(), "userid");
        realName = IntentUtils.getString(getIntent(), "realName");
        isSelf = app.getUserid().equals(userid);
        // A fixed first-person label replaces the passed name when users view their own ratings,
        // so the title refers to the signed-in user.
        if (isSelf) {
            realName = "我";
        }
        // realName and isSelf must already be set here, since ViewHolder formats the title from
        // realName.
        initView(savedInstanceState);
    }

    private void initView(Bundle savedInstanceState) {
        View view = LayoutInflater.from(that).inflate(R.layout.commit_list_activity, null);
        holder = new ViewHolder(view);

        that.setContentView(view);

        // The first page is requested 50 ms after the content view is set, not inside onCreate
        // itself; page 1 makes DataBind replace the list.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getItems(1);
            }
        }, 50);
    }

    /**
     * Looks up the action bar and pull-to-refresh list once and wires their behavior; it reads
     * realName and adapter from the activity, so both must be set first.
     */
    class ViewHolder {
        private ActionBar actionBar;
        private PullToRefreshListView pullToRefreshListView1;

        public ViewHolder(View v) {
            actionBar = ViewUtils.findViewById(v, R.id.actionBar1);
            actionBar.setTitle(String.format("用户对%1$s评价", realName));
            actionBar.setHomeAction(new BackAction(CommitListActivity.this));

            pullToRefreshListView1 = ViewUtils.findViewById(v, R.id.pullToRefreshListView1);
            // BOTH enables pull-down to reload page 1 and pull-up to load the next page.
            pullToRefreshListView1.setMode(PullToRefreshBase.Mode.BOTH);
            pullToRefreshListView1.setEmptyView(v.findViewById(R.id.rl_nodata));
            pullToRefreshListView1.setAdapter(adapter);

            pullToRefreshListView1.setShowBottomIndicator(true);
            pullToRefreshListView1.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                    getItems(1);
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                    // Example: with pagecount 3 and currentPage 2, a pull-up requests page 3; once
                    // currentPage is 3, no request is sent and the indicator is simply closed
                    // after 500 ms.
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
        }
    }

    /**
     * Reply shape filled only by JsonUtils.fromJson in getItems: the total page count and this
     * page's rows.
     */
    class Items {
        private int pagecount;

        private List<Item> rows;
    }

    /**
     * One rating row; the string fields default to empty, and getName's isEmpty checks skip any
     * source that is empty or null and move to the next.
     */
    class Item {
        private String NickName = "";//呢称
        private String RealName = "";//真实姓名
        private Float Rating = 0f;//用户级别：一星、二星....五星
        private String RatingRemark;//评价内容
        private String CellPhone = "";
        private Date ConfirmTime;
    }

    /**
     * Holds the rows shown so far: setData replaces them for page 1 and put appends later pages,
     * each notifying the list to redraw.
     */
    class Adapter extends BaseAdapter {
        private Context context;
        private List<Item> list = new ArrayList<Item>();

        public Adapter(Context context) {
            this.context = context;
        }

        public void setData(List<Item> data) {
            list.clear();
            list.addAll(data);
            notifyDataSetChanged();
        }

        public void put(List<Item> data) {
            list.addAll(data);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Item getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable id; every position reports 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            final Item item = getItem(position);
            // A fresh view gets a new ItemHolder, which stores itself as the view's tag; a
            // recycled view reuses that tag, so the view lookups run only once per view.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.comment_item1, null);
                new ItemHolder(view).DataBind(item);
            } else {
                ItemHolder holder = (ItemHolder) view.getTag();
                holder.DataBind(item);
            }

            return view;
        }

        class ItemHolder {
            private ImageView iv_star;
            private TextView tv_time, tv_nickName, tv_body;

            public ItemHolder(View v) {
                tv_nickName = ViewUtils.findViewById(v, R.id.tv_nickName);
                iv_star = ViewUtils.findViewById(v, R.id.iv_star);
                tv_body = ViewUtils.findViewById(v, R.id.tv_body);
                tv_time = ViewUtils.findViewById(v, R.id.tv_time);
                v.setTag(this);
            }

            public void DataBind(Item item) {
                // A null item leaves the row's views as they were.
                if (item != null) {
                    tv_nickName.setText(getName(item));
                    tv_body.setText(item.RatingRemark);
                    // A missing ConfirmTime shows an empty time instead of reaching TimeUtils.
                    tv_time.setText(item.ConfirmTime == null ? "" : TimeUtils.toString(item.ConfirmTime, "yyyy-MM-dd HH:mm:ss"));
                    // intValue truncates, so a rating of 4.7 shows four stars; values outside 1 to
                    // 5 clear the image, so a recycled row keeps no earlier stars.
                    switch (item.Rating.intValue()) {
                        case 1:
                            iv_star.setImageResource(R.drawable.icon_star_small1);
                            break;
                        case 2:
                            iv_star.setImageResource(R.drawable.icon_star_small2);
                            break;
                        case 3:
                            iv_star.setImageResource(R.drawable.icon_star_small3);
                            break;
                        case 4:
                            iv_star.setImageResource(R.drawable.icon_star_small4);
                            break;
                        case 5:
                            iv_star.setImageResource(R.drawable.icon_star_small5);
                            break;
                        default:
                            iv_star.setImageDrawable(null);
                            break;
                    }
                }

            }
        }
    }

    /**
     * Page most recently requested; getItems sets it before the reply arrives, and DataBind and
     * the pull-up handler read it.
     */
    private int currentPage = 1;
    /**
     * Total pages from the last reply; it starts at 1, so a pull-up before any reply requests
     * nothing.
     */
    private int pagecount = 1;

    private void getItems(int page) {
        // currentPage changes when the request is sent, so DataBind's choice to replace or append
        // follows the latest request.
        currentPage = page;
        RequestParams data = new RequestParams();
        data.put("ownerlawyerid", userid);
        data.put("page", page);
        // Fixed page size of 20 rows; userid below is the signed-in user, distinct from
        // ownerlawyerid above.
        data.put("rows", 20);

        data.put("userid", app.getUserid());

        Api api = new Api("get", Config.getApiUrl() + "task?method=GetTaskRatingItems");
        // The third argument is true only for the first page.
        GoTo(api, data, page == 1, new ResponseHandler() {
            @Override
            public void onSuccess(Response response, String responseBody) {
                Log.d(tag, responseBody);
                try {
                    Items items = JsonUtils.fromJson(responseBody, Items.class);
                    DataBind(items);
                } catch (Exception e) {
                    e.printStackTrace();
                    holder.pullToRefreshListView1.onRefreshComplete();
                }
            }
        });
    }

    /**
     * Applies one parsed page: page 1 replaces the adapter's rows and later pages append.
     * pagecount is then updated for the next pull-up, and the indicator closes 500 ms later.
     */
    private void DataBind(Items items) {
        if (currentPage == 1) {
            adapter.setData(items.rows);
        } else {
            adapter.put(items.rows);
        }

        pagecount = items.pagecount;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                holder.pullToRefreshListView1.onRefreshComplete();
            }
        }, 500);
    }

    /**
     * Picks the first non-empty of RealName, NickName and CellPhone, falling back to "-"; on other
     * users' lists, names are masked with fixName and the phone with fixCellPhone.
     */
    public String getName(Item item) {
        String name = "-";
        if (!TextUtils.isEmpty(item.RealName)) {
            name = isSelf ? item.RealName : fixName(item.RealName);//真实姓名
        } else if (!TextUtils.isEmpty(item.NickName)) {
            name = (isSelf ? item.NickName : fixName(item.NickName));//非真实姓名
        } else if (!TextUtils.isEmpty(item.CellPhone)) {
            name = isSelf ? item.CellPhone : fixCellPhone(item.CellPhone);//手机
        }
        return name;
    }

    public static String fixName(String name) {
        // Empty names and names shorter than two characters are returned unchanged; otherwise only
        // the last character is replaced, so "Alice" becomes "Alic*" and "Al" becomes "A*".
        if (!TextUtils.isEmpty(name) && name.length() >= 2) {
            name = name.substring(0, name.length() - 1) + "*";
        }
        return name;
    }

    /**
     * Delegates the masking of phone numbers to RegExp.hideCellPhone.
     */
    public static String fixCellPhone(String str) {
        return RegExp.hideCellPhone(str);
    }
}
