/*
 * Stand-in for the plug-in framework's base activity (com.ryg.dynamicload), which no registry
 * serves. Run on its own, as the framework lets a plug-in run, "that" is the activity itself and
 * a plug-in intent starts the named class as an ordinary activity.
 */
package com.ryg.dynamicload;

import android.app.Activity;
import android.os.Bundle;

import com.ryg.dynamicload.internal.DLIntent;

public class DLBasePluginActivity extends Activity {
	protected Activity that;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		that = this;
		super.onCreate(savedInstanceState);
	}

	public int startPluginActivity(DLIntent intent) {
		that.startActivity(intent);
		// This stub always returns 0, while the framework returns a code saying why a start
		// failed.
		return 0;
	}

	public int startPluginActivityForResult(DLIntent intent, int requestCode) {
		that.startActivityForResult(intent, requestCode);
		return 0;
	}
}
