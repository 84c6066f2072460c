/*
 * Runs the widgets against a local ServiceStandIn as the app joins them: widgets are added through
 * WidgetSettingsActivityTest, a session is set as a WebView cookie, and runJob executes the
 * scheduled WidgetRefreshJob the way JobScheduler would, after which each widget's views are read
 * back through the shadow AppWidgetManager. serve writes the member file the service reads, with
 * one closing record per day of the current Seoul week up to today, two positions and a live
 * snapshot, so every expected number below follows from it. Widget state is cleared before each
 * test, and the static helpers are shared with PushTest and PhoneStart.
 */
package com.pelsavex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import example.service.ServiceStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowJobService;

/** Jobs 6, 7 and 8: the widgets against the service's stand-in, as the app joins itself. */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {
    /**
     * The cookie written into the member file; the last test shows WidgetSource prefers this
     * cookie name over pelsavex_session.
     */
    static final String SESSION = "pelsavex_member_session=member-1";
    @Rule public final TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Taken in WidgetData.SEOUL so the day index matches the records serve writes.
     */
    private final LocalDate today = LocalDate.now(WidgetData.SEOUL);
    /**
     * Monday 0 through Sunday 6.
     */
    private final int todayIndex = today.getDayOfWeek().getValue() - 1;
    private ServiceStandIn service;

    /** The member's data: day i of this week (Monday 0) closed with a pnl of i + 1.25 USDT. */
    static ServiceStandIn serve(Path file, String cookie, long fetchedAt) throws Exception {
        LocalDate today = LocalDate.now(WidgetData.SEOUL);
        LocalDate monday = today.minusDays(today.getDayOfWeek().getValue() - 1L);
        JSONArray records = new JSONArray();
        // Records run from Monday to today inclusive, and day i gets pnl i + 1.25; on a Wednesday
        // the three records hold 1.25, 2.25 and 3.25.
        for (int i = 0; !monday.plusDays(i).isAfter(today); i++) {
            records.put(new JSONObject().put("day", monday.plusDays(i).toString())
                    .put("closing", true).put("currency", "USDT").put("pnl", (i + 1) + ".25"));
        }
        JSONArray positions = new JSONArray()
                .put(position("BTCUSDT", "매수", "12.5", "90000", "90600"))
                .put(position("ETHUSDT", "매도", "-3.2", "3100.5", "3110"));
        JSONObject snapshot = new JSONObject().put("environment", "LIVE")
                .put("fetched_at", fetchedAt)
                .put("spot_available", true).put("futures_available", true)
                .put("spot_assets", new JSONArray().put(new JSONObject()
                        .put("currency", "USDT").put("wallet", "1000.50")))
                .put("assets", new JSONArray().put(new JSONObject()
                        .put("currency", "USDT").put("equity", "234.25")))
                .put("positions", positions);
        // One file holds the cookie, the board with its snapshot and the records, and the service
        // on port 443 answers from it.
        Files.writeString(file, new JSONObject().put("cookie", cookie)
                .put("board", new JSONObject().put("environment", "LIVE")
                        .put("keys_saved", true).put("snapshot", snapshot))
                .put("records", records).toString());
        return ServiceStandIn.start(file, 443);
    }

    private static JSONObject position(String symbol, String direction, String pnl, String entry,
                                       String mark) throws Exception {
        return new JSONObject().put("symbol", symbol).put("direction", direction)
                .put("currency", "USDT").put("pnl", pnl)
                .put("entry_price", entry).put("mark_price", mark);
    }

    @Before public void startService() throws Exception {
        // Runs before the service starts, so each test begins from PelsavexWidget's cleared state.
        PelsavexWidget.clear();
        // The snapshot is an hour old, so the app asks the service to refresh it.
        service = serve(folder.newFile("member.json").toPath(), SESSION,
                Instant.now().getEpochSecond() - 3600);
    }

    @After public void stopService() {
        service.close();
    }

    static void signIn(String cookie) {
        CookieManager.getInstance().setCookie("https://service.example", cookie);
    }

    /** Runs the job that the app scheduled, as the system does, until it finishes. */
    static void runJob(Application app) throws Exception {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // getPendingJob gives null when nothing is scheduled, so callers need a job in place;
        // PhoneStart checks first.
        JobInfo job = scheduler.getPendingJob(PelsavexWidget.JOB);
        assertEquals(WidgetRefreshJob.class.getName(), job.getService().getClassName());
        WidgetRefreshJob refresh = Robolectric.setupService(WidgetRefreshJob.class);
        ShadowJobService shadow = shadowOf(refresh);
        // The parameters carry only the pending job's id and extras; the other arguments are left
        // empty.
        boolean running = refresh.onStartJob(new JobParameters(null, null, job.getId(),
                job.getExtras(), null, null, 0, false, false, false, null, null, null));
        // A job still running is polled every 10 ms, draining the main looper each time, for at
        // most 1000 rounds, about ten seconds.
        for (int i = 0; running && !shadow.getIsJobFinished() && i < 1000; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A finished job is removed here unless it asked to be rescheduled, so a later
        // getPendingJob sees only jobs scheduled again.
        if (!shadow.getIsRescheduleNeeded()) scheduler.cancel(job.getId());
        refresh.onDestroy();
    }

    private View view(int id) {
        // The view inflated from the last RemoteViews applied to that widget id.
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
    }

    private String text(int id, int view) {
        return ((TextView) view(id).findViewById(view)).getText().toString();
    }

    private void tap(int id, int view) {
        view(id).findViewById(view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system's broadcast to the widget provider. */
    private void broadcast(Intent intent) {
        // The explicit component sends the broadcast straight to PelsavexWidget.
        app.sendBroadcast(intent.setComponent(new ComponentName(app, PelsavexWidget.class)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String signed(double value) {
        // Locale.US fixes the decimal point; the plus sign is always written, which fits the
        // positive sums here.
        return String.format(java.util.Locale.US, "+%.2f", value);
    }

    @Test public void eachKindShowsTheMembersData() throws Exception {
        signIn(SESSION);
        int account = WidgetSettingsActivityTest.add("account");
        int position = WidgetSettingsActivityTest.add("position");
        int week = WidgetSettingsActivityTest.add("week");
        // One job run refreshes all three widgets.
        runJob(app);

        // Today's pnl is todayIndex + 1.25, so 3.25 on a Wednesday.
        assertEquals(signed(todayIndex + 1.25) + " USDT", text(account, R.id.widget_value));
        // 1,234.75 = spot wallet 1000.50 + futures equity 234.25.
        assertEquals("계좌 자산  1,234.75 USDT", text(account, R.id.widget_detail));
        // The stamp shows month.day and hour:minute of the snapshot time.
        assertTrue(text(account, R.id.widget_stamp), text(account, R.id.widget_stamp)
                .matches("자산 \\d\\d\\.\\d\\d \\d\\d:\\d\\d"));

        // The first of the two positions is shown first.
        assertEquals("BTCUSDT · 매수 보유 (1/2)", text(position, R.id.widget_title));
        assertEquals("+12.50 USDT · 미실현", text(position, R.id.widget_value));
        // Prices are shown as whole numbers with grouping: 90000 gives 90,000.
        assertEquals("진입 90,000    현재 90,600", text(position, R.id.widget_detail));

        double total = 0;
        // Days after today show a dash and are not summed.
        for (int day = 0; day < 7; day++) {
            View cell = ((android.view.ViewGroup) view(week).findViewById(R.id.widget_days)).getChildAt(day);
            String value = ((TextView) cell.findViewById(R.id.day_value)).getText().toString();
            assertEquals(WidgetData.DAYS[day],
                    ((TextView) cell.findViewById(R.id.day_label)).getText().toString());
            assertEquals(day <= todayIndex ? signed(day + 1.25) : "—", value);
            if (day <= todayIndex) total += day + 1.25;
        }
        // The sum of i + 1.25 for each day up to today; on a Wednesday 1.25 + 2.25 + 3.25 = 6.75.
        assertEquals(signed(total) + " USDT", text(week, R.id.widget_value));
        LocalDate monday = today.minusDays(todayIndex);
        DateTimeFormatter format = DateTimeFormatter.ofPattern("MM.dd");
        // The title spans Monday to Sunday of this week.
        assertEquals("주간 실현손익 · " + format.format(monday) + " – "
                + format.format(monday.plusDays(6)), text(week, R.id.widget_title));
    }

    @Test public void withoutASessionTheWidgetAsksForSignIn() throws Exception {
        // With no cookie the widget asks for sign-in and no refresh job is scheduled.
        int account = WidgetSettingsActivityTest.add("account");
        assertEquals("로그인 후 확인", text(account, R.id.widget_value));
        assertNull(app.getSystemService(JobScheduler.class).getPendingJob(PelsavexWidget.JOB));

        // A session that the service no longer knows gets a 401.
        signIn("pelsavex_member_session=ended");
        // The reload tap schedules the job that runJob then executes with the unknown session.
        tap(account, R.id.widget_reload);
        runJob(app);
        assertEquals("로그인 후 확인", text(account, R.id.widget_value));
    }

    @Test public void buttonsCycleReloadAndOpenTheApp() throws Exception {
        signIn(SESSION);
        int position = WidgetSettingsActivityTest.add("position");
        int account = WidgetSettingsActivityTest.add("account");
        runJob(app);
        // The next button shows because there are two positions.
        assertEquals(View.VISIBLE, view(position).findViewById(R.id.widget_next).getVisibility());
        tap(position, R.id.widget_next);
        assertEquals("ETHUSDT · 매도 보유 (2/2)", text(position, R.id.widget_title));
        assertEquals("-3.20 USDT · 미실현", text(position, R.id.widget_value));
        // A second tap wraps back to the first position.
        tap(position, R.id.widget_next);
        assertEquals("BTCUSDT · 매수 보유 (1/2)", text(position, R.id.widget_title));

        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // runJob removed the finished job, so the reload tap below is what schedules a new one.
        assertNull(scheduler.getPendingJob(PelsavexWidget.JOB));
        tap(account, R.id.widget_reload);
        assertNotNull(scheduler.getPendingJob(PelsavexWidget.JOB));

        tap(position, R.id.widget_root);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The tap's intent, launched as the activity, loads the assets page through its path
        // extra.
        assertEquals("https://service.example/member/assets",
                shadowOf(MainActivityTest.web(MainActivityTest.launch(open).get())).getLastLoadedUrl());
        tap(account, R.id.widget_root);
        // The account widget opens the member dashboard path.
        assertEquals("/member/dashboard", shadowOf(app).getNextStartedActivity().getStringExtra("path"));
    }

    @Test public void deleteRestoreAndDisable() throws Exception {
        signIn(SESSION);
        int gone = WidgetSettingsActivityTest.add("week");
        int kept = WidgetSettingsActivityTest.add("position");
        // A transparency is stored for the kept widget to check that it follows the restore.
        PelsavexWidget.prefs(app).edit().putInt("transparency." + kept, 30).apply();
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, gone));
        // The deleted widget loses its kind; the other keeps its own.
        assertNull(PelsavexWidget.type(app, gone));
        assertEquals("position", PelsavexWidget.type(app, kept));

        // A new id unlike any in use, standing for the id the system gives after a restore.
        int restored = kept + 100;
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_RESTORED)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OLD_IDS, new int[] {kept})
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {restored}));
        assertEquals("position", PelsavexWidget.type(app, restored));
        assertEquals(30, PelsavexWidget.transparency(app, restored));
        // Settings move to the new id, and the old id's keys are removed.
        assertFalse(PelsavexWidget.prefs(app).contains("kind." + kept));

        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // A refresh job is pending here, and disabling the widgets cancels it.
        assertNotNull(scheduler.getPendingJob(PelsavexWidget.JOB));
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertNull(scheduler.getPendingJob(PelsavexWidget.JOB));
    }

    @Test public void theMemberSessionWinsAndOnlyTheServiceGetsIt() throws Exception {
        signIn("pelsavex_session=legacy-1");
        // A source built from the legacy cookie alone.
        WidgetSource legacy = WidgetSource.current(app);
        signIn(SESSION);
        WidgetSource member = WidgetSource.current(app);
        // Sources built from different cookies do not count as the same.
        assertFalse(member.same(legacy));
        assertEquals(new java.math.BigDecimal("1234.75"),
                member.fetch(PelsavexWidget.NEED_ASSETS).assets);
        // The service rejects the legacy cookie, which fetch reports as LoginRequired.
        assertThrows(WidgetSource.LoginRequired.class, () -> legacy.fetch(PelsavexWidget.NEED_ASSETS));
        // An empty member session counts as none.
        signIn("pelsavex_member_session=");
        // The legacy cookie is still set, so current falls back to it.
        assertTrue(legacy.same(WidgetSource.current(app)));

        // A recorded origin off the service gives no source at all.
        PelsavexWidget.prefs(app).edit().putString("origin", "https://evil.example").apply();
        assertNull(WidgetSource.current(app));
        PelsavexWidget.prefs(app).edit().putString("origin", "https://www.service.example").apply();
        signIn("pelsavex_session=legacy-1");
        // With the origin on the www host, a cookie set for the bare host is not used; only a
        // session set for the origin itself gives a source.
        assertNull(WidgetSource.current(app));
        CookieManager.getInstance().setCookie("https://www.service.example", SESSION);
        assertEquals("https://www.service.example", WidgetSource.current(app).origin);
        // loggedOut gives no source even while a session cookie is present.
        PelsavexWidget.prefs(app).edit().putBoolean("loggedOut", true).apply();
        assertNull(WidgetSource.current(app));
    }
}
