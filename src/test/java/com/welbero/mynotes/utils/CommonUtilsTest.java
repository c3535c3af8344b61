/*
 * Checks how CommonUtils builds device ids depending on consent. Each test starts from an
 * ANDROID_ID written into the secure settings, then reads getAndroidId and getCompositeID without
 * and with privacy_agreed in app_settings. The expected composite is rebuilt with the local md5
 * helper from the same pieces, so a change to the pieces or their order in CommonUtils shows up
 * here.
 */
package com.welbero.mynotes.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.math.BigInteger;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setAndroidId() {
        // Set before every test; each test gets a fresh Robolectric application, so consent in
        // app_settings stays unset unless a test writes it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
    }

    private static String md5(String s) throws Exception {
        // BigInteger with signum 1 reads the digest as positive, and %032x pads with zeros, so a
        // digest with leading zero bytes still gives 32 hex digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes())));
    }

    @Test
    public void withoutConsentIdsAreEmptyAndAnonymous() {
        assertEquals("", CommonUtils.getAndroidId(app));
        assertEquals("c593ec85293ecb0e02d50d4c5c6c20eb", CommonUtils.getCompositeID(app)); // MD5 of "anonymous_user"
    }

    @Test
    public void withConsentIdsUseDeviceData() throws Exception {
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                .putBoolean("privacy_agreed", true).commit();
        // The composite input order is ANDROID_ID, then the serial when allowed, then model,
        // manufacturer and product.
        String device = Build.MODEL + Build.MANUFACTURER + Build.PRODUCT;
        assertEquals("abc123", CommonUtils.getAndroidId(app));
        assertEquals(md5("abc123" + device), CommonUtils.getCompositeID(app));

        // The serial joins only with READ_PHONE_STATE granted.
        ShadowBuild.setSerial("SER42");
        assertEquals(md5("abc123" + device), CommonUtils.getCompositeID(app));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals(md5("abc123SER42" + device), CommonUtils.getCompositeID(app));

        // The known shared emulator/bug value counts as no id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("", CommonUtils.getAndroidId(app));
    }
}
