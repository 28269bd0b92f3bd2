/*
 * Serializes a placed order into a JSON string: the business id, the ordered detail's type, id and
 * name, the order-level custom fields, and one entry per basket item with its count, product id,
 * product name and its own custom fields. Both kinds of field list become arrays of Key/Value
 * objects. get_json reads the four fields set by the constructor and builds the whole object again
 * on each call.
 */
package com.obromex.businessandme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Order
{
	public Business get_business()            { return business; }
	public BusinessDetails get_business_details()               { return order_page; }
	public ArrayList<ShoppingBasketItem> get_shopping_cart()    { return shopping_cart; }
	public HashMap<String, String> get_custom_fields() { return custom_fields; }
	
	private HashMap<String, String> custom_fields;
	private Business business;
	private BusinessDetails order_page;
	private ArrayList<ShoppingBasketItem> shopping_cart;
	
	public Order(
			Business business, 
			BusinessDetails order_page, 
			ArrayList<ShoppingBasketItem> shopping_cart,
			HashMap<String, String> custom_fields)
	{
		this.business = business;
		this.order_page = order_page;
		this.shopping_cart = shopping_cart;
		this.custom_fields = custom_fields;
	}
	
	/**
	 * Returns null when any JSON put fails, because the catch swallows the error and s keeps its
	 * initial value; otherwise it returns the compact string form.
	 */
	public String get_json()
	{
		String s = null;
		
		try
		{
			JSONObject order = new JSONObject();
			order.put("BusinessId", business.get_id_technical());		
			order.put("Type", order_page.get_type());
			order.put("DetailId", order_page.get_id_technical());
			order.put("DetailName", order_page.get_name());
			
			
			// The array is attached before it is filled, and later puts still show in the output
			// because the object holds this same array. With null custom_fields it stays an empty
			// array rather than being left out.
			JSONArray custom_fields_array = new JSONArray();
			order.put("FormFieldsInfoList", custom_fields_array);
			
			if (custom_fields != null)
			{
				// Entries come out in HashMap iteration order, so the Key/Value order in the array
				// need not match the order the fields were added.
				for (Map.Entry<String, String> entry: custom_fields.entrySet())
				{
					
					String key = entry.getKey();
					Object value = entry.getValue();
					
					JSONObject cf_json = new JSONObject();				
					cf_json.put("Key", key);
					cf_json.put("Value", value);
					custom_fields_array.put(cf_json);
				}
			}
				
				
			JSONArray products_array = new JSONArray();
			order.put("OrderItems", products_array);			
			
			// A null cart yields an empty OrderItems array; otherwise items are written in list
			// order.
			if (shopping_cart != null)
				for (int i=0; i< shopping_cart.size(); i++)
				{					
					ShoppingBasketItem cart_item = shopping_cart.get(i);
					
					JSONObject ci_json = new JSONObject();
					ci_json.put("Count", cart_item.get_count());
					ci_json.put("DetailId", cart_item.get_product().get_id_technical());
					ci_json.put("DetailName", cart_item.get_product().get_name());
														
					JSONArray cf_json = new JSONArray();
					ci_json.put("FormFieldsInfoList", cf_json);
					
					// Per-item fields use the same Key/Value shape as the order-level ones, and a
					// null map leaves an empty array.
					if (cart_item.get_custom_fields() != null)
					{						
						HashMap<String, String> cf = cart_item.get_custom_fields();
						
						for (Map.Entry<String, String> entry: cf.entrySet())
						{
							
							String key = entry.getKey();
							Object value = entry.getValue();
							
							JSONObject cf_entry_json = new JSONObject();				
							cf_entry_json.put("Key", key);
							cf_entry_json.put("Value", value);
							cf_json.put(cf_entry_json);
						}
					}
					
					products_array.put(ci_json);
				}
				
			
			s = order.toString();
		} catch (JSONException e) { }
		
		return s;
	}
}
