/*
 * Loads widget data from the member API using the web view's cookies. current() takes the origin
 * from preferences, accepts only two fixed origins, and pulls a session cookie from CookieManager;
 * it returns null when the user is logged out or no session is usable. fetch() drives read() for
 * the asset board and calendar months and fills a WidgetData. Every catch rethrows LoginRequired,
 * so callers can tell an expired session apart from other failures, which are absorbed into
 * WidgetData fields.
 */
package com.pelsavex.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;

import org.json.JSONException;
import org.json.JSONObject;

final class WidgetSource {
    /**
     * read throws this on 401, 403 or any 3xx. Because it extends IOException, each catch rethrows
     * it before the generic IOException branch.
     */
    static final class LoginRequired extends IOException {}

    final String origin;
    private final String cookie;

    private WidgetSource(String selectedOrigin, String selectedCookie) {
        origin = selectedOrigin;
        cookie = selectedCookie;
    }

    static WidgetSource current(Context context) {
        SharedPreferences prefs = PelsavexWidget.prefs(context);
        if (prefs.getBoolean("loggedOut", false)) return null;
        String selected = prefs.getString("origin", "https://service.example");
        // Any other origin yields null, so the cookie is only ever sent to those two hosts.
        if (!"https://service.example".equals(selected) && !"https://www.service.example".equals(selected)) return null;
        // CookieManager returns a "name=value; name=value" string, or null when there are none.
        String jar = CookieManager.getInstance().getCookie(selected + "/member-api/");
        if (jar == null) return null;
        // The member session wins; the legacy session is only a fallback.
        String fallback = null;
        for (String item : jar.split(";")) {
            String cookie = item.trim();
            // The length test rejects a cookie with an empty value such as
            // "pelsavex_member_session=".
            if (cookie.startsWith("pelsavex_member_session=")
                    && cookie.length() > "pelsavex_member_session=".length()) {
                return new WidgetSource(selected, cookie);
            }
            if (cookie.startsWith("pelsavex_session=")
                    && cookie.length() > "pelsavex_session=".length()) {
                // If several non-empty legacy cookies appear, the last one is kept.
                fallback = cookie;
            }
        }
        return fallback == null ? null : new WidgetSource(selected, fallback);
    }

    boolean same(WidgetSource other) {
        // True only when both the origin and the full cookie string match; null gives false.
        return other != null && origin.equals(other.origin) && cookie.equals(other.cookie);
    }

    private JSONObject read(String path, boolean refresh) throws IOException, JSONException {
        URL url = new URL(origin + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(6500);
            connection.setReadTimeout(refresh ? 18000 : 11000);
            // Redirects are not followed, so a redirect to a login page arrives as a 3xx and
            // becomes LoginRequired.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cookie", cookie);
            if (refresh) {
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Origin", origin);
                connection.setDoOutput(true);
                // A refresh sends a POST with an empty body; closing the output stream sends the
                // request.
                connection.setFixedLengthStreamingMode(0);
                connection.getOutputStream().close();
            }
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN
                    || (status >= 300 && status < 400)) {
                throw new LoginRequired();
            }
            if (status != HttpURLConnection.HTTP_OK) throw new IOException("Widget data unavailable");
            try (InputStreamReader reader =
                         new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                char[] chunk = new char[8192];
                StringBuilder raw = new StringBuilder();
                for (int count; (count = reader.read(chunk)) != -1; ) {
                    // Caps the body at 8388608 chars (8 × 1024 × 1024). With 8388000 chars held, a
                    // further 8192-char chunk throws.
                    if (raw.length() + count > 8388608) {
                        throw new IOException("Calendar too large");
                    }
                    raw.append(chunk, 0, count);
                }
                return new JSONObject(raw.toString());
            }
        } finally {
            // Runs on every exit, including the exceptions thrown above.
            connection.disconnect();
        }
    }

    /**
     * NEED_ASSETS asks for assets, NEED_TODAY for the current month's calendar, and NEED_WEEK also
     * for the Monday's month when that month differs.
     */
    WidgetData fetch(int requested) throws LoginRequired {
        WidgetData out = new WidgetData(LocalDate.now(WidgetData.SEOUL));
        if ((requested & PelsavexWidget.NEED_ASSETS) != 0) {
            try {
                JSONObject board = read("/member-api/asset-board?environment=LIVE", false);
                JSONObject snapshot = board.optJSONObject("snapshot");
                // optLong returns 0 when fetched_at is missing, so such a snapshot also counts as
                // stale; otherwise it is stale once more than 60 seconds old.
                boolean stale = snapshot == null
                        || Instant.now().getEpochSecond() - snapshot.optLong("fetched_at")
                        > 60L;
                // A refresh is attempted only when keys are saved. If it fails, the first board is
                // kept and previousSnapshot marks it as old data.
                if (board.optBoolean("keys_saved") && stale) {
                    try {
                        board = read("/member-api/asset-board/refresh?environment=LIVE", true);
                    } catch (LoginRequired stopped) {
                        throw stopped;
                    } catch (IOException | JSONException ignored) {
                        out.previousSnapshot = true;
                    }
                }
                out.applyAssets(board);
            } catch (LoginRequired stopped) {
                throw stopped;
            } catch (IOException | JSONException ignored) {
                // If the first read fails, no assets are applied and only this message is set.
                out.assetInfo = "자산 연결 확인 필요";
            }
        }
        if ((requested & PelsavexWidget.NEED_TODAY) != 0) {
            // If today falls in one month and out.monday in the previous one, a week request reads
            // both months.
            YearMonth current = YearMonth.from(out.today);
            YearMonth monday = YearMonth.from(out.monday);
            readMonth(out, current);
            if ((requested & PelsavexWidget.NEED_WEEK) != 0 && !monday.equals(current)) {
                readMonth(out, monday);
            }
        }
        return out;
    }

    /**
     * Reads one month into out. A failure loses only that month, while LoginRequired still
     * propagates.
     */
    private void readMonth(WidgetData out, YearMonth month) throws LoginRequired {
        try {
            out.applyCalendar(month, read("/member-api/home-dashboard/calendar?month=" + month, false));
        } catch (LoginRequired stopped) {
            throw stopped;
        } catch (IOException | JSONException | DateTimeException ignored) {}
    }
}
