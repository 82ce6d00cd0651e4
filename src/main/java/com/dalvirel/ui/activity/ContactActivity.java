/*
 * Collects a contact message with optional name, phone, email and subject and posts it through the
 * NetworkAPI contact endpoint. onCreate binds the five fields and pre-fills the email from the
 * User singleton. sendPressed validates the input, shows progress and enqueues the request; the
 * callback hides progress and then either confirms and clears the message or reports the error.
 * getAppBuildTime reads the timestamp of the installed APK's classes.dex entry, and
 * isValidPhoneNumber is a static check that other code can also call.
 */
package com.dalvirel.ui.activity;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dalvirel.App;
import com.dalvirel.R;
import com.dalvirel.etc.Helper;
import com.dalvirel.etc.User;
import com.dalvirel.nav.BaseActivity;
import com.dalvirel.network.NetworkAPI;
import com.dalvirel.network.response.BaseResponse;
import com.dalvirel.ui.dialog.OtipoAlertDialog;

import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContactActivity extends BaseActivity {

    EditText etMessage;
    EditText etName;
    EditText etPhone;
    EditText etEmail;
    EditText etSubject;

    /**
     * Trimmed copies of the field texts, refreshed on every sendPressed before validation runs.
     */
    String message, name, phone, email, subject;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        etMessage = (EditText)findViewById(R.id.etMessage);
        etName = (EditText)findViewById(R.id.etName);
        etPhone = (EditText)findViewById(R.id.etPhone);
        etEmail = (EditText)findViewById(R.id.etEmail);
        etSubject = (EditText)findViewById(R.id.etSubject);

        etEmail.setText(User.getInstance().getUserEmail());
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            Date date = new Date();
            // getAppBuildTime returns 1 on any failure, so the date then falls one millisecond
            // after the epoch.
            date.setTime(getAppBuildTime());
            String version = info.versionName + " " + Helper.dateStringFromDate(date);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Checks run in a fixed order: email, then phone, then message. The first failing check shows
     * its warning and returns before any request is made.
     */
    public void sendPressed(View view) {

        message = etMessage.getText().toString().trim();
        email = etEmail.getText().toString().trim();
        name = etName.getText().toString().trim();
        phone = etPhone.getText().toString().trim();
        subject = etSubject.getText().toString().trim();

        // Email is optional: an empty field skips the format check and is sent as an empty string.
        if (!email.isEmpty() && !Helper.isValidEmail(email)) {
            Toast.makeText(this, "Please enter a valid email", Toast.LENGTH_LONG).show();
            return;
        }

        // Phone is optional too; for example "12345" fails on its length alone, before the pattern
        // is tried.
        if (!phone.isEmpty() && !isValidPhoneNumber(phone)) {
            Toast.makeText(this, "Please enter a valid phone no", Toast.LENGTH_LONG).show();
            return;
        }

        // Message is the only required field.
        if (message.isEmpty()) {
            OtipoAlertDialog.showOtipoAlertDialog(this, getString(R.string.warning_fill_message));
            return;
        }

        showProgress();
        NetworkAPI api = createRetrofit().create(NetworkAPI.class);
        Call<BaseResponse> call = api.postContactDetail(
                subject,
                message,
                name,
                email,
                phone
        );
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                hideProgress();

                BaseResponse baseResponse = response.body();
                // A null body, as Retrofit gives for a non-2xx response, falls into the error
                // branch with the generic text.
                if (baseResponse != null && baseResponse.isSuccess()) {

                    OtipoAlertDialog.showOtipoAlertDialog(ContactActivity.this, getString(R.string.success_sent_email));
                    // Only the message is cleared; name, phone, email and subject stay filled for
                    // a follow-up message.
                    etMessage.setText("");
                } else {

                    reportApiError(baseResponse != null ? baseResponse.getErrorMessage() : "postContactDetail error!");
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                hideProgress();

                reportApiError("postContactDetail error!");
            }
        });
    }

    /**
     * Uses the last-modified time stored in the APK's zip entry for classes.dex as the build time,
     * in epoch milliseconds as ZipEntry.getTime returns it.
     */
    private long getAppBuildTime() {
        long buildTime;
        try {
            ApplicationInfo ai = App.getContext().getPackageManager().getApplicationInfo(App.getContext().getPackageName(), 0);
            ZipFile zf = new ZipFile(ai.sourceDir);
            ZipEntry ze = zf.getEntry("classes.dex");
            zf.close();
            // If the entry is absent, ze is null and this line throws, and the catch turns that
            // into 1.
            buildTime = ze.getTime();
        } catch (Throwable e) {
            buildTime = 1;
        }

        return buildTime;
    }

    /**
     * Accepts 6 to 13 characters inclusive, then requires a full match of the platform PHONE
     * pattern. The length test runs first, so inputs that are too short or too long never reach
     * the regex.
     */
    public static boolean isValidPhoneNumber(CharSequence target) {
        if (target == null) {
            return false;
        } else if (target.length() < 6 || target.length() > 13) {
            return false;
        } else {
            return Patterns.PHONE.matcher(target).matches();
        }
    }
}
