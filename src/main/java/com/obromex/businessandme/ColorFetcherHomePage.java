/*
 * Red-black scheme with a gray header and gray content, whose get_next_color returns the same red
 * tone on every call.
 */
package com.obromex.businessandme;

import android.graphics.Color;

public class ColorFetcherHomePage extends ColorFetcherRedBlack {
	int counter=1;

	@Override
	public int get_top_color(){
		return  Color.GRAY;
		}
	
	@Override
	public int get_next_color(){
		return Color.argb(255, 214,78,77);
		}
	
	@Override
	public int get_content_text_color(){
		return Color.BLACK;
		}
	
	@Override
	public int get_content_color(){
		return Color.GRAY;
		}
	
	
	}
