/*
 * Runs the booking form for the gym business shown by ShowGymRealmBusinessActivity, taking its
 * gym, area, visit type and instructor choices from lists held by that shared screen. It registers
 * itself as that screen's callback, so when the lists change and the screen signals with
 * book_state_pad, the spinners are refilled. Picking a gym fetches that gym's areas through
 * GymRealmAPIGateway and refills the area spinner on the main thread. Pressing book first checks
 * the date, gym and duration, then sends the form through GymRealmAPIGateway.book_schedule behind
 * a delayed wait dialog, and closes the form when the booking succeeds.
 */
package com.obromex.businessandme;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class GymRealmBookActivity extends FragmentActivity implements ICallback {

    /**
     * Shared business screen, read from its static instance; it owns the department, visit,
     * instructor and area lists that each spinner shows and each listener indexes into.
     */
    private ShowGymRealmBusinessActivity gr_activity;
    /**
     * Each selection is set by a spinner listener from the item at the picked position in the
     * matching shared list, and stays null until something is picked.
     */
    private GymRealmDepartmentDTO selected_gym;
    private GymRealmDepartmentDTO selected_visit_type;
    private GymRealmDepartmentDTO selected_area;
    private GymRealmDepartmentDTO selected_instructor;
    /**
     * Set only by the OK button of the date and time dialog; while null, get_invalid_fields
     * reports the date as missing.
     */
    private Date selected_booking_date_time;
    private ProgressDialog dialog;
    Business business;
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the shared screen there are no lists to show, so the form closes at once.
        gr_activity = ShowGymRealmBusinessActivity.instance;
        if (gr_activity == null) {
            finish();
            return;
        }
        
        // The business supplies the namespace that both the area fetch and the booking request
        // send.
        business = BusinessAndMeActivity.get_current_business();
        if (business == null) {
            finish();
            return;
        }
        // From here on the shared screen can call async_operation_completed on this form;
        // onDestroy clears the registration.
        gr_activity.set_booking_activity_callback(this);
        
        setContentView(R.layout.gym_realm_book_activity);
        
        Button date_button = (Button) findViewById(R.id.date_button);
        date_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                show_time_picker(v);
            }
        });
        
        // cancel button
        Button cancel_button = (Button) findViewById(R.id.cancel_button);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        
        // book button
        Button book_button = (Button) findViewById(R.id.book_button);
        book_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ArrayList<String> invalid_fields =  get_invalid_fields();
                if (invalid_fields == null || invalid_fields.size() == 0) {
                    book();
                } else {
                    show_invalid_fields_toast(invalid_fields);
                }
                
            }
        });
        
        // load_spinners installs its own gym listener, which only records the gym; the listener
        // set just below replaces it, so picking a gym both records it and fetches that gym's
        // areas.
        load_spinners();
        Spinner gym_spinner = (Spinner) findViewById(R.id.gym_spinner);
        gym_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
               // Spinner positions match the departments list one to one, so a position outside it
               // is ignored instead of read.
               if (position < 0 || position >= gr_activity.get_gym_departments().size()) return;
               selected_gym = gr_activity.get_gym_departments().get(position);
               if (selected_gym == null) return;
               String gym_id = selected_gym.get_gym_id();
               String namespace = business.get_gym_realm_info().get_gr_namespace();
                
               GymRealmAPIGateway.get_gym_areas(namespace, gym_id, new ICallback() {
                    public void async_operation_completed(Object result, Object userstate) {
                        @SuppressWarnings("unchecked")
                        ArrayList<GymRealmDepartmentDTO> res = (ArrayList<GymRealmDepartmentDTO>) result;
                        // Storing the areas in the shared screen keeps the area listener's index
                        // in step with the list the area spinner shows.
                        gr_activity.set_gym_areas(res);
                        // The area spinner is refilled through a main-looper Handler so the view
                        // is only touched on the main thread, whatever thread the gateway calls
                        // back on.
                        Handler refresh = new Handler(Looper.getMainLooper());
                        refresh.post(new Runnable() {
                            public void run() {
                                Spinner area_s = (Spinner) findViewById(R.id.area_spinner);
                                load_spinner_areas(gr_activity.get_gym_areas(), area_s);
                            }
                        });
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                
            }
        });
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // the shared activity keeps no reference to a closed form
        if (gr_activity != null)
            gr_activity.set_booking_activity_callback(null);
    }

    /**
     * Call only after get_invalid_fields returns an empty list. An instructor, visit type or area
     * not picked (an empty or not yet loaded list) is sent without its id.
     */
    private void book() {
        GymRealmInfo gr_info = business.get_gym_realm_info();
        // The username of the user built from the business's gym realm info is what gets sent as
        // the booking email.
        GymRealmUser gr_user = GymRealmUser.create_from_info(gr_info);
        String email = gr_user.get_username();
        Date date = selected_booking_date_time;
        EditText comments_text = (EditText) findViewById(R.id.comments_text);
        String comments = comments_text.getText().toString();
        EditText phone_text = (EditText) findViewById(R.id.phone_text);
        String phone = phone_text.getText().toString();
        String duration = get_duration();
        String instructor_id = selected_instructor == null ? null : selected_instructor.get_instructor_id();
        String visit_id = selected_visit_type == null ? null : selected_visit_type.get_visit_id();
        String area_id = selected_area == null ? null : selected_area.get_area_id();
        String gym_id = selected_gym.get_gym_id();
        String namespace = gr_info.get_gr_namespace();
        // The wait dialog is scheduled before the request starts, so a fast answer can cancel it
        // before it appears.
        show_wait_dialog();
        
        GymRealmAPIGateway.book_schedule(email, date, comments, phone, duration, instructor_id, visit_id, area_id, gym_id, namespace, new ICallback() {
            public void async_operation_completed(Object result, Object userstate) {
                // Runs on the main thread; clearing wait_handler drops a show that is still
                // pending, and then any dialog already showing is dismissed.
                wait_handler.post(new Runnable() {
                    public void run() {
                        wait_handler.removeCallbacksAndMessages(null);
                        dismiss_wait_dialog();
                    }
                });
                // On true the form closes after the success toast; on false it stays open with its
                // input kept, so the user can try again.
                Boolean res = (Boolean) result;
                if (res) {
                    show_toast_message(getResources().getString(R.string.booking_successful));
                    finish();
                } else {
                    show_toast_message(getResources().getString(R.string.booking_failed));
                }
                
            }
        });
    }
    
    
    /**
     * Puts each missing field's label on its own line; with no date and no duration the toast
     * shows two lines.
     */
    private void show_invalid_fields_toast(ArrayList<String> invalid_fields) {
        StringBuilder sb = new StringBuilder();
        for (String item : invalid_fields) {
            sb.append(item); sb.append("\n");
        }
        show_toast_message(sb.toString());
    }
    
    /**
     * Posting to the main looper lets callers on any thread, such as the booking callback, show
     * the toast.
     */
    public void show_toast_message(final String message) {
        Handler refresh = new Handler(Looper.getMainLooper());
        refresh.post(new Runnable() {
            public void run() {
                Toast t = Toast.makeText(GymRealmBookActivity.this, message, Toast.LENGTH_LONG);
                t.show();
            }
        });
    }
    
    
    /**
     * Only the date, gym and duration are required; each missing one adds its label, so an empty
     * list means book may run.
     */
    private ArrayList<String> get_invalid_fields() {
        ArrayList<String> result = new ArrayList<String>();
        if (selected_booking_date_time == null) {
            result.add(getResources().getString(R.string.date));
        }
        if (selected_gym == null) {
            result.add(getResources().getString(R.string.gym));
        }
        // The duration is read from the text field each time, so a value typed by the user and one
        // filled in from a visit type both count.
        if (get_duration() == null || get_duration().equals("")) {
            result.add(getResources().getString(R.string.duration));
        }
        
        return result;
    }

    /**
     * Returns the raw field text; the text is not checked to be a number.
     */
    private String get_duration() {
        EditText duration_text = (EditText) findViewById(R.id.duration_text);
        return duration_text.getText().toString();
    }


    /**
     * Fills each spinner from the shared screen's current list and gives it a listener that stores
     * the item at the picked position, ignoring positions outside that list.
     */
    private void load_spinners() {
        Spinner visits_s = (Spinner) findViewById(R.id.visit_type_spinner);
        load_spinner_visits(gr_activity.get_gym_visits(), visits_s);
        visits_s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
               if (position < 0 || position >= gr_activity.get_gym_visits().size()) return;
               selected_visit_type = gr_activity.get_gym_visits().get(position);
               EditText duration_text = (EditText) findViewById(R.id.duration_text);
               // Picking a visit type overwrites the duration field with that visit's default,
               // replacing anything typed before.
               duration_text.setText(selected_visit_type.get_visit_default_duration());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                
            }
        });
        
        Spinner instructors_s = (Spinner) findViewById(R.id.instructor_spinner);
        load_spinner_instructors(gr_activity.get_gym_instructors(), instructors_s);
        instructors_s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
               if (position < 0 || position >= gr_activity.get_gym_instructors().size()) return;
               selected_instructor = gr_activity.get_gym_instructors().get(position);
               
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                
            }
        });
        
        
        // This listener only records the gym; in onCreate it is replaced by the one that also
        // fetches areas.
        Spinner departments_s = (Spinner) findViewById(R.id.gym_spinner);
        load_spinner_departments(gr_activity.get_gym_departments(), departments_s);
        departments_s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
               if (position < 0 || position >= gr_activity.get_gym_departments().size()) return;
               selected_gym = gr_activity.get_gym_departments().get(position);
               
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                
            }
        });
        
        Spinner area_s = (Spinner) findViewById(R.id.area_spinner);
        load_spinner_areas(gr_activity.get_gym_areas(), area_s);
        area_s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
               if (position < 0 || position >= gr_activity.get_gym_areas().size()) return;
               selected_area = gr_activity.get_gym_areas().get(position);
               
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                
            }
        });
    }
    
    
    /**
     * This method and the three after it differ only in which name each DTO gives; a null list
     * leaves the spinner's adapter as it was, and list order sets the positions the listeners
     * index by.
     */
    private void load_spinner_visits(ArrayList<GymRealmDepartmentDTO> object_items, Spinner s) {
        if (object_items != null) {
            final ArrayList<String> field_items = new ArrayList<String>();
            for (final GymRealmDepartmentDTO dto : object_items) {
                field_items.add(dto.get_visit_name());
            }
            this.load_spinner(field_items, s);
        }
    }
    
    
    private void load_spinner_departments(ArrayList<GymRealmDepartmentDTO> object_items, Spinner s) {
        if (object_items != null) {
            final ArrayList<String> field_items = new ArrayList<String>();
            for (final GymRealmDepartmentDTO dto : object_items) {
                field_items.add(dto.get_gym_name());
            }
            this.load_spinner(field_items, s);
        }
    }
    
    private void load_spinner_areas(ArrayList<GymRealmDepartmentDTO> object_items, Spinner s) {
        if (object_items != null) {
            final ArrayList<String> field_items = new ArrayList<String>();
            for (final GymRealmDepartmentDTO dto : object_items) {
                field_items.add(dto.get_area_name());
            }
            this.load_spinner(field_items, s);
        }
    }
    
    private void load_spinner_instructors(ArrayList<GymRealmDepartmentDTO> object_items, Spinner s) {
        if (object_items != null) {
            final ArrayList<String> field_items = new ArrayList<String>();
            for (final GymRealmDepartmentDTO dto : object_items) {
                field_items.add(dto.get_instructor_name());
            }
            this.load_spinner(field_items, s);
        }
    }
    
    private void load_spinner(final ArrayList<String> field_items, Spinner s) {
        // A new adapter replaces the spinner's whole list, so a reload shows only the latest
        // items.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, field_items);

        s.setAdapter(arrayAdapter);
    }

    
    /**
     * Opens a dialog set to the current date and time, or to the previously chosen value when
     * there is one.
     */
    public void show_time_picker(View v) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.custom_date_time_picker);
        dialog.setTitle(getResources().getString(R.string.choose_date_and_time));
        final DatePicker dp = (DatePicker) dialog.findViewById(R.id.date_picker);
        final TimePicker tp = (TimePicker) dialog.findViewById(R.id.time_picker);
        tp.setIs24HourView(true);
        // Created once per dialog; set below changes year through minute only, so seconds and
        // milliseconds stay those of the moment the dialog opened.
        final Calendar cal =  Calendar.getInstance();
        
        if (selected_booking_date_time != null) {
            Calendar c = Calendar.getInstance();
            c.setTime(selected_booking_date_time);
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            int hr = c.get(Calendar.HOUR_OF_DAY);
            int min = c.get(Calendar.MINUTE);
            // No change listener is needed, because the picked values are read only when OK is
            // pressed.
            dp.init(year, month, day, null );
            tp.setCurrentHour(hr);
            tp.setCurrentMinute(min);
        }
        
        
        
        Button ok_button = (Button)dialog.findViewById(R.id.ok_button);
        ok_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                
                // DatePicker and Calendar both count months from zero, so the month passes
                // straight through; 5 March at 14:30 becomes set(year, 2, 5, 14, 30).
                int month   = dp.getMonth();
                int year = dp.getYear();
                int day = dp.getDayOfMonth();
                
                int hour = tp.getCurrentHour();
                int minute = tp.getCurrentMinute();
                
                cal.set(year, month, day, hour, minute);
                Date date = cal.getTime();
                
                // The date button shows the chosen time as its label, and the same Date is kept
                // for validation and booking.
                String date_time_string = VisualEffectsService.date_time_to_display_string(date);
                Button date_button = (Button) GymRealmBookActivity.this.findViewById(R.id.date_button);
                date_button.setText(date_time_string);
                selected_booking_date_time = date;
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    
    /**
     * Compared by identity, so only a caller holding this exact object can trigger a reload.
     */
    public static Object book_state_pad = new Object();
    
    /**
     * Ignores every user_state except book_state_pad, and reloads the spinners on the main thread,
     * keeping the gym listener that fetches the areas.
     */
    public void async_operation_completed(Object result, Object user_state) {
        if (user_state == book_state_pad) {
            Handler refresh = new Handler(Looper.getMainLooper());
            refresh.post(new Runnable() {
                public void run() {
                    Spinner gym_spinner = (Spinner) findViewById(R.id.gym_spinner);
                    // The current gym listener is read before load_spinners installs its
                    // record-only one and put back after it.
                    AdapterView.OnItemSelectedListener gym_listener = gym_spinner.getOnItemSelectedListener();
                    GymRealmBookActivity.this.load_spinners();
                    gym_spinner.setOnItemSelectedListener(gym_listener);
                 }
            });
        }
    }

    
    GymRealmInfo gr_info;
    // Shows the wait dialog 100 ms after the request; the answer, handled on the main thread,
    // drops it if it is not shown yet.
    private final Handler wait_handler = new Handler(Looper.getMainLooper());
    public void show_wait_dialog() {
      wait_handler.postDelayed(new Runnable() {
        public void run() {
          GymRealmBookActivity.this._show_wait_dialog();
        }
      }, 100);
    }
    
    /**
     * Any earlier dialog is closed first, so the field holds the only one that is showing.
     */
    private void _show_wait_dialog() {
        dismiss_wait_dialog();
        dialog = ProgressDialog.show(this, "", 
                getResources().getString(R.string.please_wait), true);
    }
    
    private void dismiss_wait_dialog() {
        if (dialog != null) {
            // An exception from dismiss is printed and swallowed, so the booking callback still
            // reaches its toast.
            try {
                dialog.dismiss();
            } catch (Exception ex) { ex.printStackTrace(); }
        }
    }
}
