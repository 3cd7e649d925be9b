/*
 * Static helpers that read and write strings, booleans and ints in one private SharedPreferences
 * file, plus one static secret-mode flag loaded from that file. Every setter commits at once, so a
 * value is stored before the call returns. Every getter catches exceptions such as the
 * ClassCastException SharedPreferences throws when a key holds another type, and returns a
 * fallback instead. Callers must call initGlobalValLoad before reading the flag.
 */
package com.alverio.memotalk.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class CustomSharedPreferences {
	
	public static final String CONST_APP_GUIDE_SHOW_MAIN_FIRST 		= "APP_GUIDE_SHOW_MAIN_FIRST";
	public static final String CONST_APP_GUIDE_SHOW_MAIN_SECOND 	= "APP_GUIDE_SHOW_MAIN_SECOND";
	public static final String CONST_APP_GUIDE_SHOW_MAIN_THIRD 		= "APP_GUIDE_SHOW_MAIN_THIRD";
	public static final String CONST_APP_GUIDE_SHOW_MAIN_FOURTH 	= "APP_GUIDE_SHOW_MAIN_FOURTH";
	public static final String CONST_APP_GUIDE_SHOW_MAIN_FIFTH 		= "APP_GUIDE_SHOW_MAIN_FIFTH";
	
	public static final String CONST_APP_GUIDE_SHOW_ADD_FIRST 		= "APP_GUIDE_SHOW_ADD_FIRST";
	public static final String CONST_APP_GUIDE_SHOW_ADD_SECOND 		= "APP_GUIDE_SHOW_ADD_SECOND";
	public static final String CONST_APP_GUIDE_SHOW_ADD_THIRD 		= "APP_GUIDE_SHOW_ADD_THIRD";
	
	public static final String CONST_APP_GUIDE_SHOW_SEARCH_FIRST 	= "APP_GUIDE_SHOW_SEARCH_FIRST";
	public static final String CONST_APP_GUIDE_SHOW_SEARCH_SECOND = "APP_GUIDE_SHOW_SEARCH_SECOND";
	public static final String CONST_APP_GUIDE_SHOW_SEARCH_THIRD 	= "APP_GUIDE_SHOW_SEARCH_THIRD";
	
	public static final String CONST_APP_SEARCH_LIST_TYPE 	= "APP_SEARCH_LIST_TYPE";
	public static final String CONST_APP_SKIN 				= "APP_SKIN";
	
	public static final String CONST_APP_CASH_MEMO_ITEM_COUNT = "APP_CASH_MEMO_ITEM_COUNT";
	
	public static final String CONST_APP_SETTING_THEME 		= "APP_SETTING_THEME";
	public static final String CONST_APP_SETTING_PASSWORD_USE = "APP_SETTING_PASSWORD_USE";
	public static final String CONST_APP_SETTING_PASSWORD_SECRET_USE = "APP_SETTING_PASSWORD_SECRET_USE";
	public static final String CONST_APP_SETTING_PASSWORD_VALUE = "APP_SETTING_PASSWORD_VALUE";
	
	
	
	/**
	 * Every method opens this same file, so all keys from all callers share one namespace.
	 */
	private static final String PREF_NAME = "com.alverio.skyalarm";
	
	/**
	 * Stays false until initGlobalValLoad runs, and is refreshed only by that call.
	 */
	public static Boolean Global_Val_IsSecretMode = false;
	
	public static void initGlobalValLoad(Context context) {
		// Only the stored string "true" turns the flag on. A value saved with the boolean setter
		// is held as a boolean, so getString throws, the getter returns "" and the flag stays
		// false.
		Global_Val_IsSecretMode = "true".equals(getPreferences(context, CONST_APP_SETTING_PASSWORD_SECRET_USE));
	}
	
	public static void setPreferences(Context context, String key, String value)
	{
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);

		Editor editor = pref.edit();
		editor.putString(key, value);
		// commit writes synchronously; its success result is ignored.
		editor.commit();
	}
	
	public static void setPreferences(Context context, String key, boolean value)
	{
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);

		Editor editor = pref.edit();
		editor.putBoolean(key, value);		
		editor.commit();
	}
	
	public static void setPreferences(Context context, String key, int value)
	{
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);

		Editor editor = pref.edit();
		editor.putInt(key, value);		
		editor.commit();
	}

	/**
	 * Gives "" both when the key is missing and when it holds a non-string value.
	 */
	public static String getPreferences(Context context, String key)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
		
		String result = "";
		try {
			result = prefs.getString(key, "");
		} catch (Exception e) {
		}
		return result;
	}
	
	/**
	 * defVal is reassigned only on success, so a type mismatch returns the caller's default.
	 */
	public static String getPreferences(Context context, String key, String defVal)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
		try {
			defVal = prefs.getString(key, defVal);
		} catch (Exception e) {
		}
		return defVal;
	}
	
	/**
	 * Despite the name, the value is stored as a String; callers parse it themselves.
	 */
	public static void setPreferencesLong(Context context, String key, String value)
	{
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);

		Editor editor = pref.edit();
		editor.putString(key, value);		
		editor.commit();
	}
	
	public static String getPreferencesLong(Context context, String key)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
		
		String result = "";
		try {
			result = prefs.getString(key, "");
		} catch (Exception e) {
		}
		return result;
	}

	public static boolean getPreferencesBoolean(Context context, String key)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);

		boolean result = false;
		try {
			result = prefs.getBoolean(key, false);
		} catch (Exception e) {
		}
		return result;
	}
	
	public static int getPreferencesInt(Context context, String key, int reVal)
	{
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
		// This -1 is returned only when getInt throws. For example, a key saved as the string "5"
		// makes getInt throw, so the result is -1, not reVal.
		int rtVal = -1;
		try {
			rtVal = pref.getInt(key, reVal);
		} catch (Exception e) {
		}
		return rtVal;
	}
	
	public static boolean getPreferencesBoolean(Context context, String key, boolean reVal)
	{
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
		// As with the int getter, a key holding a non-boolean yields false here, not reVal.
		boolean rtVal = false;
		try {
			rtVal = pref.getBoolean(key, reVal);
		} catch (Exception e) {
		}
		return rtVal;
	}
	
	public static void removePreferences(Context context, String key)
	{
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
		try {
			pref.edit().remove(key).commit();
		} catch (Exception e) {
		}
	}
}
