/*
 * Runs the home screen that lists saved businesses as cards, lets the user scan or search for new
 * ones, and shows up to two nearby places from fs_api_gateway once a location fix exists. Every
 * business download, whether it starts from a scan, a search, a conflict or a push notification,
 * ends in async_operation_completed, which persists the result, subscribes it for push messages
 * and opens the business screen. Location updates, the scan check and delete completions all end
 * by rebuilding the card list on the main thread through build_business_card_views. The static
 * instance and current_business fields are shared with other screens, and ensure_databases must
 * run before any persist so APIGateway's static database handles point at this activity's helper.
 * Preferences hold a generated device id, a push registration key tied to the app version code,
 * and a flag that stops the automatic intro.
 */
package com.obromex.businessandme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

public class BusinessAndMeActivity extends Activity implements ICallback, ScrollViewListener, LocationListener
{
	private static final String DEVICE_ID_KEY = "device_id";
	
	public static final String APP_NAME = "Qlibri";
	
	/**
	 * Shared full-width, wrap-height params reused by the outer and inner place containers and
	 * their row; create_business_button declares a local lp that hides this one.
	 */
	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
	
	public static final int WHITE_RECT_HEIGHT = 180;
	public static final int BUTTON_HEIGHT = 60;
	public static final int F_SIZE = 22;
	public static final int F_SIZE_2 = 27;
	
	/**
	 * Static so other screens can read the business opened last through get_current_business;
	 * show_business and set_current_business write it.
	 */
	private static Business current_business;
	/**
	 * Assigned in onCreate and onResume and cleared in onDestroy, so static callers such as
	 * set_current_business must treat it as possibly null.
	 */
	public static BusinessAndMeActivity instance;
	
	private APIGateway api_gateway = new APIGateway();
	private FoursquareAPIGateway fs_api_gateway = new FoursquareAPIGateway();
		
	private static final String SCAN_MARKET_URL = "market://details?id=com.google.zxing.client.android";
	private static final String SCAN_INTENT_URL = "com.google.zxing.client.android.SCAN";
	private static final String SCAN_RESULT = "SCAN_RESULT";
	private static final String SCAN_RESULT_2 = "result";
	
	ColorFetcher cf = new ColorFetcherHomePage();
	ColorFetcher ccf = new ColorFetcherHomePage();
	
	/**
	 * Start at the same values as LAT and LON, are overwritten by get_location on every usable
	 * fix, and are public static so other classes can read the last known position.
	 */
	public static double lat = 42.68092;
	public static double lon = 23.32618;
	
	public static final double LAT = 42.68092;
	public static final double LON = 23.32618;
	
	LocationManager locationManager;
	
	private ArrayList<Business> businesses;
	
	private View foursquare_card;
	
	private ArrayList<Business> foursquare_businesses;
	
	public DBOpenHelper db_helper; 
	
	private SQLiteDatabase read_database, write_database; 
	
	/**
	 * Counts onLocationChanged calls since listening last stopped; stop_location_updates resets it
	 * to zero.
	 */
	private int location_update_count = 0;
	
	/**
	 * Holds the id whose download is running so the failure dialog can offer a retry with it;
	 * success clears it to null.
	 */
	private String currently_attempted_business;
	
	/**
	 * Becomes true after the first non-null fix and is never reset; create_foursquare_button
	 * builds nothing until then.
	 */
	private boolean location_updated = false;
	
	private ProgressDialog dialog;
	/**
	 * Lets dismiss_wait_dialog cancel a show that show_wait_dialog has only scheduled.
	 */
	private boolean wait_dialog_wanted;
	
	private static final String STATE_DOWNLOAD_BUSINESS = "downoad business";
	
	public static final String IS_NEW = "is_new";
	
	/**
	 * The three tags are boxed Integers matched with equals by get_view_by_tag_in_parent, so they
	 * must stay distinct among sibling views.
	 */
	private static final int SHOW_MORE_PLACES_TAG = 99;
	private static final int INNER_FS_TAG = 98;
	private static final int LL_TAG = 97;
	
	private static final int LOCATION_ACCURACY = 10;
	
	/**
	 * Together with a non-empty saved list, this decides whether the nearby-places card may be
	 * built.
	 */
	private boolean check_for_scans_completed = false;
	public JSONArray conflict_ids;
	
	private static final String PUSH_NOTIFICATION_PERSISTENCE_KEY = "push_notification_registration_key";
	private static final String APP_VERSION_PERSISTENCE_KEY = "pn_app_version";
	SharedPreferences preferences;
	
	private static final String SHOW_AUTO_INTRO_KEY = "auto_intro_key";
	
	private static final String PREFERENCES_NAME = 
			BusinessAndMeActivity.class.getSimpleName();
	
	/**
	 * Equals 30, so a fix that never gets under 10 of accuracy stops listening on the 31st update.
	 */
	private static final int MAX_LOCATION_UPDATE_COUNT = LOCATION_ACCURACY * 3;
	
	/**
	 * Makes the launch intent's BusinessId act only once; new_notification_received clears it so
	 * the next onResume reads the intent again.
	 */
	private boolean push_notification_handled = false;
	
	public static Business get_current_business()
	{
		return current_business;
	}
	
	/**
	 * Besides setting the static field, swaps every cached list entry with the same id_technical
	 * for the new object, so the home cards reflect the updated business; a null value only clears
	 * current_business.
	 */
	public static void set_current_business(Business value)
	{
		current_business = value;
		
		if (value != null && instance != null && instance.businesses != null)
		{
			for (int i = 0; i < instance.businesses.size(); i++)
			{
				Business b = instance.businesses.get(i);
				if (b.get_id_technical().equals(value.get_id_technical()))
					instance.businesses.set(i, value);
			}
		}
	}
	

	@Override
	protected void onResume() 
	{
		super.onResume();
		instance = this;
		
		dismiss_wait_dialog();
		
		// Runs on every resume so deletes or photo changes made in other screens show up.
		this.build_business_card_views();
		
		// Re-registers the location listeners that onPause removed; the returned Location is not
		// used here.
		this.getCurrentLocation();
		
		// For example, an intent carrying BusinessId "42" and no "p" opens business 42 once; later
		// resumes skip this block until the flag is cleared.
		if (!push_notification_handled)
		{
			Intent intent = this.getIntent();
			String business_id = intent.getStringExtra("BusinessId");

			String page_id = intent.getStringExtra("p");
			
			APIGateway.log_i(String.format("From Intent: Push Notification Business Id %s", business_id));
			APIGateway.log_i(String.format("From Intent: Push Notification Page Id %s", page_id));
			
			if (business_id != null)
			{
				push_notification_handled = true;
				this.push_notification_received(business_id, page_id);
			}
		}
	}
	
	/**
	 * Waits 100 ms before showing, so work that finishes and dismisses sooner never flashes a
	 * dialog.
	 */
	private void show_wait_dialog()
	{
		wait_dialog_wanted = true;
		Handler handler=new Handler();
		handler.postDelayed(new Runnable() 
		{
		    public void run() 
		    {
		    	// A dismiss that came before the delay ran cancels the show.
		    	if (wait_dialog_wanted)
		    		BusinessAndMeActivity.this._show_wait_dialog();
		    }
		}, 100);
	}
	
	/**
	 * Dismisses any current dialog first so the field refers to at most one live dialog.
	 */
	private void _show_wait_dialog()
	{
		dismiss_wait_dialog();
		dialog = ProgressDialog.show(this, "", this.getResources().getString(R.string.please_wait), true);
	}
	
	/**
	 * Clears the flag first so a show still pending in show_wait_dialog aborts; a failing dismiss
	 * is only logged.
	 */
	private void dismiss_wait_dialog()
	{
		wait_dialog_wanted = false;
		if (dialog != null)
		{
	        try 
	        {
	            dialog.dismiss();
	        } 
	        catch (Exception e) 
	        {
	            Log.e (APP_NAME, e.toString());
	        }
		}
	}
	
	/**
	 * Opens each handle once and republishes both to APIGateway's static setters, which is where
	 * persisting code finds them; db_helper must exist before this runs.
	 */
	private void ensure_databases() 
	{
		if (write_database == null)
			write_database = db_helper.getWritableDatabase();
		
		if (read_database == null)
			read_database = db_helper.getReadableDatabase();
		
		APIGateway.set_current_read_db(read_database);
		APIGateway.set_current_write_db(write_database);
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
				
		this.dismiss_wait_dialog();
		
		// Listening stays off while paused; onResume registers again through getCurrentLocation.
		this.stop_location_updates();
	}

	public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		instance = this;
		
		// Must come before the push check, because get_push_notifications_registration_key reads
		// these preferences.
		preferences = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		// Registration runs on a background thread; until it stores a key, later launches keep
		// trying.
		if (!this.is_registered_for_push_notifications())
		{
			this.register_for_push_notifications();
		}
		
		check_for_scans_completed = false;
		// The helper must exist before ensure_databases runs.
		db_helper = new DBOpenHelper(this);
		
        // A cached fix found here sets location_updated early, so the first card build can already
        // include the nearby-places card.
        this.get_location();
				
        setContentView(R.layout.main);
		// Its callback fills R.id.cards_scrolview, so it starts only after setContentView.
		this.check_for_scans();		
		
		this.ensure_databases();
		
		ImageButton scan_button = (ImageButton)this.findViewById(R.id.scan_button);
		// Starts the scanner with request code 0; if nothing handles the scan intent,
		// startActivityForResult throws and the scanner's store page opens instead.
		scan_button.setOnClickListener(new View.OnClickListener() 
		{		
			@Override
			public void onClick(View v) 
			{
				// Any explicit scan or search counts as use, so the intro is not shown
				// automatically any more.
				BusinessAndMeActivity.this.disable_auto_intro();
				
				try
				{
					Intent intent = new Intent(SCAN_INTENT_URL);
					intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
					BusinessAndMeActivity.this.startActivityForResult(intent, 0);
				}
				catch(Exception e)
				{
					Uri marketUri = Uri.parse(SCAN_MARKET_URL);
			        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
			        BusinessAndMeActivity.this.startActivity(marketIntent);
				}
			}
		});
		
		ImageButton search_button = (ImageButton)this.findViewById(R.id.search_button);
		search_button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				BusinessAndMeActivity.this.disable_auto_intro();
				
				BusinessAndMeActivity.this.search(false, false);
			}
		});
		
		// Opens the intro on demand with request code 3, which onActivityResult does not handle.
		ImageButton logo_button = (ImageButton)this.findViewById(R.id.logo_button);
		logo_button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				BusinessAndMeActivity.this.show_intro();
			}
		});
    }
	
	private void show_intro()
	{
		Intent intent = new Intent(this, IntroPagerActivity.class);
		this.startActivityForResult(intent, 3);
	}
	
	/**
	 * Uses request code 2; onActivityResult reads the chosen id from the extra "b". The two flags
	 * become extras that switch SearchActivity into conflict or nearest-places mode.
	 */
	private void search(boolean conflict, boolean foursquare_nearest)
	{
		Intent intent = new Intent(this, SearchActivity.class);
		
		if (conflict)
			intent.putExtra(SearchActivity.INTENT_CONFLICT, true);
		
		if (foursquare_nearest)
			intent.putExtra(SearchActivity.INTENT_FOURSQUARE_NEAREST, true);
		
		this.startActivityForResult(intent, 2);
	}
	
	/**
	 * Handles three outcomes: exactly one scanned id opens that business, several ids are kept in
	 * conflict_ids and resolved through a conflict search, and none rebuilds the cards and may
	 * show the intro.
	 */
	private void check_for_scans()
	{
		api_gateway.check_for_scans(new ICallback()
		{
			@Override
			public void async_operation_completed(final Object result, Object user_state)
			{
				synchronized(this)
				{
					check_for_scans_completed = true;
				}
				
				// The callback may arrive off the main thread, so all view work is posted to the
				// main looper.
				Handler refresh = new Handler(Looper.getMainLooper());
	            refresh.post(new Runnable()
	            {
	                public void run() 
	                {
	                	JSONArray scanned = (JSONArray)result;
	                	
	                	if (scanned != null && scanned.length() != 0)
	        			{
	        				if (scanned.length() == 1)
	        				{
	        					String business_id;
	        							try
										{
											business_id = scanned.get(0).toString();
										} 
	        							catch (JSONException e) 
	        							{
	                                        // An unreadable first element falls back to the intro
	                                        // instead of a download.
	                                        show_intro();
											return;
										}
	            						    				            					
	            					BusinessAndMeActivity.this.go_to_business(business_id);
	        				}
	        				else
	        				{
	        					// Stored before the search screen opens in conflict mode.
	        					conflict_ids = scanned;
	        					search(true, false);
	        				}
	        			}
	                	else
	            		{
	                		BusinessAndMeActivity.this.build_business_card_views();
	                		
	                		// should_show_auto_intro is evaluated first and records its answer, so
	                		// the automatic intro can appear only once ever, even when saved
	                		// businesses make the second test fail.
	                		if (BusinessAndMeActivity.this.should_show_auto_intro() && Business.get_all_businesses().size() == 0)
	                        	show_intro();
	            		}
	                }
	            });
	        }
		});
	}
	
	/**
	 * Reloads the saved list, clears the container, puts the nearby-places card (when
	 * create_foursquare_button returns one) above one card per business, and passes whether more
	 * than one card exists and whether this is the last.
	 */
	private void build_business_card_views()
	{
		this.businesses = Business.get_all_businesses();
		
        LinearLayout container = (LinearLayout) this.findViewById(R.id.cards_scrolview);
		container.removeAllViews();
		
		View fs_b = this.create_foursquare_button();
		
		ArrayList<Business> all_businesses = this.businesses; 
		
		if (fs_b != null)
		{
			container.addView(fs_b);
			if (all_businesses.size() == 0)
				fs_b.setVisibility(View.VISIBLE);
		}

		for (int i = 0; i < all_businesses.size(); i++)
		{
			View b = create_business_button(all_businesses.get(i), all_businesses.size() > 1, i == all_businesses.size() - 1);
			container.addView(b);
		}
	}
	
	/**
	 * The tag holds id_technical, which create_business_button sets on the card, the name button
	 * and the delete container, so any of them resolves here; the match is marked for refresh and
	 * opened.
	 */
	private void business_tapped(View v)
	{
		String id_technical = (String)v.getTag();
		
		Business biz = null;
		for (int i = 0; i < this.businesses.size(); i++)
		{
			if (this.businesses.get(i).get_id_technical().equals(id_technical))
			{
				biz = this.businesses.get(i);
				break;
			}
		}
		
		biz.set_must_refresh(true);
		show_business(biz, false, null);
	}
	
	/**
	 * Looks only at direct children and returns the first whose tag equals the given one; a null
	 * parent or no match gives null.
	 */
	public static View get_view_by_tag_in_parent(Object tag, ViewGroup parent)
	{
		if (parent != null)
		{
			View view = null;
			for (int i = 0; i < parent.getChildCount(); i++)
			{
				View v = parent.getChildAt(i);
				if (v.getTag() != null && v.getTag().equals(tag))
				{
					view = v;
					break;
				}
			}
			return view;
		}
		else
			return null;
	}
	
	/**
	 * Null until the card exists; otherwise the child tagged INNER_FS_TAG of foursquare_card.
	 */
	private LinearLayout get_inner_fs_container()
	{
		LinearLayout result = null;
		
		if (foursquare_card == null)
			result = null;
		else
		{
			LinearLayout outer_fs_container = (LinearLayout)foursquare_card;
			result = (LinearLayout)get_view_by_tag_in_parent(INNER_FS_TAG, outer_fs_container);			
		}
		
		return result;
	}
	
	/**
	 * Flips the inner panel between GONE and VISIBLE; when it opens, the rows are redrawn from the
	 * current foursquare_businesses.
	 */
	private void toggle_foursquare_panel_visibility()
	{	
		if (foursquare_card != null)
		{		
			int visibility;
			LinearLayout inner_fs_container = this.get_inner_fs_container();
			LinearLayout ll_container = (LinearLayout)get_view_by_tag_in_parent(LL_TAG, inner_fs_container);
						
			if (inner_fs_container.getVisibility() == View.VISIBLE)
				visibility = View.GONE;
			else
				visibility = View.VISIBLE;
			
			inner_fs_container.setVisibility(visibility);
			if (visibility == View.VISIBLE)
				this.refresh_foursquare_ui(ll_container);
		}
	}
	
	/**
	 * Returns null until location_updated is set and either the scan check finished or saved
	 * businesses exist. The same outer LinearLayout is reused across rebuilds and only emptied,
	 * and every call also sends a fresh nearest-places request.
	 */
	private View create_foursquare_button()
	{		
		LinearLayout outer_fs_container = null;
		
		if (location_updated && (check_for_scans_completed || businesses.size() != 0))
		{			
			// Read before removeAllViews below; afterwards the lookup would return null and the
			// user's open or closed state would be lost.
			LinearLayout current_inner_container = this.get_inner_fs_container();
			
			if (foursquare_card == null)
			{
				outer_fs_container = new LinearLayout(this);
				outer_fs_container.setLayoutParams(lp);
				foursquare_card = outer_fs_container;
			}
			else
			{
				outer_fs_container = (LinearLayout)foursquare_card;
				outer_fs_container.removeAllViews();
			}
			
			outer_fs_container.setBackgroundColor(Color.WHITE);
			
			outer_fs_container.setOrientation(LinearLayout.VERTICAL);
			
			// ccf gives one color to the header here and the next one to the show-more button.
			int bg_color = ccf.get_next_color(); 
			int fg_color = ccf.get_button_text_color();
			
			Button tv = new Button(this);
			tv.setText(this.getResources().getString(R.string.are_you_near));
			tv.setBackgroundColor(bg_color);
			tv.setTextColor(fg_color);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, F_SIZE);
			
			outer_fs_container.addView(tv);
			
			tv.setOnClickListener(new View.OnClickListener() 
			{		
				@Override
				public void onClick(View v) 
				{
					toggle_foursquare_panel_visibility();
				}
			});			
			
			LinearLayout inner_fs_container = new LinearLayout(this);
			inner_fs_container.setOrientation(LinearLayout.VERTICAL);
			inner_fs_container.setLayoutParams(lp);
			inner_fs_container.setBackgroundColor(Color.WHITE);
			inner_fs_container.setOrientation(LinearLayout.VERTICAL);
			inner_fs_container.setTag(INNER_FS_TAG);
			
			outer_fs_container.addView(inner_fs_container);
			
			LinearLayout ll = new LinearLayout(this);
			inner_fs_container.addView(ll);
			ll.setTag(LL_TAG);
			ll.setLayoutParams(lp);
			
			// Draws the cached places, or the no-places text, at once while the new request is
			// running.
			this.refresh_foursquare_ui(ll);
			
			fs_api_gateway.get_nearest_foursquare(new ICallback()
			{
				@Override
				public void async_operation_completed(final Object result, Object user_state)
				{
					Handler refresh = new Handler(Looper.getMainLooper());
			        refresh.post(new Runnable()
			        {
			            public void run()
			            {	   
			            	final ArrayList<Business> new_list = (ArrayList<Business>)result;
			            	
			            	// Redraws only when must_refresh_foursquare_ui finds a change, after
			            	// copying already downloaded photos onto the new objects so they are
			            	// not fetched again.
			            	if (new_list != null && must_refresh_foursquare_ui(new_list))
			            	{
			            		map_old_new_foursquare_businesses(new_list);
			            		
			            		foursquare_businesses = new_list;
				            	refresh_foursquare_ui(ll);
			            	}
			            }
			        });
				}
			});
			
			Button show_more_places_button = new Button(this);
			show_more_places_button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, F_SIZE);
			show_more_places_button.setTag(SHOW_MORE_PLACES_TAG);
			
			show_more_places_button.setBackgroundColor(ccf.get_next_color());
			show_more_places_button.setTextColor(ccf.get_button_text_color());
			show_more_places_button.setText(this.getResources().getString(R.string.show_more_places));
			inner_fs_container.addView(show_more_places_button);
			
			show_more_places_button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					BusinessAndMeActivity.this.start_search_with_predefined_results();
				}
			});
			
			int visibility;
			if (businesses.size() == 0)
				visibility = View.VISIBLE;
			else
				visibility = View.GONE;
			
			// Keeps the previous panel state when one existed; on a first build the panel starts
			// open only when no business is saved, for example visible with zero saved cards and
			// GONE with three.
			inner_fs_container.setVisibility(current_inner_container != null ? current_inner_container.getVisibility() : visibility);
		}
		
		return outer_fs_container;
	}
	
	/**
	 * Answers true when there is no previous list, when either list has fewer than two entries, or
	 * when the first or second id differs. Example: old [A,B] and new [A,B,C] gives false; new
	 * [B,A] or [A] gives true.
	 */
	private boolean must_refresh_foursquare_ui(ArrayList<Business> new_list)
	{
		boolean result = true;
		
		if (this.foursquare_businesses == null || this.foursquare_businesses.size() <= 0)
			result = true;
		else
		{
			Business new_first, new_second, old_first, old_second;
			
			if (new_list.size() > 0)
				new_first = new_list.get(0);
			else
				new_first = null;
			
			if (new_list.size() > 1)
				new_second = new_list.get(1);
			else
				new_second = null;
			
			if (foursquare_businesses.size() > 0)
				old_first = foursquare_businesses.get(0);
			else
				old_first = null;
			
			if (foursquare_businesses.size() > 1)
				old_second = foursquare_businesses.get(1);
			else
				old_second = null;
			
			if (new_first == null || new_second == null || old_first == null || old_second == null)
				result = true;
			else
				result = !new_first.get_id_technical().equals(old_first.get_id_technical()) ||
						!new_second.get_id_technical().equals(old_second.get_id_technical());
		}
		
		return result;
	}
	
	/**
	 * For each new place, takes the photo bytes of the old place with the same id_technical; with
	 * no old list nothing is copied.
	 */
	private void map_old_new_foursquare_businesses(ArrayList<Business> new_list)
	{
		if (foursquare_businesses != null && foursquare_businesses.size() > 0)
		{
			for (Business new_b : new_list)
			{
				for (Business old_b : foursquare_businesses)
				{
					if (new_b.get_id_technical().equals(old_b.get_id_technical()))
					{
						new_b.set_photo(old_b.get_photo());
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Scans children from last to first and returns the first tagged SHOW_MORE_PLACES_TAG, or null
	 * when none is.
	 */
	private Button get_show_more_places_button(LinearLayout fs_view)
	{
		Button button = null;
				
		for (int i = fs_view.getChildCount() - 1; i >= 0; i--)
		{
			View v = fs_view.getChildAt(i);
			if (v.getTag() == null)
				continue;
			else
			{
				if (v.getTag().equals(SHOW_MORE_PLACES_TAG))
				{
					button = (Button)v;
					break;
				}
			}
		}
		
		return button;
	}
	
	private void start_search_with_predefined_results()
	{
		search(false, true);
	}
	
	/**
	 * A null business is ignored; the id goes through go_to_foursquare_business, which hands
	 * non-foursquare ids back to go_to_business.
	 */
	private void foursquare_business_clicked(Business b)
	{
		if (b != null)
		{
			go_to_foursquare_business(b.get_id_technical());
		}
	}
	
	/**
	 * Builds one clickable row: a photo half the display width high with the name over it on a
	 * translucent band, and an add label below. The photo starts as a placeholder, and the async
	 * download replaces it and stores the bytes on the business for
	 * map_old_new_foursquare_businesses.
	 */
	private void display_fs_business_in_parent(LinearLayout container, final Business business, boolean is_first_business)
	{
		LinearLayout.LayoutParams text_button_param = 
				new LinearLayout.LayoutParams(
	                    LinearLayout.LayoutParams.MATCH_PARENT,
	                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
				
			LinearLayout.LayoutParams param = 
				new LinearLayout.LayoutParams(
                      LinearLayout.LayoutParams.MATCH_PARENT,
                      LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			
			LinearLayout ll = new LinearLayout(this);
			
			ll.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					foursquare_business_clicked(business);
				}
			});
			
			ll.setLayoutParams(param);
			container.addView(ll);			
			ll.setOrientation(LinearLayout.HORIZONTAL);
			
			// Half the display width serves as both the photo height and the size passed to
			// download_image.
			int w = VisualEffectsService.get_display_width() / 2;
			LinearLayout.LayoutParams param_img = 
					new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, w);
			
			LinearLayout column = new LinearLayout(this);
			column.setOrientation(LinearLayout.VERTICAL);
			ll.addView(column);
			
			RelativeLayout photo_layout = new RelativeLayout(this);
			photo_layout.setLayoutParams(text_button_param);				
			column.addView(photo_layout);
			
			ImageView photo_view = new ImageView(this);
			photo_view.setLayoutParams(param_img);
			photo_view.setScaleType(ImageView.ScaleType.CENTER_CROP);		
			photo_view.setImageResource(R.drawable.no_image_found);		
				
			photo_layout.addView(photo_view);
			
			int button_bg_color = Color.argb(255, 128,  128, 128);
			// Alpha 180 of 255 lets the photo show through the name band, while the add label uses
			// the opaque grey.
			int transparent_color = Color.argb(180, 128,  128, 128);
			
			TextView name_label = new TextView(this);
			name_label.setBackgroundColor(transparent_color);
			name_label.setTextColor(ccf.get_button_text_color());
			name_label.setText(business.get_name());
			name_label.setLayoutParams(text_button_param);
			name_label.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			name_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, F_SIZE);
			
			photo_layout.addView(name_label);
			
			TextView add_to_qlibri_label = new TextView(this);
			add_to_qlibri_label.setBackgroundColor(button_bg_color);
			add_to_qlibri_label.setTextColor(ccf.get_button_text_color());
			add_to_qlibri_label.setText(this.getResources().getString(R.string.add_to_qlibri));
			add_to_qlibri_label.setLayoutParams(text_button_param);
			add_to_qlibri_label.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			add_to_qlibri_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, F_SIZE);
			
			column.addView(add_to_qlibri_label);
			
			fs_api_gateway.download_image(
					business, 
					w, 
					new ICallback()  
				    {
						@Override
						public void async_operation_completed(final Object result, Object user_state)
						{
							Handler refresh = new Handler(Looper.getMainLooper());
			                refresh.post(new Runnable()
			                {
			                    public void run() 
			                    {
			                    	byte[] data = (byte[])result;
			                    	// Null or empty data leaves the placeholder image.
			                    	if (data != null && data.length != 0)
			                    	{
			                    		business.set_photo(data);
			                    		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					                    photo_view.setImageBitmap(bitmap);
			                    	}
			                    	else
			                    		photo_view.setImageResource(R.drawable.no_image_found);
			                    }
			                }); 
						}
				    });
	}
	
	private void show_no_places_warning(LinearLayout container)
	{
		TextView tv = new TextView(this);
		tv.setText(this.getResources().getString(R.string.no_places_around));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, F_SIZE);
		container.addView(tv);
	}
	
	// This will clear the view and refresh it with the latest data
	private void refresh_foursquare_ui(LinearLayout container)
	{
		// Clearing first keeps repeated refreshes from stacking rows; at most the first two places
		// are drawn.
		container.removeAllViews();
		
		if (foursquare_businesses == null || foursquare_businesses.size() == 0)
			show_no_places_warning(container);
		else
		{
			container.setVisibility(View.VISIBLE);
			
			final Business first = foursquare_businesses.get(0);
	
			this.display_fs_business_in_parent(container, first, true);
			
			if (foursquare_businesses.size() > 1)
			{
				Business second = foursquare_businesses.get(1);
								
				this.display_fs_business_in_parent(container, second, false);
			}
		}
	}
			
	/**
	 * Builds a saved-business card: a colored RelativeLayout, a cropped and darkened photo as
	 * background when one exists, the name button, and a centered delete button below. Taps on the
	 * card, name or delete container reach business_tapped through their id_technical tags, while
	 * the delete button carries the Business object as its tag.
	 */
	private View create_business_button(final Business business, boolean allow_delete, boolean is_last)
	{
		int bg_color = cf.get_next_color();
		
		RelativeLayout ll = new RelativeLayout(this);
		ll.setBackgroundColor(bg_color);
		ll.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				business_tapped(v);
			}
		});
		
		LinearLayout inner = new LinearLayout(this);
		inner.setOrientation(LinearLayout.VERTICAL);
		inner.setBackgroundColor(Color.TRANSPARENT);
		
		LinearLayout.LayoutParams param = 
		new LinearLayout.LayoutParams(
                      LinearLayout.LayoutParams.MATCH_PARENT,
                      LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

		// This local lp hides the class field of the same name within this method.
		RelativeLayout.LayoutParams lp = 
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		ll.addView(inner, lp);
		
		ll.setTag(business.get_id_technical());
		
		Display display = getWindowManager().getDefaultDisplay(); 
		int w = display.getWidth();
		
		// The crop keeps a 3:2 ratio; a 1080 px wide display gives 720.
		int max_crop_height = (int)(w/1.5f);	
		
		Bitmap original = null;
		
		// A gym realm cover takes precedence over the business photo.
		if (business.get_is_gym_realm() && business.get_gym_realm_info().get_cover() != null)
		{
			original = business.get_gym_realm_info().decode_cover();
		}
		else if (business.get_photo() != null)
		{
			original = business.decode_photo();
		}
		
		if (original != null)
		{
			// Scales to the display width and, when the result is too short, scales up to
			// max_crop_height. For example, 1080x600 becomes 1296x720, so the 1080x720 window
			// taken from the top left fits.
			Bitmap cropped = VisualEffectsService.scale_bitmap_to_width(original, w);
			
			if (cropped.getHeight() < max_crop_height)
			{
				cropped = VisualEffectsService.scale_bitmap_to_height(cropped, max_crop_height);
			}
			
			// go to upper left corner
			cropped = Bitmap.createBitmap(cropped, 0, 0, w, max_crop_height);
			
			if (cropped != null)
			{			
				Bitmap darkened = VisualEffectsService.darken_bitmap(cropped);
				
				BitmapDrawable bd = new BitmapDrawable(darkened);
				
				ll.setBackgroundDrawable(bd);
				
				// The row height comes from the darkened bitmap's own ratio applied to the display
				// width.
				float aspect_ratio = (float)darkened.getHeight() / (float)darkened.getWidth();
				int height = (int)(aspect_ratio * w);
						
				LinearLayout.LayoutParams row_params = 
						new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
				ll.setLayoutParams(row_params);
			}
		}
				
		Button b = new Button(this);
		b.setBackgroundColor(Color.TRANSPARENT);
		b.setTypeface(null,Typeface.BOLD);
		b.setText(business.get_name());
		b.setTextColor(Color.WHITE);
		b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, F_SIZE_2);
		b.setLayoutParams(lp);
		b.setTag(business.get_id_technical());
		b.setLayoutParams(param);
		
		inner.addView(b);
		
		b.setOnClickListener(new View.OnClickListener() 
		{		
			@Override
			public void onClick(View v) 
			{
				business_tapped(v);				
			}
		});
				
		ImageButton delete_button = new ImageButton(this);
		delete_button.setImageResource(R.drawable.ic_action_remove);
		delete_button.setBackgroundColor(Color.TRANSPARENT);
		delete_button.setTag(business);
		
		RelativeLayout delete_container = new RelativeLayout(this);
		RelativeLayout.LayoutParams delete_container_params =
				new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                      LinearLayout.LayoutParams.WRAP_CONTENT);
		delete_container.setLayoutParams(delete_container_params);
		delete_container.setTag(business.get_id_technical());
		delete_container.setOnClickListener(new View.OnClickListener() 
		{		
			@Override
			public void onClick(View v) 
			{
				business_tapped(v);				
			}
		});
		
		inner.addView(delete_container);
		
		RelativeLayout.LayoutParams delete_button_params =
				new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		delete_button_params.addRule(RelativeLayout.CENTER_IN_PARENT);
		delete_button.setLayoutParams(delete_button_params);
		delete_container.addView(delete_button);
		
			// Asks for confirmation. Yes shows the wait dialog, unsubscribes the business from
			// push messages and deletes it asynchronously, and completion dismisses the dialog and
			// rebuilds the cards on the main thread.
			delete_button.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{			
					final Business biz = (Business)v.getTag();
					
					AlertDialog dialog = new AlertDialog.Builder(BusinessAndMeActivity.this).create();
					dialog.setMessage("Are you sure you want to delete " + biz.get_name() + "?");
					dialog.setButton("Yes", new DialogInterface.OnClickListener()
					{					
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							BusinessAndMeActivity.this.show_wait_dialog();
							
							try
						    {
								Thread.sleep(700);
						    }
						    catch (InterruptedException e)
						    {
						        Log.e(APP_NAME, "Thread interrupted");
						    }
								
							api_gateway.subscribe_unsubscribe_for_push_notification(biz.get_id_technical(), "Unsubscribe");
							
							biz.delete_async(new ICallback()
							{
								@Override
								public void async_operation_completed(Object res, Object state)
								{
									Handler refresh = new Handler(Looper.getMainLooper());
					                refresh.post(new Runnable()
					                {
					                    public void run() 
					                    {
					                    	BusinessAndMeActivity.this.dismiss_wait_dialog();
					                    	
					                    	BusinessAndMeActivity.this.build_business_card_views();
					                    }
					                });
								}
							});
						}
					});
					
					dialog.setButton2("No", new DialogInterface.OnClickListener()
					{					
						@Override
						public void onClick(DialogInterface dialog, int which) {}
					});
					
					dialog.show();
				}
			});
		
		return ll;
	}
	
	/**
	 * Sets the static current_business before starting the screen, so the gym realm or regular
	 * business screen can read it. The page id is passed as "p".
	 */
	protected void show_business(Business business, boolean is_new, String page_id)
	{
		current_business = business;
		Intent intent;
		
		if (business.get_is_gym_realm())
			intent = new Intent(this, ShowGymRealmBusinessActivity.class);	
		else
			intent = new Intent(this, ShowBusinessActivity.class);
		
		intent.putExtra(IS_NEW, is_new);
		intent.putExtra("p", page_id);
		this.startActivityForResult(intent, 0);
	}
	
	/**
	 * The two synchronized accessors guard currently_attempted_business, which is written by
	 * go_to_business and read in posted callbacks.
	 */
	private synchronized void set_currently_attempted_business(String id)
	{
		currently_attempted_business = id;
	}
	
	private synchronized String get_currently_attempted_business()
	{
		return currently_attempted_business;
	}
	
	/**
	 * Routes an id: foursquare ids go to the foursquare path, "namespace=" ids lose their
	 * 10-character prefix and go to the gym realm download (for example "namespace=abc" gives
	 * "abc"), and any other id is placed in a fixed redirect URL. This activity is the download
	 * callback.
	 */
	public void go_to_business(String b_id)
	{	
		this.set_currently_attempted_business(b_id);
		
		if (Business.is_foursquare(b_id))
		{
			this.go_to_foursquare_business(b_id);
		}
		else
		{
			show_wait_dialog();
			
			if (b_id.startsWith("namespace="))
			{
				String namespace = b_id.substring(10);
				this.download_gym_realm_business(namespace);
			}
			else
			{
				String url = String.format("http://www.bizcards.example/url/b/%s?fromApp=true&os=Android&src=App", b_id);	
				api_gateway.download_business_with_scanned_url(url, this);
			}
		}
	}
	
	/**
	 * Each router hands foreign ids to the other; go_to_business sends only foursquare ids here,
	 * so the two cannot bounce forever.
	 */
	public void go_to_foursquare_business(String b_id)
	{
		if (!Business.is_foursquare(b_id))
		{
			this.go_to_business(b_id);
		}
		else
		{
			show_wait_dialog();
			String url = Business.get_foursquare_url(b_id);
			fs_api_gateway.download_foursquare_business_with_url(url, this);
		}
	}
	
	private void download_gym_realm_business(String namespace)
	{	
		APIGateway.log_i(String.format("Gym Realm Namespace: %s", namespace));
		GymRealmAPIGateway.download_gym_realm_business(namespace, this, true);
	}
	
	/**
	 * Request code 0 carries scanner results and 2 carries search results; other codes are
	 * ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0) 
		{
			if (resultCode == RESULT_OK) 
			{
				// Logs every extra with its type.
				for (String key : data.getExtras().keySet())
				{
					Object value = data.getExtras().get(key);
				    APIGateway.log_i(String.format("%s %s (%s)", key,
				            value.toString(), value.getClass().getName()));
				}
				
				// Reads the text from SCAN_RESULT, then from "result"; when neither is present,
				// nothing happens.
				String url = data.getStringExtra(SCAN_RESULT);
				
				if (url == null)
				{
					url = data.getStringExtra(SCAN_RESULT_2);
					if (url == null)
						return;
				}
				
				// The order matters: the namespace prefix first, then links away from the service
				// host or its "url/w/" pages go to the browser, then "url/gr?n=" links become gym
				// realm namespaces, and everything else downloads as a business.
				if (url.startsWith("namespace="))
				{
					String namespace = url.substring(10);
					this.download_gym_realm_business(namespace);
				}
				else if (!url.toLowerCase().contains("bizcards.example".toLowerCase()) || (url.toLowerCase().contains("bizcards.example".toLowerCase()) && url.toLowerCase().contains("url/w/")))
				{
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					this.startActivity(browserIntent);
				}
				else if (url.toLowerCase().contains("bizcards.example".toLowerCase()) && url.toLowerCase().contains("url/gr?n="))
				{
					String token = "url/gr?n=";
					int token_pos = url.indexOf(token);
					// Everything after the token is the namespace; for example "…url/gr?n=club7"
					// gives "club7".
					int namespace_start = token_pos + token.length();
					String namespace = url.substring(namespace_start);
					
					APIGateway.log_i("Extracted GR namespace of " + namespace);
					this.download_gym_realm_business(namespace);
				}
				else
	            {
					APIGateway.log_i(APP_NAME, url);
					show_wait_dialog();
					api_gateway.download_business_with_scanned_url(url, this);                    
	            }
			}
		}
		else if (requestCode == 2)
		{
			if (resultCode == RESULT_OK)
			{
				// The search screen returns the chosen id under "b", which is routed like a
				// scanned id.
				String id_technical = data.getStringExtra("b");
				go_to_business(id_technical);
			}
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		// Closes the helper and clears instance so the static set_current_business stops touching
		// this activity's list.
		if (db_helper != null)
			db_helper.close();
		
		instance = null;
		this.stop_location_updates();		
	}
	
	/**
	 * Resets the counter, unregisters the listener and nulls the manager, so the next
	 * getCurrentLocation registers again from scratch.
	 */
	private void stop_location_updates()
	{
		synchronized(this)
        {
			this.location_update_count = 0;
			if (locationManager != null)
			{
				locationManager.removeUpdates(this);
				locationManager = null;
			}
        }
	}

	/**
	 * The shared completion for every business download started with this activity as callback; it
	 * may run off the main thread. Persistence and subscription happen on the calling thread, and
	 * the view work is posted.
	 */
	@Override
	public void async_operation_completed(final Object result, Object user_state) 
	{
		ensure_databases(); // the business must be persisted into this activity's databases
		final Business business = (Business)result;
		if (business != null)
		{
			business.persist();
			this.api_gateway.subscribe_unsubscribe_for_push_notification(business.get_id_technical(), "Subscribe");
		}
				
		Handler refresh = new Handler(Looper.getMainLooper());
        refresh.post(new Runnable()
        {
            public void run() 
            {
            	BusinessAndMeActivity.this.build_business_card_views();
            	
            	dismiss_wait_dialog();
            	
            	if (business != null)
            	{
            		// Clearing the id on success means a failure dialog offers Try again only
            		// while an attempt id is still stored.
            		set_currently_attempted_business(null);
            		// The business was just downloaded, so the screen opened next need not fetch
            		// it again.
            		business.set_must_refresh(false);
            		show_business(business, true, null);
            	}
            	else
            	{
            		AlertDialog dialog = new AlertDialog.Builder(BusinessAndMeActivity.this).create();
        			
        			dialog.setMessage(BusinessAndMeActivity.this.getResources().getString(R.string.error_in_business_download));
        			
        			dialog.setButton("OK", new DialogInterface.OnClickListener()
        			{					
        				@Override
        				public void onClick(DialogInterface dialog, int which)
        				{}
        			});
        			
        			// Try again re-runs go_to_business with the stored id, taking the same route
        			// as the first attempt.
        			if (BusinessAndMeActivity.this.get_currently_attempted_business() != null)
        			{
	        			dialog.setButton2(BusinessAndMeActivity.this.getResources().getString(R.string.try_again), new DialogInterface.OnClickListener()
	        			{					
	        				@Override
	        				public void onClick(DialogInterface dialog, int which)
	        				{
	        					BusinessAndMeActivity.this.go_to_business(BusinessAndMeActivity.this.get_currently_attempted_business());
	        				}
	        			});
        			}
        			
        			dialog.show();        			
            	}
            }
        });      
	}

	/**
	 * Required by ScrollViewListener; scrolling has no effect here.
	 */
	@Override
	public void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldx, int oldy) 
	{
	}
	
	/**
	 * On first use, creates the manager and registers for network and GPS updates with no minimum
	 * time and a 100 m minimum distance. It then returns the newer of the two last-known fixes by
	 * getTime; for example a GPS fix at 1000 against a network fix at 2000 gives the network one.
	 * Any exception is logged and yields null.
	 */
	private Location getCurrentLocation()
    {
		Location lastKnownLocation= null;
		
        try 
        {
            if(locationManager== null)
            {
                locationManager= (LocationManager)this.getSystemService(Service.LOCATION_SERVICE);
                
                locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 0, 100, this);
                locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 100, this);
            }
            
            
            Location lGPS= locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location lNetwork= locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
          
            if (lGPS != null)
            {
            	if (lNetwork == null)
            		lastKnownLocation = lGPS;
            	else
            	{
	            	if (lGPS.getTime() > lNetwork.getTime())
	            		lastKnownLocation = lGPS;
	            	else
	            		lastKnownLocation = lNetwork;
            	}
            }
            else
            	lastKnownLocation = lNetwork;
      }
      catch (Exception e) 
      {
    	  Log.e(APP_NAME, e.toString());
    	  lastKnownLocation = null;
      }
      
      return lastKnownLocation;
    }
	
	/**
	 * Copies the latest fix into the static lat and lon under the lock and sets location_updated;
	 * with no fix the defaults remain.
	 */
	public void get_location()
	{
		Location location = this.getCurrentLocation();
		
		if (location != null)
		{
			synchronized(this)
            {
				this.location_updated = true;
				lat = location.getLatitude();
				lon = location.getLongitude();
            }
		}
	}
	
	/**
	 * Coordinates come from get_location, which rereads the last known fixes rather than using the
	 * argument. Each call counts one update, listening stops once the accuracy is under 10 or the
	 * count passes 30, and the cards are rebuilt so the nearby-places card can appear.
	 */
	@Override
	public void onLocationChanged(Location location)
	{
		this.get_location();
		
		// Logs the count before it is incremented, so the first update reads as 0.
		APIGateway.log_i(APP_NAME, String.format("Location updated for the %d time with accuracy %f", this.location_update_count, location != null ? location.getAccuracy() : 0));
		
		this.location_update_count++;
		
		synchronized(this)
        {
			// Stop listening once the fix is accurate enough or after too many updates.
			if ((location != null && location.getAccuracy() < LOCATION_ACCURACY) ||
					this.location_update_count > MAX_LOCATION_UPDATE_COUNT)
			{
				this.stop_location_updates();
				this.location_update_count = 0;
				
				APIGateway.log_i(APP_NAME, "Location updates stopped.");
			}
        }
		
		Handler refresh = new Handler(Looper.getMainLooper());
        refresh.post(new Runnable()
        {
            public void run() 
            {
				build_business_card_views();
            }
        });
	}

	/**
	 * The three provider callbacks are required by LocationListener and do nothing.
	 */
	@Override
	public void onProviderDisabled(String provider)
	{
		
	}

	@Override
	public void onProviderEnabled(String provider) 
	{
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) 
	{
		
	}

	public ArrayList<Business> get_foursquare_businesses()
	{
		return this.foursquare_businesses;
	}
	
	public boolean is_registered_for_push_notifications()
	{
		return get_push_notifications_registration_key() != null;
	}
	
	/**
	 * Creates a random UUID on first use and stores it, so the same id comes back on every launch
	 * until the preferences are cleared.
	 */
	public String get_device_id()
	{
		String res = preferences.getString(DEVICE_ID_KEY, null);
		
		if (res == null)
		{
			res =  UUID.randomUUID().toString();
			
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(DEVICE_ID_KEY, res);
			editor.commit();
		}
		
		return res;
	}
	
	/**
	 * Only the key's presence matters to should_show_auto_intro; the stored "1" is never read.
	 */
	private synchronized void disable_auto_intro()
	{
		SharedPreferences.Editor editor = preferences.edit();
		 editor.putString(SHOW_AUTO_INTRO_KEY, "1");
		 editor.commit();
	}
	
	/**
	 * Returns true only when the key is absent and stores it in the same call, so across all
	 * launches at most one call returns true.
	 */
	public synchronized boolean should_show_auto_intro()
	{
		boolean is_disabled = preferences.contains(SHOW_AUTO_INTRO_KEY);
		
		if (!is_disabled)
			this.disable_auto_intro();
		
		return !is_disabled;
	}
	
	/**
	 * A stored key counts only while its saved version code equals the installed one. A missing
	 * version reads as Integer.MIN_VALUE and counts as stale, so after an app update this returns
	 * null and onCreate registers again.
	 */
	public String get_push_notifications_registration_key()
	{
		String pn_reg_id = preferences.getString(PUSH_NOTIFICATION_PERSISTENCE_KEY, null); 
		
		APIGateway.log_i(String.format("Push Notification Reg Key: %s", pn_reg_id));
		
		if (pn_reg_id == null)
			pn_reg_id = null;
		else
		{
			int registered_app_version = preferences.getInt(APP_VERSION_PERSISTENCE_KEY, Integer.MIN_VALUE);
			int current_app_version = get_current_app_version();
			
			if (registered_app_version != current_app_version)
				pn_reg_id = null;
		}
		
		return pn_reg_id; 
		
	}
	
	private int get_current_app_version()
	{
		 int current_app_version;
		 
		 try 
	     {
				// Looks up the app's own package; a NameNotFoundException becomes a
				// RuntimeException.
				PackageInfo package_info = getPackageManager().getPackageInfo(getPackageName(), 0);
				current_app_version = package_info.versionCode;	
		 } 
	     catch (PackageManager.NameNotFoundException e) 
	     {
				throw new RuntimeException("Could not get package name: " + e);
	     }
		 
		 return current_app_version;
	}
	
	/**
	 * gcm.register blocks on the network, so it runs on a new thread. The key and the version code
	 * are saved in one commit so get_push_notifications_registration_key sees them together, and
	 * an IOException leaves nothing stored.
	 */
	public void register_for_push_notifications()
	{			
		Thread t = new Thread()
		{
            @Override
            public void run() 
            {
            	GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(BusinessAndMeActivity.this);
            	
    			String registration_id;
    			
    			try 
    			{
    				registration_id = gcm.register("YOUR_GCM_SENDER_ID");
    				APIGateway.log_i(String.format("Registered for a new Push notification key %s", registration_id));
    				
    				SharedPreferences.Editor editor = BusinessAndMeActivity.this.preferences.edit();
    				editor.putString(PUSH_NOTIFICATION_PERSISTENCE_KEY, registration_id);
    				
    				int app_version = BusinessAndMeActivity.this.get_current_app_version();
    				editor.putInt(APP_VERSION_PERSISTENCE_KEY, app_version);
    				
    				editor.commit();
    				
    				APIGateway.log_i(String.format("Push Notification Reg Key: %s", registration_id));
    				
    			} 
    			catch (IOException e) 
    			{
    				Log.e(APP_NAME, e.toString());
    			}
            }
         };
         
         t.start();
	}
	
	// Shows the business of a push notification, re-downloading it first when it must be refreshed.
	public void push_notification_received(String business_id, String page_id)
	{	
		// A separate gateway is made here and captured by the callbacks so the redownload uses the
		// same object as the refresh check.
		final APIGateway ag = new APIGateway();
		
		if (business_id == null || business_id.equals(""))
		{
			APIGateway.log_i("business_id is null or empty");
		}
		else
		{	
			// Only businesses already saved on the device are handled; an unknown id is logged and
			// dropped.
			final Business b = Business.get_existing_business(business_id); 
			if (b == null)
				APIGateway.log_i("business not found");
			else
			{				
				ag.check_must_refresh_business(b, 
						new ICallback()
						{
					@Override
					public void async_operation_completed(Object result, Object user_state)
					{
						// The check reports a Boolean telling whether the saved copy is out of
						// date.
						boolean must_refresh = ((Boolean)result).booleanValue();
						
						if (must_refresh)
							BusinessAndMeActivity.this.download_and_go_to_business(ag, b, page_id);		
						else
						{
							APIGateway.log_i("Push notification -- no need to re-download");						
							show_business_and_page(b, page_id);
						}
					}
				});
			}
		}
	}
	
	/**
	 * Downloads through the business redirect URL, persists the new copy, lets
	 * Business.remove_redundant act on it, and then opens the requested page. A null result is
	 * dropped without any dialog.
	 */
	private void download_and_go_to_business(final APIGateway ag, final Business b, final String page_id)
	{
		APIGateway.log_i("Push notification -- need to re-download the business");
		String url = APIGateway.get_business_redirect_url(b);	
		
		ag.download_business_with_scanned_url(url, new ICallback()    {
			@Override
			public void async_operation_completed(Object result, Object user_state)
			{
				Business b = (Business)result;
				
				if (b != null)
				{
					b.persist();
					Business.remove_redundant(b);
					show_business_and_page(b, page_id);
				}
			}
		});
	}
	
	private void show_business_and_page(Business b, String page_id)
	{	
		show_business(b, false, page_id);
	}
	
	/**
	 * Lets the next onResume handle the push extras of the intent again.
	 */
	public void new_notification_received()
	{
		this.push_notification_handled = false;
	}
	
	/**
	 * A phone that is_link_phone accepts is used as it stands; otherwise "tel:" is prefixed, so
	 * "+123" becomes "tel:+123". ACTION_CALL places the call directly rather than opening the
	 * dialer.
	 */
	public void start_phone_call(String phone)
    {
          // format the phone into a URL
          String url = BusinessDetails.is_link_phone(phone) ? "" : "tel:";
          url += phone;
          
          // create the call intent
          Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
   
          this.startActivity(intent);
    }
}
