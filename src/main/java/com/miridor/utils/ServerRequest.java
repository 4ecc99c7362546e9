/*
 * Builds a GET URL from the shared server address, an action name and encoded parameters. It
 * fetches the URL on a worker thread and reports the JSON reply to a listener on the main thread.
 * A single Runnable does both halves: its first run fetches and stores the code, message and reply
 * in its fields, then posts itself to the main looper, where its second run picks the callback.
 */
package com.miridor.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerRequest {

	public static String sServerAddress = "http://localhost:8080/";

	public interface OnRequestCompleteListener {
		void onSuccess(Object data);

		void onNetworkUnavailable();

		void onError(int httpErrorCode, String httpErrorMessage, String applicationErrorMessage);
	}

	private final String mAction;
	private final StringBuilder mParams = new StringBuilder();

	public ServerRequest(String action) {
		mAction = action;
	}

	public void addGetParam(String name, String value) {
		try {
			// The first parameter opens the query with ? and later ones use &; for example, a=1
			// then b="x y" gives ?a=1&b=x+y.
			mParams.append(mParams.length() == 0 ? "?" : "&");
			mParams.append(URLEncoder.encode(name, "UTF-8")).append("=").append(URLEncoder.encode(value, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 在后台线程请求服务器，在主线程回调listener
	 */
	public void execute(final OnRequestCompleteListener listener) {
		final Handler handler = new Handler(Looper.getMainLooper());
		final String url = sServerAddress + mAction + mParams;

		new Thread(new Runnable() {

			private int mCode = -1;
			private String mMessage;
			private JSONObject mReply;

			@Override
			public void run() {
				// 请求完成后，本Runnable再被post到主线程回调listener
				if (Looper.myLooper() == Looper.getMainLooper()) {
					// -1 means no usable response: both a failed connection and a failed read set
					// it, so an I/O error after a status was read still counts as network
					// unavailable.
					if (mCode < 0) {
						listener.onNetworkUnavailable();
					} else if (mReply != null && !mReply.has("error")) {
						listener.onSuccess(mReply);
					} else {
						listener.onError(mCode, mMessage, mReply == null ? null : mReply.optString("error"));
					}
					return;
				}

				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					mCode = connection.getResponseCode();
					mMessage = connection.getResponseMessage();
					if (mCode == HttpURLConnection.HTTP_OK) {
						mReply = new JSONObject(new String(readBytes(connection.getInputStream()), "UTF-8"));
					}
				} catch (JSONException e) {
					// The status code stays set and mReply stays null, so an unparsable 200 body
					// reaches onError with the parser's message.
					mMessage = e.getMessage();
				} catch (IOException e) {
					mCode = -1;
				}
				handler.post(this);
			}
		}).start();
	}

	static byte[] readBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		// Reads to the end of the stream and closes the stream it was given.
		try (in) {
			while ((count = in.read(buffer)) >= 0) {
				out.write(buffer, 0, count);
			}
		}
		return out.toByteArray();
	}
}
