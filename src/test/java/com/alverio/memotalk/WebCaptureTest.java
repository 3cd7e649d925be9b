/*
 * A Robolectric test of the web capture screen reached from the add screen, with helpers that act
 * as the web engine. The shadow WebView loads nothing by itself, so load records history and fires
 * the page callbacks, and capture gives the view its measured size. The test reads a link from the
 * clipboard and walks back and forward through two pages. It then captures once directly and once
 * through the paint screen. Both captures must become memos whose files are non-empty in the
 * "capture" directory, and the "temp" directory must end up empty.
 */
package com.alverio.memotalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.alverio.memotalk.model.MemoEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.List;

/** A web page captured as a memo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebCaptureTest {

    @Test
    public void aLinkOnTheClipboardOpensAndTheVisiblePageIsCaptured() {
        RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class)
                .setPrimaryClip(ClipData.newPlainText("", "look at http://example.com/news today"));
        MemoAddActivity add = AddScreenTest.open(AppHost.launch());
        MemoWebCaptureActivity web = open(add);
        EditText address = web.findViewById(R.id.editAddress);
        assertEquals("http://example.com/news", address.getText().toString());
        ShadowWebView page = shadowOf((WebView) web.findViewById(R.id.webView));
        load(web, page, "http://example.com/news");
        address.setText("example.org/page");
        load(web, page, "http://example.org/page");
        AppHost.click(web, R.id.imgBtnBack);
        assertEquals("http://example.com/news", address.getText().toString());
        AppHost.click(web, R.id.imgBtnForward);
        assertEquals("http://example.org/page", address.getText().toString());
        page.setCanGoBack(true); // a real engine is still on the page when goBack returns
        AppHost.click(web, R.id.imgBtnBack);
        assertEquals("http://example.com/news", address.getText().toString());
        // Confirm captures the visible page and returns to the add screen.
        capture(web, R.id.imgBtnConfirm);
        AppHost.finish(add, web);

        web = open(add);
        // The pen-edit capture goes on to the paint screen, and the memo is saved only once paint
        // is confirmed.
        capture(web, R.id.imgBtnPenEdit);
        AppHost.finish(add, web);
        MemoPaintActivity paint = AppHost.open(add, MemoPaintActivity.class);
        PaintTest.stroke(PaintTest.pad(paint));
        AppHost.click(paint, R.id.imgBtnConfirm);
        AppHost.idle(300);
        AppHost.finish(add, paint);

        List<MemoEntity> memos = AddScreenTest.memos(AppHost.db());
        assertEquals(2, memos.size());
        // Both memos, direct and painted, must be type 7 with a non-empty file under "capture".
        for (MemoEntity memo : memos) {
            assertEquals(7, memo.getMemoTp());
            assertEquals("capture", memo.getFilePath());
            assertTrue(new File(add.getExternalFilesDir("capture"), memo.getFileName()).length() > 0);
        }
        // No intermediate file may be left in "temp" after either capture path.
        assertEquals(0, add.getExternalFilesDir("temp").list().length);
    }

    /**
     * Clicks the add screen's web capture button and returns the activity that click started.
     */
    private static MemoWebCaptureActivity open(MemoAddActivity add) {
        AppHost.click(add, R.id.imgBtnWebCapture);
        return AppHost.open(add, MemoWebCaptureActivity.class);
    }

    /**
     * Taps a capture button. Robolectric's WebView has no engine to take the frame its layout
     * measured (its size stays 0x0, so it draws no cache), so the test plays that part first.
     */
    private static void capture(MemoWebCaptureActivity web, int button) {
        View page = web.findViewById(R.id.webView);
        page.setRight(page.getMeasuredWidth());
        page.setBottom(page.getMeasuredHeight());
        AppHost.click(web, button);
    }

    /** Taps go and plays the web engine: the page at the expected address loads and enters the history. */
    private static void load(MemoWebCaptureActivity web, ShadowWebView page, String url) {
        // The refresh button acts as go. The URL the shadow last loaded shows how the typed
        // address was turned into a URL.
        AppHost.click(web, R.id.imgBtnRefresh);
        assertEquals(url, page.getLastLoadedUrl());
        // The history entry is pushed before the success callbacks run, so the back and forward
        // taps have two entries to move between.
        page.pushEntryToHistory(url);
        page.performSuccessfulPageLoadClientCallbacks();
    }
}
