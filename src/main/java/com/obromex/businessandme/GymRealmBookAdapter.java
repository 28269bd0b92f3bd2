/*
 * Extends the business list adapter with a booking row: rows up to ROW_MENU come from the parent
 * adapter, and any later row is a panel whose book button opens GymRealmBookActivity for a result
 * from the parent activity. The book button is shown only while a user is logged in.
 */
package com.obromex.businessandme;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class GymRealmBookAdapter extends GymRealmBusinessAdapter {

    public GymRealmBookAdapter(Business business, ShowGymRealmBusinessActivity parent_activity) {
        super(business, parent_activity);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result;
        // Every position past ROW_MENU gets the booking panel.
        if (position <= ROW_MENU) {
            result = super.getView(position, convertView, parent);
        } else {
            result = get_book_view(parent, convertView);
        }
        return result;
    }
    
    private View get_book_view(ViewGroup container, View convert) {
        ViewGroup root_view = (ViewGroup) get_inflater().inflate(R.layout.gym_realm_book_appointment_view, container, false);
        
        // The booking panel is visible only while logged_in_user is set; otherwise the row is
        // GONE.
        if (logged_in_user != null) {
            root_view.setVisibility(View.VISIBLE);
            Button book_button = (Button) root_view.findViewById(R.id.book_button);
            book_button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    show_booking();
                }
            });
        } else {
            root_view.setVisibility(View.GONE);
        }
        
        return root_view;
    }
    
    private void show_booking() {
      Intent intent = new Intent(parent_activity, GymRealmBookActivity.class);
      // The parent activity receives the form's result under request code 2.
      parent_activity.startActivityForResult(intent, 2);
    }
    
    @Override
    public int getCount() {
        // The list always reports three rows, whatever the business holds.
        return 3;
    }
    
    
    @Override
    public View get_menu_selected_button(ViewGroup menu) {
        // Inside the menu view, the book button is the one reported as the selected menu button.
        return menu.findViewById(R.id.book_button);
    }
}
