/*
 * Screen for requesting a password reset by email. sendPressed reads etEmail, which
 * ButterKnife.bind fills in onCreate, and stops with a toast when Helper.isValidEmail rejects it.
 * Otherwise it shows progress and sends the address to requestPasswordReset through Retrofit. A
 * success shows a confirmation alert, and an error shows the server's message or a fixed one.
 * closePressed simply finishes the activity.
 */
package com.dalvirel.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.dalvirel.R;
import com.dalvirel.etc.Helper;
import com.dalvirel.nav.BaseActivity;
import com.dalvirel.network.NetworkAPI;
import com.dalvirel.network.response.BaseResponse;
import com.dalvirel.ui.dialog.OtipoAlertDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PasswordResetActivity extends BaseActivity {

	EditText etEmail;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_reset);
        ButterKnife.bind(this);
    }
    
    public void closePressed(View view){
    	finish();
    }
    
    public void sendPressed(View view){

		final String email = etEmail.getText().toString();
		// Checked before any network call, so an invalid address never reaches the server.
		if(Helper.isValidEmail(email) == false){
			Toast.makeText(this, "Please, enter a valid email address", Toast.LENGTH_SHORT).show();
			return;
		}

		showProgress();
    	createRetrofit().create(NetworkAPI.class).requestPasswordReset(email).enqueue(new Callback<BaseResponse>() {
			@Override
			public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
				hideProgress();
				BaseResponse baseResponse = response.body();
				// A null body, which Retrofit gives for a non-2xx status, counts as failure.
				boolean isSuccessful = baseResponse != null && baseResponse.isSuccess();

				if(isSuccessful){
					// The activity stays open after success; only closePressed finishes it.
					OtipoAlertDialog.showOtipoAlertDialog(PasswordResetActivity.this, getString(R.string.password_reset_started));
				}
				else{
					reportApiError(baseResponse != null ? baseResponse.getErrorMessage() : "Error!");
				}
			}

			@Override
			public void onFailure(Call<BaseResponse> call, Throwable t) {
				hideProgress();
				reportApiError("Error!");
			}
		});
    }


}
