/*
 * A four-digit numeric passcode screen that checks the stored code, sets a new code with a repeat
 * entry, or changes the code after checking the old one. The caller picks the mode with an int
 * "type" extra that indexes PasswordType. Each digit click appends to password and lights one
 * indicator. On the fourth digit, passwordType and passwordState decide whether confirmPassword or
 * savePassword runs. The outcome goes back through setResult: RESULT_OK when done, and
 * RESULT_CANCELED on cancel, on back, or when no type was given.
 */
package com.alverio.memotalk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alverio.memotalk.common.CustomSharedPreferences;

public class MemoPasswordActivity extends Activity {

	/**
	 * Callers send the ordinal as "type", so New=0, Change=1 and Confirm=2, and reordering the
	 * constants changes what a caller asks for.
	 */
	public static enum	PasswordType		{ New, Change, Confirm }
	/**
	 * Confirm means the old code is being checked, which only Change uses; First is the first
	 * entry of a new code and Second its repeat.
	 */
	private enum 		PasswordState		{ First, Second ,Confirm }
	
	private Button btnCancel;
	private PasswordType	passwordType;
	private PasswordState	passwordState;
	private TextView 		textPasswordTitle;
	
	/**
	 * Digits typed so far; it holds up to four before initEnterNumber empties it.
	 */
	private String password = "";
	/**
	 * The first entry of the new code, kept until the repeat matches it.
	 */
	private String newPassword = "";
	/**
	 * Count of digits typed, which is also the number suffix of the indicator to light next.
	 */
	private int currentIndex = 0;
	
	private Handler mHandler;
	private Runnable mRunnable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_memo_password);
		
		// ----------------------------------------------------------------
		// Extra Data Read
		Intent intent = getIntent();
		int type = intent.getIntExtra("type", -1);
		// A missing extra gives -1 and leaves passwordType null; for example, 1 selects Change.
		passwordType = (type >= 0) ? PasswordType.values()[type] : null;
		
		textPasswordTitle = (TextView) findViewById(R.id.textPasswordTitle);
		// Confirm sets no state here, because its branch in btnNumClick never reads passwordState.
		if (passwordType == PasswordType.New) {
			textPasswordTitle.setText("Enter your new password");
			passwordState = PasswordState.First;
		} else if (passwordType == PasswordType.Change) {
			passwordState = PasswordState.Confirm;
		}
		
		// ----------------------------------------------------------------
		// callback handler
		for (int i=0; i<10; i++) {
			// The buttons are looked up by the names btnNum0 to btnNum9, so the layout needs every
			// one of them.
			int resID = getResources().getIdentifier("btnNum"+i, "id", "com.alverio.memotalk");
			Button btnNum = (Button) findViewById(resID);
			btnNum.setOnClickListener(btnNumClick);
			btnNum.setOnTouchListener(btnTouch);
		}
		
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(btnClick);
		
		// no type given: cancel
		if (type == -1) btnCancel.performClick();
	}
	
	/**
	 * Both a match and a mismatch clear the entry, so a retry starts from an empty code; only a
	 * match returns true.
	 */
	private boolean confirmPassword() {
		
		boolean			isOk = true;
		String okPassword = CustomSharedPreferences.getPreferences(getApplicationContext(), "APP_SETTING_PASSWORD_VALUE");
		if (okPassword.equals(this.password)) isOk = true;
		else {
			isOk = false;
			Toast.makeText(getApplicationContext(), getString(R.string.msg_password_001), Toast.LENGTH_LONG).show();
		}
		initEnterNumber();
		
		return isOk;
	}
	
	/**
	 * In First, the entry is only stored and true is returned, and the caller then moves to
	 * Second. In Second, a matching repeat is written to preferences; a mismatch drops the first
	 * entry and falls back to First.
	 */
	private boolean savePassword() {
		
		boolean isOk = false;
		if (passwordState == PasswordState.First) {
			this.newPassword = this.password;
			isOk = true;
		    initEnterNumber();
		} else if (passwordState == PasswordState.Second){
			if (this.newPassword.equals(this.password)) {
				CustomSharedPreferences.setPreferences(getApplicationContext(), "APP_SETTING_PASSWORD_VALUE", this.password);
				isOk = true;
			} else {
				this.newPassword = "";
				passwordState = PasswordState.First;
				initEnterNumber();
				
				Toast.makeText(getApplicationContext(), getString(R.string.msg_password_001), Toast.LENGTH_LONG).show();
				if (passwordType == PasswordType.New) {
					textPasswordTitle.setText("Enter your new password");
				} else if (passwordType == PasswordType.Change) {
					textPasswordTitle.setText("Enter your change password");
				}
			}
		}
		
		return isOk;
	}
	
	/**
	 * The buffer and counter clear at once, but the indicators clear 100 ms later, so the fourth
	 * lit indicator is briefly visible.
	 */
	private void initEnterNumber() {
		
		mRunnable = new Runnable() { 
			public void run() { // Resets the entered-digit indicators after 0.1 seconds.
				for(int i=1; i<5; i++) {
					 int resID = getResources().getIdentifier("imgBtnPwdNum"+i, "id", "com.alverio.memotalk");
					 ImageButton imgBtnNum = (ImageButton) findViewById(resID);
					 imgBtnNum.setImageResource(R.drawable.passcode_bg);
				}
			} 
		};
		mHandler = new Handler();
		mHandler.postDelayed(mRunnable, 100);
		
		this.password = "";
		this.currentIndex = 0;
	}
	
	// onTouch -------------------------------------------
	View.OnTouchListener btnTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Button btn = (Button)v;
			switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					btn.setBackgroundResource(R.drawable.sel_black_30);
					break;
				}				
				case MotionEvent.ACTION_UP: {
					btn.setBackgroundResource(R.drawable.nor_violet);
					break;
				}
			}
			return false;
		}
	};
	
	// onClick -------------------------------------------
	View.OnClickListener btnNumClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			 // a saved or confirmed code closes the screen: later digits are not taken
			 if (isFinishing()) return;
			 Button btnNum = (Button)v;
			 // The digit comes from the button's label, not from its id.
			 password += btnNum.getText();
			 currentIndex++;
			 // The counter is raised first, so the first digit lights imgBtnPwdNum1.
			 int resID = getResources().getIdentifier("imgBtnPwdNum"+currentIndex, "id", "com.alverio.memotalk");
			 ImageButton imgBtnNum = (ImageButton) findViewById(resID);
			 imgBtnNum.setImageResource(R.drawable.passcode_sel);
			 
			 if (currentIndex == 4) {
				 if (passwordType == PasswordType.Confirm) {
				 		boolean isOk = confirmPassword();
						if (isOk) {
							setResult(RESULT_OK);
							finish();
						}
				 } else if (passwordType == PasswordType.New) {
					 boolean isOk = savePassword();
					 // Example for New: 1234 then 1234 saves and returns RESULT_OK, while 1234
					 // then 1243 shows a toast and starts again at First.
					 if (isOk && passwordState == PasswordState.First) {
							textPasswordTitle.setText("Your password confirm");
							passwordState = PasswordState.Second;
						} else if (isOk && passwordState == PasswordState.Second) {
							setResult(RESULT_OK);
							finish();
						}
				 } else if (passwordType == PasswordType.Change) {
					 // Change checks the old code first; a match moves to First, and from there it
					 // follows the same two steps as New.
					 if (passwordState == PasswordState.Confirm) {
						 	boolean isOk = confirmPassword();
							if (isOk) {
								textPasswordTitle.setText("Enter your change password");
								passwordState = PasswordState.First;
							}
					 } else {
						 boolean isOk = savePassword();
						 if (isOk && passwordState == PasswordState.First) {
								textPasswordTitle.setText("Your password confirm");
								passwordState = PasswordState.Second;
							} else if (isOk && passwordState == PasswordState.Second) {
								setResult(RESULT_OK);
								finish();
							}
					 }
				 } 

			 }
		}
	};
	
	View.OnClickListener btnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			 switch(v.getId()) {
			 	 case R.id.btnCancel: {
			 		setResult(RESULT_CANCELED);
					finish();
					
					break;
			 	 }
			 }
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean result = false;
		// Back is routed through cancel, so the caller gets RESULT_CANCELED.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			btnCancel.performClick();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}

}
