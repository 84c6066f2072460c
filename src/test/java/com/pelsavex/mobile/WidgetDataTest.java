/*
 * Checks WidgetData's rules with a fixed date and no Android: calendar months are merged into
 * per-day arrays for the week starting Monday, index 0, and board JSON is turned into asset
 * fields. Each test builds JSON with small helpers and reads the public arrays and fields
 * directly. A calendar is applied for the month it names, and the week total depends on every day
 * up to today being known and not pending.
 */
package com.pelsavex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/** The rules of WidgetData that the widget jobs rest on. */
public class WidgetDataTest {
    // A Wednesday whose week began on Monday 2026-11-30.
    private final WidgetData data = new WidgetData(LocalDate.of(2026, 12, 2));

    /**
     * A calendar page: the month it claims and its records in order.
     */
    private static JSONObject calendar(String month, JSONObject... records) throws JSONException {
        JSONArray rows = new JSONArray();
        for (JSONObject record : records) rows.put(record);
        return new JSONObject().put("month", month).put("records", rows);
    }

    /**
     * A null pnl is written as JSON null, which WidgetData reads as a pending record.
     */
    private static JSONObject record(String day, boolean closing, String currency, String pnl)
            throws JSONException {
        return new JSONObject().put("day", day).put("closing", closing).put("currency", currency)
                .put("pnl", pnl == null ? JSONObject.NULL : pnl);
    }

    private static JSONObject asset(String currency, String key, String value) throws JSONException {
        return new JSONObject().put("currency", currency).put(key, value);
    }

    @Test public void aWeekAcrossTwoMonthsIsFilledFromBoth() throws Exception {
        assertEquals(LocalDate.of(2026, 11, 30), data.monday);
        data.applyCalendar(YearMonth.of(2026, 12), calendar("2026-12",
                record("2026-12-01", true, "USDT", "2.5"),
                record("2026-12-02", true, "USDT", "-1"),
                record("2026-12-03", true, "USDT", "100")));
        // Monday lies in November, which is not read yet.
        assertFalse(data.known[0]);
        // The total stays null while Monday is unknown.
        assertNull(data.weekTotal());
        data.applyCalendar(YearMonth.of(2026, 11), calendar("2026-11",
                record("2026-11-29", true, "USDT", "50"),
                record("2026-11-30", true, "USDT", "4")));
        // 5.5 = Monday 4 + Tuesday 2.5 + Wednesday -1; November 29 lies before the week and
        // Thursday's 100 after today.
        assertEquals(new BigDecimal("5.5"), data.weekTotal());
        // Thursday is after today and stays unknown, yet the total is still given.
        assertFalse(data.known[3]);
        // A calendar whose month field differs from the month asked for is refused.
        assertThrows(JSONException.class,
                () -> data.applyCalendar(YearMonth.of(2026, 12), calendar("2026-11")));
    }

    @Test public void pendingAndUncountedRecords() throws Exception {
        // November is read first, with no records, so only December's records decide the outcome.
        data.applyCalendar(YearMonth.of(2026, 11), calendar("2026-11"));
        data.applyCalendar(YearMonth.of(2026, 12), calendar("2026-12",
                record("2026-12-01", true, "USDT", null),
                record("2026-12-01", true, "USDT", "3"),
                record("2026-12-02", false, "USDT", "7"),
                record("2026-12-02", true, "KRW", "9")));
        // A record with null pnl marks Tuesday pending while the other record's 3 is still added.
        assertTrue(data.pending[1]);
        assertEquals(new BigDecimal("3"), data.days[1]);
        assertTrue(data.known[2]);
        // Wednesday's non-closing record and its KRW record both add nothing, leaving a known
        // zero.
        assertEquals(BigDecimal.ZERO, data.days[2]);
        // One pending day makes the week total unknown.
        assertNull(data.weekTotal());
        // A sign is added, thousands are grouped and two decimals are kept: 1234.5 gives
        // +1,234.50.
        assertEquals("+1,234.50", WidgetData.format(new BigDecimal("1234.5"), true));
        assertEquals("-0.20", WidgetData.format(new BigDecimal("-0.2"), true));
    }

    @Test public void assetsComeFromALiveSnapshotWithBothWallets() throws Exception {
        JSONObject board = new JSONObject().put("environment", "DEMO");
        // A DEMO board is refused outright.
        assertThrows(JSONException.class, () -> data.applyAssets(board));
        board.put("environment", "LIVE").put("keys_saved", true);
        data.applyAssets(board);
        // Keys saved but no snapshot gives the text asking to look it up in asset management.
        assertEquals("자산관리에서 조회 필요", data.assetInfo);

        JSONObject snapshot = new JSONObject().put("environment", "LIVE").put("fetched_at", 1700000000L)
                .put("spot_available", true).put("futures_available", false)
                .put("positions", new JSONArray())
                .put("spot_assets", new JSONArray().put(asset("BTC", "wallet", "1"))
                        .put(asset("USDT", "wallet", "10")).put(asset("USDT", "wallet", "99")))
                .put("assets", new JSONArray().put(asset("USDT", "equity", "5.5")));
        board.put("snapshot", snapshot);
        data.applyAssets(board);
        // futures_available false leaves positions and assets null even with spot wallets present;
        // the fetch time is still taken.
        assertNull(data.positions);
        assertNull(data.assets);
        assertEquals(1700000000L, data.assetAt);

        snapshot.put("futures_available", true);
        data.applyAssets(board);
        assertEquals(0, data.positions.length());
        // 15.5 = the first USDT spot wallet 10 + futures equity 5.5; BTC and the second USDT entry
        // are not added.
        assertEquals(new BigDecimal("15.5"), data.assets);

        snapshot.put("environment", "DEMO");
        // A snapshot that is itself DEMO is refused even inside a LIVE board.
        assertThrows(JSONException.class, () -> data.applyAssets(board));
    }
}
