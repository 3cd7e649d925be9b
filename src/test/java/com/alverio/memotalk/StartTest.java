/*
 * One test seeds a group, two text memos and three talk messages, then removes one memo and
 * launches the app as the launcher does. Once the splash returns, it checks that the main layout
 * is visible and what the talk list and talk table hold. It also checks the theme and secret-use
 * settings stored after launch. The talk helper builds each message with a user, content and memo
 * id.
 */
package com.alverio.memotalk;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alverio.memotalk.common.CustomSharedPreferences;
import com.alverio.memotalk.common.DBManager;
import com.alverio.memotalk.model.MemoEntity;
import com.alverio.memotalk.model.MemoGroupEntity;
import com.alverio.memotalk.model.MemoMessageEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsTheStoredTalkAfterTheSplash() {
        DBManager db = AppHost.db();
        MemoGroupEntity group = AppHost.group(db);
        MemoEntity kept = AppHost.memo(db, group, 0, "buy milk", null, null);
        MemoEntity gone = AppHost.memo(db, group, 0, "old note", null, null);
        // The user's own message uses memo id 0 and is shown as stored.
        talk(db, MemoMessageEntity.userEnum.I, "milk", 0);
        // The stored text differs from the memo's, yet row 1 shows "buy milk", so a memo reply
        // shows the memo's current content.
        talk(db, MemoMessageEntity.userEnum.You, "stale text", kept.getMemoId());
        talk(db, MemoMessageEntity.userEnum.You, "old note", gone.getMemoId());
        // After launch neither the list nor the talk table holds the reply of the removed memo:
        // both count two.
        db.removeMemoData(gone.getMemoId(), true);

        MainActivity main = AppHost.launch();

        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutMain).getVisibility());
        RecyclerView list = main.findViewById(R.id.memoList);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("milk", ((TextView) AppHost.row(list, 0).findViewById(R.id.message)).getText().toString());
        assertEquals("buy milk", ((TextView) AppHost.row(list, 1).findViewById(R.id.message)).getText().toString());
        assertEquals(2, db.selectMemoTalkDataList().size());
        // The -1 default would fail the check, so launch must have stored theme 3 and secret-use
        // "true".
        assertEquals(3, CustomSharedPreferences.getPreferencesInt(main, CustomSharedPreferences.CONST_APP_SETTING_THEME, -1));
        assertEquals("true", CustomSharedPreferences.getPreferences(main, CustomSharedPreferences.CONST_APP_SETTING_PASSWORD_SECRET_USE));
    }

    private static void talk(DBManager db, MemoMessageEntity.userEnum user, String text, int memoId) {
        MemoMessageEntity message = new MemoMessageEntity();
        message.setUser(user);
        message.setContent(text);
        message.setMemoId(memoId);
        db.insertMemoTalkTable(message);
    }
}
