/*
 * Talks to the app's server and turns its answers into the app's objects. Plain requests go
 * through download_from_url and post_json, which run on FetchThread or PostThread. The business
 * methods wrap those callbacks to parse the body, mostly with string_to_json_array and
 * business_from_json, and then hand the result on through post_to_main_looper. A scanned card is
 * the one path that does several steps in a row: download_business_with_scanned_url fetches the
 * body with download_string on its own thread, builds the page tree from the kept JSON, and then
 * fetches the images one after another. The static read and write database handles are shared by
 * the whole process and guarded by the class lock.
 */
package com.obromex.businessandme;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gateway to the app's own server, and the helpers the other gateways share.
 *
 * A business arrives as one JSON object: Id, Name, Description, Address, City, Country, Email,
 * Phone, Latitude, Longitude, WorkHours, ColorScheme, LastRefreshed (the server copy's last change),
 * HasPhoto, Details (the page tree), ShoppingModule and CheckoutPage. A page has Id, Name,
 * Description, Type (BusinessDetails.TYPE_*), Order, Date, Price, ActionLabel, HasPhoto,
 * CustomFields and Details (its children); a custom field has Id, Type (CustomField.FIELD_TYPE_*),
 * SubType, Name, Label, Items, Value and IsMandatory. The JSON is kept in the business row, and the
 * pages are rebuilt from it when the business is read back. Photos and QR codes are fetched by id.
 *
 * The business methods hand their results to the main looper; download_from_url, post_json and the
 * image downloads call back on their own thread.
 */
public class APIGateway
{
	private static final String TAG = "Qlibri";

	public static final Object padlock = new Object();

	private static final String SERVER_URL = "http://www.bizcards.example";
	/**
	 * %s is the business's technical id, which get_business_redirect_url inserts without
	 * URL-encoding.
	 */
	private static final String BUSINESS_URL = SERVER_URL + "/url/b/%s";
	/**
	 * download_business_with_scanned_url appends these to a scanned URL unless it already contains
	 * fromApp=.
	 */
	private static final String APP_PARAMETERS = "fromApp=true&os=Android&src=App";
	/**
	 * The width comes from the caller for a business photo; a page photo (DETAILS_PHOTO_URL)
	 * always uses the display width.
	 */
	private static final String PHOTO_URL = SERVER_URL + "/photos/%s?w=%d";
	private static final String DETAILS_PHOTO_URL = SERVER_URL + "/photos/%s/%s?w=%d";
	private static final String QR_CODE_URL = SERVER_URL + "/qr/%s";
	private static final String SCANS_URL = SERVER_URL + "/api/scans";
	/**
	 * check_must_refresh_business compares the answer body with "true" exactly.
	 */
	private static final String MUST_REFRESH_URL = SERVER_URL + "/api/mustrefresh/%s?since=%s";
	private static final String SEARCH_URL = SERVER_URL + "/api/search?q=%s";
	private static final String BUSINESSES_URL = SERVER_URL + "/api/businesses";
	private static final String PUSH_URL = SERVER_URL + "/api/push";
	private static final String EXTERNAL_BUSINESS_URL = SERVER_URL + "/api/external";

	/**
	 * The same keys are used at every level of the page tree, so a page and a custom field both
	 * read their Id, Name and Type from the same constants.
	 */
	private static final String ID = "Id";
	private static final String NAME = "Name";
	private static final String DESCRIPTION = "Description";
	private static final String ADDRESS = "Address";
	private static final String CITY = "City";
	private static final String COUNTRY = "Country";
	private static final String EMAIL = "Email";
	private static final String PHONE = "Phone";
	private static final String LATITUDE = "Latitude";
	private static final String LONGITUDE = "Longitude";
	private static final String WORK_HOURS = "WorkHours";
	private static final String COLOR_SCHEME = "ColorScheme";
	private static final String LAST_REFRESHED = "LastRefreshed";
	private static final String HAS_PHOTO = "HasPhoto";
	private static final String DETAILS = "Details";
	private static final String CHECKOUT_PAGE = "CheckoutPage";
	private static final String TYPE = "Type";
	private static final String ORDER = "Order";
	private static final String DATE = "Date";
	private static final String PRICE = "Price";
	private static final String ACTION_LABEL = "ActionLabel";
	private static final String CUSTOM_FIELDS = "CustomFields";
	private static final String SUB_TYPE = "SubType";
	private static final String LABEL = "Label";
	private static final String ITEMS = "Items";
	private static final String VALUE = "Value";
	private static final String IS_MANDATORY = "IsMandatory";
	private static final String ADD_TO_CART_LABEL = "AddToCartLabel";
	private static final String CURRENCY = "Currency";

	/**
	 * Set by whoever opens the database; the setters take no reference of their own, and the
	 * getters add one for each caller.
	 */
	private static SQLiteDatabase current_read_db;
	private static SQLiteDatabase current_write_db;

	// LOGGING

	public static void log_i(String message)
	{
		log_i(TAG, message);
	}

	public static void log_i(String tag, String message)
	{
		// A null message goes out as the text "null", so Log.i never receives a null message.
		Log.i(tag, message == null ? "null" : message);
	}

	public static void log_i(String tag, String message, int level)
	{
		log_i(tag, message);
	}

	// DATABASES

	/**
	 * Every caller closes the handle it gets, so each one is handed out with a reference of its
	 * own, and the close only gives that reference back.
	 */
	public static synchronized SQLiteDatabase get_current_read_db()
	{
		return share(current_read_db);
	}

	public static synchronized void set_current_read_db(SQLiteDatabase value)
	{
		current_read_db = value;
	}

	public static synchronized SQLiteDatabase get_current_write_db()
	{
		return share(current_write_db);
	}

	public static synchronized void set_current_write_db(SQLiteDatabase value)
	{
		current_write_db = value;
	}

	private static SQLiteDatabase share(SQLiteDatabase db)
	{
		// A missing or closed handle is returned unchanged and without a reference, so callers
		// have to check it for null and isOpen themselves.
		if (db != null && db.isOpen())
			db.acquireReference();
		return db;
	}

	// SHARED HELPERS

	/**
	 * Returns null for null, empty or malformed text.
	 */
	public static JSONObject string_to_json(String s)
	{
		try
		{
			// Blank text returns null without trying to parse: "  " gives null, "{}" gives an
			// empty object, and "[1]" is logged and gives null.
			return is_blank(s) ? null : new JSONObject(s);
		}
		catch (JSONException e)
		{
			log_i(String.format("Not a JSON object: %s", s));
			return null;
		}
	}

	public static JSONArray string_to_json_array(String s)
	{
		try
		{
			// Same rules as string_to_json, for arrays.
			return is_blank(s) ? null : new JSONArray(s);
		}
		catch (JSONException e)
		{
			log_i(String.format("Not a JSON array: %s", s));
			return null;
		}
	}

	private static boolean is_blank(String s)
	{
		return s == null || s.trim().length() == 0;
	}

	/**
	 * Trims the text and folds runs of white space other than line breaks into one space; null
	 * gives "".
	 */
	public static String normalize_string(String s)
	{
		// Example: "  a\t\tb \n c " becomes "a b \n c". The tabs and spaces fold to single spaces,
		// the newline stays, and trim removes both ends.
		return s == null ? "" : s.replaceAll("[ \\t\\x0B\\f]+", " ").trim();
	}

	public static String url_encode(String s)
	{
		try
		{
			// Encodes as form data, so "a b&c" becomes "a+b%26c" and null becomes "".
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return s;
		}
	}

	public static String get_business_redirect_url(Business b)
	{
		// For id "42" the result ends in /url/b/42?fromApp=true&os=Android&src=App.
		return String.format(BUSINESS_URL + "?" + APP_PARAMETERS, b.get_id_technical());
	}

	private static void post_to_main_looper(final ICallback callback, final Object result, final Object user_state)
	{
		// With a null callback the result is dropped and nothing is posted.
		if (callback == null)
			return;
		// A new Handler on the main looper for each call. The callback runs on the UI thread after
		// the work already queued there, whatever thread produced the result.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				callback.async_operation_completed(result, user_state);
			}
		});
	}

	// TRANSPORT

	/**
	 * The callback gets the body, or null when the download fails or the body is empty.
	 */
	public void download_from_url(String url, Object user_state, final ICallback callback)
	{
		// Wraps the caller's callback so that a blank body becomes null, leaving one failure
		// value. The callback still runs on the fetch thread.
		FetchThread ft = new FetchThread(url, user_state, new ICallback()
		{
			public void async_operation_completed(Object result, Object state)
			{
				String s = (String)result;
				if (callback != null)
					callback.async_operation_completed(is_blank(s) ? null : s, state);
			}
		});
		ft.start();
	}

	/**
	 * The callback gets "OK" for an empty 200 answer, the body of any other 200 answer, and "" on
	 * failure (see PostThread).
	 */
	public void post_json(String json, String url, ICallback callback)
	{
		PostThread pt = new PostThread(url, null, callback, json);
		pt.start();
	}

	private static String download_string(String url)
	{
		// A one-slot array lets the anonymous callback hand the body back to this method.
		final String[] result = new String[1];
		// This calls run(), not start(), so the fetch happens on the calling thread and result[0]
		// is set before the return. It therefore belongs off the main thread, as in
		// download_business_with_scanned_url.
		new FetchThread(url, null, new ICallback()
		{
			public void async_operation_completed(Object res, Object state)
			{
				result[0] = (String)res;
			}
		}).run();
		return is_blank(result[0]) ? null : result[0];
	}

	// BUSINESSES

	/**
	 * Downloads the business of a card URL with its photo, QR code and the photos of its top
	 * pages. The callback gets the Business, or null when the download fails.
	 */
	public void download_business_with_scanned_url(final String url, final ICallback callback)
	{
		new Thread()
		{
			public void run()
			{
				// Example: ".../b/7" becomes ".../b/7?fromApp=true&os=Android&src=App", and
				// ".../b/7?x=1" gets "&" instead of "?". A URL that already contains fromApp= is
				// used as it is.
				String app_url = url.contains("fromApp=") ? url : url + (url.contains("?") ? "&" : "?") + APP_PARAMETERS;
				log_i(String.format("Downloading business from %s", app_url));
				// No body, a body that is not an object, or a missing Id all give null here, and
				// the callback then receives null.
				Business b = business_from_json(string_to_json(download_string(app_url)), true);
				if (b != null)
				{
					// The pages must exist before the loop below walks b.get_details(). They are
					// built from the JSON that business_from_json kept because keep_json is true.
					create_inmem_business_details_from_json(b);
					if (b.get_has_photo())
						b.set_photo(FetchImageThread.download_bytes_from_url(String.format(PHOTO_URL, b.get_id_technical(), VisualEffectsService.get_display_width())));
					b.set_qr_code(FetchImageThread.download_bytes_from_url(String.format(QR_CODE_URL, b.get_id_technical())));
					// Only top-level pages are visited; photos of nested pages are not fetched
					// here.
					for (BusinessDetails bd : b.get_details())
					{
						if (bd.get_has_photo())
						{
							bd.set_photo(FetchImageThread.download_bytes_from_url(get_details_photo_url(bd)));
							bd.persist(true, false);
						}
					}
				}
				// This is posted even when b is null, so the caller always hears back on the main
				// thread.
				post_to_main_looper(callback, b, null);
			}
		}.start();
	}

	/**
	 * With keep_json false (the list answers), the business keeps no JSON, so
	 * create_inmem_business_details_from_json builds no pages for it.
	 */
	private static Business business_from_json(JSONObject json, boolean keep_json)
	{
		if (json == null)
			return null;
		Business b = new Business();
		b.set_id_technical(json.optString(ID, null));
		// A business without Id is dropped, and businesses_callback leaves it out of its list.
		if (b.get_id_technical() == null)
			return null;
		b.set_name(json.optString(NAME, null));
		b.set_business_description(json.optString(DESCRIPTION, null));
		b.set_address(json.optString(ADDRESS, null));
		b.set_city(json.optString(CITY, null));
		b.set_country(json.optString(COUNTRY, null));
		b.set_email(json.optString(EMAIL, null));
		b.set_phone(json.optString(PHONE, null));
		// Missing coordinates become 0, 0 instead of an absent value.
		b.set_lat((float)json.optDouble(LATITUDE, 0));
		b.set_lon((float)json.optDouble(LONGITUDE, 0));
		b.set_work_hours(json.optString(WORK_HOURS, null));
		b.set_color_scheme(json.optString(COLOR_SCHEME, null));
		b.set_has_photo(json.optBoolean(HAS_PHOTO, false));
		b.set_last_refreshed(parse_date(json.optString(LAST_REFRESHED, null)));
		if (keep_json)
			b.set_json(json.toString());
		return b;
	}

	private static java.util.Date parse_date(String s)
	{
		try
		{
			// Blank or unparseable text gives the current time, never null. A business without
			// LastRefreshed therefore counts as refreshed at the moment it was read.
			return is_blank(s) ? new java.util.Date() : VisualEffectsService.string_to_date(s);
		}
		catch (ParseException e)
		{
			return new java.util.Date();
		}
	}

	/**
	 * Rebuilds the pages, the checkout page and the shopping module of a business from its JSON.
	 */
	public void create_inmem_business_details_from_json(Business b)
	{
		// Works only from the JSON kept on the business. Without that JSON nothing is changed, and
		// any earlier pages stay.
		JSONObject json = string_to_json(b.get_json());
		if (json == null)
			return;
		// Replaces the whole page list, with an empty list when Details is missing.
		b.set_details(details_from_json(json.optJSONArray(DETAILS), b, null));
		JSONObject checkout = json.optJSONObject(CHECKOUT_PAGE);
		// The checkout page is built like a top-level page, with no parent.
		if (checkout != null)
			b.set_checkout_page(details_from_json(checkout, b, null));
		JSONObject sm_json = json.optJSONObject(ShoppingModule.JSON_KEY_NAME);
		if (sm_json != null)
		{
			ShoppingModule sm = new ShoppingModule();
			// The shopping module takes its business id from the business, not from its own JSON.
			sm.set_id_technical(sm_json.optString(ID, null));
			sm.set_business_id(b.get_id_technical());
			sm.set_add_to_cart_label(sm_json.optString(ADD_TO_CART_LABEL, null));
			sm.set_currency(sm_json.optString(CURRENCY, null));
			b.set_shopping_module(sm);
		}
	}

	private static ArrayList<BusinessDetails> details_from_json(JSONArray array, Business b, BusinessDetails parent)
	{
		ArrayList<BusinessDetails> result = new ArrayList<BusinessDetails>();
		// A null array gives an empty list, never null. Entries that are not objects are skipped,
		// so positions in the result can differ from those in the JSON.
		for (int i = 0; array != null && i < array.length(); i++)
		{
			JSONObject json = array.optJSONObject(i);
			if (json != null)
				result.add(details_from_json(json, b, parent));
		}
		return result;
	}

	private static BusinessDetails details_from_json(JSONObject json, Business b, BusinessDetails parent)
	{
		BusinessDetails bd = new BusinessDetails();
		bd.set_id_technical(json.optString(ID, null));
		// id and id_technical both hold the server id.
		bd.set_id(bd.get_id_technical());
		bd.set_business(b);
		bd.set_business_id(b.get_id_technical());
		bd.set_parent(parent);
		// Top-level pages get null parent and parent_id; children get the page object and its id.
		bd.set_parent_id(parent == null ? null : parent.get_id_technical());
		bd.set_name(json.optString(NAME, null));
		bd.set_details_description(json.optString(DESCRIPTION, null));
		// Defaults when a key is missing: type TYPE_PAGE, order 0, price 0, and the current time
		// for the date.
		bd.set_type(json.optString(TYPE, BusinessDetails.TYPE_PAGE));
		bd.set_order(json.optInt(ORDER, 0));
		bd.set_date(parse_date(json.optString(DATE, null)));
		bd.set_price(json.optDouble(PRICE, 0));
		bd.set_action_label(json.optString(ACTION_LABEL, null));
		bd.set_has_photo(json.optBoolean(HAS_PHOTO, false));

		ArrayList<CustomField> fields = new ArrayList<CustomField>();
		JSONArray fields_json = json.optJSONArray(CUSTOM_FIELDS);
		for (int i = 0; fields_json != null && i < fields_json.length(); i++)
		{
			JSONObject f = fields_json.optJSONObject(i);
			if (f == null)
				continue;
			CustomField cf = new CustomField();
			cf.set_id_technical(f.optString(ID, null));
			cf.set_business_id(b.get_id_technical());
			// Each field is tied to its page by the page's id and to the business by the
			// business's id.
			cf.set_details_id(bd.get_id_technical());
			cf.set_field_type(f.optString(TYPE, CustomField.FIELD_TYPE_TEXT));
			cf.set_field_sub_type(f.optString(SUB_TYPE, null));
			cf.set_field_name(f.optString(NAME, null));
			cf.set_field_label(f.optString(LABEL, null));
			cf.set_field_items(f.optString(ITEMS, null));
			cf.set_field_value(f.optString(VALUE, null));
			cf.set_is_mandatory(f.optBoolean(IS_MANDATORY, false));
			fields.add(cf);
		}
		bd.set_custom_fields(fields);
		// Recursing with this page as parent builds the subtree as deep as the JSON nests. An
		// object without Details ends the recursion with an empty list.
		bd.set_details(details_from_json(json.optJSONArray(DETAILS), b, bd));
		return bd;
	}

	/**
	 * Fields stored for a page that its JSON does not carry (Foursquare and gym pages have none);
	 * never null.
	 */
	public ArrayList<CustomField> get_custom_field_for_page_with_id(String id)
	{
		// Locks the same monitor as the static synchronized database accessors, so this check sees
		// the latest set_current_read_db. The query itself runs outside the lock.
		synchronized (APIGateway.class)
		{
			if (current_read_db == null)
				return new ArrayList<CustomField>();
		}
		return CustomField.get_fields_for_parent_with_id(id);
	}

	/**
	 * The callback gets the JSONArray of the ids of the cards this device opened outside the app,
	 * or null when the server can't be asked.
	 */
	public void check_for_scans(final ICallback callback)
	{
		// A failed download arrives here as null, and string_to_json_array(null) passes null on to
		// the callback.
		download_from_url(SCANS_URL, null, new ICallback()
		{
			public void async_operation_completed(Object result, Object state)
			{
				post_to_main_looper(callback, string_to_json_array((String)result), null);
			}
		});
	}

	/**
	 * The callback gets Boolean.TRUE when the server's copy changed after the business was last
	 * refreshed, Boolean.FALSE otherwise or when the server can't be asked.
	 */
	public void check_must_refresh_business(Business b, final ICallback callback)
	{
		// Both the id and the formatted last-refreshed date are URL-encoded into the query.
		String url = String.format(MUST_REFRESH_URL, url_encode(b.get_id_technical()),
				url_encode(VisualEffectsService.date_to_string(b.get_last_refreshed())));
		download_from_url(url, null, new ICallback()
		{
			public void async_operation_completed(Object result, Object state)
			{
				// Only the exact body "true" counts. "True", "true\n" or a failed download (null)
				// all give FALSE.
				post_to_main_looper(callback, Boolean.valueOf("true".equals(result)), null);
			}
		});
	}

	public void search_businesses_with_search_string(String s, ICallback callback)
	{
		// Example: "pizza bar" is sent as q=pizza+bar.
		download_from_url(String.format(SEARCH_URL, url_encode(s)), null, businesses_callback(callback));
	}

	public void get_businesses_with_ids(JSONArray ids, ICallback callback)
	{
		// Sends the ids as a JSON array; null ids send "[]".
		post_json(ids == null ? "[]" : ids.toString(), BUSINESSES_URL, businesses_callback(callback));
	}

	/**
	 * Turns a JSON array of businesses into an ArrayList of Business for the callback, or null
	 * when the answer is not such an array.
	 */
	private ICallback businesses_callback(final ICallback callback)
	{
		return new ICallback()
		{
			public void async_operation_completed(Object result, Object state)
			{
				// post_json reports failure as "" and an empty 200 answer as "OK". Neither parses
				// as an array, so both give a null list, while "[]" gives an empty list.
				ArrayList<Business> list = null;
				JSONArray array = string_to_json_array((String)result);
				if (array != null)
				{
					list = new ArrayList<Business>();
					for (int i = 0; i < array.length(); i++)
					{
						// Entries are parsed without keeping their JSON, and entries without Id
						// are left out.
						Business b = business_from_json(array.optJSONObject(i), false);
						if (b != null)
							list.add(b);
					}
				}
				post_to_main_looper(callback, list, null);
			}
		};
	}

	public void subscribe_unsubscribe_for_push_notification(String business_id, String action)
	{
		try
		{
			JSONObject json = new JSONObject();
			// The body always has BusinessId and Action. DeviceId and PushKey are added only while
			// the main activity's instance exists.
			json.put("BusinessId", business_id);
			json.put("Action", action);
			if (BusinessAndMeActivity.instance != null)
			{
				json.put("DeviceId", BusinessAndMeActivity.instance.get_device_id());
				json.put("PushKey", BusinessAndMeActivity.instance.get_push_notifications_registration_key());
			}
			// There is no callback, so the server's answer is not read.
			post_json(json.toString(), PUSH_URL, null);
		}
		catch (JSONException e)
		{
			Log.e(TAG, e.toString());
		}
	}

	public void report_external_business_added(Business b)
	{
		post_json(b.get_external_business_added_json(), EXTERNAL_BUSINESS_URL, null);
	}

	// IMAGES

	/**
	 * The callback gets the photo of a business of this server, at the given width; null when it
	 * has none or the download fails.
	 */
	public void download_image(Business b, ICallback callback, int width)
	{
		// A photo already held is answered at once on the caller's thread. Otherwise the callback
		// runs later on the download thread, so callers cannot count on either thread.
		if (b.get_photo() != null)
			callback.async_operation_completed(b.get_photo(), null);
		else
			new FetchImageThread(String.format(PHOTO_URL, url_encode(b.get_id_technical()), width), null, width, callback).start();
	}

	/**
	 * The callback gets the photo of a page and user_state; null when it has none or the download
	 * fails.
	 */
	public void DownloadImage(BusinessDetails details, ICallback callback, Object user_state)
	{
		// Without a photo the URL is null. The thread is still started, and it hands null and
		// user_state to the callback without making a request.
		String url = details.get_has_photo() ? get_details_photo_url(details) : null;
		new FetchImageThread(url, user_state, 0, callback).start();
	}

	private static String get_details_photo_url(BusinessDetails details)
	{
		// Both ids are URL-encoded, and the width is always the display width.
		return String.format(DETAILS_PHOTO_URL, url_encode(details.get_business_id()),
				url_encode(details.get_id_technical()), VisualEffectsService.get_display_width());
	}
}
