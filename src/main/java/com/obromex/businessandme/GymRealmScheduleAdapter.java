/*
 * List adapter for the schedule tab. Rows up to ROW_MENU come from GymRealmBusinessAdapter, and
 * each later row shows one GymRealmDepartmentDTO from the schedule taken from the parent activity.
 * Items flagged as midnight render as date separators; other items show a title, a description,
 * attendance, a time range and a join or leave button. Joining or leaving asks for confirmation,
 * shows a progress dialog and calls GymRealmAPIGateway; on success the schedule is reloaded
 * through the parent activity and notifyDataSetChanged is posted to the main looper. The shared
 * ProgressDialog field links the show and dismiss steps.
 */
package com.obromex.businessandme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class GymRealmScheduleAdapter extends GymRealmBusinessAdapter {
	
	public GymRealmScheduleAdapter(Business business, ShowGymRealmBusinessActivity parent_activity) {
		super(business, parent_activity);
		schedule = parent_activity.get_gym_schedule();
	}
	/**
	 * Replaced as a whole by the reload callbacks after a successful join or leave; null means no
	 * rows beyond the first two.
	 */
	ArrayList<GymRealmDepartmentDTO> schedule;
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View result;
		
		if(position <= ROW_MENU){
			result = super.getView(position, convertView, parent);
		}
		else{
			result = make_schedule_view(position, convertView, parent);
		}

		return result;
	}
	
	/**
	 * Two leading rows plus one per schedule item; for example 5 items give 7 rows, and position 2
	 * maps to item 0 in make_schedule_view.
	 */
	@Override
	public int getCount() {
		
		int result;
		
		if(schedule == null){
			result = 2;
		}
		else{
			result = schedule.size() + 1 + 1;
		}
		
		return result;
	}

	private View make_schedule_view(int position, View convert_view, ViewGroup container) {
		
		// Skips the two leading rows: position 2 becomes index 0 and position 6 becomes index 4.
		int schedule_index = position - 2;
		
		final GymRealmDepartmentDTO schedule_item = schedule.get(schedule_index);
		
		LayoutInflater inflater = get_inflater();
		
		int view_to_inflate;
		// Midnight items use a separate layout and only get their start date as the title.
		// Everything in the else branch below applies to regular items.
		if(schedule_item.get_schedule_is_midnight()){
			view_to_inflate = R.layout.gym_realm_schedule_midnight_item;
		}
		else{
			view_to_inflate = R.layout.gym_realm_schedule_item;
		}
		
		ViewGroup root_view = (ViewGroup) inflater.inflate(view_to_inflate, container, false);
		
		TextView title_text = (TextView) root_view.findViewById(R.id.schedule_title_text);
		
		if(schedule_item.get_schedule_is_midnight()){
			title_text.setText(VisualEffectsService.date_to_display_string(schedule_item.get_schedule_date_start()));
		}
		else{

			LinearLayout ll = (LinearLayout) root_view.findViewById(R.id.schedule_item_container);
			ll.setBackgroundColor(schedule_item.get_schedule_color());
		
			if(schedule_item.get_schedule_is_midnight()){
				title_text.setText(VisualEffectsService.date_to_display_string(schedule_item.get_schedule_date_start()));
				title_text.setTextColor(Color.BLACK);
			}
			else{
				title_text.setText(schedule_item.get_schedule_title());
			}
	
			TextView description_text = (TextView) root_view.findViewById(R.id.schedule_description_text);
			if(schedule_item.get_schedule_is_midnight()){
				description_text.setVisibility(View.GONE);
			}
			else if(schedule_item.get_schedule_description() == null || schedule_item.get_schedule_description().equals("null")){
				description_text.setVisibility(View.GONE);
			}
			else{
				description_text.setVisibility(View.VISIBLE);
				description_text.setText(schedule_item.get_schedule_description());
			}
			
			TextView price_text = (TextView) root_view.findViewById(R.id.price_text);
			if(schedule_item.get_schedule_is_midnight()){
				price_text.setVisibility(View.GONE);
			}
			
			TextView people_text = (TextView) root_view.findViewById(R.id.people_text);
			if(schedule_item.get_schedule_is_midnight()){
				people_text.setVisibility(View.GONE);
			}
			else{
				// Uses a fixed English format; for example 12 attendees shows "Attending: 12".
				String people_string = String.format("Attending: %d", schedule_item.get_attending());
				people_text.setText(people_string);
			}
	
			TextView time_text = (TextView) root_view.findViewById(R.id.schedule_time_text);
			if(schedule_item.get_schedule_is_midnight()){
				time_text.setVisibility(View.GONE);
			}
			else{
				time_text.setText(get_time_string(schedule_item));
			}
	
			Button join_button = (Button) root_view.findViewById(R.id.join_button);
			
			if(schedule_item.get_schedule_is_midnight()){
				join_button.setVisibility(View.GONE);
			}
			else{
				// Captured as final for the click handlers. It reflects the item as it was when
				// the row was bound, so the dialog text and the choice between join and leave
				// follow that state until the list is rebound after a reload.
				final boolean is_attending = schedule_item.get_schedule_attending();
				
				if(is_attending){
					join_button.setText(parent_activity.getResources().getString(R.string.leave));
				}
	
				join_button.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						String are_you_sure_string = (is_attending)?
								parent_activity.getResources().getString(R.string.are_you_sure_you_want_to_leave):
								parent_activity.getResources().getString(R.string.are_you_sure_you_want_to_join);
						
						// With no logged-in user, the message becomes a login-required note, OK
						// does nothing, and no Cancel button is added.
						are_you_sure_string = (logged_in_user == null)?
								parent_activity.getResources().getString(R.string.you_must_be_logged_in_to_join):
								are_you_sure_string;
								
						AlertDialog dialog = new AlertDialog.Builder(parent_activity).create();
						dialog.setMessage(are_you_sure_string);
						
						dialog.setButton("OK", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(logged_in_user != null){
									
									// Shown before the asynchronous call; each gateway callback
									// dismisses it through dismiss_wait_dialog.
									_show_wait_dialog();
									
									if(is_attending){
										GymRealmAPIGateway.leave_event(schedule_item, gr_info.get_gr_namespace(), logged_in_user.get_username(), new ICallback(){

											@Override
											public void async_operation_completed(Object result, Object userstate) {
												
												dismiss_wait_dialog();
												
												// The gateway result is read as a Boolean; on true
												// the schedule is fetched again, and either way a
												// "success" or "failure" toast follows.
												Boolean success = (Boolean) result;
												if(success){
													parent_activity.get_schedule(new ICallback() {
														
														@Override
														public void async_operation_completed(Object result, Object userstate) {
															// The new list replaces the field, and the refresh
															// is posted to the main looper so the adapter is
															// notified on the UI thread.
															schedule = (ArrayList<GymRealmDepartmentDTO>) result;
															
															Handler handler = new Handler(Looper.getMainLooper());
													    	handler.post(new Runnable()
													    	{
													    	    @Override
													    	    public void run()
													    	    {
													    	    	notifyDataSetChanged();
													    	    }
													    	});
														}
													});
												}
												String message = (success)?"success":"failure";
												VisualEffectsService.show_toast_message(parent_activity, message);
											}
											
										});
									}
									else{
										GymRealmAPIGateway.join_event(schedule_item, gr_info.get_gr_namespace(), logged_in_user.get_username(), new ICallback(){
	
											@Override
											public void async_operation_completed(Object result, Object userstate) {
												
												dismiss_wait_dialog();
												
												Boolean success = (Boolean) result;
												if(success){
													parent_activity.get_schedule(new ICallback() {
														
														@Override
														public void async_operation_completed(Object result, Object userstate) {
															schedule = (ArrayList<GymRealmDepartmentDTO>) result;
															
															Handler handler = new Handler(Looper.getMainLooper());
													    	handler.post(new Runnable()
													    	{
													    	    @Override
													    	    public void run()
													    	    {
													    	    	notifyDataSetChanged();
													    	    }
													    	});
														}
														
													});
												}
												
												String message = (success)?"success":"failure";
												VisualEffectsService.show_toast_message(parent_activity, message);
											}
											
										});
									}
								}
							}
						});
						
						if(logged_in_user != null){
							dialog.setButton2("Cancel", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// NOTHING
								}
							});
						}
						
						dialog.show();
					}
				});
			}
		}
		
		return root_view;
	}
	
	/**
	 * A single dialog reference shared by _show_wait_dialog and dismiss_wait_dialog; showing again
	 * before a dismissal overwrites the reference.
	 */
	ProgressDialog dialog;
	
	private void _show_wait_dialog(){
		dialog =  ProgressDialog.show(parent_activity, "", parent_activity.getResources().getString(R.string.please_wait), true);
	}
	
	/**
	 * Posts to the main looper so it can be called from gateway callbacks. It clears the field
	 * after dismissing, and prints any exception thrown by dismiss.
	 */
	private void dismiss_wait_dialog(){
		Handler handler = new Handler(Looper.getMainLooper());
    	handler.post(new Runnable()
    	{
    	    @Override
    	    public void run()
    	    {
    	    	if(dialog != null){
    	        	try{
    	        		dialog.dismiss();
    	        		dialog = null;
    	        	}
    	        	catch(Exception ex){
    	        		ex.printStackTrace();
    	        	}
    	    	}
    	    }
    	});
	}
	
	/**
	 * Formats start and end in the default time zone as hour:minute pairs; minutes below 10 get a
	 * leading zero but hours do not, so 9:05 to 10:30 gives "9:05 - 10:30".
	 */
	private String get_time_string(
			GymRealmDepartmentDTO schedule_item) {
		Date start = schedule_item.get_schedule_date_start();
		Date end = schedule_item.get_schedule_date_end();
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(start);
		int start_hour = calendar.get(Calendar.HOUR_OF_DAY);
		int start_minute = calendar.get(Calendar.MINUTE);
		calendar.setTime(end);
		int end_hour = calendar.get(Calendar.HOUR_OF_DAY);
		int end_minute = calendar.get(Calendar.MINUTE);

		String start_minute_prefix;
		if(start_minute < 10){
			start_minute_prefix = "0";
		}
		else{
			start_minute_prefix = "";
		}
		
		String end_minute_prefix;
		if(end_minute < 10){
			end_minute_prefix = "0";
		}
		else{
			end_minute_prefix = "";
		}
		
		String result = String.format("%d:%s%d - %d:%s%d", start_hour, start_minute_prefix, start_minute, end_hour, end_minute_prefix, end_minute);
		
		return result;
		
	}

	/**
	 * Marks the schedule button in the shared menu as the selected one.
	 */
	@Override
	public View get_menu_selected_button(ViewGroup menu) {
		return menu.findViewById(R.id.schedule_button);
	}

}
