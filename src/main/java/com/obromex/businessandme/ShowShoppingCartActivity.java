/*
 * Shows the current business's shopping cart as a list filled by ShoppingCartAdapter, and passes
 * RESULT_OK back to its own caller when a screen it started returns RESULT_OK.
 */
package com.obromex.businessandme;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

/**
 * The cart of the current business, through a ShoppingCartAdapter. A finished checkout (the
 * checkout page answers RESULT_OK) closes it.
 */
public class ShowShoppingCartActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);

		Business b = BusinessAndMeActivity.get_current_business();
		// With no current business or no cart there is nothing to list, so the screen closes
		// before any adapter is made.
		if (b == null || b.get_shopping_cart() == null) {
			finish();
			return;
		}
		setTitle(b.get_name());
		ListView list_view = (ListView) findViewById(R.id.list_view);
		list_view.setAdapter(new ShoppingCartAdapter(this));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other result codes leave the cart open.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
