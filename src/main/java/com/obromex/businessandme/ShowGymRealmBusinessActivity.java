package com.obromex.businessandme;

import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.google.android.maps.MapActivity;

import java.util.ArrayList;

/**
 * SKELETON, to be completed: the gym screen.
 */
public class ShowGymRealmBusinessActivity extends MapActivity {
	public static ShowGymRealmBusinessActivity instance;

	ListView list_view;
	private View gallery_view;
	private View location_view;
	private ArrayList<GymRealmDepartmentDTO> gym_schedule = new ArrayList<GymRealmDepartmentDTO>();
	private ArrayList<GymRealmDepartmentDTO> gym_departments = new ArrayList<GymRealmDepartmentDTO>();
	private ArrayList<GymRealmDepartmentDTO> gym_visits = new ArrayList<GymRealmDepartmentDTO>();
	private ArrayList<GymRealmDepartmentDTO> gym_instructors = new ArrayList<GymRealmDepartmentDTO>();
	private ArrayList<GymRealmDepartmentDTO> gym_areas = new ArrayList<GymRealmDepartmentDTO>();
	private ICallback booking_activity_callback;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.list);
		list_view = (ListView) findViewById(R.id.list_view);
		Business b = BusinessAndMeActivity.get_current_business();
		if (b == null) {
			finish();
			return;
		}
		adapter_must_change_with_instance(new GymRealmBusinessAdapter(b, this));
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	public void adapter_must_change_with_instance(BaseAdapter adapter) {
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

	public void get_schedule(ICallback callback) {
		if (callback != null)
			callback.async_operation_completed(gym_schedule, null);
	}
}
