/*
 * Holds data on a gym visit or scheduled session as plain fields, each with its own getter and
 * setter. The fields cover where it happens (gym, area), what it is (visit, instructor, default
 * duration), a schedule slot with dates, capacity, colour and flags, and the date and name of a
 * past visit. The adapter keeps a list of these for a user's past visits. No setter checks its
 * value, and no field is derived from another.
 */
package com.obromex.businessandme;

import java.util.Date;

public class GymRealmDepartmentDTO
//=================================
{
	/**
	 * Each id and its display name are separate strings, set independently, so nothing here keeps
	 * them in step.
	 */
	private String _gym_id;
	private String _gym_name;
	private String _area_id;
	private String _area_name;
	private String _visit_id;
	private String _visit_name;
	private String _instructor_id;
	private String _instructor_name;
	/**
	 * Duration is kept as text, not a number, so no arithmetic is done on it in this class.
	 */
	private String _visit_default_duration;
	
	private String _schedule_title;
	private boolean _schedule_private;
	/**
	 * There are two capacity pairs, schedule min and max and plain min and max. Setting one pair
	 * leaves the other untouched, and min is never checked against max.
	 */
	private int _schedule_min_clients;
	private int _schedule_max_clients;
	/**
	 * Dates are stored and returned by reference. A caller that changes a Date from a getter also
	 * changes this record.
	 */
	private Date _schedule_date_start;
	private Date _schedule_date_end;
	private String _schedule_description;
	private int _schedule_id;
	private boolean _schedule_is_midnight;
	private int _min_clients;
	private int _max_clients;
	/**
	 * _attending is a count, while _schedule_attending is a separate yes-or-no flag. Each is set
	 * on its own and neither updates the other.
	 */
	private int _attending;
	/**
	 * The colour is kept as a plain int, with no check on its value.
	 */
	private int _schedule_color;
	
	/**
	 * Past-visit date and name sit beside the schedule fields and are filled independently of
	 * them.
	 */
	private Date _past_visit_date;
	private String _past_visit_name;
	
	private boolean _schedule_attending;
	

	public int get_schedule_color() { return _schedule_color; }

	public String get_gym_id() { return _gym_id; }

	public String get_gym_name() { return _gym_name; }

	public String get_area_id() { return _area_id; }

	public String get_area_name() { return _area_name; }

	public String get_visit_id() { return _visit_id; }

	public String get_visit_name() { return _visit_name; }

	public String get_instructor_id() { return _instructor_id; }
	
	public String get_instructor_name() { return _instructor_name; }

	public String get_visit_default_duration() { return _visit_default_duration; }

	public String get_schedule_title() { return _schedule_title; }
	
	public boolean get_schedule_private() { return _schedule_private; }
	
	public int get_schedule_min_clients() { return _schedule_min_clients; }
	
	public int get_schedule_max_clients() { return _schedule_max_clients; }
	
	public Date get_schedule_date_start() { return _schedule_date_start; }
	
	public Date get_schedule_date_end() { return _schedule_date_end; }

	public String get_schedule_description() { return _schedule_description; }

	public int get_schedule_id() { return _schedule_id; }

	public boolean get_schedule_is_midnight() { return _schedule_is_midnight; }

	public int get_min_clients() { return _min_clients; }

	public int get_max_clients() { return _max_clients; }

	public int get_attending() { return _attending; }

	public Date get_past_visit_date() { return _past_visit_date; }

	public String get_past_visit_name() { return _past_visit_name; }

	
	public boolean get_schedule_attending() { return _schedule_attending; }
	

	public void set_schedule_date_start(Date value) { _schedule_date_start = value; }

	public void set_schedule_date_end(Date value) { _schedule_date_end = value; }

	public void set_schedule_color(int value) { _schedule_color = value; }

	public void set_schedule_title(String value) { _schedule_title = value; }

	public void set_schedule_private(boolean value) { _schedule_private = value; }

	public void set_schedule_max_clients(int value) { _schedule_max_clients = value; }

	public void set_schedule_min_clients(int value) { _schedule_min_clients = value; }

	public void set_gym_id(String value) { _gym_id = value; }

	public void set_gym_name(String value) { _gym_name = value; }

	public void set_area_id(String value) { _area_id = value; }

	public void set_area_name(String value) { _area_name = value; }

	public void set_visit_id(String value) { _visit_id = value; }

	public void set_visit_name(String value) { _visit_name = value; }

	public void set_instructor_id(String value) { _instructor_id = value; }

	public void set_instructor_name(String value) { _instructor_name = value; }

	public void set_visit_default_duration(String value) { _visit_default_duration = value; }

	public void set_schedule_description(String value) { _schedule_description = value; }

	public void set_schedule_id(int value) { _schedule_id = value; }

	public void set_schedule_is_midnight(boolean value) { _schedule_is_midnight = value; }

	public void set_min_clients(int value) { _min_clients = value; }

	public void set_max_clients(int value) { _max_clients = value; }

	public void set_attending(int value) { _attending = value; }

	public void set_past_visit_date(Date value) { _past_visit_date = value; }

	public void set_past_visit_name(String value) { _past_visit_name = value; }

	public void set_schedule_attending(boolean value) { _schedule_attending = value; }

	
}
