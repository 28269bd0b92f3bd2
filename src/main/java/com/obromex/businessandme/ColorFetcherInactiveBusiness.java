/*
 * Red-black scheme with a gray header and gray content, keeping the inherited black buttons and
 * text.
 */
package com.obromex.businessandme;

import android.graphics.Color;

public class ColorFetcherInactiveBusiness extends ColorFetcherRedBlack {
	@Override
	public int get_top_color(){
		return  Color.GRAY;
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
