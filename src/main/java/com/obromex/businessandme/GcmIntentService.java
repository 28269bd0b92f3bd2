/*
 * Handles push intents on the IntentService worker thread: it reads the business id extra b and
 * the page id extra p, checks the GCM message type, posts a notification that opens
 * BusinessAndMeActivity with those ids, and then completes the wakeful intent. Send errors,
 * deleted-message notices and normal messages each produce a notification; other types produce
 * none.
 */
package com.obromex.businessandme;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.UUID;

public class GcmIntentService extends IntentService {
    public static final String GCM_SERVICE = "GcmIntentService";
    public static final String MESSAGE = "message";
    
    NotificationCompat.Builder builder;
    
    /**
     * Static, so it is shared by every service instance in the process and starts again from 0
     * when the process restarts.
     */
    private static int notification_counter = 0;
    private NotificationManager notification_manager;

    public GcmIntentService() {
        super(GCM_SERVICE);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        String page_id = extras.getString("p");
        String business_id = extras.getString("b");
        
        APIGateway.log_i(String.format("Push Notification Business Id %s", business_id));
        APIGateway.log_i(String.format("Push Notification Page Id %s", page_id));
        
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // An intent with empty extras posts nothing but still reaches completeWakefulIntent below.
        if (!extras.isEmpty()) 
        {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) 
            {
                send_notification("Send error: " + extras.toString(), business_id, page_id);
            } 
            else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) 
            {
                send_notification("Deleted messages on server: " + extras.toString(), business_id, page_id);
            
            } 
            else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) 
            {
                String message = extras.getString(MESSAGE);
                send_notification(message, business_id, page_id);
                APIGateway.log_i("Qlibri", "Received: " + extras.toString());
            
            }
        }
        // Reached after each branch, including empty extras, so the wakeful hold taken for this
        // intent is released.
        PushNotificationsReceiver.completeWakefulIntent(intent);
    }

    private void send_notification(String msg, String business_id, String page_id) 
    {   
    	// A numeric business id is the notification id, so the new notification replaces the last
    	// one of that business. A non-numeric or null id (parseInt throws for both) bumps the
    	// counter, for example from 0 to 1, so a new notification is added.
    	int notification_id;
    	try 
		{
			notification_id = Integer.parseInt(business_id);
		} 
		catch(NumberFormatException e) 
		{
			notification_id = ++notification_counter;
		}
    	
    	APIGateway.log_i(String.format("Putting in Pending Intent: Push Notification Business Id %s", business_id));
        APIGateway.log_i(String.format("Putting in Pending Intent: Push Notification Page Id %s", page_id));
    	
    	notification_manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent inner_intent = new Intent(this, BusinessAndMeActivity.class);
        inner_intent.putExtra("BusinessId", business_id);
        inner_intent.putExtra("p", page_id);
        
        // A random action makes each intent unequal under Intent.filterEquals, so getActivity with
        // request code 0 and no flags creates a new PendingIntent carrying these extras instead of
        // returning an earlier one with stale ids.
        inner_intent.setAction(UUID.randomUUID().toString());
        inner_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Clear activity stack
        
        PendingIntent content_intent = PendingIntent.getActivity(this, 0, inner_intent, 0);

        NotificationCompat.Builder builder =
        new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.app_icon)
        .setContentTitle("Notification")
        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
        .setAutoCancel(true)
        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
        .setContentText(msg);
        
        builder.setContentIntent(content_intent);
       
        notification_manager.notify(notification_id, builder.build());
        
        // Tells the activity, when an instance is currently recorded, that a notification arrived.
        if(BusinessAndMeActivity.instance != null)
        	BusinessAndMeActivity.instance.new_notification_received();
    }

}
