/*
 * Edits a week count tied to a Wednesday date and posts it to the server. onCreate reads the date
 * and the starting count from the intent. plusPressed and minusPressed change the count and redraw
 * the label through updateLabels. savePressed sends the count for the current environment and
 * closes the screen once the server accepts it.
 */
package com.dalvirel.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.dalvirel.R;
import com.dalvirel.etc.Helper;
import com.dalvirel.etc.User;
import com.dalvirel.nav.BaseActivity;
import com.dalvirel.network.NetworkAPI;
import com.dalvirel.network.response.BaseResponse;

import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class AvailabilityMaintainActivity extends BaseActivity {
    // Bound by AvailabilityMaintainActivity$$ViewBinder
    TextView labelShifts;

    /**
     * Read from the serializable extra wednesday_date. It is turned into text by
     * Helper.stringFromDate only when saving.
     */
    Date wednesdayDate;
    int numberOfWeeks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_availability_maintain);

        ButterKnife.bind(this);

        Intent intent = getIntent();
        wednesdayDate = (Date) intent.getSerializableExtra("wednesday_date");
        // Falls back to 4 when the intent carries no maintain_weeks extra.
        numberOfWeeks = intent.getIntExtra("maintain_weeks", 4);

        updateLabels();
    }

    void updateLabels() {
        labelShifts.setText(String.valueOf(numberOfWeeks));
    }

    public void plusPressed(View view) {
        // No upper bound is applied to the count here.
        numberOfWeeks = numberOfWeeks + 1;
        updateLabels();
    }

    public void minusPressed(View view) {
        // The count never goes below 0. At 0 a press only redraws the label, so 1 goes to 0 and 0
        // stays 0.
        if(numberOfWeeks > 0)
            numberOfWeeks = numberOfWeeks - 1;
        updateLabels();
    }

    public void savePressed(View view) {
        String envId = User.getInstance().getCurrentEnvId();
        String wednesday = Helper.stringFromDate(wednesdayDate);

        // The progress indicator is hidden again in both the response and the failure callback.
        showProgress();

        Retrofit retrofit = createRetrofit();
        NetworkAPI api = retrofit.create(NetworkAPI.class);
        // The count is sent as a decimal string, e.g. 4 becomes "4". Only an accepted save closes
        // the screen. A rejection or a transport failure keeps the screen open and reports the
        // error.
        api.postMaintainAvailability(envId, wednesday, String.valueOf(numberOfWeeks)).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                hideProgress();
                BaseResponse body = response.body();
                if (body == null || !body.isSuccess()) {
                    reportApiError(body != null ? body.getErrorMessage() : "postMaintainAvailability error!");
                    return;
                }
                finish();
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                hideProgress();
                reportApiError("postMaintainAvailability error!");
            }
        });
    }

    public void closePressed(View view) {
        finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
