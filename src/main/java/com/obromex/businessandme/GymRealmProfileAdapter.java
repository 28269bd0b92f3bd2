/*
 * List adapter for the profile tab of the gym screen. Rows up to ROW_MENU come from
 * GymRealmBusinessAdapter, and every later row is built by make_profile_view. That method shows a
 * login form when logged_in_user is null; otherwise it shows a logged-in view with cards for the
 * inherited membership_services and past_visits lists. The logout button re-reads logged_in_user
 * from GymRealmAPIGateway and calls notifyDataSetChanged, so the list redraws in whatever state
 * the gateway now reports.
 */
package com.obromex.businessandme;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class GymRealmProfileAdapter extends GymRealmBusinessAdapter {

	public GymRealmProfileAdapter(Business business, ShowGymRealmBusinessActivity parent_activity) {
		super(business, parent_activity);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View result;
		
		if(position <= ROW_MENU){
			result = super.getView(position, convertView, parent);
		}
		else{
			result = make_profile_view(position, convertView, parent);
		}

		return result;
	}
	
	/**
	 * The count is fixed at three, so any position above ROW_MENU renders the profile view.
	 */
	@Override
	public int getCount() {
		
		int result;
		
		result = 3;
		
		return result;
	}
	
	@Override
	public View get_menu_selected_button(ViewGroup menu) {
		return menu.findViewById(R.id.profile_button);
	}
	
	/**
	 * convert_view is not reused; each call inflates a fresh layout.
	 */
	public View make_profile_view(int position, View convert_view, ViewGroup container){
		View result;
		
		if(logged_in_user == null){
			ViewGroup group = (ViewGroup) get_inflater().inflate(R.layout.gym_realm_login_view, container, false);
			
			result = group;
			
			Button login_button = (Button) group.findViewById(R.id.login_button);
			login_button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					show_login();
				}
			});
		}
		else{
			result = get_logged_in_view(container, convert_view);
		}
		
		return result;
	}
	
	/**
	 * Membership and check-in cards are appended as children of their containers. Each section's
	 * header text is hidden when its list is null or empty.
	 */
	private View get_logged_in_view(ViewGroup container, View convert) {
		
		LayoutInflater inflater = get_inflater();
		
		ViewGroup root_view = (ViewGroup) inflater.inflate(R.layout.gym_realm_logged_in_view, container, false);
		
		//logged in as label
		
		TextView tv = (TextView) root_view.findViewById(R.id.logged_as_label);
		String username = logged_in_user.get_username();
		// Formatting with "%s" yields just the username, and a null username shows as the text
		// "null".
		String logged_as_string = String.format("%s", username);
		tv.setText(logged_as_string);
		
		//creating the memberships view
		if(membership_services != null && membership_services.size() > 0){
			LinearLayout memberships_container = (LinearLayout) root_view.findViewById(R.id.memberships_container);
			for(GymRealmMembershipDTO membership_service : membership_services)
			{
				View service_card = get_service_card(membership_service, root_view);
				
				memberships_container.addView(service_card);
			}
		}
		else{
			TextView memberships_text = (TextView) root_view.findViewById(R.id.memberships_text);
			memberships_text.setVisibility(View.GONE);
		}
		
		//creating the past check-ins
		
		if(past_visits != null && past_visits.size() > 0){
			LinearLayout past_checkins_container = (LinearLayout) root_view.findViewById(R.id.past_checkins_container);
			for(GymRealmDepartmentDTO past_checkin : past_visits)
			{
				View service_card = get_past_checkin_card(past_checkin, root_view);
				
				past_checkins_container.addView(service_card);
			}
		}
		else{
			TextView past_checkins_text = (TextView) root_view.findViewById(R.id.past_checkins_text);
			past_checkins_text.setVisibility(View.GONE);
		}
				
		Button logout_button = (Button) root_view.findViewById(R.id.logout_button);
		logout_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// After logout the user is re-read from the gateway instead of being set to null;
				// notifyDataSetChanged then makes getView run again and choose the matching
				// layout.
				GymRealmAPIGateway.logout_gym_realm_user(business);
				logged_in_user = GymRealmAPIGateway.get_logged_in_user(business);
				notifyDataSetChanged();
			}
		});
		
		return root_view;
	}
	
	/**
	 * The card is inflated with attachToRoot false, so container only supplies layout parameters
	 * and the caller adds the card itself.
	 */
	private View get_past_checkin_card(GymRealmDepartmentDTO service, ViewGroup container) {
		ViewGroup root_view = (ViewGroup) get_inflater().inflate(R.layout.gym_realm_past_visit, container, false);
		
		//visit name
		TextView visit_name_text = (TextView) root_view.findViewById(R.id.visit_name_text);
		visit_name_text.setText(service.get_past_visit_name());
		
		TextView visit_date_text = (TextView) root_view.findViewById(R.id.visit_date_text);
		visit_date_text.setText(VisualEffectsService.date_to_display_string(service.get_past_visit_date()));
		
		return root_view;
	}
	
	private View get_service_card(GymRealmMembershipDTO service, ViewGroup container) {
		
		ViewGroup root_view = (ViewGroup) get_inflater().inflate(R.layout.gym_realm_membership_card, container, false);
		
		//service name
		TextView service_name_text = (TextView) root_view.findViewById(R.id.service_name_text);
		service_name_text.setText(service.get_service_name());
		
		//visits
		TextView visits_text = (TextView) root_view.findViewById(R.id.visits_text);
		// Produces the localized label, a space, then the count; for example 5 visits gives the
		// label followed by " 5".
		String visits_string = String.format("%s %d", parent_activity.getResources().getString(R.string.visits), service.get_visits());
		visits_text.setText(visits_string);
		
		//end date
		TextView expires_text = (TextView) root_view.findViewById(R.id.expires_text);
		String expires_string = String.format("%s %s", parent_activity.getResources().getString(R.string.expires), VisualEffectsService.date_to_display_string(service.get_date_end()));
		expires_text.setText(expires_string);	
		
		return root_view;
	}

}
