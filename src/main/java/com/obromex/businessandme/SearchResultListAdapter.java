/*
 * List adapter for business search results. Each row shows a square image and the business name on
 * a rotating background color, and tapping a row returns the business id to the calling activity
 * and closes it. Rows start with a placeholder image and begin a download from Foursquare or the
 * app's own API; the callback stores the bytes on the business and swaps in the bitmap on the main
 * thread. update_search_result lets two sources fill one list.
 */
package com.obromex.businessandme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class SearchResultListAdapter extends BaseAdapter
{
	LinearLayout.LayoutParams lp_img;
	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
    ColorFetcher cf = new ColorFetcher();
	FoursquareAPIGateway fsg = new FoursquareAPIGateway();
	APIGateway ag = new APIGateway();
	/**
	 * Display width, turned into the image side length in the constructor.
	 */
	int w = VisualEffectsService.get_display_width();
	ArrayList<Business> business_list;
	private static int LIST_WIDTH = 150;
	
	public SearchResultListAdapter(ArrayList<Business> business_list) 
	{
		// A zero width falls back to 150; otherwise the side is a third of the display, e.g. 1080
		// gives 360-pixel square images with a 10-pixel right margin.
		w = w==0 ? 
				SearchResultListAdapter.LIST_WIDTH : 
					w/3;
		lp_img = new LinearLayout.LayoutParams(w, w);
		lp_img.setMargins(0, 0, 10, 0);
		
		// Keeps the caller's list itself, which update_search_result later adds to.
		this.business_list = business_list;		
	}
	
	/**
	 * null resets to a new empty list. Foursquare results are appended in order. Other results are
	 * inserted at the front while walking backwards, so they keep their order: existing [F1] with
	 * incoming [A, B] becomes [B, F1], then [A, B, F1].
	 */
	public void update_search_result(ArrayList<Business> business_list, boolean is_foursquare)
	{
		synchronized(this)
		{
			if (business_list != null)
			{
		        if (is_foursquare)	        		        
		        {
		        	// Forward order
		        	for (Business b: business_list)
			        	this.business_list.add(b);
		        }
		        else
		        {
		        	// Reverse order
		        	for (int i=business_list.size()-1; i>=0; i--)
			        {
			        	Business b = business_list.get(i);
			        	this.business_list.add(0, b);
			        }
		        }
			}
			else
				this.business_list = new ArrayList<Business>();
		}
	}

	@Override
	public int getCount() {
		return business_list.size();
	}

	@Override
	public Object getItem(int position) {
		return business_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when results are prepended.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{		
		Business business = business_list.get(position);
		
		// A recycled row is reused only if its tagged business has the same id. Otherwise a new
		// row is built, which also starts a new image download.
		if (convertView == null || 
				!((Business) convertView.getTag()).get_id_technical().equals(business.get_id_technical()))
		{		
			APIGateway.log_i("Qlibri", String.format(
					"Requested view at position %d. Determined to be business %s. Convert view NOT FOUND.",
					position, business.get_name()
			));
			
			convertView = get_search_business_view(business, parent.getContext()); 
		}
		else
			APIGateway.log_i("Qlibri", String.format(
					"Requested view at position %d. Determined to be business %s. Convert view found",
					position, business.get_name()
			));
        
		

		return convertView;
	}
	
	private View get_search_business_view(final Business business, final Context context)
	{		
		LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        // getView compares against this tag when deciding whether to reuse the row.
        ll.setTag(business);
        
        ImageView iv = new ImageView(context);
        iv.setLayoutParams(lp_img);  
        
        
        
        iv.setImageResource(R.drawable.no_image_found);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        
        ll.addView(iv);
        
        image_download_completed_callback idcc = new image_download_completed_callback(iv, business, context);
        
        // The two gateways take the width and the callback in different argument orders.
        if (business.is_foursquare())
        	fsg.download_image(business, w, idcc);
        else
        	ag.download_image(business, idcc, w);
        
        TextView name_label = new TextView(context);
        name_label.setLayoutParams(lp);
        
        ll.addView(name_label);
        name_label.setText(business.get_name());
        name_label.setTextColor(Color.WHITE);
        name_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BusinessAndMeActivity.F_SIZE);
            
        // Colors follow the order in which rows are built, not their list position.
        int bgc = cf.get_next_color();
        
        name_label.setBackgroundColor(bgc);
        ll.setBackgroundColor(bgc);
        
        ll.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) {
				
				Intent data = new Intent();
		    	// The id goes back under the extra key "b", and context must be an Activity for
		    	// the casts below.
		    	data.putExtra("b", business.get_id_technical());		
		    	
		    	((Activity) context).setResult(Activity.RESULT_OK, data);
		    	((Activity) context).finish();
			} 
        });
        
        return ll;
	}
	
	private class image_download_completed_callback implements ICallback
	{
		ImageView iv;
		Business b;
		Context context;
		
		public image_download_completed_callback(ImageView iv, Business b, Context context)
		{
			this.iv = iv;
			this.b = b;
			this.context = context;
		}
		
		/**
		 * Runs on whatever thread the gateway calls back on: the bitmap is decoded there, and only
		 * setImageBitmap is posted to the main looper. Null data marks the business as having no
		 * photo, while an empty array is still stored but shows the placeholder.
		 */
		public void async_operation_completed(Object result, Object user_state)
		{	
			final byte[] data = (byte[]) result;	
			
			if (data != null)
				b.set_photo(data);
			else
				b.set_has_photo(false);			
			
			if (data != null)
				APIGateway.log_i("Qlibri", String.format("Image downloaded for business %s. Length of stream: %d", b.get_name(), data.length));
			else
				APIGateway.log_i("Qlibri", String.format("Image downloaded for business %s but found to be null", b.get_name()));
			
			final Bitmap bitmap = data != null && data.length > 0 ?
					BitmapFactory.decodeByteArray(data, 0, data.length) :
						BitmapFactory.decodeResource(context.getResources(), R.drawable.no_image_found);
			
			Handler refresh = new Handler(Looper.getMainLooper());
			
			refresh.post(new Runnable() {
	            public void run() 
	            {	            	
	            	// Do your UI operations here
	            	if (iv != null)
	            		iv.setImageBitmap(bitmap);
	            }            
	        });
		}
	}
}
