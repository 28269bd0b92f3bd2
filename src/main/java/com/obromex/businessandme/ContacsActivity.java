/*
 * Shows the contact screen for the business returned by
 * BusinessAndMeActivity.get_current_business: a header with its name and address, then a vertical
 * list of buttons to call, email or map it or to add contact details, and a line of work hours.
 * Styling comes from the ColorFetcher chosen by the business's scheme, and each button takes the
 * next fill color from it, so the order of the buttons decides their colors. The add-phone and
 * add-email buttons open a text dialog whose callback saves the business and rebuilds the whole
 * list.
 */
package com.obromex.businessandme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ContacsActivity extends Activity {
	/**
	 * One LayoutParams instance, full width and content height, shared by every button this
	 * activity builds.
	 */
	LinearLayout.LayoutParams lp;
	Business b;
	ColorFetcher cf;
	
	public ContacsActivity() {
		super();
		lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
						 				 LinearLayout.LayoutParams.WRAP_CONTENT);
		}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts);
        
        b=BusinessAndMeActivity.get_current_business();
        // With no current business there is nothing to show; finish() does not return, so the else
        // branch is what keeps set_ui_from_business from running on a null business.
        if (b==null){
        	finish();
        	}
        
        else{
        	// A fresh fetcher for each activity, so its color cycle starts at the first color.
        	cf=ColorFetcherFactory.get_color_fetcher(b.get_color_scheme());
        	set_ui_from_business();
        	}
        }
	
	/**
	 * Builds the list from the business, and runs again after each edit made through the dialog;
	 * cf is not reset, so a rebuild continues the color cycle from where the last build stopped.
	 */
	private void set_ui_from_business() {
		LinearLayout contacts_container=(LinearLayout)findViewById(R.id.contacts_container);
		// Clearing first keeps a rebuild from duplicating buttons.
		contacts_container.removeAllViews();
		
		TextView business_name_label=(TextView)findViewById(R.id.business_name_label);
		business_name_label.setText(b.get_name());
		business_name_label.setBackgroundColor(cf.get_top_color());
		business_name_label.setTextColor(cf.get_top_text_color());
	
		TextView address_label=(TextView)findViewById(R.id.address_label);
		if (VisualEffectsService.is_null_or_empty(b.get_address())){
			address_label.setVisibility(View.GONE);	
			}
		
		else{
			address_label.setVisibility(View.VISIBLE);
			address_label.setText(b.get_address());
			address_label.setTextColor(cf.get_top_color());
			address_label.setTextColor(cf.get_top_text_color());
			}
		
		LinearLayout business_name_background=(LinearLayout)findViewById(R.id.business_name_container);
		business_name_background.setBackgroundColor(cf.get_top_color());
			
		ArrayList<String> phones=b.get_phones();
	        
		for (int i=0;i<phones.size();i++){
			final String phone=phones.get(i);
			// Skips null, blank and the literal text "null", so only entries with real content get
			// a call button.
			if (phone!=null && !phone.trim().equals("") && !phone.trim().equals("null")){
				Button call_button=construct_call_button(phone);
				contacts_container.addView(call_button);
				}
			}
		
		
		// Buttons are added in a fixed order: phones, add-phone, email, add-email, map. Each takes
		// the next color in the cycle, so with a two-color scheme they alternate; the add buttons
		// appear only for foursquare businesses.
		if (b.is_foursquare()){
			Button add_phone_button=construct_add_phone_button();
			contacts_container.addView(add_phone_button);
			}
		
		
		if (b.has_email()){
			Button mail_button=construct_mail_button(b.get_email());
			contacts_container.addView(mail_button);
			}
		
		if (b.is_foursquare()){
			Button add_email_button=construct_add_email_button();
			contacts_container.addView(add_email_button);
			}
		
		
		// A coordinate of exactly 0 on either axis counts as no location and hides the map button.
		if (b.get_lat()!=0 && b.get_lon()!=0){
			Button map_button=construct_map_button();
			contacts_container.addView(map_button);
			}
		
		
		// Work hours pass the same null, blank and "null" filter as phones and are drawn in the
		// header colors.
		if (b.get_work_hours()!=null && b.get_work_hours().trim().length()>0 
				&& !b.get_work_hours().equals("null")){
			TextView tv=new TextView(this);
			tv.setText(b.get_work_hours());
			// This local lp shadows the shared field and gives the text view its own parameters.
			LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
							 										   LinearLayout.LayoutParams.WRAP_CONTENT);
			tv.setBackgroundColor(cf.get_top_color());
			tv.setTextColor(cf.get_top_text_color());
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BusinessAndMeActivity.F_SIZE);
			tv.setLayoutParams(lp);
			contacts_container.addView(tv);
			}
		}
	
	/**
	 * Builds a button labelled with the number; a tap hands the captured number to
	 * BusinessAndMeActivity.instance.start_phone_call.
	 */
	private Button construct_call_button(final String phone){
		Button b=new Button(this);
		b.setBackgroundColor(cf.get_next_color());
		b.setText(phone);
		b.setTextColor(cf.get_button_text_color());
		b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BusinessAndMeActivity.F_SIZE);
		b.setLayoutParams(lp);
		b.setTag(phone);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BusinessAndMeActivity.instance.start_phone_call(phone);
				}
			});
		return b;
		}

	//creates a button for mailing the business
		private Button construct_mail_button(final String mail){
			Button b=new Button(this);
			b.setBackgroundColor(cf.get_next_color());
			b.setText(mail);
			b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BusinessAndMeActivity.F_SIZE);
			b.setTextColor(cf.get_button_text_color());
			
			b.setLayoutParams(lp);
			b.setTag(mail);
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// On a tap the recipient, subject and body are read again from the current
					// business and the resources, not from the mail argument, and the chooser lets
					// the user pick a mail app.
					Business biz= BusinessAndMeActivity.get_current_business();
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("text/plain");
					// EXTRA_EMAIL takes an array of recipients, here the single stored address.
					i.putExtra(Intent.EXTRA_EMAIL  , new String[]{biz.get_email()});
					i.putExtra(Intent.EXTRA_SUBJECT, biz.get_name());
					i.putExtra(Intent.EXTRA_TEXT,getResources().getString(R.string.hi));
					startActivity(Intent.createChooser(i, "Send Email"));
					}
				});
			
			return b;
			}
		
		/**
		 * Offers to edit the stored email, with the dialog pre-filled with the current value.
		 */
		private Button construct_add_email_button(){
			Button b=new Button(this);
			b.setBackgroundColor(cf.get_next_color());
			b.setText(getResources().getString(R.string.add_email));
			b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BusinessAndMeActivity.F_SIZE);
			b.setTextColor(cf.get_button_text_color());
			
			b.setLayoutParams(lp);
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String message= getResources().getString(R.string.email_hint);
					String title=getResources().getString(R.string.edit_email);
					show_get_string_dialog(ContacsActivity.this.b.get_email(), message, title, new ICallback(){
						@Override
						public void async_operation_completed(
								Object res,
								Object user_state) {
							String value=(String) res;
							
							// The dialog calls back only on OK, with the EditText content; the new
							// email is stored and persisted, and the list is rebuilt so the mail
							// button shows it.
							if(value!=null){
								ContacsActivity.this.b.set_email(value);
								ContacsActivity.this.b.persist(false,false);
								set_ui_from_business();
								}
							}
						});
					}
				});
			
			return b;
			}
		
		/**
		 * Same flow as the add-email button, but it edits the value from get_phone and saves it
		 * with set_phone.
		 */
		private Button construct_add_phone_button(){
			Button b=new Button(this);
			b.setBackgroundColor(cf.get_next_color());
			b.setText(getResources().getString(R.string.add_phone_number));
			b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BusinessAndMeActivity.F_SIZE);
			b.setTextColor(cf.get_button_text_color());
			
			
			b.setLayoutParams(lp);
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String message= getResources().getString(R.string.phone_number_hint);
					String title = getResources().getString(R.string.edit_phone_number);
					show_get_string_dialog(ContacsActivity.this.b.get_phone(),
										   message, 
										   title, new ICallback(){
						@Override
						public void async_operation_completed(
								Object res,
								Object user_state) {
							
							String value=(String) res;
							
							if(value!=null){
								ContacsActivity.this.b.set_phone(value);
								ContacsActivity.this.b.persist(false,false);
								set_ui_from_business();
								}
							}
						});
					}
				});
				
				return b;
			}

		private Button construct_map_button(){
			Button b=new Button(this);
			b.setBackgroundColor(cf.get_next_color());
			b.setText("Map");
			b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BusinessAndMeActivity.F_SIZE);
			b.setTextColor(cf.get_button_text_color());
			
			b.setLayoutParams(lp);
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Business biz= BusinessAndMeActivity.get_current_business();
					float lat=biz.get_lat();
					float lon=biz.get_lon();
					
					// The float coordinates are appended in Java's default string form, so 45.5
					// and 9.2 give q=45.5,9.2; the view intent opens whatever app handles that
					// URL.
					Intent intent = new Intent(Intent.ACTION_VIEW, 
							Uri.parse("http://maps.google.com/maps?q="+lat+","+lon )); 
					startActivity(intent);
					}
				});
			
			return b;
			}
		
		
		/**
		 * Shows a modal text prompt pre-filled with initial_text. The callback fires only on OK,
		 * with the typed text and a null user_state, and Cancel calls nothing.
		 */
		private void show_get_string_dialog(String initial_text,String message,String title,final ICallback on_click_listener){
		    AlertDialog.Builder alert = new AlertDialog.Builder(this);
		    alert.setTitle(title);
		    alert.setMessage(message);
		
		    // Set an EditText view to get user input 
		    final EditText input = new EditText(this);
		    input.setText(initial_text);
		    alert.setView(input);
		
		    alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	String value = input.getText().toString();
		    	on_click_listener.async_operation_completed(value, null);
		      	}
		    });
		
			alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Canceled.
					}
				});
		
			alert.show();
		    // Focus is requested after show() so the cursor starts in the text field.
		    input.requestFocus();
			}
		
	}
