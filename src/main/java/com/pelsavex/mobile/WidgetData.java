/*
 * Holds one fetch result: realized PnL per weekday for the Monday-start week containing a given
 * day in Seoul time, the asset snapshot fields, and the number and time formatters used by render.
 * applyAssets fills the snapshot fields, and applyCalendar fills only the days of the month it is
 * given, so a week spanning two months needs one call per month before every day up to today is
 * known. weekTotal then sums those days or reports null while any is missing.
 */
package com.pelsavex.mobile;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WidgetData {
    static final ZoneId SEOUL = ZoneId.of("Asia/Seoul");
    static final String[] DAYS = {"월", "화", "수", "목", "금", "토", "일"};

    /**
     * Index 0 is Monday; known marks days covered by a calendar call and pending marks days
     * holding a record without a usable pnl.
     */
    final BigDecimal[] days = new BigDecimal[7];
    final boolean[] known = new boolean[7];
    final boolean[] pending = new boolean[7];
    final LocalDate today;
    final LocalDate monday;
    /**
     * Set at construction; request compares it against the 60-second reuse window and week widgets
     * show it as their stamp.
     */
    final long readAt = Instant.now().getEpochSecond();
    BigDecimal assets;
    JSONArray positions;
    String assetInfo = "자산 조회 대기";
    long assetAt;
    boolean previousSnapshot;

    WidgetData(LocalDate today) {
        this.today = today;
        // Steps back to Monday: a Thursday has day value 4, so 3 days are subtracted.
        monday = today.minusDays(today.getDayOfWeek().getValue() - 1L);
        // Unknown days still hold zero; known decides whether a value is displayed.
        Arrays.fill(days, BigDecimal.ZERO);
    }

    /**
     * Parses the value through its string form into BigDecimal; a missing, null or unparseable
     * value yields null.
     */
    static BigDecimal number(JSONObject row, String key) {
        if (row == null || row.isNull(key)) return null;
        try {
            return new BigDecimal(row.getString(key));
        } catch (NumberFormatException | JSONException ex) {
            return null;
        }
    }

    /**
     * Uses the first row whose currency is USDT and ignores any later ones.
     */
    private static BigDecimal currencyValue(JSONArray rows, String key) {
        if (rows == null) return null;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && "USDT".equals(row.optString("currency"))) {
                return number(row, key);
            }
        }
        return null;
    }

    void applyAssets(JSONObject asset) throws JSONException {
        // A non-LIVE portfolio or snapshot throws JSONException rather than filling fields.
        if (!"LIVE".equals(asset.getString("environment"))) {
            throw new JSONException("Wrong portfolio");
        }
        JSONObject snapshot = asset.optJSONObject("snapshot");
        // Without a snapshot, assetAt stays 0 and positions and assets stay null, so render shows
        // only the status text.
        if (snapshot == null) {
            assetInfo = asset.optBoolean("keys_saved") ? "자산관리에서 조회 필요" : "실매매 계좌 연결 필요";
            return;
        }
        if (!"LIVE".equals(snapshot.optString("environment"))) {
            throw new JSONException("Wrong snapshot");
        }
        assetAt = snapshot.getLong("fetched_at");
        // Positions are read only when futures data is available; otherwise the list stays null.
        if (snapshot.optBoolean("futures_available")) {
            positions = snapshot.optJSONArray("positions");
        }
        // The total is set only when both the spot wallet and futures equity USDT values parse; a
        // partial sum is never stored.
        if (snapshot.optBoolean("spot_available") && snapshot.optBoolean("futures_available")) {
            BigDecimal wallet = currencyValue(snapshot.optJSONArray("spot_assets"), "wallet");
            BigDecimal futureEquity = currencyValue(snapshot.optJSONArray("assets"), "equity");
            if (wallet != null && futureEquity != null) assets = wallet.add(futureEquity);
        }
        assetInfo = "자산 조회 확인 필요";
    }

    void applyCalendar(YearMonth month, JSONObject calendar) throws JSONException {
        if (!month.toString().equals(calendar.getString("month"))) throw new JSONException("Wrong month");
        JSONArray rows = calendar.getJSONArray("records");
        BigDecimal[] totals = new BigDecimal[7];
        boolean[] holes = new boolean[7];
        Arrays.fill(totals, BigDecimal.ZERO);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject record = rows.getJSONObject(i);
            // Only closing records in USDT count toward the day totals.
            if (!record.getBoolean("closing") || !"USDT".equals(record.getString("currency"))) continue;
            LocalDate day = LocalDate.parse(record.getString("day"));
            // Records outside this month or outside Monday through today are skipped.
            if (!YearMonth.from(day).equals(month) || day.isBefore(monday) || day.isAfter(today)) continue;
            int index = day.getDayOfWeek().getValue() - 1;
            BigDecimal pnl = number(record, "pnl");
            // A record with no usable pnl marks its whole day pending instead of being dropped.
            if (pnl == null) holes[index] = true;
            else totals[index] = totals[index].add(pnl);
        }
        for (int i = 0; i < 7; i++) {
            LocalDate day = monday.plusDays(i);
            // Every day of this month up to today becomes known, and a day without records counts
            // as zero.
            if (!day.isAfter(today) && YearMonth.from(day).equals(month)) {
                days[i] = totals[i];
                pending[i] = holes[i];
                known[i] = true;
            }
        }
    }

    BigDecimal weekTotal() {
        BigDecimal total = BigDecimal.ZERO;
        // Covers Monday through today: on Wednesday (value 3) indexes 0 to 2 are summed.
        for (int i = 0; i < today.getDayOfWeek().getValue(); i++) {
            if (!known[i] || pending[i]) return null;
            total = total.add(days[i]);
        }
        return total;
    }

    /**
     * Two decimals with US separators and a plus only when signed and positive; 1234.5 gives
     * +1,234.50.
     */
    static String format(BigDecimal value, boolean signed) {
        if (value == null) return "—";
        DecimalFormat formatter = new DecimalFormat(
                "#,##0.00", DecimalFormatSymbols.getInstance(Locale.US));
        return (signed && value.signum() > 0 ? "+" : "") + formatter.format(value);
    }

    /**
     * Keeps up to eight decimals and drops trailing zeros: 90600 gives 90,600.
     */
    static String price(BigDecimal value) {
        if (value == null) return "—";
        return new DecimalFormat("#,##0.########",
                DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    static String stamp(long seconds) {
        return DateTimeFormatter.ofPattern("MM.dd HH:mm", Locale.US)
                .withZone(SEOUL)
                .format(Instant.ofEpochSecond(seconds));
    }

    /**
     * Sample data for the preview: all seven days known, none pending, and assetAt equal to readAt
     * so a stamp is shown.
     */
    static WidgetData preview() {
        WidgetData data = new WidgetData(LocalDate.of(2026, 11, 22));
        data.assets = new BigDecimal("5042.18");
        data.assetAt = data.readAt;
        String[] amounts = {"6.20", "4.10", "-2.40", "8.30", "10.60", "-1.20", "-0.80"};
        for (int i = 0; i < amounts.length; i++) {
            data.days[i] = new BigDecimal(amounts[i]);
            data.known[i] = true;
        }
        try {
            data.positions = new JSONArray().put(new JSONObject()
                    .put("symbol", "BTCUSDT")
                    .put("direction", "매수")
                    .put("currency", "USDT")
                    .put("pnl", "2.40")
                    .put("entry_price", "90000")
                    .put("mark_price", "90600"));
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
        return data;
    }
}
