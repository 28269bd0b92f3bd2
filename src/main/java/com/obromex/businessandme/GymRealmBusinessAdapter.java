/*
 * Builds the rows of a gym's home screen from a Business and its gym info, one row kind per list
 * position: logo and cover, menu, live head count, about text, image gallery, pricing, map and
 * working hours. Construction looks up the logged-in user and, when there is one, starts async
 * loads of membership services and past visits. Their results are posted to the main thread before
 * notifyDataSetChanged redraws the list. Menu buttons swap in a new adapter through the parent
 * activity. The gallery and map rows are built once and then cached on that activity for reuse.
 */
package com.obromex.businessandme;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.List;

public class GymRealmBusinessAdapter extends BaseAdapter
//==============================================================
{
	/**
	 * Row kinds by list position. getView maps positions 0 to 7 to the first eight of these, and
	 * getCount returns 8, so only those positions are requested.
	 */
	public static final int ROW_LOGO_TITLE=0;
	public static final int ROW_MENU=1;
	public static final int ROW_IN_THE_GYM_NOW = 2;
	public static final int ROW_ABOUT = 3;
	public static final int ROW_GALLERY = 4;
	public static final int ROW_PRICING = 5;
	public static final int ROW_LOCATION = 6;
	public static final int ROW_WORKING_TIME = 7;
	public static final int ROW_FOOTER = 8;
	public static final int ROW_LOGIN = 9;
	public static final int ROW_BOOK = 10;
	
	/**
	 * Marks that no head count has arrived yet, so the in-gym row leaves its label as inflated
	 * until a server answer comes.
	 */
	private static final int INVALID_COUNT = -1;
	private static final int MAX_ABOUT_LENGTH = 200;
	
	/**
	 * Last head count received. It is kept across getView calls so a rebuilt in-gym row shows it
	 * at once while a new request runs.
	 */
	private int current_count = INVALID_COUNT;
	protected Business business;
	protected ShowGymRealmBusinessActivity parent_activity;
	protected GymRealmUser logged_in_user;
	protected GymRealmInfo gr_info;
	/**
	 * Both lists stay null until their request returns, and refresh_logged_in_user asks again
	 * while they are null or empty.
	 */
	protected ArrayList<GymRealmMembershipDTO> membership_services = null;
	protected ArrayList<GymRealmDepartmentDTO> past_visits = null;
	/**
	 * The activity's list view, whose scrolling and clicks the map's touch listener turns off and
	 * on.
	 */
	private ListView lv;

	//--------------------------------------------------------------
	public GymRealmBusinessAdapter(Business business, ShowGymRealmBusinessActivity parent_activity)
	//--------------------------------------------------------------
	{
		this.business = business;
		this.parent_activity = parent_activity;
		// gr_info must be set before refresh_logged_in_user, which reads its namespace for both
		// requests.
		this.gr_info = business.get_gym_realm_info();
		refresh_logged_in_user();
		lv = (ListView) parent_activity.findViewById(R.id.list_view);
	}
	
	//--------------------------------------------------------------
	public void refresh_logged_in_user()
	//--------------------------------------------------------------
	{
		// The user is reread on each call. With no user, neither request is made and both lists
		// keep their current values.
		this.logged_in_user = GymRealmAPIGateway.get_logged_in_user(business);
		if (this.logged_in_user != null && (membership_services == null || membership_services.size()==0)) {
			APIGateway.log_i("Requesting membership services");
			// The request goes out only while the list is missing or empty, so a repeat call after
			// a non-empty load does nothing.
			GymRealmAPIGateway.get_services(logged_in_user.get_username(), gr_info.get_gr_namespace(), 
					new ICallback() {			
						@Override
						public void async_operation_completed(final Object result, Object userstate) {
							// The callback may arrive off the UI thread. Posting to the main
							// looper keeps the field write and notifyDataSetChanged on the thread
							// that draws the list.
							Handler refresh = new Handler(Looper.getMainLooper());
							refresh.post(new Runnable(){
								@Override
								public void run() {
									membership_services = (ArrayList<GymRealmMembershipDTO>)result;
									// A null result leaves the list null and logs a count of 0, so
									// the next refresh asks again.
									APIGateway.log_i(String.format("Membership information received with count %d", membership_services == null ? 0 : membership_services.size())); 
									notifyDataSetChanged();
								}
							});
						}
					});
		}
		
		if (this.logged_in_user !=null && (past_visits == null || past_visits.size()==0)) {
			APIGateway.log_i("Requesting past checkins");
			GymRealmAPIGateway.get_client_visits(gr_info.get_gr_namespace(), logged_in_user.get_username(), 
					new ICallback() {			
						@Override
						public void async_operation_completed(final Object result, Object userstate) {
							Handler refresh = new Handler(Looper.getMainLooper());
							refresh.post(new Runnable(){
								@Override
								public void run() {
									past_visits = (ArrayList<GymRealmDepartmentDTO>)result;
									APIGateway.log_i(String.format("Past Visits information received with count %d", past_visits == null ? 0 : past_visits.size()));
									notifyDataSetChanged();
								}
							});
						}
					});
		}

	}

	@Override
	public int getCount()
	//------------------------------------------------------------------------------------
	{
		// Fixed at eight rows, positions 0 to 7, each handled by a named case in getView.
		return 8;
	}

	@Override
	public Object getItem(int position)
	//------------------------------------------------------------------------------------
	{
		// Every row stands for the same business, so the position is not used.
		return business;
	}

	@Override
	public long getItemId(int position)
	//------------------------------------------------------------------------------------
	{
		return position;
	}

	@Override
	public View getView(int position, View convert_view, ViewGroup parent)
	//--------------------------------------------------------------
	{
		View result;
		APIGateway.log_i(String.format("Requesting view at position: %d", position));
		// Only the location builder looks at convert_view. The gallery and map rows may come from
		// the activity's cache, and the rest are inflated afresh on each call.
		switch (position)
		{
			case ROW_LOGO_TITLE: result = get_logo_view(parent, convert_view); break;
			case ROW_MENU: result = get_menu_view(parent, convert_view); break;
			case ROW_IN_THE_GYM_NOW: result = get_in_gym_now_view(parent, convert_view); break;
			case ROW_ABOUT: result = get_about_view(parent, convert_view); break;
			case ROW_GALLERY: result = get_gallery_view(parent, convert_view); break;
			case ROW_PRICING: result = get_pricing_view(parent, convert_view); break;
			case ROW_LOCATION: result = get_location_view(parent, convert_view); break;
			case ROW_WORKING_TIME: result = get_working_time_view(parent, convert_view); break;
			// Any other position falls to the footer, which repeats the logo row.
			default: result = get_footer_view(parent, convert_view);
		}
		
		return result;
	}

	private View get_menu_view(ViewGroup container, View convert)
	//--------------------------------------------------------------
	{
		// A new menu is inflated on every call. Each button's handler builds a new adapter for the
		// same business and hands it to the activity, which switches the list to it.
		ViewGroup root_view = (ViewGroup) get_inflater().inflate(R.layout.gym_realm_menu_view, container, false);
		
		ImageButton home_button = (ImageButton) root_view.findViewById(R.id.home_button);
		home_button.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Home builds a new adapter of this same class, so its constructor rereads
						// the user and requests the lists again.
						GymRealmBusinessAdapter new_adapter = new GymRealmBusinessAdapter(business, parent_activity);
						parent_activity.adapter_must_change_with_instance(new_adapter);					
					}
				});
		
		ImageButton schedule_button = (ImageButton) root_view.findViewById(R.id.schedule_button);
		schedule_button.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						GymRealmBusinessAdapter new_adapter = new GymRealmScheduleAdapter(business, parent_activity);
						parent_activity.adapter_must_change_with_instance(new_adapter);
					}
				});
		
		ImageButton profile_button = (ImageButton) root_view.findViewById(R.id.profile_button);
		profile_button.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						GymRealmProfileAdapter new_adapter = new GymRealmProfileAdapter(business, parent_activity);
						parent_activity.adapter_must_change_with_instance(new_adapter);
					}
				});
		
		ImageButton book_button = (ImageButton) root_view.findViewById(R.id.book_button);
		// Booking needs a user, so the button is hidden while none is logged in. Its listener is
		// attached either way.
		if (logged_in_user == null) {
			book_button.setVisibility(View.GONE);		
		} else {
			book_button.setVisibility(View.VISIBLE);
		}
		book_button.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						GymRealmBookAdapter new_adapter = new GymRealmBookAdapter(business, parent_activity);	
						parent_activity.adapter_must_change_with_instance(new_adapter);
					}
				});
		
		// The button returned by get_menu_selected_button gets an opaque grey background (RGB 127,
		// 134, 144), marking the current screen.
		View selected_button = get_menu_selected_button(root_view);
		selected_button.setBackgroundColor(Color.argb(255, 127, 134, 144));
		return root_view;
	}

	/**
	 * Subclasses such as GymRealmScheduleAdapter can override this to highlight their own menu
	 * button. Here it is the home button.
	 */
	public View get_menu_selected_button(ViewGroup menu)
	//----------------------------------------------------------------------
	{
		return menu.findViewById(R.id.home_button);	
	}
	
	private View get_gr_header_view(ViewGroup container, View convert)
	//--------------------------------------------------------------
	{
		ViewGroup root_view = (ViewGroup) get_inflater().inflate(R.layout.gym_realm_gr_header, container, false);
		return root_view;
	}
	private View get_logo_view(ViewGroup container, View convert) 
	//--------------------------------------------------------------
	{
		LayoutInflater inflater = get_inflater();
		ViewGroup root_view = (ViewGroup) inflater.inflate(R.layout.gym_realm_logo_header, container, false);
		TextView tv = (TextView) root_view.findViewById(R.id.business_name_label);
		tv.setText(business.get_name());
		ImageView iv = (ImageView)root_view.findViewById(R.id.business_logo_image);
		// The logo is shown only when the business has a photo. Otherwise it is set to GONE so it
		// takes no space.
		if (business.get_photo() != null)
		{
			iv.setVisibility(View.VISIBLE);
			iv.setImageBitmap(business.decode_photo());
		} else
			iv.setVisibility(View.GONE);
		ImageView cover_iv = (ImageView)root_view.findViewById(R.id.business_cover_image);
		if (gr_info.get_cover() != null)
		{			
			cover_iv.setVisibility(View.VISIBLE);

			// Draws onto a mutable ARGB_8888 copy of the decoded cover at the same size, so the
			// wash below goes onto the copy only.
			Bitmap.Config conf = Bitmap.Config.ARGB_8888; 
			Bitmap original = gr_info.decode_cover();
			double original_h = original.getHeight();
			double original_w = original.getWidth();
			Bitmap bmp = Bitmap.createBitmap((int)original_w, (int)original_h, conf);
			Canvas canvas = new Canvas(bmp);
			canvas.drawBitmap(original, 0, 0, null);
			
			// Cover the lower part of the cover image with a translucent white rectangle
			double white_rect_y = original_h / 4.5;
			// For a cover 450 pixels high, white_rect_y is 100. Rows 0 to 100 stay as drawn, and
			// rows 100 to 450 get white at alpha 200 of 255.
			Rect r = new Rect(0, (int)white_rect_y, (int)original_w, (int)original_h);
			APIGateway.log_i(String.format("Drawing a rectangle. white_rect_y = %f; original_h = %f;", white_rect_y, original_h));
			Paint paint = new Paint();
			int color = Color.argb(200,255,255,255);
			paint.setColor(color);
			canvas.drawRect(r, paint);
			cover_iv.setImageBitmap(bmp);
		}
			
		
		return root_view;
	}

	
	/**
	 * Looks up the system inflater through the activity on every call. The row builders and
	 * subclasses all use it.
	 */
	protected LayoutInflater get_inflater()
	//--------------------------------------------------------------
	{
		LayoutInflater inflater = (LayoutInflater) parent_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater;
	}

	private View get_about_view(ViewGroup container, View convert) 
	//--------------------------------------------------------------
	{
		ViewGroup root_view = (ViewGroup) get_inflater().inflate(R.layout.gym_realm_about_view, container, false);
		TextView tv = (TextView) root_view.findViewById(R.id.about_label);
		tv.setText(get_about_text());
		return root_view;
	}
	

	
	private String get_about_text()
	//--------------------------------------------------------------
	{
		return business.get_business_description();
	}

	private ArrayList<Bitmap> get_gallery_images() 
	//--------------------------------------------------------------
	{
		// Keeps only image-type details whose photo decodes to a non-null bitmap, in the order
		// get_details returns them. With none, the result is empty and the strip has no images.
		ArrayList<Bitmap> result = new ArrayList<Bitmap>();
		for (BusinessDetails bd : business.get_details())
			if (bd.get_type().equals(BusinessDetails.TYPE_IMAGE))
			{
				Bitmap b = bd.decode_photo();
				if (b != null)
					result.add(b);
			}
		return result;
	}

	private View get_gallery_view(ViewGroup container, View convert) 
	//--------------------------------------------------------------
	{
		View view;
		final ArrayList<Bitmap> gallery_images;
		// The gallery is built once per activity. Later calls return the cached view, so images
		// are decoded and scaled only the first time, and later changes to the business details do
		// not show here.
		if (parent_activity.get_gallery_view() != null)
			view = parent_activity.get_gallery_view();
		else
		{
			view = get_inflater().inflate(R.layout.gym_realm_gallery_view, container, false);
			LinearLayout work_panel = (LinearLayout) view.findViewById(R.id.work_panel);
			gallery_images = get_gallery_images();
			// Each image fills the strip's height and takes its own width.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			for (Bitmap b : gallery_images)
			{
				// The unscaled bitmap goes to the full-screen viewer. Only the image in the strip
				// is scaled.
				final Bitmap bitmap_to_show = b; 
				// Height is the display width divided by 1.53. A 720-pixel display gives about
				// 470.6, which the cast cuts to 470.
				float desired_height = VisualEffectsService.get_display_width() / 1.53F;
				Bitmap scaled_bitmap = VisualEffectsService.scale_bitmap_to_height(b, (int)desired_height);
				ImageView iv = new ImageView(parent_activity);
				iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				iv.setLayoutParams(params);
			
				iv.setImageBitmap(scaled_bitmap);
				iv.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The viewer reads its image from a static slot, so the image is
								// set before the activity starts.
								GymRealmImageViewActivity.set_image_to_view(bitmap_to_show);
								
								Intent intent = new Intent(parent_activity, GymRealmImageViewActivity.class);
    							parent_activity.startActivity(intent);
								
							}
						});
				
				work_panel.addView(iv);
			}		
			parent_activity.set_gallery_view(view);
		}
		return view;
	}

	private View get_pricing_view(ViewGroup container, View convert) 
	//--------------------------------------------------------------
	{
		ViewGroup root_view = (ViewGroup) get_inflater().inflate(R.layout.gym_realm_pricing_view, container, false);
		return root_view;
	}

	private View get_location_view(ViewGroup container, View convert) 
	//--------------------------------------------------------------
	{
		APIGateway.log_i(String.format("Getting location view. Convert view is %s", convert!=null?"present" : "none"));
		View result;
		// A recycled view with a tag is reused as is. In this code only this method sets a tag,
		// ROW_LOCATION, on the map row.
		if (convert != null && convert.getTag() != null) result = convert;
		else {
			// Otherwise the map row cached on the activity is used, so the map is set up only once
			// per activity.
			if (parent_activity.get_location_view() != null) {
				result = parent_activity.get_location_view();
			} else {
				LayoutInflater inflater = get_inflater();
				ViewGroup root_view = (ViewGroup) inflater.inflate(R.layout.gym_realm_location_view, container, false);
				root_view.setTag(ROW_LOCATION); 
				MapView mv = (MapView)root_view.findViewById(R.id.mapview);
				// Keep the list from scrolling and clicking while the map is being touched
				mv.setOnTouchListener(new View.OnTouchListener() {									
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						boolean result;
						
						// The list is held still until the release re-enables it. Every touch returns
						// false, so the map view itself still gets the gesture and pans.
						if (event.getAction()==MotionEvent.ACTION_UP) {
							lv.setScrollContainer(true);
							lv.setClickable(true);
							result=false;
						}
						else {
							lv.setScrollContainer(false);
							lv.setClickable(false);
							result=false;
						}
						return result;
					}
				});
				double lat = business.get_lat();
				double lon = business.get_lon();
				// The map is square, with the display width on each side.
				int w = VisualEffectsService.get_display_width();
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, w);
				mv.setLayoutParams(params);
				mv.invalidate();
		        // GeoPoint takes microdegrees, so a latitude of 42.5 becomes 42500000. The cast
		        // drops any digits past the sixth decimal.
		        GeoPoint gp = new GeoPoint((int)(lat*1000000),(int)(lon*1000000));
		        mv.getController().setCenter(gp);
		        mv.getController().setZoom(16);
		        List<Overlay> overlays = mv.getOverlays();
		        // The overlay list is cleared first so only this business's marker is drawn.
		        overlays.clear();
		        overlays.add(new MapVisualisationOverlay(parent_activity.getResources().getDrawable(R.drawable.map_marker), business, mv));
		        mv.invalidate();
		        parent_activity.set_location_view(root_view);
		        Button directions_button = (Button)root_view.findViewById(R.id.directions_button);
		        directions_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Directions use the coordinates of BusinessAndMeActivity's current
						// business, read when the button is pressed, not this adapter's business
						// field. Both go into a maps query as "lat,lon".
						Business biz = BusinessAndMeActivity.get_current_business();
						float lat = biz.get_lat();
						float lon = biz.get_lon();
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
								Uri.parse( "http://maps.google.com/maps?q="+lat+","+lon));
						parent_activity.startActivity(intent);						
					}
				});	
		        result = root_view;
			}
		}
		return result;
	}

	private View get_working_time_view(ViewGroup container, View convert) 
	//--------------------------------------------------------------
	{
		ViewGroup root_view = (ViewGroup) get_inflater().inflate(R.layout.gym_realm_working_time_view, container, false);
		TextView tv = (TextView) root_view.findViewById(R.id.working_hours_label);
		tv.setText(business.get_work_hours());
		return root_view;
	}
	
	private View get_in_gym_now_view(ViewGroup container, View convert)
	//----------------------------------------------------------------------
	{
		
		ViewGroup root_view = (ViewGroup) get_inflater().inflate(R.layout.gym_realm_in_gym_now, container, false);
		final TextView in_gym_now_label = (TextView) root_view.findViewById(R.id.in_gym_now_label);
		// The last known count is shown right away when there is one. Every call still asks the
		// server, and the answer updates this label and replaces the cached count.
		if (current_count != INVALID_COUNT) in_gym_now_label.setText(get_people_in_gym_string(current_count));
		GymRealmAPIGateway.get_people_in_gym(gr_info.get_gr_namespace(), new ICallback() {			
			@Override
			public void async_operation_completed(final Object result,
					Object userstate) {
				Handler refresh = new Handler(Looper.getMainLooper());
				// The label and the cached count are changed on the main thread, as with the list
				// loads.
				refresh.post(new Runnable(){
					@Override
					public void run() {
						int count = (Integer)result;
						in_gym_now_label.setText(get_people_in_gym_string(count));
						current_count = count;
					}
				});
			}
		});
		return root_view;
	}

	private String get_people_in_gym_string(int count)
	//----------------------------------------------------------------------
	{
		String resource = parent_activity.getResources().getString(R.string.in_gym_now);
		// For a label text X and a count of 12, this gives "X: 12".
		String result = String.format("%s: %d", resource, count);
		return result;
	}

	//--------------------------------------------------------------
	protected void show_login()
	//--------------------------------------------------------------
	{
		// Starts the login screen for a result with request code 1. The processor's class is
		// passed as text, and Class.toString puts "class " before the name.
		Intent intent = new Intent(parent_activity, LoginActivity.class);
		GymRealmLoginProcessor lp = new GymRealmLoginProcessor();
		intent.putExtra(LoginActivity.LOGIN_PROCESSOR, lp.getClass().toString());
		parent_activity.startActivityForResult(intent, 1);
	}

	
	private View get_footer_view(ViewGroup parent, View convert)
	//--------------------------------------------------------------
	{
		// The footer reuses the logo row, drawing the name, logo and cover again.
		return get_logo_view(parent, convert);
	}
}
