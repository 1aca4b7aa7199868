/*
 * Shows a ranking list read from a bundled JSON asset and opens whatever an entry points to when
 * it is tapped. onCreate fills a map of shared values and creates the adapter, then calls
 * initView, which parses the asset into Link items for that adapter. A tap hands the item to
 * doLink, which starts an activity in the host or a plugin, or else opens the item's URL.
 */
package com.mellatra.plugin.activity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.markupartist.android.widget.ActionBar;
import com.mellatra.core.Config;
import com.mellatra.core.activity.BasePluginActivity;
import com.mellatra.core.domain.Link;
import com.mellatra.core.util.AssetUtils;
import com.mellatra.core.util.IntegerUtils;
import com.mellatra.core.util.JsonUtils;
import com.mellatra.core.util.ViewUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RankListActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	private ViewHolder holder;
	private Adapter adapter;
	/**
	 * Values passed to every tapped Link before it is acted on. The map is filled once in
	 * onCreate, so the user id is the app's value at that moment.
	 */
	private Map<String, Object> defValues = new HashMap<String, Object>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		defValues.put("homeUrl", Config.HomeUrl);
		defValues.put("apiUrl", Config.getApiUrl());
		defValues.put("apiUri", Config.getApi(""));
		defValues.put("userid", app.getUserid());
		defValues.put("appVersion",app.getAppVersion());
		defValues.put("avatarUri",Config.getAvatarUri());
		// Must come before initView, because ViewHolder passes this adapter to the ListView, which
		// would otherwise receive null.
		adapter = new Adapter(that);
		initView(savedInstanceState);
	}

	private void initView(Bundle savedInstanceState) {
		View view = LayoutInflater.from(that)
				.inflate(R.layout.rank_list_activity, null);
		holder = new ViewHolder(view);
		that.setContentView(view);

		List<Link> list = new ArrayList<Link>();
		AssetUtils asset = AssetUtils.getInstance(that);
		Type t = new TypeToken<List<Link>>() {
		}.getType();
		// If reading the asset throws, the stack trace is printed and the adapter's list stays
		// empty.
		try {
			list = JsonUtils.fromJson(asset.getString("ranklist.json"), t);
			this.adapter.setData(list);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Link item = (Link) parent.getItemAtPosition(position);
		doLink(item);
	}

	private void doLink(Link item) {
		// The values are set before the activity name, plugin, bundle and URL are read. An
		// activity name takes priority over a URL. With no plugin named, the activity runs through
		// RunActivity; otherwise it runs through RunPlugins. An item with neither a name nor a URL
		// does nothing.
		item.setValues(defValues);
		if (!TextUtils.isEmpty(item.getActivityName())) {
			if (TextUtils.isEmpty(item.getPlugin()))
				app.RunActivity(item.getActivityName(), item.getBundle());
			else
				app.RunPlugins(item.getPlugin(), item.getActivityName(),
						item.getBundle());
		} else if (!TextUtils.isEmpty(item.getUrl())) {
			doOpenUrl(item.getUrl(), item.isUseCache());
		}
	}
	class Adapter extends BaseAdapter {
		private List<Link> list = new ArrayList<Link>();
		private LayoutInflater inflater;
		private Context context;
		private Resources res;
		private int iconSize ;

		public Adapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
			this.res=getResources();
			iconSize = IntegerUtils.dip2px(context, 37);
		}

		/**
		 * Copies the entries into the adapter's own list, so later changes to the caller's list
		 * don't show until setData runs again.
		 */
		public void setData(List<Link> list) {
			this.list.clear();
			this.list.addAll(list);
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return this.list.size();
		}

		@Override
		public Link getItem(int position) {
			return this.list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Link item = getItem(position);
			// A new row gets an ItemHolder, which stores itself as the view's tag. A recycled row
			// fetches that holder back from the tag and rebinds it.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.link_item9, null);
				ItemHolder holder = new ItemHolder(convertView);
				holder.DataBind(item);
			} else {
				ItemHolder holder = (ItemHolder) convertView.getTag();
				holder.DataBind(item);
			}
			return convertView;
		}

		class ItemHolder {
			private TextView tv_title;

			public ItemHolder(View view) {
				this.tv_title = ViewUtils.findViewById(view, R.id.tv_title);
				view.setTag(this);
			}

			public void DataBind(Link item) {
				this.tv_title.setText(item.getTitle());
				// Looks the icon up under the drawable type. An id of zero or less leaves the
				// drawable null, which also clears any icon left on a recycled row.
				item.setIconResid(getMyResid(item.getIcon(), "drawable"));
				Drawable drawable = null;
				if (item.getIconResid() > 0) {
					drawable = res.getDrawable(item.getIconResid());
					// Bounds must be set before setCompoundDrawables can draw the icon. The size
					// is 37dp, converted to pixels in the constructor.
					drawable.setBounds(1, 1, iconSize, iconSize);
				}
				this.tv_title.setCompoundDrawables(drawable, null, null, null);
			}
		}
	}

	class ViewHolder {
		private ActionBar actionBar;
		private ListView listView1;

		public ViewHolder(View view) {
			this.actionBar = view.findViewById(R.id.actionBar1);
			this.actionBar.setTitle("排行榜");
			this.actionBar.setHomeAction(new BasePluginActivity.BackAction(RankListActivity.this));
			this.listView1 = view.findViewById(R.id.listView1);
			this.listView1.setAdapter(adapter);
			this.listView1.setOnItemClickListener(RankListActivity.this);
		}
	}
}
