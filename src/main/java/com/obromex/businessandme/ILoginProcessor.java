/*
 * Contract for a login backend: start an asynchronous login, then supply a failure message and the
 * logged-in result.
 */
package com.obromex.businessandme;

public interface ILoginProcessor {
	public void login_user(Business business, String username, String password, ICallback callback);
	public String get_login_failed_message();
	public Object get_result();
}
