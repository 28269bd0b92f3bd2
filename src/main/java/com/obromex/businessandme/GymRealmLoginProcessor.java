/*
 * Implements ILoginProcessor for gym-realm accounts. login_user reads the namespace from the
 * business's GymRealmInfo and passes the credentials to GymRealmAPIGateway.login_gym_realm_user. A
 * non-null result from the gateway is cast to GymRealmInfo and turned into a GymRealmUser, which
 * get_result then returns.
 */
package com.obromex.businessandme;

import android.content.Context;

public class GymRealmLoginProcessor implements ILoginProcessor {

	GymRealmUser user;
	Context context;
	
	public GymRealmLoginProcessor(){
		context = BusinessAndMeActivity.instance;
	}
	
	@Override
	public void login_user(Business business, String username, String password, final ICallback callback) {
		// A missing business or missing GR info ends the attempt at once with a null result, so
		// the caller's callback still fires.
		if(business == null){
			APIGateway.log_i("Attempting to login GR user without business");
			callback.async_operation_completed(null, null);
		}
		else{
			GymRealmInfo gr_info = business.get_gym_realm_info();
			if(gr_info == null){
				APIGateway.log_i("Attempting to login GR user without GR Info");
				callback.async_operation_completed(null, null);
			}
			else{
				String namespace = gr_info.get_gr_namespace();
				GymRealmAPIGateway.login_gym_realm_user(business, username, password, namespace, new ICallback(){
	
					@Override
					public void async_operation_completed(Object result, Object userstate) {
						APIGateway.log_i("Login user operation completed");
						if(callback != null){
							// user is replaced only on a non-null result; after a failed attempt
							// the earlier user, if any, stays and get_result still returns it.
							if(result != null){
								APIGateway.log_i("Login user operation successful");
								user = GymRealmUser.create_from_info((GymRealmInfo) result); 
							}
							
							callback.async_operation_completed(result, null);
						}
					}
					
				});
			}
		}
	}

	@Override
	public String get_login_failed_message() {
		return context.getResources().getString(R.string.login_failed_gym_realm);
	}

	@Override
	public Object get_result() {
		return user;
	}

}
