/*
 * Runs the widget refresh scheduled by PelsavexWidget.request: fetches what the widgets need on
 * one background thread and posts the result to the main thread, which passes it to accept. A
 * generation counter discards results from runs that were stopped or superseded.
 */
package com.pelsavex.mobile;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class WidgetRefreshJob extends JobService {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private Future<?> work;
    /**
     * Touched only on the main thread; each start, stop and destroy bumps it, so a late post sees
     * a mismatch.
     */
    private int generation;

    @Override
    public boolean onStartJob(JobParameters parameters) {
        int current = ++generation;
        int need = PelsavexWidget.required(this);
        WidgetSource source = WidgetSource.current(this);
        if (need == 0) return false;
        if (source == null) {
            // Without a source the widgets are cleared to the sign-in placeholder and no work is
            // queued.
            PelsavexWidget.accept(this, null, null, 0);
            return false;
        }
        work = executor.submit(() -> {
            WidgetData fetched = null;
            try {
                fetched = source.fetch(need);
            } catch (WidgetSource.LoginRequired ignored) {
            }
            WidgetData value = fetched;
            main.post(() -> {
                if (current != generation) return;
                boolean same = source.same(WidgetSource.current(this));
                if (same) PelsavexWidget.accept(this, source, value, need);
                else PelsavexWidget.accept(this, null, null, 0);
                // Reschedules when the source changed or widgets now need flags not fetched, but
                // only while some need remains.
                jobFinished(parameters, (!same || (PelsavexWidget.required(this) & ~need) != 0)
                        && PelsavexWidget.required(this) != 0);
            });
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        generation++;
        if (work != null) work.cancel(true);
        // Returning true asks the scheduler to retry the stopped job while widgets still need data
        // and a source exists.
        return PelsavexWidget.required(this) != 0 && WidgetSource.current(this) != null;
    }

    @Override
    public void onDestroy() {
        generation++;
        executor.shutdownNow();
        super.onDestroy();
    }
}
