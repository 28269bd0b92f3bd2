/*
 * Red-black variant with an orange header and every button in one dark blue.
 */
package com.obromex.businessandme;

import android.graphics.Color;

public class ColorFetcherOrangeBlack extends ColorFetcherRedBlack {

	@Override
	public int get_next_color(){
		return Color.argb(255,0,75,128);
		}
	
	@Override
	public int get_top_color(){
		return Color.argb(255, 255,153,51);
		}
	
	
}
