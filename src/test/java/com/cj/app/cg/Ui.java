/*
 * Helpers that let Robolectric tests wait for background work and drive the app's views. A polling
 * loop over the main looper underlies the dialog wait. It sits beside a reflective footer-load
 * trigger, a spinner check and a runner for services the app asked to start.
 */
package com.cj.app.cg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import com.cj.app.cg.lib.PullToRefreshView;
import java.lang.reflect.Method;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import java.time.Duration;
import java.util.function.BooleanSupplier;

final class Ui {
    private Ui() {}

    /** Runs the main looper, its clock moving 50 ms a round, until cond holds; lets background threads post in between. */
    static void idleUntil(BooleanSupplier cond, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Advancing 50 ms of looper time each round makes delayed posts fire, and the 10 ms
            // real sleep gives other threads time to post.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (cond.getAsBoolean()) return;
            // Checked after cond, so a cond that holds on the last round still passes. The limit
            // is wall time, not looper time.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + timeoutMs + " ms");
            Thread.sleep(10);
        }
    }

    /** Waits until the screen's latest dialog has closed, as a failed request must leave it. */
    static void dialogGone() throws InterruptedException {
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000);
    }

    /** Starts a footer load as a drag past the list's end does. */
    static void pullFooter(PullToRefreshView v) throws Exception {
        // footerRefreshing is looked up by name and made accessible, so renaming it fails only at
        // run time with NoSuchMethodException.
        Method pull = PullToRefreshView.class.getDeclaredMethod("footerRefreshing");
        pull.setAccessible(true);
        pull.invoke(v);
    }

    /** Whether the header or the footer still shows a load. */
    static boolean spinning(PullToRefreshView v) {
        // Relies on the header being the first child and the footer the last.
        return v.getChildAt(0).getVisibility() == View.VISIBLE || v.getChildAt(v.getChildCount() - 1).getVisibility() == View.VISIBLE;
    }

    /** Robolectric only records startService: run the services the app started, as the system would. */
    @SuppressWarnings("unchecked")
    static void runStartedServices() throws Exception {
        Intent intent;
        // Each call takes the next recorded start, so the loop drains the queue, including starts
        // made by the services it runs.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Each service gets a new controller, create and a single startCommand with start id
            // 1, and is never destroyed.
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }
}
