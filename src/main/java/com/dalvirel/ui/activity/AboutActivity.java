/*
 * Shows the app's version code with its build date and sends a typed feedback message to the
 * server. sendPressed posts the text for the current environment through Retrofit and keeps
 * progress shown until the asynchronous callback, which either confirms and clears the field or
 * reports the error.
 */
package com.dalvirel.ui.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.dalvirel.BuildConfig;
import com.dalvirel.R;
import com.dalvirel.etc.Helper;
import com.dalvirel.etc.User;
import com.dalvirel.nav.BaseActivity;
import com.dalvirel.network.NetworkAPI;
import com.dalvirel.network.response.BaseResponse;
import com.dalvirel.ui.dialog.OtipoAlertDialog;

import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AboutActivity extends BaseActivity {

    EditText fieldMessage;
    TextView labelVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // Must follow setContentView so the binder can find the views, and must come before
        // labelVersion is written below.
        ButterKnife.bind(this);

        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            Date date = new Date();
            // If the build time cannot be read, this is 1 ms after the epoch, so the label shows a
            // date near the epoch instead of crashing.
            date.setTime(getAppBuildTime());
            // With versionCode 42, the label reads 42 followed by the formatted build date in
            // parentheses.
            String version = pInfo.versionCode + " (" + Helper.dateStringFromDate(date) + ")";
            labelVersion.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void sendPressed(View v) {
        String message = fieldMessage.getText().toString();

        // Empty input only shows a warning and sends no request.
        if (message.isEmpty()) {
            OtipoAlertDialog.showOtipoAlertDialog(this, getString(R.string.warning_fill_message));
        } else {
            showProgress();
            NetworkAPI client = createRetrofit().create(NetworkAPI.class);
            Call<BaseResponse> call = client.postFeedbackMessage(
                    User.getInstance().getCurrentEnvId(), message);
            call.enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    hideProgress();
                    BaseResponse serverResponse = response.body();

                    // A missing body, as Retrofit gives for a non-2xx reply, counts as an error
                    // just like success=false.
                    boolean isError = ((serverResponse == null) || !serverResponse.isSuccess());
                    if (isError) {
                        reportApiError(serverResponse != null
                                ? serverResponse.getErrorMessage() : "postFeedbackMessage error!");
                    } else {
                        OtipoAlertDialog.showOtipoAlertDialog(AboutActivity.this,
                                getString(R.string.success_sent_email));
                        // Cleared only on success, so after a failed send the text stays for
                        // another try.
                        fieldMessage.setText("");
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {
                    // Network or parse failures carry no server text, so a fixed message is
                    // reported.
                    hideProgress();
                    reportApiError("postFeedbackMessage error!");
                }
            });

        }
    }

    private long getAppBuildTime() {
        long buildTime;
        try {
            // Any Throwable here, including a null buildTime, falls back to 1.
            buildTime = BuildConfig.buildTime.getTime();
        } catch (Throwable t) {
            buildTime = 1;
        }

        return buildTime;
    }
}
