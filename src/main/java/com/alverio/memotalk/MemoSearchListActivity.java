/*
 * Lists memo groups whose content matches a keyword that is typed or spoken, loaded through
 * DBManager into memoList, which the adapter shows as a one-column list or a two-column staggered
 * grid. Every keystroke, sort choice or layout switch rebuilds memoList from the database. Tapping
 * a row returns its group id to the caller, and long-pressing opens a popup whose edit and delete
 * buttons act on the row saved in selectedMemoPosition. In secret mode hidden groups stay out of
 * the query until a password screen confirms. isMemoDelete records any deletion so that the result
 * sent back on close reports it, and a three-step guide popup chain runs once per step on first
 * use.
 */
package com.alverio.memotalk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.Toast;

import com.alverio.memotalk.adapter.MemoSearchListAdapter;
import com.alverio.memotalk.common.Const;
import com.alverio.memotalk.common.CustomSharedPreferences;
import com.alverio.memotalk.common.DBManager;
import com.alverio.memotalk.common.RecyclerItemClickListener;
import com.alverio.memotalk.model.MemoEntity;
import com.alverio.memotalk.model.MemoGroupEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class MemoSearchListActivity extends Activity {
    /**
     * Request codes for startActivityForResult. onActivityResult switches on them, so each must be
     * distinct.
     */
    private final int RESULT_CODE_SPEECH_INPUT = 1000;
    private final int RESULT_CODE_PASSWORD_CONFIRM = 2000;
    private final int RESULT_CODE_MEMO_EDIT = 3000;

    private DBManager dbManager;

    private ImageButton imgBtnSmall;
    private ImageButton imgBtnBig;
    private ImageButton imgBtnVoice;
    private EditText editSearchKeyword;

    public enum SearchListType {
        SMALL,
        BIG
    }

    private enum MemoGuide {
        First,
        Second,
        Third
    }

    /**
     * Read from preferences in onCreate and stored again by ordinal whenever a layout button is
     * pressed.
     */
    private SearchListType searchListType;
    /**
     * The same instance is handed to the adapter in onCreate and is only ever changed in place
     * here (clear, add, remove, set), so each change needs a matching adapter notification.
     */
    private ArrayList<MemoEntity> memoList = new ArrayList<>();

    // 비밀모드 확인
    private SecretPressHandler secretPressHandler;
    /**
     * -1 means no row is chosen. A long press sets it, the edit and delete buttons and the edit
     * result read it, and a delete resets it to -1.
     */
    private int selectedMemoPosition = -1;
    /**
     * Holds the stored preference string. Only the exact value "true" turns secret mode on.
     */
    private String isSecretMode = "";
    /**
     * True while secret mode is on and the password has not been confirmed. It is passed to the
     * group query on every reload and is cleared after a successful confirmation.
     */
    private boolean isHideContents = false;
    /**
     * Only ever set to true here. It becomes true after a delete from the popup or after an edit
     * screen reports a deletion, and it is sent back as "memodelete".
     */
    private boolean isMemoDelete = false;

    private PopupWindow popupWindow;
    private View popupView;
    private Runnable mRunnable;
    private Handler mHandler;
    /**
     * The guide step that mRunnable shows when it fires. The touch handlers of the guide popups
     * move it forward before posting again.
     */
    private MemoGuide memoGuide;

    private Spinner spOrderBy;
    /**
     * The spinner's selected position, passed unchanged as the ordering argument of the group
     * query.
     */
    private int searchListOrderBy = 0;
    private InputMethodManager imm;

    // UI
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private MemoSearchListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memo_search_list);

        dbManager = new DBManager(getApplicationContext());

        // 로컬 데이터 셋팅
        searchListType = SearchListType.values()[CustomSharedPreferences.getPreferencesInt(getApplicationContext(), "APP_SEARCH_LIST_TYPE", SearchListType.SMALL.ordinal())];

        isSecretMode = CustomSharedPreferences.getPreferences(getApplicationContext(), "APP_SETTING_PASSWORD_SECRET_USE");
        if ("true".equals(isSecretMode)) {
            isHideContents = true;
        }

        // Kept so that a long press can hide the soft keyboard before the edit popup takes over.
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // 화면 크기
        DisplayMetrics metrics = new DisplayMetrics();
        // Only the screen width in pixels is used; it is handed to the adapter below.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);


        recyclerView = (RecyclerView) findViewById(R.id.memoList);

        // SMALL gives a single-column linear list and BIG a two-column vertical staggered grid.
        // btnSearchTypeClick makes the same choice when the user switches.
        if (searchListType == SearchListType.SMALL) {
            mLayoutManager = new LinearLayoutManager(this);
        } else {
            mLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        }
        recyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new MemoSearchListAdapter(this, searchListType, metrics.widthPixels, memoList);
        recyclerView.setAdapter(mAdapter);

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The position comes from the RecyclerView and indexes memoList directly, which stays
        // valid because the list and adapter are kept in step.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Tapping a row hands its memo group id, and whether memos were deleted, back to
                // the caller and closes this screen.
                Intent intent = new Intent();
                intent.putExtra("memogroupid", memoList.get(position).getMemoGroupId());
                intent.putExtra("memodelete", isMemoDelete);
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // Builds a full-screen focusable popup so that it receives the back key. Touching
                // its background dismisses it, and its two buttons share btnDialogClick.
                LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

                popupView = layoutInflater.inflate(R.layout.dialog_memo_search_list_edit_pop, null);
                popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                popupWindow.setFocusable(true);
                popupWindow.update();
                popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
                popupView.setFocusableInTouchMode(true);
                popupView.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if( keyCode == KeyEvent.KEYCODE_BACK){
                            popupWindow.dismiss();
                            return false;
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
                Button btnMemoEdit = (Button)popupView.findViewById(R.id.btnMemoEdit);
                btnMemoEdit.setOnClickListener(btnDialogClick);
                Button btnMemoDelete = (Button)popupView.findViewById(R.id.btnMemoDelete);
                btnMemoDelete.setOnClickListener(btnDialogClick);

                // Saved after the popup is set up so that the edit and delete handlers, and later
                // the edit result, know which row the popup belongs to.
                selectedMemoPosition = position;

                // Hides the keyboard opened by the search field so that it doesn't cover the
                // popup.
                imm.hideSoftInputFromWindow(editSearchKeyword.getWindowToken(), 0);
            }
        }));

        // 비밀 모드 Handler
        secretPressHandler = new SecretPressHandler(this);
        // 타이틀
        ImageView imgViewTitle = (ImageView)findViewById(R.id.imgViewTitle);
        imgViewTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Two presses on the title within a second start the password check; see
                // SecretPressHandler.
                secretPressHandler.onSecretPressed();
            }
        });

        // 닫기 버튼
        ImageButton imgBtnClose = (ImageButton)findViewById(R.id.imgBtnClose);
        imgBtnClose.setOnClickListener(btnClick);

        // 검색창
        editSearchKeyword = (EditText)findViewById(R.id.editSearchKeyword);
        // No debounce: each change to the text reruns the whole query and rebuilds the list.
        editSearchKeyword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                getMemoList();
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // 음성인식 버튼
        imgBtnVoice = (ImageButton) findViewById(R.id.imgBtnVoice);
        imgBtnVoice.setOnClickListener(btnClick);

        // 리스트 형태
        imgBtnSmall = (ImageButton)findViewById(R.id.imgBtnSmall);
        imgBtnSmall.setOnClickListener(btnSearchTypeClick);
        imgBtnBig = (ImageButton)findViewById(R.id.imgBtnBig);
        imgBtnBig.setOnClickListener(btnSearchTypeClick);

        if (searchListType == SearchListType.SMALL) {
            imgBtnSmall.setImageResource(R.drawable.list_text_act_ic);
            imgBtnBig.setImageResource(R.drawable.list_image_nor_ic);
        } else {
            imgBtnSmall.setImageResource(R.drawable.list_text_nor_ic);
            imgBtnBig.setImageResource(R.drawable.list_image_act_ic);
        }

        // 스피너
        spOrderBy = (Spinner)findViewById(R.id.spOrderBy);
        // Entries come from a string-array resource, and each entry's position is used directly as
        // the sort order passed to the query.
        ArrayAdapter<CharSequence> dataAdapter = ArrayAdapter.createFromResource(this, R.array.item_memo_list_003, R.layout.spinner_item);
        dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_ex);
        spOrderBy.setAdapter(dataAdapter);
        spOrderBy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                searchListOrderBy = pos;
                getMemoList();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // First load, using the empty keyword, the default sort position and the secret-mode
        // hiding flag read above.
        getMemoList();

        // 가이드 페이지 셋팅
        mRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                if(memoGuide == MemoGuide.First){
                    getMemoGuide1();
                } else if(memoGuide == MemoGuide.Second) {
                    getMemoGuide2();
                } else if(memoGuide == MemoGuide.Third) {
                    getMemoGuide3();
                }
            }
        };
        mHandler = new Handler();

        // 가이드페이지 노출
        showMemoGuide(memoGuide = MemoGuide.First);
    }

    @Override
    protected void onDestroy() {
        if (mHandler != null) {
            // Drops any guide step still waiting on the handler, so that none tries to show a
            // popup after the activity is gone.
            mHandler.removeCallbacks(mRunnable);
        }
        // A guide or menu still showing goes with the window.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        super.onDestroy();
    }



    /**
     * 메모 리스트 조회
     */
    private void getMemoList() {
        // 메모 리스트 초기화
        memoList.clear();
        mAdapter.notifyDataSetChanged();

        String keyword = editSearchKeyword.getText().toString();

        // The keyword is passed as typed, including the empty string when the field is blank. Sort
        // order and the hidden-content flag come from the fields.
        ArrayList<MemoGroupEntity> memoGroupList = dbManager.selectMemGroupLikeDataList(keyword, 0, 0, searchListOrderBy, isHideContents);
        for (int i = 0; i < memoGroupList.size(); i++) {
            MemoGroupEntity memoGroup = memoGroupList.get(i);
            // A group with no base standard memo gets a new text-type entry built from the group's
            // id, search content and dates. In both branches the shown content is the group's
            // search content.
            MemoEntity memo = dbManager.selectMemoBaseStandardData(memoGroup.getMemoGroupId());
            if (memo == null) {
                // 메모가 사진, 파일 성우
                memo = new MemoEntity();
                memo.setMemoGroupId(memoGroup.getMemoGroupId());
                memo.setContent(memoGroup.getSearchContent());
                memo.setMemoTp(Const.CONST_CONTENTS_TEXT);
                memo.setRegDt(memoGroup.getRegDt());
                memo.setUpdDt(memoGroup.getUpdDt());
            } else {
                // 메모가 있는 경우
                memo.setContent(memoGroup.getSearchContent());
            }
            memoList.add(memo);
            mAdapter.notifyItemInserted(memoList.size()-1);
        }
    }

    /**
     * Does nothing unless secret mode is on. When no password value is stored, the preference
     * default "first" comes back, and a toast is shown before the confirm screen opens anyway.
     */
    private void getMemoSecretMode() {
        // 비밀모드가 설정되었는지 확인
        if ("true".equals(isSecretMode)) {
            String okPassword = CustomSharedPreferences.getPreferences(getApplicationContext(), "APP_SETTING_PASSWORD_VALUE", "first");
            if ("first".equals(okPassword)) {
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.msg_memo_list_001), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

            Intent intent = new Intent(getApplicationContext(), MemoPasswordActivity.class);
            intent.putExtra("type", MemoPasswordActivity.PasswordType.Confirm.ordinal());
            // A RESULT_OK from this screen clears isHideContents and reloads the list in
            // onActivityResult.
            startActivityForResult(intent, RESULT_CODE_PASSWORD_CONFIRM);
        }
    }



    /**
     * Request code 에 따른 결과 값 확인
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case RESULT_CODE_SPEECH_INPUT: { //  음성 인식.
                if (resultCode == RESULT_OK && null != data) {
                    ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // Puts the first recognition result in the search field. The TextWatcher then
                    // reloads the list.
                    editSearchKeyword.setText(result.get(0));
                }
                // Sets the microphone icon back to its idle image whatever the recognizer
                // returned, undoing the active image set when recognition started.
                imgBtnVoice.setImageResource(R.drawable.voice_ic);
                break;
            }
            case RESULT_CODE_PASSWORD_CONFIRM: {
                if (resultCode == RESULT_OK) {
                    // After confirmation, hidden groups stay visible for the rest of this
                    // activity's life. isHideContents is set to false and nothing here sets it
                    // back to true.
                    isHideContents = false;
                    getMemoList();
                }
                break;
            }
            case RESULT_CODE_MEMO_EDIT: { // 메모 보기에서 수정 및 삭제 (Update, Delete)에 대한 Result Code 확인
                if (resultCode == RESULT_OK) {
                    // The row chosen by the long press that opened the popup. The edit screen was
                    // started for this memo's group id.
                    MemoEntity memo = memoList.get(selectedMemoPosition);
                    MemoGroupEntity memoGroup = dbManager.selectMemoGroupData(memo.getMemoGroupId());
                    if (memoGroup == null) {
                        // The edit deleted the group's last memo, and the group with it: the row
                        // leaves the list.
                        memoList.remove(selectedMemoPosition);
                        mAdapter.notifyDataSetChanged();
                        isMemoDelete = true;
                        popupWindow.dismiss();
                        break;
                    }
                    // Rebuilds the row the same way getMemoList does, so the edited row matches
                    // what a fresh search would show.
                    memo = dbManager.selectMemoBaseStandardData(memoGroup.getMemoGroupId());
                    if (memo == null) {
                        // 메모가 사진, 파일 성우
                        memo = new MemoEntity();
                        memo.setMemoGroupId(memoGroup.getMemoGroupId());
                        memo.setContent(memoGroup.getSearchContent());
                        memo.setMemoTp(Const.CONST_CONTENTS_TEXT);
                        memo.setRegDt(memoGroup.getRegDt());
                        memo.setUpdDt(memoGroup.getUpdDt());
                    } else {
                        // 메모가 있는 경우
                        memo.setContent(memoGroup.getSearchContent());
                    }
                    // A group that came back hidden ("Y") drops out of the list while hidden groups
                    // are left out of it. Otherwise the row is rebuilt the same way getMemoList()
                    // builds it.
                    if ("Y".equals(memoGroup.getHideYn()) && isHideContents) {
                        memoList.remove(selectedMemoPosition);
                    } else {
                        memoList.set(selectedMemoPosition, memo);
                    }
                    // selectedMemoPosition 위치에 있는 아이에 대한 업데이트
                    mAdapter.notifyDataSetChanged();

                    // Memo 삭제에 대한 결과 값 확인
                    boolean isMemoDel = data.getBooleanExtra("memodelete", false);
                    if (isMemoDel) {
                        isMemoDelete = isMemoDel;
                    }
                }
                // Closes the long-press popup, which stayed open while the edit screen was in
                // front, whatever result came back.
                popupWindow.dismiss();
                break;
            }
        }
    }


    /**
     * Handles the close button and the voice search button.
     */
    View.OnClickListener btnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imgBtnClose: // 닫기
                    // Close reports the same result as the back key.
                    activityClose();
                    finish();
                    break;
                case R.id.imgBtnVoice: // 음성인식 호출
                    imgBtnVoice.setImageResource(R.drawable.voice_ic_act);
                    // Free-form recognition in the device's default locale, with a prompt from
                    // resources.
                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
                    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speech_prompt));
                    // Start the activity, the intent will be populated with the speech text
                    try {
                        startActivityForResult(intent, RESULT_CODE_SPEECH_INPUT);
                    } catch (ActivityNotFoundException a) {
                        Toast.makeText(getApplicationContext(), getString(R.string.speech_not_supported), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };


    /**
     * Switches the layout: it marks the chosen button active and disables it, builds the matching
     * layout manager, saves the type, tells the adapter, and reloads the list.
     */
    View.OnClickListener btnSearchTypeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imgBtnSmall:
                    searchListType = SearchListType.SMALL;
                    imgBtnSmall.setImageResource(R.drawable.list_text_act_ic);
                    imgBtnSmall.setEnabled(false);
                    imgBtnBig.setImageResource(R.drawable.list_image_nor_ic);
                    imgBtnBig.setEnabled(true);
                    mLayoutManager = new LinearLayoutManager(getApplicationContext());
                    break;
                case R.id.imgBtnBig:
                    searchListType = SearchListType.BIG;
                    imgBtnSmall.setImageResource(R.drawable.list_text_nor_ic);
                    imgBtnSmall.setEnabled(true);
                    imgBtnBig.setImageResource(R.drawable.list_image_act_ic);
                    imgBtnBig.setEnabled(false);
                    mLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                    break;
            }
            // Type 저장
            CustomSharedPreferences.setPreferences(getApplicationContext(), "APP_SEARCH_LIST_TYPE", searchListType.ordinal());

            // 레아아웃 형태 변경
            recyclerView.setLayoutManager(mLayoutManager);
            mAdapter.setSearchListType(searchListType);
            getMemoList();
        }
    };

    /**
     * Detects a double press. The first press records the time, and any press within 1000 ms of
     * that recorded time opens the password check. For example, presses at t=0, 700 and 900 ms
     * record 0 and then trigger twice, and a press at 1500 ms records a new start.
     */
    public class SecretPressHandler {
        private Activity activity;

        private long secretKeyPressedTime = 0;

        public SecretPressHandler (Activity context) {
            activity = context;
        }

        public void onSecretPressed() {
            // The recorded time is only reset when a press falls outside the window, so further
            // quick presses keep triggering until the window runs out.
            if (System.currentTimeMillis() > secretKeyPressedTime + 1000) { // Reset time after 1 sec
                secretKeyPressedTime = System.currentTimeMillis();
            } else if(System.currentTimeMillis() <= secretKeyPressedTime + 1000) // Check how long since first press time:
            {
                getMemoSecretMode();
            }
        }
    }

    /**
     * Handles the edit and delete buttons of the long-press popup, both acting on
     * selectedMemoPosition, and dismisses the popup afterwards in every case.
     */
    View.OnClickListener btnDialogClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnMemoEdit: // 수정
                    if (selectedMemoPosition != -1) {
                        MemoEntity memo = memoList.get(selectedMemoPosition);
                        Intent intent = new Intent(getApplicationContext(), MemoAddActivity.class);
                        intent.putExtra("memogroupid", memo.getMemoGroupId());
                        // The group id tells the add screen which group to open. Its result comes
                        // back under RESULT_CODE_MEMO_EDIT.
                        startActivityForResult(intent, RESULT_CODE_MEMO_EDIT);
                    }
                    break;
                case R.id.btnMemoDelete: // 삭제
                    if (selectedMemoPosition != -1) {
                        MemoEntity memo = memoList.get(selectedMemoPosition);
                        // Removes the row by object, then notifies the removal at the saved index
                        // so the adapter animates that one row.
                        memoList.remove(memo);
                        mAdapter.notifyItemRemoved(selectedMemoPosition);

                        // 파일 삭제
                        ArrayList<MemoEntity> memoDatas = dbManager.selectMemoDataList(memo.getMemoGroupId());
                        for (int i = 0; i < memoDatas.size(); i++) {
                            MemoEntity memoData = memoDatas.get(i);
                            if (!"".equals(memoData.getFileName())) {
                                File file = new File(MemoSearchListActivity.this.getExternalFilesDir(memoData.getFilePath()).getAbsolutePath()+ "/" + memoData.getFileName());
                                if (file.isFile()) {
                                    file.delete();
                                }
                            }
                        }
                        // DB 삭제
                        dbManager.removeMemoGroupData(memo.getMemoGroupId());
                        // 선택된 아이템 위치 삭제
                        selectedMemoPosition = -1;
                        // 메모가 삭제 되었는지 확인함
                        isMemoDelete = true;
                    }
                    break;
            }
            // Runs after either button, including the edit case, where the popup then stays
            // dismissed while the edit screen is open.
            popupWindow.dismiss();
        }
    };




    /**
     * 닫기 버튼이나 백버튼을 동작하면 실행 되는 이벤트 함수
     */
    private void activityClose(){
        // Returns RESULT_OK with "memodelete" only if something was deleted during this visit.
        // Otherwise it returns RESULT_CANCELED with no data.
        Intent intent = new Intent();
        if (isMemoDelete) {
            intent.putExtra("memodelete", isMemoDelete);
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Routes the back key through activityClose so the deletion flag reaches the caller, and
        // consumes the event.
        if(keyCode        == KeyEvent.KEYCODE_BACK){
            activityClose();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 가이드 페이지 보여주기
     */
    private void showMemoGuide(MemoGuide memoGuide){
        // A non-null popupView means a popup window has already been created, so it is dismissed
        // before the next guide step is scheduled.
        if (popupView != null) {
            popupWindow.dismiss();
        }
        // Each step checks its own preference flag, which defaults to true. The first step appears
        // after 2000 ms and the later ones after 500 ms. A step already marked as seen is not
        // posted, so the steps after it don't appear either.
        if(memoGuide == MemoGuide.First){
            boolean isShowFirst = CustomSharedPreferences.getPreferencesBoolean(getApplicationContext(), "APP_GUIDE_SHOW_SEARCH_FIRST", true);
            if(isShowFirst){
                mHandler.postDelayed(mRunnable  ,2000);
            }
        } else if(memoGuide == MemoGuide.Second) {
            boolean isShowSecond = CustomSharedPreferences.getPreferencesBoolean(getApplicationContext(), "APP_GUIDE_SHOW_SEARCH_SECOND", true);
            if(isShowSecond){
                mHandler.postDelayed(mRunnable  , 500);
            }
        } else if(memoGuide == MemoGuide.Third) {
            boolean isShowThird = CustomSharedPreferences.getPreferencesBoolean(getApplicationContext(), "APP_GUIDE_SHOW_SEARCH_THIRD", true);
            if(isShowThird){
                mHandler.postDelayed(mRunnable  , 500);
            }
        }
    }

    /**
     * Touching this guide marks the first step as seen, closes it and schedules the second step.
     */
    private void getMemoGuide1(){
        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        popupView = layoutInflater.inflate(R.layout.dialog_memo_guide_search, null);
        popupView.setFocusableInTouchMode(true);
        popupView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CustomSharedPreferences.setPreferences(getApplicationContext(), "APP_GUIDE_SHOW_SEARCH_FIRST", false);
                popupWindow.dismiss();
                showMemoGuide(memoGuide = MemoGuide.Second);
                return false;
            }
        });
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
        popupWindow.update();
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
    }

    /**
     * Same pattern as getMemoGuide1 with its own layout, marking the second step as seen and
     * moving on to the third.
     */
    private void getMemoGuide2(){
        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        popupView = layoutInflater.inflate(R.layout.dialog_memo_guide_search2, null);
        popupView.setFocusableInTouchMode(true);
        popupView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CustomSharedPreferences.setPreferences(getApplicationContext(), "APP_GUIDE_SHOW_SEARCH_SECOND", false);
                popupWindow.dismiss();
                showMemoGuide(memoGuide = MemoGuide.Third);
                return false;
            }
        });
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
        popupWindow.update();
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
    }

    /**
     * The last step: touching it marks it as seen and closes it without scheduling anything
     * further.
     */
    private void getMemoGuide3(){
        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        popupView = layoutInflater.inflate(R.layout.dialog_memo_guide_search3, null);
        popupView.setFocusableInTouchMode(true);
        popupView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CustomSharedPreferences.setPreferences(getApplicationContext(), "APP_GUIDE_SHOW_SEARCH_THIRD", false);
                popupWindow.dismiss();
                return false;
            }
        });
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
        popupWindow.update();
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
    }
}
