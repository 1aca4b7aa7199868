/*
 * Common parent for the plugin's activities, adding nothing to BasePluginActivity.
 */
package com.mellatra.plugin.activity;

import com.mellatra.core.activity.BasePluginActivity;

public class BaseActivity extends BasePluginActivity {

}
