/*
 * Configures one home-screen widget instance. It reads the widget id from the launching intent and
 * reports a cancelled result unless the user submits. It builds the whole screen in code, where
 * the user picks one of the three kinds and a 0–100 background transparency, and then stores both
 * in the widget preferences under keys suffixed with the id. The fields chosen and transparency
 * are the shared state: the radio listener and the slider change them, draw() re-renders the
 * preview from them, and onSaveInstanceState carries them across recreation.
 * updatePreviewTransparency only adjusts views that the last draw() inflated.
 */
package com.pelsavex.mobile;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

public final class WidgetSettingsActivity extends Activity {
    private static final String[] KINDS = {"account", "position", "week"};
    private static final int INK = 0xff172e52;
    private static final int BLUE = 0xff256fe8;
    private static final int MUTED = 0xff526783;
    private static final int LINE = 0xffdce8f7;
    private final RadioButton[] choices = new RadioButton[KINDS.length];
    private FrameLayout preview;
    private TextView percent;
    private String chosen;
    private int widgetId;
    private int transparency;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // If the launcher omits the id, widgetId is INVALID_APPWIDGET_ID, which then goes through
        // the same PelsavexWidget.owns check as any other id.
        widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        Intent result = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The cancelled result is set before anything else, so backing out or any early finish
        // reports a cancel carrying the same id; only the submit handler replaces it with
        // RESULT_OK.
        setResult(RESULT_CANCELED, result);
        // Leaves before any view is built, so preview, percent and the choices stay unset; nothing
        // later may run on this path.
        if (!AppWidgetManager.ACTION_APPWIDGET_CONFIGURE.equals(getIntent().getAction())
                || !PelsavexWidget.owns(this, widgetId)) {
            finish();
            return;
        }

        String existing = PelsavexWidget.type(this, widgetId);
        // The kind is taken from saved state after recreation, otherwise from the kind stored for
        // this widget, otherwise "account". A non-null existing also switches the heading and
        // button to their edit wording.
        chosen = saved != null ? saved.getString("choice", "account")
                : existing != null ? existing : "account";
        // After recreation the bundle value wins over the stored one, so a slider position the
        // user has not yet saved survives rotation.
        transparency = saved != null ? saved.getInt("transparency")
                : PelsavexWidget.transparency(this, widgetId);

        ScrollView content = new ScrollView(this);
        content.setBackgroundColor(0xffffffff);
        // On API 30 and later the window draws edge to edge, and the scroll view pads itself by
        // the system-bar and cutout insets. Older versions fall back to fitsSystemWindows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            content.setOnApplyWindowInsetsListener((view, ins) -> {
                Insets insets = ins.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
                return ins;
            });
        } else {
            content.setFitsSystemWindows(true);
        }
        // The light flags request dark status and navigation icons to suit the white background.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        FrameLayout sheet = new FrameLayout(this);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(16), dp(22), dp(16), dp(18));
        // The page is capped at 480dp and centred. At density 3 on a 1080px-wide screen, dp(480)
        // is 1440, so the width used is 1080.
        int maxWidth = Math.min(getResources().getDisplayMetrics().widthPixels, dp(480));
        sheet.addView(page, new FrameLayout.LayoutParams(maxWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP));
        content.addView(sheet);
        setContentView(content);
        // Asks for insets again now that content is attached, so the listener pads it on the first
        // layout.
        content.requestApplyInsets();

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        ImageView brand = new ImageView(this);
        brand.setImageResource(R.drawable.widget_brand);
        brand.setScaleType(ImageView.ScaleType.FIT_START);
        brand.setContentDescription("샘플소프트");
        top.addView(brand, new LinearLayout.LayoutParams(0, dp(24), 1));
        top.addView(text("예시 데이터", 12, MUTED, false));
        add(page, top, 0);

        add(page, text(existing == null ? "위젯 추가" : "위젯 설정", 22, INK, true), 22);
        add(page, text("표시할 내용", 14, MUTED, false), 14);
        RadioGroup group = new RadioGroup(this);
        // Stack the choices on narrow screens or large font scales.
        boolean stacked = getResources().getConfiguration().screenWidthDp < 340
                || getResources().getConfiguration().fontScale > 1.25f;
        group.setOrientation(stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        add(page, group, 6);
        for (int i = 0; i < KINDS.length; i++) {
            RadioButton choice = new RadioButton(this);
            choices[i] = choice;
            // Generated ids let group.check and the checked-change listener find each button. The
            // tag carries the kind string that becomes chosen.
            choice.setId(View.generateViewId());
            choice.setTag(KINDS[i]);
            // Without the radio circle, selection is shown only by the text, colour and outline
            // that draw() applies.
            choice.setButtonDrawable(null);
            choice.setGravity(Gravity.CENTER);
            choice.setTextSize(13);
            choice.setPadding(dp(3), dp(4), dp(3), dp(4));
            choice.setMinHeight(dp(48));
            choice.setMinimumWidth(0);
            choice.setMinWidth(0);
            // Stacked rows are full width with a 4dp gap between them. Otherwise the three cells
            // share the width equally by weight, with a 5dp start margin between them.
            RadioGroup.LayoutParams cell = stacked
                    ? new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT)
                    : new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            if (i > 0) {
                if (stacked) {
                    cell.topMargin = dp(4);
                } else {
                    cell.setMarginStart(dp(5));
                }
            }
            group.addView(choice, cell);
            // The check happens before the change listener is attached further down, so it does
            // not trigger draw(); draw() is called once explicitly at the end of onCreate.
            if (KINDS[i].equals(chosen)) group.check(choice.getId());
        }

        add(page, text("미리보기 · 4 × 2", 13, MUTED, false), 20);
        preview = new FrameLayout(this);
        preview.setPadding(dp(10), dp(10), dp(10), dp(10));
        // The gradient backdrop makes transparency changes visible in the preview.
        GradientDrawable sample = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] {0xffe4efff, 0xffafd1ed, 0xffd9e8dc});
        sample.setCornerRadius(dp(14));
        preview.setBackground(sample);
        add(page, preview, 6);

        LinearLayout sliderRow = new LinearLayout(this);
        sliderRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView sliderLabel = text("배경 투명도", 15, INK, true);
        percent = text(transparency + "%", 15, BLUE, true);
        sliderRow.addView(sliderLabel,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        sliderRow.addView(percent);
        add(page, sliderRow, 18);
        SeekBar slider = new SeekBar(this);
        slider.setId(View.generateViewId());
        // Links the label to the slider for accessibility services.
        sliderLabel.setLabelFor(slider.getId());
        slider.setMax(100);
        slider.setProgress(transparency);
        slider.setMinimumHeight(dp(48));
        slider.setProgressTintList(ColorStateList.valueOf(BLUE));
        slider.setThumbTintList(ColorStateList.valueOf(BLUE));
        // The listener is attached after setProgress, so only later changes reach it. Each change
        // updates the field and the percent text, and re-alphas the existing preview without
        // inflating it again.
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int value, boolean user) {
                transparency = value;
                percent.setText(value + "%");
                updatePreviewTransparency();
            }
            @Override public void onStartTrackingTouch(SeekBar bar) {}
            @Override public void onStopTrackingTouch(SeekBar bar) {}
        });
        add(page, slider, 0);
        LinearLayout hints = new LinearLayout(this);
        hints.addView(text("불투명", 12, MUTED, false),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        hints.addView(text("완전 투명", 12, MUTED, false));
        add(page, hints, 0);

        Button submit = new Button(this);
        submit.setText(existing == null ? "홈 화면에 추가" : "변경 저장");
        submit.setTextColor(0xffffffff);
        submit.setTextSize(15);
        submit.setBackground(shape(BLUE, BLUE, 10));
        submit.setMinHeight(dp(48));
        // Ownership is checked again at click time, because the screen may stay open after the
        // widget changes.
        submit.setOnClickListener(view -> {
            if (!PelsavexWidget.owns(this, widgetId)) {
                finish();
                return;
            }
            // Keys carry the widget id, so each widget instance keeps its own kind and
            // transparency.
            SharedPreferences.Editor edit = PelsavexWidget.prefs(this).edit()
                    .putString("kind." + widgetId, chosen)
                    .putInt("transparency." + widgetId, transparency);
            // A different kind starts from its first position again.
            if (!chosen.equals(existing)) edit.remove("pos." + widgetId);
            // apply() updates the in-memory preferences at once and writes them to disk in the
            // background.
            edit.apply();
            PelsavexWidget.request(this, true);
            // The result intent still carries the widgetId captured in onCreate.
            setResult(RESULT_OK, result);
            finish();
        });
        add(page, submit, 16);

        group.setOnCheckedChangeListener((ignored, id) -> {
            // An id with no matching button, such as the one reported after the check is cleared,
            // yields null and is ignored.
            RadioButton picked = group.findViewById(id);
            if (picked == null) return;
            chosen = (String) picked.getTag();
            draw();
        });
        draw();
    }

    /**
     * These keys match the ones onCreate reads from saved.
     */
    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString("choice", chosen);
        out.putInt("transparency", transparency);
    }

    /**
     * Restyles every choice by comparing its kind with chosen. It then discards the preview and
     * rebuilds it from PelsavexWidget.render using WidgetData.preview() and the current
     * transparency, and applies the result against preview to get a real View.
     */
    private void draw() {
        for (int i = 0; i < KINDS.length; i++) {
            boolean selected = KINDS[i].equals(chosen);
            String title = PelsavexWidget.title(KINDS[i]);
            choices[i].setText(selected ? title + " ✓" : title);
            choices[i].setContentDescription(title);
            choices[i].setTextColor(selected ? 0xff174eaa : INK);
            choices[i].setTypeface(Typeface.DEFAULT, selected ? Typeface.BOLD : Typeface.NORMAL);
            choices[i].setBackground(shape(selected ? 0xffeaf3ff : 0xffffffff,
                    selected ? BLUE : LINE, 9));
        }
        // Clearing first leaves exactly one child, which updatePreviewTransparency relies on.
        preview.removeAllViews();
        View sample = PelsavexWidget.render(this, widgetId, chosen, WidgetData.preview(), "", true, transparency)
                .apply(this, preview);
        preview.addView(sample, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void updatePreviewTransparency() {
        // Does nothing until draw() has inflated a sample.
        if (preview.getChildCount() == 0) return;
        int alpha = PelsavexWidget.backgroundAlpha(transparency);
        // The same alpha goes to the background and band images. Each day label in widget_days
        // gets the colour that dayBackground derives from that alpha.
        ImageView background = preview.findViewById(R.id.widget_background);
        ImageView band = preview.findViewById(R.id.widget_band);
        background.setImageAlpha(alpha);
        band.setImageAlpha(alpha);
        LinearLayout row = preview.findViewById(R.id.widget_days);
        int dayAlpha = PelsavexWidget.dayBackground(alpha);
        for (int i = 0; i < row.getChildCount(); i++) {
            row.getChildAt(i).findViewById(R.id.day_label).setBackgroundColor(dayAlpha);
        }
    }

    /**
     * Rounds to whole pixels: at density 2.625, dp(16) is 42.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Builds a rounded fill with a 1dp outline, used for the choices and the submit button.
     */
    private GradientDrawable shape(int fill, int stroke, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radiusDp));
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    private TextView text(String value, int sizeSp, int color, boolean bold) {
        TextView out = new TextView(this);
        out.setText(value);
        out.setTextSize(sizeSp);
        out.setTextColor(color);
        if (bold) out.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return out;
    }

    /**
     * Every section is added full width, with its spacing given in dp as a top margin.
     */
    private void add(LinearLayout parent, View view, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp);
        parent.addView(view, params);
    }
}
