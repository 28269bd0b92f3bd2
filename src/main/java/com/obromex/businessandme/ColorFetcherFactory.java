/*
 * Turns a scheme name, given directly or read from a Business, into the matching ColorFetcher
 * subclass. Matching is exact and case-sensitive, and null, blank and unrecognised names,
 * including "Default", get the base ColorFetcher. Each call returns a new instance, so each caller
 * gets its own color cycle state.
 */
package com.obromex.businessandme;

public class ColorFetcherFactory {
	public static final String COL_SCHEME_BLUE = "Blue";
	public static final String COL_SCHEME_ORANGE = "Orange";
	public static final String COL_SCHEME_RED = "Red";
	public static final String COL_SCHEME_PURPLE = "Purple";
	public static final String COL_SCHEME_PINK = "Pink";
	public static final String COL_SCHEME_BROWN = "Brown";
	public static final String COL_SCHEME_DEFAULT = "Default";

	public static ColorFetcher get_color_fetcher(Business business){
		return get_color_fetcher(business.get_color_scheme());
		}
	
	public static ColorFetcher get_color_fetcher(String color_scheme){
		// trim() makes a name made only of spaces count as blank.
		if(color_scheme==null || color_scheme.trim().length()==0){
			return new ColorFetcher();
			}
		if (color_scheme.equals(COL_SCHEME_BLUE))
			return new ColorFetcherBlueOrange();
		else	
		if (color_scheme.equals(COL_SCHEME_ORANGE))
			return new ColorFetcherOrangeBlack();
		else	
		if (color_scheme.equals(COL_SCHEME_RED))
			return new ColorFetcherRedBlack();	
		else
		if (color_scheme.equals(COL_SCHEME_PURPLE))
			return new ColorFetcherPurple();
		else if(color_scheme.equals(COL_SCHEME_PINK))
			return new ColorFetcherPink();
		else if(color_scheme.equals(COL_SCHEME_BROWN))
			return new ColorFetcherBrown();
		
		return new ColorFetcher();
		}
	
	
	}
