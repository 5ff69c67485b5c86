/*
 * Loads the address from the "url" extra into the layout's WebView. close ends the screen with the
 * slide animations.
 */
package com.calravio.pickit;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.calravio.pickit.commonui.PickitActivity;

/**
 * Shows the page at the "url" extra.
 */
public class WebViewActivity extends PickitActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.calravio.victure.R.layout.activity_webview);

        WebView webView = (WebView) findViewById(com.calravio.victure.R.id.webview);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    public void close(View view) {
        finish();
        // This is called after finish, so the slide_up and slide_down pair replaces the default
        // exit transition.
        overridePendingTransition(com.calravio.victure.R.anim.slide_up, com.calravio.victure.R.anim.slide_down);
    }
}
