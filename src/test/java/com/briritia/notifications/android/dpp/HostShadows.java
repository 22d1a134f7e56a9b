package com.briritia.notifications.android.dpp;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host configuration, named in robolectric.properties: these shadows replace Robolectric's own tab
 * shadows without implementing anything, so the framework's real tab host runs, and let
 * LocalActivityManager start the Notifications tab's activity.
 */
public class HostShadows {

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSdkSandbox {
        @Implementation
        public static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }
}
