/*
 * SQLite storage for memos. Groups live in memogroup, each group's ordered and typed items live in
 * memo, and chat-style messages live in memotalk, linked to a memo by memoid. One writable handle
 * is opened in the constructor, and every method runs its SQL on it directly. A group's
 * searchcontent holds the newline-joined text of its text memos. Inserting, updating or removing a
 * memo rebuilds it, and the count and list queries search it with a lower-cased LIKE. Deletes
 * cascade by hand: messages first, then memos, then the group.
 */
package com.alverio.memotalk.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alverio.memotalk.model.MemoEntity;
import com.alverio.memotalk.model.MemoGroupEntity;
import com.alverio.memotalk.model.MemoMessageEntity;

import java.util.ArrayList;

public class DBManager {

	public static final int dbVersion = 2;
	private static final String dbName = "memotalk.db";
	public static final String memoGroupTableName = "memogroup";
	public static final String memoTableName = "memo";
	public static final String memoTalkTableName = "memotalk";
	
	private OpenHelper opener;
	private SQLiteDatabase db;
	private Context context;

	
	
	public DBManager(Context context) {
		
		this.context = context;
		// The factory argument is null here, and OpenHelper ignores it anyway.
		opener = new OpenHelper(context, dbName, null, dbVersion);
		
		// The first call on a new device runs onCreate to build the three tables before any query.
		db = opener.getWritableDatabase();
	}

	
	
	/**
	 * Returns the SQLite rowid, or -1 if the insert fails. The generated memogroupid is not set on
	 * the entity here; insertMemoTable reads it back.
	 */
	public long insertMemoGroupTable(MemoGroupEntity memoGroup) {
		
		ContentValues values = new ContentValues();
		values.put("searchcontent", memoGroup.getSearchContent());
		values.put("hideyn", memoGroup.getHideYn());
		values.put("regdt", memoGroup.getRegDt());
		values.put("upddt", memoGroup.getUpdDt());
		
		return db.insert(memoGroupTableName, null, values);
	}
	
	public void updateMemoGroupContent(MemoGroupEntity memoGroup) {

		// The id is joined into the SQL text, while the content and date are bound as arguments.
		String sql = "update " + memoGroupTableName + " set searchcontent = ?, upddt = ? where memogroupid = "+ memoGroup.getMemoGroupId() + ";";
		db.execSQL(sql, new Object[] { memoGroup.getSearchContent(), memoGroup.getUpdDt() });
	}
	public void updateMemoGroupHide(int memoGroupId, String hideYN) {

		String sql = "update " + memoGroupTableName + " set hideyn = ? where memogroupid = "+ memoGroupId + ";";
		db.execSQL(sql, new Object[] { hideYN });
	}
	
	/**
	 * Saves one memo and, when needed, first creates or refreshes its group. The group id and the
	 * new memo id are written back into the caller's two entities. The return value is the memo's
	 * rowid.
	 */
	public long insertMemoTable(MemoGroupEntity memoGroup, MemoEntity memo) {

		String nowDate = CommonUtillity.getCurrentTime("yyyy-MM-dd HH:mm:ss");

		// Id 가 -1 일 경우 그룹 테이블에 데이타 없으므로 insert
		if (memoGroup.getMemoGroupId() == -1) {

			// A new group takes this memo's content as its search text, whatever the memo's type.
			memoGroup.setHideYn("N");
			memoGroup.setSearchContent(memo.getContent());
			memoGroup.setRegDt(nowDate);
			memoGroup.setUpdDt(nowDate);
			long rowId = insertMemoGroupTable(memoGroup);

			// Reads the generated id back by rowid and stores it in the entity, so the memo row
			// below and the caller both use it.
			int id = selectIntValueToRowId(memoGroupTableName, "memogroupid", rowId);
			memoGroup.setMemoGroupId(id);

		} else { // 그룹 데이타 있을경우 그룹 컨텐츠 업데이트

			// Only a text memo changes an existing group's search text. The merge is read before
			// the new row is inserted, so the new content is appended once. Example: existing text
			// memos "a" and "b" merge to "a\nb", and adding "c" gives "a\nb\nc".
			if (memo.getMemoTp() == Const.CONST_CONTENTS_TEXT) {
				String memoContent = selectMemoMergeContent(memoGroup.getMemoGroupId());
				if (memoContent.length() > 0 ) {
					memoGroup.setSearchContent(memoContent+"\n"+memo.getContent());
				}
				else {
					memoGroup.setSearchContent(memo.getContent());
				}
				memoGroup.setUpdDt(nowDate);
				updateMemoGroupContent(memoGroup);
			}
		}

		ContentValues values = new ContentValues();
		values.put("memogroupid", memoGroup.getMemoGroupId());
		values.put("memotp", memo.getMemoTp());
		values.put("memoorder", memo.getMemoOrder());
		values.put("content", memo.getContent());
		values.put("filepath", memo.getFilePath());
		values.put("filename", memo.getFileName());
		values.put("etc1", memo.getEtc1());
		values.put("etc2", memo.getEtc2());
		values.put("etc3", memo.getEtc3());
		// Both dates come from the clock here; any dates already on the entity are ignored.
		values.put("regdt", nowDate);
		values.put("upddt", nowDate);

		long rowId = db.insert(memoTableName, null, values);

		int id = selectIntValueToRowId(memoTableName, "memoid", rowId);
		memo.setMemoId(id);

		return rowId;
	}
	
	/**
	 * A text memo updates its content and then rebuilds the group text. A location memo updates
	 * its file fields and etc1. Any other type changes nothing.
	 */
	public void updateMemoTable(MemoGroupEntity memoGroup, MemoEntity memo) {

		String nowDate = CommonUtillity.getCurrentTime("yyyy-MM-dd HH:mm:ss");
		
		if (memo.getMemoTp() == Const.CONST_CONTENTS_TEXT) {
			String sql = "update " + memoTableName + " set content = ?, upddt = ? where memoid = "+ memo.getMemoId() + ";";
			db.execSQL(sql, new Object[] { memo.getContent(), nowDate });
			// The merge runs after the update so that it already includes the new content.
			String memoContent = selectMemoMergeContent(memoGroup.getMemoGroupId());
			memoGroup.setSearchContent(memoContent);
			memoGroup.setUpdDt(nowDate);
			updateMemoGroupContent(memoGroup);
		} 
		else if (memo.getMemoTp() == Const.CONST_CONTENTS_LOCATION) {
			String sql = "update " + memoTableName + " set filepath = ?, filename = ?, etc1 = ?, upddt = ? where memoid = "+ memo.getMemoId() + ";";
			db.execSQL(sql, new Object[] { memo.getFilePath(), memo.getFileName(), memo.getEtc1(), nowDate });
		}
	}
	
	public long insertMemoTalkTable(MemoMessageEntity memoMessage) {

		String nowDate = CommonUtillity.getCurrentTime("yyyy-MM-dd HH:mm:ss");
		
		ContentValues values = new ContentValues();
		// The enum's ordinal is stored, and selectMemoTalkDataList turns it back into the enum
		// through values(). Reordering the enum's constants would change the meaning of rows
		// already stored.
		values.put("memotalktp", memoMessage.getUser().ordinal());
		values.put("memotalktext", memoMessage.getContent());
		values.put("memoid", memoMessage.getMemoId());
		values.put("regdt", nowDate);
		values.put("upddt", nowDate);

		return db.insert(memoTalkTableName, null, values);
	}
	
	/**
	 * Returns -1 when no row has that rowid, for example after a failed insert.
	 */
	public int selectIntValueToRowId(String tableName, String columName, long rowId)
	{
		String sql = "select "+columName+" from " + tableName + " where rowid = "+rowId+";";
		
		Cursor result = db.rawQuery(sql, null);
		int returnValue = -1;
		
		if(result.moveToFirst())
		{
			returnValue = result.getInt(0);
		}
		result.close();
		
		return returnValue;
	}

	/**
	 * Returns null when the id is absent. The indexes 0–4 follow the column order in onCreate.
	 */
	public MemoGroupEntity selectMemoGroupData(int memoGroupId)
	{
		String sql = "select * from " + memoGroupTableName + " where memogroupid = "+ memoGroupId + ";";

		MemoGroupEntity memoGroupEntity = null;
		Cursor result = db.rawQuery(sql, null);

		if (result.moveToFirst()) {
			memoGroupEntity = new MemoGroupEntity();
			memoGroupEntity.setMemoGroupId(result.getInt(0));
			memoGroupEntity.setSearchContent(result.getString(1));
			memoGroupEntity.setHideYn(result.getString(2));
			memoGroupEntity.setRegDt(result.getString(3));
			memoGroupEntity.setUpdDt(result.getString(4));
		}

		result.close();
		return memoGroupEntity;
	}
	
	/**
	 * An empty filterWord means no filter, and a null one fails at toLowerCase. In secret mode,
	 * only groups whose hideyn is 'N' are counted.
	 */
	public int selectMemGroupLikeCount(String filterWord, boolean isSecretMode) {

		String sql = "";
		String[] args = null;

		if (isSecretMode) {
			
			if ("".equals(filterWord)) {
				sql = "select count(*) from "+ memoGroupTableName + " where hideyn ='N';";
			} 
			else {
				sql = "select count(*) from "+ memoGroupTableName + " where hideyn ='N' and lower(searchcontent) LIKE ?;";
				args = new String[] { "%" + filterWord.toLowerCase() + "%" };
			}
		} 
		else {
			if ("".equals(filterWord)) {
				sql = "select count(*) from " + memoGroupTableName + ";";
			} 
			else {
				sql = "select count(*) from " + memoGroupTableName+ " where lower(searchcontent) LIKE ?;";
				args = new String[] { "%" + filterWord.toLowerCase() + "%" };
			}
		}

		Cursor result = db.rawQuery(sql, args);
		// count(*) always yields exactly one row, so reading it needs no check.
		result.moveToFirst();

		int count = result.getInt(0);
		result.close();
		return count;
	}

	/**
	 * orderBy 0 sorts by regdt descending, 1 by upddt descending, 2 by searchcontent ascending and
	 * 3 by searchcontent descending; any other value falls back to regdt.
	 */
	public ArrayList<MemoGroupEntity> selectMemGroupLikeDataList(String filterWord, int page,int pageRowCount, int orderBy, boolean isSecretMode) {

		String sql = "";
		String orderby = "";
		String[] args = null;

		// 년, 등록일순
		if (orderBy == 0) {
			orderby = " order by regdt desc ";
		} 
		// 년, 수정일순
		else if (orderBy == 1) {
			orderby = " order by upddt desc ";
		}
		// 오, 가나다순
		else if (orderBy == 2) {
			orderby = " order by searchcontent asc ";
		} 
		// 내, 가나다순
		else if (orderBy == 3) {
			orderby = " order by searchcontent desc ";
		} 
		else {
			orderby = " order by regdt desc ";
		}
		// A page size above 0 reads that page only, counted from 0; 0 reads every group.
		if (pageRowCount > 0) {
			orderby += " LIMIT ? OFFSET ? ";
		}

		if (isSecretMode) {

			if ("".equals(filterWord))
				sql = "select * from "+ memoGroupTableName + " where hideyn ='N' "+ orderby + ";";
			else {
				sql = "select * from "+ memoGroupTableName+ " where hideyn ='N' and lower(searchcontent) LIKE ? " + orderby + ";";
				args = new String[] { "%" + filterWord.toLowerCase() + "%" };
			}
		} 
		else {
			if ("".equals(filterWord))
				sql = "select * from " + memoGroupTableName + orderby + ";";
			else {
				sql = "select * from " + memoGroupTableName+ " where lower(searchcontent) LIKE ? " + orderby + ";";
				args = new String[] { "%" + filterWord.toLowerCase() + "%" };
			}
		}
		if (pageRowCount > 0) {
			String limit = String.valueOf(pageRowCount);
			// Example: page 2 with pageRowCount 20 gives LIMIT 20 OFFSET 40, which is rows 41–60.
			String offset = String.valueOf(page * pageRowCount);
			// Arguments must follow the order of the placeholders: the LIKE pattern first, if
			// present, then limit, then offset.
			args = (args == null) ? new String[] { limit, offset } : new String[] { args[0], limit, offset };
		}

		Cursor results = db.rawQuery(sql, args);
		ArrayList<MemoGroupEntity> memoGroupEntityList = new ArrayList<MemoGroupEntity>();

		// On an empty result, isAfterLast is already true, so the loop is skipped and an empty
		// list is returned.
		results.moveToFirst();

		while (!results.isAfterLast()) {
			MemoGroupEntity memoGroup = new MemoGroupEntity();
			memoGroup.setMemoGroupId(results.getInt(0));
			memoGroup.setSearchContent(results.getString(1));
			memoGroup.setHideYn(results.getString(2));
			memoGroup.setRegDt(results.getString(3));
			memoGroup.setUpdDt(results.getString(4));
			memoGroupEntityList.add(memoGroup);

			results.moveToNext();
		}

		results.close();
		return memoGroupEntityList;
	}

	public ArrayList<MemoEntity> selectMemoDataList(int memogroupid) {

		// Ordered by memoorder, the same order selectMemoMergeContent uses to build the group
		// text.
		String sql = "select * from " + memoTableName + " where memogroupid = "+ memogroupid+" order by memoorder;";

		Cursor results = db.rawQuery(sql, null);
		ArrayList<MemoEntity> memoEntityList = new ArrayList<MemoEntity>();
		results.moveToFirst();

		while (!results.isAfterLast()) {
			MemoEntity memo = new MemoEntity();
			memo.setMemoId(results.getInt(0));
			memo.setMemoGroupId(results.getInt(1));
			memo.setMemoTp(results.getInt(2));
			memo.setMemoOrder(results.getInt(3));
			memo.setContent(results.getString(4));
			memo.setFilePath(results.getString(5));
			memo.setFileName(results.getString(6));
			memo.setEtc1(results.getString(7));
			memo.setEtc2(results.getString(8));
			memo.setEtc3(results.getString(9));
			memo.setRegDt(results.getString(10));
			memo.setUpdDt(results.getString(11));
			memoEntityList.add(memo);

			results.moveToNext();
		}

		results.close();
		return memoEntityList;
	}
	
	/**
	 * Returns null when no memo has that id. Indexes 0–11 follow the memo table's column order.
	 */
	public MemoEntity selectMemoData(int memoId)
	{
		String sql = "select * from " + memoTableName + " where memoid = "+ memoId+";";

		MemoEntity memo = null;
		Cursor result = db.rawQuery(sql, null);
		if (result.moveToFirst()) {

			memo = new MemoEntity();
			memo.setMemoId(result.getInt(0));
			memo.setMemoGroupId(result.getInt(1));
			memo.setMemoTp(result.getInt(2));
			memo.setMemoOrder(result.getInt(3));
			memo.setContent(result.getString(4));
			memo.setFilePath(result.getString(5));
			memo.setFileName(result.getString(6));
			memo.setEtc1(result.getString(7));
			memo.setEtc2(result.getString(8));
			memo.setEtc3(result.getString(9));
			memo.setRegDt(result.getString(10));
			memo.setUpdDt(result.getString(11));
		}

		result.close();
		
		return memo;
	}

	public MemoEntity selectMemoBaseStandardData(int memogroupid) {

		// Picks the lowest-ordered memo that is not text (type 0). Returns null when the group
		// holds only text memos.
		String sql = "select * from " + memoTableName + " where memogroupid = "	+ memogroupid + " and memotp !=0 order by memoorder LIMIT 1;";

		MemoEntity memo = null;
		Cursor result = db.rawQuery(sql, null);
		if (result.moveToFirst()) {

			memo = new MemoEntity();
			memo.setMemoId(result.getInt(0));
			memo.setMemoGroupId(result.getInt(1));
			memo.setMemoTp(result.getInt(2));
			memo.setMemoOrder(result.getInt(3));
			memo.setContent(result.getString(4));
			memo.setFilePath(result.getString(5));
			memo.setFileName(result.getString(6));
			memo.setEtc1(result.getString(7));
			memo.setEtc2(result.getString(8));
			memo.setEtc3(result.getString(9));
			memo.setRegDt(result.getString(10));
			memo.setUpdDt(result.getString(11));
		}

		result.close();
		return memo;
	}

	public ArrayList<MemoMessageEntity> selectMemoTalkDataList() {

		// Returns every message for every memo. The regdt strings use a "yyyy-MM-dd HH:mm:ss"
		// layout, so sorting them as text gives time order.
		String sql = "select * from " + memoTalkTableName + " order by regdt;";

		Cursor results = db.rawQuery(sql, null);
		ArrayList<MemoMessageEntity> memoMessageList = new ArrayList<MemoMessageEntity>();
		results.moveToFirst();

		while (!results.isAfterLast()) {

			MemoMessageEntity memoMessage = new MemoMessageEntity();
			memoMessage.setMemoTalkId(results.getInt(0));
			memoMessage.setUser(MemoMessageEntity.userEnum.values()[results.getInt(1)]);
			memoMessage.setContent(results.getString(2));
			memoMessage.setMemoId(results.getInt(3));
			memoMessage.setRegDt(results.getString(4));
			memoMessage.setUpdDt(results.getString(5));
			memoMessageList.add(memoMessage);
			
			results.moveToNext();
		}

		results.close();
		return memoMessageList;
	}

	/**
	 * Joins the content of the group's text memos in memoorder with "\n" and no trailing newline.
	 * Example: "x" then "y" gives "x\ny", and no text memos give "".
	 */
	public String selectMemoMergeContent(int memoGroupId)
	{
		// 메모 콘텐츠 타입이 text 인 것만 타이틀로 사용한다.
		String sql = "select content from " + memoTableName + " where memogroupid = " + memoGroupId+ " and memotp = 0" + " order by memoorder;";
		Cursor results = db.rawQuery(sql, null);
		
		StringBuilder sbContent = new StringBuilder();
		
		results.moveToFirst();
		while (!results.isAfterLast()) {
			if (sbContent.length() > 0) sbContent.append("\n" + results.getString(0));
			else 						sbContent.append(results.getString(0));
			results.moveToNext();
		}
		results.close();

		return sbContent.toString();
	}
	
	public void removeMemoGroupData(int memoGroupId)
	{
		// Messages go first because their subquery finds memo ids through the memo rows, which the
		// next statement deletes.
		String sql = "delete from " + memoTalkTableName	+ " where memoid in ( select memoid from " + memoTableName + " where memoGroupId = " + memoGroupId + ");";
		db.execSQL(sql);
		sql = "delete from " + memoTableName + " where memogroupid = "	+ memoGroupId + ";";
		db.execSQL(sql);
		sql = "delete from " + memoGroupTableName + " where memogroupid = "	+ memoGroupId + ";";
		db.execSQL(sql);
	}

	public void removeMemoData(int memoId, boolean isMemoGroupUpdate) {

		// Reads how many memos share this memo's group, and that group's id, before anything is
		// deleted.
		String sql = "select count(*), max(memogroupid) from " + memoTableName+ " where memogroupid in ( select memogroupid from " + memoTableName + " where memoid = "+ memoId + ");";

		Cursor result = db.rawQuery(sql, null);
		result.moveToFirst();

		int memoCount = result.getInt(0);
		int memoGroupId = result.getInt(1);
		result.close();

		sql = "delete from " + memoTalkTableName + " where memoid = " + memoId+ ";";
		db.execSQL(sql);
		sql = "delete from " + memoTableName + " where memoid = " + memoId	+ ";";
		db.execSQL(sql);

		// 해당 메모가 응용 메모에 마지막이면 그룹 메모 자체를 삭제한다.
		if (memoCount <= 1) {

			// A count of 1 means the deleted memo was the group's only one, so the now-empty group
			// row goes too.
			sql = "delete from " + memoGroupTableName + " where memogroupid = "+ memoGroupId + ";";
			db.execSQL(sql);
		}
		// 해당 메모가 응용 메모에 마지막이 아니면 그룹 메모 컨텐츠를 업데이트 한다.
		else {
			if (isMemoGroupUpdate) {

				String memoContent = selectMemoMergeContent(memoGroupId);
				// If no text memo remains, the merge is "" and the group row is left as it was.
				if (memoContent.length() > 0) {

					String nowDate = CommonUtillity.getCurrentTime("yyyy-MM-dd HH:mm:ss");
					
					MemoGroupEntity memoGroup = new MemoGroupEntity();
					memoGroup.setMemoGroupId(memoGroupId);
					memoGroup.setSearchContent(memoContent);
					memoGroup.setUpdDt(nowDate);
					updateMemoGroupContent(memoGroup);
				}
			}
		}
	}
	
	/**
	 * Deletes every message of every memo.
	 */
	public void removeAllMemoTalkData()
	{
		String sql = "delete from " + memoTalkTableName + ";";
		db.execSQL(sql);
	}
	
	public void removeMemoTalkData(int memoTalkId)
	{
		String sql = "delete from " + memoTalkTableName + " where memotalkid = " + memoTalkId+ ";";
		db.execSQL(sql);
	}
	

	/**
	 * Creates the schema on first open. Column order in the create statements fixes the getInt and
	 * getString indexes that the select methods use.
	 */
	private class OpenHelper extends SQLiteOpenHelper {
		
		public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, null, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// hideyn defaults to 'N'. The insert above also sets it explicitly on new groups.
			String createSql1 = "create table memogroup (memogroupid integer primary key autoincrement, searchcontent text, hideyn text DEFAULT 'N', regdt text, upddt text);";
			String createSql2 = "create table memo (memoid integer primary key autoincrement, memogroupid integer, memotp integer, memoorder integer, content text, filepath text, filename text, etc1 text, etc2 text, etc3 text, regdt text, upddt text);";
			String createSql3 = "create table memotalk (memotalkid integer primary key autoincrement, memotalktp integer, memotalktext text, memoid integer, regdt text, upddt text);";
			db.execSQL(createSql1);
			db.execSQL(createSql2);
			db.execSQL(createSql3);

		}

		/**
		 * When dbVersion is higher than the stored version, this runs and makes no schema change;
		 * the new version number is still recorded.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

	}
}
