/*
 * Defines the SQLite schema for the app's local store of businesses, their detail entries, custom
 * fields, shopping settings and gym realm records, and brings older databases up to the current
 * layout. When the database is opened, SQLiteOpenHelper compares the version stored in the file
 * with DATABASE_VERSION and calls onCreate for a new file or onUpgrade for an older one. onCreate
 * builds every table with all its columns. onUpgrade replays only the steps above the stored
 * version, using the same CREATE helpers plus ALTER TABLE helpers.
 */
package com.obromex.businessandme;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBOpenHelper extends SQLiteOpenHelper {
	public static final String BUSINESS_TABLE_NAME = "business";
	public static final String BUSINESS_DETAILS_TABLE_NAME = "businessdetails";
	public static final String SHOPPING_MODULE_TABLE_NAME = "shoppingmodule";
	public static final String CUSTOM_FIELD_TABLE_NAME = "customfield";
	public static final String GR_INFO_TABLE_NAME = "gymrealminfo";
	
	public static final String DATABASE_NAME="businessandme";
	/**
	 * Each constant is the schema version at which the matching onUpgrade block's changes
	 * appeared; a block runs only while DATABASE_VERSION is at least its constant and the stored
	 * version is below it.
	 */
	private static final int DATABASE_VERSION_CUSTOM_FIELDS_INTRODUCED = 3;
	private static final int DATABASE_VERSION_CUSTOM_FIELDS_ADDITIONS_INTRODUCED = 4;
	private static final int DATABASE_VERSION_NOTES_INTRODUCED = 5;
	private static final int DATABASE_VERSION_COUNTRY_INTRODUCED = 6;
	private static final int DATABASE_VERSION_GYM_REALM_INTRODUCED = 7;
	private static final int DATABASE_VERSION = 7;
	
	DBOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	
	/**
	 * Fresh installs get json, notes, city, country and is_gym_realm here at once, while upgraded
	 * databases get them appended by ALTER TABLE, so column order differs between the two paths.
	 * No key or uniqueness constraint is declared, so the schema accepts duplicate id_technical
	 * values.
	 */
	private String get_business_table_create_sql() {
		return "CREATE TABLE " + BUSINESS_TABLE_NAME + 
				" (address TEXT, "+
				"business_description TEXT, "+
				"email TEXT, "+
				"id_technical TEXT, "+
				"lat REAL, "+
				"lon REAL, "+
				"name TEXT, "+
				"phone TEXT, "+
				"photo BLOB, "+
				"last_refreshed TEXT, "+
				"qr_code BLOB, "+
				"color_scheme TEXT, "+
				"work_hours TEXT, "+
				"errors INTEGER, "+
				"json TEXT, "+
				"notes TEXT, " +
				"city TEXT, "+
				"country TEXT, " +
				"is_gym_realm INTEGER)";
	}
	private String get_business_details_table_create_sql() {
		return "CREATE TABLE " + BUSINESS_DETAILS_TABLE_NAME + 
				" (business_id TEXT, "+
				"details_description TEXT, "+
				"id_technical TEXT, "+
				"name TEXT, "+
				"parent_id TEXT, "+
				"photo BLOB, "+
				"type TEXT, "+
				"_order INTEGER, "+
				"has_photo INTEGER, "+
				"date TEXT, "+
				"price REAL, "+
				"action_label TEXT)";
	}
	
	private String get_shopping_module_table_create_sql() {
		return "CREATE TABLE " + SHOPPING_MODULE_TABLE_NAME + 
				" (id_technical TEXT, "+
				"business_id TEXT, "+
				"add_to_cart_label TEXT, "+
				"currency TEXT)";
	}
	
	
	private String get_customfields_table_create_sql() {
		return "CREATE TABLE " + CUSTOM_FIELD_TABLE_NAME + 
				" (id_technical TEXT, "+
				"business_id TEXT, "+
				"details_id TEXT, "+
				"field_type TEXT, "+
				"field_sub_type TEXT, " +
				"field_name TEXT, "+
				"field_label TEXT, "+
				"field_items TEXT, "+
				"field_value TEXT, "+
				"is_mandatory INTEGER)";
	}
	
	private String get_gr_info_table_create_sql() {
		return "CREATE TABLE " + GR_INFO_TABLE_NAME + 
				" (id_technical TEXT, "+
				"gr_namespace TEXT, "+
				"global_gym_id TEXT, "+
				"business_id TEXT, "+
				"cover TEXT, "+
				"gr_username TEXT, "+
				"gr_password TEXT)";
	}
	
	private String get_add_json_column_sql() 
	{
		return "alter table " + BUSINESS_TABLE_NAME + " add column json TEXT";
	}
	
	private String get_add_price_column_sql() 
	{
		return "alter table " + BUSINESS_DETAILS_TABLE_NAME + " add column price REAL";
	}
	private String get_add_action_label_column_sql() 
	{
		return "alter table " + BUSINESS_DETAILS_TABLE_NAME + " add column action_label TEXT";
	}
	private String get_add_notes_column_sql() 
	{
		return "alter table " + BUSINESS_TABLE_NAME + " add column notes TEXT";
	}
	private String get_add_city_column_sql() 
	{
		return "alter table " + BUSINESS_TABLE_NAME + " add column city TEXT";
	}
	private String get_add_country_column_sql() 
	{
		return "alter table " + BUSINESS_TABLE_NAME + " add column country TEXT";
	}
	private String get_add_gym_realm_column_sql() 
	{
		return "alter table " + BUSINESS_TABLE_NAME + " add column is_gym_realm INTEGER";
	}
	

	/**
	 * Runs only for a file with no stored version, and onUpgrade does not follow it, so these
	 * statements must already hold every column the upgrade steps add.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(get_business_table_create_sql());
		db.execSQL(get_business_details_table_create_sql());
		db.execSQL(get_customfields_table_create_sql());
		db.execSQL(get_shopping_module_table_create_sql());
		db.execSQL(get_gr_info_table_create_sql());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Blocks are cumulative and run in ascending order: a database at version 5 skips the
		// first three blocks and runs only the country and gym realm steps, while one at version 2
		// runs all five.
		if(oldVersion < DATABASE_VERSION_CUSTOM_FIELDS_INTRODUCED)
		{
			// Each catch only logs, so a statement that fails, for example because the column or
			// table already exists, stops neither the later steps nor the upgrade.
			try
			{
				db.execSQL(get_add_json_column_sql());
			}
			catch(SQLiteException ex)
			{
				Log.e("Qlibri", "Error json");
			}
			
			try
			{
				db.execSQL(get_customfields_table_create_sql());
			}
			catch(SQLiteException ex)
			{
				Log.e("Qlibri", "Error cf");
			}
		}
		
		if(oldVersion < DATABASE_VERSION_CUSTOM_FIELDS_ADDITIONS_INTRODUCED)
		{
			// These three statements share one try, so if adding price fails, action_label and the
			// shopping module table are not attempted during this upgrade.
			try
			{
				db.execSQL(get_add_price_column_sql());
				db.execSQL(get_add_action_label_column_sql());
				db.execSQL(get_shopping_module_table_create_sql());
			}
			catch(SQLiteException ex)
			{
				Log.e("Qlibri", "Error price or action_label");
			}
		}
		
		if(oldVersion < DATABASE_VERSION_NOTES_INTRODUCED)
		{
			// Notes and city share one try as well, so a failure on notes skips the city column.
			try
			{
				db.execSQL(get_add_notes_column_sql());
				db.execSQL(get_add_city_column_sql());
			}
			catch(SQLiteException ex)
			{
				Log.e("Qlibri", "Error city or notes");
			}
		}
		
		if(oldVersion < DATABASE_VERSION_COUNTRY_INTRODUCED)
		{
			try
			{
				db.execSQL(get_add_country_column_sql());
			}
			catch(SQLiteException ex)
			{
				Log.e("Qlibri", "Error country");
			}
		}
		
		if(oldVersion < DATABASE_VERSION_GYM_REALM_INTRODUCED)
		{
			try
			{
				db.execSQL(get_gr_info_table_create_sql());
			}
			catch(SQLiteException ex)
			{
				Log.e("Qlibri", "Error gym realm");
			}
			try
			{
				db.execSQL(get_add_gym_realm_column_sql());
			}
			catch(SQLiteException ex)
			{
				Log.e("Qlibri", "Error gym realm col added");
			}
		}
	}

}
