/*
 * Robolectric tests of the screens the main screen starts: the splash and its timing, the settings
 * screen's theme, password and secret-mode options, the picture screen, and the ad screen. Each
 * test opens a screen through the main screen or from a built intent, acts on it, and hands its
 * result back with AppHost.finish. The main screen's visible state or the stored preferences are
 * then checked. Groups for the search-list and ad tests are put straight into the database before
 * launch.
 */
package com.alverio.memotalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.alverio.memotalk.common.CustomSharedPreferences;
import com.alverio.memotalk.common.DBManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The splash, settings, picture and ad screens, as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final DBManager db = AppHost.db();

    @Test
    public void mainScreenWaitsForTheSplashResult() {
        // The activity is built directly so that its splash step runs.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SplashActivity splash = AppHost.open(main, SplashActivity.class);
        View layoutMain = main.findViewById(R.id.layoutMain);

        AppHost.idle(500);
        assertFalse(splash.isFinishing());
        // At 500 ms the splash is still up and the main layout is INVISIBLE.
        assertEquals(View.INVISIBLE, layoutMain.getVisibility());

        AppHost.idle(1500);
        // By 2000 ms in total the splash has set RESULT_OK, and the main layout shows only once
        // finish delivers that result.
        assertEquals(Activity.RESULT_OK, shadowOf(splash).getResultCode());
        AppHost.finish(main, splash);
        assertEquals(View.VISIBLE, layoutMain.getVisibility());
    }

    @Test
    public void aNewThemeRecoloursTheMainScreen() {
        MainActivity main = AppHost.launch();
        View list = main.findViewById(R.id.memoList);

        AppHost.click(main, R.id.imgBtnSetting);
        MemoSettingActivity setting = AppHost.open(main, MemoSettingActivity.class);
        // Theme 3 is the preselected choice.
        assertTrue(((CompoundButton) setting.findViewById(R.id.radioTheme3)).isChecked());
        AppHost.click(setting, R.id.imgBtnClose);
        // Closing without a choice returns theme -1, and the list keeps the #34293a background.
        assertEquals(-1, shadowOf(setting).getResultIntent().getIntExtra("theme", 0));
        AppHost.finish(main, setting);
        assertEquals(Color.parseColor("#34293a"), ((ColorDrawable) list.getBackground()).getColor());

        AppHost.click(main, R.id.imgBtnSetting);
        setting = AppHost.open(main, MemoSettingActivity.class);
        AppHost.click(setting, R.id.radioTheme1);
        AppHost.click(setting, R.id.imgBtnClose);
        AppHost.finish(main, setting);

        // Choosing theme 1 recolours both the list and the tool menu to #cececb and stores 1.
        assertEquals(Color.parseColor("#cececb"), ((ColorDrawable) list.getBackground()).getColor());
        assertEquals(Color.parseColor("#cececb"), ((ColorDrawable) main.findViewById(R.id.layoutToolMenu).getBackground()).getColor());
        assertEquals(1, CustomSharedPreferences.getPreferencesInt(main, CustomSharedPreferences.CONST_APP_SETTING_THEME, -1));
    }

    @Test
    public void aPasswordTurnedOnIsAskedAtTheNextStart() {
        MainActivity main = AppHost.launch();
        AppHost.click(main, R.id.imgBtnSetting);
        MemoSettingActivity setting = AppHost.open(main, MemoSettingActivity.class);

        AppHost.click(setting, R.id.checkPassword);
        // The tap does not check the box by itself: it opens the password screen in New mode, and
        // the box turns checked only after the code is set.
        assertFalse(((CheckBox) setting.findViewById(R.id.checkPassword)).isChecked());
        MemoPasswordActivity password = AppHost.open(setting, MemoPasswordActivity.class);
        assertEquals(MemoPasswordActivity.PasswordType.New.ordinal(), password.getIntent().getIntExtra("type", -1));
        // Eight digits are the four-digit code and its confirmation, which is why "2580" is
        // stored.
        PasswordTest.enter(password, "25802580");
        AppHost.finish(setting, password);
        assertTrue(((CheckBox) setting.findViewById(R.id.checkPassword)).isChecked());
        AppHost.click(setting, R.id.imgBtnClose);

        // A newly built main screen stands for the next start; after the 2000 ms splash, its
        // layout stays GONE and a Confirm password screen opens.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        SplashActivity splash = AppHost.open(next, SplashActivity.class);
        AppHost.idle(2000);
        AppHost.finish(next, splash);

        assertEquals(View.GONE, next.findViewById(R.id.layoutMain).getVisibility());
        MemoPasswordActivity confirm = AppHost.open(next, MemoPasswordActivity.class);
        assertEquals(MemoPasswordActivity.PasswordType.Confirm.ordinal(), confirm.getIntent().getIntExtra("type", -1));
        assertEquals("2580", CustomSharedPreferences.getPreferences(next, CustomSharedPreferences.CONST_APP_SETTING_PASSWORD_VALUE));
    }

    @Test
    public void secretModeDecidesWhetherTheSearchListShowsHiddenGroups() {
        AppHost.group(db, "shown");
        // One visible group and one group marked hidden with "Y".
        db.updateMemoGroupHide(AppHost.group(db, "hidden").getMemoGroupId(), "Y");
        MainActivity main = AppHost.launch();

        AppHost.click(main, R.id.imgBtnSetting);
        MemoSettingActivity setting = AppHost.open(main, MemoSettingActivity.class);
        assertTrue(((CheckBox) setting.findViewById(R.id.checkSecret)).isChecked());
        AppHost.click(setting, R.id.checkSecret);
        AppHost.click(setting, R.id.imgBtnClose);
        AppHost.finish(main, setting);
        // Secret mode starts on; turning it off lets the search list show both groups.
        assertEquals(2, searchListRows(main));

        AppHost.click(main, R.id.imgBtnSetting);
        setting = AppHost.open(main, MemoSettingActivity.class);
        AppHost.click(setting, R.id.checkSecret);
        AppHost.click(setting, R.id.imgBtnClose);
        AppHost.finish(main, setting);
        // Turning it on again hides the hidden group and sets the global flag.
        assertEquals(1, searchListRows(main));
        assertTrue(CustomSharedPreferences.Global_Val_IsSecretMode);
    }

    private static int searchListRows(MainActivity main) {
        AppHost.click(main, R.id.imgBtnSearch);
        // A new search screen opens on each call, so the count reflects the settings saved just
        // before.
        MemoSearchListActivity search = AppHost.open(main, MemoSearchListActivity.class);
        return ((RecyclerView) search.findViewById(R.id.memoList)).getAdapter().getItemCount();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void thePictureScreenShowsTheSavedImageOrTheNotFoundImage() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("paint"), "sketch.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 30 by 20 PNG at folder "paint" and name "sketch.png" in the app's external files.
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent().putExtra("filepath", "paint").putExtra("filename", "sketch.png");
        MemoGalleryDetailActivity detail = Robolectric.buildActivity(MemoGalleryDetailActivity.class, intent).setup().get();

        Bitmap shown = ((BitmapDrawable) ((ImageView) detail.findViewById(R.id.imgPhoto)).getDrawable()).getBitmap();
        assertEquals(30, shown.getWidth());
        // The shown bitmap keeps the file's 30 by 20 size.
        assertEquals(20, shown.getHeight());
        AppHost.click(detail, R.id.imgBtnClose);
        assertTrue(detail.isFinishing());

        intent.putExtra("filename", "gone.png");
        // A name with no file behind it makes the screen show not_found_image.
        detail = Robolectric.buildActivity(MemoGalleryDetailActivity.class, intent).setup().get();
        assertEquals(R.drawable.not_found_image, shadowOf(((ImageView) detail.findViewById(R.id.imgPhoto)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theAdScreenComesBeforeTheFifteenthGroupsAddScreen() {
        // Fifteen groups are stored before launch.
        for (int i = 0; i < 15; i++) {
            AppHost.group(db, "memo " + i);
        }
        MainActivity main = AppHost.launch();

        AppHost.click(main, R.id.imgBtnAdd);
        // With that many groups, the add button opens the ad screen first, and closing it leads
        // on.
        MemoAdActivity ad = AppHost.open(main, MemoAdActivity.class);
        AppHost.click(ad, R.id.imgBtnClose);
        AppHost.finish(main, ad);

        // The last open picks up the add screen that the main screen starts after the ad.
        AppHost.open(main, MemoAddActivity.class);
    }
}
