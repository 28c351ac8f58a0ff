/*
 * Drives the Index home activity against the local Server and steers what the page shows by
 * rewriting files under Server.data, either before loading or before a refresh. loaded() builds
 * and resumes the activity, then waits until the recommend list has rows, so every test starts
 * from a finished first load. pull() sends a synthetic drag that opens the refresh header. The
 * tests cover pull-to-refresh, a reloaded carousel, the update dialog and its download, and the
 * countdown that hides the flash-sale strip.
 */
package com.cj.app.cg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.cj.app.cg.util.Sys_Config;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The home page: pull to refresh, the flash sale's countdown, the update prompt. */
@RunWith(RobolectricTestRunner.class)
public class IndexTest {
    @Before
    public void setUp() throws Exception {
        // The server must be running before the fetch on the next line and before any activity is
        // built, because the activity requests data as soon as it is set up.
        Server.start();
        new URL(Sys_Config.web_root + "updates/cg_version.xml").openStream().close(); // the stand-in seeds its state
    }

    /**
     * setup() takes the activity through create, start and resume. The wait of up to 10000 ms on
     * recommend_lin having a child is how callers know the first page load has landed.
     */
    static Index loaded() throws Exception {
        Index index = Robolectric.buildActivity(Index.class).setup().get();
        LinearLayout recommend = index.findViewById(R.id.recommend_lin);
        Ui.idleUntil(() -> recommend.getChildCount() > 0, 10000);
        return index;
    }

    /**
     * All three events share down time t and x = 100, with event times t, t+50 and t+100. For
     * example, fromY 100 and toY 400 is a 300-pixel downward drag, enough to open the refresh
     * header in these tests.
     */
    static void pull(View v, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, toY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void pullingDownReloadsTheHomePageWithoutRepeatingIt() throws Exception {
        Index index = loaded();
        LinearLayout recommend = index.findViewById(R.id.recommend_lin);
        // The refresh header is taken as child 0 of main_pull_refresh_view; it stays GONE until a
        // pull starts.
        View header = ((LinearLayout) index.findViewById(R.id.main_pull_refresh_view)).getChildAt(0);
        assertEquals(View.GONE, header.getVisibility());
        pull(index.findViewById(R.id.main_pull_refresh_view), 100, 400);
        // The header is checked before any looper idling, so it must become visible while the
        // touch events themselves are handled.
        assertEquals(View.VISIBLE, header.getVisibility());
        Ui.idleUntil(() -> header.getVisibility() == View.GONE, 10000);
        // An exact count of 4 after the reload would fail if the new rows were appended after the
        // old ones instead of replacing them.
        assertEquals(4, recommend.getChildCount());
    }

    @Test
    public void aShortListLeavesItsPlacesEmptyAndAFailedRefreshStops() throws Exception {
        JSONObject state = AccountTest.state();
        JSONArray fresh = state.getJSONObject("home").getJSONArray("new");
        // Keeps only the first three entries of home.new, so the new-arrivals block has fewer
        // goods than it has places.
        state.getJSONObject("home").put("new", new JSONArray().put(fresh.get(0)).put(fresh.get(1)).put(fresh.get(2)));
        AccountTest.save(state);
        Index index = loaded();
        ViewGroup block = index.findViewById(R.id.xpsj_block_lin);
        // Child 2 of block row 2 is still shown, but child 2 of row 4 is INVISIBLE rather than
        // GONE: unfilled places keep their space in the layout.
        assertEquals(View.VISIBLE, ((ViewGroup) block.getChildAt(2)).getChildAt(2).getVisibility());
        assertEquals(View.INVISIBLE, ((ViewGroup) block.getChildAt(4)).getChildAt(2).getVisibility());
        View header = ((LinearLayout) index.findViewById(R.id.main_pull_refresh_view)).getChildAt(0);
        // With the server pointed at 1, the refresh request is expected to fail; the test only
        // requires the header to return to GONE within 10000 ms rather than staying open.
        Server.point(1);
        pull(index.findViewById(R.id.main_pull_refresh_view), 100, 400);
        Ui.idleUntil(() -> header.getVisibility() == View.GONE, 10000);
    }

    @Test
    public void aRefreshedCarouselShowsAndOpensTheNewPictures() throws Exception {
        Index index = loaded();
        ViewPager pager = index.findViewById(R.id.viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        Path state = Server.data.resolve("state.json");
        JSONObject s = new JSONObject(new String(Files.readAllBytes(state), "UTF-8"));
        // The carousel loaded 3 pictures; after this rewrite, focus holds two entries whose
        // goods_id values are 12 and 13.
        s.getJSONObject("home").put("focus", new JSONArray("[{image:'img/focus1.png',goods_id:12},{image:'img/focus2.png',goods_id:13}]"));
        Files.write(state, s.toString().getBytes("UTF-8"));
        // The refresh is called directly with a null view, so no gesture is needed.
        index.onHeaderRefresh(null);
        // Waits for both the adapter count and the attached page views to reach 2, so the dot
        // visibility below reflects the new data.
        Ui.idleUntil(() -> pager.getAdapter().getCount() == 2 && pager.getChildCount() == 2, 10000);
        // With two pictures, v_dot2 must be GONE and v_dot1 VISIBLE, so the dots follow the
        // picture count.
        assertEquals(View.GONE, index.findViewById(R.id.v_dot2).getVisibility());
        assertEquals(View.VISIBLE, index.findViewById(R.id.v_dot1).getVisibility());
        pager.setCurrentItem(1, false);
        // A condition that is always true with a timeout of 0 just lets pending main-looper work,
        // including layout, run once.
        Ui.idleUntil(() -> true, 0);
        // The page whose left edge equals the pager's scroll offset is the one on screen after
        // setCurrentItem(1). Clicking it must open goods 13, the second focus entry.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX()) page.findViewById(R.id.imageList_img).performClick();
        }
        assertEquals("13", shadowOf(index).getNextStartedActivity().getStringExtra("goods_id"));
    }

    @Test
    public void theUpdatePromptReadsWholeAndCanBePutOff() throws Exception {
        Path xml = Server.data.resolve("updates/cg_version.xml");
        // Raises the version in the update file from 1 to 2, so the app finds a newer version on
        // load and shows its prompt.
        Files.write(xml, new String(Files.readAllBytes(xml), "UTF-8").replace("<version>1<", "<version>2<").getBytes("UTF-8"));
        Index index = loaded();
        Ui.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 10000);
        Dialog prompt = ShadowDialog.getLatestDialog();
        // Lets the dialog lay out before its width is measured.
        Ui.idleUntil(() -> true, 0);
        View content = prompt.findViewById(R.id.update_content);
        // The dialog's window must be wider than three quarters of the activity's decor view, in
        // integer arithmetic; for example, with a 1000-pixel decor it must be wider than 750.
        assertTrue(content.getRootView().getWidth() > index.getWindow().getDecorView().getWidth() * 3 / 4);
        prompt.findViewById(R.id.update_id_cancel).performClick();
        assertTrue(!prompt.isShowing());
    }

    @Test
    public void theFlashSaleStripHidesWhenItsTimeRunsOut() throws Exception {
        Path state = Server.data.resolve("state.json");
        String json = new String(Files.readAllBytes(state), "UTF-8");
        // end_time is in whole seconds; setting it 2 seconds from now makes the countdown run out
        // during the test.
        long end = System.currentTimeMillis() / 1000 + 2;
        // The pattern needs exactly one space after the colon, as the file is written, and it
        // replaces every end_time in the file.
        Files.write(state, json.replaceAll("\"end_time\": \\d+", "\"end_time\": " + end).getBytes("UTF-8"));
        Index index = loaded();
        View strip = index.findViewById(R.id.qianggou_lin);
        assertEquals(View.VISIBLE, strip.getVisibility());
        // After services the activity started are run, time_text6 must show 1 or 2 within 3000 ms,
        // and then the strip must turn GONE within 5000 ms.
        Ui.runStartedServices();
        Ui.idleUntil(() -> ((TextView) index.findViewById(R.id.time_text6)).getText().toString().matches("[12]"), 3000);
        Ui.idleUntil(() -> strip.getVisibility() == View.GONE, 5000);
    }

    @Test
    public void aNewerVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        // The download is written under external storage, so its state is set to mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Path xml = Server.data.resolve("updates/cg_version.xml");
        Files.write(xml, new String(Files.readAllBytes(xml), "UTF-8").replace("<version>1<", "<version>2<").getBytes("UTF-8"));
        Index index = loaded();
        Ui.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 10000);
        Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.update_id_ok).performClick();
        Ui.idleUntil(() -> shadowOf(index).peekNextStartedActivity() != null, 10000);
        // By the time the installer activity has started, the progress bar must be at 100.
        assertEquals(100, index.mProgress.getProgress());
        Intent install = shadowOf(index).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(Environment.getExternalStorageDirectory(), "download/cg.apk");
        // The saved file must have the same size as the server's cg.apk, so the whole download was
        // written.
        assertEquals(Files.size(Server.data.resolve("updates/cg.apk")), apk.length());
        assertTrue(install.getData().toString().endsWith("download/cg.apk"));
    }
}
