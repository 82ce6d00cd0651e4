/*
 * Runs the clock-in and clock-out screen. onCreate reads a feature flag and two place lists from
 * the intent, then getTrackerStatus asks the server whether a clock is running. When none runs,
 * getTrackerShifts loads the shift choices first; either path ends in updateUI. With the flag set,
 * updateUI goes through checkGPSStatus, which handles permission, provider checks and one location
 * fix, and onLocationChanged compares that fix with the enabled places to enable the action
 * button. The action asks for confirmation, posts a start or stop with the comment and the last
 * coordinates, and on success reloads the status from the beginning.
 */
package com.dalvirel.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.dalvirel.R;
import com.dalvirel.etc.User;
import com.dalvirel.model.ClockShift;
import com.dalvirel.model.TimeClockLocation;
import com.dalvirel.nav.BaseActivity;
import com.dalvirel.network.NetworkAPI;
import com.dalvirel.network.response.BaseResponse;
import com.dalvirel.ui.dialog.OtipoConfirmDialog;
import com.dalvirel.ui.dialog.OtipoDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ClockActivity extends BaseActivity implements  LocationListener {

    /**
     * Request code for the fine-location permission prompt. onRequestPermissionsResult only acts
     * on results that carry this value.
     */
    public static final int REQUEST_FINE_LOCATION = 2000;

    EditText etComment;
    ImageView ivHi;
    TextView tvElapsedTime;
    TextView tvShift;
    TextView tvWarning;
    Button btnAction;
    Spinner spinner;
    View layoutShifts;

    /**
     * Places the fix is compared against, from the extras locations and wifis. Both lists are
     * matched the same way in onLocationChanged, by coordinates and radius.
     */
    ArrayList<TimeClockLocation> timeClockLocations;
    ArrayList<TimeClockLocation> timeClockWifis;

    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss");
    /**
     * Set from the server by getTrackerStatus. It picks the stop or start request, the layout and
     * the confirmation text.
     */
    boolean clockStarted = false;
    /**
     * Taken from the intent with a default of true. When false, updateUI skips the location check
     * and enables the button directly.
     */
    boolean isTimeClockFeatureEnabled;
    /**
     * Seconds reported by the server; updateUI shows them as hours.
     */
    long elapsedTime = 0;
    String timeStarted = null;
    float differenceHours = 0f;

    /**
     * shifts and shiftsString are filled together by getTrackerShifts, so shiftsString[i] is the
     * title of shifts.get(i). selectedShiftIndex points into both and stays -1 until a non-empty
     * list loads.
     */
    ArrayList<ClockShift> shifts = new ArrayList<>();
    String[] shiftsString = null;
    int selectedShiftIndex = -1;
    ShiftsAdapter adapter;

    LocationManager locationManager;

    /**
     * Coordinates of the last fix, -1 each until the first fix arrives. They are sent with start
     * and stop requests as they stand.
     */
    double latitude = -1;
    double longitude = -1;

    /**
     * Keeps startTrackingLocation from registering the listener twice. stopTrackingLocation clears
     * it.
     */
    boolean isGPSTrackingStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clock);

        isTimeClockFeatureEnabled = getIntent().getBooleanExtra("timeClockFeatureEnabled", true);

        // Either list may be null; it is then taken as empty.
        timeClockLocations = getIntent().getParcelableArrayListExtra("locations");
        timeClockWifis = getIntent().getParcelableArrayListExtra("wifis");
        if(timeClockLocations == null)
            timeClockLocations = new ArrayList<>();
        if(timeClockWifis == null)
            timeClockWifis = new ArrayList<>();

        etComment = (EditText)findViewById(R.id.etComment);
        btnAction = (Button) findViewById(R.id.btnAction);
        ivHi = (ImageView) findViewById(R.id.ivHi);
        tvElapsedTime = (TextView) findViewById(R.id.tvElapsedTime);

        layoutShifts = findViewById(R.id.layoutShifts);
        // Tapping the shift row opens the choice dialog. updateUI hides this row while a clock
        // runs.
        layoutShifts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShiftSelection();
            }
        });

        tvShift = (TextView) findViewById(R.id.tvShift);

        tvWarning = (TextView) findViewById(R.id.tvWarning);

        spinner = (Spinner) findViewById(R.id.spinner);

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // Starts the server load that sets clockStarted and, through updateUI, the location check.
        getTrackerStatus();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes this activity as a location listener so no fix is delivered after it is
        // destroyed.
        stopTrackingLocation();
    }

    /**
     * Gate before tracking. Without permission it asks and returns, and onRequestPermissionsResult
     * calls back in here once access is granted. With permission, either provider being on is
     * enough to start tracking, and the settings dialog appears only when both are off.
     */
    private void checkGPSStatus() {
        //check gps permission
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_FINE_LOCATION);
            return;
        }

        //check gps status
        if (!isGPSEnabled() && !isNetworkEnabled()) {
            showGPSDisabledAlertToUser();
        } else {
            //start tracking location
            startTrackingLocation();
        }
    }

    /**
     * Shown after the permission is refused. Button index 1 asks again through checkGPSStatus; any
     * other index leaves the action disabled with the no-GPS warning.
     */
    private void showGPSFeatureNotAllowedAlertToUser(){
        OtipoConfirmDialog alertDialog = new OtipoConfirmDialog(this, getString(R.string.please_note), getString(R.string.alert_gps_turn_on), true);
        alertDialog.setButtonNames(getString(R.string.ok), getString(R.string.cancel));
        alertDialog.setOnDialogButtonClickedListener(new OtipoDialog.OnDialogButtonClickedListener() {
            @Override
            public void onButtonClicked(int selectedButtonIndex) {
                if(selectedButtonIndex == 1)
                {
                    checkGPSStatus();
                }
                else
                {
                    updateActionButton(false);
                    // updateActionButton sets its own warning text, so the no-GPS text has to be
                    // set after that call to be the one shown.
                    tvWarning.setText(R.string.warning_clock_feature_no_gps_turnon);
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Function to show settings alert dialog
     * On pressing the positive button launches the location settings
     */
    private void showGPSDisabledAlertToUser(){
        // The action stays disabled until a later updateActionButton call. Button index 1 only
        // opens the system location settings screen.
        btnAction.setEnabled(false);
        OtipoConfirmDialog alertDialog = new OtipoConfirmDialog(this, getString(R.string.please_note), getString(R.string.alert_gps_turn_on), true);
        alertDialog.setButtonNames(getString(R.string.ok), getString(R.string.cancel));
        alertDialog.setOnDialogButtonClickedListener(new OtipoDialog.OnDialogButtonClickedListener() {
            @Override
            public void onButtonClicked(int selectedButtonIndex) {
                if(selectedButtonIndex == 1)
                {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Resets the clock state and the shift list before asking the server, so a reload after a
     * start or stop begins from nothing. A clock counts as running only when data has
     * elapsed_seconds and time_started is neither empty nor the text "null", which org.json's
     * getString gives for a JSON null. A running clock goes straight to updateUI; otherwise the
     * shifts are loaded first and updateUI follows from there.
     */
    void getTrackerStatus() {
        elapsedTime = 0;
        timeStarted = null;
        clockStarted = false;

        shifts.clear();

        showProgress();
        Retrofit retrofit = createRetrofit();
        NetworkAPI api = retrofit.create(NetworkAPI.class);

        api.getTrackerStatus(User.getInstance().getCurrentEnvId()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                hideProgress();
                try {
                    // A missing body or malformed JSON throws here or below, and the catch reports
                    // a generic error.
                    String responseString = response.body().string();

                    JSONObject resJsonObject = new JSONObject(responseString);
                    boolean success = resJsonObject.getBoolean("success");
                    if(success) {
                        JSONObject statusObject = resJsonObject.getJSONObject("data");
                        if(statusObject.has("elapsed_seconds")) {

                            elapsedTime = statusObject.getLong("elapsed_seconds");
                            timeStarted  = statusObject.getString("time_started");
                            if(timeStarted != null && !timeStarted.isEmpty() && !timeStarted.equals("null")) {
                                clockStarted = true;
                            } else {
                                clockStarted = false;
                            }

                            if(!clockStarted) {
                                getTrackerShifts();
                            } else {
                                updateUI();
                            }
                        }
                        else
                        {
                            clockStarted = false;
                            getTrackerShifts();
                        }
                    } else {
                        reportApiError(resJsonObject.getString("error_message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    reportApiError("getTrackerStatus error!");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                hideProgress();
                reportApiError("getTrackerStatus error!");
            }
        });
    }

    /**
     * Fetches the shift list that a new clock-in needs. Shifts are appended to shifts, which
     * getTrackerStatus cleared, while shiftsString is made afresh at the array's length, so both
     * stay aligned by index.
     */
    void getTrackerShifts() {
        showProgress();
        Retrofit retrofit = createRetrofit();
        NetworkAPI api = retrofit.create(NetworkAPI.class);

        api.getTrackerShifts(User.getInstance().getCurrentEnvId()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                hideProgress();
                try {
                    String responseString = response.body().string();

                    JSONObject resJsonObject = new JSONObject(responseString);
                    boolean success = resJsonObject.getBoolean("success");
                    if(success) {
                        JSONArray shiftsJsonArray = resJsonObject.getJSONArray("data");

                        shiftsString = new String[shiftsJsonArray.length()];

                        for (int i = 0; i < shiftsJsonArray.length(); i++) {
                            JSONObject shiftsJson = shiftsJsonArray.getJSONObject(i);
                            ClockShift shift = new ClockShift(shiftsJson);

                            shiftsString[i] = shift.getTitle();
                            shifts.add(shift);
                        }

                        // With an empty array, selectedShiftIndex keeps its old value (-1 on a
                        // first load), and a clock-in attempt then shows the add-shifts toast.
                        if(shifts.size() > 0) {
                            selectedShiftIndex = 0;
                        }
                        updateUI();
                    } else {
                        reportApiError(resJsonObject.getString("error_message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    reportApiError("getTrackerStatus error!");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                hideProgress();
                reportApiError("getTrackerStatus error!");
            }
        });
    }

    /**
     * Draws the stopped or running layout, then settles the action button. With the feature flag
     * on this goes through the location check; otherwise the button is enabled at once.
     */
    private void updateUI() {
        if(!clockStarted)
            updateShiftSelection();

        if(clockStarted) {
            layoutShifts.setVisibility(View.GONE);
            ivHi.setImageResource(R.drawable.ic_clock_bye);
            // Seconds shown as hours with one decimal, e.g. 5400 becomes 1.5.
            tvElapsedTime.setText(String.format("%.1f", (double)elapsedTime / 3600));
        } else {
            layoutShifts.setVisibility(View.VISIBLE);
            ivHi.setImageResource(R.drawable.ic_clock_hi);
            tvElapsedTime.setText("");
        }
        btnAction.setBackgroundResource(clockStarted ? R.drawable.clock_out_selector : R.drawable.clock_in_selector);

        if(isTimeClockFeatureEnabled) {
            checkGPSStatus();
        } else {
            updateActionButton(true);
        }
    }

    /**
     * Enables the action button when the location is matched and shows
     * a warning if it is not.
     */
    private void updateActionButton(boolean gpsMatched){
        btnAction.setBackgroundResource(clockStarted ? R.drawable.clock_out_selector : R.drawable.clock_in_selector);
        // Every call resets the warning to the no-match text. A caller that wants a different text
        // must set it afterwards.
        tvWarning.setText(R.string.warning_clock_feature_no_matched);
        tvWarning.setVisibility(gpsMatched?View.GONE:View.VISIBLE);
        btnAction.setEnabled(gpsMatched);
    }

    /**
     * Confirms before acting; only button index 1 runs doClockAction. The message differs for
     * clocking in and clocking out.
     */
    public void onClockAction(View view) {

        String warningText = clockStarted?getResources().getString(R.string.warning_clock_out):getResources().getString(R.string.warning_clock_in);
        OtipoConfirmDialog alertDialog = new OtipoConfirmDialog(this, getString(R.string.clock_in_out), warningText, true);
        alertDialog.setButtonNames(getString(R.string.yes), getString(R.string.no));
        alertDialog.setOnDialogButtonClickedListener(new OtipoDialog.OnDialogButtonClickedListener() {
            @Override
            public void onButtonClicked(int selectedButtonIndex) {
                if(selectedButtonIndex == 1)
                {
                    doClockAction();
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Stop and start both send the comment and the last coordinates. Both reload the status
     * through getTrackerStatus on success, which redraws the screen in its new state. An error
     * body or a transport failure keeps the current state and reports the error.
     */
    private void doClockAction(){
        String comment = etComment.getText().toString();
        if(clockStarted) {
            showProgress();
            Retrofit retrofit = createRetrofit();
            NetworkAPI api = retrofit.create(NetworkAPI.class);
            api.postTrackerStop(User.getInstance().getCurrentEnvId(), comment, latitude, longitude).enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    hideProgress();
                    BaseResponse paramsResponse = response.body();
                    if (paramsResponse != null && paramsResponse.isSuccess()) {
                        getTrackerStatus();
                    } else {
                        reportApiError(paramsResponse != null ? paramsResponse.getErrorMessage() : "postTrackerStop error");
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {
                    hideProgress();
                    reportApiError("postTrackerStop error");
                }
            });
        } else {
            // shifts.get throws for -1 or for an index past the list's end. The catch turns that
            // into a null shift, so the user sees the toast.
            ClockShift selectedShift = null;
            try {
                selectedShift = shifts.get(selectedShiftIndex);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(selectedShift == null) {
                Toast.makeText(this, "Please add one more of shifts at least.", Toast.LENGTH_SHORT).show();
                return;
            }

            showProgress();
            Retrofit retrofit = createRetrofit();
            NetworkAPI api = retrofit.create(NetworkAPI.class);
            api.postTrackerStart(User.getInstance().getCurrentEnvId(), comment, selectedShift.getShiftId(), latitude, longitude).enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    hideProgress();
                    BaseResponse paramsResponse = response.body();
                    if (paramsResponse != null && paramsResponse.isSuccess()) {
                        getTrackerStatus();
                    } else {
                        reportApiError(paramsResponse != null ? paramsResponse.getErrorMessage() : "postTrackerStart error");
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {
                    hideProgress();
                    reportApiError("postTrackerStart error");
                }
            });
        }
    }

    /**
     * Opens a single-choice list over shiftsString with the current index checked. Picking an
     * entry stores its index, refreshes the label and closes the dialog; cancel keeps the old
     * choice.
     */
    public void onShiftSelection() {
        if(shifts == null || shifts.isEmpty()) {
            Toast.makeText(this, "Please add one more of shifts at least.", Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setSingleChoiceItems(shiftsString, selectedShiftIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                selectedShiftIndex = item;
                updateShiftSelection();
                dialog.cancel();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.setTitle("Please select one of shift.");
        builder.show();
    }

    /**
     * Relies on selectedShiftIndex being valid whenever shifts is non-empty; getTrackerShifts sets
     * it to 0 when a non-empty list loads.
     */
    private void updateShiftSelection(){
        if(shifts != null && !shifts.isEmpty()) {
            ClockShift selectedShift = shifts.get(selectedShiftIndex);
            tvShift.setText(selectedShift.getTitle());
        }
    }

    public void onMyWorkingHours(View view) {
        goForward("My Work Hours", new Intent(this, MyWorkHoursActivity.class), true);
    }

    /**
     * Array adapter over a fixed ClockShift array that shows each title as black text. The
     * position doubles as the item id.
     */
    public class ShiftsAdapter extends ArrayAdapter<ClockShift> {
        private Context context;
        private ClockShift[] values;

        public ShiftsAdapter(Context context, int textViewResourceId, ClockShift[] values) {
            super(context, textViewResourceId, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public int getCount() {
            return values.length;
        }

        @Override
        public ClockShift getItem(int position) {
            return values[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // View for the collapsed state of the spinner
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new TextView is built on each call, and convertView is not used.
            TextView label = new TextView(context);
            label.setTextColor(Color.BLACK);
            label.setText(values[position].getTitle());

            return label;
        }

        // View for each entry of the opened drop-down
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView label = new TextView(context);
            label.setTextColor(Color.BLACK);
            label.setText(values[position].getTitle());

            return label;
        }
    }


    //check if GPS is enable.
    public boolean isGPSEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    //check if Network is enable
    public boolean isNetworkEnabled() {
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Registers for updates with no minimum time or distance. It uses the network provider when
     * that is on and falls back to GPS otherwise; without permission it asks again instead.
     * Because onLocationChanged stops tracking on the first fix, each start yields one fix.
     */
    public void startTrackingLocation() {

        if (isGPSTrackingStarted)
            return;

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_FINE_LOCATION);
        }else if (isNetworkEnabled()) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, this);
            isGPSTrackingStarted = true;
        } else if (isGPSEnabled()) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, this);
            isGPSTrackingStarted = true;
        }
    }

    /**
     * Stops location updates
     */
    protected void stopTrackingLocation() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager.removeUpdates(this);
        }
        // The flag is cleared even when there is no manager, so a later startTrackingLocation can
        // register again.
        isGPSTrackingStarted = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Result of the location prompt. A grant re-enters checkGPSStatus to continue the
            // chain. A denial, or an empty result as on a cancelled prompt, shows the not-allowed
            // dialog.
            case REQUEST_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    checkGPSStatus();
                } else {
                    // permission denied
                    showGPSFeatureNotAllowedAlertToUser();
                }
                return;
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Tracking stops first, so this fix stays in use until tracking is started again.
        stopTrackingLocation();
        latitude = location.getLatitude();
        longitude = location.getLongitude();

        User currentUser = User.getInstance();

        // Matching runs when either list has entries and the user is not exempt. With both lists
        // empty, or for an exempt user, the action is enabled.
        if((!timeClockLocations.isEmpty() || !timeClockWifis.isEmpty()) && !currentUser.ignoreTimeLocationsInTimeClock ){
            boolean isMatched = false;
            // target is reused for each place, so distanceTo gives the metres between the fix and
            // that place's centre. A place matches when that distance is at most its radius; e.g.
            // a fix 80 m away matches a radius of 100. Disabled entries are skipped, and the wifi
            // list is searched only when no location matched.
            Location target = new Location(location.getProvider());
            for (TimeClockLocation aTimeClockLocation : timeClockLocations) {
                if (!aTimeClockLocation.isEnabled())
                    continue;
                target.setLongitude(aTimeClockLocation.getLng());
                target.setLatitude(aTimeClockLocation.getLat());

                if(target.distanceTo(location) <= aTimeClockLocation.getRadius()) {
                    isMatched = true;
                    break;
                }
            }
            if(!isMatched) {
                for (TimeClockLocation aTimeClockWifi : timeClockWifis) {
                    if (!aTimeClockWifi.isEnabled())
                        continue;

                    target.setLongitude(aTimeClockWifi.getLng());
                    target.setLatitude(aTimeClockWifi.getLat());

                    if (target.distanceTo(location) <= aTimeClockWifi.getRadius()) {
                        isMatched = true;
                        break;
                    }
                }
            }
            updateActionButton(isMatched);
        } else {
            updateActionButton(true);
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * Distance in metres between two latitude/longitude points given in degrees, found by
     * iterating on the WGS84 ellipsoid. It returns 0 for coincident points and NaN when the
     * iteration has not settled after 100 rounds.
     */
    public static double calculateDistanceInMetersBetweenTwoPoints(double lat1, double lng1,
                                                        double lat2, double lng2) {
        // convert degrees to radians
        double l1 = Math.toRadians(lat1);
        double g1 = Math.toRadians(lng1);
        double l2 = Math.toRadians(lat2);
        double g2 = Math.toRadians(lng2);

        // use WGS84 ellipsoid
        double a = 6378137, b = 6356752.314245, f = 1/298.257223563;

        // calculate
        double r = 1-f;
        // Reduced latitudes on the auxiliary sphere, using r = 1 - f.
        double tu1 = Math.atan(r * Math.tan(l1));
        double tu2 = Math.atan(r * Math.tan(l2));
        double su1 = Math.sin(tu1);
        double cu1 = Math.cos(tu1);
        double su2 = Math.sin(tu2);
        double cu2 = Math.cos(tu2);
        double x = g2-g1;
        double dg = x;
        double sk;
        double ck;
        double sd;
        double cd;
        double p;
        double cc;
        double sx;
        double prevX;
        double ca;
        double sa;
        double cx;
        double d;
        double fA;
        double fB;
        double fC;
        int i = 0;
        do {
            sx = Math.sin(x);
            cx = Math.cos(x);
            sk = cu2 * sx;
            ck = cu1 * su2-su1 * cu2*cx;
            sd = Math.sqrt(sk * sk + ck * ck);
            if (sd == 0)
                return 0;// co-incident points

            cd = su1 * su2 + cu1 * cu2 * cx;
            d = Math.atan2(sd, cd);
            sa = cu1 * cu2 * sx / sd;
            // ca is the squared cosine of the azimuth at the equator. It is 0 for two points on
            // the equator, which makes cc NaN; cc is then set to 0.
            ca = 1-sa * sa;
            cc = cd-2*su1 * su2 / ca;
            if (Double.isNaN(cc))
                cc = 0;
            // equatorial line: cosSqA=0 (6)
            fC = f / 16 * ca * (4+f * (4-3*ca));
            prevX = x;
            // Each round refines the longitude difference on the auxiliary sphere. The previous
            // value is kept in prevX for the convergence test.
            x = dg+(1-fC) * f * sa * (d+fC * sd * (cc+fC * cd * (-1+2*cc * cc)));
        } while(Math.abs(x-prevX) > 1.0e-12 && ++i < 100); //very rarely loop fails to converge
        if (i == 100)
            return Double.NaN;
        // After convergence, p scales (a² - b²) / b² by ca. fA and fB are the series terms that
        // turn the angular distance d into metres along the ellipsoid.
        p = ca * (a * a-b * b) / (b * b);
        fA = p / 16384 * (4096+p * (-768+p * (320-175*p)));
        fB = p / 1024 * (256+p * (-128+p * (74-47*p)));
        return b * (1+fA) * (d-fB * sd * (cc+fB / 4 * (cd * (-1+2 * cc * cc)-fB / 6 * cc * (-3+4*sd * sd) * (-3+4*cc * cc))));
    }
}
