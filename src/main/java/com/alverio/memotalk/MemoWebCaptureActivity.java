package com.alverio.memotalk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alverio.memotalk.common.CommonUtillity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MemoWebCaptureActivity extends Activity {

    private WebView webView;
    private EditText editAddress;

    private ImageButton imgBtnRefresh;
    private ImageButton imgBtnBack;
    private ProgressDialog loadingDialog;
    private InputMethodManager imm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memo_web_capture);

        // One dialog is shared by refresh, back and forward; each shows it and onPageFinished
        // hides it, and touches outside it do not dismiss it.
        loadingDialog = new ProgressDialog(MemoWebCaptureActivity.this, R.style.CustomDialog);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setMessage("Loading...");

        webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                // Pages can finish without the dialog having been shown, so it is hidden only when
                // visible.
                if(loadingDialog.isShowing())
                    loadingDialog.dismiss();
            }
        });

        ImageButton imgBtnClose = (ImageButton) findViewById(R.id.imgBtnClose);
        imgBtnClose.setOnClickListener(btnClick);
        ImageButton imgBtnPenEdit = (ImageButton) findViewById(R.id.imgBtnPenEdit);
        imgBtnPenEdit.setOnClickListener(btnClick);
        ImageButton imgBtnConfirm = (ImageButton) findViewById(R.id.imgBtnConfirm);
        imgBtnConfirm.setOnClickListener(btnClick);
        imgBtnRefresh = (ImageButton) findViewById(R.id.imgBtnRefresh);
        imgBtnRefresh.setOnClickListener(btnClick);
        imgBtnBack = (ImageButton) findViewById(R.id.imgBtnBack);
        imgBtnBack.setOnClickListener(btnClick);
        ImageButton imgBtnForward = (ImageButton) findViewById(R.id.imgBtnForward);
        imgBtnForward.setOnClickListener(btnClick);

        editAddress = (EditText) findViewById(R.id.editAddress);
        // Selecting everything on focus lets new typing replace the whole address.
        editAddress.setSelectAllOnFocus(true);
        editAddress.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // The Go action loads the address, drops focus and consumes the event; any other
                // action id also loads but returns false, leaving the event to default handling.
                switch(actionId) {
                    case EditorInfo.IME_ACTION_GO:
                        imgBtnRefresh.performClick();
                        editAddress.clearFocus();
                        break;
                    default:
                        imgBtnRefresh.performClick();
                        return false;
                }

                return true;
            }
        });

        imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        // 클립보드에서 자료 이미 있는지 확인..
        ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        if (clip != null) {
            ClipData.Item item = clip.getItemAt(0);

            // clip items holding only a URI or intent have no text
            if (item.getText() != null) {
                int flags = Pattern.CASE_INSENSITIVE;
                // The scheme is one or more letters or digits, followed by "://" and a run of the
                // listed characters; a space or any other character outside the class ends the
                // match, so words around the address are dropped.
                Pattern pattern = Pattern.compile("([\\p{Alnum}]+)://([a-z0-9.\\-&/%=?:@#$(),.+;~\\_]+)", flags);
                Matcher m = pattern.matcher(item.getText());

                // Only the first match in the clip text is used.
                if(m.find(0)) {
                    String url = item.getText().toString().substring(m.start(), m.end());
                    editAddress.setText(url);
                }
            }
        }
    }

    /**
     * One listener serves all six buttons and dispatches on the clicked view's id.
     */
    View.OnClickListener btnClick = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            switch(v.getId()){
                case R.id.imgBtnClose:
                    setResult(RESULT_CANCELED);
                    finish();
                    break;
                case R.id.imgBtnPenEdit:
                case R.id.imgBtnConfirm:
                    imm.hideSoftInputFromWindow(editAddress.getWindowToken(), 0);

                    String fileName = CommonUtillity.randomFileName("jpg");

                    // The drawing cache holds what the view currently draws at its own size, so
                    // the capture covers the visible area rather than the full page length.
                    webView.buildDrawingCache();
                    Bitmap bmp = webView.getDrawingCache();

                    FileOutputStream fos;
                    try
                    {
                        Intent resultIntent = new Intent();
                        String path = "";
                        // Pen-edit writes to "temp" and only flags ispenedit; confirm writes to
                        // "capture" and also passes the directory and file name. Both return the
                        // full path as the intent data.
                        if(v.getId() == R.id.imgBtnPenEdit) {
                            path = getApplicationContext().getExternalFilesDir("temp").getAbsolutePath();
                            resultIntent.putExtra("ispenedit", true);
                        }
                        else {
                            path = getApplicationContext().getExternalFilesDir("capture").getAbsolutePath();
                            resultIntent.putExtra("ispenedit", false);
                            resultIntent.putExtra("filepath", "capture");
                            resultIntent.putExtra("filename", fileName);
                        }
                        File file = new File(path);
                        // The directory is created on first use.
                        if(!file.exists())
                            file.mkdirs();

                        path += "/" + fileName;
                        fos = new FileOutputStream(path);
                        // Quality 100 is the highest JPEG quality setting.
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.close();

                        resultIntent.setData(Uri.parse(path));
                        setResult(RESULT_OK, resultIntent);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        setResult(RESULT_CANCELED);
                    }
                    finally { finish(); }

                    break;
                case R.id.imgBtnRefresh:
                    loadingDialog.setCanceledOnTouchOutside(false);
                    loadingDialog.show();

                    String url = editAddress.getText().toString();
                    if(url.length() > 4) {
                        if(!url.matches("(?is)https?://.*"))
                            url = "http://" + url;
                    }
                    webView.loadUrl(url);
                    // Moving the cursor to position 0 keeps the start of a long address in view.
                    editAddress.setSelection(0);

                    imm.hideSoftInputFromWindow(editAddress.getWindowToken(), 0);
                    break;
                case R.id.imgBtnBack:
                    if(webView.canGoBack()) {
                        loadingDialog.setCanceledOnTouchOutside(false);
                        loadingDialog.show();

                        // goBack only starts the load, so the address is read from the history.
                        WebBackForwardList history = webView.copyBackForwardList();
                        webView.goBack();
                        // The history copy is taken before goBack, so its current index is still
                        // the page being left, and canGoBack guarantees index − 1 exists; the
                        // original URL is the one requested before any redirect.
                        editAddress.setText(history.getItemAtIndex(history.getCurrentIndex() - 1).getOriginalUrl());
                    }

                    break;
                case R.id.imgBtnForward:
                    if(webView.canGoForward()) {
                        loadingDialog.setCanceledOnTouchOutside(false);
                        loadingDialog.show();

                        // As with back: the copy predates goForward, and canGoForward guarantees
                        // the entry at index + 1.
                        WebBackForwardList history = webView.copyBackForwardList();
                        webView.goForward();
                        editAddress.setText(history.getItemAtIndex(history.getCurrentIndex() + 1).getOriginalUrl());
                    }
                    break;
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode)
        {
            // The back key is always consumed; with no history to return to, the back button does
            // nothing, so the key never leaves the activity.
            case KeyEvent.KEYCODE_BACK:
                imgBtnBack.performClick();
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
