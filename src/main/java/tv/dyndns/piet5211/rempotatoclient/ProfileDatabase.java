/*
 * Stores connection profiles in a SQLite database named RMC, table profiles, and converts between
 * rows and ConnectionProfile objects. Each method that opens a database handle closes it before
 * returning, so getInstance simply builds a new helper on every call. The selected column marks
 * the active profile. getSelectedProfile and deselectProfile load a row only when exactly one row
 * has selected=1; otherwise they work with a blank ConnectionProfile. deselectProfile clears the
 * flag and writes the profile back through updateProfile.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class ProfileDatabase extends SQLiteOpenHelper {
	
	public static final String TAG = ProfileDatabase.class.getSimpleName();
	private Context context;
	
	public ProfileDatabase(Context context) {
		super(context, "RMC", null, 1);
		this.context = context;
	}

	public static ProfileDatabase getInstance(Context context) {
		return new ProfileDatabase(context);
	}
	
	/**
	 * Maps every column except _id, so an insert gets a new id and an update keeps the row's id.
	 * SQLite stores the booleans as 1 or 0, which is what the selected=1 queries rely on.
	 */
	private ContentValues toValues(ConnectionProfile profile) {
		ContentValues values = new ContentValues();
		
		values.put("profile", profile.getProfile());
		values.put("host", profile.getHost());
		values.put("port", profile.getPort());
		values.put("login", profile.isLoginEnabled());
		values.put("user", profile.getUser());
		values.put("pass", profile.getPass());
		values.put("selected", profile.isSelected());
	
		return values;				
	}
	
	/**
	 * Returns all profiles ordered by profile name, or an empty list for an empty table. The
	 * cursor starts before the first row and advances until it sits on the last one: with 3 rows
	 * it visits positions 0, 1 and 2, then stops.
	 */
	public ArrayList<ConnectionProfile> getProfiles() {
		
		String[] fields = new String[] { "_id", "profile", "host", "port", "login", "user", "pass", "selected" };	
		String table = "profiles";		
		String orderBy = "profile";

		SQLiteDatabase db = getReadableDatabase();
		ArrayList<ConnectionProfile> listProfile = new ArrayList<ConnectionProfile>();
		Cursor cursor = db.query(table, fields, null, null, null, null, orderBy);
		
		 if (cursor.getCount() == 0) {
			 db.close();
			 cursor.close();		
		 } else {
			 while (!cursor.isLast()) {				
				cursor.moveToNext();			 	
				listProfile.add(new ConnectionProfile(cursor));
	         }	
			 cursor.close();
			 db.close();
		 }
		 return listProfile;
	}

	public boolean addProfile(ConnectionProfile profile) {
		
		SQLiteDatabase db = getWritableDatabase();
		
		ContentValues values = toValues(profile);	
		// insert returns -1 on failure, so the result tells whether a row was added.
		long rowId = db.insert("profiles", null, values);
		
		boolean result = true;		
		
		if (rowId > -1)					
			result = true;			
		else
			result =false;		
		
		db.close();
		return result;		
	}
	
	public void deselectProfile() {
		
		String[] fields = new String[] { "_id", "profile", "host", "port", "login", "user", "pass", "selected" };	
		String table = "profiles";		
		String orderBy = "profile";
		
		String selectProfile = "selected=1";
		
		SQLiteDatabase db = getReadableDatabase();
		
		Cursor cursor = db.query(table, fields, selectProfile, null, null, null, orderBy);
		ConnectionProfile profile = new ConnectionProfile();
		// Zero matching rows, or two or more, leave the profile blank.
		if (cursor.getCount() == 1) {	
			if (cursor.moveToFirst()) {
				profile.loadFromCursor(cursor);		
			} 			
		}
		cursor.close();
		db.close();
		
		profile.setSelected(false);
		
		updateProfile(profile);			 
	}
	
	public boolean updateProfile(ConnectionProfile profile) {		
		SQLiteDatabase db = getWritableDatabase();
		
		ContentValues values = toValues(profile);	
		// The where clause is built from the profile's id. The result is true only if at least one
		// row changed.
		long updatedRows = db.update("profiles", values, "_id=" + profile.getId(), null);
		
		boolean result = updatedRows > 0;		
		
		db.close();
		return result;
	}
	
	public ConnectionProfile getSelectedProfile() {
		
		String[] fields = new String[] { "_id", "profile", "host", "port", "login", "user", "pass", "selected" };	
		String table = "profiles";		
		String orderBy = "profile";
		
		String selectProfile = "selected=1";
		
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(table, fields, selectProfile, null, null, null, orderBy);
		ConnectionProfile profile = new ConnectionProfile();
		if (cursor.getCount() == 1) {	
			if (cursor.moveToFirst()) {
				profile.loadFromCursor(cursor);		
			} 			
		}
		cursor.close();
		 
		db.close();
		return profile;
	}

	public boolean deleteProfile(ConnectionProfile profile) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("profiles", "_id=" + profile.getId(), null);
		
		db.close();
		return false;
	}
	
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS makes this a no-op when the table already exists.
		db.execSQL("CREATE TABLE IF NOT EXISTS profiles " +
				"(_id INTEGER PRIMARY KEY, profile TEXT, host TEXT, port INTEGER, " +
				"login BOOLEAN, user TEXT, pass TEXT, selected BOOLEAN);");		
	}
	
	public void onUpgrade(SQLiteDatabase db, int versionanterior, int versionnuevo) {
		
	}

}
