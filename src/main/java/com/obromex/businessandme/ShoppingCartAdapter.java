/*
 * Builds the rows of a shopping cart list for the current business: a title row, one editable row
 * per cart entry, a running total row and a checkout button row. The adapter reads the current
 * business, its cart and its color fetcher once at construction. A quantity spinner writes the new
 * count into its cart item and then rewrites both that line's price and the total row, which is
 * kept from the last time getView built it. Removing an item either finishes the hosting activity,
 * when the cart is then empty, or asks the list to redraw.
 */
package com.obromex.businessandme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class ShoppingCartAdapter extends BaseAdapter {

	Context context;
	Business business;
	ArrayList<ShoppingBasketItem> shopping_cart;
	ColorFetcher cf;
	/**
	 * Last total row built by getView. Quantity listeners write into it. It stays null until that
	 * row has been laid out, and set_total_text then does nothing.
	 */
	TextView total_row;
	
	
	/**
	 * Business, cart and colors are captured here once, so a later change of the current business
	 * is not seen by this adapter.
	 */
	public ShoppingCartAdapter(Context context) {
		this.context = context;
		
		this.business = BusinessAndMeActivity.get_current_business();
		this.shopping_cart = business.get_shopping_cart();
		this.cf = ColorFetcherFactory.get_color_fetcher(business.get_color_scheme());
	}

	
	private LayoutInflater get_inflater() {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater;
	}
	
	// Title row, one row per cart item, the total row and the order button row
	@Override
	public int getCount() {
		// For a cart of 2 items this gives 5 positions: 0 title, 1 and 2 items, 3 total, 4 order
		// button. An empty cart still yields 3 rows.
		return this.shopping_cart.size() + 3;
	}

	@Override
	public Object getItem(int position) {
		// Position 0 maps to the business and positions 1..size map to cart entries shifted down
		// by one. The total and order rows have no backing object and return null.
		if (position == 0) {
			return this.business;
		}
		else if (position <= this.shopping_cart.size()) {
			return this.shopping_cart.get(position - 1);
		}
		else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they shift when an item is removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never reused. Each call builds a fresh view, so the four row kinds never
		// get recycled into one another.
		View view = null;
		
		if (position == 0)
			view = this.get_title_view();
		else if(position <= this.shopping_cart.size()) {
			view = this.get_shopping_cart_item_line(position, parent);
		}
		else if (position == this.shopping_cart.size() +1) {
			total_row = this.get_total_row();
			view = total_row;
		}
		else {
			// Only position size+2 is left, the order button.
			view = this.get_send_order_row();
		}
		
		return view;
	}
	
	private View get_title_view() {
		TextView tv = new TextView(this.context);
		
		tv.setText(business.get_shopping_module().get_add_to_cart_label());
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(cf.get_button_text_color());
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, BusinessAndMeActivity.F_SIZE);		
		tv.setBackgroundColor(cf.get_top_color());
		
		return tv;
	}

	private View get_shopping_cart_item_line(int position, ViewGroup container) {
		ShoppingBasketItem item = this.shopping_cart.get(position - 1);
		final BusinessDetails product = item.get_product();
		final ArrayList<String> count_items = new ArrayList<String>();
		
		LayoutInflater inflater =  this.get_inflater();
		ViewGroup root_view = (ViewGroup)inflater.inflate(R.layout.shopping_cart_item, container, false);
		
		ImageView iv = (ImageView)root_view.findViewById(R.id.product_image);
		// The image is a square a third of the display width, for example 360 by 360 on a 1080
		// wide display.
		int w = VisualEffectsService.get_display_width() / 3;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, w);
		iv.setLayoutParams(params);
		
		// The photo is decoded before recycle_photo is called on the product, and the decoded
		// bitmap is what the row shows.
		Bitmap b = product.decode_photo();
		product.recycle_photo();
		if (b != null)
			iv.setImageBitmap(b);
		
		TextView product_name_label = (TextView)root_view.findViewById(R.id.product_description_label);
		product_name_label.setText(product.get_name());
		
		TextView single_price_label = (TextView)root_view.findViewById(R.id.single_price_label);
		// Unit price with two decimals followed by " X ", for example 4.5 becomes "4.50 X " where
		// the default locale uses a dot.
		single_price_label.setText(String.format("%.2f X ", product.get_price()));
		
		TextView full_price_label = (TextView)root_view.findViewById(R.id.full_price_label);
		this.set_full_price_text(full_price_label, " = %.2f", product.get_price() * item.get_count());
		
		// Spinner offers counts 1 to 10 as strings, so list index i holds count i+1.
		for(int i = 1; i <= 10; i++) {
			count_items.add(Integer.toString(i));
		}
		
		Spinner s = (Spinner)root_view.findViewById(R.id.quantity_spinner);
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this.context, R.layout.spinner_row, count_items);
		s.setAdapter(arrayAdapter);
		// Index count-1 selects the entry showing the item's count, for example count 3 selects
		// index 2. The count must lie in 1..10 for that index to exist.
		s.setSelection(item.get_count() -1);
		
		s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
					int position, long id) {
				
				String sel = count_items.get(position);
				int count = Integer.parseInt(sel);
				double price = product.get_price();
				double full_price = count * price;
				
				// The count is stored before the total is recomputed, because get_total reads
				// every item's count from the cart.
				item.set_count(count);
				
				set_total_text(total_row, "Total: %.2f");
				set_full_price_text(full_price_label, " = %.2f", full_price);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
				
			}			
		});
		
		
		Button delete_button = (Button)root_view.findViewById(R.id.remove_button);
		delete_button.setBackgroundColor(cf.get_next_color());
		delete_button.setTextColor(cf.get_button_text_color());
		delete_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Removal goes through the business, and the adapter then checks its own cart
				// list. The context must be an Activity because of the cast.
				business.remove_from_shopping_cart(item);
				if (shopping_cart.size() == 0)
					((Activity)context).finish();
				else
					notifyDataSetChanged();				
			}
			
		});
		
		
		
		
		return root_view;
	}
	
	private TextView get_total_row() {
		TextView tv = new TextView(this.context);		
		this.set_total_text(tv, "Total: %.2f");
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(cf.get_button_text_color());
		tv.setBackgroundColor(cf.get_top_color());
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, BusinessAndMeActivity.F_SIZE);

		return tv;
	}
	
	private void set_full_price_text(TextView tv, String format, double price) {
		if (tv != null)
			tv.setText(String.format(format, price));
	}
	
	private void set_total_text(TextView tv, String format) {
		if (tv != null) {
			double total = this.get_total();
			tv.setText(String.format(format, total));
		}
	}
	
	/**
	 * Sums price times count over the cart, for example 2 × 4.50 plus 1 × 3.00 gives 12.00. An
	 * empty cart gives 0.
	 */
	private double  get_total() {
		double result = 0;
		for(ShoppingBasketItem item : this.shopping_cart) {
			BusinessDetails product = item.get_product();
			result += (product.get_price() * item.get_count()) ;
		}
		
		return result;
	}
	
	private View get_continue_shopping_row() {
		Button button = new Button(this.context);
		
		button.setText("Continue Shopping");
		button.setGravity(Gravity.CENTER);
		button.setTextColor(cf.get_button_text_color());
		button.setBackgroundColor(cf.get_top_color());
		button.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				((Activity)context).finish();
			}});		
		
		return button;
	}

	private View get_send_order_row() {
		Button button = new Button(this.context);
		
		button.setText(business.get_checkout_page().get_action_label());
		button.setGravity(Gravity.CENTER);
		button.setTextColor(cf.get_button_text_color());
		button.setBackgroundColor(cf.get_next_color());
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, BusinessAndMeActivity.F_SIZE);
		
		button.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				BusinessDetails checkout_page = business.get_checkout_page();
				Intent intent = new Intent(context, ShowDetailsActivity.class);
				// The checkout page is opened in ShowDetailsActivity with its technical id and
				// IS_CHECKOUT set to the string "true", using request code 0.
				intent.putExtra(ShowBusinessActivity.ID_TECHNICAL, checkout_page.get_id_technical());
				intent.putExtra(ShowBusinessActivity.IS_CHECKOUT, "true");
				((Activity)context).startActivityForResult(intent, 0);
			}
		});		
		
		return button;
	}
}
