/*
 * Turns Foursquare venue search and venue detail responses into Business objects with link and
 * image details, doing all network work on background threads. Search and detail requests go
 * through FetchThread; search parses in an inline callback, while a detail download passes this
 * object as the callback and the caller's handler as user_state, which async_operation_completed
 * casts back. Photos come through FetchImageThread, whose callbacks update and persist the
 * Business under APIGateway.padlock. Callers receive results through ICallback on worker threads,
 * with null on failure.
 */
package com.obromex.businessandme;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoursquareAPIGateway implements ICallback
{
	private static final String FS_SHARE_URL = "http://share.example/preview/shared?place=%s";
	/**
	 * Appended to every request URL and replaced by "<credentials>" before any URL is logged.
	 */
	public static final String FS_API_CLIENT_ID_AND_SECRET = "client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&v=20130412";
	public static final String FS_VENUE_DETAIL_URL = "https://api.foursquare.com/v2/venues/%s?" +
			FS_API_CLIENT_ID_AND_SECRET;
	public static final String FS_PLACE_SEARCH_URL
		= "https://api.foursquare.com/v2/venues/search?" + FS_API_CLIENT_ID_AND_SECRET + "&ll=%s,%s&radius=%d&limit=%d";
					
	public static final String FS = "foursquare";

	private static final String RESPONSE = "response";
	private static final String VENUE = "venue";
	private static final String GROUPS = "groups";
	private static final String PHOTOS = "photos";
	
	/**
	 * Sentinel width meaning that a venue photo is fetched at half the display width.
	 */
	public static final int DEFAULT_IMG_WIDTH = -1;
	
	/**
	 * The caller's handler travels as user_state, so this object's async_operation_completed can
	 * return the parsed Business to it.
	 */
	public void download_foursquare_business_with_url(String url, ICallback completion_handler)
	{
		FetchThread ft = new FetchThread(url, completion_handler, this);
		ft.start();
	}
	
	public void get_nearest_foursquare(ICallback completion_handler)
	{
		search_foursquare(null, 50, 20, completion_handler);
	}
	
	public void search_foursquare(String search, final int radius, int count, final ICallback completion_handler)
	{
		// Coordinates are read from the activity's static fields at call time, so a search uses
		// whatever position was last stored there.
		double lat = BusinessAndMeActivity.lat;
		double lon = BusinessAndMeActivity.lon;
		
		String lat_string = String.valueOf(lat).replace(",", ".");
		String lon_string = String.valueOf(lon).replace(",", ".");
		String url = String.format(FS_PLACE_SEARCH_URL, lat_string, lon_string, radius, count);
		if(search != null)
			url += String.format("&query=%s", APIGateway.url_encode(search));
		APIGateway.log_i("Qlibri", String.format("Downloading fs %s", url.replace(FS_API_CLIENT_ID_AND_SECRET, "<credentials>")));
		FetchThread ft = new FetchThread(url, completion_handler, new ICallback() {
			public void async_operation_completed(Object result, Object user_state) {
				String res = (String)result;
				JSONObject json = null;
				try
				{
					json = APIGateway.string_to_json(res);
					// Every failure path hands the handler (null, null); success hands it an
					// ArrayList of Business with null user_state.
					if(json == null)
					{
						completion_handler.async_operation_completed(null, null);
						return;
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					Log.e("Qlibri", ex.toString());
					completion_handler.async_operation_completed(null, null);
					return;
				}
				try{
					JSONObject response = json.getJSONObject(RESPONSE);
					JSONArray venues = response.getJSONArray("venues");
					ArrayList<Business> search_result = new ArrayList<Business>();
		
					for(int i = 0; i < venues.length(); i++)
					{
						JSONObject venue = venues.getJSONObject(i);
						Business b = new Business();
						init_business_basic_fields_from_json(b, venue);
		
						// Search results carry no photo; the flag makes download_image(Business,
						// ...) fetch the venue details for one instead of reporting none.
						b.set_has_photo(true); // will ask for photo
						search_result.add(b);
					}
					if(completion_handler != null)
						completion_handler.async_operation_completed(search_result, null);
				}
				catch(JSONException e)
				{
					Log.e("Qlibri", e.toString());
					completion_handler.async_operation_completed(null, null);
				}
			}
		});
		ft.start();
	}
	
	/**
	 * Fills name, id, location, phone and categories from a venue object. The id gets an fs_
	 * prefix, so venue id abc becomes fs_abc, which get_share_url later strips. A JSONException is
	 * logged here and not passed on, leaving the fields set before it in place; a missing contact
	 * object, for instance, leaves phone and description unset.
	 */
	private void init_business_basic_fields_from_json(Business b, JSONObject venue) {
		try {
			String name = venue.getString("name");
			b.set_name(APIGateway.normalize_string(name));
			String id = venue.getString("id");
			id = String.format("fs_%s", id);
			b.set_id_technical(id);
			
			JSONObject location = venue.getJSONObject("location");
			double lat = location.getDouble("lat");
			double lon = location.getDouble("lng");
			// Missing city, country or address become empty strings, and the coordinates are
			// narrowed to float.
			String city = location.has("city") ? location.getString("city") : "";
			String country = location.has("country") ? location.getString("country") : "";
			String address = location.has("address") ? location.getString("address") : "";
			b.set_lat((float)lat);
			b.set_lon((float)lon);
			b.set_city(city);
			b.set_country(country);
			b.set_address(address);
			
			JSONObject contacts = venue.getJSONObject("contact");
			if(contacts != null && contacts.has("phone"))
			{
				String phone = contacts.getString("phone");
				if(phone != null)
					b.set_phone(phone);
			}
			
			JSONArray categories = venue.getJSONArray("categories");
			// Names are joined with a trailing separator, so categories Cafe and Bakery give
			// "Cafe; Bakery; ".
			StringBuilder categories_sb = new StringBuilder();
			for(int i = 0; i < categories.length(); i++)
			{
				JSONObject category = categories.getJSONObject(i);
				String cat = category.getString("name");
				categories_sb.append(cat);
				categories_sb.append("; ");
			}
			b.set_business_description(APIGateway.normalize_string(categories_sb.toString()));
			
		}
		catch(JSONException e)
		{
			Log.e("Qlibri", e.toString());
		}
	}

	/**
	 * Parses a venue detail response into one Business: basic fields, tips, a link for the venue
	 * URL and one for the canonical URL, then starts photo downloads. The handler gets null only
	 * when the body is not valid JSON; otherwise it gets the Business even if a JSONException
	 * stopped parsing partway, and it gets it before any photo arrives.
	 */
	@Override
	public void async_operation_completed(Object result, Object user_state) {
		// user_state is supposed to be a completion handler in this case
		
		final ICallback completion_handler = (ICallback)user_state;
		String res = (String)result;
		
		APIGateway.log_i("Qlibri", "Downloaded string: " + res);
		JSONObject json = null;
		try
		{
			json = APIGateway.string_to_json(res);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			Log.e("Qlibri", ex.toString());
		}
		if(json == null) 
		{
			completion_handler.async_operation_completed(null, null);
			return;
		}
		
		final Business b = new Business();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -3);
		// The refresh date is set to three days before now and is copied onto each detail entry
		// created below.
		b.set_last_refreshed(c.getTime());
		b.set_has_photo(true);
		b.set_details(new ArrayList<BusinessDetails>());
		
		if (json != null){
			try{
				JSONObject response = json.getJSONObject(RESPONSE);
				JSONObject venue = response.getJSONObject(VENUE);
				JSONObject tips = venue.optJSONObject("tips");
				// Tips are optional and default to an empty array, but a tips object without
				// groups throws and ends parsing.
				JSONArray groups = tips == null ? new JSONArray() : tips.getJSONArray(GROUPS); // tips are inside groups
				String can_url = venue.optString("canonicalUrl", null);
				init_business_basic_fields_from_json(b, venue);
				StringBuilder tips_sb = new StringBuilder();
				
				// Extract tips
				for(int i = 0; i < groups.length(); i++) {
					JSONObject group = groups.getJSONObject(i);
					JSONArray tips_array = group.getJSONArray("items");
					for(int j = 0; j < tips_array.length(); j++)
					{
						JSONObject tip = tips_array.getJSONObject(j);
						tips_sb.append(String.format(" * %s\n\n", tip.getString("text")));
					}
				}
				// The description becomes the categories text, a blank line, then each tip as " *
				// text" followed by a blank line.
				b.set_business_description(String.format("%s\n\n%s", b.get_business_description(), 
						APIGateway.normalize_string(tips_sb.toString())));
				
				// Extract URL, if any
				String url = null;
				// Link orders count up from 0: with both a venue URL and a canonical URL they get
				// 0 and 1; with only the canonical URL it gets 0.
				int order = 0;
				if(venue.has("url"))
					url = venue.getString("url");
				if(url != null && !url.equals("")) {
					// The link's id is the business id with the URL text appended directly, such
					// as fs_abc followed by the URL.
					String url_id = String.format("%s%s", b.get_id_technical(), url);
					BusinessDetails link_details = new BusinessDetails();
					link_details.set_name(url);
					link_details.set_type(BusinessDetails.TYPE_LINK);
					link_details.set_id_technical(url_id);
					link_details.set_details_description(url);
					link_details.set_business_id(b.get_id_technical());
					link_details.set_date(b.get_last_refreshed());
					link_details.set_order(order++);
					b.get_details().add(link_details);
				}
				
				// Add link to the canonical URL
				if(can_url != null && !can_url.equals("")) {
					BusinessDetails canonical_url = new BusinessDetails();
					canonical_url.set_name("Foursquare");
					canonical_url.set_type(BusinessDetails.TYPE_LINK);
					canonical_url.set_id_technical(can_url);
					canonical_url.set_details_description(can_url);
					canonical_url.set_business_id(b.get_id_technical());
					canonical_url.set_date(b.get_last_refreshed());
					canonical_url.set_order(order++);
					b.get_details().add(canonical_url);
				}
				
				// Reported before the photo section, so a venue without photos is still reported;
				// a missing photos object throws on the next line and skips only the photo
				// downloads.
				report_external_business(b);
				
				JSONObject photos = venue.getJSONObject(PHOTOS);
				groups = photos.getJSONArray(GROUPS); // photos are inside groups
				for(int i = 0; i < groups.length(); i++) 
				{
					JSONObject group = groups.getJSONObject(i);
					JSONArray photos_array = group.getJSONArray("items");
					for(int j = 0; j < photos_array.length(); j++)
					{
						JSONObject photo = photos_array.getJSONObject(j);
						String prefix = photo.getString("prefix");
						String suffix = photo.getString("suffix");
						final String img_url = String.format("%s%s%s?%s", prefix, get_img_width(false), suffix, FS_API_CLIENT_ID_AND_SECRET);
						
						download_image(img_url, new ICallback() {

							@Override
							public void async_operation_completed(Object bts,
									Object user_state) {
								byte[] result = (byte[])bts;
								
								// The lock makes photo callbacks check and add one at a time:
								// whichever image arrives first becomes the business photo and the
								// business is persisted, and each later one becomes an image
								// detail entry persisted on its own.
								synchronized(APIGateway.padlock) {
									if(b.get_photo() == null)
									{
										b.set_photo(result);
										b.persist(false, false);
									}
									else
									{
										APIGateway.log_i("Qlibri", "Foursquare photo with URL of " + img_url.replace(FS_API_CLIENT_ID_AND_SECRET, "<credentials>") + " was saved", 0);
										BusinessDetails photo_details = new BusinessDetails();
										photo_details.set_type(BusinessDetails.TYPE_IMAGE);
										photo_details.set_name("");
										photo_details.set_id_technical(img_url);
										photo_details.set_business_id(b.get_id_technical());
										photo_details.set_photo(result);
										photo_details.set_date(b.get_last_refreshed());
										b.get_details().add(photo_details);
										// Order is set after the add, so it equals the new list
										// size: with two links and one earlier photo detail, the
										// new entry gets 4.
										photo_details.set_order(b.get_details().size());
										photo_details.persist(true, false);
										photo_details.recycle_photo();
									}
								}
							}						
						});
					}
				}
				
			}
			catch(JSONException e)
			{
				Log.e("Qlibri", e.toString());
			}
		}
		completion_handler.async_operation_completed(b, null);
	}
	
	/**
	 * Any exception while reporting is logged and swallowed, so it never interrupts parsing.
	 */
	private void report_external_business(Business b) {
		try
		{
			APIGateway ag = new APIGateway();
			
			ag.report_external_business_added(b);
			
			APIGateway.log_i("Qlibri", "External business reported");
		}
		catch(Exception ex)
		{
			APIGateway.log_i("Qlibri", "Error while reporting external business added");
		}
	}
	
	/**
	 * Builds the size token placed between a photo's prefix and suffix: a 720-pixel display gives
	 * width720, or width360 when split; an odd width rounds down, so 721 split also gives
	 * width360.
	 */
	private String get_img_width(boolean split) {
		int w = VisualEffectsService.get_display_width();
		if(split) w /= 2;
		String width_s = String.format("width%d", w);
		return width_s;
	}
	
	public void download_image(Business b, ICallback completion)
	{
		download_image(b, DEFAULT_IMG_WIDTH, completion);
	}
	
	/**
	 * Returns an already loaded photo right away on the calling thread, and null when the business
	 * has no photo flag; otherwise it downloads the venue details from get_foursquare_url and
	 * fetches the first photo of the first group.
	 */
	public void download_image(Business b, final int width, final ICallback completion)
	{
		if(b.get_photo() != null)
		{
			completion.async_operation_completed(b.get_photo(), null);
			return;
		}
		if(!b.get_has_photo())
		{
			completion.async_operation_completed(null, null);
			return;
		}
		
		String url = b.get_foursquare_url();
		FetchThread ft = new FetchThread(url, null, new ICallback() {
			@Override
			public void async_operation_completed(Object result, Object user_state) {
				String s = (String)result;
				JSONObject json = null;
				try
				{
					json = APIGateway.string_to_json(s);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					Log.e("Qlibri", ex.toString());
					completion.async_operation_completed(null, null);
					return;
				}
				
				String img_width = "";
				if (width != DEFAULT_IMG_WIDTH)
					img_width = String.format("width%d", width);
				else
					img_width = get_img_width(true);
				
				if (json != null)
				{
					try
					{
						JSONObject response = json.getJSONObject(RESPONSE);
						JSONObject venue = response.getJSONObject(VENUE);
						JSONObject photos = venue.getJSONObject(PHOTOS);
						JSONArray groups = photos.getJSONArray(GROUPS); // photos are inside groups
						for(int i = 0; i < groups.length(); i++) 
						{
							JSONObject group = groups.getJSONObject(i);
							JSONArray photos_array = group.getJSONArray("items");
							for(int j = 0; j < photos_array.length(); j++) 
							{
								JSONObject photo = photos_array.getJSONObject(j);
								String prefix = photo.getString("prefix");
								String suffix = photo.getString("suffix");
								String img_url = String.format("%s%s%s?%s", prefix, img_width, suffix, FS_API_CLIENT_ID_AND_SECRET);
								download_image(img_url, completion, true);
								// The two breaks stop after the first item, so at most one image
								// download starts per call.
								break;
							}
							break;
						}
					}
					catch(JSONException ex)
					{
						Log.e("Qlibri", String.format("JSON exception %s", ex.toString()));
						completion.async_operation_completed(null, null);
					}
				}
				else
					completion.async_operation_completed(null, null);
			}
			
		});
		ft.start();
	}
	
	
	private void download_image(String url, ICallback completion)
	{
		download_image(url, completion, true);
	}
	
	/**
	 * With async false the image thread's run executes on the current thread and blocks until it
	 * finishes; with true it runs on a new thread.
	 */
	private void download_image(String url, ICallback completion, boolean async)
	{
		APIGateway.log_i("Qlibri", "Starting download from image url " + url.replace(FS_API_CLIENT_ID_AND_SECRET, "<credentials>"));
		FetchImageThread ft = new FetchImageThread(url, this, 0, completion);
		if(async)
			ft.start();
		else
			ft.run();
	}
	
	
	/**
	 * Returns an empty string for null; otherwise it drops the first three characters of the id,
	 * the fs_ prefix, so fs_abc puts abc into the share URL. An id shorter than three characters
	 * throws StringIndexOutOfBoundsException.
	 */
	public static String get_share_url(Business b) {
		String s;
		if(b == null)
			s = "";
		else
		{
			String fs_id = b.get_id_technical();
			s = String.format(FS_SHARE_URL, fs_id.substring(3));
		}
		return s;
	}

}
