/*
 * Second login step. The user types a one-time code received by email, and the code is posted
 * together with the OTP token from the OTP_TOKEN extra. On success it stores the session token,
 * marks the user as logged in, registers the notification token and then fetches the profile. It
 * moves to EnvironmentsActivity and finishes only after the profile succeeds. The progress
 * indicator shown in postOtpCode stays visible until the profile callback hides it. The back
 * handler clears the session and returns to LoginActivity.
 */
package com.dalvirel.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.dalvirel.R;
import com.dalvirel.etc.User;
import com.dalvirel.nav.BaseActivity;
import com.dalvirel.network.NetworkAPI;
import com.dalvirel.network.response.LoginResponse;
import com.dalvirel.network.response.ProfileResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TwoFactorAuthenticateActivity extends BaseActivity {

  EditText etOtpCode;

  /**
   * Intent extra key under which callers pass the OTP token.
   */
  static final String PARAM_OTP_TOKEN = "OTP_TOKEN";

  private String otpToken;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_two_factor_authentication);

    // Must run before etOtpCode is used below, because the field is set only by this binding.
    ButterKnife.bind(this);

    otpToken = getIntent().getStringExtra(PARAM_OTP_TOKEN);
    // The keyboard's Go action submits like the login button; any other action returns false so
    // default handling continues.
    etOtpCode.setOnEditorActionListener((textView, actionId, keyEvent) -> {
        if (actionId == EditorInfo.IME_ACTION_GO) {
            // if user press 'enter', hide a keyboard and login to the server
            hideKeyboard(textView);
            onLogin(null);
            return true;
        }
        return false;
    });
  }

  /**
   * Takes a View, so it is a layout click handler and not the system back override. It clears the
   * cache, token and current environment before returning to LoginActivity with
   * FLAG_ACTIVITY_CLEAR_TOP.
   */
  public void onBackPressed(View view) {
    User.getInstance().clearDateCache();
    User.getInstance().setToken(null);
    User.clearCurrentEnv();
    Intent intent = new Intent(this, LoginActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    goBack(intent, true);
  }

  public void onLogin(View view) {
      // The code is trimmed, so input made only of whitespace counts as empty.
      String code = etOtpCode.getText().toString().trim();
      if (TextUtils.isEmpty(code)) {
        showToast("Please, enter code you got in your email box.");
      } else {
        postOtpCode(code);
      }
  }

  void postOtpCode(String code) {
    showProgress();
    NetworkAPI api = createRetrofit().create(NetworkAPI.class);
    api.postOtpCode(otpToken, code).enqueue(new Callback<LoginResponse>() {
        @Override
        public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
          LoginResponse body = response.body();
          // Progress is not hidden on success, because requestProfile keeps it up until its own
          // callbacks end.
          if (body != null && body.isSuccess()) {
            User.getInstance().clearDateCache();
            User.getInstance().setToken(body.getToken());
            User.getInstance().setDidLogin(true);
            postNotificationToken();
            requestProfile();

          } else {
            hideProgress();
            reportApiError(body != null ? body.getErrorMessage() : "Failed to login. Please check your otp code or network status.");
            // Clears the rejected code so the user can type a new one.
            etOtpCode.setText("");
          }
        }

      @Override
      public void onFailure(Call<LoginResponse> call, Throwable t) {
        hideProgress();
        reportApiError("Failed to login. Please check your username and password.");
      }
    });
  }

  void requestProfile() {
    NetworkAPI api = createRetrofit().create(NetworkAPI.class);
    api.getProfile().enqueue(new Callback<ProfileResponse>() {
        @Override
        public void onResponse(Call<ProfileResponse> call, Response<ProfileResponse> response) {
          hideProgress();
          ProfileResponse body = response.body();
          if (body != null && body.isSuccess()) {
            User.getInstance().setProfile(body.getProfile());
            // finish removes this screen from the back stack, so back from EnvironmentsActivity
            // does not return here.
            goForward("", new Intent(TwoFactorAuthenticateActivity.this, EnvironmentsActivity.class), false);
            finish();

          } else {
            // On profile failure the user stays on this screen, with the token and logged-in flag
            // already set above.
            reportApiError(body != null ? body.getErrorMessage() : "Error!");
          }
        }

      @Override
      public void onFailure(Call<ProfileResponse> call, Throwable t) {
        hideProgress();
        reportApiError("Error!");
      }
    });
  }
}
