/*
 * Loads the stored theme, lock and secret-mode settings into the controls and writes each change
 * back to preferences the moment it is made. Turning the lock on goes through
 * MemoPasswordActivity's New flow and is stored only in onActivityResult, while turning it off
 * takes effect at once. Both the close button and Back end in activityClose, so the caller always
 * gets RESULT_OK.
 */
package com.alverio.memotalk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RadioButton;

import com.alverio.memotalk.common.CustomSharedPreferences;

/**
 * Settings: the theme (1 silver, 2 heliotrope, 3 mauveine), the password lock and secret mode.
 * Closing returns RESULT_OK with the int extra "theme": the new theme, or -1 when it did not
 * change.
 */
public class MemoSettingActivity extends Activity {

    /**
     * These are request codes for startActivityForResult. Only the New code's result is acted on,
     * so a finished Change flow leaves every setting untouched.
     */
    private final int RESULT_CODE_PASSWORD_NEW = 1000;
    private final int RESULT_CODE_PASSWORD_CHANGE = 2000;

    /**
     * openTheme is the theme stored when the screen opened, or 3 when none is stored. Comparing it
     * with selectedTheme at close decides the "theme" extra.
     */
    private int openTheme;
    private int selectedTheme;

    private CheckBox checkPassword;
    private CheckBox checkSecret;
    private Button btnPasswordChange;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memo_setting);

        openTheme = CustomSharedPreferences.getPreferencesInt(getApplicationContext(), CustomSharedPreferences.CONST_APP_SETTING_THEME, 3);
        selectedTheme = openTheme;

        // Radio i stands for theme i + 1, so a stored theme of 2 leaves only radioTheme2 checked.
        int[] radioThemeIds = {R.id.radioTheme1, R.id.radioTheme2, R.id.radioTheme3};
        for (int i = 0; i < radioThemeIds.length; ++i) {
            RadioButton radioTheme = (RadioButton) findViewById(radioThemeIds[i]);
            radioTheme.setOnClickListener(btnClick);
            radioTheme.setChecked(openTheme == i + 1);
        }

        boolean isPasswordUse = CustomSharedPreferences.getPreferencesBoolean(getApplicationContext(), CustomSharedPreferences.CONST_APP_SETTING_PASSWORD_USE, false);
        checkPassword = (CheckBox) findViewById(R.id.checkPassword);
        checkPassword.setChecked(isPasswordUse);
        checkPassword.setOnClickListener(btnClick);

        // A password can only be changed once one is set.
        btnPasswordChange = (Button) findViewById(R.id.btnPasswordChange);
        btnPasswordChange.setEnabled(isPasswordUse);
        btnPasswordChange.setOnClickListener(btnClick);

        checkSecret = (CheckBox) findViewById(R.id.checkSecret);
        // Secret mode is kept as the string "true" or "false", unlike the lock's boolean. A
        // missing value or any other text reads as off.
        checkSecret.setChecked("true".equals(CustomSharedPreferences.getPreferences(getApplicationContext(), CustomSharedPreferences.CONST_APP_SETTING_PASSWORD_SECRET_USE)));
        checkSecret.setOnClickListener(btnClick);

        ImageButton imgBtnClose = (ImageButton) findViewById(R.id.imgBtnClose);
        imgBtnClose.setOnClickListener(btnClick);
    }

    View.OnClickListener btnClick = new View.OnClickListener() {
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.radioTheme1:
                    selectTheme(1);
                    break;
                case R.id.radioTheme2:
                    selectTheme(2);
                    break;
                case R.id.radioTheme3:
                    selectTheme(3);
                    break;
                case R.id.checkPassword:
                    if (checkPassword.isChecked()) {
                        // The lock is on only once the New flow returns RESULT_OK.
                        checkPassword.setChecked(false);
                        // The password screen receives the enum's ordinal as an int, not the enum
                        // itself.
                        Intent intent = new Intent(getApplicationContext(), MemoPasswordActivity.class);
                        intent.putExtra("type", MemoPasswordActivity.PasswordType.New.ordinal());
                        startActivityForResult(intent, RESULT_CODE_PASSWORD_NEW);
                    } else {
                        // Unchecking needs no password: the flag is cleared and Change is disabled
                        // immediately.
                        CustomSharedPreferences.setPreferences(getApplicationContext(), CustomSharedPreferences.CONST_APP_SETTING_PASSWORD_USE, false);
                        btnPasswordChange.setEnabled(false);
                    }
                    break;
                case R.id.btnPasswordChange:
                    Intent intent = new Intent(getApplicationContext(), MemoPasswordActivity.class);
                    intent.putExtra("type", MemoPasswordActivity.PasswordType.Change.ordinal());
                    startActivityForResult(intent, RESULT_CODE_PASSWORD_CHANGE);
                    break;
                case R.id.checkSecret:
                    // The new choice is stored before initGlobalValLoad is called.
                    CustomSharedPreferences.setPreferences(getApplicationContext(), CustomSharedPreferences.CONST_APP_SETTING_PASSWORD_SECRET_USE, checkSecret.isChecked() ? "true" : "false");
                    CustomSharedPreferences.initGlobalValLoad(getApplicationContext());
                    break;
                case R.id.imgBtnClose:
                    activityClose();
                    break;
            }
        }
    };

    private void selectTheme(int iTheme) {
        // The theme is saved on every tap, even when the user ends up back where they started. For
        // example, opening with 3 and tapping 1 then 3 writes twice, yet the close extra is -1.
        selectedTheme = iTheme;
        CustomSharedPreferences.setPreferences(getApplicationContext(), CustomSharedPreferences.CONST_APP_SETTING_THEME, iTheme);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled New flow, or any Change result, falls through here. The box then stays
        // unchecked, as the click handler left it.
        if (requestCode == RESULT_CODE_PASSWORD_NEW && resultCode == RESULT_OK) {
            CustomSharedPreferences.setPreferences(getApplicationContext(), CustomSharedPreferences.CONST_APP_SETTING_PASSWORD_USE, true);
            checkPassword.setChecked(true);
            btnPasswordChange.setEnabled(true);
        }
    }

    private void activityClose() {
        Intent intent = new Intent();
        // Opening with 3 and closing after picking 1 sends 1; closing without any change sends -1.
        intent.putExtra("theme", selectedTheme != openTheme ? selectedTheme : -1);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and routed to activityClose, so it returns RESULT_OK with the theme
        // extra instead of the default cancel. Other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activityClose();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
