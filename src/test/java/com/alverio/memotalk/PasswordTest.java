/*
 * Robolectric tests of the password screen, both in its start-up check and in the New and Change
 * flows opened from settings. lock writes the use flag and the code to the app preferences before
 * any screen is built. enter taps digit buttons found by resource name and then idles, and title
 * reads the heading that marks each step. Each flow is judged by its step headings, the error
 * toast on a wrong or mismatched code, the stored preference and the screen's result.
 */
package com.alverio.memotalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.alverio.memotalk.common.CustomSharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The password lock on start and MemoPasswordActivity's New and Change flows. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    /**
     * The application context through which the test reads and writes the same preferences the
     * screens use.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * With the lock on, the main layout stays GONE until the right code; backing out of the
     * password screen shows a retry dialog, and its positive button opens the screen again.
     */
    @Test
    public void lockedTalkShowsOnlyAfterTheStoredCode() {
        lock("1234");
        MainActivity main = AppHost.launchGuidesSeen();
        assertEquals(View.GONE, main.findViewById(R.id.layoutMain).getVisibility());
        MemoPasswordActivity password = AppHost.open(main, MemoPasswordActivity.class);
        AppHost.back(password);
        AppHost.finish(main, password);

        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.msg_main_003), shadowOf(retry).getMessage());
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(0);
        password = AppHost.open(main, MemoPasswordActivity.class);
        enter(password, "1243");
        assertEquals(main.getString(R.string.msg_password_001), ShadowToast.getTextOfLatestToast());
        // A wrong code shows the error toast and keeps the screen open for another try.
        assertFalse(password.isFinishing());
        enter(password, "1234");
        AppHost.finish(main, password);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutMain).getVisibility());
    }

    /**
     * Cancel leads to a dialog as well, and its negative button finishes the main screen.
     */
    @Test
    public void cancelThenNoQuitsTheApp() {
        lock("1234");
        MainActivity main = AppHost.launchGuidesSeen();
        MemoPasswordActivity password = AppHost.open(main, MemoPasswordActivity.class);
        AppHost.click(password, R.id.btnCancel);
        AppHost.finish(main, password);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.idle(0);
        assertTrue(main.isFinishing());
    }

    @Test
    public void newCodeMustBeTypedTwiceAlike() {
        MemoPasswordActivity password = open(MemoPasswordActivity.PasswordType.New);
        assertEquals("Enter your new password", title(password));
        enter(password, "1111");
        assertEquals("Your password confirm", title(password));
        enter(password, "2222");
        assertEquals(app.getString(R.string.msg_password_001), ShadowToast.getTextOfLatestToast());
        assertEquals("Enter your new password", title(password));
        // A mismatch stores nothing: the stored value stays empty and the flow starts again at its
        // first step.
        assertEquals("", CustomSharedPreferences.getPreferences(app, "APP_SETTING_PASSWORD_VALUE"));

        enter(password, "3333");
        enter(password, "3333");
        // Two matching entries finish the screen with RESULT_OK and store the code.
        assertEquals(Activity.RESULT_OK, shadowOf(password).getResultCode());
        assertTrue(password.isFinishing());
        assertEquals("3333", CustomSharedPreferences.getPreferences(app, "APP_SETTING_PASSWORD_VALUE"));
    }

    @Test
    public void changeAsksTheOldCodeFirst() {
        lock("1234");
        MemoPasswordActivity password = open(MemoPasswordActivity.PasswordType.Change);
        // The old code is asked for first, and a wrong one keeps the flow at that step.
        enter(password, "4321");
        assertEquals(app.getString(R.string.msg_password_001), ShadowToast.getTextOfLatestToast());
        assertEquals("Enter your password", title(password));
        enter(password, "1234");
        assertEquals("Enter your change password", title(password));
        enter(password, "5678");
        assertEquals("Your password confirm", title(password));
        enter(password, "5678");
        assertEquals(Activity.RESULT_OK, shadowOf(password).getResultCode());
        assertEquals("5678", CustomSharedPreferences.getPreferences(app, "APP_SETTING_PASSWORD_VALUE"));
    }

    private void lock(String code) {
        // Both keys are written before any activity is built, so the start-up check already sees
        // the flag and the code.
        CustomSharedPreferences.setPreferences(app, "APP_SETTING_PASSWORD_USE", true);
        CustomSharedPreferences.setPreferences(app, "APP_SETTING_PASSWORD_VALUE", code);
    }

    /** Opens the screen as the settings screen does for the given flow. */
    private MemoPasswordActivity open(MemoPasswordActivity.PasswordType type) {
        // The flow travels as the enum's ordinal, so the screen reads it back by position in
        // PasswordType.
        Intent intent = new Intent(app, MemoPasswordActivity.class).putExtra("type", type.ordinal());
        return Robolectric.buildActivity(MemoPasswordActivity.class, intent).setup().get();
    }

    static void enter(Activity password, String code) {
        for (char digit : code.toCharArray()) {
            // Buttons are found by resource name, btnNum followed by the character, so only the
            // characters 0 to 9 match a button.
            password.findViewById(password.getResources().getIdentifier("btnNum" + digit, "id", password.getPackageName())).performClick();
        }
        // The 100 ms idle lets the screen act on the last digit before the test reads its title,
        // toast or result.
        AppHost.idle(100);
    }

    private static String title(Activity password) {
        return AppHost.text(password, R.id.textPasswordTitle);
    }
}
