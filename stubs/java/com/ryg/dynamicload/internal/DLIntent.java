/*
 * Stand-in for the plug-in framework's intent (com.ryg.dynamicload), which no registry serves.
 * It names the plug-in package and class to start; run on its own, the plug-in is that package.
 */
package com.ryg.dynamicload.internal;

import android.content.Intent;

public class DLIntent extends Intent {

	public DLIntent(String pluginPackage, Class<?> pluginClass) {
		setClassName(pluginPackage, pluginClass.getName());
	}
}
