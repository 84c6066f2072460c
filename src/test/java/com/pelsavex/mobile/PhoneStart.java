/*
 * Runs the app once against a local ServiceStandIn on port 443 to leave pictures and printed text,
 * not test results. It launches MainActivity from the package's launch intent, places and
 * configures one widget through WidgetSettingsActivityTest's helpers, and saves the settings
 * screen as target/settings.png. It then sets the session cookie from the member file and replays
 * onPageFinished so that MainActivity's track sees the loaded page, runs the refresh job if one
 * was scheduled, renders the widget to target/widget.png and prints its visible text. System
 * properties choose the start path, widget kind, transparency and member file.
 */
package com.pelsavex.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import example.service.ServiceStandIn;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: plays the phone's part around the app in Robolectric, with the service's
 * stand-in on this machine. It asserts nothing and is no test; JUnit only hosts it. Settings:
 * -Dstart.path, -Dstart.kind (account), -Dstart.transparency (0), -Dstart.member
 * (stubs/member.json).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneStart {
    @Test public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Path member = Path.of(System.getProperty("start.member", "stubs/member.json"));
        // The try block closes the service even when a step throws.
        try (ServiceStandIn service = ServiceStandIn.start(member, 443)) {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // Without start.path the intent has no path extra, and safePath turns that into
            // /member.
            if (System.getProperty("start.path") != null) {
                launch.putExtra("path", System.getProperty("start.path"));
            }
            MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            WebView web = MainActivityTest.web(main);

            // The widget is placed first, then its settings screen is opened for that id.
            int id = WidgetSettingsActivityTest.place();
            View settings = WidgetSettingsActivityTest.configure(id).getWindow().getDecorView();
            settings.findViewWithTag(System.getProperty("start.kind", "account")).performClick();
            WidgetSettingsActivityTest.find(settings, SeekBar.class)
                    .setProgress(Integer.parseInt(System.getProperty("start.transparency", "0")));
            png(settings, settings.getWidth(), settings.getHeight(), "settings.png");
            WidgetSettingsActivityTest.save(settings);

            // The sign-in leaves the session cookie, and the WebView finishes its page.
            CookieManager.getInstance().setCookie("https://service.example",
                    new JSONObject(Files.readString(member)).getString("cookie"));
            shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
            // runJob reads the pending job, so it is called only when the app scheduled one.
            if (app.getSystemService(JobScheduler.class).getPendingJob(PelsavexWidget.JOB) != null) {
                WidgetJobsTest.runJob(app);
            }

            System.out.println("WebView loaded: " + shadowOf(web).getLastLoadedUrl());
            View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
            float density = app.getResources().getDisplayMetrics().density;
            // A 320 by 180 dp frame in pixels; at density 2 it is 640 by 360.
            png(widget, Math.round(320 * density), Math.round(180 * density), "widget.png");
            print(widget);
        }
    }

    /**
     * Walks visible views depth-first and prints each TextView under its resource entry name; a
     * hidden view hides its whole subtree.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            System.out.println("widget " + view.getResources().getResourceEntryName(view.getId())
                    + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }

    /**
     * A view that no window has sized gets measured and laid out at exactly this pixel size before
     * drawing; FileOutputStream needs the target directory to exist.
     */
    private static void png(View view, int width, int height, String name) throws Exception {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/" + name)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/" + name);
    }
}
