/*
 * Shows a layout whose buttons each open a plugin screen. onClick stores a fixed user id on the
 * app, then starts the chosen activity for a result, passing an entry endpoint and the configured
 * avatar URI as extras.
 */
package com.mellatra.plugin.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.ryg.dynamicload.internal.DLIntent;
import com.mellatra.core.Config;

public class MainActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView(savedInstanceState);
	}
	private void initView(Bundle savedInstanceState) {
		View view=LayoutInflater.from(that).inflate(R.layout.activity_main,null);
		that.setContentView(view);
	}
	public void onClick(View v)
	{
		// Runs before the switch, so the id is set on every click, even when the view matches
		// neither button.
		app.setUserid(10287400L);
		switch (v.getId()) {
		case R.id.button1:
			{
				DLIntent intent = new DLIntent(getPackageName(), VoteListActivity.class);
				// This entry is a fixed address carrying a userid placeholder, while the second
				// button's entry is built from the configured API base.
				intent.putExtra("entry","http://sandbox.app.example/api/activity?method=getcurrent&userid={userid}");
				intent.putExtra("avatarUri", Config.getAvatarUri());
				startPluginActivityForResult(intent,0);
			}
			break;
		case R.id.button2:
		{
			DLIntent intent = new DLIntent(getPackageName(), LingLongDetailActivity.class);
			intent.putExtra("entry",Config.getApiUrl()+"activity?method=getcurrent2");
			intent.putExtra("avatarUri", Config.getAvatarUri());
			startPluginActivityForResult(intent,0);
		}
		break;
			
		default:
			break;
		}
	}
}
