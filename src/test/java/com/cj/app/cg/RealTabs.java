/*
 * Replaces Robolectric's tab-related shadows with empty ones, so the framework's own TabHost,
 * TabActivity and ActivityGroup code runs and tab activities are started through
 * LocalActivityManager. The empty subclasses add no behaviour. Each @Implements only claims its
 * class, so the default shadow no longer applies. ActivityShadow and NoSdkSandboxShadow each
 * override one method.
 */
package com.cj.app.cg;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's default shadows fake TabActivity/ActivityGroup/TabHost/TabSpec (a detached TabHost,
 * tab content never started). These empty shadows replace them, so the real framework code runs:
 * use with @Config(shadows = {RealTabs.ActivityShadow.class, RealTabs.ActivityGroupShadow.class, RealTabs.TabActivityShadow.class,
 * RealTabs.TabHostShadow.class, RealTabs.TabSpecShadow.class, RealTabs.NoSdkSandboxShadow.class}).
 */
public final class RealTabs {
    /**
     * Never instantiated; only the nested shadow classes are used.
     */
    private RealTabs() {}

    /** A tab's activity knows the TabActivity that holds it, as on a device. */
    @Implements(Activity.class)
    public static class ActivityShadow extends ShadowActivity {
        /**
         * Robolectric injects the shadowed activity here, so getParent can read its framework
         * field.
         */
        @RealObject Activity real;

        @Implementation
        protected Activity getParent() {
            // Reads the field directly instead of using ShadowActivity's own answer, so the tab's
            // activity returns the parent it was attached with.
            return ReflectionHelpers.getField(real, "mParent");
        }
    }

    @Implements(ActivityGroup.class)
    public static class ActivityGroupShadow extends ShadowActivity {}

    @Implements(TabActivity.class)
    public static class TabActivityShadow extends ActivityGroupShadow {}

    @Implements(TabHost.class)
    public static class TabHostShadow extends ShadowViewGroup {}

    @Implements(TabHost.TabSpec.class)
    public static class TabSpecShadow {}

    /** ActivityThread.startActivityNow (used by LocalActivityManager) asks this with a null system context. */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSdkSandboxShadow {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            // Always false, so every intent takes the ordinary activity path and the null context
            // is never used.
            return false;
        }
    }
}
