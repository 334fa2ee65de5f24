/*
 * Shows the web page whose address arrives in the launching intent's "url" extra, with a progress
 * bar. onCreate binds the views and installs a WebViewClient that shows the bar when a page starts
 * and hides it when the page finishes or an error is reported. It keeps followed links in the same
 * view, then enables JavaScript, clears cache and history and loads the address.
 */
package com.tt.inovanex.social;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.tt.inovanex.R;

public class MyWebView extends AppCompatActivity {
    private WebView webView;
    private String url;

    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        // getStringExtra gives null when the intent carries no "url" extra.
        url = getIntent().getStringExtra("url");
        webView = findViewById(R.id.load_url_web_view);
        progressBar = findViewById(R.id.progress);

        webView.setWebChromeClient(new MyWebChromeClient(this));


        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link here and returning true keeps navigation inside this WebView
                // instead of handing the link to another app.
                webView.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Hiding the bar on error too keeps it from staying on screen when a load fails
                // before finishing.
                progressBar.setVisibility(View.GONE);
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        // Passing true also clears disk-cached files, so each opening fetches the page anew.
        webView.clearCache(true);
        webView.clearHistory();
        webView.loadUrl(url);
    }

    /**
     * Only holds the context it is given; it overrides no callbacks, so the view gets default
     * chrome behaviour.
     */
    private class MyWebChromeClient extends WebChromeClient {
        Context context;


        MyWebChromeClient(Context context) {
            this.context = context;
        }

    }
}
