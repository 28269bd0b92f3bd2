/*
 * Keeps the two-entry cycling of ColorFetcherBlueOrange but fills the list with two pink tones, so
 * successive buttons alternate between them, under a magenta header with purple content text.
 */
package com.obromex.businessandme;

import android.graphics.Color;

public class ColorFetcherPink extends ColorFetcherBlueOrange {

	@Override
	protected void ensure_color_array(){
		if (color_array==null ||
			color_array.size()==0){
			color_array.add(color_1());
			color_array.add(color_2());
			}
		}
	@Override
	public int color_1(){
		return Color.argb(255, 226,103,149);
		}	
	
	public int color_2(){
		return Color.argb(255, 252,121,115);
		}
	
	@Override
	public int get_top_color(){
		return Color.argb(255, 240,57,199);
		}
	
	
	
	@Override
	public int get_content_text_color(){
		return Color.argb(255, 114,23,151);
		}
	
	}
