package com.pelsavex.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;

/**
 * The main screen: the service in a WebView. Social sign-in runs in the phone's browser and comes
 * back through the com.pelsavex.mobile.login callback.
 */
public final class MainActivity extends Activity {
    private static final String SERVICE = "https://service.example";
    private WebView web;

    /**
     * A plain path on the service is kept; anything else gives the member start page.
     */
    static String safePath(String path) {
        try {
            URI uri = URI.create(path);
            if (path.startsWith("/") && !path.startsWith("//") && path.indexOf('\\') < 0
                    && uri.getScheme() == null && uri.getRawAuthority() == null) return path;
        } catch (RuntimeException ignored) {
        }
        return "/member";
    }

    static boolean trusted(Uri uri) {
        return uri != null && BrowserLogin.trusted(uri.toString());
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        web = new WebView(this);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The WebView's cookies are the session that WidgetSource reads.
        CookieManager.getInstance().setAcceptCookie(true);
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return leave(request.getUrl());
            }

            @Override public void onPageFinished(WebView view, String url) {
                track(Uri.parse(url));
            }
        });
        setContentView(web);
        // PelsavexMessagingService shows nothing without this permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {android.Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
        open(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        open(intent);
    }

    private void open(Intent intent) {
        Uri data = intent.getData();
        // A sign-in callback stays where the WebView is, unless nothing is loaded yet.
        if (data != null && BrowserLogin.callback(data.toString())
                && (complete(data.toString()) || web.getUrl() != null)) return;
        web.loadUrl(SERVICE + safePath(intent.getStringExtra("path")));
    }

    /**
     * Posts the callback's ticket with the kept verifier. The kept pair is used once.
     */
    private boolean complete(String callback) {
        SharedPreferences login = getSharedPreferences("login", MODE_PRIVATE);
        String verifier = login.getString("verifier", null);
        String ticket = BrowserLogin.ticket(callback, login.getString("state", null));
        login.edit().remove("verifier").remove("state").apply();
        if (ticket == null || verifier == null) return false;
        web.postUrl(SERVICE + "/auth/social/app/complete", BrowserLogin.body(ticket, verifier));
        return true;
    }

    /**
     * True when the link is not for the WebView: a social start link or an untrusted link opens in
     * the browser.
     */
    private boolean leave(Uri uri) {
        String link = uri.toString();
        if (BrowserLogin.start(link)) {
            // Kept in preferences so that they outlive this activity while the browser is open.
            String verifier = BrowserLogin.random();
            String state = BrowserLogin.random();
            getSharedPreferences("login", MODE_PRIVATE).edit()
                    .putString("verifier", verifier).putString("state", state).apply();
            link = BrowserLogin.startUrl(link, verifier, state);
        } else if (trusted(uri)) {
            return false;
        }
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        return true;
    }

    private void track(Uri uri) {
        if (!trusted(uri)) return;
        String path = uri.getPath();
        if (AppNavigation.signedInPath(path)) PelsavexWidget.memberPage(this, uri);
        else if (AppNavigation.loginPage(path)) PelsavexWidget.signedOut(this);
    }

    @Override public void onBackPressed() {
        String url = web.getUrl();
        String path = url == null ? null : Uri.parse(url).getPath();
        if (AppNavigation.dashboard(path)) finish();
        else if (web.canGoBack()) web.goBack();
        else web.loadUrl(SERVICE + AppNavigation.dashboardFor(path));
    }
}
