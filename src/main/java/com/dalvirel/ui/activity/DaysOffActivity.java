/*
 * Lists the user's days-off requests for the current environment in three collapsible sections:
 * waiting approval, pending and past. getList fetches the requests once from onCreate and sorts
 * them into three in-memory lists. updateUI rebuilds all three containers from those lists, and
 * every change to the display goes through it. DaysOffEvent messages, handled on the main thread,
 * move a new or edited request to the top of the waiting list, and deleteDaysOff removes a request
 * from that list once the server confirms. Each row offers edit, which opens DaysOffNewActivity
 * with the request, and delete behind a confirmation dialog.
 */
package com.dalvirel.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvirel.R;
import com.dalvirel.etc.User;
import com.dalvirel.event.DaysOffEvent;
import com.dalvirel.model.DaysOff;
import com.dalvirel.nav.BaseActivity;
import com.dalvirel.network.NetworkAPI;
import com.dalvirel.ui.dialog.OtipoAlertDialog;
import com.dalvirel.ui.dialog.OtipoDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DaysOffActivity extends BaseActivity {

    LayoutInflater mLayoutInflater;

    ImageView ivArrowForWaitingApproval;
    ImageView ivArrowForPending;
    ImageView ivArrowForPast;

    ViewGroup layoutForWaitingApproval;
    ViewGroup layoutForPending;
    ViewGroup layoutForPast;
    /**
     * These three lists are the only source for updateUI; on each change the views are discarded
     * and reinflated from the lists rather than patched.
     */
    private ArrayList<DaysOff> mWaitingList = new ArrayList<>();
    private ArrayList<DaysOff> mPendingList = new ArrayList<>();
    private ArrayList<DaysOff> mPastDaysOffList = new ArrayList<>();
    /**
     * Parses from-dates of the form month.day.two-digit-year with the US locale, used only to
     * decide between pending and past.
     */
    SimpleDateFormat dateFormatter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daysoff);

        mLayoutInflater = getLayoutInflater();
        dateFormatter = new SimpleDateFormat("MM.dd.yy", Locale.US);

        layoutForWaitingApproval = (ViewGroup)findViewById(R.id.layoutForWaitingApproval);
        layoutForPending = (ViewGroup)findViewById(R.id.layoutForPending);
        layoutForPast = (ViewGroup)findViewById(R.id.layoutForPast);

        ivArrowForWaitingApproval = (ImageView)findViewById(R.id.ivArrowForWaitingApproval);
        ivArrowForPending = (ImageView)findViewById(R.id.ivArrowForPending);
        ivArrowForPast = (ImageView)findViewById(R.id.ivArrowForPast);

        // Called only here, so the lists start empty and are filled by a single response.
        getList();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs every time the screen becomes visible again, so this check avoids a second
        // registration, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering in onDestroy keeps the subscription alive while another activity is in
        // front, so events posted during that time still arrive.
        EventBus.getDefault().unregister(this);
    }

    /**
     * MAIN thread mode is needed because the handler ends in updateUI, which touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DaysOffEvent daysOffEvent){

        DaysOff daysOff = daysOffEvent.getDaysOff();
        if (daysOffEvent.isNew()) {
            mWaitingList.add(0, daysOff);
        } else {
            // An edited request is matched by id, and every copy is removed from waiting and
            // pending. It is then placed first in waiting, whatever section it was in before; the
            // past list is not searched.
            Iterator<DaysOff> iter = mWaitingList.iterator();
            while (iter.hasNext()){
                if (iter.next().getId().equals(daysOff.getId())) {
                    iter.remove();
                }
            }

            iter = mPendingList.iterator();
            while (iter.hasNext()){
                if (iter.next().getId().equals(daysOff.getId())) {
                    iter.remove();
                }
            }

            mWaitingList.add(0, daysOff);
        }
        updateUI();
    }

    private void getList() {

        // Captured before the request is sent, and used to split approved requests into past and
        // pending.
        Date currentDate = new Date();
        showProgress();
        NetworkAPI api = createRetrofit().create(NetworkAPI.class);
        Call<ResponseBody> call = api.getDaysOffList(User.getInstance().getCurrentEnvId());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                hideProgress();

                try {

                    // A null body, for instance on a non-2xx reply, throws here and ends in the
                    // generic error report.
                    String responseString = response.body().string();
                    JSONObject jsonResponse = new JSONObject(responseString);
                    boolean success = jsonResponse.getBoolean("success");
                    if (success) {

                        JSONArray itemsJSONArray = jsonResponse.getJSONArray("data");
                        if (itemsJSONArray != null) {

                            for (int i = 0; i < itemsJSONArray.length(); i++) {

                                JSONObject itemJSONObject = itemsJSONArray.getJSONObject(i);
                                DaysOff daysOff = new DaysOff(itemJSONObject);

                                try {
                                    // Sorting rule: waiting or disapproved goes to waiting
                                    // whatever the date. Otherwise a from-date before now is past
                                    // and anything else is pending. The parsed date is midnight,
                                    // so a request starting today already counts as past.
                                    Date date = dateFormatter.parse(daysOff.getFromDate());
                                    if (daysOff.getStatus().equals("waiting") || daysOff.getStatus().equals("disapproved")) {
                                        mWaitingList.add(daysOff);
                                    } else if (date.before(currentDate)) {
                                        mPastDaysOffList.add(daysOff);
                                    } else {
                                        mPendingList.add(daysOff);
                                    }
                                } catch (Exception ex) {
                                    mWaitingList.add(daysOff);
                                }
                            }
                        }
                        // Runs after the loop, so an empty data array still clears and redraws the
                        // sections.
                        updateUI();
                    } else {

                        String errorMessage = jsonResponse.getString("error_message");
                        reportApiError(errorMessage);
                    }
                }
                catch (Exception e) {

                    e.printStackTrace();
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

    /**
     * Each container is emptied first so repeated calls do not duplicate rows; past rows are built
     * without the edit button.
     */
    private void updateUI() {

        layoutForWaitingApproval.removeAllViews();
        for(DaysOff daysOff: mWaitingList){
            View view = getItemView(daysOff, true);
            layoutForWaitingApproval.addView(view);
        }

        layoutForPending.removeAllViews();
        for(DaysOff daysOff: mPendingList){
            View view = getItemView(daysOff, true);
            layoutForPending.addView(view);
        }

        layoutForPast.removeAllViews();
        for (DaysOff daysOff: mPastDaysOffList) {
            View view = getItemView(daysOff, false);
            layoutForPast.addView(view);
        }
    }

    private View getItemView(final DaysOff daysOff, boolean editable) {
        View view = mLayoutInflater.inflate(R.layout.list_item_daysoff, null);
        ((TextView) view.findViewById(R.id.tvDate)).setText(String.format("%s - %s", daysOff.getFromDate1(), daysOff.getToDate1()));
        TextView tvDisapproved = (TextView)view.findViewById(R.id.tvDisapproved);
        // A disapproved request stays in the waiting section but shows the disapproved label.
        if (daysOff.getStatus().equals("disapproved")) {
            tvDisapproved.setVisibility(View.VISIBLE);
        } else {
            tvDisapproved.setVisibility(View.GONE);
        }
        ImageView ivEdit = (ImageView) view.findViewById(R.id.ivEdit);
        ivEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(DaysOffActivity.this, DaysOffNewActivity.class);
                // Passing the object as an extra requires DaysOff to be Serializable or
                // Parcelable; the row's own instance is the one sent.
                intent.putExtra("daysOff", daysOff);
                goForward(DaysOffActivity.class.getName(), intent, true);
            }
        });
        // INVISIBLE keeps the icon's space in the row layout, whereas GONE would remove it.
        ivEdit.setVisibility(editable ? View.VISIBLE : View.INVISIBLE);

        ImageView ivDelete = (ImageView)view.findViewById(R.id.ivDelete);
        ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The delete request is sent only from the dialog's button callback, not from the
                // icon click itself.
                OtipoAlertDialog.showOtipoAlertDialog(DaysOffActivity.this, getString(R.string.warning_delete_daysoff), new OtipoDialog.OnDialogButtonClickedListener() {
                    @Override
                    public void onButtonClicked(int clickedIndex) {
                        deleteDaysOff(daysOff);
                    }
                });
            }
        });

        // Only waiting requests can be deleted.
        ivDelete.setVisibility(daysOff.getStatus().equals("waiting") ? View.VISIBLE : View.INVISIBLE);
        return view;
    }

    /**
     * Toggles a section container between VISIBLE and GONE, then picks the arrow from the new
     * state. A section just hidden shows ic_shift_down and one just shown shows ic_shift_right.
     */
    public void onSectionClick(View view) {

        switch (view.getId()) {

            case R.id.frameForWaitingApproval: {

                layoutForWaitingApproval.setVisibility(layoutForWaitingApproval.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
                ivArrowForWaitingApproval.setImageResource(layoutForWaitingApproval.getVisibility() != View.VISIBLE ? R.drawable.ic_shift_down : R.drawable.ic_shift_right);
                break;
            }
            case R.id.frameForPending: {

                layoutForPending.setVisibility(layoutForPending.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
                ivArrowForPending.setImageResource(layoutForPending.getVisibility() != View.VISIBLE ? R.drawable.ic_shift_down : R.drawable.ic_shift_right);
                break;
            }
            case R.id.frameForPast: {

                layoutForPast.setVisibility(layoutForPast.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
                ivArrowForPast.setImageResource(layoutForPast.getVisibility() != View.VISIBLE ? R.drawable.ic_shift_down : R.drawable.ic_shift_right);
                break;
            }
        }
    }

    public void onMakeNewRequest(View view) {
        // Unlike the edit path, no daysOff extra is attached.
        goForward(DaysOffActivity.class.getName(), new Intent(this, DaysOffNewActivity.class), true);
    }

    /**
     * Reuses the DaysOff instance captured by its row, so remove matches that exact object in
     * mWaitingList.
     */
    private void deleteDaysOff(final DaysOff daysOff) {
        showProgress();
        NetworkAPI api = createRetrofit().create(NetworkAPI.class);
        Call<ResponseBody> call = api.deleteDaysOff(User.getInstance().getCurrentEnvId(), daysOff.getId());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                hideProgress();

                try {

                    String responseString = response.body().string();
                    JSONObject jsonResponse = new JSONObject(responseString);
                    boolean success = jsonResponse.getBoolean("success");
                    if (success) {

                        // Only the waiting list is touched, which matches the rule that only
                        // waiting requests show a delete icon.
                        mWaitingList.remove(daysOff);
                        updateUI();
                    } else {

                        String errorMessage = jsonResponse.getString("error_message");
                        reportApiError(errorMessage);
                    }
                }
                catch (Exception e) {

                    e.printStackTrace();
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
}
