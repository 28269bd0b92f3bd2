/*
 * Holds the credentials for a gym-realm login: username, password and namespace. create_from_info
 * copies them from a GymRealmInfo and returns null when the info is null or its username is null
 * or empty. A null user therefore means no usable login.
 */
package com.obromex.businessandme;

public class GymRealmUser {
	private String _username;
	public String get_username() {
		return _username;
	}

	public String get_password() {
		return _password;
	}

	public String get_namespace() {
		return _gr_namespace;
	}

	private String _password;
	private String _gr_namespace;

	public void set_username(String value){
		_username = value;
	}
	
	public void set_password(String value){
		_password = value;
	}
	
	public void set_namespace(String value){
		_gr_namespace = value;
	}
	
	public static GymRealmUser create_from_info(GymRealmInfo gr_info) {
		GymRealmUser gr_user = null;
		
		if(gr_info != null && gr_info.get_gr_username() != null && !gr_info.get_gr_username().equals("")){
			gr_user = new GymRealmUser();
			gr_user.set_username(gr_info.get_gr_username());
			gr_user.set_password(gr_info.get_gr_password());
			gr_user.set_namespace(gr_info.get_gr_namespace());
		}
		
		return gr_user;
	}
}
