/*
 * Screen for creating a new days-off request, or for editing an existing one passed in the intent
 * extra "daysOff". In edit mode onCreate fills the form. The type dialog and the two date pickers
 * set selectedTypeIndex, fromDate and toDate, and onSend checks them before calling createNew or
 * update. Both requests send the English type name and the dates as "yyyy-MM-dd HH:mm:ss" through
 * NetworkAPI. When the JSON reply has success true they post a DaysOffEvent on the default
 * EventBus and close the screen; otherwise the error is reported and the form stays open.
 */
package com.dalvirel.ui.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvirel.R;
import com.dalvirel.etc.User;
import com.dalvirel.event.DaysOffEvent;
import com.dalvirel.model.DaysOff;
import com.dalvirel.nav.BaseActivity;
import com.dalvirel.network.NetworkAPI;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class DaysOffNewActivity extends BaseActivity {

    TextView tvType;
    EditText etFrom;
    EditText etTo;
    EditText etComment;
    View layoutManagerComment;
    TextView tvManagerComment;

    /**
     * Localized type labels from R.array.daysOffTypes. Index i here stands for the same type as
     * typesEn[i], because selectedTypeIndex indexes both arrays.
     */
    String[] types = new String[0];
    /**
     * -1 means no type is chosen. onSend refuses to send until the dialog, or a match in edit
     * mode, sets it to 0 or more.
     */
    int selectedTypeIndex = -1;
    /**
     * Null in create mode. In edit mode it comes from the intent, and it is replaced by the
     * server's copy after a successful update.
     */
    DaysOff mDaysOff;

    /**
     * Both dates stay null until picked or parsed; onSelectTo and onSend check fromDate first.
     */
    Date fromDate;
    Date toDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daysoff_new);

        // A missing extra leaves this null, which puts the whole screen in create mode.
        mDaysOff = getIntent().getParcelableExtra("daysOff");

        types = getResources().getStringArray(R.array.daysOffTypes);

        tvType = (TextView) findViewById(R.id.tvType);
        etFrom = (EditText) findViewById(R.id.etFrom);
        etTo = (EditText) findViewById(R.id.etTo);
        etComment = (EditText) findViewById(R.id.etComment);
        layoutManagerComment = findViewById(R.id.layoutManagerComment);
        tvManagerComment = (TextView) findViewById(R.id.tvManagerComment);

        if(mDaysOff != null) {
            // The raw stored type is shown first and stays if no entry of typesEn matches. In that
            // case selectedTypeIndex stays -1, and the user must choose a type again before
            // sending.
            tvType.setText(mDaysOff.getType());
            tvType.setTextColor(Color.BLACK);

            for(int i = 0; i < types.length; i++) {
                // Matching ignores case, so a stored "vacation" finds "Vacation" at index 0, and
                // the label shown becomes types[0].
                if(typesEn[i].toLowerCase().equals(mDaysOff.getType().toLowerCase())) {
                    selectedTypeIndex = i;
                    tvType.setText(types[i]);
                    break;
                }
            }

            // Stored dates are read with the same MM.dd.yy pattern used for display;
            // getDateFromString gives null when the text does not parse.
            fromDate = getDateFromString(mDaysOff.getFromDate());
            etFrom.setText(makeString(fromDate));

            toDate = getDateFromString(mDaysOff.getToDate());
            etTo.setText(makeString(toDate));

            etComment.setText(mDaysOff.getDescription());

            // The manager's comment is written only when it is non-empty, but its block is made
            // visible for every edited entry.
            if(!TextUtils.isEmpty(mDaysOff.getManagerComment()))
                tvManagerComment.setText(mDaysOff.getManagerComment());
            layoutManagerComment.setVisibility(View.VISIBLE);
        } else {
            layoutManagerComment.setVisibility(View.GONE);
        }
    }

    public void onTypeSelection(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Passing -1 as the checked item shows the list with nothing checked.
        builder.setSingleChoiceItems(types, selectedTypeIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedTypeIndex = which;
                tvType.setText(types[selectedTypeIndex]);
                tvType.setTextColor(Color.BLACK);
                // Picking an item applies it at once and closes the dialog; the negative button
                // closes it with no change.
                dialog.cancel();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.setTitle(R.string.warning_select_type);
        builder.show();
    }

    public void onSelectFrom(View v) {
        // The picker opens on the chosen start day, or on today if none is chosen yet.
        Calendar c = Calendar.getInstance();
        if(fromDate != null)
            c.setTime(fromDate);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener(){
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // clear() drops the current time of day, so the date is at midnight like the dates
                // of an edited entry. The picker's month is zero-based like Calendar.MONTH, so it
                // passes straight through.
                Calendar c = Calendar.getInstance();
                c.clear();
                c.set(year, month, dayOfMonth);
                fromDate = c.getTime();
                etFrom.setText(makeString(fromDate));
            }
        }, year, month, day).show();
    }

    public void onSelectTo(View v) {
        // An end day can only be picked after a start day. The picker opens on the chosen end day
        // or on today, not on the start day.
        if(fromDate == null) {
            Toast.makeText(this, R.string.warning_select_from, Toast.LENGTH_SHORT).show();
            return;
        }

        Calendar c = Calendar.getInstance();
        if(toDate != null)
            c.setTime(toDate);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener(){
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar c = Calendar.getInstance();
                c.clear();
                c.set(year, month, dayOfMonth);
                toDate = c.getTime();
                etTo.setText(makeString(toDate));
            }
        }, year, month, day).show();
    }

    /**
     * English type names sent to the server and matched against stored types. Their order must
     * line up with R.array.daysOffTypes, because one index selects from both.
     */
    static final String[] typesEn = {
            "Vacation",
            "Sickness",
            "Reserve duty",
            "Leave Early",
            "Arrive Late",
            "Other"
    };

    public void onSend(View v) {
        // Checks run in this order and stop at the first missing value, each with its own toast.
        if(selectedTypeIndex < 0) {
            Toast.makeText(this, R.string.warning_select_type, Toast.LENGTH_SHORT).show();
            return;
        }
        if(fromDate == null) {
            Toast.makeText(this, R.string.warning_select_from, Toast.LENGTH_SHORT).show();
            return;
        }
        if(toDate == null) {
            Toast.makeText(this, R.string.warning_select_to, Toast.LENGTH_SHORT).show();
            return;
        }

        // Only a start after the end is refused. A start and end on the same day pass, because
        // Date.after is false for equal times.
        if(fromDate.after(toDate)) {
            Toast.makeText(this, R.string.warning_from_small_than_to, Toast.LENGTH_SHORT).show();
            return;
        }

        // The server gets the English name, not the label the user saw: index 0 sends "Vacation"
        // in any language.
        String strType = typesEn[selectedTypeIndex];
        // Picked dates carry no time of day, so both strings end in 00:00:00.
        String strFrom = makeString2(fromDate);
        String strTo = makeString2(toDate);
        // Surrounding spaces are trimmed; an empty comment is sent as an empty string.
        String strComment = etComment.getText().toString().trim();

        // mDaysOff decides the request: null adds a new entry, otherwise the edited entry's id
        // goes with an update.
        if(mDaysOff == null) {
            createNew(strType, strFrom, strTo, strComment);
        } else {
            update(strType, strFrom, strTo, strComment);
        }
    }

    private void createNew(String strType, String strFrom, String strTo, String strComment) {
        showProgress();
        User user = User.getInstance();
        Retrofit retrofit = createRetrofit();
        NetworkAPI api = retrofit.create(NetworkAPI.class);
        // The environment id comes from the User singleton; EnvironmentsActivity.showMenu sets it
        // before the dashboard opens.
        Call<ResponseBody> call = api.addDaysOff(user.getCurrentEnvId(), strType, strFrom, strTo, strComment);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                hideProgress();
                try {
                    // A null body, as on an HTTP error status, throws here and lands in the catch
                    // below, like malformed JSON or a missing key.
                    String strData = response.body().string();
                    JSONObject object = new JSONObject(strData);
                    if(object.getBoolean("success")) {
                        JSONObject dataObj = object.getJSONObject("data");
                        DaysOff daysOff = new DaysOff(dataObj);
                        // The first argument is true for a newly created entry; update posts false
                        // with the edited entry.
                        EventBus.getDefault().post(new DaysOffEvent(true, daysOff));
                        // The screen closes only on success; on any error the form keeps its
                        // input.
                        backPressed(null);
                    } else {
                        String error = object.getString("error_message");
                        reportApiError(error);
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                    reportApiError("getDaysOffList error!");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                hideProgress();
                reportApiError("getDaysOffList error!");
            }
        });
    }

    private void update(String strType, String strFrom, String strTo, String strComment) {
        showProgress();
        User user = User.getInstance();
        Retrofit retrofit = createRetrofit();
        NetworkAPI api = retrofit.create(NetworkAPI.class);
        // Every update sends the status "waiting" along with the edited fields.
        Call<ResponseBody> call = api.updateDaysOff(user.getCurrentEnvId(), mDaysOff.getId(), strType, strFrom, strTo, strComment, "waiting");
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                hideProgress();
                try {
                    String strData = response.body().string();
                    JSONObject object = new JSONObject(strData);
                    if(object.getBoolean("success")) {
                        JSONObject dataObj = object.getJSONObject("data");
                        // The server's copy replaces mDaysOff but keeps the id of the entry being
                        // edited, so the posted event carries the same id that was sent.
                        String origId = mDaysOff.getId();
                        mDaysOff = new DaysOff(dataObj);
                        mDaysOff.setId(origId);
                        EventBus.getDefault().post(new DaysOffEvent(false, mDaysOff));
                        backPressed(null);
                    } else {
                        String error = object.getString("error_message");
                        reportApiError(error);
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                    reportApiError("getDaysOffList error!");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                hideProgress();
                reportApiError("getDaysOffList error!");
            }
        });
    }

    public void onCancel(View v) {
        backPressed(null);
    }

    protected String makeString(Date date) {
        // A new formatter is made on each call, with the default locale and time zone, so no
        // instance is shared between calls.
        return new SimpleDateFormat("MM.dd.yy").format(date);
    }

    protected String makeString2(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
    private Date getDateFromString(String strDate) {
        Date res = null;
        try {
            // With the two-digit yy pattern, SimpleDateFormat places the year within 80 years
            // before and 20 years after the moment the formatter was created. Any parse error is
            // swallowed, and null is returned.
            res = new SimpleDateFormat("MM.dd.yy").parse(strDate);
        } catch(Exception ex) {

        }
        return res;
    }
}
