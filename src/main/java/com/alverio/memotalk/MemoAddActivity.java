/*
 * Runs the chat-style screen where one memo group is built up as a list of text, photo, paint,
 * movie, recording, location and web-capture entries, each shown as a row in a RecyclerView backed
 * by memoMessageList. onCreate either loads an existing group from DBManager or starts a new one
 * with group id -1, and can seed a new group with text or an image shared by another app. Typed
 * text reaches the list through btnSave; files go through onActivityResult, where each BEFORE
 * request code does one preparatory step and then re-enters with the matching AFTER code, so all
 * file entries share one insert routine. Long-press popups run copy, edit, delete and share on the
 * row at selectedMemoPosition, and the one popupWindow/popupView pair is reused by those menus,
 * the camera and gallery choosers and the three first-run guide overlays. activityClose sets the
 * result the caller reads before the screen finishes.
 */
package com.alverio.memotalk;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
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
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

// 메모편집(Talk 형식)

public class MemoAddActivity extends Activity {

    private static String TAG = "MemoAddActivity";

    /**
     * Tool bar holding the paint, record, camera, photo, location and web-capture buttons;
     * setMainTheme colors it to match the list.
     */
    private RelativeLayout layoutToolMenu;

    /**
     * Lock toggle for the group's hidden flag; its tag mirrors the state as "Y" (hidden, key_close
     * icon) or "N" (shown, key_open icon). It is set to GONE in onCreate unless the secret setting
     * reads "true", and again once a delete leaves one entry or none.
     */
    private ImageButton imgBtnSecretOnOff;

    // Dialog
    private PopupWindow popupWindow;
    /**
     * Content of whichever popup is current: long-press menu, camera or gallery chooser, or a
     * guide. Every place that sets this also builds a new popupWindow for it, which is why
     * showMemoGuide can treat a non-null value as proof that popupWindow exists.
     */
    private View popupView;

    /**
     * Group being shown. In add mode it starts as a fresh entity with id -1 and is handed to every
     * insertMemoTable call; the id and hide flag read back from it decide whether the DB is
     * written and what activityClose returns.
     */
    private MemoGroupEntity memoGroupEntity;

    // Handler
    private Handler mHandler;
    /**
     * Single guide task posted by showMemoGuide; it reads the memoGuide field at run time, so
     * callers set that field before posting, as every caller here does.
     */
    private Runnable mRunnable;
    /**
     * Guide step the pending mRunnable will show; First moves to Second on touch, and Third is set
     * after each new entry is saved.
     */
    private MemoGuide memoGuide;

    /**
     * Three guide steps, each with its own shared-preference key in showMemoGuide and its own
     * layout and show method.
     */
    private enum MemoGuide {
        First, Second, Third,
    }

    /**
     * Request codes for startActivityForResult. A BEFORE code marks a result that still needs work
     * (a content query, a paint pass, a choice between add and edit); the matching AFTER code, and
     * also PAINT and RECORD, marks a result whose file already sits under the "filepath" folder
     * and "filename" name and only has to be stored.
     */
    private final int RESULT_CODE_PAINT = 1000;
    private final int RESULT_CODE_GALLERY_PHOTO_BEFORE = 2000;
    private final int RESULT_CODE_GALLERY_PHOTO_AFTER = 2001;
    private final int RESULT_CODE_GALLERY_PHOTO_PEN_BEFORE = 2002;
    private final int RESULT_CODE_GALLERY_PHOTO_PEN_AFTER = 2003;
    private final int RESULT_CODE_GALLERY_MOVIE_BEFORE = 2004;
    private final int RESULT_CODE_GALLERY_MOVIE_AFTER = 2005;
    /**
     * Camera codes differ from gallery codes in how the BEFORE step finds the file: the camera is
     * told its output file when it is launched, so no content query is needed.
     */
    private final int RESULT_CODE_CAMERA_PHOTO_BEFORE = 3000;
    private final int RESULT_CODE_CAMERA_PHOTO_AFTER = 3001;
    private final int RESULT_CODE_CAMERA_PHOTO_PEN_BEFORE = 3002;
    private final int RESULT_CODE_CAMERA_PHOTO_PEN_AFTER = 3003;
    private final int RESULT_CODE_CAMERA_MOVIE_BEFORE = 3004;
    private final int RESULT_CODE_CAMERA_MOVIE_AFTER = 3005;
    /**
     * Recording results arrive ready to store and also carry a "duration" extra.
     */
    private final int RESULT_CODE_RECORD = 4000;
    private final int RESULT_CODE_LOCATION_BEFORE = 5000;
    private final int RESULT_CODE_LOCATION_AFTER = 5001;
    /**
     * Used only when the location screen reports an edit; that branch rewrites the selected row
     * instead of adding one.
     */
    private final int RESULT_CODE_LOCATION_EDIT_AFTER = 5002;
    private final int RESULT_CODE_WEB_CAPTURE_BEFORE = 6000;
    private final int RESULT_CODE_WEB_CAPTURE_AFTER = 6001;

    // View
    private EditText editText;
    /**
     * Enabled only while editText holds at least one character; its label switches between the add
     * and edit strings through editModeCheckOff and the edit menu action.
     */
    private Button btnSave;

    private InputMethodManager imm;

    /**
     * MemoTalkAdapter over memoMessageList; each list change in this class is followed by the
     * matching notifyItem call with the same index so rows stay in step with the list.
     */
    private RecyclerView.Adapter mAdapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager mLayoutManager;

    // DB
    private DBManager dbManager;

    /**
     * Rows in display order, one per stored memo of the group; indexes here are the adapter
     * positions that the click listeners receive.
     */
    private ArrayList<MemoMessageEntity> memoMessageList;
    /**
     * Row picked by the last long press, read by the popup actions and by the location edit
     * result; reset to -1 after a delete.
     */
    private int selectedMemoPosition = -1;

    // function
    private enum ActionMode {
        Add, Edit, // 새로추가,  기존메모정보편집
    }
    /**
     * Fixed in onCreate from the "memogroupid" extra and read only by activityClose.
     */
    private ActionMode actionMode;

    // option

    // 메모가 저장될 때마다 증가하는 메모의 순번
    private int memoOrderCnt = 0;

    // 메모 삭제시 True
    private boolean isMemoDelete = false;

    // 특정 메모 편집 상태
    private boolean isMemoEdit = false;

    // Camera에서 사용될 파일명
    private String cameraFileName = "";

    /**
     * Wires the list, tool buttons and save button, then picks the mode: a "memogroupid" extra of
     * -1, or no extra, means add mode, and any other value loads that group for editing. The theme
     * index and secret setting are read first because the adapter, the lock toggle and
     * setMainTheme all need them during setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memo_add);

        // Theme index defaults to 1 when unset; setMainTheme colors only indices 1 to 3.
        int iTheme = CustomSharedPreferences.getPreferencesInt(getApplicationContext(), "APP_SETTING_THEME", 1);
        String isSecretMode = CustomSharedPreferences.getPreferences(getApplicationContext(), "APP_SETTING_PASSWORD_SECRET_USE");

        // DB
        dbManager = new DBManager(getApplicationContext());

        // InputMethodManager
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        mLayoutManager = new LinearLayoutManager(this);

        recyclerView = (RecyclerView) findViewById(R.id.memoList);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // A tap opens an entry by its type and a long press opens the action menu; both index
        // memoMessageList with the position they receive.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                MemoMessageEntity memoMessage = memoMessageList.get(position);
                if (memoMessage.getMemoTp() == Const.CONST_CONTENTS_TEXT) {
                    TextView message = (TextView) view.findViewById(R.id.message);
                    // A text row's message view may carry a tag; when it does, the tag is taken as
                    // a URL string and opened with ACTION_VIEW, and otherwise the tap does
                    // nothing.
                    Object objMessageUrl = message.getTag();
                    if (objMessageUrl != null) {
                        String url = (String) objMessageUrl;
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                } else if (memoMessage.getMemoTp() == Const.CONST_CONTENTS_PHOTO || memoMessage.getMemoTp() == Const.CONST_CONTENTS_PAINT || memoMessage.getMemoTp() == Const.CONST_CONTENTS_LOCATION || memoMessage.getMemoTp() == Const.CONST_CONTENTS_WEB_CAPTURE) {
                    // 이미지, 그리기, 위치, 캡쳐 파일인 경우
                    Intent intent = new Intent(getApplicationContext(), MemoGalleryDetailActivity.class);
                    // Photo, paint, location and capture entries open in the detail screen by
                    // folder name and file name, the same pair stored in the DB row.
                    intent.putExtra("filepath", memoMessage.getFilePath());
                    intent.putExtra("filename",memoMessage.getFileName());
                    startActivity(intent);
                } else if (memoMessage.getMemoTp() == Const.CONST_CONTENTS_MOVIE) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Movies live at the external files dir for the stored folder plus the file
                    // name, so folder "movie" and name "ab12.mp4" resolve to
                    // .../files/movie/ab12.mp4, which is handed to any video player.
                    Uri uri = Uri.fromFile(new File(getApplicationContext().getExternalFilesDir(memoMessage.getFilePath()) + "/" + memoMessage.getFileName()));
                    intent.setDataAndType(uri, "video/*");
                    startActivity(intent);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // Hides the keyboard and drops any unsaved text edit before the menu appears,
                // since the menu may act on a different row.
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                editModeCheckOff();
                // Kept for btnDialogClick, which acts on this row after the popup has closed.
                selectedMemoPosition = position;
                MemoMessageEntity memoMessage = memoMessageList.get(position);

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                popupView = inflater.inflate(R.layout.dialog_memo_talk_type1, null);

                // Menu buttons are switched on by type: text gets copy, edit, delete and share;
                // photo, web capture and paint get delete and share; location gets edit, delete
                // and share; any other type gets delete only. Each button's paired view is made
                // visible with it.
                if (memoMessage.getMemoTp() == Const.CONST_CONTENTS_TEXT) { // 텍스트
                    // R.id.btnMemoCopy, R.id.viewMemoCopy, R.id.btnMemoEdit, R.id.viewMemoEdit, R.id.btnMemoDelete, R.id.viewMemoDelete, R.id.btnMemoShare, R.id.viewMemoShare
                    Button btnMemoCopy = (Button) popupView.findViewById(R.id.btnMemoCopy);
                    btnMemoCopy.setOnClickListener(btnDialogClick);
                    btnMemoCopy.setVisibility(View.VISIBLE);
                    Button btnMemoEdit = (Button) popupView.findViewById(R.id.btnMemoEdit);
                    btnMemoEdit.setOnClickListener(btnDialogClick);
                    btnMemoEdit.setVisibility(View.VISIBLE);
                    Button btnMemoDelete = (Button) popupView.findViewById(R.id.btnMemoDelete);
                    btnMemoDelete.setOnClickListener(btnDialogClick);
                    btnMemoDelete.setVisibility(View.VISIBLE);
                    Button btnMemoShare = (Button) popupView.findViewById(R.id.btnMemoShare);
                    btnMemoShare.setOnClickListener(btnDialogClick);
                    btnMemoShare.setVisibility(View.VISIBLE);

                    popupView.findViewById(R.id.viewMemoCopy).setVisibility(View.VISIBLE);
                    popupView.findViewById(R.id.viewMemoEdit).setVisibility(View.VISIBLE);
                    popupView.findViewById(R.id.viewMemoDelete).setVisibility(View.VISIBLE);
                    popupView.findViewById(R.id.viewMemoShare).setVisibility(View.VISIBLE);
                } else if (memoMessage.getMemoTp() == Const.CONST_CONTENTS_PHOTO || memoMessage.getMemoTp() == Const.CONST_CONTENTS_WEB_CAPTURE || memoMessage.getMemoTp() == Const.CONST_CONTENTS_PAINT) { // 이미지
                    // R.id.btnMemoDelete, R.id.viewMemoDelete, R.id.btnMemoShare, R.id.viewMemoShare
                    Button btnMemoDelete = (Button) popupView.findViewById(R.id.btnMemoDelete);
                    btnMemoDelete.setOnClickListener(btnDialogClick);
                    btnMemoDelete.setVisibility(View.VISIBLE);
                    Button btnMemoShare = (Button) popupView.findViewById(R.id.btnMemoShare);
                    btnMemoShare.setOnClickListener(btnDialogClick);
                    btnMemoShare.setVisibility(View.VISIBLE);

                    popupView.findViewById(R.id.viewMemoDelete).setVisibility(View.VISIBLE);
                    popupView.findViewById(R.id.viewMemoShare).setVisibility(View.VISIBLE);
                } else if (memoMessage.getMemoTp() == Const.CONST_CONTENTS_LOCATION) { // 위치
                    // R.id.btnMemoEdit, R.id.viewMemoEdit, R.id.btnMemoDelete, R.id.viewMemoDelete, R.id.btnMemoShare, R.id.viewMemoShare
                    Button btnMemoEdit = (Button) popupView.findViewById(R.id.btnMemoEdit);
                    btnMemoEdit.setOnClickListener(btnDialogClick);
                    btnMemoEdit.setVisibility(View.VISIBLE);
                    Button btnMemoDelete = (Button) popupView.findViewById(R.id.btnMemoDelete);
                    btnMemoDelete.setOnClickListener(btnDialogClick);
                    btnMemoDelete.setVisibility(View.VISIBLE);
                    Button btnMemoShare = (Button) popupView.findViewById(R.id.btnMemoShare);
                    btnMemoShare.setOnClickListener(btnDialogClick);
                    btnMemoShare.setVisibility(View.VISIBLE);

                    popupView.findViewById(R.id.viewMemoEdit).setVisibility(View.VISIBLE);
                    popupView.findViewById(R.id.viewMemoDelete).setVisibility(View.VISIBLE);
                    popupView.findViewById(R.id.viewMemoShare).setVisibility(View.VISIBLE);
                } else {
                    // R.id.btnMemoDelete, R.id.viewMemoDelete
                    Button btnMemoDelete = (Button) popupView.findViewById(R.id.btnMemoDelete);
                    btnMemoDelete.setOnClickListener(btnDialogClick);
                    btnMemoDelete.setVisibility(View.VISIBLE);

                    popupView.findViewById(R.id.viewMemoDelete).setVisibility(View.VISIBLE);
                }
                // Focusable in touch mode so the view receives the back key. Back closes the
                // popup, and a touch that no button takes reaches this view's listener and closes
                // it too; returning false leaves the event otherwise unhandled.
                popupView.setFocusableInTouchMode(true);
                popupView.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if(keyCode == KeyEvent.KEYCODE_BACK){
                            popupWindow.dismiss();
                        }
                        return false;
                    }
                });
                popupView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        popupWindow.dismiss();
                        return false;
                    }
                });
                // Full-screen and focusable so the popup takes key events and covers the list; it
                // is anchored on its own content view at the center.
                popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
                popupWindow.setFocusable(true);
                popupWindow.update();
                popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
            }
        }));

        // Screen width in pixels is passed to the adapter for laying out rows.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Created empty and shared with the adapter; getMemoList and every later add fill this
        // same object, so it must not be replaced with a new list.
        memoMessageList = new ArrayList<MemoMessageEntity>();
        mAdapter = new MemoTalkAdapter(this, memoMessageList, metrics.widthPixels, iTheme);
        recyclerView.setAdapter(mAdapter);

        layoutToolMenu = (RelativeLayout)findViewById(R.id.layoutToolMenu);

        ImageButton imgBtnClose = (ImageButton)findViewById(R.id.imgBtnClose);
        imgBtnClose.setOnClickListener(btnClick);

        ImageButton imgBtnPaint = (ImageButton) findViewById(R.id.imgBtnPaint);
        imgBtnPaint.setOnClickListener(btnToolMenuClick);

        ImageButton imgBtnRecord = (ImageButton) findViewById(R.id.imgBtnRecord);
        imgBtnRecord.setOnClickListener(btnToolMenuClick);

        ImageButton imgBtnCamera = (ImageButton) findViewById(R.id.imgBtnCamera);
        imgBtnCamera.setOnClickListener(btnToolMenuClick);

        ImageButton imgBtnPhoto = (ImageButton) findViewById(R.id.imgBtnPhoto);
        imgBtnPhoto.setOnClickListener(btnToolMenuClick);

        ImageButton imgBtnLocation = (ImageButton) findViewById(R.id.imgBtnLocation);
        imgBtnLocation.setOnClickListener(btnToolMenuClick);

        ImageButton imgBtnWebCapture = (ImageButton) findViewById(R.id.imgBtnWebCapture);
        imgBtnWebCapture.setOnClickListener(btnToolMenuClick);

        imgBtnSecretOnOff = (ImageButton)findViewById(R.id.imgBtnSecretOnOff);
        imgBtnSecretOnOff.setOnClickListener(btnClick);
        // The lock toggle stays visible only when the secret setting is exactly the string "true";
        // any other value, null included, hides it.
        if (!"true".equals(isSecretMode)) imgBtnSecretOnOff.setVisibility(View.GONE);

        btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(btnClick);
        // Starts disabled because the field is empty; the watcher below keeps the enabled state
        // and text color tied to whether the field has at least one character.
        btnSave.setEnabled(false);
        btnSave.setTextColor(Color.parseColor("#ff91a3"));

        editText = (EditText) findViewById(R.id.editText);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    btnSave.setEnabled(true);
                    btnSave.setTextColor(Color.parseColor("#ffffff"));
                } else {
                    btnSave.setEnabled(false);
                    btnSave.setTextColor(Color.parseColor("#ff91a3"));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });

        // Runs after showMemoGuide's 300 ms delay; any step other than First or Second shows the
        // third guide.
        mRunnable = new Runnable() {
            @Override
            public void run() {
                if (memoGuide == MemoGuide.First) {
                    getMemoGuide1();
                } else if (memoGuide == MemoGuide.Second) {
                    getMemoGuide2();
                } else {
                    getMemoGuide3();
                }
            }
        };

        // 메모 데이터 초기화
        Intent intent = getIntent();
        // -1 marks add mode, both when the caller passes it and when the extra is missing.
        int memoGroupID = intent.getIntExtra("memogroupid", -1);
        if(memoGroupID == -1) {
            // The handler must exist before the share branch, because saving shared text through
            // performClick already reaches showMemoGuide, which posts on mHandler.
            mHandler = new Handler();

            actionMode = ActionMode.Add;
            memoGroupEntity = new MemoGroupEntity();
            memoGroupEntity.setMemoGroupId(memoGroupID); // 추가시 : -1

            // 외부 앱에서 공유 데이터를 넘겨받았을 때
            String action = intent.getAction();
            String type = intent.getType();

            // Only ACTION_SEND with a type is handled: plain text becomes the first text entry at
            // once, and an image the first photo entry.
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if ("text/plain".equals(type)) {
                    String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                    editText.setText(text);
                    // performClick runs btnClick's save branch, which adds a new text row because
                    // isMemoEdit is still false.
                    btnSave.performClick();
                } else if (type.startsWith("image/")) {
                    Uri uri = (Uri) getIntent().getExtras().get(Intent.EXTRA_STREAM);

                    // The stream URI's path is read as a file path; only a file outside the app's
                    // own data directory is copied into the external "photo" folder under a random
                    // jpg name.
                    File file = new File(uri.getPath());

                    if (!isInsideDir(file, new File(getApplicationInfo().dataDir))) {
                        String folder = "photo";
                        String filePath = getApplicationContext().getExternalFilesDir(folder).getAbsolutePath();
                        String fileName = CommonUtillity.randomFileName("jpg"); // Random file name
                        CommonUtillity.copyFile(file, filePath + "/" + fileName);

                        // The incoming intent itself carries the new folder and name into the
                        // common insert branch of onActivityResult.
                        intent.putExtra("filepath", folder);
                        intent.putExtra("filename", fileName);
                        onActivityResult(RESULT_CODE_GALLERY_PHOTO_AFTER, RESULT_OK, intent);
                    }
                }
            }

            mHandler = new Handler();

            // Add mode starts the guide chain at the first step; edit mode shows no guide until a
            // new entry is added.
            memoGuide = MemoGuide.First;
            showMemoGuide(memoGuide);
        } else {
            mHandler = new Handler();
            actionMode = ActionMode.Edit;
            // Edit mode loads the stored group, sets the lock icon and tag from its hide flag ("Y"
            // means hidden), then fills the list from its memos.
            memoGroupEntity = dbManager.selectMemoGroupData(memoGroupID);
            if("Y".equals(memoGroupEntity.getHideYn())) { // hide
                imgBtnSecretOnOff.setImageResource(R.drawable.key_close);
                imgBtnSecretOnOff.setTag("Y");
            } else { // show
                imgBtnSecretOnOff.setImageResource(R.drawable.key_open);
                imgBtnSecretOnOff.setTag("N");
            }
            getMemoList();
        }


        setMainTheme(iTheme);
    }

    // 메모 정보 가져오기
    private void getMemoList() {

        // Rebuilds the rows from the group's stored memos in the order DBManager returns them, all
        // shown as the user's own messages. memoOrderCnt counts the loaded rows, so with three
        // stored memos it ends at 3 and the next saved entry gets order 3. Each row is announced
        // to the adapter and scrolled to as it is appended.
        ArrayList<MemoEntity> memoList = dbManager.selectMemoDataList(memoGroupEntity.getMemoGroupId());
        for(int i=0; i<memoList.size(); i++) {
            memoOrderCnt += 1;
            MemoEntity memo = memoList.get(i);

            MemoMessageEntity memoMessageEntity = new MemoMessageEntity();
            memoMessageEntity.setMemoId(memo.getMemoId());
            memoMessageEntity.setContent(memo.getContent());
            memoMessageEntity.setUser(MemoMessageEntity.userEnum.I);// 현재는 User 구분 없이 작성하기 때문에 I(나)를 선택한다.
            memoMessageEntity.setFilePath(memo.getFilePath());
            memoMessageEntity.setFileName(memo.getFileName());
            memoMessageEntity.setMemoTp(memo.getMemoTp());

            memoMessageList.add(memoMessageEntity);
            mAdapter.notifyItemInserted(memoMessageList.size() - 1);
            scrollToBottom();
        }
    }

    @Override
    protected void onDestroy() {
        // No guide is shown after the screen is gone, and one still showing goes with the window.
        mHandler.removeCallbacks(mRunnable);
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Scrolls to the adapter's last position; callers run it right after appending so the newest
     * entry is in view.
     */
    private void scrollToBottom() {
        recyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
    }

    /**
     * Tells whether file lies under dir after both are canonicalized, which resolves "." and ".."
     * segments and symbolic links. The separator appended to the base keeps a sibling with a
     * shared prefix out: with dir /data/x the base is "/data/x/", so /data/x/a.jpg matches and
     * /data/xy/a.jpg does not. If a path cannot be resolved the method answers true, so the share
     * branch skips the copy.
     */
    private boolean isInsideDir(File file, File dir) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return true;
        }
    }

    // Button OnClick Listener
    View.OnClickListener btnToolMenuClick = new View.OnClickListener() {
        // Each tool button first hides the keyboard and drops a pending text edit. Paint, record,
        // location and web capture launch their screens for a result; camera and photo instead
        // open a chooser popup whose buttons are handled by btnDialogClick.
        @Override
        public void onClick(View v) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            editModeCheckOff();

            Intent intent;
            switch(v.getId()) {
                case R.id.imgBtnPaint: // Paint
                    intent = new Intent(getApplicationContext(), MemoPaintActivity.class);
                    intent.putExtra("folder", "paint");
                    // The paint screen is given the folder name "paint"; its result returns under
                    // RESULT_CODE_PAINT and is stored as a paint entry.
                    startActivityForResult(intent, RESULT_CODE_PAINT);
                    break;
                case R.id.imgBtnRecord: // 녹음
                    intent = new Intent(getApplicationContext(), MemoRecordActivity.class);
                    startActivityForResult(intent, RESULT_CODE_RECORD);
                    break;
                case R.id.imgBtnCamera: // 카메라
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Chooser for photo, photo-then-pen, or movie capture; closed by back or by a
                    // touch outside its buttons.
                    popupView = inflater.inflate(R.layout.dialog_memo_add_camera_pop, null);
                    popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

                    popupWindow.setFocusable(true);
                    popupWindow.update();
                    popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
                    popupView.setFocusableInTouchMode(true);
                    popupView.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            if(keyCode == KeyEvent.KEYCODE_BACK){
                                popupWindow.dismiss();
                            }
                            return false;
                        }
                    });
                    popupView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            popupWindow.dismiss();
                            return false;
                        }
                    });
                    Button btnCameraPhoto = (Button) popupView.findViewById(R.id.btnCameraPhoto);
                    btnCameraPhoto.setOnClickListener(btnDialogClick);
                    Button btnCameraPhotoAfterPen = (Button) popupView.findViewById(R.id.btnCameraPhotoAfterPen);
                    btnCameraPhotoAfterPen.setOnClickListener(btnDialogClick);
                    Button btnCameraMovie = (Button) popupView.findViewById(R.id.btnCameraMovie);
                    btnCameraMovie.setOnClickListener(btnDialogClick);
                    break;
                case R.id.imgBtnPhoto: // 사진 앨범
                    inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Same chooser pattern for picking an existing photo or movie from the
                    // gallery.
                    popupView = inflater.inflate(R.layout.dialog_memo_add_gallery_pop, null);
                    popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

                    popupWindow.setFocusable(true);
                    popupWindow.update();
                    popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
                    popupView.setFocusableInTouchMode(true);
                    popupView.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            if(keyCode == KeyEvent.KEYCODE_BACK){
                                popupWindow.dismiss();
                            }
                            return false;
                        }
                    });
                    popupView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            popupWindow.dismiss();
                            return false;
                        }
                    });

                    Button btnGalleryPhoto = (Button) popupView.findViewById(R.id.btnGalleryPhoto);
                    btnGalleryPhoto.setOnClickListener(btnDialogClick);
                    Button btnGalleryPhotoAfterPen = (Button) popupView.findViewById(R.id.btnGalleryPhotoAfterPen);
                    btnGalleryPhotoAfterPen.setOnClickListener(btnDialogClick);
                    Button btnGalleryMovie = (Button) popupView.findViewById(R.id.btnGalleryMovie);
                    btnGalleryMovie.setOnClickListener(btnDialogClick);
                    break;
                case R.id.imgBtnLocation: // 위치
                    intent = new Intent(getApplicationContext(), MemoLocationActivity.class);
                    // Location results first come back under the BEFORE code so onActivityResult
                    // can route them to the paint screen, the insert branch or the edit branch.
                    startActivityForResult(intent, RESULT_CODE_LOCATION_BEFORE);
                    break;
                case R.id.imgBtnWebCapture: // 웹 캡쳐
                    intent = new Intent(getApplicationContext(), MemoWebCaptureActivity.class);
                    startActivityForResult(intent, RESULT_CODE_WEB_CAPTURE_BEFORE);
                    break;
            }
        }
    };

    /**
     * Handles the lock toggle, the close button and the save button.
     */
    View.OnClickListener btnClick = new View.OnClickListener() {
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.imgBtnSecretOnOff:
                    // Flips the group's hide flag and icon. The DB is written only when the group
                    // already exists; for a new group with id -1 the flag stays in
                    // memoGroupEntity, which the next insertMemoTable call receives.
                    if("Y".equals(memoGroupEntity.getHideYn())) {
                        imgBtnSecretOnOff.setImageResource(R.drawable.key_open);
                        imgBtnSecretOnOff.setTag("N");
                        memoGroupEntity.setHideYn("N"); // 노출
                        if (memoGroupEntity.getMemoGroupId() != -1) {
                            dbManager.updateMemoGroupHide(memoGroupEntity.getMemoGroupId(), "N");
                        }
                    } else {
                        imgBtnSecretOnOff.setImageResource(R.drawable.key_close);
                        imgBtnSecretOnOff.setTag("Y");
                        memoGroupEntity.setHideYn("Y"); // 비노출
                        if (memoGroupEntity.getMemoGroupId() != -1) {
                            dbManager.updateMemoGroupHide(memoGroupEntity.getMemoGroupId(), "Y");
                        }
                    }
                    break;
                case R.id.imgBtnClose:
                    activityClose();
                    break;
                case R.id.btnSave: // 메모 저장
                    // In edit mode the selected text row is rewritten in place: DB update by memo
                    // id, same list index, notifyItemChanged, then the field is cleared, edit mode
                    // is left and the keyboard hidden.
                    if(isMemoEdit) {
                        MemoMessageEntity memoMessage = memoMessageList.get(selectedMemoPosition);
                        memoMessage.setContent(editText.getText().toString());

                        MemoEntity memoEntity = new MemoEntity();
                        memoEntity.setMemoId(memoMessage.getMemoId());
                        memoEntity.setContent(memoMessage.getContent());
                        memoEntity.setMemoTp(memoMessage.getMemoTp());

                        dbManager.updateMemoTable(memoGroupEntity, memoEntity);

                        memoMessageList.set(selectedMemoPosition, memoMessage);
                        mAdapter.notifyItemChanged(selectedMemoPosition);

                        editText.setText("");
                        editModeCheckOff();
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    } else {
                        // A new text entry takes the current order counter and advances it, so a
                        // counter of 4 stores order 4 and leaves 5 for the next entry of any type.
                        MemoEntity memoEntity = new MemoEntity();
                        memoEntity.setContent(editText.getText().toString());
                        memoEntity.setMemoTp(Const.CONST_CONTENTS_TEXT); // 텍스트
                        memoEntity.setMemoOrder(memoOrderCnt++);
                        dbManager.insertMemoTable(memoGroupEntity, memoEntity);

                        MemoMessageEntity memoMessageEntity = new MemoMessageEntity();
                        // Read after the insert, so the row keeps whatever id the insert left in
                        // memoEntity; edit and delete later look the memo up by this id.
                        memoMessageEntity.setMemoId(memoEntity.getMemoId());
                        memoMessageEntity.setContent(editText.getText().toString());
                        memoMessageEntity.setUser(MemoMessageEntity.userEnum.I);
                        memoMessageEntity.setMemoTp(Const.CONST_CONTENTS_TEXT);

                        memoMessageList.add(memoMessageEntity);
                        mAdapter.notifyItemInserted(memoMessageList.size() - 1);
                        scrollToBottom();
                        // Clearing the field also disables the save button through the text
                        // watcher.
                        editText.setText("");

                        // The group's first entry sets the lock to the shown state.
                        if(memoMessageList.size() == 1) {
                            imgBtnSecretOnOff.setImageResource(R.drawable.key_open);
                            imgBtnSecretOnOff.setTag("N");
                        }

                        // Each new entry queues the third guide unless its preference was already
                        // cleared.
                        memoGuide = MemoGuide.Third;
                        showMemoGuide(memoGuide);
                    }
                    break;
            }
        }
    };

    /**
     * Handles the buttons of the chooser and long-press popups; the popup is dismissed first, so
     * every case runs with it closed. Menu actions act on selectedMemoPosition from the last long
     * press.
     */
    View.OnClickListener btnDialogClick = new View.OnClickListener() {
        public void onClick(View v) {
            popupWindow.dismiss();
            Intent intent;
            switch(v.getId()) {
                // 사진 앨범
                case R.id.btnGalleryPhoto:
                    // Picks an image from the media store; onActivityResult resolves the returned
                    // content URI to a file path before copying it.
                    intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, RESULT_CODE_GALLERY_PHOTO_BEFORE);
                    break;
                case R.id.btnGalleryPhotoAfterPen:
                    intent = new Intent(Intent.ACTION_PICK);
                    intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
                    intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, RESULT_CODE_GALLERY_PHOTO_PEN_BEFORE);
                    break;
                case R.id.btnGalleryMovie:
                    intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("video/*");
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(intent, RESULT_CODE_GALLERY_MOVIE_BEFORE);
                    break;
                // 카메라
                case R.id.btnCameraPhoto:
                    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes straight to a new random jpg under the external "photo"
                    // folder; the name is kept in cameraFileName because the BEFORE branch of
                    // onActivityResult reads it back from there.
                    String filePath = getApplicationContext().getExternalFilesDir("photo").getAbsolutePath();
                    cameraFileName = CommonUtillity.randomFileName("jpg"); // Random file name
                    Uri photoUri = Uri.fromFile(new File(filePath + "/" + cameraFileName));
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    startActivityForResult(intent, RESULT_CODE_CAMERA_PHOTO_BEFORE);
                    break;
                case R.id.btnCameraPhotoAfterPen:
                    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    filePath = getApplicationContext().getExternalFilesDir("photo").getAbsolutePath();
                    cameraFileName = CommonUtillity.randomFileName("jpg"); // Random file name
                    photoUri = Uri.fromFile(new File(filePath + "/" + cameraFileName));
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    startActivityForResult(intent, RESULT_CODE_CAMERA_PHOTO_PEN_BEFORE);
                    break;
                case R.id.btnCameraMovie:
                    // Video capture writes to a random mp4 under the external "movie" folder,
                    // named the same way.
                    intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    filePath = getApplicationContext().getExternalFilesDir("movie").getAbsolutePath();
                    cameraFileName = CommonUtillity.randomFileName("mp4"); // Random file name
                    Uri movieUri = Uri.fromFile(new File(filePath + "/" + cameraFileName));
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, movieUri);
                    startActivityForResult(intent, RESULT_CODE_CAMERA_MOVIE_BEFORE);
                    break;
                // 편집
                case R.id.btnMemoEdit:
                    // A text edit loads the entry into the field, moves the cursor to its end,
                    // relabels the save button and forces the keyboard open, so btnSave then takes
                    // its edit branch. A location edit reopens the map with the stored "lat,lng"
                    // string and "isedit" set, and returns under the normal location BEFORE code.
                    isMemoEdit = true;

                    MemoMessageEntity memoMessage = memoMessageList.get(selectedMemoPosition);
                    if (memoMessage.getMemoTp() == Const.CONST_CONTENTS_TEXT) {
                        editText.setText(memoMessage.getContent());
                        editText.requestFocus();
                        editText.setSelection(editText.getText().length());

                        btnSave.setText(getString(R.string.item_common_007));
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
                    } else if (memoMessage.getMemoTp() == Const.CONST_CONTENTS_LOCATION) {
                        MemoEntity memoEntity = dbManager.selectMemoData(memoMessage.getMemoId());

                        Intent newIntent = new Intent(getApplicationContext(), MemoLocationActivity.class);
                        newIntent.putExtra("isedit", true);
                        newIntent.putExtra("latlng", memoEntity.getEtc1());
                        startActivityForResult(newIntent, RESULT_CODE_LOCATION_BEFORE);
                    }
                    break;
                // 삭제
                case R.id.btnMemoDelete:
                    // Marks that activityClose must report a delete. The row is removed by object,
                    // the adapter is told the index it had, and the DB call also receives whether
                    // the entry is text.
                    isMemoDelete = true;

                    memoMessage = memoMessageList.get(selectedMemoPosition);
                    memoMessageList.remove(memoMessage);
                    mAdapter.notifyItemRemoved(selectedMemoPosition);
                    dbManager.removeMemoData(memoMessage.getMemoId(), memoMessage.getMemoTp() == Const.CONST_CONTENTS_TEXT);
                    selectedMemoPosition = -1;
                    // The last memo's delete also deleted the group, so the next save starts a new one.
                    if (memoMessageList.isEmpty()) {
                        memoGroupEntity.setMemoGroupId(-1);
                    }

                    // With one entry or none left the lock toggle is hidden.
                    if(memoMessageList.size() <= 1) {
                        imgBtnSecretOnOff.setVisibility(View.GONE);
                    }
                    break;
                // 복사
                case R.id.btnMemoCopy:
                    // Copies the text content to the clipboard as plain text.
                    memoMessage = memoMessageList.get(selectedMemoPosition);
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("label", memoMessage.getContent());
                    clipboard.setPrimaryClip(clip);
                    break;
                case R.id.btnMemoShare:
                    memoMessage = memoMessageList.get(selectedMemoPosition);
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(Intent.EXTRA_SUBJECT, "");
                    if(memoMessage.getMemoTp() == Const.CONST_CONTENTS_TEXT) {
                        intent.putExtra(Intent.EXTRA_TEXT, memoMessage.getContent());
                        intent.setType("text/plain");
                    } else if(memoMessage.getMemoTp() == Const.CONST_CONTENTS_PHOTO || memoMessage.getMemoTp() == Const.CONST_CONTENTS_PAINT || memoMessage.getMemoTp() == Const.CONST_CONTENTS_LOCATION || memoMessage.getMemoTp() == Const.CONST_CONTENTS_WEB_CAPTURE) {
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(getApplicationContext().getExternalFilesDir(memoMessage.getFilePath()) + "/" + memoMessage.getFileName())));
                        intent.setType("image/*");
                    }
                    startActivity(Intent.createChooser(intent, "공유하기"));
                    break;
            }
        }
    };

    // 특정 메모 쓰기 상태 Off
    private void editModeCheckOff() {
        // Leaves text-edit mode if it is on: the draft is discarded and the save button gets its
        // add label back. With edit mode off it does nothing, so callers can run it before any
        // other action.
        if(isMemoEdit) {
            isMemoEdit = false;
            editText.setText("");
            btnSave.setText(getString(R.string.item_memo_add_001));
        }
    }

    /**
     * A non-OK result only clears isMemoEdit. OK results are routed by request code: BEFORE codes
     * do one step and then either start another screen or call this method again with an AFTER
     * code and an intent carrying "filepath" and "filename"; AFTER codes, PAINT and RECORD fall
     * into the insert branch; the location edit code rewrites the selected row.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == RESULT_OK) {
            // 같은 로직 처리
            if(requestCode == RESULT_CODE_PAINT || requestCode == RESULT_CODE_GALLERY_PHOTO_AFTER
                    || requestCode == RESULT_CODE_GALLERY_PHOTO_PEN_AFTER || requestCode == RESULT_CODE_GALLERY_MOVIE_AFTER
                    || requestCode == RESULT_CODE_CAMERA_PHOTO_AFTER || requestCode == RESULT_CODE_CAMERA_PHOTO_PEN_AFTER || requestCode == RESULT_CODE_CAMERA_MOVIE_AFTER
                    || requestCode == RESULT_CODE_RECORD
                    || requestCode == RESULT_CODE_LOCATION_AFTER
                    || requestCode == RESULT_CODE_WEB_CAPTURE_AFTER) {
                // The request code picks the entry type; a recording keeps its "duration" extra
                // and a location its coordinates in etc1.
                MemoEntity memoEntity = new MemoEntity();
                if (requestCode == RESULT_CODE_PAINT) {
                    memoEntity.setMemoTp(Const.CONST_CONTENTS_PAINT);
                } else if (requestCode == RESULT_CODE_GALLERY_PHOTO_AFTER
                        || requestCode == RESULT_CODE_GALLERY_PHOTO_PEN_AFTER
                        || requestCode == RESULT_CODE_CAMERA_PHOTO_AFTER
                        || requestCode == RESULT_CODE_CAMERA_PHOTO_PEN_AFTER) {
                    memoEntity.setMemoTp(Const.CONST_CONTENTS_PHOTO);
                } else if (requestCode == RESULT_CODE_GALLERY_MOVIE_AFTER
                        || requestCode == RESULT_CODE_CAMERA_MOVIE_AFTER) {
                    memoEntity.setMemoTp(Const.CONST_CONTENTS_MOVIE);
                } else if (requestCode == RESULT_CODE_RECORD) {
                    memoEntity.setMemoTp(Const.CONST_CONTENTS_RECORD);

                    String etc1 = data.getStringExtra("duration");
                    memoEntity.setEtc1(etc1);
                } else if (requestCode == RESULT_CODE_LOCATION_AFTER) {
                    memoEntity.setMemoTp(Const.CONST_CONTENTS_LOCATION);

                    // Coordinates are stored as "lat,lng" built from doubles, so 37.5 and 127.0
                    // give "37.5,127.0"; a missing extra counts as 0 and appears as "0.0".
                    String etc1 = data.getDoubleExtra("latitude", 0) + "," + data.getDoubleExtra("longitude", 0);
                    memoEntity.setEtc1(etc1);
                } else if (requestCode == RESULT_CODE_WEB_CAPTURE_AFTER) {
                    memoEntity.setMemoTp(Const.CONST_CONTENTS_WEB_CAPTURE);
                }

                String filePath = data.getStringExtra("filepath");
                String fileName = data.getStringExtra("filename");
                memoEntity.setFilePath(filePath);
                memoEntity.setFileName(fileName);
                // Like text entries, each file entry takes the next order value.
                memoEntity.setMemoOrder(memoOrderCnt++);

                dbManager.insertMemoTable(memoGroupEntity, memoEntity);

                MemoMessageEntity memoMessageEntity = new MemoMessageEntity();
                memoMessageEntity.setMemoId(memoEntity.getMemoId());
                memoMessageEntity.setFilePath(filePath);
                memoMessageEntity.setFileName(fileName);
                memoMessageEntity.setUser(MemoMessageEntity.userEnum.I);
                memoMessageEntity.setMemoTp(memoEntity.getMemoTp());

                memoMessageList.add(memoMessageEntity);
                mAdapter.notifyItemInserted(memoMessageList.size() - 1);
                scrollToBottom();

                // Same first-entry lock reset and third guide as the text save path.
                if (memoMessageList.size() == 1) {
                    imgBtnSecretOnOff.setImageResource(R.drawable.key_open);
                    imgBtnSecretOnOff.setTag("N");
                }

                memoGuide = MemoGuide.Third;
                showMemoGuide(memoGuide);
            } else if (requestCode == RESULT_CODE_LOCATION_EDIT_AFTER) { // 위치 수정
                // The old file is deleted from disk before the DB row is pointed at the new
                // folder, name and coordinates; the in-memory row only tracks folder and name,
                // since the edit action reads coordinates from the DB.
                MemoMessageEntity memoMessage = memoMessageList.get(selectedMemoPosition);
                MemoEntity memoEntity = dbManager.selectMemoData(memoMessage.getMemoId());

                File file = new File(getApplicationContext().getExternalFilesDir(memoEntity.getFilePath()) + "/" + memoEntity.getFileName());
                file.delete();

                String filePath = data.getStringExtra("filepath");
                String fileName = data.getStringExtra("filename");
                String etc1 = data.getDoubleExtra("latitude", 0) + "," + data.getDoubleExtra("longitude", 0);
                memoEntity.setFilePath(filePath);
                memoEntity.setFileName(fileName);
                memoEntity.setEtc1(etc1);

                dbManager.updateMemoTable(memoGroupEntity, memoEntity);
                memoMessage.setFilePath(filePath);
                memoMessage.setFileName(fileName);

                memoMessageList.set(selectedMemoPosition, memoMessage);
                mAdapter.notifyItemChanged(selectedMemoPosition);

                // Edit mode ends here so later saves add new entries.
                isMemoEdit = false;
            } else if (requestCode == RESULT_CODE_GALLERY_PHOTO_BEFORE) {
                // Resolves the picked content URI to a file path through the media DATA column,
                // copies the file into the app's "photo" folder under a random jpg name, and
                // re-enters with the gallery AFTER code. Any exception on the way, such as a null
                // cursor, is only logged, and nothing is added.
                try {
                    ContentResolver resolver = getContentResolver();
                    Cursor c = resolver.query(data.getData(), null, null, null, null);
                    c.moveToNext();
                    String path = c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA));
                    c.close();

                    File file = new File(path);

                    String folder = "photo";
                    String filePath = getApplicationContext().getExternalFilesDir(folder).getAbsolutePath();
                    String fileName = CommonUtillity.randomFileName("jpg"); // Random file name
                    CommonUtillity.copyFile(file, filePath + "/" + fileName);

                    Intent newIntent = new Intent();
                    newIntent.putExtra("filepath", folder);
                    newIntent.putExtra("filename", fileName);
                    onActivityResult(RESULT_CODE_GALLERY_PHOTO_AFTER, RESULT_OK, newIntent);
                } catch (Exception e) {
                    Log.d(TAG, "onActivityResult >> RESULT_CODE_GALLERY_PHOTO_BEFORE >> Error =" + e.getMessage());
                }
            } else if (requestCode == RESULT_CODE_GALLERY_PHOTO_PEN_BEFORE) {
                try {
                    // The picked image goes to the paint screen with folder "photo"; its result
                    // returns under the pen AFTER code and is stored as a photo entry.
                    Intent newIntent = new Intent(getApplicationContext(), MemoPaintActivity.class);
                    ContentResolver resolver = getContentResolver();
                    Cursor c = resolver.query(data.getData(), null, null, null, null);
                    c.moveToNext();
                    String path = c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA));
                    c.close();

                    newIntent.setData(Uri.fromFile(new File(path)));
                    newIntent.putExtra("folder", "photo");
                    startActivityForResult(newIntent, RESULT_CODE_GALLERY_PHOTO_PEN_AFTER);
                } catch (Exception e) {
                    Log.d(TAG, "onActivityResult >> RESULT_CODE_GALLERY_PHOTO_PEN_BEFORE >> Error =" + e.getMessage());
                }
            } else if (requestCode == RESULT_CODE_GALLERY_MOVIE_BEFORE) {
                try {
                    ContentResolver resolver = getContentResolver();
                    Cursor c = resolver.query(data.getData(), null, null, null, null);
                    c.moveToNext();
                    String path = c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA));
                    c.close();

                    File file = new File(path);

                    String folder = "movie";
                    String filePath = getApplicationContext().getExternalFilesDir(folder).getAbsolutePath();
                    // The copied movie gets a random name with the extension taken from the source
                    // path.
                    String fileName = CommonUtillity.randomFileName(CommonUtillity.getExtension(path)); // Random file name
                    CommonUtillity.copyFile(file, filePath + "/" + fileName);

                    Intent newIntent = new Intent();
                    newIntent.putExtra("filepath", folder);
                    newIntent.putExtra("filename", fileName);
                    onActivityResult(RESULT_CODE_GALLERY_MOVIE_AFTER, RESULT_OK, newIntent);
                } catch (Exception e) {
                    Log.d(TAG, "onActivityResult >> RESULT_CODE_GALLERY_PHOTO_BEFORE >> Error =" + e.getMessage());
                }
            } else if (requestCode == RESULT_CODE_CAMERA_PHOTO_BEFORE) {
                try {
                    // The camera already wrote the image to the file named when it was launched,
                    // so only the folder and cameraFileName are forwarded.
                    Intent newIntent = new Intent();

                    String folder = "photo";
                    newIntent.putExtra("filepath", folder);
                    newIntent.putExtra("filename", cameraFileName);
                    onActivityResult(RESULT_CODE_CAMERA_PHOTO_AFTER, RESULT_OK, newIntent);
                } catch (Exception e) {
                    Log.d(TAG, "onActivityResult >> RESULT_CODE_CAMERA_PHOTO_AFTER >> Error =" + e.getMessage());
                }
            } else if (requestCode == RESULT_CODE_CAMERA_PHOTO_PEN_BEFORE) {
                try {
                    Intent newIntent = new Intent(getApplicationContext(), MemoPaintActivity.class);
                    String filePath = getApplicationContext().getExternalFilesDir("photo").getAbsolutePath();
                    // The captured file goes to the paint screen as a file URI flagged
                    // "temp_image"; the painted result returns under the pen AFTER code.
                    newIntent.setData(Uri.fromFile(new File(filePath + "/" + cameraFileName)));
                    newIntent.putExtra("temp_image", true);
                    newIntent.putExtra("folder", "photo");
                    startActivityForResult(newIntent, RESULT_CODE_CAMERA_PHOTO_PEN_AFTER);
                } catch (Exception e) {
                    Log.d(TAG, "onActivityResult >> RESULT_CODE_CAMERA_PHOTO_PEN_AFTER >> Error =" + e.getMessage());
                }
            } else if (requestCode == RESULT_CODE_CAMERA_MOVIE_BEFORE) {
                try {
                    Intent newIntent = new Intent();

                    String folder = "movie";
                    newIntent.putExtra("filepath", folder);
                    newIntent.putExtra("filename", cameraFileName);
                    onActivityResult(RESULT_CODE_CAMERA_MOVIE_AFTER, RESULT_OK, newIntent);
                } catch (Exception e) {
                    Log.d(TAG, "onActivityResult >> RESULT_CODE_CAMERA_MOVIE_AFTER >> Error =" + e.getMessage());
                }
            } else if (requestCode == RESULT_CODE_LOCATION_BEFORE) {
                try {
                    // The follow-up code comes from the "isedit" flag in the returned data: an
                    // edit rewrites the selected row, anything else adds one. With "ispenedit" the
                    // map image and coordinates first pass through the paint screen under that
                    // same code; otherwise the same data is forwarded directly.
                    boolean isEdit = data.getBooleanExtra("isedit", false);
                    int reqCode = RESULT_CODE_LOCATION_AFTER;
                    if(isEdit) reqCode = RESULT_CODE_LOCATION_EDIT_AFTER;

                    boolean isPenEdit = data.getBooleanExtra("ispenedit", false);
                    if (isPenEdit) {
                        Intent newIntent = new Intent(getApplicationContext(), MemoPaintActivity.class);
                        newIntent.setData(data.getData());
                        newIntent.putExtra("temp_image", true);
                        newIntent.putExtra("folder", "location");
                        newIntent.putExtra("latitude", data.getDoubleExtra("latitude", 0));
                        newIntent.putExtra("longitude", data.getDoubleExtra("longitude", 0));
                        startActivityForResult(newIntent, reqCode);
                    } else {
                        onActivityResult(reqCode, RESULT_OK, data);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "onActivityResult >> RESULT_CODE_LOCATION_BEFORE >> Error =" + e.getMessage());
                }
            } else if (requestCode == RESULT_CODE_WEB_CAPTURE_BEFORE) {
                try {
                    // Web captures follow the same split: through the paint screen when
                    // "ispenedit" is set, straight to the insert branch otherwise.
                    boolean isPenEdit = data.getBooleanExtra("ispenedit", false);
                    if (isPenEdit) {
                        Intent newIntent = new Intent(getApplicationContext(), MemoPaintActivity.class);
                        newIntent.setData(data.getData());
                        newIntent.putExtra("temp_image", true);
                        newIntent.putExtra("folder", "capture");
                        startActivityForResult(newIntent, RESULT_CODE_WEB_CAPTURE_AFTER);
                    } else {
                        onActivityResult(RESULT_CODE_WEB_CAPTURE_AFTER, RESULT_OK, data);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "onActivityResult >> RESULT_CODE_WEB_CAPTURE_BEFORE >> Error =" + e.getMessage());
                }
            }
        } else {
            // A cancelled result, such as backing out of the location screen during an edit,
            // leaves edit mode.
            isMemoEdit = false;
        }
    }

    /**
     * Writes the bitmap as a quality-100 JPEG to filePath/fileName, creating the directory first
     * when it is missing; an IOException is printed and nothing is returned to report it.
     */
    private void saveBitmapFile(Bitmap bitmap, String filePath, String fileName) {

        try {
            File file = new File(filePath);

            if (!file.exists()) file.mkdirs(); // 디렉토리 생성

            FileOutputStream fos = new FileOutputStream(filePath + "/" + fileName); // 생성할 파일

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);//원본 이미지를 jpeg로 저장

            fos.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the result the caller reads, then finishes. "memodelete" is added only once an entry
     * was deleted. Add mode returns OK with the group id once memoGroupEntity holds an id other
     * than -1, and otherwise CANCELED with no intent, for instance when nothing was saved; edit
     * mode always returns OK.
     */
    private void activityClose() {

        Intent intent = new Intent();
        if(isMemoDelete) {
            intent.putExtra("memodelete", isMemoDelete);
        }

        // `액션모드`로 분기
        if(actionMode == ActionMode.Add) {
            if(memoGroupEntity.getMemoGroupId() != -1) {
                intent.putExtra("memogroupid", memoGroupEntity.getMemoGroupId());
                setResult(RESULT_OK, intent);
            } else {
                setResult(RESULT_CANCELED);
            }
        } else if(actionMode == ActionMode.Edit) {
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }


        finish();
    }

    // Key Down event
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always goes through activityClose so a result is set, and the key is reported as
        // handled; other keys get the default handling.
        boolean isEventProcessed = false; // Flag for event processed
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                activityClose();
                isEventProcessed = true; // Set event processed true
                break;
            default:
                isEventProcessed = super.onKeyDown(keyCode, event);
                break;
        }
        return isEventProcessed;
    }

    /**
     * Colors the list and tool bar for theme 1, 2 or 3; any other index leaves the layout's own
     * background.
     */
    private void setMainTheme(int iTheme) {
        if(iTheme == 1) {
            recyclerView.setBackgroundColor(Color.parseColor("#cececb"));
            layoutToolMenu.setBackgroundColor(Color.parseColor("#cececb"));
        } else if(iTheme == 2) {
            recyclerView.setBackgroundColor(Color.parseColor("#544a57"));
            layoutToolMenu.setBackgroundColor(Color.parseColor("#544a57"));
        } else if(iTheme == 3) {
            recyclerView.setBackgroundColor(Color.parseColor("#34293a"));
            layoutToolMenu.setBackgroundColor(Color.parseColor("#34293a"));
        }
    }

    /**
     * Closes any open popup, then queues mRunnable after 300 ms if the step's preference, default
     * true, is still set. The parameter only picks the preference key; the runnable shows whatever
     * step the memoGuide field holds when it runs.
     */
    private void showMemoGuide(MemoGuide memoGuide) {
        if(popupView != null) popupWindow.dismiss();

        boolean isGuideShow = false;
        if(memoGuide == MemoGuide.First) {
            isGuideShow = CustomSharedPreferences.getPreferencesBoolean(getApplicationContext(), "APP_GUIDE_SHOW_ADD_FIRST", true);
        } else if(memoGuide == MemoGuide.Second) {
            isGuideShow = CustomSharedPreferences.getPreferencesBoolean(getApplicationContext(), "APP_GUIDE_SHOW_ADD_SECOND", true);
        } else if(memoGuide == MemoGuide.Third) {
            isGuideShow = CustomSharedPreferences.getPreferencesBoolean(getApplicationContext(), "APP_GUIDE_SHOW_ADD_THIRD", true);
        }

        if(isGuideShow) mHandler.postDelayed(mRunnable, 300);
    }

    /**
     * Shows the first guide full-screen. The first touch clears its preference so it is not shown
     * again, closes it and queues the second guide.
     */
    private void getMemoGuide1() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView = inflater.inflate(R.layout.dialog_memo_guide_add, null);
        popupView.setFocusableInTouchMode(true);
        popupView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CustomSharedPreferences.setPreferences(getApplicationContext(), "APP_GUIDE_SHOW_ADD_FIRST", false);

                popupWindow.dismiss();

                memoGuide = MemoGuide.Second;
                showMemoGuide(memoGuide);
                return false;
            }
        });
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

        popupWindow.setFocusable(true);
        popupWindow.update();
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
    }

    /**
     * Second guide: a touch clears its preference and closes it, and no further guide follows.
     */
    private void getMemoGuide2() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView = inflater.inflate(R.layout.dialog_memo_guide_add2, null);
        popupView.setFocusableInTouchMode(true);
        popupView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CustomSharedPreferences.setPreferences(getApplicationContext(), "APP_GUIDE_SHOW_ADD_SECOND", false);

                popupWindow.dismiss();
                return false;
            }
        });
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

        popupWindow.setFocusable(true);
        popupWindow.update();
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
    }

    /**
     * Third guide, shown after an entry is added: the keyboard is hidden first, and a touch clears
     * its preference and closes it.
     */
    private void getMemoGuide3() {
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView = inflater.inflate(R.layout.dialog_memo_guide_add3, null);
        popupView.setFocusableInTouchMode(true);
        popupView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CustomSharedPreferences.setPreferences(getApplicationContext(), "APP_GUIDE_SHOW_ADD_THIRD", false);

                popupWindow.dismiss();
                return false;
            }
        });
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

        popupWindow.setFocusable(true);
        popupWindow.update();
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
    }

}
