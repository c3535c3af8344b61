/*
 * Checks that UserManager derives subscription and login state from the stored expiry, and that
 * this state survives rebuilding from the "user_info" preferences. getInstance keeps a singleton,
 * so a reload is forced by calling resetSingleton and then getInstance again, which makes the
 * manager read the stored preferences afresh. Each case writes state through one instance and
 * asserts it on the next.
 */
package com.welbero.mynotes.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import com.welbero.mynotes.TestData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {
    /**
     * One day in milliseconds, used to put an expiry one day before or after now.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final Context context = RuntimeEnvironment.getApplication();

    // The singleton outlives a test; drop it so each load reads this test's preferences.
    @Before
    public void resetSingleton() {
        TestData.resetStatics();
    }

    @Test
    public void subscriptionIsActiveOnlyBeforeItsExpiry() throws Exception {
        UserManager manager = UserManager.getInstance(context);
        manager.updateSubscription("monthly", new Date(new Date().getTime() + DAY));
        assertTrue(manager.isSubscriptionActive());
        manager.updateSubscription("monthly", new Date(new Date().getTime() - DAY));
        assertFalse(manager.isSubscriptionActive());
        // A null expiry counts as inactive, not as never expiring.
        manager.updateSubscription("monthly", null);
        assertFalse(manager.isSubscriptionActive());

        // A stored "active" flag whose expiry has passed is recomputed and rewritten.
        SharedPreferences prefs = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        // commit writes synchronously, so the stale values are stored before the singleton is
        // rebuilt.
        prefs.edit().putBoolean("is_subscription_active", true)
                .putLong("subscription_expire_date", new Date().getTime() - DAY).commit();
        resetSingleton();
        assertFalse(UserManager.getInstance(context).isSubscriptionActive());
        // The default of true means this passes only if the loader actually wrote the flag back as
        // false.
        assertFalse(prefs.getBoolean("is_subscription_active", true));
    }

    @Test
    public void idSavedWithTokenSurvivesReload() {
        // Saving with an id and a token alone is enough for the id to be stored and reloaded.
        UserManager.getInstance(context).saveUserInfo("7", "token");
        resetSingleton();
        assertEquals("7", UserManager.getInstance(context).getUserId());
    }

    @Test
    public void userInfoJsonSetsExpiryThatSurvivesReload() throws Exception {
        UserManager.getInstance(context).saveUserInfo(new JSONObject()
                .put("user_id", "42").put("is_active", true)
                .put("product_id", "yearly").put("expiration_date", "2099-12-31 23:59:59"));
        // GregorianCalendar months are zero-based, so 11 is December. The date is built in the
        // default time zone, so the "expiration_date" string must be read as local time for the
        // dates to be equal.
        Date expiry = new GregorianCalendar(2099, 11, 31, 23, 59, 59).getTime();

        resetSingleton();
        UserManager reloaded = UserManager.getInstance(context);
        // The "user_id" from the JSON is stored, so the reloaded manager counts as logged in.
        assertTrue(reloaded.isLoggedIn());
        assertEquals("yearly", reloaded.getSubscriptionType());
        assertEquals(expiry, reloaded.getSubscriptionExpireDate());
        // An expiry in 2099 keeps the subscription active after the reload.
        assertTrue(reloaded.isSubscriptionActive());
    }
}
