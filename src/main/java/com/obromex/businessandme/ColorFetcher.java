/*
 * Supplies the base palette for the screens: fixed colors for the header, the content area, text
 * and buttons, plus get_next_color, which hands out a repeating sequence of fill colors for
 * successive buttons. current_color_pointer is the only state, and reset() puts the sequence back
 * at its start.
 */
package com.obromex.businessandme;

import android.graphics.Color;

public class ColorFetcher {
	protected int current_color_pointer;
	
	public int light_blue_color(){
		return Color.argb(255,0,194,200);
		}
	
	public int green_color(){
		return Color.argb(255,0,212,143);
		}
	
	public int dark_green_color(){
		return Color.argb(255,0,137,137);
		}

	public int orange_color(){
		return Color.argb(255,243,195,0);
		}
	
	public int dark_orange_color(){
		return Color.argb(255,222,110,0);
		}
	
	/**
	 * Returns the color at the pointer, then advances the pointer and wraps it at 4, so successive
	 * calls give light blue, dark green, green, orange, then light blue again.
	 */
	public int get_next_color(){
		int result;
		if (current_color_pointer==0)
			result=light_blue_color();
		else
		if (current_color_pointer==1)
			result=dark_green_color();
		else
		if (current_color_pointer==2)
			result=green_color();
		else
		if (current_color_pointer==3)
			result=orange_color();
		else
			result=dark_orange_color();	
		current_color_pointer++;
		if (current_color_pointer>=4)
			current_color_pointer=0;
		return result;
		}
	
	public void reset(){
		current_color_pointer=0;
		}
	
	public int get_top_color(){
		return Color.argb(255, 0,78,101);
		}
	
	public int get_content_color(){
		return Color.argb(255, 164,199,224);
		}
	
	public int get_top_text_color(){
		return Color.WHITE;
		}
	
	public int get_content_text_color(){
		return Color.BLACK;
		}
	
	public int get_button_text_color(){
		return Color.WHITE;
		}
	
	}
