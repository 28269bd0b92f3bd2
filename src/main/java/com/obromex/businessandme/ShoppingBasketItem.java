/*
 * Holds one basket line, with its ids, product detail, count and custom fields; Order.get_json
 * reads it to build each order item.
 */
package com.obromex.businessandme;

import java.util.HashMap;

public class ShoppingBasketItem
{
	public String get_id_technical() { return _id_technical; }
	public String get_business_id()  { return _business_id; }
	public String get_product_id()   { return _product_id; }
	public BusinessDetails get_product() { return _product; }
	public int    get_count()        { return _count; }
	public HashMap<String, String> get_custom_fields() { return custom_fields; }
	
	
	public void set_id_technical(String value) { _id_technical = value; }
	public void set_business_id(String value)  { _business_id = value; }
	public void set_product_id(String value)   { _product_id = value; }
	/**
	 * Keeps _product_id in step with the product; null clears the product but leaves the old id.
	 */
	public void set_product(BusinessDetails value) 
	{ 
		_product = value;
		
		if (_product != null)
			_product_id = _product.get_id_technical();
	}
	
	public void set_count(int value)
	{
		_count = value;
	}
	
	public void set_custom_fields(HashMap<String, String> value)
	{
		custom_fields = value;
	}
	
	private String _id_technical;
	private String _business_id;
	private String _product_id;
	private BusinessDetails _product;
	private int _count;
	/**
	 * Starts empty, but set_custom_fields can store null, which get_json writes as an empty list.
	 */
	private HashMap<String, String> custom_fields = new HashMap<String, String>();	
}
