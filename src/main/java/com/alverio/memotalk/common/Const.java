/*
 * Shared constants: folder names for each kind of stored content, integer codes for the kind of a
 * memo, and one image width. DBManager compares these codes with a memo's type to choose how to
 * store it.
 */
package com.alverio.memotalk.common;

public class Const {
	
	public static final String CONST_CONTENTS_FOLDER_PHOTO 		= "photo";
	public static final String CONST_CONTENTS_FOLDER_PAINT 		= "paint";
	public static final String CONST_CONTENTS_FOLDER_MOVIE 		= "movie";
	public static final String CONST_CONTENTS_FOLDER_RECORD		= "record";
	public static final String CONST_CONTENTS_FOLDER_LOCATION	= "location";
	public static final String CONST_CONTENTS_FOLDER_TEMP		= "temp";
	public static final String CONST_CONTENTS_FOLDER_WEB_CAPTURE= "capture";

	/**
	 * Text must stay 0: DBManager's SQL also writes the text type as the literal 0, in "memotp =
	 * 0" and "memotp !=0", so changing this value would split the Java checks from those queries.
	 */
	public static final int CONST_CONTENTS_TEXT 		= 0;
	public static final int CONST_CONTENTS_PHOTO 		= 1;
	public static final int CONST_CONTENTS_MOVIE 		= 2;
	public static final int CONST_CONTENTS_RECORD		= 4;
	public static final int CONST_CONTENTS_PAINT 		= 5;
	public static final int CONST_CONTENTS_LOCATION 	= 6;
	public static final int CONST_CONTENTS_WEB_CAPTURE 	= 7;
	
	/**
	 * The width in pixels that the drawing screen scales its picture and its saved drawing to.
	 */
	public static final int CONST_CONTENTS_IMAGE_MAX_SIZE_VALUE = 1200;

}
