/*
 * Shows the login form and turns what the user typed into a login. submitPassword validates the
 * fields and sends phone numbers through loginWithPhoneNumber, which looks up the account's
 * username on the server before handing over to login; e-mail addresses and usernames go straight
 * to login. login runs a BetterLoginTask whose success path may claim a verified number via
 * connectUserWithNumber, clears stored number-login state and passes control to LoginManager,
 * while the dialog field carries the progress dialog between those callbacks. The forgot-password
 * dialog and sendForgotPasswordEmail form a separate path, and the host activity must be a
 * NumberLoginActivity.
 */
package com.elnebex.android.client.numberslogin;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.LoginEvent;
import com.elnebex.android.client.R;
import com.elnebex.android.client.backend.opin.Opin;
import com.elnebex.android.client.backend.opin.models.FindResponse;
import com.elnebex.android.client.communicate.httptask.BetterLoginTask;
import com.github.kevinsawicki.http.HttpRequest;
import com.elnebex.android.client.contentobserver.NetworkStateReceiver;
import com.elnebex.android.client.exception.HttpNetworkException;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.notification.SyncNotificationManager;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.utility.Analytics;
import com.elnebex.android.client.utility.LoginManager;
import com.elnebex.android.client.utility.StringUtil;
import com.elnebex.android.client.utility.Utility;
import com.elnebex.android.client.utility.validators.EmailValidator;
import com.elnebex.android.client.utility.validators.PhoneNumberValidator;
import com.elnebex.android.client.utility.validators.UsernameValidator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginFragment extends Fragment {

    /**
     * Argument key for the prefilled username; login's success path also reads it to decide
     * whether to claim a number.
     */
    private static final String USERNAME_KEY = "LoginUsername";

    @BindView(R.id.usernameField) AppCompatEditText usernameField;
    @BindView(R.id.passwordField) AppCompatEditText passwordField;
    @BindView(R.id.submit_password) AppCompatButton submitButton;
    @BindView(R.id.go_to_signup) AppCompatButton goToSignupBtn;

    /**
     * Progress dialog created in login's onPreExecute and later either dismissed or handed to
     * LoginManager; each login attempt overwrites it.
     */
    private Dialog dialog;

    /**
     * The username travels as a fragment argument, so it survives recreation of the fragment.
     */
    public static LoginFragment newInstance(String prefilledUsername) {
        LoginFragment f = new LoginFragment();
        Bundle args = new Bundle();
        args.putString(USERNAME_KEY, prefilledUsername);
        f.setArguments(args);
        return f;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        // Must run before the field accesses below, which would otherwise hit unbound views.
        ButterKnife.bind(this, view);

        goToSignupBtn.setPaintFlags(goToSignupBtn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        goToSignupBtn.setText(StringUtil.getString(R.string.phone_login_new_user));

        // When the username field takes focus, the keyboard is kept hidden as the window gains
        // focus, until the user taps a field.
        if (usernameField.requestFocus()) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        // With a prefilled username, focus moves on to the password field.
        if (getArguments() != null && !StringUtil.isEmpty(getArguments().getString(USERNAME_KEY))) {
            usernameField.setText(getArguments().getString(USERNAME_KEY));
            passwordField.requestFocus();
        }

        if (!getResources().getBoolean(R.bool.showSignup)) {
            goToSignupBtn.setVisibility(View.GONE);
        }

        usernameField.setHint(
                getResources().getBoolean(R.bool.numbersLogin) ? R.string.phone_login_username : R.string.login_txtusername);

        return view;
    }

    @Override public void onResume() {
        super.onResume();
        Analytics.registerScreenView(R.string.analytics_screen_login);
    }

    @OnClick(R.id.submit_password) public void submitPassword() {
        // Connectivity is checked before any field is validated, so an offline user sees the
        // warning even with empty fields.
        NetworkStateReceiver.initState();
        if (!NetworkStateReceiver.hasNetConncetion()) {
            Utility.getAlertDialog(getActivity(), StringUtil.getString(R.string.no_net_connection_warning)).show();
        } else {

            String username = usernameField.getText().toString();
            String pw = passwordField.getText().toString();

            // Checks run in order and the first match wins: an empty username, or an '@' string
            // that fails e-mail validation, is rejected, then an empty password, then a string
            // without '@' that passes the phone validator takes the phone route. For example,
            // 'alice' that fails the phone check but passes UsernameValidator reaches login
            // directly, and a string passing both validators is treated as a phone number.
            if (StringUtil.isEmpty(username) || (username.contains("@") && !EmailValidator.validate(username))) {
                usernameField.requestFocus();
                usernameField.setError(getString(R.string.invalid_email));
            } else if (StringUtil.isEmpty(pw)) {
                passwordField.requestFocus();
                passwordField.setError(getString(R.string.invalid_password));
            } else if (!username.contains("@") && PhoneNumberValidator.validate(username)) {
                loginWithPhoneNumber(username, pw);
            } else if (username.contains("@") || UsernameValidator.validate(username)) {
                login(username, pw, null);
            } else {
                usernameField.requestFocus();
                usernameField.setError(getString(R.string.invalid_username));
            }

        }
    }

    private void loginWithPhoneNumber(final String number, final String password) {

        // The button stays disabled through the lookup; login's onPreExecute re-enables it once
        // the progress dialog takes over.
        setLoading(true);

        // Normalizes to a leading '+': '+12345' is kept, '0012345' becomes '+12345', and a bare
        // '12345' gets the device country's telephone code in front, so with code '1' it becomes
        // '+112345'.
        String cleanNumber = "";

        if (number.startsWith("+")) {
            cleanNumber = number;
        } else if (number.startsWith("00")) {
            cleanNumber = number.replaceFirst("00", "+");
        } else {
            TelephoneCountryCode myCountry = PhoneCountryManager.getMyCountry();
            cleanNumber = "+" + myCountry.getTelephoneCode() + number;
        }

        final String brand = getString(R.string.brand);

        JottaLog.d("Clean number: " + cleanNumber);
        // The server lookup takes the '00' form, so the leading '+' is swapped back, for example
        // '+12345' becomes '0012345'. The '+' form is kept for login, which shows it on failure
        // and uses it to pick the analytics method.
        String serverNumber = cleanNumber.replaceFirst("\\+", "00");
        JottaLog.d("Server number: " + serverNumber);

        final String finalCleanNumber = cleanNumber;
        new Opin().phoneService().find(serverNumber, brand).enqueue(new Callback<FindResponse>() {
            @Override
            public void onResponse(Call<FindResponse> call, Response<FindResponse> response) {
                if (!isAdded()) {//fragment is no longer attached to an activity
                    return;
                }

                // A 200 response supplies the account's username; any other status falls back to
                // logging in with the number exactly as typed.
                if (response.code() == 200) {
                    FindResponse findResponse = response.body();
                    login(findResponse.username, password, finalCleanNumber);
                } else {
                    login(number, password, finalCleanNumber);
                }
            }

            @Override public void onFailure(Call<FindResponse> call, Throwable t) {
                if (!isAdded()) {//fragment is no longer attached to an activity
                    return;
                }
                // Lookup failed, try to log in with the number as typed.
                login(number, password, finalCleanNumber);
            }
        });
    }

    /**
     * cleanNumber is non-null only on the phone route; it selects the 'Phone' analytics method
     * and, on failure, is written back into the username field.
     */
    private void login(String username, String password, String cleanNumber) {
        JottaLog.d("login(): username: " + username);

        // Captured once so that the task's callbacks use the activity that started the login.
        final FragmentActivity activity = getActivity();

        new BetterLoginTask(username, password) {
            @Override protected void onPreExecute() {
                super.onPreExecute();
                dialog = Utility.getLoginProgressBar(activity);
                Utility.showDialogSafe(dialog);

                // Undoes the loading state set by loginWithPhoneNumber; on the username route the
                // button was never put into loading state, so this only resets its label.
                setLoading(false);
            }

            @Override public void onResultReady(String realUsername) {
                SyncNotificationManager.cancelNotification();
                SettingManager.getInstance().setLatestBrowsePath(""); //Reset

                String method = cleanNumber != null ? "Phone" : "Username";
                Answers.getInstance()
                       .logLogin(new LoginEvent().putMethod(method).putSuccess(true).putCustomAttribute("Username", realUsername));

                // Read before resetNumbersLogin below clears it. The number is claimed only when a
                // verification id is stored and the fragment was opened with a prefilled username.
                String verificationId = SettingManager.getInstance().getNumLoginVerificationId();
                if (!StringUtil.isEmpty(verificationId) && getArguments() != null && !StringUtil.isEmpty(
                        getArguments().getString(USERNAME_KEY))) {
                    connectUserWithNumber(realUsername, password, verificationId);
                }

                NumberLoginActivity.resetNumbersLogin();

                String previousUser = SettingManager.getInstance().getPreviousUsername();
                // The cast requires the host to be NumberLoginActivity; a null origin makes the
                // boolean passed on below false.
                Class<?> origin = ((NumberLoginActivity) activity).getOriginActivityClass();
                String urlList = activity.getIntent().getStringExtra("TEMP_UPLOAD_FILE_LIST");

                // Logging in as a different account than the previous one dismisses the progress
                // dialog and asks the user to confirm. The same user, or no previous user,
                // proceeds with the dialog still showing and hands it to LoginManager.
                if (!Utility.isEmptyString(previousUser) && !previousUser.equals(realUsername)) {
                    Utility.dismissDialogSafe(dialog);
                    LoginManager.newUserAlertDialog(activity, previousUser, realUsername, password, origin != null, origin, urlList);
                } else {
                    LoginManager.progress(activity, realUsername, password, dialog, origin != null, origin, urlList);
                }
            }

            @Override public void onFail(Exception exception) {
                Utility.dismissDialogSafe(dialog);
                String msg;

                // Only HttpNetworkException supplies the message shown to the user; its status
                // code is just logged.
                if (exception instanceof HttpNetworkException) {
                    HttpNetworkException e = (HttpNetworkException) exception;
                    msg = e.getLocalizedMessage();
                    int ecode = e.getErrorStatusCode();
                    JottaLog.e("Ecode----->" + ecode);
                } else {
                    msg = StringUtil.getString(R.string.general_login_error);
                }

                Utility.getAlertDialog(activity, msg).show();

                // Shows the normalized '+' number so the user sees the form that was tried.
                if (cleanNumber != null) {
                    usernameField.setText(cleanNumber);
                }

                String method = cleanNumber != null ? "Phone" : "Username";
                Answers.getInstance()
                       .logLogin(new LoginEvent().putMethod(method).putSuccess(false).putCustomAttribute("Username", username));
            }
        }.execute();
    }

    private void connectUserWithNumber(final String userName, String password, final String verificationId) {

        // Builds an HTTP Basic credential by Base64-encoding 'user:password', using the
        // credentials that just succeeded at login.
        String login = userName + ":" + password;
        String base64login = HttpRequest.Base64.encode(login);
        String authHeader = "Basic " + base64login;

        Crashlytics.log(userName);

        new Opin().phoneService().claim(authHeader, userName, verificationId).enqueue(new Callback<Void>() {
            // The claim result only feeds analytics; nothing in the UI changes on either success
            // or failure.
            @Override public void onResponse(Call<Void> call, Response<Void> response) {
                int statusCode = response.code();
                Log.d("YO", "connectUserWithNumber status code: " + statusCode);
                String statusString = "" + statusCode;
                Answers.getInstance()
                       .logCustom(new CustomEvent("Claim phone number").putCustomAttribute("Username", userName)
                                                                       .putCustomAttribute("Verification ID", verificationId)
                                                                       .putCustomAttribute("Status code", statusString));
            }

            @Override public void onFailure(Call<Void> call, Throwable t) {
                Log.d("YO", "connectUserWithNumber failure!");
            }
        });
    }

    /**
     * Toggles the submit button between a disabled loading label and the enabled login label.
     */
    private void setLoading(boolean loading) {
        submitButton.setEnabled(!loading);
        int stringResId = loading ? R.string.phone_loading : R.string.login_btnlogin;
        submitButton.setText(stringResId);
    }

    @OnClick(R.id.go_to_signup)
    public void goToSignup() {
        // Checked again even though onCreateView hides the button when signup is off, so the
        // handler does nothing in that configuration.
        if (getResources().getBoolean(R.bool.showSignup)) {
            // Replaces the container without a back-stack entry, as
            // NumberLoginActivity.showFragment does; the host layout must contain R.id.container.
            getActivity().getSupportFragmentManager()
                         .beginTransaction()
                         .replace(R.id.container, new FindNumberFragment())
                         .commit();
        }
    }

    @OnClick(R.id.forgot_password)
    public void forgotPassword() {
        Context context = getContext();
        View viewInflated = LayoutInflater.from(context).inflate(R.layout.dialog_forgot_password, null);
        final TextInputEditText input = (TextInputEditText) viewInflated.findViewById(R.id.input);

        // The positive button gets a null listener here and its real one in onShow below, so an
        // invalid address keeps the dialog open. Because it is not cancelable, Back and outside
        // taps leave it open, and only Cancel or a valid send closes it.
        final AlertDialog alert = new AlertDialog.Builder(getActivity(), R.style.JottaAlertDialog).setTitle(R.string.phone_login_forgot_pw)
                                                                                                  .setView(viewInflated)
                                                                                                  .setNegativeButton(
                                                                                                          R.string.cancel_button,
                                                                                                          null)
                                                                                                  .setPositiveButton(
                                                                                                          R.string.phone_login_email_send,
                                                                                                          null)
                                                                                                  .setCancelable(false)
                                                                                                  .create();

        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface dialog) {
                // The button exists only once the dialog is shown, which is why its listener is
                // set here. Replacing the view's click listener bypasses the dialog's own
                // dismiss-on-click.
                Button b = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        String email = input.getText().toString();
                        if (EmailValidator.validate(email)) {
                            sendForgotPasswordEmail(email);
                            alert.dismiss();
                        } else {
                            input.requestFocus();
                            input.setError(StringUtil.getString(R.string.invalid_email));
                        }
                    }
                });
            }
        });

        // Opens the keyboard together with the dialog so the e-mail address can be typed at once.
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alert.show();
    }

    private void sendForgotPasswordEmail(String email) {
        JottaLog.d("Sending email to: " + email);
        Answers.getInstance().logCustom(new CustomEvent("Forgot password").putCustomAttribute("Email", email));
        new Opin().loginService().forgotPassword(email).enqueue(new Callback<Void>() {
            @Override public void onResponse(Call<Void> call, Response<Void> response) {
                if (!isAdded()) {//fragment is no longer attached to an activity
                    return;
                }
                int statusCode = response.code();
                // A 200 status means the e-mail was sent and a 404 that the address is unknown;
                // any other status, or a transport failure, shows the generic retry toast.
                if (statusCode == 200) {
                    Toast.makeText(getActivity(), R.string.phone_login_email_sent, Toast.LENGTH_SHORT).show();
                } else if (statusCode == 404) {
                    Toast.makeText(getActivity(), R.string.phone_login_email_unknown, Toast.LENGTH_SHORT).show();
                } else {
                    showResetPasswordFailed();
                }
            }

            @Override public void onFailure(Call<Void> call, Throwable t) {
                if (!isAdded()) {//fragment is no longer attached to an activity
                    return;
                }
                showResetPasswordFailed();
            }
        });
    }

    private void showResetPasswordFailed() {
        Toast.makeText(getActivity(), R.string.phone_error_try_again, Toast.LENGTH_LONG).show();
    }
}
