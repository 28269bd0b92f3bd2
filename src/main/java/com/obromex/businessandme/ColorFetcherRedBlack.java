/*
 * Red header over white content with black text; get_next_color ignores the inherited list and
 * pointer and always returns black.
 */
package com.obromex.businessandme;

import android.graphics.Color;

public class ColorFetcherRedBlack extends ColorFetcherBlueOrange {

	@Override
	public int get_next_color(){
		return Color.BLACK;
		}
	
	@Override
	public int get_top_color(){
		return Color.RED;
		}
	
	@Override
	public int get_content_text_color(){
		return Color.BLACK;
		}
	
	@Override
	public int get_content_color(){
		return Color.WHITE;
		}
	
	
}
