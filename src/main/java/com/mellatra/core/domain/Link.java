/*
 * Holds one menu entry as parsed data plus two values set at run time: the icon's resource id and
 * the placeholder values. Callers set the values before reading getUrl or getBundle, since both
 * fill placeholders at read time and store nothing filled.
 */
package com.mellatra.core.domain;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A menu link: a plug-in or host activity with its extras, or a URL. "{name}" in the extras and
 * the URL stands for the value of that name given to setValues.
 */
public class Link {
	/**
	 * Matches "{", one or more word characters and "}", capturing the name: "{userid}" captures
	 * "userid".
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\w+)\\}");
	private String title;
	private String icon;
	private String plugin;
	private String activityName;
	private String url;
	private boolean useCache;
	private Map<String, Object> extras = new LinkedHashMap<String, Object>();
	/**
	 * Transient, so Gson and Java serialization skip these fields: they are never read from the
	 * entry's data and exist only at run time.
	 */
	private transient int iconResid;
	/**
	 * Starts empty, so without setValues placeholders stay as they are; a null map skips filling.
	 */
	private transient Map<String, Object> values = new LinkedHashMap<String, Object>();

	public String getTitle() {
		return title;
	}

	public String getIcon() {
		return icon;
	}

	public String getPlugin() {
		return plugin;
	}

	public String getActivityName() {
		return activityName;
	}

	public boolean isUseCache() {
		return useCache;
	}

	public int getIconResid() {
		return iconResid;
	}

	public void setIconResid(int iconResid) {
		this.iconResid = iconResid;
	}

	public void setValues(Map<String, Object> values) {
		this.values = values;
	}

	public String getUrl() {
		return fill(url);
	}

	/**
	 * The extras with their placeholders filled; a true or false value is put as a boolean.
	 */
	public Bundle getBundle() {
		Bundle bundle = new Bundle();
		if (extras != null)
			for (Map.Entry<String, Object> e : extras.entrySet()) {
				if (e.getValue() instanceof Boolean)
					bundle.putBoolean(e.getKey(), (Boolean) e.getValue());
				else
					bundle.putString(e.getKey(), fill(String.valueOf(e.getValue())));
			}
		return bundle;
	}

	private String fill(String text) {
		if (text == null || values == null)
			return text;
		Matcher m = PLACEHOLDER.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find())
			m.appendReplacement(sb, Matcher.quoteReplacement(values.containsKey(m.group(1)) ? String.valueOf(values.get(m.group(1))) : m.group()));
		return m.appendTail(sb).toString();
	}
}
