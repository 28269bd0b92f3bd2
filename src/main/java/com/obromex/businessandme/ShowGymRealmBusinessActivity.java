/*
 * Runs the gym screen: one ListView whose adapter is swapped for each tab, fed by lists held here.
 * onCreate asks GymRealmAPIGateway for the schedule and the booking lists at the same time. Every
 * answer is applied on the main looper, where the lists are cleared and refilled in place, so
 * adapters holding them see the change on notifyDataSetChanged. The booking form learns of new
 * lists through the callback it registers with set_booking_activity_callback. The static instance
 * points to this screen while it lives and is null otherwise.
 */
package com.obromex.businessandme;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.google.android.maps.MapActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

/**
 * The gym screen of the current (GymRealm) business: one list whose adapter is the tab shown (home, schedule,
 * profile, book); it hosts the map of the location row and keeps the gallery and location rows once built. It
 * loads the schedule and the gyms, visit types, instructors and areas the booking form picks from, and shows the
 * profile again when LoginActivity (request 1) answers.
 */
public class ShowGymRealmBusinessActivity extends MapActivity implements IEntityChangedCallback {
	/**
	 * Set in onCreate only after a business is found, and cleared in onDestroy only if it still
	 * points here, so a newer screen's value is kept.
	 */
	public static ShowGymRealmBusinessActivity instance;

	ListView list_view;
	private BaseAdapter adapter;
	private Business business;
	private View gallery_view;
	private View location_view;
	private ArrayList<GymRealmDepartmentDTO> gym_schedule = new ArrayList<GymRealmDepartmentDTO>();
	private ArrayList<GymRealmDepartmentDTO> gym_departments = new ArrayList<GymRealmDepartmentDTO>();
	private ArrayList<GymRealmDepartmentDTO> gym_visits = new ArrayList<GymRealmDepartmentDTO>();
	private ArrayList<GymRealmDepartmentDTO> gym_instructors = new ArrayList<GymRealmDepartmentDTO>();
	private ArrayList<GymRealmDepartmentDTO> gym_areas = new ArrayList<GymRealmDepartmentDTO>();
	/**
	 * Registered by the booking form. Until then, lists that arrive are stored but nobody is told.
	 */
	private ICallback booking_activity_callback;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		business = BusinessAndMeActivity.get_current_business();
		if (business == null) {
			finish();
			return;
		}
		instance = this;
		setContentView(R.layout.list);
		setTitle(business.get_name());
		list_view = (ListView) findViewById(R.id.list_view);
		// Starts on the home tab. The lists below start empty and fill as answers arrive.
		adapter_must_change_with_instance(new GymRealmBusinessAdapter(business, this));
		// the cover and the logo arrive after the screen opens
		business.subscribe_callback(this);
		// No callback here: the result only fills gym_schedule and refreshes the adapter currently
		// shown.
		get_schedule(null);
		load_booking_lists();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (business != null)
			business.unsubscribe_callback(this);
		if (instance == this)
			instance = null;
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onActivityResult(int request_code, int result_code, Intent data) {
		super.onActivityResult(request_code, result_code, data);
		// Request 1 is the login. A cancelled or failed login leaves the current tab as it is.
		if (request_code == 1 && result_code == RESULT_OK) {
			APIGateway.log_i("GR user logged in");
			adapter_must_change_with_instance(new GymRealmProfileAdapter(business, this));
			// the schedule tells which classes this user attends
			get_schedule(null);
		}
	}

	@Override
	public void entity_updated(Object entity) {
		// Business updates can come from any thread, so the view work goes through the main
		// looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				// built again with the images that have arrived
				gallery_view = null;
				adapter.notifyDataSetChanged();
			}
		});
	}

	public void adapter_must_change_with_instance(BaseAdapter adapter) {
		// The adapter is kept so later answers can call notifyDataSetChanged on whichever tab is
		// showing.
		this.adapter = adapter;
		list_view.setAdapter(adapter);
	}

	public View get_gallery_view() { return gallery_view; }
	public void set_gallery_view(View value) { gallery_view = value; }
	public View get_location_view() { return location_view; }
	public void set_location_view(View value) { location_view = value; }
	public ArrayList<GymRealmDepartmentDTO> get_gym_schedule() { return gym_schedule; }
	public ArrayList<GymRealmDepartmentDTO> get_gym_departments() { return gym_departments; }
	public ArrayList<GymRealmDepartmentDTO> get_gym_visits() { return gym_visits; }
	public ArrayList<GymRealmDepartmentDTO> get_gym_instructors() { return gym_instructors; }
	public ArrayList<GymRealmDepartmentDTO> get_gym_areas() { return gym_areas; }
	public void set_gym_areas(ArrayList<GymRealmDepartmentDTO> value) { gym_areas = value; }

	public void set_booking_activity_callback(ICallback callback) {
		booking_activity_callback = callback;
	}

	private String get_namespace() {
		// Needs the business to carry gym realm info.
		return business.get_gym_realm_info().get_gr_namespace();
	}

	/**
	 * Loads the classes of the next 31 days (with the logged-in user's attendance) into get_gym_schedule(), in
	 * order, each day led by a "midnight" item holding that day; the callback gets that list on the main looper.
	 */
	public void get_schedule(final ICallback callback) {
		// Without a logged-in user no username is sent.
		GymRealmUser user = GymRealmAPIGateway.get_logged_in_user(business);
		GymRealmAPIGateway.get_gym_schedule(get_namespace(), user == null ? null : user.get_username(), new ICallback() {
			public void async_operation_completed(final Object result, final Object userstate) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@SuppressWarnings("unchecked")
					public void run() {
						// A null result keeps the previous schedule. The callback still runs and
						// receives that old list.
						if (result != null) {
							gym_schedule.clear();
							// The list object is refilled, never replaced, so adapters holding it
							// stay current.
							gym_schedule.addAll(with_day_separators((ArrayList<GymRealmDepartmentDTO>) result));
							adapter.notifyDataSetChanged();
						}
						if (callback != null)
							callback.async_operation_completed(gym_schedule, userstate);
					}
				});
			}
		});
	}

	private static ArrayList<GymRealmDepartmentDTO> with_day_separators(ArrayList<GymRealmDepartmentDTO> classes) {
		// Sorts the gateway's list in place by start time. This puts all classes of a day next to
		// each other, so the separators can be added in one pass.
		Collections.sort(classes, new Comparator<GymRealmDepartmentDTO>() {
			public int compare(GymRealmDepartmentDTO a, GymRealmDepartmentDTO b) {
				return a.get_schedule_date_start().compareTo(b.get_schedule_date_start());
			}
		});
		ArrayList<GymRealmDepartmentDTO> result = new ArrayList<GymRealmDepartmentDTO>();
		Calendar last_day = null;
		for (GymRealmDepartmentDTO item : classes) {
			// The start time is truncated to midnight in the device's default time zone.
			Calendar day = Calendar.getInstance();
			day.setTime(item.get_schedule_date_start());
			day.set(Calendar.HOUR_OF_DAY, 0);
			day.set(Calendar.MINUTE, 0);
			day.set(Calendar.SECOND, 0);
			day.set(Calendar.MILLISECOND, 0);
			// Each new day, compared after truncation, gets one separator. Example: classes at Mon
			// 09:00, Mon 18:00 and Tue 10:00 give midnight Mon, 09:00, 18:00, midnight Tue, 10:00.
			if (last_day == null || !day.equals(last_day)) {
				GymRealmDepartmentDTO midnight = new GymRealmDepartmentDTO();
				midnight.set_schedule_is_midnight(true);
				midnight.set_schedule_date_start(day.getTime());
				result.add(midnight);
				last_day = day;
			}
			result.add(item);
		}
		return result;
	}

	/**
	 * The gyms (and the areas of the first one), visit types and instructors of the booking form; each list that
	 * arrives is handed to the booking form's callback with GymRealmBookActivity.book_state_pad.
	 */
	private void load_booking_lists() {
		final String namespace = get_namespace();
		// Departments, visits and instructors are requested at once, and their answers arrive in
		// any order.
		GymRealmAPIGateway.get_gym_departments_with_namespace(namespace, new ICallback() {
			public void async_operation_completed(Object result, Object userstate) {
				booking_list_arrived(gym_departments, result);
				ArrayList<?> departments = (ArrayList<?>) result;
				// Areas are requested only after the departments arrive, and only for the first
				// gym. An empty or failed department list means no areas are loaded.
				if (departments != null && departments.size() > 0) {
					String gym_id = ((GymRealmDepartmentDTO) departments.get(0)).get_gym_id();
					GymRealmAPIGateway.get_gym_areas(namespace, gym_id, new ICallback() {
						public void async_operation_completed(Object result, Object userstate) {
							booking_list_arrived(gym_areas, result);
						}
					});
				}
			}
		});
		GymRealmAPIGateway.get_gym_visits_with_namespace(namespace, new ICallback() {
			public void async_operation_completed(Object result, Object userstate) {
				booking_list_arrived(gym_visits, result);
			}
		});
		GymRealmAPIGateway.get_gym_instructors_with_namespace(namespace, new ICallback() {
			public void async_operation_completed(Object result, Object userstate) {
				booking_list_arrived(gym_instructors, result);
			}
		});
	}

	/**
	 * On the main looper: fills list with the gateway's result.
	 */
	private void booking_list_arrived(final ArrayList<GymRealmDepartmentDTO> list, final Object result) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@SuppressWarnings("unchecked")
			public void run() {
				// A failed request leaves the list as it was, and the booking form is not told.
				if (result == null)
					return;
				list.clear();
				// Cleared and refilled on the main thread, so adapters keep the same list object.
				list.addAll((ArrayList<GymRealmDepartmentDTO>) result);
				if (booking_activity_callback != null)
					booking_activity_callback.async_operation_completed(list, GymRealmBookActivity.book_state_pad);
			}
		});
	}
}
