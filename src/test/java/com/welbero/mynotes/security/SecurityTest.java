/*
 * Tests the app lock in three parts: enabling password and face recognition on the security
 * settings screen, turning the lock off for a member whose subscription has lapsed, and the
 * verification screen that stands between launch and home. State travels through two
 * SharedPreferences files plus the subscription held by the UserManager singleton.
 * security_settings holds password_enabled, password and face_recognition_enabled, and auth_status
 * holds is_authenticated and auth_time. Each test writes what it needs before building an
 * activity, and StartTest.launch shows whether home is let through or redirected.
 */
package com.welbero.mynotes.security;

import static com.welbero.mynotes.Ui.dialog;
import static com.welbero.mynotes.Ui.idle;
import static com.welbero.mynotes.Ui.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.welbero.mynotes.LocalServer;
import com.welbero.mynotes.R;
import com.welbero.mynotes.StartTest;
import com.welbero.mynotes.TestData;
import com.welbero.mynotes.activity.MainActivity;
import com.welbero.mynotes.activity.SecuritySettingsActivity;
import com.welbero.mynotes.activity.SecurityVerificationActivity;
import com.welbero.mynotes.manager.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

/**
 * The static block reads LocalServer.SERVER's port when the class loads, which forces LocalServer
 * to initialize before any test runs.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    static { LocalServer.SERVER.getPort(); }

    @Before
    public void freshStatics() {
        // Clears TestData's static state, so each test writes its own preferences before building
        // an activity.
        TestData.resetStatics();
    }

    @Test
    public void j27SecuritySettingsNeedSubscriptionPasswordAndDeviceSupport() {
        // UserManager is a process-wide singleton: start from no subscription.
        UserManager users = UserManager.getInstance(TestData.app());
        users.updateSubscription(null, null);
        SecuritySettingsActivity activity = Robolectric.buildActivity(SecuritySettingsActivity.class,
                new Intent(TestData.app(), SecuritySettingsActivity.class)).setup().get();
        Switch password = activity.findViewById(R.id.passwordSwitch);
        Switch face = activity.findViewById(R.id.faceRecognitionSwitch);
        // The file the screen saves into; the assertions below read it to see what was actually
        // stored, not just what the switches show.
        SharedPreferences prefs = activity.getSharedPreferences("security_settings", Context.MODE_PRIVATE);

        // Without a subscription, the password switch opens the upgrade dialog and stays off, and
        // face recognition refuses while no password exists.
        password.performClick();
        assertEquals("开通会员", title(dialog()));
        assertFalse(password.isChecked());
        face.performClick();
        assertEquals("请先开启密码保护", ShadowToast.getTextOfLatestToast());
        assertFalse(face.isChecked());

        // As the billing flow does after payment.
        users.updateSubscription("year", new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
        // The subscription set above ends 30 × 24 × 3600 × 1000 = 2,592,000,000 ms ahead, a value
        // computed as a long because it exceeds the int range; with it, the switch now opens the
        // set-password dialog.
        password.performClick();
        AlertDialog dialog = dialog();
        assertEquals("设置密码", title(dialog));
        EditText input = dialog.findViewById(R.id.passwordInput);
        EditText confirm = dialog.findViewById(R.id.confirmPasswordInput);
        // Validation order: empty input is reported first, then a mismatch with the confirmation,
        // and neither case stores anything.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        input.setText("1234");
        confirm.setText("4321");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("password_enabled", false));
        confirm.setText("1234");
        // Matching entries close the dialog, set password_enabled and change the setting's label
        // to 修改密码.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(prefs.getBoolean("password_enabled", false));
        // Stored as a salted hash, not as the password itself.
        assertFalse(prefs.getString("password", "1234").contains("1234"));
        assertEquals("修改密码", ((TextView) activity.findViewById(R.id.passwordSettingText)).getText().toString());

        // With a password set, face recognition now fails only on device support, because there is
        // no front camera and no biometrics yet.
        face.performClick();
        assertEquals("您的设备不支持人脸识别", ShadowToast.getTextOfLatestToast());
        assertFalse(face.isChecked());
        // A front camera and enrolled biometrics make face recognition available.
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Registers these characteristics as front-facing camera "1" on the shadow CameraManager,
        // and the shadow BiometricManager then reports that authentication is possible; the same
        // click now enables face recognition and stores its flag.
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(activity.getSystemService(CameraManager.class)).addCamera("1", front);
        ShadowBiometricManager biometrics = Shadow.extract(activity.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(true);
        face.performClick();
        assertEquals("人脸识别已开启", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("face_recognition_enabled", false));
    }

    @Test
    public void j27LapsedMemberSwitchesTheLockOff() {
        TestData.agreePrivacy(true);
        SharedPreferences prefs = TestData.app().getSharedPreferences("security_settings", Context.MODE_PRIVATE);
        // A plain-text password with the lock on, and a subscription that ended 86,400,000 ms (one
        // day) ago.
        prefs.edit().putBoolean("password_enabled", true).putString("password", "1234").commit();
        UserManager.getInstance(TestData.app()).updateSubscription("year", new Date(System.currentTimeMillis() - 86400000L));
        SecuritySettingsActivity activity = Robolectric.buildActivity(SecuritySettingsActivity.class,
                new Intent(TestData.app(), SecuritySettingsActivity.class)).setup().get();
        Switch password = activity.findViewById(R.id.passwordSwitch);
        // The switch loads as on from the stored flag, even though the membership has lapsed.
        assertTrue(password.isChecked());

        // Switching off asks for neither membership nor password: the flag is cleared at once, and
        // launching home then neither redirects nor finishes.
        password.performClick();
        idle();
        assertFalse(password.isChecked());
        assertFalse(prefs.getBoolean("password_enabled", true));
        Activity home = StartTest.launch();
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(home.isFinishing());
    }

    @Test
    public void j28VerificationGuardsHomeUntilPasswordIsRight() {
        TestData.agreePrivacy(true);
        // Turns the lock on with a plain-text password; the auth time below is 31 × 60 × 1000 =
        // 1,860,000 ms in the past.
        TestData.app().getSharedPreferences("security_settings", Context.MODE_PRIVATE).edit()
                .putBoolean("password_enabled", true).putString("password", "1234").commit();
        // Authenticated 31 minutes ago: expired.
        TestData.app().getSharedPreferences("auth_status", Context.MODE_PRIVATE).edit()
                .putBoolean("is_authenticated", true)
                .putLong("auth_time", System.currentTimeMillis() - 31 * 60 * 1000).commit();

        // Home therefore starts verification in password mode and finishes itself.
        Activity home = StartTest.launch();
        Intent verify = shadowOf(home).getNextStartedActivity();
        assertEquals(SecurityVerificationActivity.class.getName(), verify.getComponent().getClassName());
        assertEquals("password", verify.getStringExtra("verification_type"));
        assertTrue(home.isFinishing());

        SecurityVerificationActivity activity = Robolectric.buildActivity(SecurityVerificationActivity.class, verify).setup().get();
        EditText input = activity.findViewById(R.id.passwordInput);
        // Empty input and a wrong password each give a toast and start nothing.
        activity.findViewById(R.id.verifyButton).performClick();
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        input.setText("0000");
        activity.findViewById(R.id.verifyButton).performClick();
        assertEquals("密码错误，请重试", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        input.setText("1234");
        // The right password records authentication with an auth_time less than a minute old, then
        // opens MainActivity and finishes.
        activity.findViewById(R.id.verifyButton).performClick();
        SharedPreferences auth = activity.getSharedPreferences("auth_status", Context.MODE_PRIVATE);
        assertTrue(auth.getBoolean("is_authenticated", false));
        assertTrue(System.currentTimeMillis() - auth.getLong("auth_time", 0) < 60 * 1000);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The password stored in plain text before is now hashed, and the hash still unlocks.
        assertFalse(activity.getSharedPreferences("security_settings", Context.MODE_PRIVATE).getString("password", "1234").contains("1234"));
        // A second verification built from the same intent checks against the hashed value: a
        // wrong password leaves it open and the right one finishes it.
        SecurityVerificationActivity hashed = Robolectric.buildActivity(SecurityVerificationActivity.class, verify).setup().get();
        EditText hashedInput = hashed.findViewById(R.id.passwordInput);
        hashedInput.setText("0000");
        hashed.findViewById(R.id.verifyButton).performClick();
        assertFalse(hashed.isFinishing());
        hashedInput.setText("1234");
        hashed.findViewById(R.id.verifyButton).performClick();
        assertTrue(hashed.isFinishing());

        // Within 30 minutes of that, home opens without asking again.
        Activity again = StartTest.launch();
        assertFalse(again.isFinishing());
    }

}
