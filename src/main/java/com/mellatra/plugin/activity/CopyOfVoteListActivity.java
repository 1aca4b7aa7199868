/*
 * Shows a voting leaderboard: a header with the vote event's details and the user's own rank and
 * tickets, then a list of candidates that can be searched and voted for. On start, cached header
 * and list JSON are shown at once, and 100 ms later the header is fetched from the entry URL. When
 * it arrives, activityid is set and the candidate list is requested, and each reply overwrites its
 * cache entry. A vote button opens a confirmation dialog, posts the vote, and on success patches
 * the shared header model and that row's count in place. Tapping a row opens a detail screen.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.markupartist.android.widget.ActionBar;
import com.nostra13.universalimageloader.core.ImageLoader;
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
import com.mellatra.core.util.TimeUtils;
import com.mellatra.core.util.ViewUtils;
import com.mellatra.core.widget.Alert;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Serves as the click listener for the search icon and every row's vote button, and as the list's
 * item listener.
 */
public class CopyOfVoteListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{
    private static String tag = CopyOfVoteListActivity.class.getSimpleName();


    /**
     * Template in which each "{userid}" is replaced per row to build avatar image addresses.
     */
    private String avatarUri;
    private Adapter adapter;
    /**
     * Sent with every list and vote request; stays 0 until a header (cached or fetched) has been
     * parsed.
     */
    private long activityid;
    private CacheService cache;
    private ViewHolder holder;
    /**
     * Full request URL for the header data, taken from the launching intent.
     */
    private String entry;
    /**
     * Copy of the remaining ticket count, kept by ViewHolder.DataBind and shown in the vote
     * dialog; 0 until a header is bound.
     */
    private	int mytickets=0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cache = CacheServiceImpl.getInstance(that);
        // The adapter must exist before initView, because the ViewHolder constructor attaches it
        // to the list view.
        adapter = new Adapter(that);
        Intent intent = getIntent();
        setAvatarUri(IntentUtils.getString(intent, "avatarUri"));
        setEntry(IntentUtils.getString(intent, "entry"));
        initView(savedInstanceState);
    }

    private void initView(Bundle savedInstanceState) {
        View view = LayoutInflater.from(that).inflate(R.layout.vote_list_activity, null);
        holder = new ViewHolder(view);
        // Filled before the first fetch, so the initial list request already uses any keyword
        // passed in by the caller.
        holder.et_keyword.setText(IntentUtils.getString(getIntent(), "keyword"));

        that.setContentView(view);
        // The handler is created on the main thread here, so initEntry runs there; the cached data
        // below is bound synchronously first and stays visible until the replies arrive.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                initEntry();
            }
        }, 100);

        // Show cached data until the fresh response arrives
        String tmp = cache.getData("vote_data");
        if(!TextUtils.isEmpty(tmp)){
            try{
                EItems items = JsonUtils.fromJson(tmp, EItems.class);
                adapter.setData(items.rows);
            }catch(Exception e){
                e.printStackTrace();
            }

        }

        tmp = cache.getData("vote_data_base");
        if(!TextUtils.isEmpty(tmp)){
            try{
                EData model = JsonUtils.fromJson(tmp, EData.class);
                // Restoring activityid from the cache lets a search made before the network reply
                // still carry the event id.
                activityid = model.activity.id;
                holder.DataBind(model);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    public String getAvatarUri() {
        return avatarUri;
    }
    public void setAvatarUri(String avatarUri) {
        this.avatarUri = avatarUri;
    }


    private void initEntry() {
        RequestParams data = new RequestParams();

        data.put("userid", app.getUserid());

        // getEntry() is used as the whole URL, so the caller decides which endpoint supplies the
        // header.
        GoTo(new Api("get", getEntry()), data, new ResponseHandler() {

            @Override
            public void onSuccess(Response response, String responseBody) {
                Log.d(tag, responseBody);
                try{
                    EData model = JsonUtils.fromJson(responseBody, EData.class);
                    activityid = model.activity.id;

                    holder.DataBind(model);
                    // The list is requested only after activityid is set from this reply; if
                    // parsing or binding throws, neither the list request nor the cache write
                    // happens.
                    getItems(holder.getKeyword(), 1);
                    cache.insert("vote_data_base", responseBody);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

        });

    }


    /**
     * Requests the first 50 matches for the keyword; setData replaces the whole list, so each call
     * shows one page only.
     */
    private void getItems(String keyword, int page) {
        RequestParams data = new RequestParams();
        data.put("userid", app.getUserid());
        data.put("method", "doSearchLawyer");
        data.put("activityid", activityid);
        data.put("keywords", keyword);
        data.put("page", page);
        data.put("rows", 50);
        GoTo(new Api("get", Config.getApiUrl() + "activity"), data, false, new ResponseHandler() {

            @Override
            public void onSuccess(Response response, String responseBody) {
                EItems items= JsonUtils.fromJson(responseBody, EItems.class);
                adapter.setData(items.rows);
                // Cached only after the list is bound, so the next launch starts from the last
                // list shown.
                cache.insert("vote_data", responseBody);
            }

        });
    }


    // Fills the {userid} placeholder of the avatar URI template
    public String getAvatarUri(EItem item) {
        // replaceAll treats the pattern as a regex, hence the escaped braces; every occurrence is
        // replaced, e.g. "img/{userid}.png" with UserID 42 gives "img/42.png". Throws if no
        // avatarUri extra was supplied.
        return getAvatarUri().replaceAll("\\{userid\\}", String.valueOf(item.UserID));
    }






    /**
     * Header payload; a negative myrank hides the user's rank row.
     */
    class EData{
        private int myrank;
        private int mytickets;
        private int myvotecount;
        private Activity activity;
    }


    /**
     * Payload of a vote reply: the user's remaining tickets and the target's new total.
     */
    class EModel{
        private int mytickets;
        private int totalVoteCount;
    }


    /**
     * Vote reply envelope; Code 200 is the only value treated as success.
     */
    class Result{
        private int Code;
        private String Message;
        private EModel Model;

    }

    class Activity{
        private long id;
        private String title;
        private String descriptions;
        private Date beginDate;
        private Date endDate;
    }


    class EItems{
        private List<EItem> rows;
    }

    /**
     * BUserID, when positive, is shown in place of UserID as the visible id.
     */
    class EItem{
        private int UserID;
        private String FullName;
        private int BUserID;
        private int totalVoteCount;
    }

    public String getEntry() {
        return entry;
    }

    public void setEntry(String entry) {
        this.entry = entry;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.iv_search:
                // The check uses the raw text, so a keyword of only spaces passes; an empty one
                // shows a prompt and focuses the field.
                if(TextUtils.isEmpty(holder.getKeyword())){
                    showError("请输入关键词");
                    holder.et_keyword.requestFocus();
                    break;
                }

                getItems(holder.getKeyword(), 1);
                break;
            case R.id.btn_vote:
                // The tag is the row position set in ItemHolder.DataBind, boxed as an Integer.
                doVote((Integer)v.getTag());
                break;
        }
    }


    /**
     * Asks for confirmation first; the request is sent only from the dialog's left button.
     */
    private void doVote(Integer position) {
        final EItem item = adapter.getItem(position);
        if(item != null){
            alert = Alert.getInstance(that);
            alert.setTitle("投票确认");
            // With mytickets 3 and name "Li", the message says 3 tickets remain and asks whether
            // to vote for Li.
            alert.setContent(String.format("您当前剩余可投票数 %1$s 张\n是否确定投给 %2$s ", mytickets, item.FullName));
            alert.setOnClickListener(new Alert.OnClickListener() {

                @Override
                public void onRightClick(Alert sender, View v) {
                    // The right button only closes the dialog.
                    sender.dismiss();
                }

                @Override
                public void onLeftClick(Alert sender, View v) {
                    sender.dismiss();

                    doVote(position, item);
                }
            });
            alert.show();
        }
    }

    /**
     * Sends one vote for the item's UserID; position is unused by the request.
     */
    private void doVote(final Integer position, final EItem item) {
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

                if(result.Code == 200)
                {
                    showSuccess(result.Message);
                    // model is set only by ViewHolder.DataBind; if no header was ever bound, a
                    // successful vote leaves the screen unchanged.
                    if(model != null){
                        model.mytickets = result.Model.mytickets;
                        holder.DataBind(model);
                        // The total is written into the list's own item object, so the row
                        // refreshes without a new request; rows are not re-sorted.
                        item.totalVoteCount = result.Model.totalVoteCount;
                        adapter.notifyDataSetChanged();
                    }
                }else{
                    showError(result.Message);
                }
            }

        });
    }
    /**
     * Last header bound, shared by the header view and the vote success handler.
     */
    private EData model;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        EItem item = (EItem) parent.getItemAtPosition(position);

        // Inside that one package, the detail screen is opened by class name; everywhere else it
        // is launched as a plugin with the id passed as a string.
        if(that.getPackageName().equals("com.mellatra.lawyer.law")){
            Intent intent = new Intent();
            intent.setClassName(that.getPackageName(), "com.mellatra.account.LawyerDetailsActivity");
            intent.putExtra("UserID", item.UserID);
            that.startActivity(intent);
        }else{
            Bundle data = new Bundle();
            data.putString("PrimaryKey", String.valueOf(item.UserID));

            app.RunPlugins("com.mellatra.plugin.lawyer", "com.mellatra.plugin.lawyer.DetailActivity", data);

        }
    }

    class Adapter extends BaseAdapter{

        /**
         * The context argument is not used.
         */
        public Adapter(Context context){
        }

        List<EItem> list = new ArrayList<EItem>();
        public ImageLoader imageLoader = ImageLoader.getInstance();
        /**
         * Clears and refills the list, so the caller's list is copied rather than kept.
         */
        public void setData(List<EItem> data) {
            list.clear();
            list.addAll(data);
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
            // Ids are not meaningful; rows are identified by position.
            return 0;
        }
        /**
         * Initialised when the adapter is built in onCreate, after super.onCreate has run.
         */
        private Resources res = getResources();
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EItem item = getItem(position);
            // A new row's ItemHolder stores itself as the view's tag, and recycled rows read it
            // back.
            if(convertView == null){
                convertView = LayoutInflater.from(that).inflate(R.layout.vote_item1, null);
                ItemHolder holder = new ItemHolder(convertView);
                holder.DataBind(item, position);
            }else{
                ItemHolder holder = (ItemHolder) convertView.getTag();
                holder.DataBind(item, position);
            }
            return convertView;
        }
        class ItemHolder{
            private TextView tv_realName;
            private TextView tv_userid;
            private TextView tv_rank;
            private TextView tv_vote;
            private ImageView iv_head;
            private View btn_vote;

            public ItemHolder(View v){
                iv_head = ViewUtils.findViewById(v, R.id.iv_head);
                tv_rank = ViewUtils.findViewById(v, R.id.tv_rank);
                tv_realName = ViewUtils.findViewById(v, R.id.tv_realName);
                tv_userid = ViewUtils.findViewById(v, R.id.tv_userid);
                tv_vote = ViewUtils.findViewById(v, R.id.tv_vote);
                btn_vote = ViewUtils.findViewById(v, R.id.btn_vote);
                btn_vote.setOnClickListener(CopyOfVoteListActivity.this);

                v.setTag(this);
            }

            /**
             * Rank is shown only when no keyword is set, since filtered positions are not ranks.
             * Position 0 looks up "vote_no1"; if that drawable exists it replaces the text,
             * otherwise "1" is shown.
             */
            public void DataBind(EItem item, int position) {

                tv_rank.setText("");

                // The first three places show a medal drawable when no keyword filter is active
                if(position<3){
                    // getIdentifier returns 0 when no such drawable exists, which selects the text
                    // fallback.
                    int resid = res.getIdentifier("vote_no"+(position+1), "drawable", getPackageName());
                    Drawable drawable = null;
                    if(TextUtils.isEmpty(holder.getKeyword())){
                        if(resid>0){
                            tv_rank.setText("");
                            drawable = res.getDrawable(resid);
                        }else{
                            tv_rank.setText(String.valueOf(position+1));
                        }
                    }

                    // A null drawable here clears any medal left on a recycled row when a keyword
                    // is active.
                    tv_rank.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                }else{
                    // Rows from 4 on never show a medal; the drawable is cleared for recycled
                    // views.
                    if(TextUtils.isEmpty(holder.getKeyword())) tv_rank.setText(String.valueOf(position+1));
                    tv_rank.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }


                tv_realName.setText(item.FullName);
                // With BUserID 0 and UserID 42 this shows "(42)".
                tv_userid.setText(String.format("(%1$s)", item.BUserID > 0 ? item.BUserID : item.UserID));
                tv_vote.setText(Html.fromHtml(String.format("<font color=\"#ff0000\">%1$s</font> 票", item.totalVoteCount)));

                // Any exception from building the avatar address or loading the image is logged,
                // leaving the row's image as it was.
                try{
                    imageLoader.displayImage(getAvatarUri(item), iv_head, getHeadOption());
                }catch(Exception e){
                    e.printStackTrace();
                }
                // Refreshed on every bind, so a recycled button always reports its current row.
                btn_vote.setTag(position);
            }
        }
    }

    /**
     * Binds the header views and wires the list, search icon and row clicks to the activity.
     */
    class ViewHolder {
        private ActionBar actionBar;
        private TextView tv_descriptions;
        private TextView tv_time;
        private TextView tv_mytickets;
        private PullToRefreshListView pullToRefreshListView1;
        private TextView tv_myrank;
        private TextView tv_myvote;
        private View ll_myrank;
        private View iv_search;
        private EditText et_keyword;
        public ViewHolder(View v){

            actionBar = ViewUtils.findViewById(v, R.id.actionBar1);
            actionBar.setTitle("金榜投票");
            actionBar.setHomeAction(new BasePluginActivity.BackAction(CopyOfVoteListActivity.this));
            tv_descriptions = ViewUtils.findViewById(v, R.id.tv_descriptions);
            tv_time = ViewUtils.findViewById(v, R.id.tv_time);
            tv_mytickets = ViewUtils.findViewById(v, R.id.tv_mytickets);
            pullToRefreshListView1 = ViewUtils.findViewById(v, R.id.pullToRefreshListView1);
            pullToRefreshListView1.setEmptyView(v.findViewById(R.id.rl_nodata));
            // Depends on the activity's adapter already being created.
            pullToRefreshListView1.setAdapter(adapter);
            pullToRefreshListView1.setOnItemClickListener(CopyOfVoteListActivity.this);
            tv_myrank = ViewUtils.findViewById(v, R.id.tv_myrank);
            tv_myvote = ViewUtils.findViewById(v, R.id.tv_myvote);
            ll_myrank = ViewUtils.findViewById(v, R.id.ll_myrank);

            iv_search = ViewUtils.findViewById(v, R.id.iv_search);
            iv_search.setOnClickListener(CopyOfVoteListActivity.this);
            et_keyword = ViewUtils.findViewById(v, R.id.et_keyword);

        }

        /**
         * Besides updating the views, it records the model and the ticket count that the vote
         * dialog and vote reply rely on.
         */
        public void DataBind(EData item) {
            model = item;
            actionBar.setTitle(item.activity.title);
            tv_descriptions.setText(item.activity.descriptions);
            tv_time.setText(String.format("活动时间：%1$s 至 %2$s", TimeUtils.toString(item.activity.beginDate, "yyyy-MM-dd"), TimeUtils.toString(item.activity.endDate, "yyyy-MM-dd")));

            // The count is wrapped in a font tag, so Html.fromHtml renders it in colour.
            tv_mytickets.setText(Html.fromHtml(String.format("可投<font color=\"#FF8800\">%1$s</font>票", item.mytickets)));
            mytickets = item.mytickets;

            tv_myrank.setText(Html.fromHtml(String.format("我的排名第 <b><font color=\"#ff0000\">%1$s</font></b> 名", item.myrank)));
            tv_myvote.setText(Html.fromHtml((String.format("(当前票数 <font color=\"#ff8800\">%1$s</font> 张)", item.myvotecount))));

            // The rank row is hidden only for negative ranks; 0 is still shown.
            ll_myrank.setVisibility(item.myrank < 0 ? View.GONE : View.VISIBLE);
        }

        public String getKeyword() {
            // Returned untrimmed; the search check and the row rank logic both test this raw text.
            return et_keyword.getText().toString();
        }

    }
}
