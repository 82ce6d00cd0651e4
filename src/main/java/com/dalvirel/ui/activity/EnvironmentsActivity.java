/*
 * Start screen that lists the user's environments and opens the dashboard for one of them.
 * onCreate binds the views, registers the screen on App, and either starts login or loads the
 * profile. Each resume clears the current environment and, when the user is logged in, reloads the
 * list. After the list arrives, processEnvironments picks an environment from a pending
 * notification, from the stored current id or from a single-entry list; otherwise the user taps
 * one. selectEnvironment copies presentation settings into the User singleton, and only after that
 * does showMenu store the environment and start DashboardActivity in a cleared task.
 */
package com.dalvirel.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.dalvirel.App;
import com.dalvirel.R;
import com.dalvirel.etc.Helper;
import com.dalvirel.etc.User;
import com.dalvirel.model.Environment;
import com.dalvirel.model.Profile;
import com.dalvirel.nav.BaseActivity;
import com.dalvirel.network.NetworkAPI;
import com.dalvirel.network.response.EnvironmentResponse;
import com.dalvirel.network.response.ProfileResponse;
import com.dalvirel.ui.dialog.OtipoConfirmDialog;
import com.dalvirel.ui.dialog.OtipoDialog;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class EnvironmentsActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * reloadAll sets this, and only the list request's callbacks clear it, so a second reload
     * while one is in flight is ignored.
     */
    boolean isReloading = false;
    EnvAdapter listAdapter;
    /**
     * Each successful list response replaces this list whole. EnvAdapter reads its rows from this
     * field, not from its own storage.
     */
    List<Environment> envList;

    @Bind(R.id.tvUserName) TextView tvUserName;
    @Bind(R.id.ivAvatar) ImageView ivAvatar;
    @Bind(android.R.id.list) ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_environments);

        // Fills the @Bind fields through EnvironmentsActivity$$ViewBinder; they must be bound
        // before listView is used below.
        ButterKnife.bind(this);

        // App keeps a reference to this screen. onDestroy clears it only if it still points here,
        // so a newer instance's reference is kept.
        App.getInstance().envActivity = this;
        initGCM();

        envList = new ArrayList<Environment>();
        // The adapter reads envList, so this empty list shows no rows until a response arrives.
        listAdapter = new EnvAdapter(this, R.layout.list_item_environment);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);

        User user = User.getInstance();
        // A logged-out user goes to login. Otherwise only the profile is fetched here; the list is
        // loaded when onResume reaches reloadAll.
        if(!user.isLoggedIn()) {
            showLogin();
        }
        else {
            requestProfile();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(App.getInstance().envActivity == this) {
            App.getInstance().envActivity = null;
        }
    }

    /* ==================================================================================================
    ** Reloading
    ** ================================================================================================*/

    public void reloadAll() {
        if(isReloading) {
            return;
        }
        isReloading = true;

        // The list request runs asynchronously; the header below is refreshed from cached profile
        // data without waiting for it.
        requestEnvList();

        // This runs right after the request is queued, so it redraws the current list; the
        // response callback notifies again with the new data.
        listAdapter.notifyDataSetChanged();

        updateUserInfo();
    }

    /* ==================================================================================================
    ** User info
    ** ================================================================================================*/

    void updateUserInfo() {
        String greeting;
        Profile profile = User.getInstance().getProfile();
        if(profile != null) {
            // Greets by first name when a profile is cached; without one, a plain greeting and the
            // placeholder avatar are shown.
            greeting = String.format("Hi, %s", User.getInstance().getProfile().firstName);

            Helper.displayAvatar(profile.avatar, ivAvatar, R.drawable.ic_avatar_placeholder);
        }
        else {
            greeting = "Hi";
            ivAvatar.setImageResource(R.drawable.ic_avatar_placeholder);
        }

        tvUserName.setText(greeting);
    }

    /* ==================================================================================================
    ** LIFE CYCLE
    ** ================================================================================================*/

    @Override
    public void onResume() {
        super.onResume();
        // The activity resume and the navigation resume from BaseActivity both lead to the same
        // reset and reload.
        onGenericResume();
    }

    @Override
    public void onNavResume() {
        super.onNavResume();
        onGenericResume();
    }

    void onGenericResume() {
        User user = User.getInstance();
        // Returning here with an environment set clears both the environment and its id.
        if(user.getCurrentEnv() != null) {
            user.setCurrentEnvId(null);
            user.setCurrentEnv(null);
        }

        if(user.isLoggedIn()) {
            reloadAll();
        }
    }

    /* ==================================================================================================
     ** Navigation
     ** ================================================================================================*/

    public void showLogin() {
        User user = User.getInstance();
        // Logging out clears cached dates, the token and the login flag before LoginActivity
        // starts; this screen is not finished.
        user.clearDateCache();
        user.setToken(null);
        user.setDidLogin(false);

        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    /* ==================================================================================================
    ** LIST
    ** ================================================================================================*/

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions map directly to envList, the same list EnvAdapter draws from.
        Environment env = envList.get(position);
        selectEnvironment(env);
    }

    /* ==================================================================================================
     ** Profile
     ** ================================================================================================*/

    void requestProfile() {
        Retrofit retrofit = createRetrofit();
        NetworkAPI api = retrofit.create(NetworkAPI.class);
        Call<ProfileResponse> call = api.getProfile();
        call.enqueue(new Callback<ProfileResponse>() {
            @Override
            public void onResponse(Call<ProfileResponse> call, Response<ProfileResponse> response) {
                hideProgress();

                ProfileResponse profileResponse = response.body();
                // A null body, as on an HTTP error status, counts as failure, and only then is the
                // fallback message used.
                boolean success = profileResponse != null && profileResponse.isSuccess();

                if(success) {
                    User.getInstance().setProfile(profileResponse.getProfile());
                    updateUserInfo();
                }
                else {
                    String error = profileResponse != null ? profileResponse.getErrorMessage() : "Error!";
                    reportApiError(error);
                }
            }

            @Override
            public void onFailure(Call<ProfileResponse> call, Throwable t) {
                hideProgress();
                reportApiError("getProfile error!");
            }
        });

    }

    /* ==================================================================================================
    ** Environments
    ** ================================================================================================*/

    void requestEnvList() {
        showProgress();

        Retrofit retrofit = createRetrofit();
        NetworkAPI api = retrofit.create(NetworkAPI.class);
        Call<EnvironmentResponse> call = api.getWorkspaceList();
        call.enqueue(new Callback<EnvironmentResponse>() {
            @Override
            public void onResponse(Call<EnvironmentResponse> call, Response<EnvironmentResponse> response) {
                hideProgress();
                EnvironmentResponse environmentResponse = response.body();
                boolean success = environmentResponse != null && environmentResponse.isSuccess();
                if(success) {
                    // The new list is taken as returned and drawn before processEnvironments may
                    // select an entry on its own.
                    envList = environmentResponse.getEnvironments();
                    listAdapter.notifyDataSetChanged();
                    processEnvironments();
                }
                else {
                    String errorText = environmentResponse != null ? environmentResponse.getErrorMessage() : "There is problem getting workspaces. Please try again.";
                    reportApiError(errorText);
                }
                // Cleared on every outcome, so reloadAll can run again.
                isReloading = false;
            }

            @Override
            public void onFailure(Call<EnvironmentResponse> call, Throwable t) {
                hideProgress();
                reportApiError("There is problem getting workspaces. Please try again.");
                isReloading = false;
            }
        });
    }

    private void processEnvironments() {
        User user = User.getInstance();
        String currentEnvId = user.getCurrentEnvId();

        // With no environments, the token and login flag are cleared and a dialog is shown; only
        // button index 1 leads to the login screen.
        if(envList == null || envList.isEmpty()) {
            user.setToken(null);
            user.setDidLogin(false);
            OtipoConfirmDialog dialog = new OtipoConfirmDialog(this, getString(R.string.error_login), getString(R.string.error_not_accociated_environment), false);
            dialog.setButtonNames(getString(R.string.ok), getString(R.string.cancel));
            dialog.setOnDialogButtonClickedListener(new OtipoDialog.OnDialogButtonClickedListener() {
                @Override
                public void onButtonClicked(int buttonIndex) {
                    if(buttonIndex == 1) {
                        showLogin();
                    }
                }
            });
            dialog.show();
        }
        else if(MainActivity.notification != null && MainActivity.notification.hasExtra("w")){
            String wid = MainActivity.notification.getStringExtra("w");
            MainActivity.notification.removeExtra("w");
            for(Environment env : envList) {
                if(wid.equals(env.id)) {
                    selectEnvironment(env);
                    break;
                }
            }
        }
        else if(currentEnvId != null) {
            for(Environment env : envList) {
                if(currentEnvId.equals(env.id)) {
                    selectEnvironment(env);
                    break;
                }
            }
        }
        else if(envList.size() == 1) {
            Environment env = envList.get(0);
            selectEnvironment(env);
        }
    }

    void selectEnvironment(final Environment env) {
        final User user = User.getInstance();
        // Nothing happens for a logged-out user, and no message is shown.
        if(!user.isLoggedIn())
            return;

        showProgress();
        Retrofit retrofit = createRetrofit();
        NetworkAPI api = retrofit.create(NetworkAPI.class);
        Call<ResponseBody> call = api.getAppPresentationInfo(env.id);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                hideProgress();
                try {
                    String strData = response.body().string();
                    JSONObject object = new JSONObject(strData);
                    // Keys are read in this order. An absent body, a missing key or a wrong type
                    // throws, and the dashboard is not opened.
                    JSONObject dataObj = object.getJSONObject("data");
                    user.userId = dataObj.getString("user_id");
                    user.profileKey = dataObj.getString("profile_key");
                    user.isCorporateContactEnabled = dataObj.getBoolean("corporate_contact_enabled");
                    user.contactTitle = dataObj.getString("corporate_title");
                    user.primaryEmail = dataObj.getString("corporate_primary_email");
                    user.setUserEmail(dataObj.getString("user_email"));
                    user.showTeamScreen = dataObj.getBoolean("show_team_screen");
                    user.showScheduleGridView = dataObj.getBoolean("show_schedule_grid_view");
                    user.showClock = dataObj.getBoolean("show_clock");
                    user.showDaysOff = dataObj.getBoolean("show_days_off");
                    user.showDailySchedule = dataObj.getBoolean("daily_schedule_enabled");
                    // show_my_availability_page is the only optional key here; it defaults to true
                    // when absent.
                    if(dataObj.has("show_my_availability_page")) {
                        user.showMyAvailabilityPage = dataObj.getBoolean("show_my_availability_page");
                    } else {
                        user.showMyAvailabilityPage = true;
                    }
                    user.hideEditOptionOnMyWorkHours = dataObj.getBoolean("hide_edit_button_my_work_hours");
                    user.ignoreTimeLocationsInTimeClock = dataObj.getBoolean("ignore_time_locations_in_timeclock");
                    user.myCalendarEntryByUrl = dataObj.getBoolean("mycalendar_entry_by_url");
                } catch(Exception ex) {
                    reportApiError("getAppPresentationInfo error!");
                    return;
                }
                showMenu(env);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                hideProgress();
                reportApiError("getAppPresentationInfo error!");
            }
        });
    }

    void showMenu(Environment env) {
        // The environment and its id are stored before DashboardActivity starts;
        // DaysOffNewActivity reads the id from User for its requests.
        User.getInstance().setCurrentEnv(env);
        User.getInstance().setCurrentEnvId(env.id);

        Intent intent = new Intent(this, DashboardActivity.class);
        // NEW_TASK together with CLEAR_TASK makes the dashboard the root of a fresh task, and
        // finish below also ends this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        goForward("DashboardActivity", intent, true);

        finish();
    }

    /* ==================================================================================================
    ** Error
    ** ================================================================================================*/

    private void showError(String error) {
        // Reports the message, then hides the progress indicator.
        reportApiError(error);
        hideProgress();
    }


    /* ==================================================================================================
   ** Adapter
   ** ================================================================================================*/

    class EnvAdapter extends ArrayAdapter<Environment> {

        /**
         * The context must be an Activity, because getView casts it to inflate rows.
         */
        Context context;
        int resId;
        /**
         * isEnabled returns this for every row, so while it is true every row is clickable.
         */
        public boolean isClickable = true;

        EnvAdapter(Context context, int resId) {
            super(context, resId);
            this.context = context;
            this.resId = resId;
        }

        @Override
        public int getCount() {
            // The count comes from envList, so rows change by replacing that list and calling
            // notifyDataSetChanged; a null list shows no rows.
            return envList != null ? envList.size() : 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Holder holder;
            Environment env = envList.get(position);

            // Recycled rows reuse the Holder kept in their tag; only new rows are inflated and
            // looked up.
            if(view == null) {
                // Rows are inflated from list_item_environment directly; the resId passed to the
                // constructor is only stored.
                view = ((Activity) context).getLayoutInflater().inflate(R.layout.list_item_environment, parent, false);
                holder = new Holder();
                holder.title = (TextView) view.findViewById(R.id.title);
                view.setTag(holder);
            }
            else {
                holder = (Holder) view.getTag();
            }

            holder.title.setText(env.name);

            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            return isClickable;
        }

        class Holder {
            TextView title;
        }
    }

}
