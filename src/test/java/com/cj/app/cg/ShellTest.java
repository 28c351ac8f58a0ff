/*
 * Drives MainActivityTab under Robolectric with the RealTabs shadows, so tabs hold real
 * activities, against the server reset by Server.start before each test. Most tests first store
 * the guide preference so the first-run guide is skipped. They then start the shell, reach tab
 * activities through LocalActivityManager, and wait with Ui.idleUntil for asynchronous server
 * replies before checking texts, colours and visibilities. The Back test depends on real elapsed
 * time. The push test reads the state.json the server writes into its data folder.
 */
package com.cj.app.cg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.cj.app.cg.lib.ExitApplication;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The tab shell: start, first-run guide, footer, Back twice, push binding. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.ActivityShadow.class, RealTabs.ActivityGroupShadow.class, RealTabs.TabActivityShadow.class, RealTabs.TabHostShadow.class,
        RealTabs.TabSpecShadow.class, RealTabs.NoSdkSandboxShadow.class})
public class ShellTest {
    // kv alternates key and value, so ("guide", "has_guide") stores one entry; an odd count throws
    // on the last key. commit is synchronous, so the values are in place before the shell reads
    // them.
    static void prefs(String... kv) {
        android.content.SharedPreferences.Editor e = RuntimeEnvironment.getApplication()
                .getSharedPreferences("com_cj_qhyb_pref", Context.MODE_PRIVATE).edit();
        for (int i = 0; i < kv.length; i += 2) e.putString(kv[i], kv[i + 1]);
        e.commit();
    }

    @Before
    public void setUp() throws Exception {
        Server.start();
        // the app's screens stay registered for good: forget those of other tests
        org.robolectric.util.ReflectionHelpers.setStaticField(ExitApplication.class, "instance", null);
    }

    // setup drives create, start, postCreate, resume and visible, so the tabs and their first
    // activity exist when this returns.
    static MainActivityTab startShell() {
        return Robolectric.buildActivity(MainActivityTab.class).setup().get();
    }

    @Test
    public void startShowsTheTabsAndAHomePageFilledFromTheServer() throws Exception {
        prefs("guide", "has_guide");
        MainActivityTab tab = startShell();
        // The home tab's activity, looked up by its tag.
        Activity index = tab.getLocalActivityManager().getActivity("tab1");
        LinearLayout recommend = index.findViewById(R.id.recommend_lin);
        // Waits up to 10 s until four recommended goods have come from the server.
        Ui.idleUntil(() -> recommend.getChildCount() == 4, 10000);
        assertEquals("首页", ((TextView) tab.findViewById(R.id.footer_text1)).getText().toString());
        TextView first = (TextView) ((LinearLayout) recommend.getChildAt(0)).getChildAt(0).findViewById(R.id.goods_name);
        assertEquals("纯棉圆领T恤", first.getText().toString());
        LinearLayout qg = index.findViewById(R.id.qg_block_lin);
        assertEquals("¥44.25", ((TextView) ((LinearLayout) qg.getChildAt(0)).getChildAt(1)).getText().toString());
        // 0 is View.VISIBLE and 8 is View.GONE: the flash-sale block and the second dot show, and
        // the third dot is hidden.
        assertEquals(0, index.findViewById(R.id.qianggou_lin).getVisibility());
        assertEquals(0, index.findViewById(R.id.v_dot2).getVisibility());
        assertEquals(8, index.findViewById(R.id.v_dot3).getVisibility());
        // Passes when nothing was started, or when what was started is not the guide.
        assertFalse(shadowOf((Activity) tab).getNextStartedActivity() != null
                && GuidePage.class.getName().equals(shadowOf((Activity) tab).getNextStartedActivity().getComponent().getClassName()));
    }

    @Test
    public void firstRunShowsTheGuideWhoseLastPictureLeadsToLogin() throws Exception {
        MainActivityTab tab = startShell();
        // With no guide preference stored, the shell starts GuidePage first.
        Intent guide = shadowOf((Activity) tab).getNextStartedActivity();
        assertEquals(GuidePage.class.getName(), guide.getComponent().getClassName());
        assertEquals("GuidePage", guide.getStringExtra("action"));
        GuidePage page = Robolectric.buildActivity(GuidePage.class, guide).setup().get();
        Gallery gallery = page.findViewById(R.id.gallery);
        assertEquals(3, gallery.getAdapter().getCount());
        gallery.setSelection(2);
        // After the last of the three pictures is selected, idling the main looper for 600 ms runs
        // what was posted in that time. After that, Login has been started and the guide is
        // finishing.
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(Login.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
        // seen once: the next start goes straight to the tabs
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        assertEquals(null, shadowOf((Activity) startShell()).getNextStartedActivity());
    }

    @Test
    public void footerTapsSwitchTabs() throws Exception {
        prefs("guide", "has_guide");
        MainActivityTab tab = startShell();
        tab.findViewById(R.id.footer_rel2).performClick();
        assertEquals(1, tab.getTabHost().getCurrentTab());
        Activity fenlei = tab.getLocalActivityManager().getCurrentActivity();
        assertEquals(FenLei.class, fenlei.getClass());
        Ui.idleUntil(() -> ((LinearLayout) fenlei.findViewById(R.id.left_type_lin)).getChildCount() == 3, 10000);
        // The selected footer label takes one colour and the others another; here tab 2 is
        // selected and tab 1 is not.
        assertEquals(android.graphics.Color.parseColor("#EB4472"), ((TextView) tab.findViewById(R.id.footer_text2)).getCurrentTextColor());
        assertEquals(android.graphics.Color.parseColor("#424242"), ((TextView) tab.findViewById(R.id.footer_text1)).getCurrentTextColor());
    }

    @Test
    public void shopOwnerIsKeptOnTheMeTab() throws Exception {
        // With role_id 1 stored, tapping the second footer item only shows a toast, and tab 0
        // stays current.
        prefs("guide", "has_guide", "role_id", "1");
        MainActivityTab tab = startShell();
        tab.findViewById(R.id.footer_rel2).performClick();
        assertEquals("当前版块不对商户账号开放...", ShadowToast.getTextOfLatestToast());
        assertEquals(0, tab.getTabHost().getCurrentTab());
    }

    @Test
    public void backTwiceWithinTwoSecondsClosesTheApp() throws Exception {
        prefs("guide", "has_guide");
        MainActivityTab tab = startShell();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        tab.dispatchKeyEvent(back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        // A real sleep longer than the two-second window, after which the next Back counts as a
        // first press again.
        Thread.sleep(2300); // the window closes: one more Back only warns again
        // Cleared so the next assertion sees a new toast rather than the earlier one.
        ShadowToast.reset();
        tab.dispatchKeyEvent(back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(tab.isFinishing());
        // A second press inside the window finishes the shell and the home tab's activity with it.
        tab.dispatchKeyEvent(back);
        assertTrue(tab.isFinishing());
        assertTrue(tab.getLocalActivityManager().getActivity("tab1").isFinishing());
    }

    @Test
    public void theStoredMemberIsBoundToThePushClientId() throws Exception {
        // A stored user_id leads the shell to send it with the push client id, which the server
        // records in state.json.
        prefs("guide", "has_guide", "user_id", "1");
        startShell();
        Ui.idleUntil(() -> {
            // A file that is missing or unreadable counts as not yet. (?s) lets . cross newlines,
            // and the id must be exactly 32 lowercase hex digits.
            try {
                return new String(Files.readAllBytes(Server.data.resolve("state.json")), "UTF-8")
                        .matches("(?s).*\"getui_id\": \"[0-9a-f]{32}\".*");
            } catch (Exception e) {
                return false;
            }
        }, 10000);
    }
}
