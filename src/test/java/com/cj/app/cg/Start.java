/*
 * Drives the launcher tab activity under Robolectric with native graphics, waits for its home tab
 * to fill, then prints every visible non-empty text and writes a PNG of the whole window. The
 * order matters: the server is up and prefs are set before the activity is built, the recommend
 * list is polled until it has children, started services are run, three more seconds of looper
 * rounds pass, and only then is the view tree printed and drawn.
 */
package com.cj.app.cg;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (see README): the stand-in server on 8080, then the launcher activity. Prints the texts
 * on the screen and writes target/start.png. Not a test: run with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi", shadows = {RealTabs.ActivityShadow.class, RealTabs.ActivityGroupShadow.class,
        RealTabs.TabActivityShadow.class, RealTabs.TabHostShadow.class, RealTabs.TabSpecShadow.class, RealTabs.NoSdkSandboxShadow.class})
public class Start {
    @Test
    public void start() throws Exception {
        Server.start(8080);
        // Runs before buildActivity because setup() takes the activity through create, start and
        // resume at once.
        ShellTest.prefs("guide", "has_guide");
        MainActivityTab tab = Robolectric.buildActivity(MainActivityTab.class).setup().get();
        // "tab1" is the id under which the tab host's LocalActivityManager keeps the home tab's
        // activity, so the views must be looked up in that activity, not in tab.
        Activity index = tab.getLocalActivityManager().getActivity("tab1");
        LinearLayout recommend = index.findViewById(R.id.recommend_lin);
        // Throws AssertionError if the list still has no child after 15 s of wall time.
        Ui.idleUntil(() -> recommend.getChildCount() > 0, 15000);
        Ui.runStartedServices(); // the flash sale's countdown ticker
        long end = System.currentTimeMillis() + 3000; // pictures arrive on their own threads
        // The condition watches only the wall clock, so this turns 50 ms looper rounds for about 3
        // s; the 5000 ms timeout is never reached.
        Ui.idleUntil(() -> System.currentTimeMillis() > end, 5000);
        View root = tab.getWindow().getDecorView();
        print(root);
        // Uses the window's laid-out size; w360dp-h640dp at hdpi's 1.5 scale gives at most 540 by
        // 960 px.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // Relative to the working directory; if target/ does not exist, FileOutputStream throws
        // FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to target/start.png");
    }

    // Walks the tree depth-first; a view that is invisible or gone returns before recursing, so
    // its whole subtree is skipped. Buttons and EditTexts are TextViews, so their texts print too.
    static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
