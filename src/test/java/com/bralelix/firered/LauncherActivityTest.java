/*
 * Robolectric tests that launch LauncherActivity under three package-manager setups and check
 * which intent, if any, it starts. Each test calls start(), then reads the recorded starts from
 * the shadow application. Registering an http viewer and a Custom Tabs service expects a trusted
 * web activity launch; no setup expects a plain view; checked activity resolution expects no start
 * and a toast.
 */
package com.bralelix.firered;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /**
     * Records activity starts and supplies the binder handed back for bindService.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    private void start() {
        Activity activity = Robolectric.setupActivity(LauncherActivity.class);
        // Idling three seconds lets posted and delayed main-thread work, such as a service
        // connection callback, run before the finishing check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void opensTrustedWebActivityInCustomTabsBrowser() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName view = new ComponentName("b.r", "b.r.View");
        ComponentName tabs = new ComponentName("b.r", "b.r.Tabs");
        IntentFilter http = new IntentFilter(Intent.ACTION_VIEW);
        http.addDataScheme("http");
        pm.addActivityIfNotPresent(view);
        pm.addIntentFilterForActivity(view, http);
        pm.addServiceIfNotPresent(tabs);
        pm.addIntentFilterForService(tabs, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        // Binding to the tabs service yields this binder, which answers any call with no exception
        // and the int 1.
        app.setComponentNameAndServiceForBindService(tabs, new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                reply.writeNoException();
                reply.writeInt(1);
                return true;
            }
        });
        start();
        Intent twa = app.getNextStartedActivity();
        assertEquals("b.r", twa.getPackage());
        assertTrue(twa.getBooleanExtra("android.support.customtabs.extra.LAUNCH_AS_TRUSTED_WEB_ACTIVITY", false));
        assertEquals("https://play.example/", twa.getDataString());
        // Exactly one start is expected, so a fallback plain view would fail here.
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void opensPlainViewWithoutCustomTabs() {
        start();
        Intent view = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://play.example/", view.getDataString());
    }

    @Test
    public void saysBrowserIsNeededWithoutBrowser() {
        // Starting an intent that no activity resolves now throws instead of being recorded, as on
        // a device without a browser.
        app.checkActivities(true);
        start();
        assertNull(app.getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("需要浏览器"));
    }
}
