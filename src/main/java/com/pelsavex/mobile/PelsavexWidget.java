/*
 * Runs the home-screen widgets, each showing either an account summary, held positions or weekly
 * realized PnL. Per-widget settings (kind, shown position index, transparency) live in one private
 * SharedPreferences file under keys suffixed with the widget id, while the static fields data,
 * source and coverage cache the last fetch for the whole process. request paints every widget from
 * that cache and, when the cache is missing, stale or too narrow, schedules WidgetRefreshJob,
 * which returns its result through accept. render builds every RemoteViews, and the NEXT and
 * REFRESH buttons it wires come back as broadcasts to onReceive.
 */
package com.pelsavex.mobile;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONObject;

public final class PelsavexWidget extends AppWidgetProvider {
    /**
     * Widget kinds stored under kind.<id>; a widget with no stored kind renders as unconfigured
     * and adds nothing to required().
     */
    static final String ACCOUNT = "account";
    static final String POSITION = "position";
    static final String WEEK = "week";

    /**
     * One id is used to schedule, look up and cancel the refresh job, so at most one refresh is
     * pending at a time.
     */
    static final int JOB = 732190;
    /**
     * Bit flags combined by required(); coverage keeps the flags the cached data was fetched for,
     * so (coverage & need) == need tests whether the cache serves every widget.
     */
    static final int NEED_ASSETS = 1, NEED_TODAY = 2, NEED_WEEK = 4;

    private static final String PREFIX = "com.pelsavex.mobile.widget.";
    /**
     * FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent that has the same
     * request code (the widget id) and the same action.
     */
    private static final int FLAGS = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
    private static final int RED = 0xFFD64355;
    private static final int GREEN = 0xFF119465;
    private static final int INK = 0xFF172E52;
    /**
     * Process-wide cache shared by every widget; clear() resets all three fields together so
     * coverage never describes other data.
     */
    private static WidgetData data;
    private static WidgetSource source;
    private static int coverage;

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("pelsavex_home_widgets", Context.MODE_PRIVATE);
    }

    static String type(Context context, int id) {
        return prefs(context).getString("kind." + id, null);
    }

    static int transparency(Context context, int id) {
        // Clamped to 0..100 so backgroundAlpha always yields 0..255 even if a bad value was
        // stored.
        return Math.max(0, Math.min(100, prefs(context).getInt("transparency." + id, 0)));
    }

    static int backgroundAlpha(int transparency) {
        // Transparency 25 gives 255 * 75 / 100 = 191.25, rounded to 191; 0 gives fully opaque 255
        // and 100 gives 0.
        return Math.round(255f * (100 - transparency) / 100f);
    }

    static int dayBackground(int alpha) {
        // Places the alpha in the top byte over a fixed RGB, so alpha must stay in 0..255; 191
        // gives 0xBFF2F7FF.
        return alpha << 24 | 0xF2F7FF;
    }

    static String title(String type) {
        if (POSITION.equals(type)) return "보유 포지션";
        if (WEEK.equals(type)) return "주간 실현손익";
        return "계좌 요약";
    }

    /**
     * Rejects ids not bound to this provider, including the -1 that onReceive uses when the extra
     * is missing, since no provider info matches.
     */
    static boolean owns(Context context, int id) {
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(context).getAppWidgetInfo(id);
        return info != null && new ComponentName(context, PelsavexWidget.class).equals(info.provider);
    }

    static int[] ids(Context context) {
        return AppWidgetManager.getInstance(context).getAppWidgetIds(
                new ComponentName(context, PelsavexWidget.class));
    }

    /**
     * Unions the needs of all placed widgets: one account widget plus one week widget gives
     * (1|2)|(2|4) = 7; with no widgets the result is 0 and nothing is fetched.
     */
    static int required(Context context) {
        int value = 0;
        for (int id : ids(context)) {
            String type = type(context, id);
            if (ACCOUNT.equals(type)) value |= NEED_ASSETS | NEED_TODAY;
            if (POSITION.equals(type)) value |= NEED_ASSETS;
            if (WEEK.equals(type)) value |= NEED_TODAY | NEED_WEEK;
        }
        return value;
    }

    /**
     * Only a trusted URI whose path is exactly /member or lies under /member/ is accepted, so
     * /members is ignored; the origin is rebuilt as https plus the host.
     */
    static void memberPage(Context context, Uri uri) {
        if (!MainActivity.trusted(uri)) return;
        String path = uri.getPath();
        if (path == null || (!"/member".equals(path) && !path.startsWith("/member/"))) return;
        prefs(context).edit()
                .putString("origin", "https://" + uri.getHost())
                .putBoolean("loggedOut", false)
                .apply();
        if (ids(context).length > 0) request(context, false);
    }

    /**
     * Marks the sign-out, cancels any pending refresh, drops the cache and repaints every widget
     * with no data and the sign-in placeholder.
     */
    static void signedOut(Context context) {
        prefs(context).edit().putBoolean("loggedOut", true).apply();
        context.getSystemService(JobScheduler.class).cancel(JOB);
        clear();
        for (int id : ids(context)) paint(context, id, null, "로그인 후 확인");
    }

    static void clear() {
        data = null;
        source = null;
        coverage = 0;
    }

    /**
     * Widgets are always repainted from the cache first so they show something at once; a fetch is
     * only scheduled afterwards if needed.
     */
    static void request(Context context, boolean forceFetch) {
        int need = required(context);
        if (need == 0) return;
        WidgetSource current = WidgetSource.current(context);
        // Data cached for a different or absent source is dropped before painting, so it is not
        // shown under the current one.
        if (current == null || !current.same(source)) clear();
        for (int id : ids(context)) {
            paint(context, id, data, current == null ? "로그인 후 확인" : "연결 후 갱신");
        }
        if (current == null) return;
        // The fetch is skipped only when not forced, the cache covers every need, its date equals
        // today in Seoul and it was read under 60 seconds ago; read 45 seconds ago it is reused,
        // at 61 a job is scheduled.
        if (!forceFetch && data != null && (coverage & need) == need
                && data.today.equals(LocalDate.now(WidgetData.SEOUL))
                && Instant.now().getEpochSecond() - data.readAt < 60) return;
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // If a job is already pending nothing new is scheduled; that job reads required() itself
        // when it starts, so later needs are still picked up.
        if (scheduler.getPendingJob(JOB) == null) {
            JobInfo job = new JobInfo.Builder(JOB, new ComponentName(context, WidgetRefreshJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(0)
                    .build();
            scheduler.schedule(job);
        }
    }

    /**
     * Called from the refresh job on the main thread; replaces the whole cache, and got becomes
     * coverage, so a null fetch with the sign-in placeholder leaves no data to reuse.
     */
    static void accept(Context context, WidgetSource value, WidgetData fetched, int got) {
        source = value;
        data = fetched;
        coverage = got;
        for (int id : ids(context)) {
            paint(context, id, data, fetched == null ? "로그인 후 확인" : "연결 후 갱신");
        }
    }

    /**
     * Kind and transparency are reread from preferences on each paint, so a settings change shows
     * on the next paint.
     */
    private static void paint(Context context, int id, WidgetData values, String unavailable) {
        String type = type(context, id);
        AppWidgetManager.getInstance(context).updateAppWidget(
                id, render(context, id, type, values, unavailable, false, transparency(context, id)));
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // The passed ids are ignored because request paints every id of this provider.
        request(context, false);
    }

    @Override
    public void onDeleted(Context context, int[] ids) {
        SharedPreferences.Editor edit = prefs(context).edit();
        // Removing the kind keys keeps deleted widgets from adding needs in required().
        for (int id : ids) edit.remove("kind." + id).remove("pos." + id)
                .remove("transparency." + id);
        edit.apply();
    }

    @Override
    public void onDisabled(Context context) {
        clear();
        context.getSystemService(JobScheduler.class).cancel(JOB);
    }

    @Override
    public void onRestored(Context context, int[] oldIds, int[] newIds) {
        SharedPreferences old = prefs(context);
        SharedPreferences.Editor edit = old.edit();
        // Old and new ids are paired by index; ids past the shorter array are left untouched.
        int count = Math.min(oldIds.length, newIds.length);
        // All removals are queued first; the editor keeps only the last change per key, so when a
        // new id equals another old id the put below wins over its removal.
        for (int i = 0; i < count; i++) {
            int previous = oldIds[i];
            edit.remove("kind." + previous).remove("pos." + previous)
                    .remove("transparency." + previous);
        }
        for (int i = 0; i < count; i++) {
            // Reads go through the stored preferences, which the editor does not change before
            // apply(), so old values are still visible here.
            String type = type(context, oldIds[i]);
            if (type != null) edit.putString("kind." + newIds[i], type);
            edit.putInt("pos." + newIds[i], old.getInt("pos." + oldIds[i], 0));
            // Transparency is copied through transparency(), so the restored value is clamped; pos
            // is copied as stored.
            edit.putInt("transparency." + newIds[i], transparency(context, oldIds[i]));
        }
        edit.apply();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Actions other than NEXT and REFRESH go to AppWidgetProvider, which dispatches them to
        // onUpdate, onDeleted and the other callbacks.
        String action = intent.getAction();
        if (!"com.pelsavex.mobile.widget.NEXT".equals(action) && !"com.pelsavex.mobile.widget.REFRESH".equals(action)) {
            super.onReceive(context, intent);
            return;
        }
        int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        if (!owns(context, id)) return;
        // NEXT steps locally only for a position widget whose cached list has more than one row
        // and came from the current source; any other NEXT, and every REFRESH, forces a fetch.
        if ("com.pelsavex.mobile.widget.NEXT".equals(action) && POSITION.equals(type(context, id)) && data != null
                && data.positions != null && data.positions.length() > 1 && source != null
                && source.same(WidgetSource.current(context))) {
            int count = data.positions.length();
            // floorMod tolerates an index stored before the list shrank: stored 5 with 3 positions
            // gives 2, and 0 is saved next.
            int value = Math.floorMod(prefs(context).getInt("pos." + id, 0), count);
            prefs(context).edit().putInt("pos." + id, (value + 1) % count).apply();
            paint(context, id, data, "연결 후 갱신");
        } else {
            request(context, true);
        }
    }

    /**
     * Builds one widget's views; with sample set it shows the first position, a fixed today total
     * and a sample stamp, and wires no click handlers.
     */
    static RemoteViews render(Context context, int id, String type, WidgetData values,
                              String unavailable, boolean sample, int transparency) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.pelsavex_widget);
        int background = backgroundAlpha(transparency);
        views.setInt(R.id.widget_background, "setImageAlpha", background);
        views.setInt(R.id.widget_band, "setImageAlpha", background);
        // Empties the day container so only the seven cells added for a week widget appear in it.
        views.removeAllViews(R.id.widget_days);
        String title = type == null ? "소담 위젯" : title(type);
        String value = unavailable;
        String detail = "";
        String stamp = "";
        int valueColor = INK;
        boolean multiple = false;
        boolean position = POSITION.equals(type);
        boolean week = WEEK.equals(type);

        // With no kind the setup prompt is shown; with no data the unavailable text passed in
        // stays as the value.
        if (type == null) {
            value = "표시할 내용을 선택하세요";
        } else if (values != null) {
            if (position) {
                // A null positions list means no futures snapshot was read, so the asset status
                // text is shown instead.
                if (values.positions == null) {
                    value = values.assetInfo;
                } else if (values.positions.length() == 0) {
                    value = "보유 포지션 없음";
                } else {
                    int count = values.positions.length();
                    int index = sample ? 0
                            : Math.floorMod(prefs(context).getInt("pos." + id, 0), count);
                    JSONObject row = values.positions.optJSONObject(index);
                    if (row != null) {
                        // The counter appears only with more than one row, e.g. " (2/3)" for the
                        // second of three.
                        title = row.optString("symbol") + " · " + row.optString("direction")
                                + " 보유" + (count > 1 ? " (" + (index + 1) + "/" + count + ")" : "");
                        BigDecimal pnl = WidgetData.number(row, "pnl");
                        value = WidgetData.format(pnl, true) + " "
                                + row.optString("currency") + " · 미실현";
                        valueColor = sign(pnl);
                        detail = "진입 " + WidgetData.price(WidgetData.number(row, "entry_price"))
                                + "    현재 " + WidgetData.price(WidgetData.number(row, "mark_price"));
                        multiple = count > 1;
                    }
                }
                // The stamp appears only when a snapshot time exists, marked as previous when
                // previousSnapshot is set.
                stamp = values.assetAt > 0 ? (values.previousSnapshot ? "이전 조회 " : "조회 ")
                        + WidgetData.stamp(values.assetAt) : stamp;
            } else if (week) {
                value = "손익 확인 중";
                // weekTotal is null while any day up to today is unknown or pending, so the
                // checking text stays and sign(null) keeps the neutral ink color.
                BigDecimal total = values.weekTotal();
                if (total != null) value = WidgetData.format(total, true) + " USDT";
                valueColor = sign(total);
                DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("MM.dd", Locale.US);
                title = "주간 실현손익 · " + dateFormat.format(values.monday) + " – "
                        + dateFormat.format(values.monday.plusDays(6));
                for (int day = 0; day < 7; day++) {
                    RemoteViews item = new RemoteViews(context.getPackageName(), R.layout.widget_day);
                    item.setTextViewText(R.id.day_label, WidgetData.DAYS[day]);
                    // Day labels use the same alpha as the background, so the transparency setting
                    // also applies to them.
                    item.setInt(R.id.day_label, "setBackgroundColor", dayBackground(background));
                    String text;
                    // Each day shows a dash when not covered, the settling text when pending,
                    // otherwise its signed total.
                    if (!values.known[day]) text = "—";
                    else if (values.pending[day]) text = "정산 중";
                    else text = WidgetData.format(values.days[day], true);
                    item.setTextViewText(R.id.day_value, text);
                    item.setTextColor(R.id.day_value, values.known[day] && !values.pending[day]
                            ? sign(values.days[day]) : INK);
                    item.setContentDescription(R.id.day_value,
                            WidgetData.DAYS[day] + "요일 " + text);
                    views.addView(R.id.widget_days, item);
                }
                stamp = "조회 " + WidgetData.stamp(values.readAt);
            } else {
                value = "손익 확인 중";
                // Monday maps to 0 and Sunday to 6, matching the day arrays.
                int today = values.today.getDayOfWeek().getValue() - 1;
                BigDecimal total = sample ? new BigDecimal("18.42")
                        : values.known[today] && !values.pending[today]
                        ? values.days[today] : null;
                title = "오늘 실현손익 · USDT";
                if (total != null) value = WidgetData.format(total, true) + " USDT";
                else if (values.pending[today]) value = "정산 대기";
                valueColor = sign(total);
                if (values.assets != null) {
                    detail = "계좌 자산  " + WidgetData.format(values.assets, false) + " USDT";
                } else {
                    detail = values.assetInfo;
                }
                // assetAt 0 means no snapshot was read, so no stamp is shown.
                stamp = values.assetAt == 0 ? stamp
                        : "자산 " + (values.previousSnapshot ? "이전 " : "")
                        + WidgetData.stamp(values.assetAt);
            }
        }
        views.setTextViewText(R.id.widget_title, title);
        views.setTextViewText(R.id.widget_value, value);
        views.setTextColor(R.id.widget_value, valueColor);
        // The band is shown only for an account widget that has data.
        views.setViewVisibility(R.id.widget_band, ACCOUNT.equals(type) && values != null
                ? View.VISIBLE : View.GONE);
        views.setTextViewText(R.id.widget_detail, detail);
        views.setViewVisibility(R.id.widget_detail, detail.isEmpty() ? View.GONE : View.VISIBLE);
        views.setTextViewText(R.id.widget_stamp, sample ? "예시 데이터" : stamp);
        views.setViewVisibility(R.id.widget_badge, position && values != null
                && values.positions != null ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.widget_days, week && values != null
                ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.widget_next, multiple && !sample ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the layout the same size in the sample.
        views.setViewVisibility(R.id.widget_edit, sample ? View.INVISIBLE : View.VISIBLE);
        views.setViewVisibility(R.id.widget_reload, sample ? View.INVISIBLE : View.VISIBLE);
        if (!sample) {
            views.setOnClickPendingIntent(R.id.widget_edit, settings(context, id));
            views.setOnClickPendingIntent(R.id.widget_next, command(context, id, "NEXT"));
            views.setOnClickPendingIntent(R.id.widget_reload, command(context, id, "REFRESH"));
            Intent open = new Intent(context, MainActivity.class)
                    .setAction(PREFIX + "OPEN." + id)
                    .putExtra("path",
                            position ? "/member/assets" : "/member/dashboard");
            // Tapping an unconfigured widget opens its settings instead of the app.
            views.setOnClickPendingIntent(R.id.widget_root, type == null ? settings(context, id)
                    : PendingIntent.getActivity(context, id, open, FLAGS));
        }
        return views;
    }

    private static int sign(BigDecimal value) {
        // Null and zero map to ink, positive to green, negative to red.
        return value == null || value.signum() == 0 ? INK : value.signum() > 0 ? GREEN : RED;
    }

    private static PendingIntent settings(Context context, int id) {
        Intent intent = new Intent(context, WidgetSettingsActivity.class)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // The widget id as request code keeps each widget's settings intent separate.
        return PendingIntent.getActivity(context, id, intent, FLAGS);
    }

    private static PendingIntent command(Context context, int id, String action) {
        return PendingIntent.getBroadcast(context, id,
                new Intent(context, PelsavexWidget.class).setAction(PREFIX + action)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id),
                FLAGS);
    }
}
