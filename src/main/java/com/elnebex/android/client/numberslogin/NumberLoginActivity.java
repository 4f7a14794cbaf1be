/*
 * Hosts the number-login screens in one container and picks the first screen from the number-login
 * state kept in SettingManager. updateUIState chooses the fragment and showFragment swaps it in.
 * LoginFragment calls resetNumbersLogin to clear that state after a login and calls
 * getOriginActivityClass to decide where to go next. onCreate also fires one lookup request whose
 * outcome is only logged.
 */
package com.elnebex.android.client.numberslogin;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ContentFrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elnebex.android.client.R;
import com.elnebex.android.client.backend.opin.Opin;
import com.elnebex.android.client.backend.opin.models.FindResponse;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.utility.StringUtil;
import com.elnebex.android.client.utility.Utility;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NumberLoginActivity extends AppCompatActivity {

    @BindView(R.id.container) ContentFrameLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_number_login);
        ButterKnife.bind(this);

        // Chooses the first screen from stored number-login state. A recreated activity keeps the
        // screen the fragment manager restored, with what was typed on it.
        if (savedInstanceState == null) {
            updateUIState();
        }

        // Runs on every creation, recreation included; neither a response nor a failure changes
        // anything, and the only effect is the debug log line.
        new Opin().phoneService()
            .find("004700000000", StringUtil.getString(R.string.brand))
            .enqueue(new Callback<FindResponse>() {
                @Override public void onResponse(Call<FindResponse> call, Response<FindResponse> response) {
                    JottaLog.d("Warmup..." + response.isSuccessful());
                }

                @Override public void onFailure(Call<FindResponse> call, Throwable t) {

                }
            });
    }

    public void updateUIState() {
        boolean isVerified = SettingManager.getInstance().isNumLoginNumberVerified();
        boolean hasVerificationId = !Utility.isEmptyString(SettingManager.getInstance().getNumLoginVerificationId());
        boolean hasUsername = !Utility.isEmptyString(SettingManager.getInstance().getNumLoginUsername());
        boolean hasPreviousUser = !Utility.isEmptyString(SettingManager.getInstance().getPreviousUsername());
        boolean startWithSignup = getResources().getBoolean(R.bool.startWithSignup);

        // Checks go from furthest along to least: a verified number opens signup, a pending
        // verification id opens code entry, and a known user or a build without startWithSignup
        // opens login. For example, a stored verification id with no verified number gives
        // ValidateCodeFragment.
        if (isVerified) {
            showFragment(new SignupFragment());
        } else if (hasVerificationId) {
            showFragment(new ValidateCodeFragment());
        } else if (hasPreviousUser || hasUsername || !startWithSignup) {
            showFragment(new LoginFragment());
        } else {
            showFragment(new FindNumberFragment());
        }
    }

    /**
     * Clears all five number-login values; LoginFragment calls this after each successful login.
     */
    public static void resetNumbersLogin() {
        SettingManager manager = SettingManager.getInstance();
        manager.setNumLoginVerificationId("");
        manager.setNumLoginNumber("");
        manager.setNumLoginNumberIsVerified(false);
        manager.setNumLoginUsername("");
        manager.setNumLoginPreSubscription("");
    }

    /**
     * The activity that Utility.loginIfNeeded asked to return to after login (e.g. the share
     * screen, with its TEMP_UPLOAD_FILE_LIST), or null to go on to MainActivity.
     */
    public Class<?> getOriginActivityClass() {
        if (!getIntent().getBooleanExtra("RETURN_TO_ORIGIN_ACTIVITY_AFTER_LOGIN", false)) {
            return null;
        }
        try {
            return Class.forName(getIntent().getStringExtra("RETURN_TO_ORIGIN_ACTIVITY_AFTER_LOGIN_ACTIVITY_NAME"));
        } catch (ClassNotFoundException e) {
            JottaLog.ex(e);
            return null;
        }
    }

    public void showFragment(Fragment fragment) {
        // No back-stack entry is added, so each screen replaces the last rather than stacking on
        // it.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
