/*
 * Share screen for the current business. It shows the name in the scheme's top colors, the QR code
 * or photo, and a link button that opens the share link in a browser. The send button writes the
 * image to a PNG on external storage and opens a chooser with a send intent; the intent carries
 * the business name as subject, the image as attachment and a text with the link. Foursquare
 * businesses use a Foursquare share URL, and others use the app's own URL with the business id.
 */
package com.obromex.businessandme;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ShareActivity extends Activity {
	
	ColorFetcher cf;
	
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
       
        setContentView(R.layout.share);
        
        final Business b = BusinessAndMeActivity.get_current_business();
        
        // Without a current business the screen closes before any view is filled.
        if (b == null)
        	finish();
        else
        {
	        cf = ColorFetcherFactory.get_color_fetcher(b.get_color_scheme());
	        
	        TextView business_name_label = (TextView) findViewById(R.id.business_name_label);
	        business_name_label.setText(b.get_name());
	        
	        // One color is taken from the fetcher and used for both buttons.
	        int bg = cf.get_next_color();
	        
	        business_name_label.setBackgroundColor(cf.get_top_color());
	        business_name_label.setTextColor(cf.get_top_text_color());
	        
	        ImageView qr_code_img = (ImageView) findViewById(R.id.qr_code_image);
	        // Null when the business has neither a QR code nor a photo, in which case the image
	        // view is left without an image.
	        final Bitmap qr_code = get_business_share_img(b);
	        
	        qr_code_img.setImageBitmap(qr_code);
	        
	        Button link_button = (Button) findViewById(R.id.link_button);
	        
	        // final so the click listeners can capture it.
	        final String link;
	        
	        if (b.is_foursquare())
	        	link = FoursquareAPIGateway.get_share_url(b);
	        else
	        	link = String.format("http://app.example/url/b/%s", b.get_id_technical());
	        
	        link_button.setBackgroundColor(bg);
	        link_button.setTextColor(cf.get_button_text_color());
	        link_button.setText(link);
	        
	        link_button.setOnClickListener(new View.OnClickListener()
	        {
				@Override
				public void onClick(View v)
				{
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
					startActivity(browserIntent); 
				}			
	        });   
	        
	        Button send_button = (Button) findViewById(R.id.send_button);
	        send_button.setBackgroundColor(bg);
	        send_button.setTextColor(cf.get_button_text_color());
	        
	        send_button.setOnClickListener(new View.OnClickListener()
	        {
				@Override
				public void onClick(View v) 
				{
					final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		    	    intent.setType("text/plain");
		    	    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, b.get_name());
		    	    
		    	    OutputStream fOut = null;
		    	    String path = Environment.getExternalStorageDirectory().toString();
		    	    // Each send overwrites the same file in the external storage root.
		    	    File file = new File(path, "qr_cc.png");	    	    

		    	    try {
		    	        fOut = new FileOutputStream(file);
		    	    } catch (FileNotFoundException e) {
		    	        e.printStackTrace();
		    	    }
		    	    
		    	    // With no image the file is still created, left empty, and attached. A file that
		    	    // can't be opened is not attached; the text is sent alone.
		    	    if (qr_code != null && fOut != null)
		    	    	qr_code.compress(Bitmap.CompressFormat.PNG, 100, fOut);

		    	    // Flushes and closes the stream before attaching, so the PNG is complete on
		    	    // disk.
		    	    if (fOut != null) {
		    	        try {
		    	            fOut.flush();
		    	        } catch (IOException e) {
		    	            e.printStackTrace();
		    	        } finally {
		    	            try {
		    	                fOut.close();
		    	            } catch (IOException e) {
		    	                e.printStackTrace();
		    	            }
		    	        }
		    	        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		    	    }
		    	    
		    	   
		    	    
		    	    String sent_with_qlibri = getResources().getString(R.string.sent_with_qlibri);
		    	    
		    	    // For example, a business named Cafe gives the string resource, a blank line,
		    	    // then "Cafe: " followed by the link.
		    	    intent.putExtra(android.content.Intent.EXTRA_TEXT,
		    	    		String.format(
		    	    				"%s\n\n%s: %s", sent_with_qlibri, b.get_name(), link
			    	    ));
		    	    
		    	    ShareActivity.this.startActivity(Intent.createChooser(intent, "Send Email"));
				}
	        	
	        	
	        });
	                       
        }
    }
    
    /**
     * Prefers the decoded QR code and falls back to the decoded photo.
     */
    private Bitmap get_business_share_img(Business b)
    {
    	Bitmap qr_code = b.decode_qr_code();
    	
    	if (qr_code == null)
    		qr_code = b.decode_photo();
    	
    	return qr_code;
    }

}
