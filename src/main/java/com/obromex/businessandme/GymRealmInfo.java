/*
 * Holds one row of the "gymrealminfo" SQLite table (technical id, namespace, gym id, business id,
 * cover image bytes, and username and password) and moves it to and from the database. persist
 * writes the current fields as an insert or an update: it first looks the row up by id_technical
 * through get_existing_gr_info, then chooses between the two, all while holding
 * APIGateway.padlock. The two static finders query by id_technical or by business_id and fill a
 * new instance through init_from_cursor. Every database handle obtained from APIGateway is closed
 * again after its use here.
 */
package com.obromex.businessandme;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Log;

public class GymRealmInfo {
	
	private String _id_technical;
	public void set_id_technical(String value){
		_id_technical = value;
	}
	
	private String _gr_namespace;
	public void set_gr_namespace(String value){
		_gr_namespace = value;
	}
		
	private String _global_gym_id;
	public void set_global_gym_id(String value){
		_global_gym_id = value;
	}
	
	private String _business_id;
	public void set_business_id(String value){
		_business_id = value;
	}
	
	private byte[] _cover;
	public void set_cover(byte[] value){
		_cover = value;
	}
	
	private String _gr_username;
	public void set_gr_username(String value){
		_gr_username = value;
	}
	
	private String _gr_password;
	public void set_gr_password(String value){
		_gr_password = value;
	}
	
	public String get_id_technical(){
		return _id_technical;
	}
	
	public String get_gr_namespace(){
		return _gr_namespace;
	}
	
	public String get_global_gym_id(){
		return _global_gym_id;
	}
	
	public String get_business_id(){
		return _business_id;
	}
	
	public byte[] get_cover(){
		return _cover;
	}
	
	public String get_gr_username(){
		return _gr_username;
	}
	
	public String get_gr_password(){
		return _gr_password;
	}
	
	/**
	 * The order here must match the *_COL indices below, because init_from_cursor reads values by
	 * position; for example cover sits at index 4 and is read with getBlob rather than getString.
	 */
	static String[] columns = new String[]{"id_technical", "gr_namespace", "global_gym_id", "business_id", "cover", "gr_username", "gr_password"};
	
	final static int ID_TECHNICAL_COL = 0;
	final static int GR_NAMESPACE_COL = 1;
	final static int GLOBAL_GYM_ID_COL = 2;
	final static int BUSINESS_ID_COL = 3;
	final static int COVER_COL = 4;
	final static int GR_USERNAME_COL = 5;
	final static int GR_PASSWORD_COL = 6;
	
	/**
	 * Check-then-write runs inside the padlock, so concurrent persist calls are serialized between
	 * the existence test and the insert or update. Any exception from the write is logged and
	 * dropped, so the caller gets no failure signal.
	 */
	public void persist(){
		
		synchronized(APIGateway.padlock){
			boolean is_new = false;
			
			// This lookup opens and closes its own read handle, separate from the write handle
			// taken below.
			GymRealmInfo working = get_existing_gr_info(_id_technical);
			if(working == null){
				is_new = true;
			}
	
			ContentValues cv = new ContentValues();
			cv.put("id_technical", _id_technical);
			cv.put("gr_namespace", _gr_namespace);
			cv.put("global_gym_id", _global_gym_id);
			cv.put("business_id", _business_id);
			cv.put("cover", _cover);
			cv.put("gr_username", _gr_username);
			cv.put("gr_password", _gr_password);
	
			try{
				SQLiteDatabase db = APIGateway.get_current_write_db();
				if(is_new){
					db.insert("gymrealminfo", null, cv);
				}
				else{
					db.update("gymrealminfo", cv, "id_technical=?", new String[]{String.valueOf(_id_technical)});
				}
				
				db.close();
			}
			catch(Exception e)
			{
				Log.e("EX", e.toString());
			}
		}
		
	}
	
	/**
	 * Returns null when no row matches; if several rows match, only the first cursor row is used.
	 */
	public static GymRealmInfo get_existing_gr_info(String id_technical){
		GymRealmInfo result = null;
		
		SQLiteDatabase db = APIGateway.get_current_read_db();
		Cursor c = db.query(false, "gymrealminfo", columns , "id_technical=?", new String[]{String.valueOf(id_technical)}, null, null, null, null);
		if(!c.moveToFirst()){
			c.close();
			db.close();
		}
		else{
			result = new GymRealmInfo();
			result.init_from_cursor(c);
			c.close();
			db.close();
		}
		
		return result;
	}
	
	private void init_from_cursor(Cursor c)
	{
		_id_technical = c.getString(ID_TECHNICAL_COL);
		_gr_namespace = c.getString(GR_NAMESPACE_COL);
		_global_gym_id = c.getString(GLOBAL_GYM_ID_COL);
		_business_id = c.getString(BUSINESS_ID_COL);
		_cover = c.getBlob(COVER_COL);
		_gr_username = c.getString(GR_USERNAME_COL);
		_gr_password = c.getString(GR_PASSWORD_COL);
	}

	/**
	 * Same lookup keyed on business_id; when several rows share a business id, only the first row
	 * returned by the query is used, and no ordering is requested.
	 */
	public static GymRealmInfo get_existing_gym_realm_info_for_business(String business_id) {
		GymRealmInfo result = null;
		
		SQLiteDatabase db = APIGateway.get_current_read_db();
		Cursor c = db.query(false, "gymrealminfo", columns , "business_id=?", new String[]{String.valueOf(business_id)}, null, null, null, null);
		if(!c.moveToFirst()){
			c.close();
			db.close();
		}
		else{
			result = new GymRealmInfo();
			result.init_from_cursor(c);
			c.close();
			db.close();
		}
		
		return result;
	}

	/**
	 * Returns null when no cover bytes are stored; otherwise decoding is left to
	 * VisualEffectsService.
	 */
	public Bitmap decode_cover() {
		return _cover == null?null:VisualEffectsService.bytes_to_bitmap(_cover);
	}

}
