package com.dalsabex.libproject.activity;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.VideoView;

import com.dalsabex.libproject.R;
import com.dalsabex.libproject.config.AppConfig;

/**
 * The liveness tutorial: the current link played as a video when it is an mp4, else shown as a web
 * page.
 */
public class FrpWebActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.cloudwalk_live_title);
        if (AppConfig.isMp4Tutorial) {
            VideoView videoView = new VideoView(this);
            setContentView(videoView);
            videoView.setVideoURI(Uri.parse(AppConfig.currentWebLink));
            videoView.start();
        } else {
            WebView webView = new WebView(this);
            setContentView(webView);
            webView.loadUrl(AppConfig.currentWebLink);
        }
    }
}
