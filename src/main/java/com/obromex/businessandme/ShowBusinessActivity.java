/*
 * Shows one business: a header with its name, description and photo, a vertical list of buttons or
 * images for its detail pages, and a bottom bar with cart, home, contacts and share actions. It
 * works on the app-wide current business from BusinessAndMeActivity and subscribes to it for
 * change callbacks, unsubscribing in onDestroy. On resume it may ask APIGateway whether the
 * business must be refreshed. If so, it downloads a new copy, persists it, swaps it in as the
 * current business, moves its subscription and rebuilds the UI on the main thread. An intent extra
 * "p" can open one detail page right away.
 */
package com.obromex.businessandme;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class ShowBusinessActivity extends Activity implements ICallback, IEntityChangedCallback, ScrollViewListener {
	/**
	 * lp gets a 10 pixel top margin in onCreate and is used for detail buttons. lp_outer keeps no
	 * margin.
	 */
	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	LinearLayout.LayoutParams lp_outer = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

	private APIGateway gateway = new APIGateway();
	private String page_id = null;
	public DBOpenHelper db_helper;
	ColorFetcher cf;
	
	public static final String IS_CHECKOUT = "is_checkout";
	public static final String ID_TECHNICAL = "id_technical";

	@Override
    public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);

		
		this.lp.setMargins(0, 10, 0, 0);
				
        setContentView(R.layout.show_business); 
          
        Business b = BusinessAndMeActivity.get_current_business();
    	// With no current business the activity closes right after setting its layout.
    	if (b == null) {
    		this.finish();
    	}
    	else {
    		Intent intent = this.getIntent();
    		boolean is_new = intent.getBooleanExtra(BusinessAndMeActivity.IS_NEW, false);
    		
    		if (is_new) {
	    		// The business_added string needs a format placeholder for the business name.
	    		String message = String.format(this.getResources().getString(R.string.business_added), b.get_name());
	    		Toast t = Toast.makeText(this, message, Toast.LENGTH_LONG);
	    		t.show();
    		}

	        this.setTitle(b.get_name());
	        
	        this.set_ui_from_business();

	        b.subscribe_callback(this);  
	        
	        // Optional page to open right away
	        this.page_id = intent.getStringExtra("p");
			// An empty page id is treated like a missing one, and the page is only opened if it is
			// among the business's loaded details.
			if (this.page_id != null && !this.page_id.equals("")) {
				BusinessDetails bd = BusinessDetails.get_loaded_business_details(this.page_id, b.get_details());
				if (bd != null) 
					this.show_details(bd);
			}			
    	}
    }
	
	@Override
	protected void onResume() {
		super.onResume();
    	Business b = BusinessAndMeActivity.get_current_business();
		// When the flag is false it is only set here, so the refresh check runs on a later resume.
		// The check reports back to async_operation_completed.
		if (b != null && b.get_must_refresh()) {
			this.gateway.check_must_refresh_business(b, this);
		}
		else if (b != null) {
			b.set_must_refresh(true);
		}
	}
    
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	Business b = BusinessAndMeActivity.get_current_business();
        if(b != null)
        	b.unsubscribe_callback(this);
    }
    
    @SuppressWarnings("deprecation")
	private void set_ui_from_business() {
    	Business b = BusinessAndMeActivity.get_current_business();
		// Without JSON, the details list is reloaded in place from stored details. clear plus
		// addAll keeps the same list object.
		if (b.get_json() == null || b.get_json().equals("")) {
			b.get_details().clear();
			b.get_details().addAll(BusinessDetails.get_details_for_business(b));
		}

        cf = ColorFetcherFactory.get_color_fetcher(b);
        
        TextView business_name_label = (TextView)this.findViewById(R.id.business_name_label);
        String inactive = (b.is_active()) ? "" : " (inactive)";
        business_name_label.setText(b.get_name() + inactive);
        int bg = cf.get_top_color();
        business_name_label.setBackgroundColor(bg);
        business_name_label.setTextColor(cf.get_top_text_color());
        
        TextView business_description_label = (TextView)this.findViewById(R.id.business_description_label);
        String description = b.get_business_description();
        // A literal "null" description is shown as empty text.
        if (description == null || "null".equals(description))
        	description = "";
        business_description_label.setText(description);

        LinearLayout business_name_background = (LinearLayout)this.findViewById(R.id.business_name_container);
		business_name_background.setBackgroundColor(bg);        

        if (b.get_photo() != null) {
        	ImageView iv = (ImageView)this.findViewById(R.id.business_image);
        	iv.setImageBitmap(b.decode_photo());
        	
        	// The image takes the bitmap's computed height at full display width. The placeholder
        	// is made 10 taller to match.
        	int h = VisualEffectsService.get_height_of_bitmap(b.get_photo());
			iv.getLayoutParams().height = h;
			iv.getLayoutParams().width = VisualEffectsService.get_display_width();
        	
        	ImageView placeholder = (ImageView)this.findViewById(R.id.business_image_placeholder);
 			placeholder.getLayoutParams().height = h + 10;
 			placeholder.getLayoutParams().width = VisualEffectsService.get_display_width();
        }
        
       this.refresh_bottom_bar(b);
       
       LinearLayout container = (LinearLayout)this.findViewById(R.id.details_buttons_container);
       // Views are cleared first so a rebuild does not duplicate the detail buttons.
       container.removeAllViews();
       
       for(int i = 0; i < b.get_details().size(); i++) {
     	   BusinessDetails bd = b.get_details().get(i);
    	   container.addView(this.create_business_button(bd));
       }
       
       this.create_contact_button(b);
       this.create_share_button(b);
    }

	private void refresh_bottom_bar(Business b) {
    	LinearLayout bottom_toolbar = (LinearLayout)this.findViewById(R.id.bottomBar);
        bottom_toolbar.bringToFront();
        bottom_toolbar.setBackgroundColor(this.cf.get_top_color());

        
        ImageButton cart_button = (ImageButton)this.findViewById(R.id.cart_button);
        // The cart button is GONE, taking no space, while the cart is null or empty. It opens the
        // cart screen with request code 1.
        if (b.get_shopping_cart() == null || b.get_shopping_cart().size() == 0) {
        	cart_button.setVisibility(Button.GONE);
        }
        else {
        	cart_button.setVisibility(Button.VISIBLE);	
        }
        
        cart_button.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
	    		Intent intent = new Intent(ShowBusinessActivity.this, ShowShoppingCartActivity.class);
	    		ShowBusinessActivity.this.startActivityForResult(intent, 1);
			}});
      
        ImageButton home_button = (ImageButton)this.findViewById(R.id.home_button);
        home_button.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				ShowBusinessActivity.this.finish();
			}});
	}
    
    
	protected void show_details(BusinessDetails details) {
		BusinessDetailsAdapter.show_details_with_parent_activity(this, details);
	}
    
    protected void show_contacts() {
    	Log.i("Qlibri", "Show contacts tapped");
		Intent intent = new Intent(this, ContacsActivity.class);
		this.startActivityForResult(intent, 1);
    }
    
    protected void show_share() {
		Intent intent = new Intent(this, ShareActivity.class);
		this.startActivityForResult(intent, 2);
    }
    
   
    private View create_image(BusinessDetails details)
    {
    	LinearLayout ll = new LinearLayout(this);
    	ll.setLayoutParams(lp_outer);
    	
    	ImageView iv = new ImageView(this);
    	
    	iv.setLayoutParams(this.lp_outer);
    	iv.setImageBitmap(details.decode_photo());  
    	iv.setTag(details);
    	ll.setTag(details);
    	ll.addView(iv);
    	
    	iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
	    		ShowBusinessActivity.this.show_details((BusinessDetails)v.getTag());
			}
        	
        });
    	
    	return ll;
    }

    
    
    private View create_business_button(BusinessDetails details) {
		// Image details, and link details that have a photo, become tappable images. Every other
		// type becomes a colored button.
		if (details.get_type().equals(BusinessDetails.TYPE_IMAGE) || (details.get_type().equals(BusinessDetails.TYPE_LINK) && details.get_photo() != null)) 		
			return this.create_image(details);
		else {						
			LinearLayout layout = new LinearLayout(this);
	    	layout.setLayoutParams(this.lp_outer);
		    
		    Button b = new Button(this);
		    
		    layout.addView(b);
		    
		    // The button and its wrapping layout share the one color taken from the fetcher.
		    int bg = cf.get_next_color();
		    b.setBackgroundColor(bg);
		    layout.setBackgroundColor(bg);
		    b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BusinessAndMeActivity.F_SIZE);		    
		    b.setText(details.get_name());
		    b.setTextColor(Color.WHITE);
		    b.setLayoutParams(this.lp);

		    
		    // Each view carries its details object as a tag, which the click handler reads back to
		    // open the page.
		    b.setTag(details);
		    
		    b.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
		    		ShowBusinessActivity.this.show_details((BusinessDetails)v.getTag());
				}
	        	
	        });
		    
		    return layout;
		}
    }
    
    private void create_contact_button(Business business) {
		Log.i("Qlibri", "Contacts button created");
    	ImageButton b = (ImageButton)this.findViewById(R.id.contacts_button);
    	if (business.has_contact_details()) {
    		b.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
		    		ShowBusinessActivity.this.show_contacts();	    		
				}
	        	
	        });    	
    	}
    	else {
    		 // INVISIBLE keeps the button's space in the bar, unlike GONE used for the cart.
    		 b.setVisibility(Button.INVISIBLE);
    	}
    }
    
    
    private void create_share_button(Business business) {
    	ImageButton b = (ImageButton)this.findViewById(R.id.share_button);
    		b.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
		    		ShowBusinessActivity.this.show_share();	    		
				}
	        	
	        });    	
   
    }

	@Override
	public void async_operation_completed(Object result, Object user_state) {
		// The result is unboxed to boolean, so it must be a non-null Boolean.
		boolean res = (boolean)result;
		if (res) {
			String url = APIGateway.get_business_redirect_url(BusinessAndMeActivity.get_current_business());
			APIGateway api_gateway = new APIGateway(); 
			api_gateway.download_business_with_scanned_url(url, new ICallback(){
				@Override
				public void async_operation_completed(Object result, Object user_state) {
					Business b = (Business)result;
					if (b != null) {
						b.persist();
						Business.remove_redundant(b);
						// The subscription moves off the old current business before the new one
						// replaces it, so the old object no longer calls this activity.
						BusinessAndMeActivity.get_current_business().unsubscribe_callback(ShowBusinessActivity.this);
						b.subscribe_callback(ShowBusinessActivity.this);
						BusinessAndMeActivity.set_current_business(b);
						// Rebuild the UI on the main thread
						Handler refresh = new Handler(Looper.getMainLooper());
						refresh.post(new Runnable() {
						    public void run()
						    {
						    	ShowBusinessActivity.this.set_ui_from_business();
						    }
						});
					}
				}
			});
		}
	}

	@Override
	public void entity_updated(Object entity) {
		// Only the current business, compared by identity, triggers a rebuild. Posting to the main
		// looper keeps the rebuild on the UI thread whichever thread delivers the update.
		if (entity == BusinessAndMeActivity.get_current_business()) {
			Handler refresh = new Handler(Looper.getMainLooper());
			refresh.post(new Runnable() {
			    public void run()
			    {
			    	ShowBusinessActivity.this.set_ui_from_business();
			    }
			});
		}
	}
	/**
	 * Scroll changes are ignored.
	 */
	@Override
	public void onScrollChanged(ScrollViewExt scrollView, int x, int y,
			int oldx, int oldy) {
		
	}
}
