/*
 * Shows the first step of phone-number sign-in: the user picks a country code, types a number, and
 * the fragment looks it up on the backend. submitPhoneNumber builds the number as "00" plus
 * country code plus digits and passes it to findPhoneNumber. A 200 with a username stores it in
 * SettingManager and opens LoginFragment. A 404, or a 200 without a username, goes on to
 * numberNeedsValidation, which stores a verification id and asks NumberLoginActivity to update its
 * state. Both requests are asynchronous Retrofit calls whose callbacks return early once the
 * fragment is detached, and setLoading disables the submit button while a request is running.
 */
package com.elnebex.android.client.numberslogin;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elnebex.android.client.R;
import com.elnebex.android.client.backend.opin.Opin;
import com.elnebex.android.client.backend.opin.models.ErrorResponse;
import com.elnebex.android.client.backend.opin.models.FindResponse;
import com.elnebex.android.client.backend.opin.models.VerifyResponse;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.utility.Analytics;
import com.elnebex.android.client.utility.StringUtil;
import com.elnebex.android.client.utility.Utility;

import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * First page where users with a valid Elnebex account associated with their phone number will be identified.
 * Users entering a number not associated with a valid Elnebex account will be directed to create one
 */
public class FindNumberFragment extends Fragment {

    /**
     * submitPhoneNumber reads this list at the spinner's selected position, so it must stay the
     * same list that was handed to CountryCodeAdapter.
     */
    private ArrayList<TelephoneCountryCode> countries;
    @BindView(R.id.signup_title) TextView welcomeTitle;
    @BindView(R.id.country_spinner) AppCompatSpinner spinner;
    @BindView(R.id.phone_number) AppCompatEditText phoneNumber;
    @BindView(R.id.phone_number_send) AppCompatButton submitButton;
    @BindView(R.id.go_to_login) AppCompatButton goToLoginBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_find_number, container, false);
        // Must run before setupViews, which dereferences every bound field.
        ButterKnife.bind(this, view);
        setupViews();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.registerScreenView(R.string.analytics_screen_signup_number);
    }

    private void setupViews() {
        welcomeTitle.setText(StringUtil.getString(R.string.phone_welcome_title));
        goToLoginBtn.setPaintFlags(goToLoginBtn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        countries = PhoneCountryManager.getCountries();
        spinner.setAdapter(new CountryCodeAdapter(getActivity(), countries));
        // Preselects the device's country when one is known; otherwise the spinner keeps its first
        // entry.
        if (PhoneCountryManager.getMyCountry() != null) {
            spinner.setSelection(countries.indexOf(PhoneCountryManager.getMyCountry()));
        }

        phoneNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // A hardware Enter arrives with a non-null KeyEvent, while the keyboard's Done
                // action may come with a null event; both submit. Returning false leaves the event
                // unconsumed.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {
                    submitPhoneNumber();
                }
                return false;
            }
        });

        // Focus goes to the number field, but the window's soft keyboard is set to stay hidden.
        if (phoneNumber.requestFocus()) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    @OnClick(R.id.phone_number_send)
    public void submitPhoneNumber() {
        String countryNum = countries.get(spinner.getSelectedItemPosition()).getTelephoneCode();
        final String phoneNum = phoneNumber.getText().toString();
        // Only an empty field is rejected here; any other malformed number is left to the server,
        // whose 400 reply shows the same error.
        if (phoneNum.length() < 1) {
            phoneNumber.requestFocus();
            phoneNumber.setError(getString(R.string.phone_number_invalid));
        } else {
            // Example: country code "34" and digits "612345678" give "0034612345678".
            String phone = "00" + countryNum + phoneNum;
            findPhoneNumber(phone);
        }
    }

    private void findPhoneNumber(final String number) {
        Log.d(getClass().getSimpleName(), "Phone number: " + number);
        setLoading(true);
        String brand = getString(R.string.brand);
        Call<FindResponse> call = new Opin().phoneService().find(number, brand);
        call.enqueue(new Callback<FindResponse>() {
            @Override
            public void onResponse(Call<FindResponse> call, Response<FindResponse> result) {
                // getString and getActivity need an attached fragment, so a late response is
                // dropped.
                if (!isAdded()) {//fragment is no longer attached to an activity
                    return;
                }
                int statusCode = result.code();
                Log.d(getClass().getSimpleName(), "Status code: " + statusCode);

                // 404 means no account for the number, so verification starts; the loading state
                // stays on until that second call ends.
                if (statusCode == 404) {
                    numberNeedsValidation(number);
                } else if (statusCode == 200) {
                    FindResponse response = result.body();
                    Log.d("YO", "Username: " + response.username + ", Pre subscription: " + response.preSubscription);
                    SettingManager.getInstance().setNumLoginUsername(response.username);
                    SettingManager.getInstance().setNumLoginNumber(number);
                    SettingManager.getInstance().setNumLoginPreSubscription(response.preSubscription);

                    // A 200 without a username is treated like a 404, after the username, number
                    // and pre-subscription values have already been saved.
                    if (response.username != null) {
                        setLoading(false);
                        // The "00" international prefix becomes "+": "0034612345678" turns into
                        // "+34612345678".
                        String username = number.replaceFirst("00", "+");
                        ((NumberLoginActivity) getActivity()).showFragment(LoginFragment.newInstance(username));
                    } else {
                        numberNeedsValidation(number);
                    }
                } else if (statusCode == 400) {
                    phoneNumber.requestFocus();
                    phoneNumber.setError(getString(R.string.phone_number_invalid));
                    setLoading(false);
                } else {
                    Utility.getAlertDialog(getActivity(), getString(R.string.phone_error_try_again)).show();
                    setLoading(false);
                }
                // Runs after whichever status branch handled the response; its return value is not
                // used here.
                if (result.errorBody() != null) {
                    ErrorResponse.parseErrorBody(result.errorBody());
                }
            }

            @Override
            public void onFailure(Call<FindResponse> call, Throwable t) {
                if (!isAdded()) {//fragment is no longer attached to an activity
                    return;
                }
                Utility.getAlertDialog(getActivity(), getString(R.string.phone_error_try_again)).show();
                setLoading(false);
            }
        });
    }

    private void numberNeedsValidation(final String number) {
        // The default locale's language code, such as "en", is sent along with the number and
        // brand.
        String language = Locale.getDefault().getLanguage();
        String brand = getString(R.string.brand);

        Call<VerifyResponse> call = new Opin().phoneService().verify(number, brand, language);
        call.enqueue(new Callback<VerifyResponse>() {
            @Override
            public void onResponse(Call<VerifyResponse> call, Response<VerifyResponse> result) {
                if (!isAdded()) {//fragment is no longer attached to an activity
                    return;
                }
                int statusCode = result.code();
                Log.d(getClass().getSimpleName(), "Status code: " + statusCode);
                // isSuccessful accepts any 2xx code, but a null body falls through to the status
                // checks below. The verification id and number are stored before updateUIState is
                // called.
                if (result.isSuccessful() && result.body() != null) {
                    SettingManager.getInstance().setNumLoginVerificationId(result.body().verificationId);
                    SettingManager.getInstance().setNumLoginNumber(number);
                    ((NumberLoginActivity) getActivity()).updateUIState();
                } else if (statusCode == 400) {
                    phoneNumber.requestFocus();
                    phoneNumber.setError(getString(R.string.phone_number_invalid));
                } else {
                    Utility.getAlertDialog(getActivity(), getString(R.string.phone_error_try_again)).show();
                }

                if (result.errorBody() != null) {
                    ErrorResponse.parseErrorBody(result.errorBody());
                }

                // Reached for every response branch, ending the loading state that findPhoneNumber
                // began.
                setLoading(false);
            }

            @Override
            public void onFailure(Call<VerifyResponse> call, Throwable t) {
                if (!isAdded()) {//fragment is no longer attached to an activity
                    return;
                }
                Utility.getAlertDialog(getActivity(), getString(R.string.phone_error_try_again)).show();
                setLoading(false);
            }
        });
    }

    /**
     * true disables the submit button and shows the loading label, so a second submission can't
     * start while a request runs; false restores the "next" label.
     */
    private void setLoading(boolean state) {
        int resource = state
                ? R.string.phone_loading
                : R.string.phone_next;
        submitButton.setEnabled(!state);
        submitButton.setText(getString(resource));

    }

    @OnClick(R.id.go_to_login)
    public void showLogin() {
        // Replaces the activity's R.id.container content with a new LoginFragment and adds no back
        // stack entry, unlike the lookup path, which goes through
        // NumberLoginActivity.showFragment.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, new LoginFragment()).commit();
    }

    /**
     * Shows the bare telephone code in the closed spinner, and the country name plus "+code" in
     * each dropdown row.
     */
    private class CountryCodeAdapter extends ArrayAdapter<TelephoneCountryCode> {
        private ArrayList<TelephoneCountryCode> countries;

        public CountryCodeAdapter(Context ctx, ArrayList<TelephoneCountryCode> countries) {
            super(ctx, R.layout.spinner_country_code, countries);
            this.countries = countries;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored, so each call inflates a fresh row.
            TextView view = (TextView) getActivity().getLayoutInflater().inflate(R.layout.spinner_country_code, parent, false);
            view.setText(countries.get(position).getTelephoneCode());
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.spinner_country_code_dropdown, parent, false);
            ((TextView) view.findViewById(R.id.name)).setText(countries.get(position).getCountryName());
            ((TextView) view.findViewById(R.id.code)).setText("+" + countries.get(position).getTelephoneCode());
            return view;
        }
    }
}
