/*
 * Sign-up screen. A button press validates all four fields, then runs BetterCreateAccountTask with
 * trimmed username and email and the password exactly as typed, under a progress dialog. The
 * task's result string or failure goes to createUserCreatedDialog, where only "OK" means success;
 * its button then logs in, asking first when another account was used before. Back returns to
 * MainActivity instead of the previous screen.
 */
package com.elnebex.android.client.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elnebex.android.client.R;
import com.elnebex.android.client.communicate.httptask.BetterCreateAccountTask;
import com.elnebex.android.client.exception.HttpNetworkException;
import com.elnebex.android.client.exception.JottaStatusTypes;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.main.MainActivity;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.utility.Analytics;
import com.elnebex.android.client.utility.JottaProgressDialog;
import com.elnebex.android.client.utility.LoginManager;
import com.elnebex.android.client.utility.StringUtil;
import com.elnebex.android.client.utility.Utility;
import com.elnebex.android.client.utility.validators.EmailValidator;
import com.elnebex.android.client.utility.validators.PasswordValidator;
import com.elnebex.android.client.utility.validators.UsernameValidator;

public class CreateAccountActivity extends Activity {

	private EditText usernameEditText;
	private EditText emailEditText;
	private EditText passwordEditText;
	private EditText passwordConfirmEditText;

	/**
	 * Nothing is sent unless validation passes; validateFields shows its own error dialog on
	 * failure.
	 */
	private final View.OnClickListener createUserButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (validateFields()) {
				new BetterCreateAccountTask(usernameEditText.getText().toString().trim(), emailEditText.getText().toString().trim(), passwordEditText.getText().toString()) {

					@Override
					protected void onPreExecute() {
						JottaProgressDialog.show(CreateAccountActivity.this);
					}

					@Override
					public void onResultReady(String result) {
						JottaProgressDialog.dismissDialog();
						createUserCreatedDialog(result);
					}

					@Override
					public void onFail(Exception e) {
						JottaLog.ex(e);
						JottaProgressDialog.dismissDialog();
						// An HTTP conflict status means the username or email is taken; any other
						// exception, network or not, gets the generic support message.
						if (e instanceof HttpNetworkException
								&& ((HttpNetworkException) e).errorStatusCode == JottaStatusTypes.CONFLICT.getStatusCode()) {
							createUserCreatedDialog("Could not create new account, username or email is unavailable! Try another email and/or username.");
						} else {
							createUserCreatedDialog("An error occurred during account creation, please goto http://www.cloudstorage.example/support");
						}
					}
				}.execute();
			}
		}
	};

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, MainActivity.class);
		// CLEAR_TOP removes activities stacked above an existing MainActivity, and finish closes
		// this one, so back cannot return to the form.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_account);

		usernameEditText = (EditText) findViewById(R.id.create_user_username);
		emailEditText = (EditText) findViewById(R.id.create_user_email);
		passwordEditText = (EditText) findViewById(R.id.create_user_pass);
		passwordConfirmEditText = (EditText) findViewById(R.id.create_user_pass2);

		Button createAccountButton = (Button) findViewById(R.id.create_user_button);
		createAccountButton.setOnClickListener(createUserButtonListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Analytics.registerScreenView(R.string.analytics_screen_signup);
	}

	/**
	 * Every check runs even after one fails, so the dialog lists all problems. Each message is
	 * prefixed with a newline: a bad email plus mismatched passwords gives "\n<invalid
	 * email>\n<passwords differ>".
	 */
	private boolean validateFields() {
		boolean isValid = true;
		String errorMsg = "";
		final EmailValidator emailValidator = new EmailValidator();
		final UsernameValidator usernameValidator = new UsernameValidator();
		final PasswordValidator passwordValidator = new PasswordValidator();

		if (!usernameValidator.validate(usernameEditText.getText().toString().trim())) {
			isValid = false;
			errorMsg += "\n" + StringUtil.getString(R.string.invalid_username);
		}
		if (!emailValidator.validate(emailEditText.getText().toString().trim())) {
			isValid = false;
			errorMsg += "\n" + StringUtil.getString(R.string.invalid_email);
		}
		// The password is trimmed here only for the rule check; the mismatch check below and the
		// request use the untrimmed text.
		if (!passwordValidator.validate(passwordEditText.getText().toString().trim())) {
			isValid = false;
			errorMsg += "\n" + StringUtil.getString(R.string.invalid_password);
		}
		// Raw comparison: "abc " and "abc" count as different.
		if (!passwordEditText.getText().toString().equals(passwordConfirmEditText.getText().toString())) {
			isValid = false;
			errorMsg += "\n" + StringUtil.getString(R.string.invalid_password_not_same);
		}
		if (!isValid) {
			// Unlike the result dialog, this one can be closed with back, leaving the form to
			// edit.
			final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(StringUtil.getString(R.string.invalid_user_creation));
			alertDialog.setMessage(errorMsg);
			alertDialog.setCancelable(true);
			alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Utility.dismissDialogSafe(alertDialog);
				}
			});
			Utility.showDialogSafe(alertDialog);
		}
		return isValid;
	}

	protected void createUserCreatedDialog(String value) {
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(StringUtil.getString(R.string.app_name));
		alertDialog.setCancelable(false); // This blocks the 'BACK' button
		// Only the exact string "OK" counts as success; any other result or failure text is shown
		// as the message.
		if (value.equals("OK")) {
			alertDialog.setMessage(StringUtil.getString(R.string.user_created));
			alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Reads the fields again when the button is pressed, so the login uses what
					// the form holds at that moment.
					String username = usernameEditText.getText().toString().trim();
					String password = passwordEditText.getText().toString();
					Utility.dismissDialogSafe(alertDialog);
					String previousUsername = SettingManager.getInstance().getPreviousUsername();
					// A stored previous username that differs from the new one goes through
					// newUserAlertDialog first; an empty one or the same name logs in directly.
					if(!Utility.isEmptyString(previousUsername) && !previousUsername.equals(username)){
						LoginManager.newUserAlertDialog(CreateAccountActivity.this, previousUsername, username, password, false, null, null);
					} else {
						LoginManager.progress(CreateAccountActivity.this, username, password, null);
					}
				}
			});
		} else {
			alertDialog.setMessage(value);
			alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Utility.dismissDialogSafe(alertDialog);
				}
			});
		}
		Utility.showDialogSafe(alertDialog);
	}
}
