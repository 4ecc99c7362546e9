/*
 * Loads a bitmap for a URL on a worker thread and reports it to a listener on the main thread. It
 * tries three sources in turn: a static in-memory LRU cache, a file in the app's cache directory
 * named by the URL's MD5 hex, then HTTP. The memory cache exists only after init; until then,
 * every load reads the file or the network. A download is written to the cache file and decoded
 * from there, so later loads can skip the network.
 */
package com.miridor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageLoader {

	/**
	 * LruCache counts each entry as one by default, so the cache holds up to 20 drawables.
	 */
	private static final int MEMORY_CACHE_SIZE = 20;

	private static LruCache<String, BitmapDrawable> sMemoryCache;

	public interface OnLoadCompleteListener {
		void onLoadComplete(Drawable d);

		void onError();
	}

	public static synchronized void init() {
		if (sMemoryCache == null) {
			sMemoryCache = new LruCache<String, BitmapDrawable>(MEMORY_CACHE_SIZE);
		}
	}

	/**
	 * 依次从内存缓存、文件缓存、网络加载图片，下载失败后最多再试retries次，在主线程回调listener
	 */
	public void loadImage(final Context context, final String url, final int retries, final OnLoadCompleteListener listener) {
		final Handler handler = new Handler(Looper.getMainLooper());

		new Thread(new Runnable() {

			@Override
			public void run() {
				// A null result means that every source failed; the posted runnable reports it as
				// onError.
				final BitmapDrawable drawable = load(context, url, retries);

				handler.post(new Runnable() {

					@Override
					public void run() {
						if (drawable != null) {
							listener.onLoadComplete(drawable);
						} else {
							listener.onError();
						}
					}
				});
			}
		}).start();
	}

	private static BitmapDrawable load(Context context, String url, int retries) {
		BitmapDrawable cached = sMemoryCache == null ? null : sMemoryCache.get(url);
		if (cached != null) {
			return cached;
		}

		File cacheFile = new File(context.getCacheDir(), MD5.encode(url));
		Bitmap bitmap = BitmapFactory.decodeFile(cacheFile.getPath());

		// Runs only while the file cache gave nothing, with at most retries + 1 downloads; for
		// example, retries 1 allows two attempts and stops at the first decodable bitmap.
		for (int i = 0; bitmap == null && i <= retries; i++) {
			bitmap = download(url, cacheFile);
		}

		if (bitmap == null) {
			return null;
		}

		BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
		if (sMemoryCache != null) {
			sMemoryCache.put(url, drawable);
		}
		return drawable;
	}

	private static Bitmap download(String url, File cacheFile) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// A non-200 status returns before anything is written, so no cache file is created for
			// that attempt.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}

			try (FileOutputStream out = new FileOutputStream(cacheFile)) {
				out.write(ServerRequest.readBytes(connection.getInputStream()));
			}
			return BitmapFactory.decodeFile(cacheFile.getPath());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
