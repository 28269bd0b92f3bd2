/*
 * Models one node of a business's content tree, stored as one row of the SQLite "businessdetails"
 * table and linked to its parent through parent_id. Rows are read into objects by init_from_cursor
 * using the column index constants, and the photo blob and custom fields are loaded lazily on
 * first access. persist runs under APIGateway.padlock and writes a row only if it is new, carries
 * a newer date, or adds a photo the stored copy lacks. Static helpers walk the tree to look up,
 * delete, or check photos, and get_first_possible_bitmap searches downward for an image to show.
 */
package com.obromex.businessandme;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BusinessDetails
{
	/**
	 * Each index is the position of its name in the columns array, and init_from_cursor reads
	 * cursor fields by these numbers. Reordering either the array or these constants without the
	 * other silently maps values to the wrong fields.
	 */
	static final int BUSINESS_ID_COL = 0;
	static final int DETAILS_DESCRIPTION_COL = 1;
	static final int ID_TECHNICAL_COL = 2;
	static final int NAME_COL = 3;
	static final int PARENT_ID_COL = 4;
	static final int TYPE_COL = 5;
	static final int ORDER_COL = 6;
	static final int HAS_PHOTO_COL = 7;
	static final int DATE_COL = 8;
	static final int PRICE_COL = 9;
	static final int ACTION_LABEL_COL = 10;

	private static final String ANDROID = "Android";

	private static final String APP_PAGE_VISITED = "AppPageVisited";
	private static final String BUSINESS_DETAILS_ID = "BusinessDetailId";
	/**
	 * Sent as the BusinessDetailId in get_page_visited_json when no details id is given.
	 */
	private static final String CONTACT_PAGE_ID = "0";
	
	private static final String PHONE_OS = "Source";	
	private static final String STAT_TYPE = "Type";
	/**
	 * The photo column is left out, so list queries do not pull blobs into memory;
	 * ensure_photo_array fetches it separately.
	 */
	static String[] columns = { "business_id", "details_description",
			"id_technical", "name", "parent_id", "type", "_order",
			"has_photo", "date", "price", "action_label" };
	public static final String STREAM_PREFIX = "stream::";
	public static final String TEL_PREFIX = "tel:";
	public static final String TYPE_CHECKOUT = "Checkout";
	public static final String TYPE_FEEDBACK = "Feedback";
	public static final String TYPE_IMAGE = "Image";
	public static final String TYPE_LINK = "Link";
	public static final String TYPE_NEWS = "News";
	public static final String TYPE_PAGE = "Page";
	public static final String TYPE_PRODUCT = "Product";
	public static final String TYPE_RESERVATION = "Reservation";
	private String _action_label;
	/**
	 * Starts empty, so is_photo_downloaded can iterate it and get_existing_business_details can
	 * add children to it without a null check.
	 */
	private ArrayList<BusinessDetails> _details = new ArrayList<BusinessDetails>();
	/**
	 * Null means the blob is not loaded yet or was recycled; get_photo then reads it from the
	 * database again.
	 */
	private byte[] _photo;
	private boolean _has_photo;
	private double _price;
	private Business _business;
	private String _business_id;
	private Date _date;
	private String _details_description;
	private String _id;
	private String _id_technical;
	private String _name;
	private int _order;
	private String _parent_id;
	private String _type;
	private BusinessDetails _parent;
	private ArrayList<CustomField> _custom_fields;

	public void persist_async(boolean save_photo, boolean persist_parents)
	{
		PersistThread pt = new PersistThread(this, save_photo, persist_parents, false, null);
		pt.start();
	}
	
	public void persist(boolean save_photo, boolean persist_parents)
	{
		long thread_id = Thread.currentThread().getId();
		APIGateway.log_i("Qlibri", String.format("BusinessDetails.Persist Called. Details id: %s. Thread id: %d", this._id_technical, thread_id));
		// The shared lock makes the lookup, the compare and the insert-or-update one step for
		// concurrent persist calls, so they cannot both see no row and insert the same
		// id_technical twice.
		synchronized (APIGateway.padlock)
		{
			boolean is_new = false;
			// Find current copy, and replace it
			BusinessDetails working_details = BusinessDetails.get_existing_business_details(_id_technical, false);
			if (working_details == null)
			{
				is_new = true;
			}
			if (working_details != null)
			{
				// current copy found. An entry without a date is not newer; a stored copy without one
				// is older than any dated entry.
				if (this.get_date() == null || working_details.get_date() != null && !this.get_date().after(working_details.get_date()))
				{
					// Even an entry that is not newer is written when it adds a photo the stored
					// copy lacks. Example: stored date 10:00, this date 09:00, save_photo true,
					// this photo present, stored photo null, so the row is written. Calling
					// working_details.get_photo() loads the stored blob from the database.
					if (!save_photo || this.get_photo() == null || working_details.get_photo() != null)
					{
						APIGateway.log_i("Qlibri", String.format("BusinessDetails.Persist Abandoned. Details id: %s. Thread id: %d, Business id: %s", this._id_technical, thread_id, this._business_id));
						return;
					}
				}
			}
			ContentValues cv = new ContentValues();
			cv.put("business_id", _business_id);
			cv.put("id_technical", _id_technical);
			// Without save_photo the photo column is not in the values, so an update keeps the
			// stored blob unchanged.
			if (save_photo)
			{
				APIGateway.log_i("Persisting details photo");
				cv.put("photo", _photo);
			}
			cv.put("date", VisualEffectsService.date_to_string(_date));
			cv.put("details_description", _details_description);
			cv.put("name", _name);
			cv.put("parent_id", _parent_id);
			cv.put("type", _type);
			cv.put("_order", _order);
			cv.put("has_photo", _has_photo);
			cv.put("action_label", _action_label);
			cv.put("price", _price);
			try
			{
				SQLiteDatabase db = APIGateway.get_current_write_db();
				// The lookup above decides whether to insert or to update by id_technical.
				if (is_new)
				{
					db.insert("businessdetails", null, cv);
				}
				else
				{
					db.update("businessdetails", cv, "id_technical=?", new String[] { String.valueOf(this._id_technical) });
				}
				// Any failure is only printed and swallowed, so callers get no sign that the write
				// did not happen.
				db.close();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Deletes depth-first, children before their parent, walking the in-memory _details lists.
	 * Rows of children that were never loaded into those lists are not deleted. A null list does
	 * nothing.
	 */
	public static void delete_recursively(ArrayList<BusinessDetails> details)
	{
		if(details != null)
		{
			for (int i = 0; i < details.size(); i++)
			{
				BusinessDetails detail = details.get(i);
				ArrayList<BusinessDetails> child_details = detail.get_details();
				delete_recursively(child_details);

				detail.delete();
			}
		}
	}

	public void delete()
	{
		try
		{
			SQLiteDatabase database = APIGateway.get_current_write_db();
			// Locks on this instance, not on APIGateway.padlock, so it does not wait for a persist
			// that is running.
			synchronized (this)
			{
				database.delete("businessdetails", "id_technical=?", new String[] { String.valueOf(this._id_technical) });
				database.close();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Shallow copy: the _details list, parent and photo array are shared with the source, and
	 * _date and _custom_fields are not copied.
	 */
	public void copy_from(BusinessDetails details)
	{
		this._business_id = details._business_id;
		this._details_description = details._details_description;
		this._id = details._id;
		this._id_technical = details._id_technical;
		this._name = details._name;
		this._parent_id = details._parent_id;
		this._photo = details._photo;
		this._type = details._type;
		this._order = details._order;

		this._business = details._business;
		this._details = details._details;
		this._parent = details._parent;
		this._has_photo = details._has_photo;
		this._price = details._price;
		this._action_label = details._action_label;
	}

	// Reader methods
	public String get_business_id()
	{
		return this._business_id;
	}

	public String get_details_description()
	{
		// Turns a literal backslash-n into a newline and drops a literal backslash-r. Example: the
		// text a\r\nb becomes a, a newline, then b. A null description becomes "".
		return _details_description == null ? "" : _details_description.replace("\\n", "\n").replace("\\r", "");
	}

	public String get_id()
	{
		return this._id;
	}

	public String get_id_technical()
	{
		return this._id_technical;
	}

	public String get_name()
	{
		return this._name;
	}

	public String get_parent_id()
	{
		return this._parent_id;
	}

	public double get_price()
	{
		return this._price;
	}

	public String get_action_label()
	{
		return this._action_label;
	}

	public byte[] get_photo()
	{
		// Loads the blob from the database only when it is not already in memory.
		this.ensure_photo_array();
		return this._photo;
	}

	public String get_type()
	{
		return this._type;
	}

	public int get_order()
	{
		return this._order;
	}

	public Business get_business()
	{
		return this._business;
	}

	public ArrayList<BusinessDetails> get_details()
	{
		return this._details;
	}

	public ArrayList<CustomField> get_custom_fields()
	{
		// Fetched once through APIGateway and cached. If the fetch returns null, the next call
		// fetches again.
		if (this._custom_fields == null)
		{
			this._custom_fields = this._force_get_custom_fields();
		}
		return this._custom_fields;
	}

	public BusinessDetails get_parent()
	{
		return this._parent;
	}

	public boolean get_has_photo()
	{
		return this._has_photo;
	}

	public Date get_date()
	{
		return this._date;
	}

	// Writer methods
	public void set_business_id(String value)
	{
		this._business_id = value;
	}

	public void set_details_description(String value)
	{
		this._details_description = value;
	}

	public void set_id(String value)
	{
		this._id = value;
	}

	public void set_id_technical(String value)
	{
		this._id_technical = value;
	}

	public void set_name(String value)
	{
		this._name = value;
	}

	public void set_parent_id(String value)
	{
		this._parent_id = value;
	}

	public void set_photo(byte[] value)
	{
		if (value != null)
		{
			// An empty array counts as having no photo.
			this._has_photo = value.length > 0;
		}
		else
		{
			this._has_photo = false;
		}
		this._photo = value;
	}

	public void set_type(String value)
	{
		this._type = value;
	}

	public void set_order(int value)
	{
		this._order = value;
	}

	public void set_business(Business value)
	{
		this._business = value;
	}

	public void set_has_photo(boolean value)
	{
		this._has_photo = value;
	}

	public void set_details(ArrayList<BusinessDetails> value)
	{
		this._details = value;
	}

	public void set_parent(BusinessDetails value)
	{
		this._parent = value;
	}

	public void set_date(Date value)
	{
		this._date = value;
	}

	public void set_price(double value)
	{
		this._price = value;
	}

	public void set_action_label(String value)
	{
		this._action_label = value;
	}

	public void set_custom_fields(ArrayList<CustomField> value)
	{
		this._custom_fields = value;
	}
	
	private ArrayList<CustomField> _force_get_custom_fields()
	{
		APIGateway ag = new APIGateway();
		return ag.get_custom_field_for_page_with_id(this.get_id_technical());
	}

	/**
	 * Pre-order depth-first search through the in-memory tree: each node is tested before its
	 * subtree, and the first match is returned. A null list returns null. Every node must have a
	 * non-null id_technical.
	 */
	public static BusinessDetails get_loaded_business_details(String idtechnical,
			ArrayList<BusinessDetails> original_businessdetails)
	{
		if(original_businessdetails == null)
		{
			return null;
		}		
		BusinessDetails result = null;
		for (int i = 0; i < original_businessdetails.size(); i++)
		{
			BusinessDetails child = original_businessdetails.get(i);
			if (child.get_id_technical().equals(idtechnical))
			{
				result = child;
				break;
			}
			
			result = BusinessDetails.get_loaded_business_details(idtechnical, child.get_details());
			if(result != null)
			{
				break;
			}
		}				
		return result;
	}

	/**
	 * Reads the first row with this id_technical, or returns null. With include_children, only one
	 * level of children is loaded from the database, and their own _details stay empty. A row with
	 * a null name gets no children.
	 */
	public static BusinessDetails get_existing_business_details(String tech_id, boolean include_children)
	{
		BusinessDetails result = null;
		SQLiteDatabase db = APIGateway.get_current_read_db();
		String query = "id_technical=?";
		Cursor c = db.query(false, "businessdetails", BusinessDetails.columns, query, new String[] { String.valueOf(tech_id) }, null, null, null, null);
		if (c.moveToFirst())
		{
			result = new BusinessDetails();
			result.init_from_cursor(c);
			if(include_children && result.get_name() != null)
			{
				result._details.addAll(result.get_children());
			}
			c.close();
			db.close();			
		}
		else
		{
			c.close();
			db.close();
		}		
		return result;
	}

	/**
	 * Queries only the photo column. If no row exists, _photo stays null, so every later call
	 * queries again.
	 */
	private void ensure_photo_array()
	{
		if (this._photo == null)
		{
			String[] cols = { "photo" };
			SQLiteDatabase db = APIGateway.get_current_read_db();
			String query = "id_technical=?";
			Cursor c = db.query(false, "businessdetails", cols, query, new String[] { String.valueOf(this._id_technical) }, null, null, null, null);
			if (c.moveToFirst())
			{
				this._photo = c.getBlob(0);
				c.close();
				db.close();
			}
			else
			{
				c.close();
				db.close();
			}
		}
	}

	/**
	 * Returns only the business's top-level details, those with a null or empty parent_id, ordered
	 * by _order. Their child lists are not filled.
	 */
	public static ArrayList<BusinessDetails> get_details_for_business(Business business)
	{		
		ArrayList<BusinessDetails> result = new ArrayList<BusinessDetails>();
		SQLiteDatabase db = APIGateway.get_current_read_db();
		String query = "business_id=?";
		Cursor c = db.query(false, "businessdetails", BusinessDetails.columns, query, new String[] { String.valueOf(business.get_id_technical()) }, null, null, "_order", null);
		if (c.moveToFirst())
		{
			do
			{
				BusinessDetails bd = new BusinessDetails();				
				bd.init_from_cursor(c);
				// Inside a do-while, continue jumps to the loop condition, so moveToNext still
				// advances the cursor past a skipped row.
				if(bd.get_name() == null)
				{
					continue;
				}
				// Check business id again
				if(!bd.get_business_id().equals(business.get_id_technical()))
				{
					continue;
				}
				if((bd.get_parent_id() == null) || bd.get_parent_id().equals(""))
				{					
					result.add(bd);
				}
			} while (c.moveToNext());
			c.close();
			db.close();
		}
		else
		{
			c.close();
			db.close();
		}

		return result;
	}

	/**
	 * Loads the direct children of the given parent id, ordered by _order, one level deep and with
	 * no filter on name.
	 */
	public static ArrayList<BusinessDetails> get_children_for_parent_with_id(String parent_id)
	{		
		ArrayList<BusinessDetails> result = new ArrayList<BusinessDetails>();
		SQLiteDatabase db = APIGateway.get_current_read_db();
		String query = "parent_id=?";
		Cursor c = db.query(false, "businessdetails", BusinessDetails.columns, query, new String[] { String.valueOf(parent_id) }, null, null, "_order", null);
		if (c.moveToFirst())
		{
			do
			{
				BusinessDetails bd = new BusinessDetails();
				bd.init_from_cursor(c);
				result.add(bd);
			} while (c.moveToNext());
			c.close();
			db.close();
		}
		else
		{
			c.close();
			db.close();
		}
		return result;
	}
		
	/**
	 * Same query as get_children_for_parent_with_id, using this node's id_technical. It hits the
	 * database on every call.
	 */
	public ArrayList<BusinessDetails> get_children()
	{		
		ArrayList<BusinessDetails> result = new ArrayList<BusinessDetails>();
		SQLiteDatabase db = APIGateway.get_current_read_db();
		String query = "parent_id=?";
		Cursor c = db.query(false, "businessdetails", BusinessDetails.columns, query, new String[] { String.valueOf(this.get_id_technical()) }, null, null, "_order", null);
		if (c.moveToFirst())
		{
			do
			{
				BusinessDetails bd = new BusinessDetails();
				bd.init_from_cursor(c);
				result.add(bd);
			} while (c.moveToNext());
			c.close();
			db.close();
		}
		else
		{
			c.close();
			db.close();
		}
		return result;
	}
	

	/**
	 * _id is not read from the row. _photo is reset so the blob loads lazily on demand. A blank or
	 * unparseable date leaves _date as it was, which is null on a fresh object.
	 */
	private void init_from_cursor(Cursor c)
	{		
		this._business_id = c.getString(BusinessDetails.BUSINESS_ID_COL);
		this._details_description = c.getString(BusinessDetails.DETAILS_DESCRIPTION_COL);
		this._id_technical = c.getString(BusinessDetails.ID_TECHNICAL_COL);
		this._name = c.getString(BusinessDetails.NAME_COL);
		this._parent_id = c.getString(BusinessDetails.PARENT_ID_COL);
		this._type = c.getString(BusinessDetails.TYPE_COL);
		this._order = c.getInt(BusinessDetails.ORDER_COL);
		this._has_photo = c.getInt(BusinessDetails.HAS_PHOTO_COL) != 0;
		this._photo = null;
		String date = c.getString(BusinessDetails.DATE_COL);
		if ((date != null) && (date.trim().length() > 0))
		{
			try
			{
				this._date = VisualEffectsService.string_to_date(date);
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
		}
		this._action_label = c.getString(BusinessDetails.ACTION_LABEL_COL);
		this._price = c.getDouble(BusinessDetails.PRICE_COL);
	}

	/**
	 * Recursive: returns false as soon as any loaded descendant is incomplete. A node is complete
	 * when it expects no photo or already holds the blob in memory. It reads _photo directly, so
	 * it never triggers a database load.
	 */
	public boolean is_photo_downloaded()
	{
		boolean result = false;
		synchronized (this)
		{
			for (int i = 0; i < this._details.size(); i++)
			{
				BusinessDetails bd = this._details.get(i);
				if (!bd.is_photo_downloaded())
				{
					return result;
				}
			}

			if (!this._has_photo)
			{
				result = true;
			}
			else if (this._photo != null)
			{
				result = true;
			}
		}
		return result;
	}

	public Bitmap decode_photo()
	{
		// get_photo may load the blob from the database before it is decoded.
		return this.get_photo() == null ? null : VisualEffectsService
				.bytes_to_bitmap(this._photo);
	}

	/**
	 * Frees the in-memory blob; the next get_photo reads it from the database again.
	 */
	public void recycle_photo()
	{
		this._photo = null;
	}	

	public static boolean is_link_stream(String link)
	{
		if (link == null)
		{
			return false;
		}
		else
		{
			return link.startsWith(BusinessDetails.STREAM_PREFIX);
		}

	}

	public static boolean is_link_phone(String link)
	{
		if (link == null)
		{
			return false;
		}
		else
		{
			return link.startsWith(BusinessDetails.TEL_PREFIX);
		}
	}
		
	/**
	 * Builds the statistics JSON for a page visit. A null details id is sent as "0", and a
	 * JSONException returns null.
	 */
	public static String get_page_visited_json(String business_id, String details_id)
	{
		String result = null;		
		try
		{
			JSONObject jsonobject_bid = new JSONObject();
			jsonobject_bid.put("BusinessId", business_id);
			jsonobject_bid.put(BusinessDetails.BUSINESS_DETAILS_ID, details_id == null ? BusinessDetails.CONTACT_PAGE_ID : details_id);
			jsonobject_bid.put(BusinessDetails.STAT_TYPE, BusinessDetails.APP_PAGE_VISITED);
			jsonobject_bid.put(BusinessDetails.PHONE_OS, BusinessDetails.ANDROID);
						
			result = jsonobject_bid.toString();
		}
		catch (JSONException e)
		{
			
		}
		return result;
	}

	public Bitmap get_first_possible_bitmap()
	{
		return get_first_possible_bitmap(true);
	}

	/**
	 * Prefers this node's own photo and frees the blob after decoding it. Otherwise it searches
	 * children from the database depth-first, with the fallback turned off, so only the outermost
	 * call falls back to the current business's photo. A node flagged with a photo whose blob
	 * cannot be read is searched through its children instead.
	 */
	private Bitmap get_first_possible_bitmap(boolean business_fallback)
	{
		Bitmap r;
		if(this._has_photo && (this.get_photo() != null))
		{
			r = this.decode_photo();
			this.recycle_photo();
			return r;
		}
		else
		{
			for (BusinessDetails child : get_children())
			{
				r = child.get_first_possible_bitmap(false);
				if(r != null)
				{
					return r;
				}
			}
		}
		r = null;
		if (business_fallback && BusinessAndMeActivity.get_current_business() != null)
		{
			r = BusinessAndMeActivity.get_current_business().decode_photo();
		}		
		
		return r;
	}
}
