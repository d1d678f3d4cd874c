/*
 * Keeps a location-recording app's local data in one SQLite database at schema version 14:
 * recorded points, checksummed encrypted blocks, a track log of locations, a single-row game info
 * record, account settings and named message texts. onCreate builds all six tables on a fresh
 * install, and onUpgrade brings older schemas forward step by step. Track and point rows carry a
 * savedOnServer flag that is 0 on insert and set to 1 after upload. loadUnsentTrack returns a page
 * of unsent track rows plus a where clause that markTrackSavedWhere accepts to flag exactly that
 * page. Point and track methods are synchronized on the helper; account and game-info methods are
 * not.
 */
package su.peldelia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.util.Log;

import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FixPointDbHelper extends SQLiteOpenHelper
{
	/**
	 * Projection used by loadAllPoints, which looks up each index by name, so the order here does
	 * not matter. Upgrade step 8 creates the column as bumperImagefileName, but SQLite column
	 * names are case-insensitive, so bumperImageFileName still matches it.
	 */
	final static String []pointColumns =
		{ "info", "name", "time", "deltaPosition", "lat", "lon", "accuracy", "savedOnServer",
		  "imageSavedOnServer", "needBumperPhoto", "recognitionMethod", "id", "bumperImageFileName",
		  "bumperPhotoType" };
	/**
	 * Holds a single column, and both getPersonalResults and savePersonalResults address it as
	 * element 0.
	 */
	final static private String []gameInfoColumns =
		{ "personalResults" }; 
	final private String gameStopTimeColumn = "gameStopTime";
	final private String gameStateColumn = "gameState";
	private final static String []trackLogColumns =
		{ "id", "lat", "lon", "time" };
	private final static String []pointSummaryColumns =
		{ "id", "name", "bumperImageFileName" };

	/**
	 * One page of unsent track rows: JSON points to send, the id of the last row read, and the SQL
	 * condition covering the ids of those rows.
	 */
	static class TrackBatch
	{
		public JSONArray points = new JSONArray();
		/**
		 * Passing this back as startingId makes the next loadUnsentTrack call read only rows with
		 * larger ids.
		 */
		public long lastId;
		/**
		 * A where clause such as "id IN (7,8,9)", meant to be passed to markTrackSavedWhere once
		 * the batch has been uploaded.
		 */
		public String idList;
	}

	public FixPointDbHelper(Context context)
	{
		// Android compares this version with the stored one and calls onUpgrade when the stored
		// one is lower, so any schema change must raise it.
		super(context, "FixPointDB", null, 14);
	}
	private void createPointsTable(SQLiteDatabase db)
	{
		db.execSQL("create table points (" +
				"id integer primary key autoincrement," +
				"info text," +
				"name text," +
				"time integer," +
				"deltaPosition real," +
				"lat real," + 
				"lon real," + 
				"accuracy real," +
				"savedOnServer integer," +
				"recognitionMethod integer," +
				"imageSavedOnServer integer," +
				"needBumperPhoto integer," +
				"bumperPhotoType integer," +
				"bumperImageFileName string" +
				");");
		
	}

	private void createEncryptedTable(SQLiteDatabase db)
	{
		db.execSQL("create table encripted (" +
				"id integer primary key autoincrement," +
				"info text," +
				"crc32 integer" +
				");");		
	}

	private void createTrackLogTable(SQLiteDatabase db)
	{
		db.execSQL("create table trackLog (" +
				"id integer primary key autoincrement," +
				"lat real," +
				"lon real," +
				"time integer," +
				"savedOnServer integer" +
				");");
	}

	private void createGameInfoTable(SQLiteDatabase db)
	{
		db.execSQL("create table gameInfo (" +
				"personalResults string," +
				"gameStopTime integer," +
				"gameState integer" + 
				");");
	}

	private void createAccountDataTable(SQLiteDatabase db)
	{
		db.execSQL("create table accountData (" +
				"id integer primary key autoincrement," +
				"enabled integer," +
				"crewID integer," +
				"accountName text," +
				"accountPassword text," +
				"gameInternalServerName text," +
				"gameExternalServerName text," +
				"gameName text," +
				"playerCategory text," +
				"gameInfo text," +
				"startTime integer," +
				"finishTime integer" +
				");");
	}

	private void createMessagesTable(SQLiteDatabase db)
	{
		db.execSQL("create table messagesText (" +
				"id integer primary key autoincrement," +
				"name text UNIQUE," +
				"messageText text" + 
				");");
	}

	/**
	 * Not synchronized itself; its only caller here, markPointSaved, holds the helper lock.
	 */
	private void markRowSaved(String table, Long idInTable)
	{
		SQLiteDatabase db = getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("savedOnServer", 1);
		db.update(table, cv, "id = ?",
				new String[] { Long.toString(idInTable) } );
	}

	/**
	 * Creates the newest schema directly, so these tables must match what onUpgrade produces from
	 * any older version.
	 */
	@Override
	synchronized public void onCreate(SQLiteDatabase db)
	{
		createPointsTable(db);
		createEncryptedTable(db);
		createTrackLogTable(db);
		createGameInfoTable(db);
		createAccountDataTable(db);
		createMessagesTable(db);
	}

	// Called inside android transaction
	@Override
	synchronized public void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion)
	{
		// The guards are cumulative: a database at version 11 runs steps 12, 13 and 14 in that
		// order. Points that existed before version 2 are treated as already uploaded.
		if(oldVersion < 2) {
			db.execSQL("alter table points add column savedOnServer integer;");
			db.execSQL("update points set savedOnServer = 1;");
		}

		if(oldVersion < 3) {
			db.execSQL("alter table points add column lat real;");
			db.execSQL("alter table points add column lon real;");
			db.execSQL("alter table points add column accuracy real;");
			// Rows older than version 3 get coordinates 0,0 with an accuracy of 1000.0 as
			// placeholders.
			db.execSQL("update points set lat = 0, lon = 0, accuracy = 1000.0;");
		}

		if(oldVersion < 4) {
			db.execSQL("alter table points add column info text;");
			db.execSQL("update points set info = '';");
		}
		
		if(oldVersion < 5) {
			createEncryptedTable(db);
		}

		if(oldVersion < 6) {
			createTrackLogTable(db);
		}

		if(oldVersion < 7) {
			db.execSQL("alter table points add column imageSavedOnServer integer;");
			db.execSQL("update points set imageSavedOnServer = 0;");
		}

		if(oldVersion < 8) {
			// There is no backfill, so existing rows keep a null file name, which loadAllPoints
			// passes on as null.
			db.execSQL("alter table points add column bumperImagefileName text;");
		}

		if(oldVersion < 9) {
			db.execSQL("alter table points add column recognitionMethod integer;");
			db.execSQL("update points set recognitionMethod = 0;");
		}

		if(oldVersion < 10) {
			db.execSQL("alter table points add column needBumperPhoto integer;");
			db.execSQL("update points set needBumperPhoto = 0;");
		}

		if(oldVersion < 11) {
			// in this version we master bumper photos with types
			db.execSQL("alter table points add column bumperPhotoType integer;");
			db.execSQL("update points set bumperPhotoType = -1;");
		}

		if(oldVersion < 12) {
			// in this version of DB we add personal points results storing
			db.execSQL("create table gameInfo (" +
					"personalResults string" +
					");");
		}

		if(oldVersion < 13) {
			db.execSQL("alter table gameInfo add column gameStopTime integer;");
			db.execSQL("alter table gameInfo add column gameState integer;");
			// These updates change only rows that already exist; nothing is inserted into an empty
			// gameInfo.
			db.execSQL("update gameInfo set gameStopTime = 0;");
			db.execSQL("update gameInfo set gameState = 0;");
			
			createAccountDataTable(db);
		}

		if(oldVersion < 14) {
			createMessagesTable(db);
		}
	}
	
	
	/**
	 * The where string is placed into the SQL without parameters, normally TrackBatch.idList. A
	 * null argument flags every track row.
	 */
	public synchronized void markTrackSavedWhere(String where)
	{
		SQLiteDatabase db = getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("savedOnServer", 1);
		db.update("trackLog", cv, where, null);
	}

	public synchronized void markPointSaved(Long idPoint)
	{
		markRowSaved("points", idPoint);
	}

	public synchronized void markAllUnsaved()
	{
		SQLiteDatabase db = getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("savedOnServer", 0);
		db.update("trackLog", cv, null, null);

		// The same ContentValues is reused, so points get both savedOnServer and
		// imageSavedOnServer reset to 0, while trackLog gets only savedOnServer.
		cv.put("imageSavedOnServer", 0);
		db.update("points", cv, null, null);
	}

	public synchronized long getUnsavedPointCount()
	{
		// Counts only rows whose flag equals 0, so a row whose flag is null is not counted.
		return DatabaseUtils.queryNumEntries(getReadableDatabase(), "points", "savedOnServer = 0");
	}

	public synchronized long getUnsavedTrackCount()
	{
		return DatabaseUtils.queryNumEntries(getReadableDatabase(), "trackLog", "savedOnServer = 0");
	}

	public synchronized long insertTrackLocation(Location loc)
	{
		SQLiteDatabase db = getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("lat", loc.getLatitude());
		cv.put("lon", loc.getLongitude());
		cv.put("time", loc.getTime());
		cv.put("savedOnServer", 0);

		// Returns the new row id, or -1 if the insert fails.
		return db.insert("trackLog", null, cv);
	}

	public synchronized TrackBatch loadUnsentTrack(long startingId)
	{
		final StringBuilder idList = new StringBuilder();
		final String nextElBegin = ",";
		final String lastElEnd = ")";

		final SQLiteDatabase db = getReadableDatabase();
		// Page size: each call returns at most 64 rows.
		final String extractLimit = "64";
		String []whereArgs = {Long.toString(startingId)};

		// There is no orderBy, so rows come back in whatever order SQLite chooses, and lastId is
		// the id of the last row read.
		Cursor c = db.query("trackLog", trackLogColumns,
				"savedOnServer = 0 AND id > ?", whereArgs,
				null, null,
				null, extractLimit);
		
		TrackBatch batch = null;

		final int idIdx = c.getColumnIndex("id");
		final int latIdx = c.getColumnIndex("lat");
		final int lonIdx = c.getColumnIndex("lon");
		final int timeIdx = c.getColumnIndex("time");
		
		c.moveToFirst();
		// If no unsent row exists, batch stays null and null is returned.
		if(!c.isAfterLast()) {
			batch = new TrackBatch();

			// builds "id IN (a,b,...)" for marking the batch as saved later
			String columnEnd = "id IN (";
			// The separator is appended before the end check. For rows 7 and 8 the string grows as
			// "id IN (" then "7", then "," then "8", then ")", and then the loop stops.
			while(true) {
				idList.append(columnEnd);
				if(c.isAfterLast()) {
					break;
				}
				try {
					JSONObject point = new JSONObject();
					long curId = c.getLong(idIdx);
					point.put("localId", curId);
					point.put("lat", c.getDouble(latIdx));
					point.put("lon", c.getDouble(lonIdx));
					point.put("time", c.getLong(timeIdx));
					batch.points.put(point);
					idList.append(curId);
				} catch(JSONException e) {
					e.printStackTrace();
				}
				// lastId advances even when building the JSON object failed, so the next page
				// still starts after this row.
				batch.lastId = c.getLong(idIdx);
				c.moveToNext();
				if(c.isAfterLast()) {
					columnEnd = lastElEnd;
				} else {
					columnEnd = nextElBegin;
				}
			}
		}
		c.close();
		if(batch != null) {
			batch.idList = idList.toString();
		}
		return batch;
	}
	
	public long getTrackCount()
	{
		return DatabaseUtils.queryNumEntries(getReadableDatabase(), "trackLog");
	}

	public long getSavedTrackCount()
	{
		SQLiteDatabase db = getReadableDatabase();
		// Any positive flag counts as saved, while getUnsavedTrackCount matches only 0.
		String SCount = "SELECT COUNT(*) FROM trackLog WHERE savedOnServer > 0";
		return DatabaseUtils.longForQuery(db, SCount, null);
	}

	public synchronized long insertEncryptedRecord(FixPointApplication.ChecksummedBlock messageEntry)
	{
		SQLiteDatabase db = getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("info", messageEntry.data);
		cv.put("crc32", messageEntry.checksum);
		return db.insert("encripted", null, cv);
	}
	
	/**
	 * The database is written only when the value changes. The return value tells the caller
	 * whether anything was updated, and point.imageStatus is changed in memory as well.
	 */
	public synchronized boolean setPointImageSaved(FixPointApplication.SavedPoint point, int success)
	{
		// Example: if imageStatus is already 2 and success is 2, nothing is written and false is
		// returned.
		boolean ret = point.imageStatus != success;
		if(ret) {
			point.imageStatus = success;
			
			SQLiteDatabase db = getWritableDatabase();
			
			ContentValues cv = new ContentValues();
			cv.put("imageSavedOnServer", success);
			db.update("points", cv, "id = ?", new String[] {Long.toString(point.id)});
		}
		return ret;
	}

	public synchronized void loadAllPoints(FixPointApplication.PointStore ret)
	{
		SQLiteDatabase db = getReadableDatabase();
		// Reads every point, saved or not; rows are appended to the store's existing list.
		Cursor c = db.query("points", pointColumns, null, null, null, null, null);

		final int infoIdx = c.getColumnIndex("info");
		final int nameIdx = c.getColumnIndex("name");
		final int timeIdx = c.getColumnIndex("time");
		final int deltaIdx = c.getColumnIndex("deltaPosition");
		final int latIdx = c.getColumnIndex("lat");
		final int lonIdx = c.getColumnIndex("lon");
		final int accuracyIdx = c.getColumnIndex("accuracy");
		final int saveIdx = c.getColumnIndex("savedOnServer");
		final int saveImageIdx = c.getColumnIndex("imageSavedOnServer");
		final int needBumperPhotoIdx = c.getColumnIndex("needBumperPhoto");
		final int recognitionIdx = c.getColumnIndex("recognitionMethod");
		final int bumperPhotoIdx = c.getColumnIndex("bumperPhotoType");
		final int idIdx = c.getColumnIndex("id");
		final int bumperImageIdx = c.getColumnIndex("bumperImageFileName");
		
		Log.w("FixPoint.DBHelper", "read " + c.getCount() + " points");
		// A new cursor sits before the first row, so the first moveToNext lands on row one and the
		// loop stops after the last.
		while(c.moveToNext()) {
			ret.points.add(new FixPointApplication.SavedPoint(c.getInt(idIdx),
						c.getString(nameIdx), c.getString(infoIdx),
						c.getLong(timeIdx), c.getDouble(deltaIdx),
						c.getDouble(latIdx), c.getDouble(lonIdx),
						c.getDouble(accuracyIdx), c.getLong(saveIdx) == 1,
						c.getLong(needBumperPhotoIdx) == 1, c.getInt(saveImageIdx),
						c.getInt(recognitionIdx), c.getInt(bumperPhotoIdx),
						c.isNull(bumperImageIdx) ? null : c.getString(bumperImageIdx))
			);
		}
		c.close();

		// A null projection returns all columns; info is read back as a blob together with its
		// stored crc32.
		c = db.query("encripted", null, null, null, null, null, null);
		final int crcIdx = c.getColumnIndex("crc32");
		final int cryptIdx = c.getColumnIndex("info");
		
		for(boolean next = c.moveToFirst(); next; next = c.moveToNext()) {
			ret.encryptedPoints.addElement(new FixPointApplication.ChecksummedBlock(c.getBlob(cryptIdx),
					c.getLong(crcIdx)));
		}

		c.close();
	}

	public void saveAccountData(FixPointState.State state)
	{
		try {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("enabled", state.active);
			cv.put("crewID", state.crewId);
			cv.put("accountName", state.crewNumber);
			cv.put("accountPassword", state.password);
			cv.put("gameInternalServerName", state.serverUrl);
			cv.put("gameExternalServerName", state.externalServer);
			cv.put("gameName", state.gameName);
			cv.put("playerCategory", state.categoryName);
			cv.put("gameInfo", state.gameInfo);
			// startTime and finishTime must not be null here; they are stored as epoch
			// milliseconds.
			cv.put("startTime", state.startTime.getTime());
			cv.put("finishTime", state.finishTime.getTime());
			// An update with no where clause touches every row, and it inserts only when the table
			// is empty, so accountData keeps a single row.
			if(db.update("accountData", cv, null, null) == 0) {
				db.insert("accountData", null, cv);
			}

			for(Map.Entry<String, String> msg : state.messages.entrySet()) {
				cv = new ContentValues();
				cv.put("name", msg.getKey());
				cv.put("messageText", msg.getValue());
				// name is UNIQUE, so a message with an existing name replaces that row. Names
				// missing from the map stay in the table.
				db.insertWithOnConflict("messagesText", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	void loadAccountData(FixPointState.State state)
	{
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM accountData", null);
		c.moveToFirst();
		// An empty table marks the state inactive and leaves the other fields unchanged.
		if(!c.isAfterLast()) {
			int enabledIndex = c.getColumnIndex("enabled");
			int crewIDIndex = c.getColumnIndex("crewID");
			int accountNameIndex = c.getColumnIndex("accountName");
			int accountPasswordIndex = c.getColumnIndex("accountPassword");
			int gameInternalServerNameIndex = c.getColumnIndex("gameInternalServerName");
			int gameExternalServerNameIndex = c.getColumnIndex("gameExternalServerName");
			int gameNameIndex = c.getColumnIndex("gameName");
			int playerCategoryIndex = c.getColumnIndex("playerCategory");
			int gameInfoIndex = c.getColumnIndex("gameInfo");
			int startTimeIndex = c.getColumnIndex("startTime");
			int finishTimeIndex = c.getColumnIndex("finishTime");

			state.active = c.getInt(enabledIndex) != 0;
			// When the stored row is disabled, only active is changed; every other field keeps its
			// in-memory value.
			if(state.active) {
				state.crewId = c.getInt(crewIDIndex);
				state.crewNumber = c.getString(accountNameIndex);
				state.password = c.getString(accountPasswordIndex);
				state.serverUrl = c.getString(gameInternalServerNameIndex);
				state.externalServer = c.getString(gameExternalServerNameIndex);
				state.gameName = c.getString(gameNameIndex);
				state.categoryName = c.getString(playerCategoryIndex);
				state.gameInfo = c.getString(gameInfoIndex);
				state.startTime = new Date(c.getLong(startTimeIndex));
				state.finishTime = new Date(c.getLong(finishTimeIndex));
			}
		} else {
			state.active = false;
		}
		c.close();
		Cursor cmd = db.rawQuery("SELECT * FROM messagesText", null);
		cmd.moveToFirst();
		// Entries are added to the existing map, and a stored name overwrites the value held under
		// the same key.
		while(!cmd.isAfterLast()) {
			int msgNameIndex = cmd.getColumnIndex("name");
			int msgTextIndex = cmd.getColumnIndex("messageText");
			state.messages.put(cmd.getString(msgNameIndex), cmd.getString(msgTextIndex));

			cmd.moveToNext();
		}
		cmd.close();
	}

	void saveGameStopTime(long stopTime)
	{
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(gameStopTimeColumn, stopTime);
		// Same single-row upsert as saveAccountData; a fresh insert fills only this column and
		// leaves the others null.
		if(db.update("gameInfo", cv, null, null) == 0) {
			db.insert("gameInfo", null, cv);
		}
	}

	void saveGameState(int state)
	{
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(gameStateColumn, state);
		if(db.update("gameInfo", cv, null, null) == 0) {
			db.insert("gameInfo", null, cv);
		}
	}

	long getGameStopTime()
	{
		// Returns 0 when gameInfo has no row.
		long ret = 0;
		SQLiteDatabase db = getReadableDatabase();
		String SGameStopTime = "SELECT " + gameStopTimeColumn + " FROM gameInfo";
		Cursor c = db.rawQuery(SGameStopTime, null);
		c.moveToFirst();
		if(!c.isAfterLast()) {
			ret = c.getLong(0);
		}
		c.close();
		return ret;
	}

	int getGameState(int startState)
	{
		// The caller's startState is returned unchanged when gameInfo has no row.
		int ret = startState;
		SQLiteDatabase db = getReadableDatabase();
		String SGameState = "SELECT " + gameStateColumn + " FROM gameInfo";
		Cursor c = db.rawQuery(SGameState, null);
		c.moveToFirst();
		if(!c.isAfterLast()) {
			ret = c.getInt(0);
		}
		c.close();
		return ret;
	}

	void savePersonalResults(String personalResults)
	{
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(gameInfoColumns[0], personalResults);
		if(db.update("gameInfo", cv, null, null) == 0) {
			db.insert("gameInfo", null, cv);
		}
	}

	public String getPersonalResults()
	{
		// Returns an empty string when gameInfo has no row.
		String ret = "";
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query("gameInfo", gameInfoColumns, null, null, null, null, null);

		c.moveToFirst();
		if(!c.isAfterLast()) {
			ret = c.getString(0);
		}
		c.close();
		return ret;
	}
	
	void resetPersonalResults()
	{
		// Stores an empty string instead of deleting the row, so stop time and state in the same
		// row are kept.
		savePersonalResults("");
	}

	public synchronized long insertPoint(FixPointApplication.SavedPoint point)
	{
		// Stays -1 if the insert throws, which the caller can use to tell that it failed.
		long id = -1;
		SQLiteDatabase db = getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("name", point.name);
		cv.put("info", point.info);
		cv.put("time", point.timestamp);
		cv.put("deltaPosition", point.deltaPosition);
		cv.put("lat", point.latitude);
		cv.put("lon", point.longitude);
		cv.put("accuracy", point.accuracy);
		cv.put("savedOnServer", 0);
		cv.put("recognitionMethod", point.recognitionMethod);
		cv.put("bumperPhotoType", point.bumperPhotoType);
		// imageSavedOnServer is set to 0 only when an image file name exists; points without a
		// file are stored with status 5.
		if(point.bumperImageFileName != null) {
			cv.put("bumperImageFileName", point.bumperImageFileName);
			cv.put("imageSavedOnServer", 0);
		} else {
			cv.put("imageSavedOnServer", 5);
		}
		cv.put("needBumperPhoto", point.needBumperPhoto ? 1 : 0);
		try {
			// insertOrThrow is used instead of insert so that the cause of a failure reaches the
			// log.
			id = db.insertOrThrow("points", null, cv);
		} catch(SQLException e) {
			Log.e("FixPoint.DBHelper", "Add point to database not succeeded!", e);
		}
		return id;
	}

	public synchronized void clearTrackLog()
	{
		SQLiteDatabase db = getWritableDatabase();
		db.delete("trackLog", null, null);
	}

	/**
	 * Encrypted blocks are deleted together with the points, because loadAllPoints loads both into
	 * the same store.
	 */
	public synchronized void clearPoints()
	{
		SQLiteDatabase db = getWritableDatabase();
		db.delete("points", null, null);
		db.delete("encripted", null, null);
	}

	/**
	 * Deletes the account row and all messages, but leaves gameInfo and the point and track tables
	 * untouched.
	 */
	public void clearAccountData()
	{
		SQLiteDatabase db = getWritableDatabase();
		db.delete("accountData", null, null);
		db.delete("messagesText", null, null);
	}
}
