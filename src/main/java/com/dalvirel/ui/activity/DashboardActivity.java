/*
 * Shows the signed-in user's home screen for the current environment and routes to each feature
 * screen. onCreate sends a user who is not logged in to login, and one without an environment to
 * the environment picker. Otherwise it sets up the tiles and starts background requests for
 * dashboard data, the profile avatar, contact settings and, unless the intent carries an "m"
 * extra, the message list. The dashboard response is kept in mDashboardInfo, which initializeUI
 * renders into lists, statistics and schedule tiles, and which later tile clicks read. Intents
 * with "m" open shifts or messages after a short delay, and a language-change event reuses the
 * environment-change path.
 */
package com.dalvirel.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.dalvirel.App;
import com.dalvirel.R;
import com.dalvirel.etc.Config;
import com.dalvirel.etc.Helper;
import com.dalvirel.etc.User;
import com.dalvirel.event.LanguageChangedEvent;
import com.dalvirel.model.Assignment;
import com.dalvirel.model.DashboardInfo;
import com.dalvirel.model.ManagerMessage;
import com.dalvirel.model.Message;
import com.dalvirel.model.Profile;
import com.dalvirel.model.Statistics;
import com.dalvirel.model.TeamMessage;
import com.dalvirel.model.TimeClockLocation;
import com.dalvirel.nav.BaseActivity;
import com.dalvirel.network.NetworkAPI;
import com.dalvirel.network.response.DashboardInfoResponse;
import com.dalvirel.network.response.MessageListResponse;
import com.dalvirel.network.response.ProfileResponse;
import com.dalvirel.ui.dialog.OtipoConfirmDialog;
import com.dalvirel.ui.dialog.OtipoDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Relies on inherited helpers for navigation (goForward), HTTP client creation, progress display,
 * error reporting and environment switching.
 */
public class DashboardActivity extends BaseActivity{

    /**
     * The bound fields below are filled when ButterKnife.bind runs in onCreate, before any login
     * check.
     */
    @Bind(R.id.tvEnvironmentName)
    TextView tvEnvironmentName;
    @Bind(R.id.ivAvatar)
    ImageView ivAvatar;
    @Bind(R.id.layoutManagerMessages)
    ViewGroup layoutManagerMessages;
    @Bind(R.id.tvNoManagerMessage)
    TextView tvNoManagerMessage;
    @Bind(R.id.layoutNextShifts)
    ViewGroup layoutNextShifts;
    @Bind(R.id.tvNoNextShifts)
    TextView tvNoNextShifts;
    @Bind(R.id.layoutLastShifts)
    ViewGroup layoutLastShifts;
    @Bind(R.id.tvNoLastShifts)
    TextView tvNoLastShifts;
    @Bind(R.id.tvShiftsThisWeek)
    TextView tvShiftsThisWeek;
    @Bind(R.id.tvHoursThisWeek)
    TextView tvHoursThisWeek;
    @Bind(R.id.tvHoursThisMonth)
    TextView tvHoursThisMonth;
    @Bind(R.id.layoutTeamMessages)
    ViewGroup layoutTeamMessages;
    @Bind(R.id.tvNoTeamMessages)
    TextView tvNoTeamMessages;
    @Bind(R.id.horizontalScrollView)
    HorizontalScrollView horizontalScrollView;
    @Bind(R.id.ivLeftArrow)
    ImageView ivLeftArrow;
    @Bind(R.id.ivRightArrow)
    ImageView ivRightArrow;

    /**
     * Captured in onCreate and used by every add* method to inflate rows.
     */
    LayoutInflater mLayoutInflater;

    /**
     * Null until the first successful getDashboardInfo response. It is replaced on each later
     * success, and most readers check it for null first.
     */
    DashboardInfo mDashboardInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.notification = getIntent();
        // The content view must exist before binding, because binding looks up every bound id in
        // it and requires each one.
        setContentView(R.layout.activity_dashboard);
        ButterKnife.bind(this);
        mLayoutInflater = getLayoutInflater();
        // Both redirects finish this screen and return before initUI. initUI dereferences the
        // current environment, so it only runs when there is a user and an environment.
        if (!User.getInstance().isLoggedIn()){
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        if (User.getInstance().getCurrentEnv() == null){
            Intent intent = new Intent(this, EnvironmentsActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        // The requests run independently, so their callbacks can arrive in any order. Each
        // callback writes different views or fields.
        initGCM();
        initUI();
        getDashboardInfo();
        getProfile();
        getContact();
        // The launch intent gets the same extra handling as later intents. Without an "m" extra,
        // this call is what triggers requestMessageList.
        onNewIntent( getIntent() );
    }
    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Overwritten on every new intent, so MainActivity.notification always holds the most
        // recent one.
        MainActivity.notification = intent;
        if (null != intent && intent.hasExtra("m")) {
            final String m = intent.getStringExtra("m");
            // A non-string "m" extra yields null here, which skips both the navigation and the
            // message-list request.
            if (m != null) {
                // Navigation runs 100 ms later on this thread's looper instead of inside the
                // current lifecycle call.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (m.equals("a")) {
                            Intent shiftsIntent = new Intent(DashboardActivity.this, ShiftsActivity.class);
                            DashboardActivity.this.goForward(ShiftsActivity.class.getName(), shiftsIntent, true);
                            // Removing the extra means that if the same intent is handled again,
                            // it takes the else path. Values other than "a", "m" and "daysoff"
                            // keep the extra and do nothing.
                            intent.removeExtra("m");
                        } else if (m.equals("m") || m.equals("daysoff")) {
                            Intent messagesIntent = new Intent(DashboardActivity.this, MessageListActivity.class);
                            DashboardActivity.this.goForward(MessageListActivity.class.getName(), messagesIntent, true);
                            intent.removeExtra("m");
                        }
                    }
                }, 100);
            }
        }
        else {
            requestMessageList();
        }
    }
    private void initUI(){
        tvEnvironmentName = (TextView)findViewById(R.id.tvEnvironmentName);
        tvEnvironmentName.setText(User.getInstance().getCurrentEnv().name);
        ivAvatar = (ImageView)findViewById(R.id.ivAvatar);
        // Visibility is taken from the User flags as they stand right now. Only the contact tile
        // is refreshed later.
        findViewById(R.id.layoutPunchClock).setVisibility(User.getInstance().showClock? View.VISIBLE : View.GONE);
        findViewById(R.id.layoutTeam).setVisibility(User.getInstance().showTeamScreen? View.VISIBLE : View.GONE);
        // getContact updates this flag asynchronously and sets the tile's visibility again.
        findViewById(R.id.layoutContact).setVisibility(User.getInstance().isCorporateContactEnabled? View.VISIBLE : View.GONE);
        findViewById(R.id.layoutDaysOff).setVisibility(User.getInstance().showDaysOff? View.VISIBLE : View.GONE);
        // Arrow images follow the scroll position. The left arrow is off within 10 px of the
        // start. The right arrow is off once the strip cannot scroll further right.
        horizontalScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // With scrollX at 8 the left arrow shows off, and at 11 it shows on.
                if (horizontalScrollView.getScrollX() <= 10) {
                    ivLeftArrow.setImageResource(R.drawable.ic_arrow_left_off);
                }
                else {
                    ivLeftArrow.setImageResource(R.drawable.ic_arrow_left_on);
                }

                if (!horizontalScrollView.canScrollHorizontally(1)) {
                    ivRightArrow.setImageResource(R.drawable.ic_arrow_right_off);
                }
                else {
                    ivRightArrow.setImageResource(R.drawable.ic_arrow_right_on);
                }
            }
        });
    }
    /**
     * Shared click handler for the feature tiles, dispatched by view id. Ids not listed are
     * ignored. Each goForward call passes the target's class name as its key.
     */
    public void onFeatureItemClicked(View v){
        switch (v.getId()){
            case R.id.layoutMyShifts:{
                Intent intent = new Intent(DashboardActivity.this, ShiftsActivity.class);
                DashboardActivity.this.goForward(ShiftsActivity.class.getName(), intent, true);
            }break;
            case R.id.layoutMyAvailability:{
                User user = User.getInstance();
                if (user.showMyAvailabilityPage) {
                    // lang becomes "he" only for a stored "iw" or "he" in any letter case. Any
                    // other value, including the "_default" fallback, gives "en".
                    String interfaceLanguage = PreferenceManager.getDefaultSharedPreferences(App.getContext()).getString("interfaceLanguage", "_default");
                    String lang = "en";
                    if (interfaceLanguage != null)
                        lang = ( interfaceLanguage.equalsIgnoreCase("iw") || interfaceLanguage.equalsIgnoreCase("he") )? "he" : "en";
                    String todayDate = Helper.dateStringFromDate(new Date());
                    // The URL carries today's date from Helper in the path, then the session
                    // token, language and environment id as query values. ACTION_VIEW opens it in
                    // an outside app rather than in this one.
                    String url = String.format(Locale.getDefault(), "%s/assignation/assignee/mycalendar_with_params/%s/0/?_token=%s&lang=%s&workspace_id=%s", Config.getApiUrlTpl2(), todayDate, user.getToken(), lang, user.getCurrentEnvId());
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
                else {
                    Intent intent = new Intent(DashboardActivity.this, AvailabilityActivity.class);
                    // If the dashboard response has not arrived yet, or failed, the preference
                    // flag is passed as false.
                    intent.putExtra("availabilityPreferenceFeatureEnabled", mDashboardInfo != null && mDashboardInfo.isEnableAvailabilityPreference());
                    DashboardActivity.this.goForward(AvailabilityActivity.class.getName(), intent, true);
                }
            }break;
            case R.id.layoutPunchClock:{
                // When dashboard data or a list is missing, ClockActivity gets a disabled feature
                // and empty lists, never null. The feature counts as enabled if either location or
                // Wi-Fi clocking is on. For example, location false and Wi-Fi true gives true.
                boolean timeClockFeatureEnabled = false;
                ArrayList<TimeClockLocation> timeClockLocations = new ArrayList<>();
                ArrayList<TimeClockLocation> timeClockWifis = new ArrayList<>();
                if ( mDashboardInfo != null ){
                    timeClockFeatureEnabled = mDashboardInfo.isTimeClockLocationEnabled() || mDashboardInfo.isTimeClockWifiEnabled();
                    if ( mDashboardInfo.getTimeClockLocations() != null )
                        timeClockLocations = mDashboardInfo.getTimeClockLocations();
                    if ( mDashboardInfo.getTimeClockWifis() != null )
                        timeClockWifis = mDashboardInfo.getTimeClockWifis();
                }
                Intent intent = new Intent(DashboardActivity.this, ClockActivity.class);
                intent.putExtra("timeClockFeatureEnabled", timeClockFeatureEnabled);
                intent.putParcelableArrayListExtra("locations", timeClockLocations);
                intent.putParcelableArrayListExtra("wifis", timeClockWifis);

                DashboardActivity.this.goForward(ClockActivity.class.getName(), intent, true);
            }break;
            case R.id.layoutTeam:{
                Intent intent = new Intent(DashboardActivity.this, TeamActivity.class);
                DashboardActivity.this.goForward(TeamActivity.class.getName(), intent, true);
            }break;
            case R.id.layoutMessages: {
                Intent intent = new Intent(DashboardActivity.this, MessageListActivity.class);
                DashboardActivity.this.goForward(MessageListActivity.class.getName(), intent, true);
            }break;
            case R.id.layoutProfile:{
                Intent intent = new Intent(DashboardActivity.this, ProfileActivity.class);
                DashboardActivity.this.goForward(ProfileActivity.class.getName(), intent, true);
            }break;
            case R.id.layoutContact: {
                Intent intent = new Intent(DashboardActivity.this, ContactActivity.class);
                DashboardActivity.this.goForward(ContactActivity.class.getName(), intent, true);
            }break;
            case R.id.layoutDaysOff: {
                Intent intent = new Intent(DashboardActivity.this, DaysOffActivity.class);
                DashboardActivity.this.goForward(DaysOffActivity.class.getName(), intent, true);
            }break;
            case R.id.layoutAbout:{
                Intent intent = new Intent(DashboardActivity.this, AboutActivity.class);
                DashboardActivity.this.goForward(AboutActivity.class.getName(), intent, true);
            }break;
            case R.id.layoutThisWeekSchedule:{
                // Index 0 opens this week's schedule URL and index 1 opens next week's.
                seeShiftInBrowser(0);
            }break;
            case R.id.layoutNextWeekSchedule:{
                seeShiftInBrowser(1);
            }break;
        }
    }
    public void closeAction(){
        OtipoConfirmDialog confirmDialog = new OtipoConfirmDialog(this, getString(R.string.close_app), getString(R.string.are_you_sure), true);
        confirmDialog.setButtonNames(getString(R.string.close), getString(R.string.cancel));
        confirmDialog.setOnDialogButtonClickedListener(new OtipoDialog.OnDialogButtonClickedListener() {
            @Override
            public void onButtonClicked(int btnIndex) {
                // Only button index 1 acts. finish() followed by System.exit(0) ends the whole
                // process, not just this screen. Any other index does nothing here.
                if ( btnIndex == 1) {
                    DashboardActivity.this.finish();
                    System.exit(0);
                }
            }
        });
        confirmDialog.show();
    }
    @Override
    public void onBackPressed(){
        closeAction();
    }
    /**
     * The view argument is unused, which is why onMessageEvent can pass null.
     */
    public void changeEnvPressed(View v){
        super.changeEnvironment();
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LanguageChangedEvent event) {
        changeEnvPressed(null);
    }
    /**
     * Returns silently when logged out. The progress indicator shown here is hidden in both
     * callbacks, so every outcome of the request clears it.
     */
    void getDashboardInfo(){
        User user = User.getInstance();
        if ( !user.isLoggedIn() )
            return;
        showProgress();
        Retrofit retrofit = createRetrofit();
        NetworkAPI networkAPI = retrofit.create(NetworkAPI.class);
        Call<DashboardInfoResponse> call = networkAPI.getDashboardInfo(user.getCurrentEnvId());
        // Retrofit delivers these callbacks on the Android main thread, so views can be changed
        // directly.
        call.enqueue(new Callback<DashboardInfoResponse>() {
            @Override
            public void onResponse(Call<DashboardInfoResponse> call, Response<DashboardInfoResponse> response) {
                hideProgress();
                DashboardInfoResponse responseVal = response.body();
                // A null body, which Retrofit returns for a non-2xx status, reports "Error!". A
                // body whose isSuccess is false reports its own message, and mDashboardInfo keeps
                // its previous value.
                if ( (responseVal!=null && responseVal.isSuccess())){
                    mDashboardInfo = responseVal.getDashboardInfo();
                    initializeUI();
                }else{
                    reportApiError( (responseVal != null)? responseVal.getErrorMessage() : "Error!" );
                }
            }
            @Override
            public void onFailure(Call<DashboardInfoResponse> call, Throwable t) {
                hideProgress();
                reportApiError( "getDashboardInfo error!" );
            }
        });
    }
    /**
     * Each section either shows its empty-state label, or hides the label and rebuilds its rows.
     * The add* methods clear their container first, so running this again does not duplicate rows.
     */
    void initializeUI(){
        if ( mDashboardInfo == null )
            return;
        //manager messages
        List<ManagerMessage> managerMessages = mDashboardInfo.getManagerMessages();
        if ( managerMessages.isEmpty() ){
            tvNoManagerMessage.setVisibility(View.VISIBLE);
        }else{
            tvNoManagerMessage.setVisibility(View.GONE);
            addManagerMessages(managerMessages);
        }

        //next shifts
        List<Assignment> nextShifts = mDashboardInfo.getNextAssignments();
        if ( nextShifts == null || nextShifts.isEmpty() ){
            tvNoNextShifts.setVisibility(View.VISIBLE);
        }else{
            tvNoNextShifts.setVisibility(View.GONE);
            addNextShifts(nextShifts);
        }

        //last shifts
        List<Assignment> lastShifts = mDashboardInfo.getPrevAssignments();
        if ( lastShifts == null || lastShifts.isEmpty() ) {
            tvNoLastShifts.setVisibility(View.VISIBLE);
        }else{
            tvNoLastShifts.setVisibility(View.GONE);
            addLastShifts(lastShifts);
        }
        //statistics
        Statistics statistics = mDashboardInfo.getStatistics();
        if ( statistics != null ){
            // "%.0f" rounds to whole hours in the default locale: 37.5 becomes "38" and 12.4
            // becomes "12". A null Statistics leaves all three labels unchanged.
            tvShiftsThisWeek.setText(String.format("%d", statistics.getShiftsThisWeek()));
            tvHoursThisWeek.setText(String.format("%.0f", statistics.getHoursThisWeek()));
            tvHoursThisMonth.setText(String.format("%.0f", statistics.getHoursThisMonth()));
        }

        //team messages
        List<TeamMessage> teamMessages = mDashboardInfo.getTeamMessages();
        if ( teamMessages == null || teamMessages.isEmpty() ){
            tvNoTeamMessages.setVisibility(View.VISIBLE);
        }else{
            tvNoTeamMessages.setVisibility(View.GONE);
            addTeamMessages(teamMessages);
        }
        // A null or empty schedule URL hides its tile, and a non-empty one shows it.
        findViewById(R.id.layoutThisWeekSchedule).setVisibility(TextUtils.isEmpty(mDashboardInfo.getThisWeekSchedule())? View.GONE : View.VISIBLE);
        findViewById(R.id.layoutNextWeekSchedule).setVisibility(TextUtils.isEmpty(mDashboardInfo.getNextWeekSchedule())? View.GONE : View.VISIBLE);
        // The right arrow starts on when at least one schedule tile is visible. For example, with
        // only next week's URL present it is still on. The scroll listener takes over from the
        // first scroll.
        boolean scrollable = !TextUtils.isEmpty(mDashboardInfo.getThisWeekSchedule()) || !TextUtils.isEmpty(mDashboardInfo.getNextWeekSchedule());
        ivRightArrow.setImageResource(scrollable? R.drawable.ic_arrow_right_on : R.drawable.ic_arrow_right_off);

        // Each of the five tiles gets one third of the scroll view's current width. For example,
        // 1080 px gives 360 px each, so three tiles fill the view and the rest are reached by
        // scrolling. All five share one params object.
        int width = horizontalScrollView.getWidth();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width/3, ViewGroup.LayoutParams.WRAP_CONTENT);
        findViewById(R.id.layoutMyShifts).setLayoutParams(params);
        findViewById(R.id.layoutMyAvailability).setLayoutParams(params);
        findViewById(R.id.layoutPunchClock).setLayoutParams(params);
        findViewById(R.id.layoutThisWeekSchedule).setLayoutParams(params);
        findViewById(R.id.layoutNextWeekSchedule).setLayoutParams(params);
    }


    /**
     * Clears the container, then adds one row per message in list order. Rows are inflated without
     * a parent, so they take the container's default layout params when added.
     */
    void addManagerMessages(List<ManagerMessage> messages) {
        layoutManagerMessages.removeAllViews();
        for (final ManagerMessage message : messages){
            View messageView = mLayoutInflater.inflate(R.layout.item_manager_message, null);
            final TextView tvManagerMessage = (TextView)messageView.findViewById(R.id.tvManagerMessage);
            tvManagerMessage.setText(message.getMessage());
            final ImageView ivMessageMore = (ImageView)messageView.findViewById(R.id.ivMessageMore);
            ivMessageMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The plus/minus icon toggles the text. If it is ellipsized (collapsed), it
                    // expands to unlimited lines and the icon shows minus. Otherwise it collapses
                    // to two lines ending in an ellipsis and the icon shows plus. The direction of
                    // the first tap depends on the row layout's initial ellipsize setting.
                    if ( tvManagerMessage.getEllipsize()!= null ){
                        tvManagerMessage.setEllipsize(null);
                        tvManagerMessage.setMaxLines(Integer.MAX_VALUE);
                        ivMessageMore.setImageResource(R.drawable.ic_dashboard_minus);
                    }else{
                        tvManagerMessage.setEllipsize(TextUtils.TruncateAt.END);
                        tvManagerMessage.setMaxLines(2);
                        ivMessageMore.setImageResource(R.drawable.ic_dashboard_plus);
                    }
                }
            });
            TextView tvMessageTime = (TextView)messageView.findViewById(R.id.tvManagerMessageTime);
            tvMessageTime.setText(message.getDate());
            layoutManagerMessages.addView(messageView);
        }
    }
    void addNextShifts(List<Assignment> shifts) {
        layoutNextShifts.removeAllViews();
        for ( int i=0; i<shifts.size(); i++ ){
            Assignment shift = shifts.get(i);
            View shiftView = mLayoutInflater.inflate(R.layout.list_item_dashboard_shift, null);
            TextView tvDate = (TextView)shiftView.findViewById(R.id.tvDate);
            tvDate.setText(shift.getShiftFormattedDate());
            TextView tvTitle = (TextView)shiftView.findViewById(R.id.tvTitle);
            tvTitle.setText(shift.getShiftTitle());
            View separator = shiftView.findViewById(R.id.separator);
            // The separator is hidden only on the last row. With three shifts, rows 0 and 1 show
            // it and row 2 does not.
            separator.setVisibility(i >= shifts.size()-1? View.GONE : View.VISIBLE);
            layoutNextShifts.addView(shiftView);
        }
    }
    /**
     * Uses the same row layout and separator rule as addNextShifts, but fills the past-shifts
     * container.
     */
    void addLastShifts(List<Assignment> shifts) {
        layoutLastShifts.removeAllViews();
        for ( int i=0; i<shifts.size(); i++ ){
            Assignment shift = shifts.get(i);
            View shiftView = mLayoutInflater.inflate(R.layout.list_item_dashboard_shift, null);
            TextView tvDate = (TextView)shiftView.findViewById(R.id.tvDate);
            tvDate.setText(shift.getShiftFormattedDate());
            TextView tvTitle = (TextView)shiftView.findViewById(R.id.tvTitle);
            tvTitle.setText(shift.getShiftTitle());
            View separator = shiftView.findViewById(R.id.separator);
            separator.setVisibility( i>=shifts.size()-1? View.GONE : View.VISIBLE );
            layoutLastShifts.addView(shiftView);
        }
    }
    void addTeamMessages(List<TeamMessage> messages){
        layoutTeamMessages.removeAllViews();
        for ( final TeamMessage message : messages ){
            View messageView = mLayoutInflater.inflate(R.layout.list_item_dashboard_team_message, null);
            TextView tvDateAndFrom = (TextView)messageView.findViewById(R.id.tvDateAndFrom);
            // The header reads "timestamp | from".
            tvDateAndFrom.setText( String.format("%s | %s", message.getTimestamp(), message.getFrom()) );
            final TextView tvContent = (TextView)messageView.findViewById(R.id.tvContent);
            tvContent.setText( message.getText() );
            final ImageView ivMessageMore = (ImageView)messageView.findViewById(R.id.ivMessageMore);
            ivMessageMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if ( tvContent.getEllipsize()!= null ){
                                tvContent.setEllipsize(null);
                                tvContent.setMaxLines(Integer.MAX_VALUE);
                                ivMessageMore.setImageResource(R.drawable.ic_dashboard_minus);
                            }else{
                                tvContent.setEllipsize(TextUtils.TruncateAt.END);
                                // The collapsed state is one line here, not two as for manager
                                // messages.
                                tvContent.setMaxLines(1);
                                ivMessageMore.setImageResource(R.drawable.ic_dashboard_plus);
                            }
                        }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margins are raw pixels, so every row, including the first, gets 30 px above it
            // whatever the screen density.
            params.setMargins(0, 30, 0, 0);
            messageView.setLayoutParams(params);
            layoutTeamMessages.addView(messageView);
        }
    }
    /**
     * Unlike the other requests, this one makes no login check. On success only the avatar is
     * used, with the placeholder drawable handed to Helper.displayAvatar. Unsuccessful responses
     * and network failures both go to reportApiError.
     */
    void getProfile(){
        Retrofit retrofit = createRetrofit();
        NetworkAPI networkAPI = retrofit.create(NetworkAPI.class);
        Call<ProfileResponse> call = networkAPI.getProfile();
        call.enqueue(new Callback<ProfileResponse>() {
            @Override
            public void onResponse(Call<ProfileResponse> call, Response<ProfileResponse> response) {
                ProfileResponse responseVal = response.body();
                if ( (responseVal!=null && responseVal.isSuccess())){
                    Profile profile = responseVal.getProfile();
                    Helper.displayAvatar(profile.avatar, ivAvatar, R.drawable.ic_avatar_placeholder);
                }else{
                    reportApiError( (responseVal != null)? responseVal.getErrorMessage() : "getProfile error!" );
                }
            }
            @Override
            public void onFailure(Call<ProfileResponse> call, Throwable t) {
                reportApiError( "getProfile error!" );
            }
        });
    }
    /**
     * Copies data.enabled, title, primary_email and user_email into User, in that order, then shows
     * or hides the contact tile. A missing key, bad JSON or an absent body is caught and printed,
     * and fields assigned before the error keep their new values. Network failures are ignored.
     */
    void getContact(){
        final User user = User.getInstance();
        if ( !user.isLoggedIn() )
            return;
        Retrofit retrofit = createRetrofit();
        NetworkAPI networkAPI = retrofit.create(NetworkAPI.class);
        Call<ResponseBody> call = networkAPI.getContact(user.getCurrentEnvId());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String strResponse = response.body().string();
                    JSONObject jsonObject = new JSONObject(strResponse).getJSONObject("data");
                    user.isCorporateContactEnabled = jsonObject.getBoolean("enabled");
                    user.contactTitle = jsonObject.getString("title");
                    user.primaryEmail = jsonObject.getString("primary_email");
                    user.setUserEmail( jsonObject.getString("user_email") );
                    // The visibility update runs after all four assignments. Any exception
                    // therefore leaves the tile as initUI set it.
                    findViewById(R.id.layoutContact).setVisibility(user.isCorporateContactEnabled? View.VISIBLE : View.GONE);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }
    /**
     * A non-empty list is stored on User and opens MessageActivity straight away. An empty or
     * absent list clears the stored one. Unsuccessful responses and network failures are ignored
     * without any report.
     */
    void requestMessageList(){
        if ( !User.getInstance().isLoggedIn() )
            return;
        Retrofit retrofit = createRetrofit();
        NetworkAPI networkAPI = retrofit.create(NetworkAPI.class);
        Call<MessageListResponse> call = networkAPI.getMessageList(User.getInstance().getCurrentEnvId());
        call.enqueue(new Callback<MessageListResponse>() {
            @Override
            public void onResponse(Call<MessageListResponse> call, Response<MessageListResponse> response) {
                MessageListResponse responseVal = response.body();

                if ( (responseVal!=null && responseVal.isSuccess())){

                    ArrayList<Message> messageArrayList = responseVal.getMessages();

                    if (null != messageArrayList && !messageArrayList.isEmpty()) {
                        User.getInstance().setCurrentMessageList(messageArrayList);
                        Intent intent = new Intent(DashboardActivity.this, MessageActivity.class);
                        // The goForward key here is the literal "MessageActivity", not the full
                        // class name that the other calls pass.
                        DashboardActivity.this.goForward("MessageActivity", intent, true);
                    }else {
                        User.getInstance().setCurrentMessageList(null);
                    }
                }
            }
            @Override
            public void onFailure(Call<MessageListResponse> call, Throwable t) {}
        });
    }
    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        // Registering here and unregistering in onStop go together, so language events reach this
        // screen only while it is started.
        EventBus.getDefault().register(this);
    }
    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Opens the same destination as the messages tile in onFeatureItemClicked. The view argument
     * is unused.
     */
    public void onMessageAll(View v) {
        Intent intent = new Intent(DashboardActivity.this, MessageListActivity.class);
        DashboardActivity.this.goForward(MessageListActivity.class.getName(), intent, true);
    }
    private void seeShiftInBrowser(int weekIndex){
        // weekIndex 0 selects this week's URL and any other value selects next week's. Both read
        // mDashboardInfo, so dashboard data must already be loaded.
        String url = (weekIndex==0)? mDashboardInfo.getThisWeekSchedule() : mDashboardInfo.getNextWeekSchedule();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }
}
