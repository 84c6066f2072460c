/*
 * Robolectric tests drive the widget settings screen the way a home-screen host would. place()
 * registers a widget id whose provider info names PelsavexWidget, and configure() opens
 * WidgetSettingsActivity for that id through the configure intent. The tests then click a kind by
 * its view tag, move the seek bar and press the save button, which is found by its label text.
 * They check the preview, the values PelsavexWidget reads back for the id, the activity result,
 * and that the activity finishes.
 */
package com.pelsavex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Job 5: the widget host opens the settings screen for a placed widget. */
@RunWith(RobolectricTestRunner.class)
public class WidgetSettingsActivityTest {
    /** Places a widget bound to PelsavexWidget, as the host does. */
    static int place() {
        // The provider info is put for the new id so that the activity can see the widget belongs
        // to this app. An id without that info is treated as another app's widget.
        ShadowAppWidgetManager host =
                shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        int id = host.createWidget(PelsavexWidget.class, R.layout.pelsavex_widget);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(RuntimeEnvironment.getApplication(), PelsavexWidget.class);
        host.putWidgetInfo(id, info);
        return id;
    }

    static WidgetSettingsActivity configure(int id) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(RuntimeEnvironment.getApplication(), WidgetSettingsActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // setup() takes the activity through create, start and resume, so its views exist and
        // respond to clicks before the caller touches them.
        return Robolectric.buildActivity(WidgetSettingsActivity.class, intent).setup().get();
    }

    /** Places a widget and saves the kind on its settings screen, as a person adds one. */
    static int add(String kind) {
        int id = place();
        View root = configure(id).getWindow().getDecorView();
        // The kind must be the tag of a view on the screen, such as "position". An unknown tag
        // returns null here and throws on the click.
        root.findViewWithTag(kind).performClick();
        save(root);
        return id;
    }

    static void save(View root) {
        ArrayList<View> save = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT collects every view whose text contains the label. Only the first
        // match is clicked, and get(0) throws if nothing matches.
        root.findViewsWithText(save, "홈 화면에 추가", View.FIND_VIEWS_WITH_TEXT);
        save.get(0).performClick();
    }

    /**
     * Depth-first search that checks the given view itself before its children, in child order. It
     * returns the first view of the type, or null when there is none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test public void savesTheChosenKindAndTransparency() {
        int id = place();
        WidgetSettingsActivity activity = configure(id);
        View root = activity.getWindow().getDecorView();
        assertEquals("오늘 실현손익 · USDT",
                ((TextView) root.findViewById(R.id.widget_title)).getText().toString());

        root.findViewWithTag("position").performClick();
        assertEquals("BTCUSDT · 매수 보유",
                ((TextView) root.findViewById(R.id.widget_title)).getText().toString());
        find(root, SeekBar.class).setProgress(40);
        // 40 percent transparency is expected to show as alpha 153 of 255, which is 60 percent of
        // full opacity.
        assertEquals(153, ((ImageView) root.findViewById(R.id.widget_background)).getImageAlpha());

        save(root);
        assertEquals("position", PelsavexWidget.type(activity, id));
        assertEquals(40, PelsavexWidget.transparency(activity, id));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent()
                .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(activity.isFinishing());
    }

    @Test public void aWidgetOfAnotherAppIsCancelled() {
        // Adding 100 gives an id that has no widget info in this test, so the activity must cancel
        // and finish instead of showing the settings.
        WidgetSettingsActivity activity = configure(place() + 100);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
