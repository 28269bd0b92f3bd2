/*
 * Opens one page of the current business as a list, found by id or taken as the checkout page.
 */
package com.obromex.businessandme;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

/**
 * Shows one page of the current business through a BusinessDetailsAdapter: its header, children,
 * custom fields and action row. The page is named by the ID_TECHNICAL extra; with IS_CHECKOUT
 * "true" it is the business's checkout page.
 */
public class ShowDetailsActivity extends Activity {
	private ProgressDialog dialog;

	public static void show_details(Activity parent_activity, BusinessDetails details) {
		Intent intent = new Intent(parent_activity, ShowDetailsActivity.class);
		intent.putExtra(ShowBusinessActivity.ID_TECHNICAL, details.get_id_technical());
		// Uses request code 0 and never sets IS_CHECKOUT, so pages opened this way are looked up
		// by id.
		parent_activity.startActivityForResult(intent, 0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);

		Business b = BusinessAndMeActivity.get_current_business();
		BusinessDetails details = null;
		if (b != null) {
			Intent intent = getIntent();
			if ("true".equals(intent.getStringExtra(ShowBusinessActivity.IS_CHECKOUT)))
				details = b.get_checkout_page();
			else {
				String id = intent.getStringExtra(ShowBusinessActivity.ID_TECHNICAL);
				// The page tree already built in memory is searched first. The stored page is read
				// only when the id is not found there.
				details = BusinessDetails.get_loaded_business_details(id, b.get_details());
				if (details == null)
					details = BusinessDetails.get_existing_business_details(id, true);
			}
		}
		// Without a business or page the screen closes and nothing is set up.
		if (details == null) {
			finish();
			return;
		}
		setTitle(details.get_name());
		ListView list_view = (ListView) findViewById(R.id.list_view);
		list_view.setAdapter(new BusinessDetailsAdapter(details, this, null));
	}

	public void show_wait_dialog() {
		// Dismissing first keeps at most one dialog on screen, and the dialog field always refers
		// to that one.
		dismiss_wait_dialog();
		dialog = ProgressDialog.show(this, "", getResources().getString(R.string.please_wait), true);
	}

	public void dismiss_wait_dialog() {
		if (dialog != null) {
			try {
				// dismiss can throw when the window is already gone. The error is logged and the
				// reference is still cleared.
				dialog.dismiss();
			}
			catch (Exception e) {
				Log.e(BusinessAndMeActivity.APP_NAME, e.toString());
			}
			dialog = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen closes any wait dialog so it does not outlive the window.
		dismiss_wait_dialog();
	}
}
