/*
 * Business search screen. In normal mode a search runs a second after typing stops, or at once
 * from the button; each search queries the app's own API and Foursquare together and merges both
 * into one list adapter. In conflict mode the search controls are hidden and the list shows only
 * the businesses whose ids the main activity holds. Foursquare-nearest mode fills the list from
 * places the main activity already has. Results arrive on worker threads and are posted to the
 * main looper before views are touched, and a progress dialog covers searches started from the
 * button.
 */
package com.obromex.businessandme;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Date;

public class SearchActivity extends Activity implements ICallback{
	
	/**
	 * Boolean extras read in onCreate; both default to false when absent.
	 */
	public static final String INTENT_FOURSQUARE_NEAREST = "intent_foursquare_nearest";
	public static final String INTENT_CONFLICT = "intent_conflict";
	
	ColorFetcher cf = new ColorFetcher();
	
	Boolean conflict_mode = false;	
	Boolean foursquare_nearest_places = false;
		
	private ProgressDialog dialog;
	private boolean search_started = false;
	/**
	 * Stamp of the newest scheduled search. A pending search runs only if its stamp is still this
	 * one, and search() clears it to null.
	 */
	private Date last_search_timestamp = null;
	
	private APIGateway api_gateway = new APIGateway();
	private FoursquareAPIGateway fs_api_gateway = new FoursquareAPIGateway();
	
	
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
       
        setContentView(R.layout.search);
        
        Intent intent = getIntent();
        
        conflict_mode = intent.getBooleanExtra(SearchActivity.INTENT_CONFLICT, false);
        foursquare_nearest_places = intent.getBooleanExtra(SearchActivity.INTENT_FOURSQUARE_NEAREST,  false);
        
        ImageButton b = (ImageButton) findViewById(R.id.search_button);
        EditText search_box = (EditText) findViewById(R.id.search_box);
        
        if (conflict_mode)
        {        	
        	// Results arrive through this activity's async_operation_completed.
        	api_gateway.get_businesses_with_ids(BusinessAndMeActivity.instance.conflict_ids, this);        	
        	
        	b.setVisibility(View.GONE);
            search_box.setVisibility(View.GONE);
        }
        else
        {
	        b.setBackgroundColor(Color.TRANSPARENT);
	        
	        b.setOnClickListener(new View.OnClickListener()
		    {
				
				@Override
				public void onClick(View v) 
				{
					show_wait_dialog();
					search();					
				}
		    });
	        
	        if (foursquare_nearest_places)
	        {    
	        	APIGateway.log_i("Showing foursquare nearest places");
	        	ArrayList<Business> result = BusinessAndMeActivity.instance.get_foursquare_businesses();
	        		        	
	        	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	        	imm.hideSoftInputFromWindow(search_box.getWindowToken(), 0);
	        	
	        	// Emulate completion callback
	        	async_operation_completed(result, null);
	        }
	        
	        
	        search_box.addTextChangedListener(new TextWatcher() 
	        {			
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) 
				{				
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) 
				{				
				}
				
				@Override
				public void afterTextChanged(Editable s) 
				{										
					// Each edit schedules a new delayed search, and only the last one within a
					// second fires.
					schedule_search();
				}
			});
        }        
    }
    
    /**
     * Debounces typing. Each call starts a thread that records a fresh Date, sleeps one second,
     * and posts search() to the main thread only if no later call or search has replaced that
     * Date. Example: keys at 0 ms and 400 ms record stamps A and B; at 1000 ms A no longer matches
     * and nothing happens, and at 1400 ms B still matches, so the search runs.
     */
    private void schedule_search()
    {
    	Thread t = new Thread()
    	{    		
    		public void run()
    		{
    			APIGateway.log_i("Scheduling search after 1 second");
    			
    			Date timestamp = new Date();
    			set_last_search_scheduled_timestamp(timestamp);
    				
    			try 
    			{
					// An interrupted sleep is only logged; the stamp check still runs, so the
					// search can fire early.
					sleep(1000);
				} catch (InterruptedException e) 
				{
					Log.e("Qlibri", "Sleep interrupted");
				}
    			
    			
    			if (timestamp.equals(last_search_timestamp))
    			{    				    				
	    			Handler refresh = new Handler(Looper.getMainLooper());
	    			
	    			refresh.post(new Runnable() {
	    			    public void run() {	    			   	
	    			    	APIGateway.log_i("Executing scheduled search");
	    					search();	    			    	                    
	    			    }});
    			}
    		}
    	};
    	
    	t.start();
    }
    
    /**
     * Locks on the activity, the same monitor the dialog dismissal uses.
     */
    private void set_last_search_scheduled_timestamp(Date timestamp)
    {
    	synchronized(this)
    	{
    		last_search_timestamp = timestamp;
    	}
    }
    
    private void search()
    {
    	// Clearing the stamp stops any scheduled search that is still sleeping.
    	set_last_search_scheduled_timestamp(null);
		
		ListView list_view = (ListView) findViewById(R.id.tv);
		SearchResultListAdapter adapter = (SearchResultListAdapter) list_view.getAdapter();
		
		// Passing null makes the adapter replace its list with an empty one, so both result sets
		// below start from a blank list.
		if (adapter != null)
			adapter.update_search_result(null, false);
		
		EditText search_box = (EditText) findViewById(R.id.search_box);
		
		search_started = true;
		// Own-API results come back to this activity's async_operation_completed and are put at
		// the front of the list; the Foursquare results below are appended at the end.
		api_gateway.search_businesses_with_search_string(search_box.getText().toString(), this);
		
		fs_api_gateway.search_foursquare(search_box.getText().toString(), 20000, 50, new ICallback()
		{
			@Override
			public void async_operation_completed(final Object res, Object user_state)
			{
				dismiss_wait_dialog();
				
				Handler refresh = new Handler(Looper.getMainLooper());
				
				refresh.post(new Runnable() {
		            public void run() 
		            {	            	
		            	// Do your UI operations here
		            	search_started = false;		            	
						
						// search_started is reset before the null check, so a Foursquare search
						// that returns null still ends the search state.
						@SuppressWarnings("unchecked")
						ArrayList<Business> result = (ArrayList<Business>) res;						
						if (result == null)
							return;
						
		    			ListView list_view = (ListView) findViewById(R.id.tv);		    			
		    			SearchResultListAdapter adapter = (SearchResultListAdapter) list_view.getAdapter();	    			
		    			
		    			if (adapter == null)
		    			{ 
		    				adapter = new SearchResultListAdapter(result);
		    				list_view.setAdapter(adapter);
		    			}
		    			else
		    			{
		    				// true selects append order in the adapter.
		    				adapter.update_search_result(result, true);
		    				adapter.notifyDataSetChanged();
		    			}			
						
		        	}            
				});	
			}
		});
    	
    }
    
    /**
     * Dismisses the dialog five seconds later whatever the searches do, so a callback that never
     * arrives cannot leave it showing. Handler() binds to the calling thread's looper, which here
     * is the main thread.
     */
    private void emergency_dismiss_dialog()
    {
        final Handler handler = new Handler();
        
        handler.postDelayed(new Runnable() 
        {
              @Override
              public void run() 
              {
                  dismiss_wait_dialog();
              }
        }, 5000);				
    }
    

	/**
	 * Receives own-API search results, conflict-mode results and the emulated Foursquare-nearest
	 * call. It may run on a worker thread, so list updates are posted to the main looper, and a
	 * null result leaves the list as it is.
	 */
	@Override
	public void async_operation_completed(Object res, Object user_state) 
	{
		dismiss_wait_dialog();
		search_started = false;
		
		@SuppressWarnings("unchecked")
		final ArrayList<Business> result = (ArrayList<Business>) res;
		
		
		if (result != null)
		{
			Handler refresh = new Handler(Looper.getMainLooper());
			
			refresh.post(new Runnable() {
                public void run() 
                {	            	
                	// Do your UI operations here
                	ListView list_view = (ListView) findViewById(R.id.tv);
        			
        			SearchResultListAdapter adapter = (SearchResultListAdapter) list_view.getAdapter();
        			
        			if (adapter == null)
        			{ 
        				adapter = new SearchResultListAdapter(result);
        				list_view.setAdapter(adapter);
        			}
        			else
        			{
        				// false selects prepend order, keeping these results ahead of the
        				// Foursquare ones.
        				adapter.update_search_result(result, false);
        				adapter.notifyDataSetChanged();
        			}			
        		}            
			});
		}	
	}
	
	/**
	 * Arms the five-second fallback first, then shows the dialog 100 ms later.
	 */
	private void show_wait_dialog()
    {
    	emergency_dismiss_dialog();
    
    	Handler handler = new Handler();
	    
    	handler.postDelayed(new Runnable() 
	    {
	          @Override
	          public void run() 
	          {
	        	  _show_wait_dialog();
	          }
	    }, 100);
	    
    }

    
    /**
     * Calls dismiss_wait_dialog first, which only acts if the dialog field is already set.
     */
    private void _show_wait_dialog()
    {
    	dismiss_wait_dialog();
    	    	
        dialog = ProgressDialog.show(SearchActivity.this, "", 
                getResources().getString(R.string.please_wait), true);
    }
	
    /**
     * Dismissal is posted 100 ms ahead. dialog is checked again inside because the fallback or
     * another call may have cleared it by then, and the runnable acts on whatever dialog the field
     * holds when it runs.
     */
    private void dismiss_wait_dialog()
    {
        if (dialog != null)
        {
            try 
            {            	
            	Handler handler = new Handler(Looper.getMainLooper());
    			handler.postDelayed(new Runnable() 
    		    {
                    public void run() 
                    {                             	
        				if (SearchActivity.this != null && dialog != null)  
        				{                                       
        					synchronized(SearchActivity.this)
        					{
        						dialog.dismiss();
        						dialog = null;
        					}
        				}                            
                    }
                }, 100);
            } 
            catch (Exception e) 
            {
            	Log.e("Qlibri", e.toString());
            }
        }
    }
}
