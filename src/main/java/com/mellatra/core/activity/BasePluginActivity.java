/*
 * Gives every plug-in screen one way to call the API. GoTo shows a progress dialog, runs the HTTP
 * request on a shared worker pool and posts the outcome back to the main looper, where the dialog
 * is hidden and the handler is called. A failure also raises a long toast before onFailure runs.
 * Dialogs, toasts and starts go through that, while getMyResid uses the plug-in's own resources.
 * onCreate must run before GoTo, which needs app to fill {userid}.
 */
package com.mellatra.core.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.core.BaseApplication;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.widget.Alert;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.ryg.dynamicload.DLBasePluginActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the plug-in's screens: API calls, messages, links and resource look-ups.
 */
public class BasePluginActivity extends DLBasePluginActivity {
	private static final String TAG = BasePluginActivity.class.getSimpleName();
	/**
	 * One cached pool serves all screens: idle threads are reused and new ones are made when every
	 * thread is busy, so concurrent calls don't wait on each other.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool();
	/**
	 * Bound to the main looper, so posted replies run on the UI thread, where views and dialogs
	 * may be touched.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	protected BaseApplication app;
	protected Alert alert;
	/**
	 * One dialog per screen, made on first use and reused; any reply hides it, so with two calls
	 * in flight the first to finish hides it.
	 */
	private ProgressDialog loading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// app must be set before GoTo, which reads the user id from it.
		app = (BaseApplication) that.getApplication();
	}

	/**
	 * Shows the loading dialog by default.
	 */
	public void GoTo(Api api, RequestParams params, ResponseHandler handler) {
		GoTo(api, params, true, handler);
	}

	/**
	 * Fills {userid} in the URL, sends the values in the query (get) or as a form (post) off the
	 * main thread, and hands the reply to the handler on the main thread.
	 */
	public void GoTo(final Api api, final RequestParams params, boolean showLoading, final ResponseHandler handler) {
		if (showLoading)
			showLoading("加载中...");
		// The id is read when the call is made: with user 10287400, "userid={userid}" becomes
		// "userid=10287400", and with no id stored it becomes "userid=0".
		final String url = api.getUrl().replace("{userid}", String.valueOf(app.getUserid()));
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// A status of 0 and a null body mean "no reply"; they stay so when opening the
				// connection or writing throws.
				int status = 0;
				byte[] body = null;
				Throwable error = null;
				try {
					// Any method other than "post", in any letter case, is sent as a GET with the
					// values in the query.
					boolean post = "post".equalsIgnoreCase(api.getMethod());
					String query = params.encode();
					// Example: url "api/list?kind=2" with query "page=1" becomes
					// "api/list?kind=2&page=1", and a URL without "?" takes "?page=1"; a POST or
					// an empty query keeps the URL as it is.
					HttpURLConnection conn = (HttpURLConnection) new URL(post || query.isEmpty() ? url
							: url + (url.contains("?") ? "&" : "?") + query).openConnection();
					if (post) {
						conn.setDoOutput(true);
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
						OutputStream out = conn.getOutputStream();
						// The same encoded text as a GET query, sent as the form body in UTF-8 to
						// match the Content-Type.
						out.write(query.getBytes("UTF-8"));
						out.close();
					}
					status = conn.getResponseCode();
					// HttpURLConnection throws from getInputStream for a status of 400 or more, so
					// the error stream is read instead; read turns a null stream into an empty
					// body.
					body = read(status < 400 ? conn.getInputStream() : conn.getErrorStream());
				} catch (IOException e) {
					error = e;
				}
				// Copied into finals because the anonymous Runnable below can only capture
				// effectively final locals.
				final int code = status;
				final byte[] reply = body;
				final Throwable failure = error;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						hideLoading();
						// Only 2xx counts as success; an unfollowed 3xx, a 4xx or 5xx, or an
						// exception goes to onFailure. reply is never null here, since read always
						// returns an array.
						if (failure == null && code >= 200 && code < 300) {
							handler.onSuccess(new Response(code), new String(reply, StandardCharsets.UTF_8));
						} else {
							Log.w(TAG, url + " failed: " + code, failure);
							showError("网络连接失败");
							// Headers are always null; reply is the error body for an HTTP
							// failure, and null with code 0 when the request threw.
							handler.onFailure(code, null, reply, failure);
						}
					}
				});
			}
		});
	}

	/**
	 * Reads until read returns -1 at the end of the stream, then closes it; a null stream gives an
	 * empty array.
	 */
	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			in.close();
		}
		return out.toByteArray();
	}

	public void showLoading(String message) {
		if (loading == null)
			loading = new ProgressDialog(that);
		loading.setMessage(message);
		// Skips showing on a screen that is being closed, where showing a dialog can fail.
		if (!that.isFinishing())
			loading.show();
	}

	private void hideLoading() {
		if (loading != null && loading.isShowing())
			loading.dismiss();
	}

	public void showSuccess(String message) {
		Toast.makeText(that, message, Toast.LENGTH_SHORT).show();
	}

	public void showError(String message) {
		Toast.makeText(that, message, Toast.LENGTH_LONG).show();
	}

	public void doOpenUrl(String url) {
		// Defaults useCache to true.
		doOpenUrl(url, true);
	}

	/**
	 * Opens url in the browser; useCache goes with it for a host that shows pages itself.
	 */
	public void doOpenUrl(String url, boolean useCache) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.putExtra("useCache", useCache);
		that.startActivity(intent);
	}

	public DisplayImageOptions getHeadOption() {
		// Images shown with these options are kept in memory and on disk, so showing the same URI
		// again needn't download it.
		return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
	}

	/**
	 * The id of a resource of the host, by name.
	 */
	public int getResid(String name, String type) {
		// getIdentifier returns 0 when no resource of that name and type exists.
		return that.getResources().getIdentifier(name, type, that.getPackageName());
	}

	/**
	 * The id of a resource of this plug-in, by name.
	 */
	public int getMyResid(String name, String type) {
		return getResources().getIdentifier(name, type, getPackageName());
	}

	/**
	 * The action bar's home button: closes the screen.
	 */
	public static class BackAction extends ActionBar.AbstractAction {
		private final Activity activity;

		public BackAction(Activity activity) {
			// The platform's revert icon is the action's image.
			super(android.R.drawable.ic_menu_revert);
			this.activity = activity;
		}

		@Override
		public void performAction(View view) {
			activity.finish();
		}
	}
}
