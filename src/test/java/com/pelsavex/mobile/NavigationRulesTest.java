/*
 * Checks the pure rules behind MainActivity's navigation one call at a time: which intent paths
 * are kept, which URLs count as the service, which links start a browser sign-in and how they are
 * rewritten, when a callback yields a ticket, and which paths are dashboards or signed-in pages.
 * Robolectric runs it so that android.net.Uri works.
 */
package com.pelsavex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of BrowserLogin, AppNavigation and MainActivity's path checks. */
@RunWith(RobolectricTestRunner.class)
public class NavigationRulesTest {
    /**
     * Two 43-character values, the length of BrowserLogin.random(), used as state and ticket.
     */
    private static final String A = "A".repeat(43);
    private static final String B = "B".repeat(43);
    private static final String CALLBACK = "com.pelsavex.mobile.login://auth/complete?";

    @Test public void onlyPlainServicePathsAreSafe() {
        assertEquals("/member/assets?tab=1", MainActivity.safePath("/member/assets?tab=1"));
        // null and "/a b" make URI.create throw, which safePath catches; the others fail its
        // leading-slash, double-slash, backslash, scheme or authority checks.
        for (String bad : new String[] {null, "", "member", "//evil.example/x",
                "https://evil.example/", "/a\\b", "/a b", "javascript:alert(1)"}) {
            assertEquals(bad, "/member", MainActivity.safePath(bad));
        }
    }

    @Test public void onlyTheServiceOverHttpsIsTrusted() {
        // The default https port and the www host are both accepted.
        assertTrue(MainActivity.trusted(Uri.parse("https://www.service.example:443/member")));
        assertFalse(MainActivity.trusted(null));
        for (String bad : new String[] {"http://service.example/", "https://evil.example/",
                "https://user@service.example/", "https://service.example:8443/",
                "https://service.example.evil/", "https://service.example/ bad"}) {
            // Each one fails on a single point: scheme, host, user info, port, host suffix or a
            // space in the path.
            assertFalse(bad, BrowserLogin.trusted(bad));
        }
    }

    @Test public void startLinksAreTheThreeSocialStarts() {
        // A trailing slash is accepted; another provider, an extra segment or plain http is not.
        assertTrue(BrowserLogin.start("https://service.example/auth/social/naver/start/"));
        assertFalse(BrowserLogin.start("https://service.example/auth/social/github/start"));
        assertFalse(BrowserLogin.start("https://service.example/auth/social/google/start/x"));
        assertFalse(BrowserLogin.start("http://service.example/auth/social/google/start"));
        // RFC 7636's example: the challenge is the unpadded URL-safe SHA-256 of the verifier.
        assertEquals("https://service.example/auth/social/google/start"
                        + "?app_challenge=E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM&app_state=" + A,
                BrowserLogin.startUrl("https://service.example/auth/social/google/start?x=1#f",
                        "dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk", A));
        // Matches the length of A, B and the verifier used above.
        assertEquals(43, BrowserLogin.random().length());
    }

    @Test public void onlyAWellFormedCallbackWithTheKeptStateGivesTheTicket() {
        assertEquals(B, BrowserLogin.ticket(CALLBACK + "ticket=" + B + "&state=" + A, A));
        // The order of the two parameters does not matter.
        assertEquals(B, BrowserLogin.ticket(CALLBACK + "state=" + A + "&ticket=" + B, A));
        // Refused in turn: another state, a trailing ampersand, an extra parameter, a repeated
        // ticket, a 42-character ticket, a fragment, another host and another scheme.
        for (String bad : new String[] {
                CALLBACK + "ticket=" + B + "&state=" + B,
                CALLBACK + "ticket=" + B + "&state=" + A + "&",
                CALLBACK + "ticket=" + B + "&state=" + A + "&x=1",
                CALLBACK + "ticket=" + B + "&ticket=" + B + "&state=" + A,
                CALLBACK + "ticket=" + B.substring(1) + "&state=" + A,
                CALLBACK + "ticket=" + B + "&state=" + A + "#f",
                "com.pelsavex.mobile.login://evil/complete?ticket=" + B + "&state=" + A,
                "https://service.example/complete?ticket=" + B + "&state=" + A}) {
            assertNull(bad, BrowserLogin.ticket(bad, A));
        }
        // With no kept state, even a well-formed callback gives no ticket.
        assertNull(BrowserLogin.ticket(CALLBACK + "ticket=" + B + "&state=" + A, null));
    }

    @Test public void dashboardsAndSignedInPages() {
        // A trailing slash is allowed on both dashboards.
        for (String path : new String[] {"/member", "/member/", "/admin/dashboard", "/admin/dashboard/"}) {
            assertTrue(path, AppNavigation.dashboard(path));
        }
        assertFalse(AppNavigation.dashboard("/member/assets"));
        assertFalse(AppNavigation.dashboard(null));
        assertTrue(AppNavigation.signedInPath("/admin/users"));
        assertFalse(AppNavigation.signedInPath("/member/login/"));
        // signedInPath matches the member segment as a whole, not as a prefix of a longer name.
        assertFalse(AppNavigation.signedInPath("/membership"));
        assertEquals("/admin", AppNavigation.dashboardFor("/admin/users"));
        // A null path falls back to the member dashboard.
        assertEquals("/member", AppNavigation.dashboardFor(null));
    }
}
