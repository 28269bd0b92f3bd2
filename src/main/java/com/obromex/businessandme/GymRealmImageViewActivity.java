/*
 * Shows one bitmap full screen, fitted to the view. The caller puts the image in a static slot
 * before starting the activity. onCreate and each configuration change put it on the image view,
 * and onDestroy empties the slot.
 */
package com.obromex.businessandme;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

public class GymRealmImageViewActivity extends Activity 
//==============================================================
{
	private Business business;
	private Configuration newConfig;	
	private static Bitmap _image_to_view;
	/**
	 * Lock shared by every write to the static image slot.
	 */
	private static Object padlock = new Object();
	
	public static void set_image_to_view(Bitmap image)
	//----------------------------------------------------------------------
	{
		synchronized(padlock)
		{	_image_to_view = image;	}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	//----------------------------------------------------------------------
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gym_realm_image_view);
        reset_image();
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig )
	//----------------------------------------------------------------------
	{
		super.onConfigurationChanged(newConfig);
		this.newConfig = newConfig;
		reset_image();
	}
	
	private void reset_image()
	//----------------------------------------------------------------------
	{
		APIGateway.log_i("Resetting image");
		// With an empty slot, the image view keeps its layout default.
		if (_image_to_view != null)
		{

			ImageView iv = (ImageView)findViewById(R.id.image_box);
			iv.setImageBitmap(_image_to_view);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
	}
	
	@Override
	protected void onDestroy()
	//----------------------------------------------------------------------
	{
		super.onDestroy();
		// Emptying the slot drops the bitmap reference once the viewer closes.
		set_image_to_view(null);
	}
}
