/*
 * Edits a week's comment and requested shift count, both passed in through the Intent along with
 * the week's Wednesday date and the title text. The plus and minus buttons change the count and
 * refresh its label. Saving posts the date, comment and count for the current environment. Close
 * clears comment before finishing, while back finishes without touching either static.
 */
package com.dalvirel.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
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

public class AvailabilityCommentActivity extends BaseActivity {

    EditText fieldComment;
    TextView labelShifts;
    TextView titleShifts;
    /**
     * Cast from the Intent extra; if the caller sends none, this stays null and is passed as is to
     * Helper.stringFromDate on save.
     */
    Date wednesdayDate;
    int numberOfShifts;

    /**
     * Result for the caller to read after finish(); set only once the server accepts the save.
     */
    public static String comment;
    /**
     * Being static, it keeps the count from the last accepted save across instances until it is
     * overwritten.
     */
    public static int requestedShifts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_availability_comment);
        ButterKnife.bind(this);

        Intent intent = getIntent();
        wednesdayDate = (Date) intent.getSerializableExtra("wednesday_date");
        fieldComment.setText(intent.getStringExtra("comment"));
        // Defaults to 0 when the caller sends no count.
        numberOfShifts = intent.getIntExtra("requested_shifts", 0);
        // The title text comes from the caller, not from a resource.
        titleShifts.setText(intent.getStringExtra("numbers_label"));

        updateLabels();
    }

    void updateLabels() {
        labelShifts.setText(String.valueOf(numberOfShifts));
    }

    public void plusPressed(View v) {
        // No upper bound is enforced.
        numberOfShifts++;
        updateLabels();
    }

    public void minusPressed(View v) {
        // Keeps the count at zero or above; at 0 a press leaves it at 0 and only refreshes the
        // label.
        if (numberOfShifts > 0) {
            numberOfShifts--;
        }
        updateLabels();
    }

    public void savePressed(View v) {
        String stringDate = Helper.stringFromDate(wednesdayDate);

        showProgress();
        NetworkAPI client = createRetrofit().create(NetworkAPI.class);
        Call<BaseResponse> call = client.postWeekComment(User.getInstance().getCurrentEnvId(), stringDate,
                fieldComment.getText().toString(), String.valueOf(numberOfShifts));
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                hideProgress();
                // Only an accepted save stores the result and closes the screen; a rejection or a
                // failure is reported and the screen stays open.
                BaseResponse body = response.body();
                if (body == null || !body.isSuccess()) {
                    reportApiError(body != null ? body.getErrorMessage() : "postWeekComment error!");
                    return;
                }
                // Read again from the field at response time, so any edits made while the request
                // was in flight are what gets stored.
                comment = fieldComment.getText().toString();
                requestedShifts = numberOfShifts;
                finish();
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                hideProgress();
                reportApiError("postWeekComment error!");
            }
        });
    }

    public void closePressed(View v) {
        // requestedShifts keeps its previous value; only comment is cleared.
        comment = null;
        finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
