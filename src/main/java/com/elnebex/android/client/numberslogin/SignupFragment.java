/*
 * Lets a user whose phone number was verified create an account from a name, email and password,
 * then hands off to login. onCreateView binds the views and fills in the welcome text and the
 * terms link. signup checks the three fields locally, shows a progress dialog and posts them with
 * the stored verification id. Its callback then either moves on through LoginManager, offers login
 * when the email is taken, or closes the dialog, and every received reply is logged as a sign-up
 * event. The host must be a NumberLoginActivity, since the reply handler and the login-instead
 * dialog both cast the activity to it.
 */
package com.elnebex.android.client.numberslogin;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.SignUpEvent;
import com.elnebex.android.client.R;
import com.elnebex.android.client.backend.opin.Opin;
import com.elnebex.android.client.backend.opin.models.ErrorResponse;
import com.elnebex.android.client.backend.opin.models.FindResponse;
import com.elnebex.android.client.backend.opin.models.SignupResponse;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.utility.Analytics;
import com.elnebex.android.client.utility.LoginManager;
import com.elnebex.android.client.utility.StringUtil;
import com.elnebex.android.client.utility.Utility;
import com.elnebex.android.client.utility.validators.EmailValidator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Signup fragment to register users by their email and a name.
 */
public class SignupFragment extends Fragment {
    /**
     * The progress dialog of the current signup request; the callbacks read this field, and on
     * success it is passed to LoginManager rather than dismissed here.
     */
    private Dialog dialog;
    @BindView(R.id.signup_description) TextView signupDescription;
    @BindView(R.id.name) AppCompatEditText nameField;
    @BindView(R.id.email) AppCompatEditText emailField;
    @BindView(R.id.password) AppCompatEditText passwordField;

    @BindView(R.id.signup_button) AppCompatButton submitButton;
    @BindView(R.id.signup_terms) TextView signupTerms;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_signup, container, false);
        ButterKnife.bind(this, root);

        // The welcome text is derived from the pre-subscription value held by SettingManager.
        signupDescription.setText(FindResponse.getSignupWelcomeMessage(SettingManager.getInstance().getNumLoginPreSubscription()));

        // Focus goes to the name field, and if that works the soft keyboard is kept hidden when
        // the screen opens.
        if (nameField.requestFocus()) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        // The terms string holds HTML, parsed so its markup shows as styled text; tapping the view
        // calls showTerms.
        signupTerms.setText(Html.fromHtml(StringUtil.getString(R.string.phone_signup_terms)));
        return root;
    }

    /**
     * Validation stops at the first bad field, focusing it and setting an error on it, so only one
     * error shows at a time and no request is sent.
     */
    @OnClick(R.id.signup_button)
    public void signup() {
        String name = nameField.getText().toString().trim();
        if (StringUtil.isEmpty(name)) {
            nameField.requestFocus();
            nameField.setError(getString(R.string.phone_name_required));
            return;
        }
        final String email = emailField.getText().toString().trim();
        // Empty input is rejected before EmailValidator sees it.
        if (StringUtil.isEmpty(email) || !EmailValidator.validate(email)) {
            emailField.requestFocus();
            emailField.setError(getString(R.string.invalid_email));
            return;
        }

        final String password = passwordField.getText().toString().trim();
        // The password is trimmed before counting, so "  abc12  " counts five characters and is
        // rejected, while six or more pass.
        if (password.length() < 6) {
            passwordField.requestFocus();
            passwordField.setError(getString(R.string.invalid_password));
            return;
        }

        final FragmentActivity activity = getActivity();
        // The dialog is shown before the request so progress stays visible until a reply or a
        // failure closes it.
        dialog = Utility.getSignupProgressBar(activity);
        Utility.showDialogSafe(dialog);
        final String brand = getString(R.string.brand);
        final String verificationId = SettingManager.getInstance().getNumLoginVerificationId();
        // The call runs asynchronously and Retrofit delivers its callbacks on the main thread
        // after signup has returned, which is why the values used there are final.
        new Opin().phoneService().signup(verificationId, email, password, name, brand, false).enqueue(new Callback<SignupResponse>() {
            @Override
            public void onResponse(Call<SignupResponse> call, Response<SignupResponse> response) {
                int responseCode = response.code();
                Log.d("YO", "signup status code: " + responseCode);

                SignUpEvent event = new SignUpEvent()
                        .putMethod("Phone")
                        .putCustomAttribute("Status code", responseCode);

                // A conflict keeps the user here with an error on the email field and offers to
                // log in with that address. A 409 is not successful, so the checks below still
                // run, and any error body can add the server's message to the same event.
                if (responseCode == 409) { // 409 == CONFLICT
                    Utility.dismissDialogSafe(dialog);
                    emailField.requestFocus();
                    emailField.setError(getString(R.string.phone_email_in_use));

                    event.putSuccess(false).putCustomAttribute("Error message", "Email already in use");
                    SignupFragment.this.askForLoginInstead(email);
                }
                // Success needs both a 2xx code and a parsed body; LoginManager then gets the
                // server's username, not the entered email.
                if (response.isSuccessful() && response.body() != null) {
                    SignupResponse signupResponse = response.body();
                    NumberLoginActivity.resetNumbersLogin();

                    // On this path the dialog is not dismissed; it goes to LoginManager with the
                    // origin class, which may be null, and a flag saying whether it is set.
                    Class<?> origin = ((NumberLoginActivity) activity).getOriginActivityClass();
                    LoginManager.resetAndProgress(activity, signupResponse.username, password, dialog, origin != null, origin,
                            activity.getIntent().getStringExtra("TEMP_UPLOAD_FILE_LIST"));
                    event.putSuccess(true);
                } else if (response.errorBody() != null) {
                    ErrorResponse error = ErrorResponse.parseErrorBody(response.errorBody());
                    if (error != null && error.isValid()) {
                        event.putSuccess(false).putCustomAttribute("Error message", error.message)
                                .putCustomAttribute("X-id", error.xid);
                    }
                    Utility.dismissDialogSafe(dialog);
                } else {
                    Utility.dismissDialogSafe(dialog);
                    event.putSuccess(false);
                }
                // Logged once for each received reply, whatever branch ran.
                Answers.getInstance().logSignUp(event);
            }

            // Transport failures close the dialog and ask the user to try again. No event is
            // logged.
            @Override
            public void onFailure(Call<SignupResponse> call, Throwable t) {
                Utility.dismissDialogSafe(dialog);
                Utility.showDialogSafe(Utility.getAlertDialog(activity, StringUtil.getString(R.string.phone_error_try_again)).create());
            }
        });
    }

    /**
     * Shows a dialog that can't be dismissed by tapping outside it; Cancel only closes it, while
     * OK logs the switch and replaces this screen with a LoginFragment created for that email.
     */
    private void askForLoginInstead(final String email) {
        String title = getString(R.string.phone_email_in_use);
        String message = getString(R.string.phone_signup_login, email);

        new AlertDialog.Builder(getActivity(), R.style.JottaAlertDialog)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel_button, null)
                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Answers.getInstance().logCustom(new CustomEvent("Login instead of signup").putCustomAttribute("Email", email));
                        ((NumberLoginActivity) SignupFragment.this.getActivity()).showFragment(LoginFragment.newInstance(email));
                    }
                })
                .show();
    }

    @OnClick(R.id.signup_terms)
    public void showTerms() {
        // Opens the terms address from resources in whatever app handles ACTION_VIEW for it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(StringUtil.getString(R.string.terms_url)));
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume, so coming back to the screen counts again.
        Analytics.registerScreenView(R.string.analytics_screen_signup_user);
    }
}
