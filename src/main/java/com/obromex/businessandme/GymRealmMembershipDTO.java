/*
 * Plain data holder for one membership shown on the profile screen: service name, visit count, end
 * date and price, each with a getter and a setter that do no validation.
 */
package com.obromex.businessandme;

import java.util.Date;

public class GymRealmMembershipDTO {
	private String _service_name;
	public String get_service_name(){
		return _service_name;
	}
	public void set_service_name(String value){
		_service_name = value;
	}
	
	private int _visits;
	public int get_visits(){
		return _visits;
	}
	public void set_visits(int value){
		_visits = value;
	}
	
	private Date _date_end;
	public Date get_date_end(){
		return _date_end;
	}
	public void set_date_end(Date value){
		_date_end = value;
	}
	
	private float _price;
	public float get_price(){
		return _price;
	}
	public void set_price(float value){
		_price = value;
	}
}
