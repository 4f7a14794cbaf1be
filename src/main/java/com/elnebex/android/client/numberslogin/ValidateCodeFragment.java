/*
 * Collects the numeric verification code for the stored phone number and checks it with the server
 * against the stored verification id. The code is typed into two fields: focus moves forward after
 * three characters, and back when delete is pressed in an empty second field. submitCode joins the
 * halves, checks the length and digits, and posts the code. A 200 reply marks the number verified
 * in SettingManager and asks NumberLoginActivity to refresh, while back clears the verification id
 * and does the same; the callbacks do nothing once the fragment is detached.
 */
package com.elnebex.android.client.numberslogin;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.elnebex.android.client.R;
import com.elnebex.android.client.backend.opin.Opin;
import com.elnebex.android.client.backend.opin.models.ErrorResponse;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.utility.Analytics;
import com.elnebex.android.client.utility.Utility;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ValidateCodeFragment extends Fragment {
    @BindView(R.id.submit_code) AppCompatButton submitButton;
    @BindView(R.id.phone_verify_desc) TextView description;
    @BindView(R.id.validation_code_1) AppCompatEditText validationCodeField1;
    @BindView(R.id.validation_code_2) AppCompatEditText validationCodeField2;
    /**
     * Kept so onDestroyView can release the bindings.
     */
    private Unbinder unbinder;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_validate_code, container, false);
        unbinder = ButterKnife.bind(this, root);

        // The stored number shows in bold, with its first "00" turned into "+": "004712345678"
        // becomes "+4712345678".
        String phone = "<b>" + SettingManager.getInstance().getNumLoginNumber().replaceFirst("00", "+") + "</b>";
        description.setText(Html.fromHtml(getString(R.string.phone_validate_desc, phone)));

        setupValidationCodeField();

        return root;
    }

    private void setupValidationCodeField() {
        validationCodeField1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                final int textLength = s.toString().length();

                JottaLog.d("afterTextChanged: " + textLength);
                // Focus jumps at three or more characters; the first field does not cut off extra
                // characters.
                if (textLength >= 3) {
                    JottaLog.d("Jump:" + textLength);
                    validationCodeField2.requestFocus();
                }
            }
        });

        // Returning false lets the delete key still reach the field; when the second field is
        // already empty, the only effect is moving focus back.
        validationCodeField2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                final int textLength = validationCodeField2.getText().toString().length();
                if (keyCode == KeyEvent.KEYCODE_DEL && textLength == 0) {
                    validationCodeField1.requestFocus();
                }

                return false;
            }
        });

        // If the first field gets focus, the keyboard is forced visible so typing can start at
        // once.
        if (validationCodeField1.requestFocus()) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    @OnClick(R.id.submit_code)
    public void submitCode() {
        // The halves are joined without a separator, so only the total counts: "12" and "3456"
        // give "123456", which passes.
        final String code = validationCodeField1.getText().toString() + validationCodeField2.getText().toString();

        // Fewer than six characters is rejected before the digit check, with no upper limit.
        if (code.length() < 6) {
            Utility.getAlertDialog(getActivity(), getString(R.string.phone_invalid_code)).show();
            return;
        }

        // Any non-digit, such as a space, rejects the code; Character.isDigit accepts Unicode
        // digits, not only 0 to 9.
        for (int i = 0; i < code.length(); i++) {
            if (!Character.isDigit(code.charAt(i))) {
                Utility.getAlertDialog(getActivity(), getString(R.string.phone_invalid_code)).show();
                return;
            }
        }

        // Disables the button so it can't be submitted again until a reply or a failure calls
        // setLoading(false).
        setLoading(true);

        Log.d(getClass().getSimpleName(), "Submitting code");
        new Opin().phoneService().validateCode(SettingManager.getInstance().getNumLoginVerificationId(), code).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // The reply can arrive after the user has left this screen; getString and
                // getActivity would then fail, so nothing is updated.
                if (!isAdded()) {//fragment is no longer attached to an activity
                    return;
                }
                int statusCode = response.code();
                Log.d("ValidateCodeFragment", "Status code: " + statusCode);
                // A 403 shows the invalid-code alert, returns focus to the first field and logs
                // the number.
                if (statusCode == 403) {
                    validationCodeField1.requestFocus();
                    Utility.getAlertDialog(getActivity(), getString(R.string.phone_invalid_code)).show();
                    Answers.getInstance().logCustom(new CustomEvent("Invalid code validation").putCustomAttribute("Number", SettingManager.getInstance().getNumLoginNumber()));
                } else if (statusCode == 200) {
                    SettingManager.getInstance().setNumLoginNumberIsVerified(true);
                    ((NumberLoginActivity)getActivity()).updateUIState();
                }

                if (response.errorBody() != null) {
                    ErrorResponse.parseErrorBody(response.errorBody());
                }

                // Runs for every reply code once the fragment is attached.
                setLoading(false);
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                if (!isAdded()) {//fragment is no longer attached to an activity
                    return;
                }
                // A transport failure shows the same invalid-code alert as a 403.
                validationCodeField1.requestFocus();
                Utility.getAlertDialog(getActivity(), getString(R.string.phone_invalid_code)).show();
                setLoading(false);
            }
        });
    }

    private void setLoading(boolean isLoading) {
        // The label switches between loading and next text along with the enabled state.
        int textResourceId = isLoading ? R.string.phone_loading : R.string.phone_next;
        submitButton.setEnabled(!isLoading);
        submitButton.setText(getString(textResourceId));
    }

    @OnClick(R.id.phone_back)
    public void back() {
        Answers.getInstance().logCustom(
                new CustomEvent("Cancel code validation").putCustomAttribute("Number", SettingManager.getInstance().getNumLoginNumber()));
        // The verification id is cleared before updateUIState runs, so the refresh sees it empty.
        SettingManager.getInstance().setNumLoginVerificationId("");
        ((NumberLoginActivity)getActivity()).updateUIState();
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.registerScreenView(R.string.analytics_screen_signup_code);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the bindings made in onCreateView; a second call without a new bind throws.
        unbinder.unbind();
    }
}
