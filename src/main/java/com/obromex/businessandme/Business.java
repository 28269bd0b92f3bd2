/*
 * Models one business record: contact data, photo and QR code bytes, a tree of BusinessDetails
 * pages, and an in-memory shopping cart, stored as a row of the SQLite "business" table keyed by
 * id_technical. Most setters, and the cart methods, call every subscribed IEntityChangedCallback
 * synchronously so views can refresh. Loading runs through get_existing_business or
 * get_all_businesses, which query the columns array and hand each row to init_from_cursor.
 * init_from_cursor reads by the *_COL index constants, so those constants must match the array
 * order. persist writes the row inside APIGateway.padlock, after first persisting child details,
 * the shopping module and the gym realm info when asked to recurse.
 */
package com.obromex.businessandme;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Business {

	public static final boolean DETAILS_KEPT_IN_JSON = true;
	
	/**
	 * JSON key names; the external-business payload built in get_external_business_added_json uses
	 * them.
	 */
	private static final String NAME = "Name";
	private static final String ADDRESS = "Address";
	private static final String CITY = "City";
	private static final String STATE = "State";
	private static final String EXTERNAL_ID = "ExternalId";
	private static final String TAGS = "Tags";
	private static final String LATITUDE = "Latitude";
	private static final String LONGITUDE = "Longitude";
	private static final String DEVICE_ID = "DeviceId";
	private static final String COUNTRY = "Country";
	private static final String CONTACT = "Contact";
	
	public boolean is_active() {
		return is_active;
	}
	public void set_active(boolean value) {
		is_active = value;
	}
	private boolean is_active = true;
	private String _address;
	public String get_address() {
		return _address;
	}
	
	public String get_business_description() {
		// The stored text can hold literal backslash-n sequences. For example "Open\nDaily", with
		// a real backslash, becomes two lines, and backslash-r sequences are dropped. Null yields
		// an empty string.
		return _business_description == null ? 
				"" : 
				_business_description.replace("\\n","\n").replace("\\r", "");
	}
	public String get_email() {
		return _email;
	}
	public String get_id_technical() {
		return id_technical;
	}
	public float get_lat() {
		return _lat;
	}
	public float get_lon() {
		return _lon;
	}
	public String get_name() {
		return _name;
	}
	public String get_phone() {
		return _phone;
	}
	public String get_json() {
		return _json;
	}
	
	public String get_city() {
		return _city;
	}
	public String get_country() {
		return _country;
	}
	public String get_notes() {
		return _notes;
	}
	public Date get_last_refreshed() {
		return _last_refreshed;
	}
	public byte[] get_photo() {
		return _photo;
	}

	public byte[] get_qr_code() {
		return _qr_code;
	}
	
	public boolean get_has_photo() {
		return _has_photo;
	}
	public String get_color_scheme() {
		return _color_scheme;
	}
	public boolean get_has_errors() {
		// The flag is kept as an int (0 or 1) because that is how it is stored in the "errors"
		// column.
		return _errors != 0;
	}
	public ArrayList<BusinessDetails> get_details() {
		return _details;
	}
	public ArrayList<ShoppingBasketItem> get_shopping_cart() {
		return _shopping_cart;
	}
	public boolean get_must_refresh() {
		return must_refresh;
	}
	
	public String get_work_hours() {
		return _work_hours == null ? 
				"" : 
				_work_hours.replace("\\n","\n").replace("\\r", "");
	}
	
	public BusinessDetails get_checkout_page() {
		return checkout_page;
	}
	
	public boolean get_is_gym_realm() {
		return _is_gym_realm;
	}
	
	public void set_address(String value) {
		_address = value;
		notify_for_change();
	}
	public void set_business_description(String value) {
		this._business_description = value;
		notify_for_change();
	}
	public void set_email(String value) {
		_email = value;
		notify_for_change();
	}
	public void set_id_technical(String value) {
		id_technical = value;
		notify_for_change();
	}
	public void set_lat(float value) {
		_lat = value;
		notify_for_change();
	}
	public void set_lon(float value) {
		_lon = value;
		notify_for_change();
	}
	public void set_name(String value) {
		_name = value;
		notify_for_change();
	}
	public void set_phone(String value) {
		_phone = value;
		notify_for_change();
	}
	public void set_json(String value) {
		_json = value;
		notify_for_change();
	}
	
	public void set_city(String value) {
		_city = value;
		notify_for_change();
	}
	
	public void set_country(String value) {
		_country = value;
		notify_for_change();
	}
	
	public void set_notes(String value) {
		_notes = value;
		notify_for_change();
	}
	
	public void set_last_refreshed(Date value) {
		_last_refreshed = value;
		notify_for_change();
	}
	public void set_photo(byte[] value) {
		_photo = value;
		notify_for_change();
	}
	public void set_qr_code(byte[] value) {
		_qr_code = value;
		notify_for_change();
	}
	
	public void set_has_photo(boolean value) {
		_has_photo = value;
		notify_for_change();
	}
	
	public void set_has_errors(boolean value) {
		_errors = value ? 1 : 0;
		notify_for_change();
	}
	public void set_color_scheme(String value) {
		_color_scheme = value;
		notify_for_change();
	}
	/**
	 * The new list replaces the one built in the constructor or loaded in init_from_cursor, and
	 * becomes the list that persist and is_photo_downloaded walk.
	 */
	public void set_details(ArrayList<BusinessDetails> value) {
		_details = value;
		notify_for_change();
	}
	public void set_shopping_cart(ArrayList<ShoppingBasketItem> value) {
		// Unlike most setters, this one and the next three do not notify callbacks.
		_shopping_cart = value;
	}
	public void set_must_refresh(boolean value) {
		must_refresh = value;
		notify_for_change();
	}
	
	public void set_work_hours(String value) {
		_work_hours = value;
		notify_for_change();
	}
	
	public void set_checkout_page(BusinessDetails value) {
		checkout_page = value;
	}
	
	public void set_gr_info(GymRealmInfo value) {
		_gr_info = value;
	}
	
	public void set_is_gym_realm(boolean value) {
		_is_gym_realm = value;
	}
	// Fields
	private String id_technical;
	private String _name;
	private String _city;
	private String _country;
	private String _notes;
	private String _business_description;
	private String _email;
	private float _lat;
	private float _lon;
	private String _phone;
	private Date _last_refreshed;
	private byte[] _photo;
	private byte[] _qr_code;
	private boolean _has_photo;
	private String _color_scheme;
	/**
	 * Set to 1 or 0 by set_has_errors. Any nonzero value read from the database also counts as
	 * having errors.
	 */
	private int _errors;
	private boolean _is_gym_realm;
	
	// Not persisted
	private boolean must_refresh;
	private ArrayList<ShoppingBasketItem> _shopping_cart;
	
	private ArrayList<BusinessDetails> _details;
	private String _work_hours;
	private String _json;
	private ShoppingModule shopping_module;
	private BusinessDetails checkout_page;
	private GymRealmInfo _gr_info;
	private ArrayList<IEntityChangedCallback> callbacks;
	
	
	
	
	/**
	 * Projection used by every query in this class. A column's position here is its index in the
	 * cursor, which the *_COL constants below depend on. For example, position 11 is
	 * "color_scheme", so COL_SCHEME_COL is 11. has_photo is not in this list, so loaded objects
	 * keep _has_photo false.
	 */
	static String[] columns = new String[] {
		"address",
		"business_description",
		"email",
		"id_technical",
		"lat",
		"lon",
		"name",
		"phone",
		"last_refreshed",
		"photo",
		"qr_code",
		"color_scheme",
		"work_hours",
		"errors",
		"json",
		"notes",
		"city",
		"country",
		"is_gym_realm"
	};

	
	static final int COL_SCHEME_COL = 11;
	static final int ERRORS_COL = 13;
	static final int ADDRESS_COL = 0; 
	static final int BUSINESS_DESCRIPTION_COL = 1;
	static final int EMAIL_COL = 2;
	static final int ID_TECHNICAL_COL = 3;
	static final int LAT_COL = 4;
	static final int LON_COL = 5;
	static final int NAME_COL = 6;
	static final int PHONE_COL = 7;
	static final int LAST_REFRESHED_COL = 8;
	static final int PHOTO_COL = 9;
	static final int QR_CODE_COL = 10;
	static final int WORK_HOURS_COL = 12;
	static final int JSON_COL = 14;
	static final int NOTES_COL = 15;
	static final int CITY_COL = 16;
	static final int COUNTRY_COL = 17;
	static final int GYM_REALM_COL = 18;
	
	public Business() {
		callbacks = new ArrayList<IEntityChangedCallback>();
		_details = new ArrayList<BusinessDetails>();
	}
	
	public void subscribe_callback(IEntityChangedCallback callback) {
		callbacks.add(callback);
	}
	
	public void unsubscribe_callback(IEntityChangedCallback callback) {
		callbacks.remove(callback);
	}
	
	public void force_entity_changed() {
		notify_for_change();
	}
	
	/**
	 * Runs each callback on the calling thread, in subscription order. A callback that subscribes
	 * or unsubscribes during the loop changes callbacks.size() while the index walks it.
	 */
	private void notify_for_change() {
		for (int i = 0; i < callbacks.size(); i++) {
			IEntityChangedCallback callback = callbacks.get(i);
			callback.entity_updated(this);
		}
	}
	
	public void persist() {
		persist(true, false);
	}
	
	public void persist_async() {
		persist_async(true,false);
	}
	
	public void persist_async(boolean recursive, boolean force_existing) {
		// The fourth argument is PersistThread's delete flag. Passing false here means the thread
		// saves the business; delete_async passes true.
		PersistThread pt = new PersistThread(this, recursive, force_existing,false, null);
		pt.start();
	}
	
	public void persist(boolean recursive, boolean force_existing) {
		APIGateway.log_i("Qlibri", String.format("Business.Persist Called. Recursive: %s; Force Existing: %s;", 
				recursive ? "true" : "false",
				force_existing ? "true" : "false"));
		// The existence check and the write happen under the same shared lock. Without it, two
		// concurrent persists of a new id could both see no row and both insert.
		synchronized(APIGateway.padlock) {
			boolean is_new = false;
			// With force_existing the lookup is skipped and an update is always issued. If the row
			// does not exist, that update changes nothing.
			if (!force_existing) {
				Business working = get_existing_business(id_technical);
				if (working == null) {
					is_new = true;
				}
			}
			
			// Only Foursquare-backed (id prefixed "fs_") or gym realm businesses store their
			// details as separate rows. Other businesses rebuild details from _json on load, so
			// they are not written here.
			if ((is_foursquare() || _is_gym_realm) && recursive) {
				// Persist all details
				APIGateway.log_i(String.format("Recursively persisting %d details as it is either Foursquare or GymRealm business", _details.size()));
				// Detail photos are written only for gym realm businesses.
				boolean write_photo = _is_gym_realm;
				for (int i = 0; i < _details.size(); i++) {
					BusinessDetails bd = _details.get(i);
					bd.persist(write_photo,recursive);
				}
			}
			if (recursive) {
				// These getters lazily load from the database when nothing is cached, so a module
				// that was never created stays null and is skipped.
				ShoppingModule sm = get_shopping_module();
				if (sm != null)
					sm.persist();
				GymRealmInfo gr_info = get_gym_realm_info();
				if (gr_info != null)
					gr_info.persist();
			}
			// has_photo is not in this set. An update keeps its stored value, and an insert leaves
			// it unset.
			ContentValues cv = new ContentValues();
			cv.put("address", _address);
			cv.put("notes", _notes);
			cv.put("city", _city);
			cv.put("country", _country);
			cv.put("business_description", _business_description);
			cv.put("email", _email);
			cv.put("id_technical", id_technical);
			cv.put("lat", _lat);
			cv.put("lon", _lon);
			cv.put("name", _name);
			cv.put("phone", _phone);
			cv.put("last_refreshed", VisualEffectsService.date_to_string(_last_refreshed));
			cv.put("photo", _photo);
			cv.put("qr_code", _qr_code);
			cv.put("color_scheme", _color_scheme);
			cv.put("work_hours",_work_hours);
			cv.put("errors", _errors);
			cv.put("json", _json);
			cv.put("is_gym_realm", _is_gym_realm ? 1 : 0);
			
			SQLiteDatabase db = null;
			try {
				db = APIGateway.get_current_write_db();
				// is_new is true only when force_existing was false and no row was found. In every
				// other case the existing row is updated by id_technical.
				if (is_new)
					db.insert("business", null, cv);
				else
					db.update("business", cv, "id_technical=?", new String[] { String.valueOf(id_technical) });
			}
			catch(Exception ex) 
			{
				// Write failures are only logged, so the caller gets no sign that the row was not
				// saved. The database is still closed in finally.
				Log.e("EX",ex.toString());
			}
			finally {
				if (db != null)
					db.close();
			}
		}
	}
	
	/**
	 * parent must be a Business or a BusinessDetails; any other type fails on the cast. The
	 * exact-class test sends a Business subclass to the BusinessDetails branch. Stored children of
	 * the parent that are absent from its in-memory (downloaded) list are deleted, then the same
	 * pruning runs for each in-memory child, depth first.
	 */
	public static void remove_redundant(Object parent) {
		ArrayList<BusinessDetails> current_details;
		ArrayList<BusinessDetails> _details;
		
		if (parent.getClass() == Business.class) {
			current_details = BusinessDetails.get_details_for_business((Business)parent);
			_details = ((Business)parent).get_details();
		}
		else {
			current_details = BusinessDetails.get_children_for_parent_with_id(((BusinessDetails)parent).get_id_technical());
			_details = ((BusinessDetails)parent).get_details();
		}
		
		remove_redundant(_details, current_details);
		
		for (int i = 0; i < _details.size(); i++) {
			remove_redundant(_details.get(i));
		}
	}
	
	/**
	 * Stored pages are matched to downloaded ones by id_technical. For example, downloaded ids {a,
	 * b} and stored ids {a, c} delete only c. Downloaded pages never found in storage are left
	 * alone, and a downloaded page with a null id throws on equals. The cost grows as stored count
	 * times downloaded count.
	 */
	public static void remove_redundant(ArrayList<BusinessDetails> downloaded, ArrayList<BusinessDetails> current_pages) {
		// Remove pages that are not downloaded
		for (int i = current_pages.size() - 1; i >= 0; i--) {
			BusinessDetails current = current_pages.get(i);
			boolean found = false;
			for (int j = downloaded.size() - 1; j >= 0; j--) {
				BusinessDetails new_details = downloaded.get(j);
				if (new_details.get_id_technical().equals(current.get_id_technical())) {
					found = true;
					break;
				}
			}
			if (!found) {
				current.delete();
			}
		}
	}
	
	public void delete_async(ICallback callback) {
		// The third flag set to true tells PersistThread to delete rather than save; the callback
		// is handed to the thread.
		PersistThread pt = new PersistThread(this,true,true,true,callback);
		pt.start();
	}
	
	/**
	 * The database argument is not used; a fresh write handle is fetched and closed here. When
	 * recursively is true, child details are deleted before the business row.
	 */
	public void delete(SQLiteDatabase database, boolean recursively) {
		if (recursively) {
			BusinessDetails.delete_recursively(get_details());
		}
		
		SQLiteDatabase write_database = APIGateway.get_current_write_db();
		// Locks on the returned handle object, so this excludes other code only if it locks on the
		// same instance.
		synchronized(write_database) {
			write_database.delete("business", "id_technical=?", new String[] { String.valueOf(id_technical) });
			write_database.close();
		}
	}
	
	private void copy_from(Business b) {
		_address = b._address;
		_business_description = b._business_description;
		_email = b._email;
		id_technical = b.id_technical;
		_lat = b._lat;
		_lon = b._lon;
		_name = b._name;
		_phone = b._phone;
		_last_refreshed = b._last_refreshed;
		_photo = b._photo;
		_qr_code = b._qr_code;
		_has_photo = b._has_photo;
		_color_scheme = b._color_scheme;
		_work_hours = b._work_hours;
		_errors = b._errors;
		_is_gym_realm = b._is_gym_realm;
				
		// The copy takes over b's subscribers in place of its own, so later changes notify b's
		// listeners.
		callbacks.clear();
		for (int i = 0; i < b.callbacks.size(); i++) {
			callbacks.add(b.callbacks.get(i));
		}
		
	}
	
	/**
	 * Returns null when no row has this id. The cursor and the read database are closed on both
	 * paths.
	 */
	public static Business get_existing_business(String id_technical) {
		Business result = null;
		
		SQLiteDatabase db = APIGateway.get_current_read_db();
		Cursor c = db.query(false, "business", Business.columns, "id_technical=?", new String[] { String.valueOf(id_technical) }, null, null, null, null);
		if (!c.moveToFirst()) {
			c.close();
			db.close();
		}
		else {
			result = new Business();
			result.init_from_cursor(c);
			c.close();
			db.close();
		}
		
		return result;
	}
	
	public static ArrayList<Business> get_all_businesses() {
		ArrayList<Business> result = new ArrayList<Business>();
		SQLiteDatabase db = APIGateway.get_current_read_db();
		// A null read database yields an empty list rather than an error.
		if (db != null) {
			Cursor c = db.query(false, "business", Business.columns, null, null, null, null, null, null);
			if (!c.moveToFirst()) {
				c.close();
				db.close();
			}
			else {
				do {
					Business business = new Business();
					business.init_from_cursor(c);
					result.add(business);
				} while (c.moveToNext());
				c.close();
				db.close();
			}
		}
		return result;
	}
	
	public boolean has_contact_details() {
		// Coordinates count as contact data only when nonzero, so a business at exactly (0, 0)
		// with no phone, address or email has none.
		return _lat != 0 || _lon != 0 || !VisualEffectsService.is_null_or_empty(_phone)
				|| !VisualEffectsService.is_null_or_empty(_address)
				|| !VisualEffectsService.is_null_or_empty(_email)
				;
	}
	
	public boolean has_email() {
		return !VisualEffectsService.is_null_or_empty(_email);
	}
	
	public ArrayList<String> get_phones() {
		ArrayList<String> res;
		
		if (_phone == null || _phone.equals("")) {
			res = new ArrayList<String>(0);
		}
		else {
			String[] phones = null;
			// Splits on commas or semicolons, trims, and drops empty parts. For example "123,
			// 456;;789 " gives ["123", "456", "789"].
			phones = _phone.split(",|;");
			res = new ArrayList<String>();
			for (int i = 0; i < phones.length; i++) {
				if (phones[i] != null && phones[i].trim().length() > 0) {
					res.add(phones[i].trim());
				}
			}
		}
		
		return res;
	}
	
	/**
	 * The cursor must come from a query using the columns projection, because every read is by
	 * position. id_technical, _json and _is_gym_realm are read before the details branch, which
	 * depends on them.
	 */
	private void init_from_cursor(Cursor c) {
		_address = c.getString(Business.ADDRESS_COL);
		_email = c.getString(Business.EMAIL_COL);
		_business_description = c.getString(Business.BUSINESS_DESCRIPTION_COL);
		id_technical = c.getString(Business.ID_TECHNICAL_COL);
		_lat = c.getFloat(Business.LAT_COL);
		_lon = c.getFloat(Business.LON_COL);
		_name = c.getString(Business.NAME_COL);
		_phone = c.getString(Business.PHONE_COL);
		_work_hours = c.getString(Business.WORK_HOURS_COL);
		_errors = c.getInt(Business.ERRORS_COL);
		_color_scheme = c.getString(Business.COL_SCHEME_COL);
		_json = c.getString(Business.JSON_COL);
		_notes = c.getString(Business.NOTES_COL);
		_city = c.getString(Business.CITY_COL);
		_country = c.getString(Business.COUNTRY_COL);
		_is_gym_realm = c.getInt(Business.GYM_REALM_COL) > 0;
		
		APIGateway ag = new APIGateway();
		APIGateway.log_i(String.format("Initializing business. Is Foursquare: %b, Is Gym Realm: %b", is_foursquare(), _is_gym_realm));
		// Plain businesses build their detail pages in memory from _json. Foursquare and gym realm
		// businesses load stored detail rows, which replace the list created in the constructor.
		if (!is_foursquare() && !_is_gym_realm)
			ag.create_inmem_business_details_from_json(this);
		else {
			// ensure details are downloaded
			APIGateway.log_i("Getting details for business as it is either is_foursquare or gym_realm");
			_details = BusinessDetails.get_details_for_business(this);
			APIGateway.log_i(String.format("Number of details retreived %d",_details == null ? 0 : _details.size()));
		}
		
		String last_ref_string = c.getString(Business.LAST_REFRESHED_COL);
		// A missing or blank timestamp leaves _last_refreshed null. A parse failure is printed and
		// also leaves it null.
		if (last_ref_string != null && last_ref_string.trim().length() > 0) {
			try {
				_last_refreshed = VisualEffectsService.string_to_date(last_ref_string);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		_photo = c.getBlob(Business.PHOTO_COL);
		_qr_code = c.getBlob(Business.QR_CODE_COL);
	}
	
	/**
	 * Returns false as soon as any detail page still lacks its photo. Otherwise it is true when
	 * this business expects no photo, or when the photo bytes are present. For example, two detail
	 * pages that are ready, with _has_photo true and _photo null, give false.
	 */
	public boolean is_photo_downloaded() {
		boolean result = false;
		synchronized(this) {
			
			for (int i = 0; i < _details.size(); i++) {
				BusinessDetails bd = _details.get(i);
				if (!bd.is_photo_downloaded()) {
					return result;
				}
			}
			
			if (!_has_photo) {
				result = true;
			}
			else if (_photo != null) {
				result = true;
			}
		}
		return result;
	}
	
	public Bitmap decode_photo() {
		return _photo == null ? null : VisualEffectsService.bytes_to_bitmap(_photo);
	}
	
	public Bitmap decode_qr_code() {
		return _qr_code == null ? null : VisualEffectsService.bytes_to_bitmap(_qr_code);
	}
	
	public ShoppingModule get_shopping_module() {
		ensure_shopping_module();
		return shopping_module;
	}
	
	public GymRealmInfo get_gym_realm_info() {
		ensure_gr_info();
		return _gr_info;
	}
	
	public void set_shopping_module (ShoppingModule sm) {
		shopping_module = sm;
	}

	/**
	 * The lookup repeats on each call while no module is stored, because a null result is not
	 * cached.
	 */
	private void ensure_shopping_module() {
		if (shopping_module == null) {
			shopping_module = ShoppingModule.get_existing_shopping_module_for_business(id_technical);
		}
	}
	
	private void ensure_gr_info() {
		if (_gr_info == null) {
			_gr_info = GymRealmInfo.get_existing_gym_realm_info_for_business(id_technical);
		}
	}

	/**
	 * Each call appends a new item even when the same product is already in the cart; quantities
	 * are not merged. The list is created on first use.
	 */
	public void add_product_to_shopping_cart(BusinessDetails product, int count, HashMap<String,String> custom_fields) {
		if (_shopping_cart == null) {
			_shopping_cart = new ArrayList<ShoppingBasketItem>();
		}
		ShoppingBasketItem item = new ShoppingBasketItem();
		item.set_product(product);
		item.set_count(count);
		item.set_custom_fields(custom_fields);
		
		_shopping_cart.add(item);
		notify_for_change();
	}
	
	public void empty_shopping_cart() {
		// When no cart was ever created, this does nothing and sends no notification.
		if (_shopping_cart != null) {
			_shopping_cart.clear();
			notify_for_change();
		}
	}
	
	public void remove_from_shopping_cart(ShoppingBasketItem item) {
		if (_shopping_cart != null) {
			_shopping_cart.remove(item);
			notify_for_change();
		}

	}
	
	// FOURSQUARE INTEGRATION
	public String get_foursquare_url() {
		return get_foursquare_url(get_id_technical());
	}
	
	
	/**
	 * Returns null for ids without the "fs_" prefix. Otherwise the prefix is cut off and the rest
	 * is used as the Foursquare venue reference, so "fs_abc" yields a venue URL ending in "abc"
	 * before the query string.
	 */
	public static String get_foursquare_url(String technical_id) {
		String result = null;
		if (!is_foursquare(technical_id))
			return result;
		String fs_reference = technical_id.substring(3);
		result = String.format("https://api.foursquare.com/v2/venues/%s?client_id=YOUR_FOURSQUARE_CLIENT_ID&client_secret=YOUR_FOURSQUARE_CLIENT_SECRET&v=20130412",
				fs_reference);
				
		return result;
	}

	public boolean is_foursquare() {
		return is_foursquare(get_id_technical());
	}
	
	public static boolean is_foursquare(String id) {
		return id != null && id.startsWith("fs_");
	}
	
	/**
	 * Builds the payload describing an externally sourced business, including this device's id
	 * taken from the running activity instance. Any JSONException is swallowed, and the method
	 * then returns null.
	 */
	public String get_external_business_added_json() {
		String result = null;
		try {
			JSONObject json = new JSONObject();
			json.put(Business.EXTERNAL_ID, get_id_technical());
			json.put(Business.NAME, get_name());
			json.put(Business.CITY, get_city());
			json.put(Business.ADDRESS, get_address());
			json.put(Business.COUNTRY, get_country());
			json.put(Business.LONGITUDE, get_lon());
			json.put(Business.LATITUDE, get_lat());
			json.put(Business.DEVICE_ID, BusinessAndMeActivity.instance.get_device_id());
			
			result = json.toString();
		} catch (JSONException ex) {}
		
		return result;
	}

	
	
}
