/*
 * Shows a username and password form and logs in through a processor class chosen at run time from
 * the intent.
 */
package com.obromex.businessandme;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Logs a user in to the current business through the ILoginProcessor named by the extra
 * "login processor" (Class.toString(): "class " and the full name). Success answers RESULT_OK to the
 * caller; a failure shows the processor's message and keeps the form.
 */
public class LoginActivity extends Activity {
	public static final String LOGIN_PROCESSOR = "login processor";

	private ILoginProcessor login_processor;
	private ProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		try {
			// Example: "class p.Q" becomes "p.Q". A plain class name without the prefix passes
			// through unchanged.
			String class_name = getIntent().getStringExtra(LOGIN_PROCESSOR).replaceFirst("^class ", "");
			// The class needs a public no-argument constructor. A missing extra, an unknown class
			// or a wrong type all land in the catch and close the screen before any view is wired.
			login_processor = (ILoginProcessor) Class.forName(class_name).newInstance();
		}
		catch (Exception e) {
			APIGateway.log_i(String.format("No login processor: %s", e));
			finish();
			return;
		}

		Button login_button = (Button) findViewById(R.id.login_button);
		login_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
	}

	private void login() {
		// The username is trimmed; the password is kept exactly as typed.
		String username = ((EditText) findViewById(R.id.username_text)).getText().toString().trim();
		String password = ((EditText) findViewById(R.id.password_text)).getText().toString();
		// The dialog is shown before the call and dismissed only in the posted callback.
		dialog = ProgressDialog.show(this, "", getResources().getString(R.string.please_wait), true);
		login_processor.login_user(BusinessAndMeActivity.get_current_business(), username, password, new ICallback() {
			@Override
			public void async_operation_completed(final Object result, Object user_state) {
				// The processor may answer on any thread, so the dialog and the result are handled
				// on the main looper.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						dialog.dismiss();
						// Any non-null result means success. Null means failure and leaves the
						// form filled for another try.
						if (result != null) {
							setResult(RESULT_OK);
							finish();
						}
						else
							VisualEffectsService.show_toast_message(LoginActivity.this, login_processor.get_login_failed_message());
					}
				});
			}
		});
	}
}
