/*
 * Red-black variant with a purple header; its buttons stay black on every call.
 */
package com.obromex.businessandme;

import android.graphics.Color;

public class ColorFetcherPurple extends ColorFetcherRedBlack {
	
	@Override
	public int get_next_color(){
		return Color.BLACK;
		}
	
	@Override
	public int get_top_color(){
		return Color.argb(255, 135,51,157);
		}

}
