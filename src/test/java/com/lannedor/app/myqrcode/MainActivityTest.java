/*
 * Drives the app through Host's user steps against the folder that ServerCase serves. Scans are
 * fed as PNG frames, and outcomes are read from the top activity, the latest toast, or the intent
 * opened outside the app. The later tests call ServerRequest and ImageLoader directly through
 * Listener, which records each callback as a string in the shared answer field. answer() then
 * polls that field while running the main looper.
 */
package com.lannedor.app.myqrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.miridor.utils.ImageLoader;
import com.miridor.utils.MD5;
import com.miridor.utils.ServerRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends ServerCase {

	/**
	 * The text that a scan of the QR frame is expected to yield.
	 */
	private static final String QR_TEXT = "https://www.example.com/";

	/**
	 * Sets the frame first, because the scanner stub decodes sFramePath when it is created by the
	 * scan button.
	 */
	private void scan(File frame) throws Exception {
		step("frame:" + frame);
		step("tap:btn_scan_barcode");
	}

	private String result() {
		return ((TextView) top().findViewById(R.id.tv_scan_result)).getText().toString();
	}

	/**
	 * A tap before any scan must show the toast and open nothing outside the app. The method then
	 * scans and taps again, leaving the outcome for the caller to check.
	 */
	private void assertAsksForAScanFirst(String button) throws Exception {
		step("tap:" + button);
		assertEquals("请先扫描", ShadowToast.getTextOfLatestToast());
		assertNull(opened);
		scan(QR);
		step("tap:" + button);
	}

	@Test
	public void startScansAndAFrameWithoutCodeKeepsTheText() throws Exception {
		// The frame is set before restart, so the scan run at launch decodes QR. The AD frame
		// holds no code, so the scanner cancels and the text stays.
		step("frame:" + QR);
		step("restart");
		assertEquals(QR_TEXT, result());
		scan(AD);
		assertEquals(QR_TEXT, result());
	}

	@Test
	public void copy() throws Exception {
		assertAsksForAScanFirst("button_copy");
		assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
		assertEquals(QR_TEXT, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
	}

	@Test
	public void share() throws Exception {
		assertAsksForAScanFirst("button_share");
		assertEquals(Intent.ACTION_SEND, opened.getAction());
		assertEquals("text/plain", opened.getType());
		assertEquals(QR_TEXT, opened.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void openInBrowser() throws Exception {
		assertAsksForAScanFirst("button_browser");
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(QR_TEXT, opened.getDataString());
		// With activity checking on, a VIEW intent that no activity resolves fails to start. The
		// typed plain text must therefore end in the app's toast.
		shadowOf((android.app.Application) app).checkActivities(true);
		step("type:tv_scan_result=plain text");
		step("tap:button_browser");
		assertEquals("无法打开", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void createDrawsTheCodeOfTheTypedText() throws Exception {
		step("tap:button_goto_create");
		step("tap:btn_create_code");
		assertEquals("请先输入文字", ShadowToast.getTextOfLatestToast());
		step("type:et_code_text=你好 MyQRCode");
		step("tap:btn_create_code");

		// The drawn bitmap is saved as a PNG so that it can be fed back as a scanner frame.
		// Finishing the create screen puts MainActivity on top to receive the scan.
		File png = folder.newFile("code.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			((BitmapDrawable) ((ImageView) top().findViewById(R.id.iv_qr_code)).getDrawable()).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		top().finish();
		scan(png);
		assertEquals("你好 MyQRCode", result());
	}

	@Test
	public void adStoresTheStartImageAndShowsTheBanner() throws Exception {
		// The image URL points at the ad.png that launch copied into the served folder. The
		// request runs on a worker thread, hence the wait.
		answer("show_ad.json", "{start: {image_url: '" + address + "ad.png', redirect_url: 'http://ad/'}, banner: true}");
		step("restart");
		SharedPreferences ad = app.getSharedPreferences("ad", Context.MODE_PRIVATE);
		assertTrue(run(5000, () -> ad.contains("image_url")));
		assertEquals(address + "ad.png", ad.getString("image_url", null));
		assertEquals("http://ad/", ad.getString("redirect_url", null));
		ViewGroup container = top().findViewById(R.id.app_container);
		assertTrue(container.getChildAt(container.getChildCount() - 1) instanceof AdView);
	}

	@Test
	public void splashShowsTheStoredImageOpensItsRedirectAndClosesAfterFiveSeconds() throws Exception {
		// The stored image and redirect are written before restart, so the splash screen has them
		// when it starts.
		app.getSharedPreferences("ad", Context.MODE_PRIVATE).edit().putString("image_url", address + "ad.png").putString("redirect_url", "http://ad/").commit();
		step("restart");
		ImageView image = top().findViewById(R.id.splash_image);
		ProgressBar progress = top().findViewById(R.id.splash_progress);
		assertTrue(run(3000, () -> image.getDrawable() != null));
		step("tap:splash_image");
		assertEquals("http://ad/", opened.getDataString());
		// The splash screen is expected to give way to MainActivity within eight seconds, with its
		// progress bar ending at 5000.
		assertTrue(run(8000, () -> top() instanceof MainActivity));
		assertEquals(5000, progress.getProgress());
	}

	/**
	 * Set by Listener callbacks on the main thread. Each new Listener resets it to null, so
	 * answer() waits for this call's result and not an earlier one.
	 */
	private String answer;

	/**
	 * Maps every callback to a string; for example, onError with code 404 and no application
	 * message gives "404 null".
	 */
	private class Listener implements ServerRequest.OnRequestCompleteListener, ImageLoader.OnLoadCompleteListener {

		Listener() {
			answer = null;
		}

		@Override
		public void onSuccess(Object data) {
			answer = "success";
		}

		@Override
		public void onNetworkUnavailable() {
			answer = "network unavailable";
		}

		@Override
		public void onError(int httpErrorCode, String httpErrorMessage, String applicationErrorMessage) {
			answer = httpErrorCode + " " + applicationErrorMessage;
		}

		@Override
		public void onLoadComplete(Drawable d) {
			answer = "loaded";
		}

		@Override
		public void onError() {
			answer = "error";
		}
	}

	private String request(String action) throws Exception {
		new ServerRequest(action).execute(new Listener());
		return answer();
	}

	private String load(String url, int retries) throws Exception {
		new ImageLoader().loadImage(app, url, retries, new Listener());
		return answer();
	}

	/**
	 * Callbacks are posted to the main looper, so they are delivered only while run idles it.
	 */
	private String answer() throws Exception {
		assertTrue(run(5000, () -> answer != null));
		return answer;
	}

	@Test
	public void serverRequestErrors() throws Exception {
		answer("show_ad.json", "{error: 'no such app'}");
		assertEquals("200 no such app", request("show_ad"));
		assertEquals("404 null", request("get_push_data"));
		server.stop(0);
		assertEquals("network unavailable", request("show_ad"));
	}

	@Test
	public void imageLoaderRetriesThenGivesUpAndReadsItsFileCache() throws Exception {
		int[] tries = {0};
		server.createContext("/flaky", exchange -> {
			exchange.sendResponseHeaders(tries[0]++ < 2 ? 500 : 200, AD.length());
			Files.copy(AD.toPath(), exchange.getResponseBody());
			exchange.close();
		});
		assertEquals("error", load(address + "flaky", 1));
		assertEquals(2, tries[0]);
		assertEquals("loaded", load(address + "flaky", 1));

		String url = address + "only-in-the-file-cache.png";
		Files.copy(AD.toPath(), new File(app.getCacheDir(), MD5.encode(url)).toPath());
		assertEquals("loaded", load(url, 0));
	}
}
