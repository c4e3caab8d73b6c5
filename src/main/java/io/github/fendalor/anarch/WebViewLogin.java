/*
 * Login screen that loads the url passed as Session.EXTRA_URL in a JavaScript-enabled web view and
 * shows a loading indicator while each page loads. It finishes with RESULT_OK as soon as a
 * finished page leaves any cookie stored for that url, and Session.onActivityResult then reads the
 * url with those cookies.
 */
package io.github.fendalor.anarch;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the session url in a web view; once a page finishes with the site's cookies set, the
 * login is handed back to the session.
 */
public class WebViewLogin extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view_login);
        final String url = getIntent().getStringExtra(Session.EXTRA_URL);
        final View loading = findViewById(R.id.loading);
        final View loadingtext = findViewById(R.id.loadingtext);
        WebView web = (WebView) findViewById(R.id.loginfb);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String page, Bitmap favicon) {
                loading.setVisibility(View.VISIBLE);
                loadingtext.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String page) {
                loading.setVisibility(View.GONE);
                loadingtext.setVisibility(View.GONE);
                // Checks the cookie for the session url, not for the page that just finished.
                // While no cookie is stored, the screen stays open and the user keeps browsing.
                if (CookieManager.getInstance().getCookie(url) != null) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
        web.loadUrl(url);
    }
}
