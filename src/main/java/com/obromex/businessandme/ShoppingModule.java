/*
 * Holds a business's shopping settings (cart label, currency, business id and technical id) and
 * maps them to and from the "shoppingmodule" table. Reads go through a static lookup by business
 * id. That lookup opens the read database, copies the first matching row and closes both cursor
 * and database. persist runs the same lookup under APIGateway.padlock to choose between insert and
 * update, then writes all four columns.
 */
package com.obromex.businessandme;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ShoppingModule {
	private String _add_to_cart_label;
	private String _currency;
	private String _business_id;
	private String _id_technical;
	
	public String get_add_to_cart_label() {
		return _add_to_cart_label;
	}
	
	public void set_add_to_cart_label(String value) {
		this._add_to_cart_label = value;
	}
	
	
	public String get_currency() {
		return _currency;
	}

	public void set_currency(String value) {
		this._currency = value;
	}
	
	
	public String get_business_id() {
		return _business_id;
	}

	public void set_business_id(String value) {
		this._business_id = value;
	}
	
	
	public String get_id_technical() {
		return _id_technical;
	}

	public void set_id_technical(String value) {
		this._id_technical = value;
	}
	
	
	/**
	 * Column indexes follow the order of the columns array, and init_from_cursor only works on
	 * cursors queried with that array.
	 */
	static final int BUSINESS_ID_COL = 0;
	static final int ADD_TO_CART_LABEL_COL = 1;
	static final int CURRENCY_COL = 2;
	static final int ID_TECHNICAL_COL = 3;
	
	public static final String JSON_KEY_NAME = "ShoppingModule";
	
	static String[] columns = new String[] {"business_id",
										   "add_to_cart_label",
										   "currency", 
										   "id_technical"};
	
	private void init_from_cursor(Cursor c) {
		this._business_id = c.getString(ShoppingModule.BUSINESS_ID_COL);
		this._add_to_cart_label = c.getString(ShoppingModule.ADD_TO_CART_LABEL_COL);
		this._currency = c.getString(ShoppingModule.CURRENCY_COL);
		this._id_technical = c.getString(ShoppingModule.ID_TECHNICAL_COL);
	}
	
	/**
	 * Returns null when no row matches. If several rows share the business id, only the first is
	 * read.
	 */
	public static ShoppingModule get_existing_shopping_module_for_business(String business_id) {
		ShoppingModule result = null;
		SQLiteDatabase db = APIGateway.get_current_read_db(); 
						
		Cursor c = db.query(false, 
				"shoppingmodule", 
				ShoppingModule.columns, 
				"business_id=?", 
				new String[] {String.valueOf(business_id)}, null, null, null, null);
		
		if (!c.moveToFirst()) {
			c.close();
			db.close();
		}
		else {			
			result = new ShoppingModule();
			result.init_from_cursor(c);
			c.close();
			db.close();
		}
		
		return result;
	}
	
	public void persist() {
		// The lock keeps this read-then-write sequence from interleaving with other code that
		// holds the same padlock.
		synchronized (APIGateway.padlock) {
			boolean is_new = false;
			ShoppingModule working = ShoppingModule.get_existing_shopping_module_for_business(this.get_business_id());
			if (working == null) 
				is_new = true;
			
			ContentValues cv = new ContentValues();
			
			cv.put("business_id", this._business_id);
			cv.put("add_to_cart_label", this._add_to_cart_label);
			cv.put("currency", this._currency);
			cv.put("id_technical", this._id_technical);
			
			// Existence is checked by business id, but the update matches rows on id_technical.
			// Any exception here is logged and not rethrown.
			try {
				SQLiteDatabase db = APIGateway.get_current_write_db();
			
				if (is_new)
					db.insert("shoppingmodule", null, cv);
				else
					db.update("shoppingmodule", cv, "id_technical=?", new String[] {String.valueOf(this._id_technical)});
				
				db.close();
			}catch(Exception e) {
				Log.e("Qlibri", e.toString());
			}
		}	
	}
	
}
