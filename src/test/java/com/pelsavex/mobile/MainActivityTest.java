/*
 * Drives MainActivity through Robolectric's lifecycle and checks what its WebView loads, which
 * activities it starts and what it keeps in shared preferences. PostingWebView is installed as the
 * WebView shadow through @Config, so each WebView that launch builds records its postUrl call for
 * later extraction. The helpers find the WebView as the only child of the content frame, hand fake
 * main-frame requests to the activity's WebViewClient, and make page loads fire client callbacks.
 * The sign-in test keeps one controller from the start click to the callback intent, because the
 * verifier and state sit in the "login" preferences between those two steps.
 */
package com.pelsavex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 1, 2 and 3 through MainActivity as Android starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.PostingWebView.class)
public class MainActivityTest {
    /**
     * 43 characters long, the length BrowserLogin.random() gives; NavigationRulesTest shows that
     * BrowserLogin.ticket refuses a 42-character ticket.
     */
    private static final String TICKET = "T".repeat(43);

    /** ShadowWebView does not record postUrl: this one does. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Stays null until postUrl runs, so a null here means nothing was posted.
         */
        String postedUrl;
        byte[] postedBody;

        @Implementation
        protected void postUrl(String url, byte[] body) {
            postedUrl = url;
            postedBody = body;
        }
    }

    /**
     * setup() runs create, start and resume, so onCreate has already loaded the intent's page when
     * this returns; setClass gives a bare intent its component.
     */
    static ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
    }

    /**
     * MainActivity passes the WebView alone to setContentView, so it is child 0 of the content
     * frame.
     */
    static WebView web(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String loaded(MainActivity activity) {
        return shadowOf(web(activity)).getLastLoadedUrl();
    }

    /**
     * Calls the activity's own WebViewClient, so the result is MainActivity.leave's answer: true
     * when the link went to another activity, false when the WebView keeps it.
     */
    private static boolean click(MainActivity activity, String url) {
        WebView web = web(activity);
        // The request reads as a tapped main-frame GET link; of its fields, the client reads only
        // getUrl.
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request);
    }

    /**
     * Page loads only reach onPageFinished, and so MainActivity.track, after the callbacks are
     * switched on and the main looper is drained.
     */
    private static void reach(MainActivity activity, String url) {
        // From now on the WebView tells its client each page that it reaches.
        shadowOf(web(activity)).performSuccessfulPageLoadClientCallbacks();
        web(activity).loadUrl(url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void opensThePageThatTheIntentNames() {
        // A plain service path is loaded as it stands; the protocol-relative path below fails
        // safePath and gives the member start page.
        assertEquals("https://service.example/member/assets",
                loaded(launch(new Intent().putExtra("path", "/member/assets")).get()));
        assertEquals("https://service.example/member",
                loaded(launch(new Intent().putExtra("path", "//evil.example/x")).get()));
    }

    @Test public void signsInThroughTheBrowser() {
        ActivityController<MainActivity> controller = launch(new Intent());
        MainActivity activity = controller.get();
        // A social start link leaves for the browser, so the WebView keeps the page loaded at
        // launch.
        assertTrue(click(activity, "https://service.example/auth/social/kakao/start?next=/x"));
        assertEquals("https://service.example/member", loaded(activity));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        Uri start = browser.getData();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("/auth/social/kakao/start", start.getPath());
        // The pair that leave kept is read back to match it against the app_state and
        // app_challenge in the browser link.
        SharedPreferences login = activity.getSharedPreferences("login", 0);
        String state = login.getString("state", null);
        String verifier = login.getString("verifier", null);
        assertEquals(state, start.getQueryParameter("app_state"));
        assertEquals(BrowserLogin.challenge(verifier), start.getQueryParameter("app_challenge"));
        // startUrl rebuilds the link from its path, so the original next parameter is dropped.
        assertNull(start.getQueryParameter("next"));

        // The callback reaches the running activity through onNewIntent, where complete() posts
        // the ticket with the verifier kept by the click.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(
                "com.pelsavex.mobile.login://auth/complete?ticket=" + TICKET + "&state=" + state)));
        PostingWebView posted = Shadow.extract(web(activity));
        assertEquals("https://service.example/auth/social/app/complete", posted.postedUrl);
        assertEquals("ticket=" + TICKET + "&verifier=" + verifier,
                new String(posted.postedBody, StandardCharsets.US_ASCII));
        // complete removes the pair before posting, so a repeated callback finds no state to
        // match.
        assertNull(login.getString("state", null));
    }

    @Test public void aCallbackWithAnotherStatePostsNothing() {
        ActivityController<MainActivity> controller = launch(new Intent());
        MainActivity activity = controller.get();
        click(activity, "https://service.example/auth/social/google/start");
        // The state in this callback differs from the kept one, so BrowserLogin.ticket gives null,
        // complete posts nothing, and the WebView still shows the member start page.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(
                "com.pelsavex.mobile.login://auth/complete?ticket=" + TICKET + "&state=" + TICKET)));
        assertNull(((PostingWebView) Shadow.extract(web(activity))).postedUrl);
        assertEquals("https://service.example/member", loaded(activity));
    }

    @Test public void linksStayInTheAppOnlyOnTheService() {
        MainActivity activity = launch(new Intent()).get();
        // The www host counts as the service, so the WebView keeps the link and leave returns
        // false.
        assertFalse(click(activity, "https://www.service.example/member/assets"));
        // An off-service link is handed to an ACTION_VIEW activity unchanged.
        assertTrue(click(activity, "https://evil.example/member"));
        assertEquals("https://evil.example/member",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test public void memberPagesRecordTheOriginAndTheLoginPageSignsOut() {
        MainActivity activity = launch(new Intent()).get();
        SharedPreferences widgets = PelsavexWidget.prefs(activity);
        // A signed-in path records the page's origin, www host included, and clears loggedOut.
        reach(activity, "https://www.service.example/member/assets");
        assertEquals("https://www.service.example", widgets.getString("origin", null));
        assertFalse(widgets.getBoolean("loggedOut", true));
        // The login page sets loggedOut again.
        reach(activity, "https://service.example/member/login");
        assertTrue(widgets.getBoolean("loggedOut", false));
    }

    @Test public void backLeavesOnlyFromADashboard() {
        // /admin/users is no dashboard and the WebView has no history, so the first back loads the
        // path that dashboardFor gives; the second back finds that admin page loaded and finishes.
        MainActivity admin = launch(new Intent().putExtra("path", "/admin/users")).get();
        admin.onBackPressed();
        assertFalse(admin.isFinishing());
        assertEquals("https://service.example/admin", loaded(admin));
        admin.onBackPressed();
        assertTrue(admin.isFinishing());
    }
}
