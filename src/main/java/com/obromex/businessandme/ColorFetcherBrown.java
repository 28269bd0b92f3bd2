/*
 * Red-black variant whose buttons all use one dark brown and whose header is orange; its other
 * colors come from ColorFetcherRedBlack.
 */
package com.obromex.businessandme;

import android.graphics.Color;

public class ColorFetcherBrown extends ColorFetcherRedBlack {
	private int _orange_color(){
		return Color.argb(255, 196,85,0);
		}
	
	private int warm_brown_color(){
		return Color.argb(255, 134,85,68);
		}
	
	private int brown_color(){
		return Color.argb(255, 71,39,26);
		}
	@Override
	public int get_next_color(){
		return brown_color();
		}
	
	@Override
	public int get_top_color(){
		return _orange_color();
		}
	}
