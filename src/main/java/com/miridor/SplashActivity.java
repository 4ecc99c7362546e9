package com.miridor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lannedor.app.myqrcode.R;
import com.miridor.utils.ImageLoader;

public class SplashActivity extends Activity {

    private static final int SPLASH_TIME_OUT = 5000;
    private static final int SPLASH_TIME_INTERVAL = 10;

    private ImageView mSplashImage;
    private ProgressBar mSplashProgress;

    private int mTimeLeft = SPLASH_TIME_OUT;

    private void countDown() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                while(mTimeLeft > 0) {
                    mTimeLeft -= SPLASH_TIME_INTERVAL;
                    mSplashProgress.setProgress(SPLASH_TIME_OUT - mTimeLeft);

                    try {
                        Thread.sleep(SPLASH_TIME_INTERVAL);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                finish();
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        final String imageUrl = getIntent().getStringExtra("image_url");
        ImageLoader imageLoader = new ImageLoader();

        mSplashImage = findViewById(R.id.splash_image);

        imageLoader.loadImage(this, imageUrl, 0, new ImageLoader.OnLoadCompleteListener() {

            @Override
            public void onLoadComplete(Drawable d) {
                mSplashImage.setImageDrawable(d);
            }

            @Override
            public void onError() {
                finish();
            }
        });

        if (getIntent().hasExtra("redirect_url")) {
            final String redirectUrl = getIntent().getStringExtra("redirect_url");
            mSplashImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri contentUrl = Uri.parse(redirectUrl);
                    intent.setData(contentUrl);
                    SplashActivity.this.startActivity(intent);
                }

            });
        }

        mSplashProgress = findViewById(R.id.splash_progress);
        mSplashProgress.setBackgroundColor(0xFFEFEFEF);
        mSplashProgress.setMax(SPLASH_TIME_OUT);

        countDown();
    }

}
