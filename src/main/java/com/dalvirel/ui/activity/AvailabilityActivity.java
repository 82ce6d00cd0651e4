/*
 * Shows one week of per-day availability, keyed by a Wednesday date, and lets the user mark days
 * yes or no, set a recurrence, add a comment and confirm the week. onResume builds a fresh list
 * and adapter, restores the week from User and loads it with requestListData. That JSON reply
 * fills the shared fields (lock state, comment, default availability) and the itemList that the
 * adapter reads. A row button posts one change through postAvailability; on success it runs
 * postCheckAvailability, which refreshes the validation label and then updates the row through a
 * listener. Child screens hand results back through static fields that doOnResume reads and
 * clears.
 */
package com.dalvirel.ui.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.dalvirel.R;
import com.dalvirel.etc.Helper;
import com.dalvirel.etc.User;
import com.dalvirel.model.DayAvailability;
import com.dalvirel.nav.BaseActivity;
import com.dalvirel.network.NetworkAPI;
import com.dalvirel.network.response.BaseResponse;
import com.dalvirel.ui.dialog.OtipoAlertDialog;
import com.dalvirel.ui.dialog.OtipoDialog;
import com.dalvirel.ui.dialog.RecurrenceDialog;
import com.tomergoldst.tooltips.ToolTipsManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AvailabilityActivity extends BaseActivity implements AdapterView.OnItemClickListener
{
    View lockCover;
    TextView tvComment;
    ImageView ivCommentInfo;
    Button buttonMaintain;
    Button buttonImDone;
    TextView lockMessageLabel;
    TextView tvAvailabilityValidation;
    ListView listView;
    /**
     * Set from the server's is_locked value. While it is true, the comment, maintain, validation
     * check and every row button show an alert instead of acting.
     */
    boolean isLocked = false;

    /**
     * The rows of the current week. The adapter's getCount and getView read this list directly, so
     * a change here only shows after notifyDataSetChanged.
     */
    List<DayAvailability> itemList;
    AvailabilityAdapter listAdapter;

    /**
     * Filled by requestListData or by the comment screen's result. updateCommentButton calls
     * length() on it, so it must be non-null before that runs.
     */
    String weekComment;
    int maintainWeeks;
    String numbersLabel;
    int requestedShifts;
    /**
     * Identifies the week on screen. Every request sends it formatted by Helper.stringFromDate,
     * and the prev and next buttons move it by seven days.
     */
    Date wednesdayDate;
    /**
     * The server's default for the week. updateRecurringButton shows the recurring control only on
     * rows whose selection differs from this value.
     */
    boolean defaultAvailable;
    String lockMessage;

    /**
     * Only dismissAll is called on it, at the start of each week load.
     */
    ToolTipsManager mToolTipsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_availability);
        // Fills the view fields through the ViewBinder. It has to run after setContentView so that
        // the ids exist in the inflated layout.
        ButterKnife.bind(this);

        mToolTipsManager = new ToolTipsManager();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // A new list and adapter are made on every resume, so rows from an earlier visit are gone
        // until the reload below fills the list.
        itemList = new ArrayList<>();
        listAdapter = new AvailabilityAdapter(this, R.layout.list_item_availability);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);

        // A week already chosen in this instance survives a resume; only a fresh instance takes
        // the last week stored in User.
        if (wednesdayDate == null)
            wednesdayDate = User.getInstance().getAvailabilityWednesdayDate();
        // Applies the lock state from the previous load before the new request returns; on the
        // first show it is false, which hides the cover.
        updateLocked();
        requestListData();
        // doOnResume also queues the validation check, and a second list load when
        // AvailabilityDayActivity.changed is set; none of these requests waits for another.
        doOnResume();
    }

    @Override
    public void onNavResume()
    {
        super.onNavResume();
        // Repeats only the result handling and the validation check; the list and adapter are left
        // as they are.
        doOnResume();
    }

    void doOnResume()
    {
        // Static fields serve as the return channel from the comment and day screens, and each is
        // reset after it is read so a later resume does not apply it twice. The comment result
        // wins: when both are set, the changed flag stays set until a later resume reloads the
        // list.
        if (AvailabilityCommentActivity.comment != null)
        {
            weekComment = AvailabilityCommentActivity.comment;
            requestedShifts = AvailabilityCommentActivity.requestedShifts;
            updateCommentButton();
            AvailabilityCommentActivity.comment = null;
        }
        else if (AvailabilityDayActivity.changed)
        {
            requestListData();
            AvailabilityDayActivity.changed = false;
        }

        postCheckAvailability(false); // post request validation to update label on availability page
    }

    void updateCommentButton()
    {
        // Example: an empty comment with requestedShifts 0 hides the info icon, while a non-empty
        // comment or a positive count shows it.
        if ((weekComment.length() > 0) || (requestedShifts > 0))
        {
            ivCommentInfo.setVisibility(View.VISIBLE);
        }
        else
        {
            ivCommentInfo.setVisibility(View.GONE);
        }
    }

    void requestListData()
    {
        // Closes any open tooltips before the rows they may point at are replaced.
        mToolTipsManager.dismissAll();

        User.getInstance().setAvailabilityWednesdayDate(wednesdayDate); // remember for later
        String date = Helper.stringFromDate(wednesdayDate);

        // showProgress here is paired with hideProgress in both callbacks below.
        showProgress();
        NetworkAPI service = createRetrofit().create(NetworkAPI.class);
        Call<ResponseBody> call = service.getAvailability(User.getInstance().getCurrentEnvId(), date);
        call.enqueue(new Callback<ResponseBody>()
        {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
            {
                hideProgress();
                try
                {
                    // Retrofit leaves body() null for a non-2xx reply, so string() throws and the
                    // catch reports the generic error.
                    String json = response.body().string();
                    JSONObject responseJSON = new JSONObject(json);
                    boolean success = responseJSON.getBoolean("success");
                    if (success)
                    {
                        JSONObject jsonObject = responseJSON.getJSONObject("data");
                        // Each getter throws JSONException when its key is missing. That jumps to
                        // the catch, leaving the fields assigned so far updated and the list
                        // unchanged.
                        lockMessage = jsonObject.getString("lock_message");
                        weekComment = jsonObject.getString("the_comment");
                        requestedShifts = jsonObject.getInt("requested");
                        defaultAvailable = jsonObject.getBoolean("default_available");
                        isLocked = jsonObject.getBoolean("is_locked");
                        numbersLabel = jsonObject.getString("numbers_label");

                        JSONArray daysArray = jsonObject.getJSONArray("days_availability");

                        // The list is cleared in place because the adapter holds and reads this
                        // same list object.
                        itemList.clear();
                        for (int i = 0; i < daysArray.length(); i++)
                        {
                            JSONObject jday = daysArray.getJSONObject(i);
                            DayAvailability item = new DayAvailability(jday);
                            itemList.add(item);
                        }
                        listAdapter.notifyDataSetChanged();

                        // isLocked and lockMessage are fresh at this point, so the cover and the
                        // comment icon are redrawn from them.
                        updateLocked();

                        updateCommentButton();
                    }
                    else
                    {
                        String errorMessage = responseJSON.getString("error_message");
                        reportApiError(errorMessage);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    reportApiError("getAvailability error!");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t)
            {
                hideProgress();
                reportApiError("getAvailability error!");
            }
        });
    }

    void updateLocked()
    {
        // lockMessageLabel is only written while the week is locked; when unlocked the whole cover
        // is hidden, so its old text does not show.
        if (isLocked)
        {
            lockCover.setVisibility(View.VISIBLE);
            lockMessageLabel.setText(lockMessage);
        }
        else
            lockCover.setVisibility(View.GONE);
    }

    @Override
    public void backPressed(View v)
    {
        goBack();
    }

    public void chevronPressed(View v)
    {
        // The tag is the row's DayAvailability, which getView stores on layoutGo. The day screen
        // reports changes back through AvailabilityDayActivity.changed.
        DayAvailability item = (DayAvailability)v.getTag();

        Intent intent = new Intent(this, AvailabilityDayActivity.class);
        intent.putExtra("wednesday_date", wednesdayDate);
        intent.putExtra("day_id", item.dayId);
        intent.putExtra("day_title", item.getTitle());
        intent.putExtra("day_sub_title", item.getSubtitle());
        // Passes on the flag this activity was started with, defaulting to false when it is
        // absent.
        intent.putExtra("availabilityPreferenceFeatureEnabled", getIntent().getBooleanExtra("availabilityPreferenceFeatureEnabled", false));

        goForward("AvailabilityDayActivity", intent);
    }

    public void imDonePressed(View v)
    {
        // Sends the check with confirmation; the reply is shown in a dialog that may close this
        // screen.
        postCheckAvailability(true);
    }

    private void postImDone()
    {
        String date = Helper.stringFromDate(wednesdayDate);

        NetworkAPI service = createRetrofit().create(NetworkAPI.class);
        Call<BaseResponse> call = service.postImDone(User.getInstance().getCurrentEnvId(), date);
        call.enqueue(new Callback<BaseResponse>()
        {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response)
            {
                hideProgress();
                // success or not, we simply go back in this case - no need to display error alerts
                goBack();
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t)
            {
                hideProgress();
                // success or not, we simply go back in this case - no need to display error alerts
                goBack();
            }
        });
    }

    /**
     * Post Availability Scheduling Preference Check for Per day Availability
     *
     * @param isConfirmImDone true: To send the confirmation , false: Just To know the Availability
     *                        is aligned with the preferences
     */
    public void postCheckAvailability(boolean isConfirmImDone, boolean available, OnAvailabilityChangeClickListener listener)
    {
        // A lock stops the check before any request is sent. Because doOnResume calls this too, a
        // locked week shows the alert on every resume.
        if (isLocked)
        {
            alert("Schedule is locked", lockMessage);
            return;
        }

        String date = Helper.stringFromDate(wednesdayDate);

        showProgress();
        NetworkAPI service = createRetrofit().create(NetworkAPI.class);
        // The server gets "1" to record the confirmation, or "0" to validate only.
        Call<ResponseBody> call = service.postCheck(User.getInstance().getCurrentEnvId(), date, isConfirmImDone ? "1" : "0");
        call.enqueue(new Callback<ResponseBody>()
        {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
            {
                hideProgress();
                try
                {
                    String json = response.body().string();
                    JSONObject responseJSON = new JSONObject(json);
                    boolean success = responseJSON.getBoolean("success");
                    if (success)
                    {
                        JSONObject jsonObject = responseJSON.getJSONObject("data");
                        String title = jsonObject.getString("title");
                        String message = jsonObject.getString("message");
                        // getBoolean throws when status is missing, so that case ends in the outer
                        // catch and reportApiError.
                        boolean status = jsonObject.getBoolean("status");
                        // go back after the dialog only when the check passed without a message
                        boolean doReturn;
                        try
                        {
                            doReturn = ((message == null) || message.length() <= 0) && jsonObject.getBoolean("status");
                        }
                        catch (Exception e)
                        {
                            doReturn = false;
                        }

                        // The confirm path shows a dialog. The silent path only updates the
                        // validation label and then hands the caller's listener the value the
                        // caller passed in.
                        if (isConfirmImDone)
                        {
                            showValidationDialog(title, message, doReturn);
                        }
                        else
                        {
                            if (!status)
                            {
                                tvAvailabilityValidation.setText(String.format("%s", message));
                                tvAvailabilityValidation.setVisibility(View.VISIBLE);
                            }
                            else
                                tvAvailabilityValidation.setVisibility(View.INVISIBLE);

                            // Reached only after a successful, readable reply. On any error the
                            // listener never runs, so the row keeps its previous selection.
                            if(listener != null)
                                listener.onFinished(available);
                        }
                    }
                    else
                    {
                        String errorMessage = responseJSON.getString("error_message");
                        reportApiError(errorMessage);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    reportApiError("postCheck error!");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t)
            {
                hideProgress();
                reportApiError("postCheck error!");
            }
        });
    }

    public void postCheckAvailability(boolean isConfirmImDone)
    {
        // With no listener, the available value passed here has no effect.
        postCheckAvailability(isConfirmImDone, false, null);
    }

    public void commentPressed(View v)
    {
        if (isLocked)
        {
            alert("Schedule is locked", lockMessage);
            return;
        }

        // The comment comes back through AvailabilityCommentActivity's static fields, which
        // doOnResume reads, not through the activity result.
        Intent intent = new Intent(this, AvailabilityCommentActivity.class);
        intent.putExtra("wednesday_date", wednesdayDate);
        intent.putExtra("comment", weekComment);
        intent.putExtra("requested_shifts", requestedShifts);
        intent.putExtra("numbers_label", numbersLabel);

        // Request code 42 is also used for the maintain screen below.
        startActivityForResult(intent, 42);
    }

    public void maintainPressed(View v)
    {
        if (isLocked)
        {
            alert("Schedule is locked", lockMessage);
            return;
        }

        Intent intent = new Intent(this, AvailabilityMaintainActivity.class);
        maintainWeeks = 4; // default
        intent.putExtra("wednesday_date", wednesdayDate);
        intent.putExtra("maintain_weeks", maintainWeeks);

        startActivityForResult(intent, 42);
    }

    public void prevPressed(View v)
    {
        // Steps back seven days. The reload also stores the new week in User through
        // requestListData.
        wednesdayDate = Helper.dateByAddingDays(wednesdayDate, -7);
        requestListData();
    }

    public void calendarPressed(View v)
    {
        showDatePicker(wednesdayDate, new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
            {
                Calendar cal = Calendar.getInstance();
                // monthOfYear from the picker is zero-based, as Calendar.set expects.
                cal.set(year, monthOfYear, dayOfMonth);
                // The picked date is passed through Helper.makeWednesday, and a reload only
                // happens when the result differs from the current wednesdayDate.
                Date d = Helper.makeWednesday(cal.getTime());
                if (d.compareTo(wednesdayDate) != 0)
                {
                    wednesdayDate = d;
                    requestListData();
                }
            }
        });
    }

    public void nextPressed(View v)
    {
        wednesdayDate = Helper.dateByAddingDays(wednesdayDate, 7);
        requestListData();
    }

    void showDatePicker(Date date, DatePickerDialog.OnDateSetListener listener)
    {
        // show date picker
        Calendar cal = Calendar.getInstance();
        // A null date leaves the calendar at the current time, so the picker opens on today.
        if (date != null)
            cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        new DatePickerDialog(this, listener, year, month, day).show();
    }

    /**
     * Does nothing. The adapter reports every row as disabled, and each row's buttons carry their
     * own listeners.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
    }

    // post
    void postAvailability(final String dayId, final boolean available, final OnAvailabilityChangeClickListener listener)
    {
        // On success the validation check runs, and its listener updates the row. On rejection the
        // error goes into the validation label and the week is reloaded, so the row returns to the
        // server's state.
        String date = Helper.stringFromDate(wednesdayDate);

        showProgress();
        NetworkAPI service = createRetrofit().create(NetworkAPI.class);
        // The choice is sent as "1" for yes and "0" for no.
        Call<BaseResponse> call = service.postDayAvailability(User.getInstance().getCurrentEnvId(), date, dayId, available ? "1" : "0");
        call.enqueue(new Callback<BaseResponse>()
        {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response)
            {
                hideProgress();
                BaseResponse body = response.body();
                // body is null for a non-2xx reply, which counts as a failure here.
                boolean success = body != null && body.isSuccess();
                if (success)
                {
                    // Hides any earlier message; postCheckAvailability then shows or hides it
                    // again from its own reply.
                    tvAvailabilityValidation.setVisibility(View.INVISIBLE);
                    postCheckAvailability(false, available, listener);
                }
                else
                {
                    String errorMessage = body != null ? body.getErrorMessage() : "postDayAvailability error!";
                    tvAvailabilityValidation.setText(String.format("%s", errorMessage));
                    tvAvailabilityValidation.setVisibility(View.VISIBLE);
                    requestListData();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t)
            {
                hideProgress();
                // A network failure is only reported. Nothing was changed locally, so the row
                // still shows its old state.
                reportApiError("postDayAvailability error!");
            }
        });
    }

    void postRecurrence(final String dayId, final int recurrence)
    {
        String date = Helper.stringFromDate(wednesdayDate);
        showProgress();
        NetworkAPI service = createRetrofit().create(NetworkAPI.class);
        // The count is sent as a string, plus a flag that is "1" for any recurrence above 0.
        // Example: recurrence 3 sends "3" and "1", and recurrence 0 sends "0" and "0".
        Call<BaseResponse> call = service.postDayRecurrence(User.getInstance().getCurrentEnvId(), date, dayId, String.valueOf(recurrence), recurrence > 0 ? "1" : "0");
        call.enqueue(new Callback<BaseResponse>()
        {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response)
            {
                // On success the local value is already set, so nothing else happens. A rejection
                // is reported and the week reloaded, so the rows show the server's state again.
                hideProgress();
                BaseResponse body = response.body();
                if (body == null || !body.isSuccess())
                {
                    requestListData();
                    reportApiError(body != null ? body.getErrorMessage() : "postDayRecurrence error!");
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t)
            {
                hideProgress();
                // A network failure is only reported; the recurrence already set locally stays and
                // the week is not reloaded.
                reportApiError("postDayRecurrence error!");
            }
        });
    }

    private void showValidationDialog(String title, String message, boolean doReturn)
    {
        // A null or empty message falls back to the success_submitted text.
        if (TextUtils.isEmpty(message))
            message = getString(R.string.success_submitted);
        OtipoAlertDialog.showOtipoAlertDialog(AvailabilityActivity.this, message, new OtipoDialog.OnDialogButtonClickedListener()
        {
            @Override
            public void onButtonClicked(int which)
            {
                // When doReturn is false, closing the dialog leaves the user on this screen.
                if (doReturn)
                    goBack();
            }
        });
    }

    // ==
    // list adapter class
    // ==
    class AvailabilityAdapter extends ArrayAdapter<DayAvailability>
    {
        public boolean isClickable = true;
        /**
         * Cast to Activity when a row is inflated, so the adapter must be built with an Activity.
         */
        Context context;
        int resId;

        AvailabilityAdapter(Context context, int resId)
        {
            super(context, resId);
            this.context = context;
            this.resId = resId;
        }

        @Override
        public int getCount()
        {
            // Counts the activity's itemList, not ArrayAdapter's own storage, which is never
            // filled; getView reads the same list by position.
            return itemList.size();
        }

        @Override
        public boolean isEnabled(int position)
        {
            // Every row reports disabled, so the ListView does not treat the row itself as
            // clickable.
            return false;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View row = convertView;
            final Holder holder;
            final DayAvailability item = itemList.get(position);

            // New rows cache their child views in a Holder stored as the tag, and recycled rows
            // reuse it. Every property below is therefore set on each call, or a recycled row
            // would keep the previous day's state.
            if (row == null)
            {
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                row = inflater.inflate(R.layout.list_item_availability, parent, false);
                holder = new Holder();
                holder.rootView = (ViewGroup)row.findViewById(R.id.rootView);
                holder.textTitle = (TextView)row.findViewById(R.id.title);
                holder.textSubtitle = (TextView)row.findViewById(R.id.subtitle);
                holder.buttonNo = (ImageButton)row.findViewById(R.id.button_no);
                holder.buttonYes = (ImageButton)row.findViewById(R.id.button_yes);
                holder.buttonHoliday = (ImageView)row.findViewById(R.id.button_holiday);
                holder.ivMissingStuff = (ImageView)row.findViewById(R.id.ivMissingStuff);
                holder.layoutRecurring = row.findViewById(R.id.layoutRecurring);
                holder.buttonLocked = (ImageButton)row.findViewById(R.id.button_locked);
                holder.buttonRecurring = (ImageView)row.findViewById(R.id.button_recurring);
                holder.labelRecurring = (TextView)row.findViewById(R.id.label_recurring);
                holder.lockComment = (TextView)row.findViewById(R.id.lock_comment);
                holder.ivDaysOffIndicator = (ImageView)row.findViewById(R.id.ivDaysOffIndicator);
                holder.layoutGo = row.findViewById(R.id.layoutGo);
                row.setTag(holder);
            }
            else
            {
                holder = (Holder)row.getTag();
            }
            // Refreshed on every bind. The recurrence dialog and updateRecurringButton read
            // itemList through it, so they act on whichever day the row shows now.
            holder.position = position;

            try
            {
                holder.textTitle.setText(item.getTitle());
                holder.textSubtitle.setText(item.getSubtitle());
                // Restores the normal images, which the undecided branch below swaps for the maybe
                // images.
                holder.buttonYes.setImageResource(R.drawable.button_yes_selector);
                holder.buttonNo.setImageResource(R.drawable.button_no_selector);
                holder.ivDaysOffIndicator.setVisibility(View.INVISIBLE);

                // Rows with available YES or NO hide this icon again below. updateRecurringButton at
                // the end then shows it once more for manager-blocked days.
                if (item.isBlockedByManager)
                {
                    holder.buttonLocked.setVisibility(View.VISIBLE);
                    holder.buttonLocked.setImageResource(R.drawable.btn_loc_man);
                    holder.lockComment.setVisibility(View.GONE);
                }

                if (item.available == DayAvailability.YES)
                {
                    holder.lockComment.setVisibility(View.GONE);
                    holder.buttonLocked.setVisibility(View.GONE);
                    holder.setAvailable(true);
                    holder.layoutGo.setEnabled(true);
                }
                else if (item.available == DayAvailability.NO)
                {
                    holder.lockComment.setVisibility(View.GONE);
                    holder.buttonLocked.setVisibility(View.GONE);
                    holder.setAvailable(false);
                    holder.layoutGo.setEnabled(true);
                }
                else if (item.available == DayAvailability.DAYOFF || item.available == DayAvailability.NA)
                {
                    if (item.available == DayAvailability.DAYOFF)
                    {
                        holder.lockComment.setVisibility(View.GONE);
                        holder.ivDaysOffIndicator.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        holder.lockComment.setVisibility(View.VISIBLE);
                    }

                    holder.buttonYes.setSelected(false);
                    holder.buttonNo.setSelected(false);
                    holder.buttonYes.setEnabled(false);
                    holder.buttonNo.setEnabled(false);
                    holder.buttonLocked.setEnabled(false);
                    holder.layoutGo.setEnabled(false);
                }
                else
                {
                    // Any other value leaves both buttons enabled and unselected, showing the
                    // maybe images.
                    holder.lockComment.setVisibility(View.GONE);
                    holder.buttonYes.setSelected(false);
                    holder.buttonNo.setSelected(false);
                    holder.buttonYes.setEnabled(true);
                    holder.buttonNo.setEnabled(true);
                    holder.layoutGo.setEnabled(true);
                    holder.buttonYes.setImageResource(R.drawable.button_yes_maybe);
                    holder.buttonNo.setImageResource(R.drawable.button_no_maybe);
                }

                // INVISIBLE keeps the icon's space, so the titles stay aligned on rows without a
                // holiday.
                holder.buttonHoliday.setVisibility(item.isHoliday() ? View.VISIBLE : View.INVISIBLE);
                holder.buttonHoliday.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        showToast(item.getHoliday());
                    }
                });

                holder.ivMissingStuff.setVisibility(item.isMoreEmployeesRequired ? View.VISIBLE : View.GONE);

                holder.buttonYes.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The lock is checked at click time, since isLocked can change after the
                        // row was bound.
                        if (isLocked)
                            alert("Schedule is locked", lockMessage);
                        else if (item.isBlockedByManager)
                            alert("Locked By Manager", getResources().getString(R.string.lock_message));
                        else
                            postAvailability(item.dayId, true, new OnAvailabilityChangeClickListener()
                            {
                                @Override
                                public void onFinished(boolean isAvailable)
                                {
                                    // isAvailable is the value given to postAvailability and
                                    // echoed by postCheckAvailability. item.available only changes
                                    // after the post and the check both succeed.
                                    item.available = isAvailable ? DayAvailability.YES : DayAvailability.NO;
                                    holder.setAvailable(isAvailable);
                                }
                            });
                    }
                });
                holder.buttonNo.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (isLocked)
                            alert("Schedule is locked", lockMessage);
                        else if (item.isBlockedByManager)
                            alert("Locked By Manager", getResources().getString(R.string.lock_message));
                        else
                            postAvailability(item.dayId, false, new OnAvailabilityChangeClickListener()
                            {
                                @Override
                                public void onFinished(boolean isAvailable)
                                {
                                    // Same as the yes button: the local value and the row change
                                    // only after the server accepted the post and the check
                                    // finished.
                                    item.available = isAvailable ? DayAvailability.YES : DayAvailability.NO;
                                    holder.setAvailable(isAvailable);
                                }
                            });
                    }
                });
                // chevronPressed reads this tag to learn which day to open.
                holder.layoutGo.setTag(item);

                // 53 entries whose index is the number of weeks: 0 means none, 1 is singular, and
                // 2 to 52 are formatted. The chosen index becomes day.recurrence directly. The
                // array is rebuilt on every bind.
                String[] options = new String[53];
                options[0] = "No recurrence";
                options[1] = "1 Week";
                for (int i = 2; i < 53; i++)
                    options[i] = String.format("%d Weeks", i);
                holder.layoutRecurring.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (isLocked)
                            alert("Schedule is locked", lockMessage);
                        else if (item.isBlockedByManager)
                            alert("Locked By Manager", getResources().getString(R.string.lock_message));
                        else
                        {
                            RecurrenceDialog dialog = new RecurrenceDialog(AvailabilityActivity.this);
                            dialog.setItems(options, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Reads by holder.position at click time rather than the
                                    // captured item, so the edit goes to the day the row shows
                                    // when the dialog is answered.
                                    DayAvailability day = itemList.get(holder.position);
                                    day.recurrence = which;
                                    // The local value and the row are updated before the post
                                    // completes; a rejected post reloads the week.
                                    holder.updateRecurringButton();
                                    postRecurrence(day.dayId, day.recurrence);
                                }
                            });
                            dialog.show();
                        }
                    }
                });
                // Runs last, so the lock icon and the recurring control match the selection set
                // above.
                holder.updateRecurringButton();
            }
            catch (Exception e)
            {
            }
            return row;
        }

        class Holder
        {
            int position;
            ViewGroup rootView;
            TextView textTitle;
            TextView textSubtitle;
            ImageButton buttonYes;
            ImageButton buttonNo;
            ImageButton buttonLocked;
            ImageView buttonRecurring;
            ImageView buttonHoliday;
            ImageView ivMissingStuff;
            TextView labelRecurring;
            View layoutRecurring;
            View layoutGo;
            TextView lockComment;
            ImageView ivDaysOffIndicator;

            void setAvailable(boolean available)
            {
                // The selected button is disabled and the other one enabled, so only a change can
                // be posted. Example: true selects and disables yes and leaves no clickable.
                buttonYes.setSelected(available);
                buttonNo.setSelected(!available);
                buttonYes.setEnabled(!available);
                buttonNo.setEnabled(available);
                buttonYes.setImageResource(R.drawable.button_yes_selector);
                buttonNo.setImageResource(R.drawable.button_no_selector);
                // The recurring control depends on the selection just set, so it is refreshed here
                // as well.
                updateRecurringButton();
            }

            void updateRecurringButton()
            {
                // show the lock icon when the day is locked by manager
                DayAvailability day = itemList.get(position);
                if (day.isBlockedByManager)
                {
                    buttonLocked.setVisibility(View.VISIBLE);
                    buttonLocked.setImageResource(R.drawable.btn_loc_man);
                }
                else
                    buttonLocked.setVisibility(View.GONE);

                // The recurring control shows only when the selection goes against the server
                // default: no on a default-available week, or yes on a default-unavailable week.
                // Undecided rows have neither button selected, so it stays hidden there.
                if (buttonNo.isSelected() && defaultAvailable)
                    buttonRecurring.setVisibility(View.VISIBLE);
                else if (buttonYes.isSelected() && !defaultAvailable)
                    buttonRecurring.setVisibility(View.VISIBLE);
                else
                    buttonRecurring.setVisibility(View.INVISIBLE);

                // The label follows the button's visibility, so both appear and hide together.
                labelRecurring.setVisibility(buttonRecurring.getVisibility());
                int recurrence = itemList.get(position).recurrence;
                // Example: 0 shows the plain icon and no text, 1 shows the one_week string, and 3
                // fills the n_weeks text from t with 3.
                if (recurrence == 0)
                {
                    buttonRecurring.setImageResource(R.drawable.button_recurring);
                    labelRecurring.setText("");
                }
                else if (recurrence == 1)
                {
                    buttonRecurring.setImageResource(R.drawable.button_recurring_checked);
                    labelRecurring.setText(R.string.one_week);
                }
                else
                {
                    buttonRecurring.setImageResource(R.drawable.button_recurring_checked);
                    labelRecurring.setText(String.format(t(R.string.n_weeks), recurrence));
                }
            }
        }
    }
}
