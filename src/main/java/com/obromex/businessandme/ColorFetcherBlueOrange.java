/*
 * Palette with a white content area whose get_next_color cycles through a list of fill colors in
 * place of the base four. ensure_color_array fills the list on first use, subclasses can override
 * it, and the inherited current_color_pointer indexes into it.
 */
package com.obromex.businessandme;

import android.graphics.Color;

import java.util.ArrayList;

public class ColorFetcherBlueOrange extends ColorFetcher {
	protected ArrayList<Integer> color_array;

	public ColorFetcherBlueOrange(){
		super();
		color_array=new ArrayList<Integer>();
		}
	
	/**
	 * Fills the list only while it is empty, so the repeated calls from get_next_color add
	 * nothing.
	 */
	protected void ensure_color_array(){
		if (color_array==null ||
			color_array.size()==0){
			color_array.add(color_1());
			color_array.add(Color.argb(255,0,121,160));
			}
		}
	
	@Override
	public int get_top_color(){
		return Color.argb(255, 0,78,101);
		}
	
	@Override
	public int get_content_color(){
		return Color.WHITE;
		}
	
	public int get_content_color1(){
		return Color.argb(255, 233,116,0);
		}
	
	@Override
	public int get_top_text_color(){
		return Color.WHITE;
		}
	
	@Override
	public int get_content_text_color(){
		return Color.BLACK;
		}
	
	@Override
	public int get_button_text_color(){
		return Color.WHITE;
		}
	
	public int color_1(){
		return Color.argb(255, 223,116,0);
		}
	
	@Override
	public int get_next_color()
	{
		this.ensure_color_array();
		
		int result = 0;
		// With two entries, pointer 0 returns color_1 and moves to 1, and pointer 1 returns the
		// second entry and moves to 2, which wraps to 0; a pointer past the list yields 0.
		if (this.current_color_pointer < this.color_array.size()){
			result=this.color_array.get(this.current_color_pointer);	
		}
		
		this.current_color_pointer++;
		if (this.current_color_pointer>= this.color_array.size()){
			this.current_color_pointer=0;
		}
		
		return result;
	}
}
