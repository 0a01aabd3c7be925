/*
 * Loads the CRM's token address in a WebView with JavaScript on. The plain WebViewClient keeps
 * link navigation inside this view instead of an outside browser; nothing here reads the page's
 * result.
 */
package com.fenvidex.phone2crm.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.R;

/**
 * Web sign-in page for CRM configurations whose auth_type is "oauth".
 */
public class OauthWebActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oauth_web);

        WebView webView = findViewById(R.id.oauth_wv);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(CrmData.getUrlTokenAddressForWebSearch());
    }
}
