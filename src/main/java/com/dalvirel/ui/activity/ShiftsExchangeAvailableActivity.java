/*
 * Shows the shifts that can be exchanged for the user's own shift and starts an exchange request
 * for one of them. The launching intent carries a JSON string whose nested data.data array holds
 * one positional array per shift. That array is parsed into AvailableListmodel rows, which the
 * inner adapter shows in a ListView with one checkbox per row. Ticking a row opens a two-button
 * dialog: one button asks the server to offer the exchange to any team mate. The other fetches
 * possible team mates and, if the server returns no message, opens ShiftsSpecificTeamMateActivity
 * with them. Both requests read shift_id and workspace_id from the "MyPrefs" preferences when they
 * are sent.
 */
package com.dalvirel.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvirel.R;
import com.dalvirel.model.AvailableListmodel;
import com.dalvirel.nav.BaseActivity;
import com.dalvirel.network.NetworkAPI;
import com.dalvirel.ui.dialog.OtipoConfirmDialog;
import com.dalvirel.ui.dialog.OtipoDialog;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ShiftsExchangeAvailableActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    Bundle bundle;
    /**
     * response is the raw JSON from the "AVL_EXC_SHIFTS" extra; shiftDateStr is the date of the
     * user's own shift, sent with " 00:00" appended in both requests and forwarded to the next
     * activity.
     */
    String response, shiftDateStr;
    ListView avail_list;
    /**
     * Built by getAvailableExchangeShiftFromJson and shared with the adapter, whose dialog reads
     * the chosen row from it by position.
     */
    List<AvailableListmodel> listExchangeAvailable;
    /**
     * Scratch reference, replaced with a new object for each row of the parse loop.
     */
    AvailableListmodel availableListmodel;
    protected NavigationActivity parentActivity;
    /**
     * Same preference file name as ShiftsSpecificTeamMateActivity, so both screens read the same
     * shift_id and workspace_id keys.
     */
    public static final String MyPREFERENCES = "MyPrefs" ;
    SharedPreferences sharedpreferences;

    /**
     * Overwritten from preferences at the start of each request; both become "" when the key is
     * absent.
     */
    String shift_id = "", workspace_id = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout must be set before initUI looks up the ListView, and initUI
        // must run before parsing, because parsing sets the adapter on avail_list.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange_available_shifts);
        parentActivity = (NavigationActivity) getParent();
        initUI();
        getValueFromBundle();
    }

    void initUI() {
        avail_list = (ListView) findViewById(R.id.available_list);
    }

    /**
     * Public with a single View parameter, the signature Android needs for a handler named in a
     * layout's android:onClick; it only delegates to BaseActivity.changeEnvironment.
     */
    public void changeEnvPressed(View v) {
        super.changeEnvironment();
    }

    public void getValueFromBundle(){

        // Loaded before any request can run, because requests are only started from rows, and rows
        // exist only after the parsing below.
        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);



        bundle = getIntent().getExtras();

        // Without extras nothing is parsed, no adapter is set and the list stays empty.
        if(bundle!=null) {
            response = bundle.getString("AVL_EXC_SHIFTS");
            shiftDateStr = bundle.getString("ShiftDateStr");
            getAvailableExchangeShiftFromJson(response);
        }
    }

    /**
     * Expects {"data":{"data":[[id, exchangeDate, title, day, date], ...]}}. A missing key, a
     * non-array row or a row shorter than five entries throws JSONException, which is caught and
     * printed. If that happens before the adapter is set, the screen shows no rows.
     */
    public void getAvailableExchangeShiftFromJson(String response) {
        try {
            JSONObject object = new JSONObject(response);
            JSONObject data = object.getJSONObject("data");
            JSONArray jsonArray = data.getJSONArray("data");

            if (jsonArray != null) {
                // A fresh list on each call, so a second parse replaces the rows rather than
                // adding to them.
                listExchangeAvailable = new ArrayList<>();
                for (int i=0;i<jsonArray.length();i++){
                    JSONArray row = jsonArray.getJSONArray(i);
                    availableListmodel = new AvailableListmodel();
                    // The id is trimmed here and later split on "_", with only its first part
                    // sent: " 12_3" becomes "12_3" here and "12" in the request.
                    availableListmodel.setExchangeShiftId(row.get(0).toString().trim());
                    availableListmodel.setExchangeShiftDate(row.get(1).toString());
                    availableListmodel.setShiftTitle(row.get(2).toString());
                    availableListmodel.setShiftDay(row.get(3).toString());
                    availableListmodel.setShiftDate(row.get(4).toString());
                    listExchangeAvailable.add(availableListmodel);

                }

                // Rows are inflated by getView from list_item_exchange_header; the resource id
                // passed here only reaches ArrayAdapter's constructor and the resId field.
                AvailableListAdapter adapter = new AvailableListAdapter(this, R.layout.activity_avail_list, listExchangeAvailable);
                avail_list.setAdapter(adapter);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * isEnabled returns false for every row, so the ListView delivers no item clicks; all row
     * interaction goes through the checkbox listener set in getView.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * Single-choice list: selected_position holds the one ticked row, and every tick or untick
     * rebinds all rows so the others are cleared.
     */
    class AvailableListAdapter extends ArrayAdapter<AvailableListmodel> {


        Context context;
        int resId;
        List<AvailableListmodel> data = null;
        /**
         * -1 means no row is ticked; getView ticks only the row whose position equals this value.
         */
        int selected_position=-1;
        public boolean isClickable = true;
        LayoutInflater mInflater;

        public AvailableListAdapter(Context context, int textViewResourceId, List<AvailableListmodel> objects
        ) {
            super(context, textViewResourceId, objects);
            this.context = context;
            this.resId = textViewResourceId;
            this.data = objects;
            // The context must be an Activity, or this cast throws ClassCastException; here it is
            // always the enclosing activity.
            mInflater = ((Activity) context).getLayoutInflater();

        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            Holder holder;
            // A new view is inflated only when none is recycled; its child views are cached in a
            // Holder set as the tag, so recycled views skip findViewById.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_exchange_header, parent, false);

                holder = new Holder();
                holder.title_exchange = (TextView) convertView.findViewById(R.id.title_header_date_day);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.check_box);
                holder.title_time = (TextView) convertView.findViewById(R.id.exchange_time);
                convertView.setTag(holder);


            } else {
                holder = (Holder) convertView.getTag();
            }

            // Final so the checkbox listener and the dialog callback below can refer to this row's
            // model.
            final AvailableListmodel meta = data.get(position);
            // The tick is recomputed from selected_position on every bind, so a recycled view does
            // not keep another row's state.
            // The previous row's listener is removed first, so setting the tick does not fire it.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(selected_position == position);
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Example: with row 2 ticked, ticking row 5 sets selected_position to 5. The
                    // rebind below then unticks row 2 without firing its listener, because
                    // listeners are detached before setChecked.
                    if(isChecked){
                        selected_position = position;

                        OtipoConfirmDialog dialog = new OtipoConfirmDialog(
                                ShiftsExchangeAvailableActivity.this, getString(R.string.swap_shift), getString(R.string.would_you_like_to_exchange_shift), true
                        );
                        dialog.setButtonNames(getString(R.string.any_team_mate), getString(R.string.specific_team_mate));
                        dialog.setOnDialogButtonClickedListener(new OtipoDialog.OnDialogButtonClickedListener() {

                            @Override
                            public void onButtonClicked(int buttonPressed) {

                                // 1 leads to the any-team-mate request and 2 to the
                                // specific-team-mate request; the labels passed to setButtonNames
                                // are in that order.
                                if (buttonPressed == 1) {
                                    // listExchangeAvailable is the list this adapter was built on,
                                    // so this entry is the same object as meta.
                                    requestExchangeWithAnyOneData(listExchangeAvailable.get(position).getExchangeShiftId(),
                                            listExchangeAvailable.get(position).getExchangeShiftDate());

                                } else if (buttonPressed == 2) {
                                    requestExchangeWithSpecificTeamMate(meta.getExchangeShiftId(),
                                            meta.getExchangeShiftDate());
                                }

                            }
                        });
                        dialog.show();
                    }
                    else
                        selected_position=-1;

                    // Rebinding applies the new selected_position to every visible checkbox.
                    notifyDataSetChanged();
                }
            });


            holder.title_exchange.setText( meta.getShiftTitle()+"-"+meta.getShiftDay()+" "+meta.getShiftDate());
            holder.title_exchange.setText( meta.getShiftDay()+" "+meta.getShiftDate());
            // title_time shows the shift title, and title_exchange shows the day and date set just
            // above.
            holder.title_time.setText(meta.getShiftTitle());

            holder.position = position;

            return convertView;
        }

        /**
         * Caches a row's child views so a recycled row can be rebound without looking them up
         * again.
         */
        class Holder {
            TextView title_exchange;
            int position;
            CheckBox checkBox;
            TextView title_time;
        }
    }

    /**
     * Sends the user's shift id and date at midnight, the first "_" part of the exchange id, the
     * exchange date, the literal "possible_exchanges" and the workspace. A success reply with a
     * "message" only shows that message. A success reply without one is passed on as the team-mate
     * list for the next screen.
     */
    void requestExchangeWithSpecificTeamMate(String ExchangeShiftId, String ExchangeShiftDate) {
        shift_id = sharedpreferences.getString("shift_id","");
        workspace_id = sharedpreferences.getString("workspace_id","");

        // Example: "12_3" gives ["12","3"]; an id with no "_" gives a one-element array holding
        // the whole id, so index 0 always exists.
        String exch_shift_id[] = ExchangeShiftId.split("_");

        showProgress();
        NetworkAPI api = createRetrofit().create(NetworkAPI.class);
        Call<ResponseBody> call = api.getExchangeWithSpecificTeamMate(shift_id, shiftDateStr+" 00:00", exch_shift_id[0],
                ExchangeShiftDate, "possible_exchanges", workspace_id);
        // enqueue runs the call off the main thread, and Retrofit on Android delivers the
        // callbacks on the main thread, so dialogs can be shown directly inside them.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                hideProgress();

                try {
                    // For a non-2xx response Retrofit's body() is null, so this throws and the
                    // catch below shows errorAlert; string() consumes the body and can be read
                    // only once.
                    String responseString = response.body().string();

                    JSONObject jsonObject = new JSONObject(responseString);

                    // getBoolean throws if "success" is missing or not a boolean, which also ends
                    // in errorAlert.
                    if(jsonObject.getBoolean("success")) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        if (data.has("message")) {
                            OtipoConfirmDialog dialog = new OtipoConfirmDialog(
                                    ShiftsExchangeAvailableActivity.this,
                                    getString(R.string.swap_shift),
                                    data.getString("message"),
                                    false
                            );
                            dialog.show();
                        } else {
                            // The extra keys must match those read by
                            // ShiftsSpecificTeamMateActivity.getValueFromBundle; swapType "swap"
                            // makes that screen parse each team mate as a positional array.
                            Intent intent = new Intent(ShiftsExchangeAvailableActivity.this, ShiftsSpecificTeamMateActivity.class);
                            intent.putExtra("swapType", "swap");
                            // The whole data object is forwarded; the next screen reads its "data"
                            // array as the team-mate list.
                            intent.putExtra("AVL_TEAM_MATE", data.toString());
                            intent.putExtra("ShiftDateStr", shiftDateStr);
                            intent.putExtra("exchangeShiftId", ExchangeShiftId);
                            intent.putExtra("exchangeShiftDate", ExchangeShiftDate);

                            goForward("ShiftsSpecificTeamMateActivity", intent);
                        }
                    } else {
                        // If "error_message" is absent, getString throws, and the catch shows
                        // errorAlert instead.
                        reportApiError(jsonObject.getString("error_message"));
                    }

                }
                catch (Exception e) {
                    errorAlert(getString(R.string.swap_shift));
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Called when the request could not be completed at all, for example when there is
                // no connection.
                errorAlert(getString(R.string.swap_shift));
            }
        });
    }

    /**
     * Same parameters as the specific request except the "possible_exchanges" literal. The reply
     * is only reported: a success reply with a "message" shows it, and a success reply without one
     * changes nothing except hiding the progress.
     */
    void requestExchangeWithAnyOneData(String ExchangeShiftId, String ExchangeShiftDate) {
        shift_id = sharedpreferences.getString("shift_id","");
        workspace_id = sharedpreferences.getString("workspace_id","");
        String exch_shift_id[] = ExchangeShiftId.split("_");
        showProgress();
        NetworkAPI api = createRetrofit().create(NetworkAPI.class);
        Call<ResponseBody> call = api.getExchangeWithAnyOne(shift_id, shiftDateStr + " 00:00", exch_shift_id[0],
                ExchangeShiftDate, workspace_id);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                // Progress is hidden before parsing, so it is gone whichever branch follows.
                hideProgress();

                try {
                    String responseString = response.body().string();

                    JSONObject jsonObject = new JSONObject(responseString);

                    if(jsonObject.getBoolean("success")) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        if (data.has("message")) {
                            OtipoConfirmDialog dialog = new OtipoConfirmDialog(
                                    ShiftsExchangeAvailableActivity.this,
                                    getString(R.string.swap_shift),
                                    data.getString("message"),
                                    false
                            );
                            dialog.show();
                        }
                    } else {
                        reportApiError(jsonObject.getString("error_message"));
                    }

                }
                catch (Exception e) {
                    // Any exception while reading or parsing the reply, including a null body,
                    // ends here.
                    errorAlert(getString(R.string.swap_shift));
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                errorAlert(getString(R.string.swap_shift));
            }
        });
    }
}
