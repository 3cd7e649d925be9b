/*
 * Shows memos as a chat-like conversation backed by DBManager, with MemoTalkAdapter drawing
 * memoMessageList in the RecyclerView. On create it loads preferences, starts the splash screen
 * and builds the list from the stored talk rows. The splash result may lead to a password check
 * before layoutMain is shown. Sending text appends an "I" row; if the text matches memo groups, it
 * also appends a timestamp "Line" row and one "You" row per memo in those groups. Every new row is
 * written to the database first, gets its memotalkid back, and is then appended to memoMessageList
 * and announced to the adapter. A long press opens a popup menu that acts on selectedMemoPosition,
 * and a chain of guide popups runs through memoGuide, mHandler and mRunnable, each step gated by a
 * preference flag.
 */
package com.alverio.memotalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alverio.memotalk.adapter.MemoTalkAdapter;
import com.alverio.memotalk.common.CommonUtillity;
import com.alverio.memotalk.common.Const;
import com.alverio.memotalk.common.CustomSharedPreferences;
import com.alverio.memotalk.common.DBManager;
import com.alverio.memotalk.common.RecyclerItemClickListener;
import com.alverio.memotalk.model.MemoEntity;
import com.alverio.memotalk.model.MemoGroupEntity;
import com.alverio.memotalk.model.MemoMessageEntity;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends Activity {
    /**
     * Request codes for startActivityForResult; onActivityResult branches on them, so each must
     * stay distinct from the others.
     */
    private final int RESULT_CODE_SPLASH = 1000;
    private final int RESULT_CODE_PASSWORD_CONFIRM = 2000;
    private final int RESULT_CODE_MEMO_SEARCH = 3000;
    private final int RESULT_CODE_MEMO_ADD = 4000;
    private final int RESULT_CODE_MEMO_SETTING = 5000;
    private final int RESULT_CODE_MEMO_SHARE = 6000;
    private final int RESULT_CODE_MEMO_AD = 7000;

    /**
     * Handles the back key so that two presses close the screen; see BackPressCloseHandler below.
     */
    private BackPressCloseHandler backPressCloseHandler;
    /**
     * Backing list shared with mAdapter, so list indexes are adapter positions. Rows are appended
     * at the end and followed by notifyItemInserted(size - 1); getMemoTalkList and the clear
     * action empty it and call notifyDataSetChanged.
     */
    private ArrayList<MemoMessageEntity> memoMessageList = new ArrayList<MemoMessageEntity>();
    private MemoTalkAdapter mAdapter;
    private DBManager dbManager;
    private Button btnSend;
    private RelativeLayout layoutToolMenu;
    private EditText editSend;
    private TextView textToast;
    /**
     * Holds whichever popup was shown last, either the long-press menu or a guide step; popupView
     * is its content view, and both are replaced together each time.
     */
    private PopupWindow popupWindow;
    private View popupView;
    /**
     * Index of the row that was long-pressed, or -1 when none is selected; btnDialogClick reads it
     * and resets it after a delete, and the share result reads it too.
     */
    private int selectedMemoPosition = -1;
    private RecyclerView recyclerView;
    private LinearLayoutManager mLayoutManager;
    /**
     * Number of memo groups matching the text being typed; each text change rewrites it.
     */
    private int memoGroupSearchCnt = 0;
    private LinearLayout layoutMain;
    private InputMethodManager imm;
    /**
     * One Runnable serves all guide steps, because it reads memoGuide when it runs rather than
     * when it is posted.
     */
    private Runnable mRunnable;
    private Handler mHandler;
    /**
     * Current guide step; set just before showMemoGuide, and read later by mRunnable.
     */
    private MemoGuide memoGuide;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 패스워드 체크 여부
        CustomSharedPreferences.initGlobalValLoad(getApplicationContext());

        // Splash Screen
        Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
        // The splash runs first, and its RESULT_OK in onActivityResult decides whether the
        // password screen comes next. The rest of onCreate builds the screen underneath it in the
        // meantime.
        startActivityForResult(intent, RESULT_CODE_SPLASH);

        backPressCloseHandler = new BackPressCloseHandler(this);

        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        dbManager = new DBManager(getApplicationContext());

        // RecyclerView 초기화
        mLayoutManager = new LinearLayoutManager(getApplicationContext());
        // Stacking from the end keeps a short conversation at the bottom of the view, as a chat
        // would.
        mLayoutManager.setStackFromEnd(true);

        // The screen width in pixels is passed to the adapter when it is built.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Setting 초기화
        int iTheme = CustomSharedPreferences.getPreferencesInt(getApplicationContext(), "APP_SETTING_THEME", -1);
        // A stored value of -1 means no theme was ever saved, so theme 3 is used and written back;
        // later launches then read 3.
        if (iTheme == -1) {
            iTheme = 3;
            CustomSharedPreferences.setPreferences(getApplicationContext(), "APP_SETTING_THEME", iTheme);
        }

        String secretUse = CustomSharedPreferences.getPreferences(getApplicationContext(), "APP_SETTING_PASSWORD_SECRET_USE", "first");
        // The default "first" is returned only when the key was never written. It is set to
        // "true", and initGlobalValLoad runs again so that the values it loads are read after the
        // new value is stored.
        if ("first".equals(secretUse)) {
            CustomSharedPreferences.setPreferences(getApplicationContext(), "APP_SETTING_PASSWORD_SECRET_USE", "true");
            CustomSharedPreferences.initGlobalValLoad(getApplicationContext());
        }

        recyclerView = (RecyclerView) findViewById(R.id.memoList);
        recyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new MemoTalkAdapter(this, memoMessageList, metrics.widthPixels, iTheme);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The position given to both callbacks indexes memoMessageList directly.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                MemoMessageEntity memoMessage = memoMessageList.get(position);
                // For a text memo, a non-null tag on the message view is cast to String and opened
                // with ACTION_VIEW as a URI; with no tag, the tap does nothing.
                if (memoMessage.getMemoTp() == Const.CONST_CONTENTS_TEXT) { // 텍스트 메모
                    // Email, 전화번호, 주소 등 텍스트에 하이퍼링크 기능을 부여
                    TextView message = (TextView) view.findViewById(R.id.message);
                    Object objMessageUrl = message.getTag();
                    if (objMessageUrl != null) {
                        String url = (String) objMessageUrl;

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                } else if (memoMessage.getMemoTp() == Const.CONST_CONTENTS_PHOTO || memoMessage.getMemoTp() == Const.CONST_CONTENTS_PAINT || memoMessage.getMemoTp() == Const.CONST_CONTENTS_LOCATION || memoMessage.getMemoTp() == Const.CONST_CONTENTS_WEB_CAPTURE) { // 이미지, 커스텀 이미지 캡처, 스케치, 드로잉
                    Intent intent = new Intent(getApplicationContext(), MemoGalleryDetailActivity.class);
                    intent.putExtra("filepath", memoMessage.getFilePath());
                    intent.putExtra("filename", memoMessage.getFileName());
                    startActivity(intent);
                } else if (memoMessage.getMemoTp() == Const.CONST_CONTENTS_MOVIE) { // 동영상
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The file path names a subdirectory of the app's external files dir, and the
                    // file name is appended after "/". With filePath "Movies" and fileName "a.mp4"
                    // this gives "file:///.../files/Movies/a.mp4".
                    Uri uri = Uri.fromFile(new File(getApplicationContext().getExternalFilesDir(memoMessage.getFilePath()) + "/" + memoMessage.getFileName()));
                    intent.setDataAndType(uri, "video/*");
                    startActivity(intent);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // Saved so that the menu buttons, through btnDialogClick, act on this row after
                // the popup closes.
                selectedMemoPosition = position;
                final MemoMessageEntity memoMessage = memoMessageList.get(position);

                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                // A fresh menu view is inflated on each long press, and only the buttons that suit
                // the row's kind are made visible.
                popupView = inflater.inflate(R.layout.dialog_memo_talk_type1, null);

                // Timestamp separator rows offer Delete only. Text memos offer Copy, Delete and
                // Share; photo, web capture, paint and location offer Delete and Share; any other
                // kind offers Delete only.
                if (memoMessage.getUser() == MemoMessageEntity.userEnum.Line) {
                    Button btnMemoDelete = (Button) popupView.findViewById(R.id.btnMemoDelete);
                    btnMemoDelete.setOnClickListener(btnDialogClick);
                    btnMemoDelete.setVisibility(View.VISIBLE);

                    popupView.findViewById(R.id.viewMemoDelete).setVisibility(View.VISIBLE);
                } else {
                    if (memoMessage.getMemoTp() == Const.CONST_CONTENTS_TEXT) { // 텍스트 메모
                        Button btnMemoCopy = (Button) popupView.findViewById(R.id.btnMemoCopy);
                        btnMemoCopy.setOnClickListener(btnDialogClick);
                        btnMemoCopy.setVisibility(View.VISIBLE);

                        Button btnMemoDelete = (Button) popupView.findViewById(R.id.btnMemoDelete);
                        btnMemoDelete.setOnClickListener(btnDialogClick);
                        btnMemoDelete.setVisibility(View.VISIBLE);

                        Button btnMemoShare = (Button) popupView.findViewById(R.id.btnMemoShare);
                        btnMemoShare.setOnClickListener(btnDialogClick);
                        btnMemoShare.setVisibility(View.VISIBLE);

                        popupView.findViewById(R.id.viewMemoCopy).setVisibility(View.VISIBLE);
                        popupView.findViewById(R.id.viewMemoDelete).setVisibility(View.VISIBLE);
                        popupView.findViewById(R.id.viewMemoShare).setVisibility(View.VISIBLE);
                    } else if (memoMessage.getMemoTp() == Const.CONST_CONTENTS_PHOTO || memoMessage.getMemoTp() == Const.CONST_CONTENTS_WEB_CAPTURE || memoMessage.getMemoTp() == Const.CONST_CONTENTS_PAINT || memoMessage.getMemoTp() == Const.CONST_CONTENTS_LOCATION) { // 이미지, 커스텀 이미지 캡처, 스케치, 드로잉
                        Button btnMemoDelete = (Button) popupView.findViewById(R.id.btnMemoDelete);
                        btnMemoDelete.setOnClickListener(btnDialogClick);
                        btnMemoDelete.setVisibility(View.VISIBLE);

                        Button btnMemoShare = (Button) popupView.findViewById(R.id.btnMemoShare);
                        btnMemoShare.setOnClickListener(btnDialogClick);
                        btnMemoShare.setVisibility(View.VISIBLE);

                        popupView.findViewById(R.id.viewMemoDelete).setVisibility(View.VISIBLE);
                        popupView.findViewById(R.id.viewMemoShare).setVisibility(View.VISIBLE);
                    } else { // 그 외 (동영상 등)
                        Button btnMemoDelete = (Button) popupView.findViewById(R.id.btnMemoDelete);
                        btnMemoDelete.setOnClickListener(btnDialogClick);
                        btnMemoDelete.setVisibility(View.VISIBLE);

                        popupView.findViewById(R.id.viewMemoDelete).setVisibility(View.VISIBLE);
                    }
                }

                // Focusable in touch mode so the key listener below receives the back key while
                // the popup is up.
                popupView.setFocusableInTouchMode(true);
                popupView.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            popupWindow.dismiss();
                        }
                        // Returning false leaves the back key unconsumed after the dismiss.
                        return false;
                    }
                });
                // Any touch reaching the popup's root view closes the menu.
                popupView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        popupWindow.dismiss();
                        return false;
                    }
                });

                // A full-screen focusable popup, so it takes key events away from the activity
                // while it is shown.
                popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                popupWindow.setFocusable(true);
                popupWindow.update();
                popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
            }
        }));

        layoutToolMenu = (RelativeLayout) findViewById(R.id.layoutToolMenu);

        ImageButton imgBtnSearch = (ImageButton) findViewById(R.id.imgBtnSearch);
        imgBtnSearch.setOnClickListener(btnClick);

        ImageButton imgBtnSetting = (ImageButton) findViewById(R.id.imgBtnSetting);
        imgBtnSetting.setOnClickListener(btnClick);

        ImageButton imgBtnClear = (ImageButton) findViewById(R.id.imgBtnClear);
        imgBtnClear.setOnClickListener(btnClick);

        ImageButton imgBtnAdd = (ImageButton) findViewById(R.id.imgBtnAdd);
        imgBtnAdd.setOnClickListener(btnClick);

        textToast = (TextView) findViewById(R.id.textToast);

        editSend = (EditText) findViewById(R.id.editSend);
        editSend.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Non-empty text enables Send and switches it to the white text colour; empty text
                // disables it again, which also happens when Send clears the field.
                if (s.length() > 0) {
                    btnSend.setEnabled(true);
                    btnSend.setTextColor(Color.parseColor("#ffffff"));

                    // Group matches are counted only for text under 20 characters and only in the
                    // current secret mode. For example, with "abc" and 2 matching groups,
                    // msg_main_001 is formatted with "abc" and 2; at 20 or more characters the
                    // count is reset to 0 and the hint is cleared with no query.
                    if (s.length() < 20) {
                        memoGroupSearchCnt = dbManager.selectMemGroupLikeCount(s.toString(), CustomSharedPreferences.Global_Val_IsSecretMode);
                        if (memoGroupSearchCnt > 0) {
                            textToast.setText(String.format(getString(R.string.msg_main_001), s.toString(), memoGroupSearchCnt));
                        } else {
                            textToast.setText("");
                        }
                    } else {
                        memoGroupSearchCnt = 0;
                        textToast.setText("");
                    }
                } else {
                    btnSend.setEnabled(false);
                    btnSend.setTextColor(Color.parseColor("#ff91a3"));

                    textToast.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The text watcher above refers to btnSend; it is assigned here, before any user edit can
        // fire the watcher.
        btnSend = (Button) findViewById(R.id.btnSend);
        btnSend.setOnClickListener(btnClick);
        btnSend.setEnabled(false);
        // Send starts disabled to match the empty input field.
        btnSend.setTextColor(Color.parseColor("#ff91a3"));

        // 테마 설정
        setMainTheme(iTheme);

        // 메모 리스트
        getMemoTalkList();

        // 처음 사용자를 위한 사용 설명
        mRunnable = new Runnable() {
            @Override
            public void run() {
                // Only the five steps are matched here; the delay for each step is chosen in
                // showMemoGuide.
                if (memoGuide == MemoGuide.First) {
                    getMemoGuide1();
                } else if (memoGuide == MemoGuide.Second) {
                    getMemoGuide2();
                } else if (memoGuide == MemoGuide.Third) {
                    getMemoGuide3();
                } else if (memoGuide == MemoGuide.Fourth) {
                    getMemoGuide4();
                } else if (memoGuide == MemoGuide.Fifth) {
                    getMemoGuide5();
                }
            }
        };
        // A Handler created with no arguments on the UI thread posts to the main looper, so the
        // guide popups are built on the UI thread.
        mHandler = new Handler();

        // 메모 가이드 - 1
        memoGuide = MemoGuide.First;
        // The first guide step is posted after 3000 ms, and only while its preference flag is
        // still true.
        showMemoGuide(memoGuide);
    }

    @Override
    protected void onDestroy() {
        // Removes a guide step that is still pending, so it cannot try to show a popup after the
        // activity is gone.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }
        // A guide or menu still showing goes with the window.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Darkens an ImageButton while it is pressed and clears the tint on release; it returns false
     * so normal click handling still runs.
     */
    View.OnTouchListener imgBtnTouchRollover = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ImageButton btn = (ImageButton) v;
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                btn.setColorFilter(0xaa111111, PorterDuff.Mode.SRC_OVER);
            } else if(event.getAction() == MotionEvent.ACTION_UP) {
                btn.setColorFilter(0x00000000, PorterDuff.Mode.SRC_OVER);
            }
            return false;
        }
    };

    /**
     * One listener for the toolbar buttons and Send, told apart by view id.
     */
    View.OnClickListener btnClick = new View.OnClickListener() {
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.imgBtnSearch: // 검색
                    Intent intent = new Intent(getApplicationContext(), MemoSearchListActivity.class);
                    startActivityForResult(intent, RESULT_CODE_MEMO_SEARCH);

                    break;
                case R.id.imgBtnSetting: // 설정
                    intent = new Intent(getApplicationContext(), MemoSettingActivity.class);
                    startActivityForResult(intent, RESULT_CODE_MEMO_SETTING);

                    break;
                case R.id.imgBtnClear: // Talk 내용 초기화
                    // On confirmation, the clear action empties the list and the adapter and then
                    // deletes every talk row in the database; the memos themselves are left alone.
                    AlertDialog.Builder alert_confirm = new AlertDialog.Builder(MainActivity.this, R.style.CustomDialog);
                    alert_confirm.setMessage(getString(R.string.msg_main_002)).setCancelable(false).setPositiveButton(getString(R.string.item_common_001),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    memoMessageList.clear();
                                    mAdapter.notifyDataSetChanged();
                                    dbManager.removeAllMemoTalkData();
                                }
                            }).setNegativeButton(getString(R.string.item_common_002),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // 'No'
                                return;
                            }
                        });
                    AlertDialog alert = alert_confirm.create();
                    alert.show();

                    break;
                case R.id.imgBtnAdd:
                    // Counts every memo group with an empty filter and secret mode off, and shows
                    // the ad screen instead of the add screen at that count. For example, at 15
                    // the ad shows; at 16 and 17 it does not; at 18 and 21 it shows again; below
                    // 15 it never shows. After the ad returns RESULT_OK, onActivityResult opens
                    // the add screen.
                    int cashCnt = 15;
                    int memoCount = dbManager.selectMemGroupLikeCount("", false);
                    if (memoCount == cashCnt || (memoCount > cashCnt && memoCount % 3 == 0)) { // 광고
                        intent = new Intent(getApplicationContext(), MemoAdActivity.class);
                        startActivityForResult(intent, RESULT_CODE_MEMO_AD);
                    } else {
                        intent = new Intent(getApplicationContext(), MemoAddActivity.class);
                        startActivityForResult(intent, RESULT_CODE_MEMO_ADD);
                    }

                    break;
                case R.id.btnSend:
                    String sendText = editSend.getText().toString();

                    // 입력된 텍스트에 해당하는 메모가 있는지 검사함.
                    Boolean isSecretMode = "true".equals(CustomSharedPreferences.getPreferences(getApplicationContext(),
                            "APP_SETTING_PASSWORD_SECRET_USE"));
                    // Secret mode is read here from the stored preference, not from the global
                    // value the text watcher uses.
                    final ArrayList<MemoGroupEntity> memoGroupList = dbManager.selectMemGroupLikeDataList(sendText, 10, 0, 0, isSecretMode);
                    int groupCnt = memoGroupList.size();
                    // When groups match, the order is timestamp row, then the user's text, then
                    // the matched memos, so the answers appear below the question.
                    if (groupCnt > 0) { // 메모 그룹에 해당하는 텍스트 존재...
                        // 현재 시간
                        String currentTime = CommonUtillity.getCurrentTime("yyyy.MM.dd HH:mm:ss");

                        // L, I 메모 메시지를 추가함.
                        insertAfterLineMemoMessage(currentTime);
                        // The text is stored as a talk row even when nothing matches it.
                        insertAfterIMemoMessage(sendText);

                        // 소프트 키보드를 숨김.
                        imm.hideSoftInputFromWindow(editSend.getWindowToken(), 0);
                    } else {
                        // 입력된 텍스트에 해당하는 메모가 없으면 I 메모 메시지만 추가함.

                        if (editSend.getLineCount() > 10) { // editSend의 라인이 10라인을 초과하면 소프트 키보드를 숨김.
                            imm.hideSoftInputFromWindow(editSend.getWindowToken(), 0);
                        }
                        insertAfterIMemoMessage(sendText);
                    }

                    // editSend의 텍스트를 초기화함.
                    editSend.setText("");

                    // U 메모 메시지를 추가함.
                    for (int i = 0; i < groupCnt; ++i) {
                        // Memos are appended group by group, in the order selectMemoDataList
                        // returns them; with groupCnt 0 nothing is added after the user's row.
                        MemoGroupEntity memoGroup = memoGroupList.get(i);

                        // 메모 그룹별 메모 조회
                        ArrayList<MemoEntity> memoList = dbManager.selectMemoDataList(memoGroup.getMemoGroupId());
                        int memCnt = memoList.size();
                        for (int j = 0; j < memCnt; ++j) {
                            MemoEntity memo = memoList.get(j);

                            // U 메모 메시지를 추가함.
                            insertAfterYouMemoMessage(memo);
                        }
                    }

                default:
                    break;
            }
        }
    };

    /**
     * Handles the long-press menu buttons for the row saved in selectedMemoPosition.
     */
    View.OnClickListener btnDialogClick = new View.OnClickListener() {
        public void onClick(View view) {
            // A value of -1 means no row is selected, so nothing happens and the popup is not
            // dismissed here.
            if (selectedMemoPosition != -1) {
                MemoMessageEntity memoMessage = memoMessageList.get(selectedMemoPosition);
                switch (view.getId()) {
                    case R.id.btnMemoDelete:
                        // The entity is removed from the list and the adapter is told the saved
                        // index; the database row is then deleted by its memotalkid, and the
                        // selection is cleared.
                        memoMessageList.remove(memoMessage);
                        mAdapter.notifyItemRemoved(selectedMemoPosition);
                        dbManager.removeMemoTalkData(memoMessage.getMemoTalkId());

                        selectedMemoPosition = -1;
                        break;
                    case R.id.btnMemoShare:
                        // Text memos share their content as plain text. Image-like kinds attach
                        // the file from the external files dir, built with the same path form as
                        // the movie tap.
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(Intent.EXTRA_SUBJECT, "");
                        if (memoMessage.getMemoTp() == Const.CONST_CONTENTS_TEXT) {
                            intent.putExtra(Intent.EXTRA_TEXT, memoMessage.getContent());
                            intent.setType("text/plain");
                        } else if (memoMessage.getMemoTp() == Const.CONST_CONTENTS_PHOTO || memoMessage.getMemoTp() == Const.CONST_CONTENTS_PAINT || memoMessage.getMemoTp() == Const.CONST_CONTENTS_WEB_CAPTURE || memoMessage.getMemoTp() == Const.CONST_CONTENTS_LOCATION) {
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(getApplicationContext().getExternalFilesDir(memoMessage.getFilePath()) + "/" + memoMessage.getFileName())));
                            intent.setType("image/*");
                        }
                        startActivityForResult(Intent.createChooser(intent, getString(R.string.item_common_006)), RESULT_CODE_MEMO_SHARE);

                        break;
                    case R.id.btnMemoCopy:
                        // Copies only the memo's content to the clipboard as plain text.
                        ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("label", memoMessage.getContent());
                        clipboard.setPrimaryClip(clip);

                        break;
                    default:
                        break;
                }
                // Every handled button, and any other id, closes the menu.
                popupWindow.dismiss();
            }
        }
    };

    /**
     * Rebuilds the conversation from the stored talk rows in the order the database returns them.
     */
    private void getMemoTalkList() {
        memoMessageList.clear();
        mAdapter.notifyDataSetChanged();
        ArrayList<MemoMessageEntity> memoTalkDataList = dbManager.selectMemoTalkDataList();
        int memoTalkSize = memoTalkDataList.size();
        for (int i = 0; i < memoTalkSize; ++i) {
            MemoMessageEntity memoMessageEntity = memoTalkDataList.get(i);
            // "You" rows keep only a memo id, so their content, files and type are reloaded from
            // the memo table; a memo edited elsewhere then shows its current state. If the memo is
            // gone, the talk row is deleted and skipped.
            if (memoMessageEntity.getUser() == MemoMessageEntity.userEnum.You) {
                MemoEntity memo = dbManager.selectMemoData(memoMessageEntity.getMemoId());
                if (memo == null) { // 해당 메모가 없음.
                    dbManager.removeMemoTalkData(memoMessageEntity.getMemoTalkId());
                    continue;
                } else {
                    memoMessageEntity.setContent(memo.getContent());
                    memoMessageEntity.setUser(MemoMessageEntity.userEnum.You);
                    memoMessageEntity.setFilePath(memo.getFilePath());
                    memoMessageEntity.setFileName(memo.getFileName());
                    memoMessageEntity.setMemoTp(memo.getMemoTp());
                }
            }
            memoMessageList.add(memoMessageEntity);
            // Each row is announced and scrolled to as it is added, so the view ends at the last
            // row.
            mAdapter.notifyItemInserted(memoMessageList.size() - 1);
            scrollToBottom();
        }
    }

    /**
     * Scrolls to the last adapter position, where new rows are always added.
     */
    private void scrollToBottom() {
        recyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
    }

    /**
     * Adds a timestamp separator row, whose only content is the time text.
     */
    private void insertAfterLineMemoMessage(String currentTime) {
        MemoMessageEntity memoMessageEntity = new MemoMessageEntity();
        memoMessageEntity.setUser(MemoMessageEntity.userEnum.Line);
        memoMessageEntity.setContent(currentTime);
        long rowId = dbManager.insertMemoTalkTable(memoMessageEntity);
        // The insert returns a SQLite rowid, which is turned into the table's memotalkid; that id
        // is what delete uses later.
        int id = dbManager.selectIntValueToRowId("memotalk", "memotalkid", rowId);
        memoMessageEntity.setMemoTalkId(id);
        memoMessageList.add(memoMessageEntity);

        mAdapter.notifyItemInserted(memoMessageList.size() - 1);
        scrollToBottom();
    }

    /**
     * Adds the user's own typed text as a row.
     */
    private void insertAfterIMemoMessage(final String sendText) {
        MemoMessageEntity memoMessageEntity = new MemoMessageEntity();
        memoMessageEntity.setContent(sendText);
        memoMessageEntity.setUser(MemoMessageEntity.userEnum.I);
        // The text type makes tap and long-press treat the row as a text memo.
        memoMessageEntity.setMemoTp(Const.CONST_CONTENTS_TEXT);
        long rowId = dbManager.insertMemoTalkTable(memoMessageEntity);
        int id = dbManager.selectIntValueToRowId("memotalk", "memotalkid", rowId);
        memoMessageEntity.setMemoTalkId(id);
        memoMessageList.add(memoMessageEntity);

        mAdapter.notifyItemInserted(memoMessageList.size() - 1);
        scrollToBottom();
    }

    /**
     * Adds one reply row per memo. The memo id is kept so getMemoTalkList can refresh the row
     * later, and the other fields are copied so it can be drawn now.
     */
    private void insertAfterYouMemoMessage(MemoEntity memo) {
        MemoMessageEntity memoMessageEntity = new MemoMessageEntity();
        memoMessageEntity.setMemoId(memo.getMemoId());
        memoMessageEntity.setContent(memo.getContent());
        memoMessageEntity.setUser(MemoMessageEntity.userEnum.You);
        memoMessageEntity.setFilePath(memo.getFilePath());
        memoMessageEntity.setFileName(memo.getFileName());
        memoMessageEntity.setMemoTp(memo.getMemoTp());
        // Same insert-then-look-up of memotalkid as the other two insert helpers.
        long rowId = dbManager.insertMemoTalkTable(memoMessageEntity);
        int id = dbManager.selectIntValueToRowId("memotalk", "memotalkid", rowId);
        memoMessageEntity.setMemoTalkId(id);
        memoMessageList.add(memoMessageEntity);
        mAdapter.notifyItemInserted(memoMessageList.size() - 1);
        scrollToBottom();
    }

    /**
     * Colours the list and the toolbar for themes 1 to 3; any other value leaves the current
     * backgrounds unchanged.
     */
    private void setMainTheme(int iTheme) {
        if (iTheme == 1) { // 쥐, Silver
            recyclerView.setBackgroundColor(Color.parseColor("#cececb"));
            layoutToolMenu.setBackgroundColor(Color.parseColor("#cececb"));
        } else if (iTheme == 2) { // 라벤더, Heliotrope
            recyclerView.setBackgroundColor(Color.parseColor("#544a57"));
            layoutToolMenu.setBackgroundColor(Color.parseColor("#544a57"));
        } else if (iTheme == 3) { // 아메티스트, Mauveine
            recyclerView.setBackgroundColor(Color.parseColor("#34293a"));
            layoutToolMenu.setBackgroundColor(Color.parseColor("#34293a"));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Most flows act only on RESULT_OK; the else branch handles a cancelled password check and
        // a share.
        if (resultCode == RESULT_OK) {
            // Search and add return the same extras, so they share one path.
            if (requestCode == RESULT_CODE_MEMO_SEARCH || requestCode == RESULT_CODE_MEMO_ADD) { // 메모 추가, 검색 이후
                imm.hideSoftInputFromWindow(editSend.getWindowToken(), 0);

                // 메모 삭제 후 데이터 새로고침
                boolean isMemoDel = data.getBooleanExtra("memodelete", false);
                // When the other screen reports a deleted memo, the whole list is rebuilt so that
                // "You" rows whose memo is gone are dropped.
                if (isMemoDel) {
                    getMemoTalkList();
                }

                int memoGroupId = data.getIntExtra("memogroupid", -1);
                // A returned group id above 0 appends a timestamp row and every memo of that
                // group; a group with no memos adds nothing.
                if (memoGroupId > 0) {
                    ArrayList<MemoEntity> memoList = dbManager.selectMemoDataList(memoGroupId);
                    if (memoList.size() > 0) {
                        // 현재 시간
                        String currentTime = CommonUtillity.getCurrentTime("yyyy.MM.dd HH:mm:ss");

                        // L 메모 메시지를 추가함.
                        insertAfterLineMemoMessage(currentTime);
                        int memoCount = memoList.size();
                        for (int i = 0; i < memoCount; ++i) {
                            MemoEntity memo = memoList.get(i);

                            // U 메모 메시지를 추가함.
                            insertAfterYouMemoMessage(memo);
                        }
                    }
                }

                // 메모 추가 이 후 메모 가이드 - 3
                memoGuide = MemoGuide.Third;
                // Any successful search or add moves the guide to step three.
                showMemoGuide(memoGuide);
            } else if (requestCode == RESULT_CODE_SPLASH) { // Splash 종료 이 후
                // layoutMain is looked up here, and the password-confirm branch below uses it;
                // that branch can only run after this one has started the password screen.
                layoutMain = (LinearLayout) findViewById(R.id.layoutMain);

                // Password 확인
                boolean isPasswordUse = CustomSharedPreferences.getPreferencesBoolean(getApplicationContext(), "APP_SETTING_PASSWORD_USE", false);
                if (isPasswordUse) {
                    // The main layout stays hidden until the password is confirmed.
                    layoutMain.setVisibility(View.GONE);

                    Intent intent = new Intent(getApplicationContext(), MemoPasswordActivity.class);
                    // The password screen's mode is passed as the enum ordinal.
                    intent.putExtra("type", MemoPasswordActivity.PasswordType.Confirm.ordinal());
                    startActivityForResult(intent, RESULT_CODE_PASSWORD_CONFIRM);
                } else {
                    layoutMain.setVisibility(View.VISIBLE);
                }
            } else if (requestCode == RESULT_CODE_PASSWORD_CONFIRM) { // 비밀번호 확인 이 후
                layoutMain.setVisibility(View.VISIBLE);
            } else if (requestCode == RESULT_CODE_MEMO_SETTING) { // 설정 이 후
                int iTheme = data.getIntExtra("theme", -1);
                // Only positive theme values are applied; the adapter is updated and redrawn along
                // with the backgrounds.
                if (iTheme > 0) {
                    mAdapter.setTheme(iTheme);
                    setMainTheme(iTheme);
                    mAdapter.notifyDataSetChanged();
                }
            } else if (requestCode == RESULT_CODE_MEMO_SHARE) { // Share 이 후
                MemoMessageEntity memoMessage = memoMessageList.get(selectedMemoPosition);
                String newFilePath = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + memoMessage.getFilePath() + memoMessage.getFileName();
                File file = new File(newFilePath);
                file.delete();
            } else if (requestCode == RESULT_CODE_MEMO_AD) { // 광고 이 후
                // After the ad screen, the add screen that the ad took the place of is opened.
                Intent intent = new Intent(getApplicationContext(), MemoAddActivity.class);
                startActivityForResult(intent, RESULT_CODE_MEMO_ADD);
            }
        } else {
            // A cancelled password check asks the user to retry; Yes opens the password screen
            // again and No finishes the activity.
            if (requestCode == RESULT_CODE_PASSWORD_CONFIRM) {
                AlertDialog.Builder alert_confirm = new AlertDialog.Builder(this, R.style.CustomDialog);
                alert_confirm.setMessage(getString(R.string.msg_main_003)).setCancelable(false).setPositiveButton(getString(R.string.item_common_001),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(getApplicationContext(), MemoPasswordActivity.class);
                                intent.putExtra("type", MemoPasswordActivity.PasswordType.Confirm.ordinal());
                                startActivityForResult(intent, RESULT_CODE_PASSWORD_CONFIRM);
                            }
                        }).setNegativeButton(getString(R.string.item_common_002),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // 'No'
                                MainActivity.this.finish();
                                return;
                            }
                        });
                AlertDialog alert = alert_confirm.create();
                alert.show();
            } else if (requestCode == RESULT_CODE_MEMO_SHARE) { // Share 이 후
                MemoMessageEntity memoMessage = memoMessageList.get(selectedMemoPosition);
                String newFilePath = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + memoMessage.getFilePath() + memoMessage.getFileName();
                File file = new File(newFilePath);
                file.delete();
            }
        }
    }

    @Override
    public void onBackPressed() {
        backPressCloseHandler.onBackPressed();
    }

    /**
     * Finishes the activity when back is pressed twice within 2000 ms. For example, a press at t=0
     * shows the toast and records 0; a press at 1500 finishes; a press at 2500 instead shows the
     * toast again and records 2500.
     */
    public class BackPressCloseHandler {

        /**
         * Time of the press that showed the last toast, in milliseconds; 0 means the first press
         * always shows the toast.
         */
        private long backKeyPressedTime = 0;
        private Toast toast;
        private Activity activity;

        public BackPressCloseHandler(Activity context) {
            this.activity = context;
        }

        public void onBackPressed() {
            if (System.currentTimeMillis() > backKeyPressedTime + 2000) {
                backKeyPressedTime = System.currentTimeMillis();
                showGuide();
                return;
            }
            if (System.currentTimeMillis() <= backKeyPressedTime + 2000) {
                activity.finish();
                // toast was created by the earlier press that started the 2000 ms window.
                toast.cancel();
            }
        }

        /**
         * Each call creates a new toast and stores it so the finishing press can cancel it.
         */
        private void showGuide() {
            toast = Toast.makeText(activity, getString(R.string.msg_main_004), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Closes any popup now showing, then posts mRunnable if the flag for this step is still true.
     * The delays are 3000 ms for step one, 500 ms for steps two and three, and 200 ms for steps
     * four and five; the else branch covers step five.
     */
    private void showMemoGuide(MemoGuide memoGuide) {
        if (popupView != null) {
            popupWindow.dismiss();
        }

        if (memoGuide == MemoGuide.First) {
            boolean isShow = CustomSharedPreferences.getPreferencesBoolean(getApplicationContext(), "APP_GUIDE_SHOW_MAIN_FIRST", true);
            if (isShow) {
                mHandler.postDelayed(mRunnable, 3000);
            }
        } else if (memoGuide == MemoGuide.Second) {
            boolean isShow = CustomSharedPreferences.getPreferencesBoolean(getApplicationContext(), "APP_GUIDE_SHOW_MAIN_SECOND", true);
            if (isShow) {
                mHandler.postDelayed(mRunnable, 500);
            }
        } else if (memoGuide == MemoGuide.Third) {
            boolean isShow = CustomSharedPreferences.getPreferencesBoolean(getApplicationContext(), "APP_GUIDE_SHOW_MAIN_THIRD", true);
            if (isShow) {
                mHandler.postDelayed(mRunnable, 500);
            }
        } else if (memoGuide == MemoGuide.Fourth) {
            boolean isShow = CustomSharedPreferences.getPreferencesBoolean(getApplicationContext(), "APP_GUIDE_SHOW_MAIN_FOURTH", true);
            if (isShow) {
                mHandler.postDelayed(mRunnable, 200);
            }
        } else {
            boolean isShow = CustomSharedPreferences.getPreferencesBoolean(getApplicationContext(), "APP_GUIDE_SHOW_MAIN_FIFTH", true);
            if (isShow) {
                mHandler.postDelayed(mRunnable, 200);
            }
        }
    }

    /**
     * Guide step one; touching it clears its flag, closes it and queues step two.
     */
    private void getMemoGuide1() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        popupView = inflater.inflate(R.layout.dialog_memo_guide_main, null);

        popupView.setFocusableInTouchMode(true);
        popupView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CustomSharedPreferences.setPreferences(getApplicationContext(), "APP_GUIDE_SHOW_MAIN_FIRST", false);

                popupWindow.dismiss();

                memoGuide = MemoGuide.Second;
                showMemoGuide(memoGuide);

                return false;
            }
        });

        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
        popupWindow.update();
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
    }

    /**
     * Guide step two; touching it clears its flag and closes it, which ends this part of the chain
     * until a search or add result queues step three.
     */
    private void getMemoGuide2() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        popupView = inflater.inflate(R.layout.dialog_memo_guide_main2, null);

        popupView.setFocusableInTouchMode(true);
        popupView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CustomSharedPreferences.setPreferences(getApplicationContext(), "APP_GUIDE_SHOW_MAIN_SECOND", false);

                popupWindow.dismiss();

                return false;
            }
        });

        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
        popupWindow.update();
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
    }

    /**
     * Guide step three; touching it clears its flag, closes it and queues step four.
     */
    private void getMemoGuide3() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        popupView = inflater.inflate(R.layout.dialog_memo_guide_main3, null);

        popupView.setFocusableInTouchMode(true);
        popupView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CustomSharedPreferences.setPreferences(getApplicationContext(), "APP_GUIDE_SHOW_MAIN_THIRD", false);

                popupWindow.dismiss();

                memoGuide = MemoGuide.Fourth;
                showMemoGuide(memoGuide);

                return false;
            }
        });

        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
        popupWindow.update();
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
    }

    /**
     * Guide step four; touching it clears its flag, closes it and queues step five.
     */
    private void getMemoGuide4() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        popupView = inflater.inflate(R.layout.dialog_memo_guide_main4, null);

        popupView.setFocusableInTouchMode(true);
        popupView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CustomSharedPreferences.setPreferences(getApplicationContext(), "APP_GUIDE_SHOW_MAIN_FOURTH", false);

                popupWindow.dismiss();

                memoGuide = MemoGuide.Fifth;
                showMemoGuide(memoGuide);

                return false;
            }
        });

        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
        popupWindow.update();
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
    }

    /**
     * Guide step five, the last; touching it clears its flag and closes it without queuing
     * anything.
     */
    private void getMemoGuide5() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        popupView = inflater.inflate(R.layout.dialog_memo_guide_main5, null);

        popupView.setFocusableInTouchMode(true);
        popupView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CustomSharedPreferences.setPreferences(getApplicationContext(), "APP_GUIDE_SHOW_MAIN_FIFTH", false);

                popupWindow.dismiss();

                return false;
            }
        });

        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
        popupWindow.update();
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
    }

    /**
     * Guide steps in the order they are shown; mRunnable and showMemoGuide both branch on these
     * values.
     */
    private enum MemoGuide {
        First, Second, Third, Fourth, Fifth;
    }
}
