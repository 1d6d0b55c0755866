/*
 * Robolectric shadows that let TabActivity and its tabs run on the framework's own code. Empty
 * shadows replace Robolectric's fakes for TabHost, TabSpec, ActivityGroup and TabActivity, an
 * Activity shadow finds the parent that a hosted tab was given, and a sandbox check is answered
 * no. Together they let MainActivity's TabHost start each tab's activity through
 * LocalActivityManager, so tests can fetch tab activities by tag and call getParent on them.
 */
package cn.hi8;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import org.robolectric.annotation.Implementation;
import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Replaces Robolectric's fake ShadowTabHost, ShadowTabHost.ShadowTabSpec, ShadowTabActivity and
 * ShadowActivityGroup. These declare no @Implementation methods, so the real framework code runs
 * (TabActivity.getTabHost() returns the TabHost from the layout, TabHost starts the tab's activity
 * through LocalActivityManager).
 */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {

    /**
     * The empty body leaves all of TabSpec's real methods in force.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpecShadow {
    }

    /**
     * ShadowActivity.getParent() returns its own field (null for LocalActivityManager children).
     * Fall back to the real Activity.mParent that ActivityThread.startActivityNow set.
     */
    @Implements(Activity.class)
    public static class ParentAwareActivityShadow extends ShadowActivity {
        /**
         * Robolectric injects the activity this shadow stands for; its private mParent field is
         * read from it.
         */
        @RealObject private Activity realActivity;

        @Implementation
        @Override
        protected Activity getParent() {
            // A parent set on the shadow wins; mParent is read by reflection only when the
            // shadow's value is null.
            Activity p = super.getParent();
            return p != null ? p : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
        }
    }

    /**
     * Extending the parent-aware shadow keeps the getParent fallback for ActivityGroup and,
     * through the next class, for TabActivity, while adding nothing else.
     */
    @Implements(ActivityGroup.class)
    public static class RealActivityGroupShadow extends ParentAwareActivityShadow {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivityShadow extends RealActivityGroupShadow {
    }

    /**
     * ActivityThread.performLaunchActivity (API 34+) asks SdkSandboxActivityAuthority, which needs
     * ActivityThread.mSystemContext (null under Robolectric) and IPackageManager.getSdkSandboxPackageName
     * (unsupported by Robolectric). LocalActivityManager goes through that path; answer "not a sandbox intent".
     */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSdkSandboxShadow {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            // Always false, so activities that LocalActivityManager launches take the ordinary
            // launch path.
            return false;
        }
    }

}
