/*
 * Models one row of the customfield table: a field with a type, a label, list items and a value,
 * tied to a business and to a parent through details_id. init_from_cursor reads rows by position
 * into the public fields, and persist writes them back, inserting or updating by id_technical. The
 * static lookups fetch one row by id or all rows for a parent; each opens its own database from
 * APIGateway and closes it before returning.
 */
package com.obromex.businessandme;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

public class CustomField {
	/**
	 * Codes stored as strings in the field_type column.
	 */
	public final static String FIELD_TYPE_TEXT="0";
	public final static String FIELD_TYPE_LIST="1";
	public final static String FIELD_TYPE_DATE="2";
	public final static String FIELD_TYPE_TEXT_AREA="3";
	public final static String FIELD_TYPE_PHONE="4";
	public final static String FIELD_TYPE_EMAIL="5";
	
	/**
	 * Cursor positions, which must match the order of the columns array, since every query
	 * projects that array and init_from_cursor reads by index.
	 */
	final static int ID_TECHNICAL_COL=0;
	final static int BUSINESS_ID_COL=1;
	final static int DETAILS_ID_COL=2;
	final static int FIELD_TYPE_COL=3;
	final static int FIELD_SUB_TYPE_COL=4;
	final static int FIELD_NAME_COL=5;
	final static int FIELD_LABEL_COL=6;
	final static int FIELD_ITEMS_COL=7;
	final static int FIELD_VALUE_COL=8;
	final static int IS_MANDATORY_COL=9;
	
	public final static String FIELD_SUB_TYPE_QUANTITY="quantity";

	static String[] columns={"id_technical",
							 "business_id", 
							 "details_id",
							 "field_type",
							 "field_sub_type",
							 "field_name",
							 "field_label",
							 "field_items",
							 "field_value",
							 "is_mandatory"};
	
	public String _id_technical;
	public String _business_id;
	public String _details_id;
	public String _field_type;
	public String _field_sub_type;
	public String _field_name;
	public String _field_label;
	public String _field_items;
	public String _field_value;
	public boolean _is_mandatory;
	
	public String get_id_technical(){return _id_technical;} 
	public String get_business_id() {return _business_id;}
	public String get_details_id() {return _details_id;}
	public String get_field_type() {return _field_type;}
	public String get_field_sub_type() {return _field_sub_type;}
	public String get_field_name() {return _field_name;}
	public String get_field_label() {return _field_label;}
	public String get_field_items() {return _field_items;}
	public String get_field_value() {return _field_value;}
	public boolean is_mandatory() {return _is_mandatory;}
	
			
	public void set_id_technical(String value){_id_technical=value;}
	public void set_business_id(String value){_business_id=value;}
	public void set_details_id(String value){_details_id=value;}
	public void set_field_type(String value){_field_type=value;}
	public void set_field_sub_type(String value){_field_sub_type=value;}
	public void set_field_name(String value){_field_name=value;}
	public void set_field_label(String value){_field_label=value;}
	public void set_field_items(String value){_field_items=value;}
	public void set_field_value(String value){_field_value=value;}
	public void set_is_mandatory(boolean value){_is_mandatory=value;}
	
	/**
	 * Splits on commas or semicolons and trims each part, so "a, b;c" gives a, b and c. A null
	 * value gives an empty list, and an empty string gives one empty item.
	 */
	public ArrayList<String> get_items(){
		ArrayList<String> result = new ArrayList<String>();
		if (_field_items != null) {
			String[] items = _field_items.split(",|;"); // separatori possibili:
														// , |;
			for (int i = 0; i < items.length; i++)
				result.add(items[i].trim());				    
			}

		return result;
		}

	public void persist(){
		// Holding APIGateway.padlock across the existence check and the write keeps the two
		// together for any other code that takes the same lock.
		synchronized (APIGateway.padlock) {
			ContentValues cv=new ContentValues();
			cv.put("id_technical", _id_technical);
			cv.put("business_id", _business_id);
			cv.put("details_id", _details_id);
			cv.put("field_type", _field_type);
			cv.put("field_sub_type", _field_sub_type);
			cv.put("field_name", _field_name);
			cv.put("field_label", _field_label);
			cv.put("field_items", _field_items);
			cv.put("field_value", _field_value);
			// Stored through ContentValues as a boolean, and read back by init_from_cursor as an
			// integer, where nonzero means true.
			cv.put("is_mandatory", _is_mandatory);
			
			boolean is_new;
			try{
				SQLiteDatabase db=APIGateway.get_current_write_db();
				// Whether a row with this id_technical already exists decides between insert and
				// update.
				CustomField existing=CustomField.get_existing_custom_field(_id_technical);
				is_new=(existing==null);
				
				if (is_new)
					db.insert("customfield", null, cv);
				else
					db.update("customfield", cv, "id_technical=?", new String[]{String.valueOf(_id_technical)});
				
				db.close();
			}
			catch(Exception e){
				// A failure is only logged under the tag Qlibri, so the caller gets no sign that
				// nothing was saved.
				Log.e("Qlibri",e.toString());
				}
			}
		}
	
	/**
	 * Returns the first row whose id_technical matches, or null when none does; the cursor and the
	 * database are closed on both paths.
	 */
	public static CustomField get_existing_custom_field(String id_technical){
		CustomField result=null;
		
		SQLiteDatabase db=APIGateway.get_current_read_db();
		
		Cursor c=db.query(false,
				   		  "customfield",
                          columns,
                          "id_technical=?",
                          new String[]{String.valueOf(id_technical)},
                          null,
                          null,
                          null,
                          null);
		if (!c.moveToFirst()){
			c.close();
			db.close();
			}
		else{
			result=new CustomField();
			result.init_from_cursor(c);
			c.close();
			db.close();
			}
		
		return result;
		}
	
	/**
	 * Reads each column by its *_COL position, so the cursor must have been built from the columns
	 * array.
	 */
	private void init_from_cursor(Cursor c){
		_id_technical=c.getString(ID_TECHNICAL_COL);
		_business_id=c.getString(BUSINESS_ID_COL);
		_details_id=c.getString(DETAILS_ID_COL);
		_field_type=c.getString(FIELD_TYPE_COL);
		_field_sub_type=c.getString(FIELD_SUB_TYPE_COL);
		_field_name=c.getString(FIELD_NAME_COL);
		_field_label=c.getString(FIELD_LABEL_COL);
		_field_items=c.getString(FIELD_ITEMS_COL);
		_field_value=c.getString(FIELD_VALUE_COL);
		
		_is_mandatory=(c.getInt(IS_MANDATORY_COL)!=0);
		}

	/**
	 * Collects, in query order, every row whose details_id (not business_id) equals the given id;
	 * when nothing matches the result is an empty list, not null.
	 */
	public static ArrayList<CustomField> get_fields_for_parent_with_id(String id_technical){
		ArrayList<CustomField> result=new ArrayList<CustomField>();
		
		SQLiteDatabase db=APIGateway.get_current_read_db();
		
		Cursor c=db.query(false,
				   		  "customfield",
                          columns,
                          "details_id=?",
                          new String[]{String.valueOf(id_technical)},
                          null,
                          null,
                          null,
                          null);
		if (!c.moveToFirst()){
			c.close();
			db.close();
			}
		else{
			do{
				CustomField cf= new CustomField();
				cf.init_from_cursor(c);
				result.add(cf);
				}while(c.moveToNext());
			
			c.close();
			db.close();
			}
		
		return result;
		}
	}
