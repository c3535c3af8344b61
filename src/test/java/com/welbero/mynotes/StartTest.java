/*
 * Drives app start the way the launcher does: launch() resolves the manifest's launch intent to
 * its activity class, builds and sets it up under Robolectric, then drains the main looper so
 * posted dialogs appear. The tests answer the consent dialog through its buttons and check the
 * preferences it writes and the tabs HomeActivity builds. Touching LocalServer in the static block
 * sets its URL properties before any activity starts. resetStatics runs before each test so that
 * singletons bound to an earlier test's application are not reused.
 */
package com.welbero.mynotes;

import static com.welbero.mynotes.Ui.dialog;
import static com.welbero.mynotes.Ui.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.welbero.mynotes.activity.HomeActivity;
import com.welbero.mynotes.fragment.MapFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J01: the app starts the way Android starts it, from the manifest's launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    static { LocalServer.SERVER.getPort(); }

    @Before
    public void freshStatics() {
        TestData.resetStatics();
    }

    /** Resolves the launcher activity from the manifest and launches it; prints the first screen's title. */
    public static Activity launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // A null intent means the manifest declares no launcher activity; failing here gives a
        // clearer message than a NullPointerException on getComponent.
        assertNotNull("no launcher activity in the manifest", intent);
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Idling runs the work the activity posted during setup, such as showing the consent
        // dialog, before the caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void j01FirstLaunchAsksForConsentAndAgreeBuildsTabs() {
        Activity activity = launch();
        assertTrue(activity instanceof HomeActivity);
        AlertDialog d = dialog();
        System.out.println("First screen: " + activity.getClass().getSimpleName() + " with dialog " + title(d));
        assertEquals("隐私政策", title(d));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSharedPreferences("app_settings", 0).getBoolean("privacy_agreed", false));
        HomeActivity home = (HomeActivity) activity;
        assertTrue(home.mainFragment.isAdded() && home.mapFragment.isAdded() && home.settingFragment.isAdded());
        assertNotNull(activity.findViewById(R.id.calendarView));
        // Agreeing also leaves a show_time entry in the settings preferences, which shows that the
        // tab setup ran.
        assertTrue(activity.getSharedPreferences("settings", 0).contains("show_time"));

        // A second launch after consent goes straight to the tabs.
        Activity again = launch();
        assertNotNull(again.findViewById(R.id.bottom_navigation));
    }

    @Test
    public void j01DeclineThenContinueBuildsTabsWithMapDisabled() {
        Activity activity = launch();
        // Declining does not end the flow: it opens a second, limiting dialog whose positive
        // button continues with reduced features, leaving the map feature off.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AlertDialog limited = dialog();
        assertEquals("功能限制提示", title(limited));
        limited.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MyApplication.isFeatureEnabled("map"));
        MapFragment map = ((HomeActivity) activity).mapFragment;
        assertNotNull(map.getView().findViewById(R.id.enableButton));
    }
}
