package com.lannedor.app.myqrcode;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miridor.PushManager;
import com.miridor.SplashActivity;
import com.miridor.utils.ImageLoader;
import com.miridor.utils.ServerRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.zxing.activity.CaptureActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements View.OnClickListener {

	private TextView resultTextView;
	private Button scanBarCodeButton;
	private Button shareButton;
	private Button copyButton;
	private Button createButton;
	private Button browserButton;
	private AdView mAdView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//umeng
		UmengUpdateAgent.update(this);

		setContentView(R.layout.main);

		resultTextView = this.findViewById(R.id.tv_scan_result);
		scanBarCodeButton = this.findViewById(R.id.btn_scan_barcode);
		scanBarCodeButton.setOnClickListener(this);
		shareButton = this.findViewById(R.id.button_share);
		shareButton.setOnClickListener(this);
		copyButton = this.findViewById(R.id.button_copy);
		copyButton.setOnClickListener(this);
		createButton = this.findViewById(R.id.button_goto_create);
		createButton.setOnClickListener(this);
		browserButton = this.findViewById(R.id.button_browser);
		browserButton.setOnClickListener(this);

		// 启动二维码扫描
		gotoScanCode();

		PushManager adaManager = PushManager.getInstance(this);
		adaManager.startAlarmReceiver(this);

		// 显示广告
		showAd();
	}

	private void showAd() {
		String imageUrl = null;
		String redirectUrl = null;

		ImageLoader.init();

		// 检测启动页图片是否存在
		SharedPreferences sp = this.getSharedPreferences("ad", Context.MODE_PRIVATE);
		if (sp.contains("image_url")) {
			imageUrl = sp.getString("image_url", null);

			// 检测启动页重定向是否存在
			if (sp.contains("redirect_url")) {
				redirectUrl = sp.getString("redirect_url", null);
			}

			Intent intent = new Intent(this, SplashActivity.class);
			intent.putExtra("image_url", imageUrl);
			if (redirectUrl != null) {
				intent.putExtra("redirect_url", redirectUrl);
			}

			this.startActivity(intent);
		}

		// 获取广告数据
		ServerRequest sr = new ServerRequest("show_ad");

		sr.addGetParam("app_id", this.getString(R.string.app_id));

		sr.execute(new ServerRequest.OnRequestCompleteListener() {

			@Override
			public void onSuccess(Object data) {
				JSONObject ad = (JSONObject) data;

				try {
					if (ad.has("start")) {
						
						String imageUrl = ad.getJSONObject("start").getString("image_url");
						
						String startRedirectUrl = null;
						if (ad.getJSONObject("start").has("redirect_url")) {
							startRedirectUrl = ad.getJSONObject("start").getString("redirect_url");
						}
						final String redirect = startRedirectUrl;
						
						ImageLoader imageLoader = new ImageLoader();
						imageLoader.loadImage(MainActivity.this, imageUrl, 2, new ImageLoader.OnLoadCompleteListener() {

							@Override
							public void onLoadComplete(Drawable d) {
								SharedPreferences sp = MainActivity.this.getSharedPreferences("ad", Context.MODE_PRIVATE);
								
								SharedPreferences.Editor editor = sp.edit();
								editor.putString("image_url", imageUrl);
								if (redirect != null) {
									editor.putString("redirect_url", redirect);
								} else if (sp.contains("redirect_url")) {
									editor.remove("redirect_url");
								}
								
								editor.commit();
							}

							@Override
							public void onError() {
								
							}
							
						});
					}
					
					if (ad.has("banner") && ad.getBoolean("banner") == true) {
						mAdView = new AdView(MainActivity.this);
				        mAdView.setAdSize(AdSize.BANNER);
				        mAdView.setAdUnitId(MainActivity.this.getString(R.string.admob_unit_id));
				        
				        LinearLayout layout = MainActivity.this.findViewById(R.id.app_container);
				        layout.addView(mAdView);

				        // Initiate a generic request to load it with an ad
				        AdRequest adRequest = new AdRequest.Builder().build();
				        mAdView.loadAd(adRequest);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onNetworkUnavailable() {
				
			}

			@Override
			public void onError(int httpErrorCode, String httpErrorMessage, String applicationErrorMessage) {
				
			}
		});
	}

    private void gotoScanCode() {
		// 扫描二维码
		Intent openCameraIntent = new Intent(this, CaptureActivity.class);
		startActivityForResult(openCameraIntent, 0);
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_scan_barcode:
			gotoScanCode();
			break;
		case R.id.button_copy:
			String copyStr = resultTextView.getText().toString();
			if (!copyStr.equals("")) {
				ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				clipboardManager.setText(copyStr);
				Toast.makeText(this, "复制成功", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "请先扫描", Toast.LENGTH_SHORT).show();
			}

			break;
		case R.id.button_share:
			String shareStr = resultTextView.getText().toString();
			if (!shareStr.equals("")) {
				share(shareStr, null);
			} else {
				Toast.makeText(this, "请先扫描", Toast.LENGTH_SHORT).show();
			}

			break;
		case R.id.button_browser:
			String browserStr = resultTextView.getText().toString();
			if (!browserStr.equals("")) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				Uri contentUrl = Uri.parse(browserStr);
				intent.setData(contentUrl);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(this, "无法打开", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, "请先扫描", Toast.LENGTH_SHORT).show();
			}

			break;
		case R.id.button_goto_create:
			Intent createIntent = new Intent(this, CreateCodeActivity.class);
			startActivity(createIntent);
			break;
		default:
			break;
		}

	}

	/**
	 * @param str
	 *            ,文字
	 * @param uri
	 *            ，图片
	 */
	private void share(String str, Uri uri) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		if (uri == null) {
			shareIntent.setType("text/plain");
		} else {
			shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
			shareIntent.setType("image/*");
			shareIntent.putExtra("sms_body", str);
		}

		shareIntent.putExtra(Intent.EXTRA_TEXT, str);
		startActivity(shareIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			Bundle bd = data.getExtras();
			final String scanResult = bd.getString("result");
			resultTextView.setText(scanResult);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
