/*
 * Registers the device with the server by building a form-encoded POST of device and installation
 * attributes, sending it to the init URL and parsing the reply as an InitResponse. A non-OK status
 * or any exception is reported through the callback's onError. An OK reply stores the returned
 * domain and path in NetworkManager. On a test server the request is repeated once, and only that
 * second pass delivers its result through onResult.
 */
package com.torletro.network.request;

import android.content.Context;
import android.graphics.Point;
import android.net.http.AndroidHttpClient;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.torletro.huf4android.App;
import com.torletro.network.NetworkManager;
import com.torletro.network.TaskCallback;
import com.torletro.util.FileNames;
import com.torletro.wonton.PreferenceUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class DeviceInfoTask extends Task {

	public interface DeviceCallback extends TaskCallback<InitResponse, ErrorResult, Void> {
	}

	private static final String tag = "g";

	private final Context context;
	private final NetworkManager client;
	private final DeviceCallback callback;
	/**
	 * Set before the repeated request on a test server, so the recursion in execute2 stops after
	 * one extra call.
	 */
	private boolean retried;

	public DeviceInfoTask(Context context, NetworkManager client, DeviceCallback callback) {
		this.context = context;
		this.client = client;
		this.callback = callback;
		this.retried = false;
	}

	@Override
	public final void execute2() {
		Log.i(tag, "run");
		try {
			Context context = this.context;
			HttpPost post = new HttpPost();
			String url = NetworkManager.getInitUrl();
			post.setURI(new URI(url));
			Log.i(tag, "uri: " + url);

			String sPhoneId = FileNames.getDeviceId(App.getAppContext());

			List<NameValuePair> nvps = new ArrayList<>();
			String sHwid = PreferenceUtil.getInstallationId(context);

			NetworkManager.addCommonParams(nvps);
			nvps.add(new BasicNameValuePair("phoneid", sPhoneId));
			nvps.add(new BasicNameValuePair("timezone", NetworkManager.getTimeZoneId()));
			nvps.add(new BasicNameValuePair("sr", "PMA141103-02"));
			String sLanguage = Locale.getDefault().toString();
			nvps.add(new BasicNameValuePair("lang", sLanguage));
			String sModel = android.os.Build.MODEL;
			nvps.add(new BasicNameValuePair("model", sModel));
			String sVendor = android.os.Build.MANUFACTURER;
			nvps.add(new BasicNameValuePair("vendor", sVendor));
			Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			// Width and height in pixels are joined by an upper-case X, so a 1080 by 1920 display
			// gives "1080X1920".
			nvps.add(new BasicNameValuePair("resolution", String.valueOf(size.x) + "X" + String.valueOf(size.y)));
			nvps.add(new BasicNameValuePair("hwid", sHwid));
			String sAppVersion = App.getAppVersionName();
			nvps.add(new BasicNameValuePair("appversion", sAppVersion));

			post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));

			AndroidHttpClient client = NetworkManager.getHttpClient();
			HttpResponse response = client.execute(post);
			HttpEntity res = response.getEntity();

			final InitResponse ii = new InitResponse(res);
			final NetworkManager.ResultStatus resultStatus = ii.getStatus();
			if (resultStatus != NetworkManager.ResultStatus.OK) {
				Log.e(tag, "error");
				// The ErrorResult carries the server status and no exception, so its toString
				// reports the status.
				callback.onError(new ErrorResult(resultStatus, null));
			} else {
				// This is stored before the test-server check, so the returned domain is applied
				// even when the request is repeated.
				NetworkManager.setUriDomain(ii.uriDomain, ii.uriPath);
				if (NetworkManager.isTestServer() && !retried) {
					retried = true;
					// This runs the whole request again on the same thread. With retried now true,
					// the second pass delivers its result or error, and then this call returns.
					execute2();
				} else {
					Log.i(tag, "call mCallback.complete()");
					callback.onResult(ii);
				}
			}
		} catch (Exception e) {
			Log.e(tag, "calling mCallback.error, Exception: ", e);
			// Reached for URI, network and parse failures, and also when the callback's onResult
			// throws inside the try. The status is null, so ErrorResult.toString shows the
			// exception.
			callback.onError(new ErrorResult(null, e));
			Log.e(tag, "called mCallback.error, Exception: ", e);
		} finally {
			Log.i(tag, "finally");
		}
	}

	@Override
	public final void onError(ErrorResult errorResult) {
		callback.onError(errorResult);
	}
}
