/*
 * Lists team mates for a shift swap or replacement and sends the request the user confirms. The
 * launching intent supplies swapType, the team-mate JSON, the user's shift date and the chosen
 * exchange shift's id and date. With swapType "swap", the value ShiftsExchangeAvailableActivity
 * sends, each team mate is a positional array; with any other value it is an object with id,
 * first_name and last_name. Ticking a row asks for confirmation. For "swap" the first button
 * requests an exchange with that team mate; otherwise it posts a swap request for the user's own
 * shift and goes back once the server's message is dismissed. Both requests read shift_id and
 * workspace_id from the "MyPrefs" preferences.
 */
package com.dalvirel.ui.activity;

import android.app.Activity;
import android.content.Context;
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
import com.dalvirel.model.AvailableTeamMateListmodel;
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

public class ShiftsSpecificTeamMateActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    Bundle bundle;
    /**
     * swapType defaults to "swap" only when there are no extras; with extras it takes the
     * "swapType" value, which is null if that key is absent, and the equals call in parsing then
     * throws into the generic catch.
     */
    String response,swapType="swap",shiftDateStr,exchangeShiftId,exchangeShiftDate;
    ListView avail_list;
    /**
     * Team mates parsed from the "AVL_TEAM_MATE" extra; the adapter reads rows from this same
     * list.
     */
    List<AvailableTeamMateListmodel> listExchangeAvailable;
    AvailableTeamMateListmodel availableListmodel;
    protected NavigationActivity parentActivity;
    public static final String MyPREFERENCES = "MyPrefs" ;



    SharedPreferences sharedpreferences;
    /**
     * Refreshed from preferences at the start of each request; "" when a key is absent.
     */
    String shift_id = "", workspace_id = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before the ListView is looked up, and the ListView must exist
        // before parsing sets its adapter.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_specificteamate);
        parentActivity = (NavigationActivity) getParent();
        avail_list = (ListView) findViewById(R.id.avl_team_mate_list);
        getValueFromBundle();
    }

    /**
     * The single View parameter matches what Android needs for a handler named in android:onClick;
     * it only delegates to BaseActivity.changeEnvironment.
     */
    public void changeEnvPressed(View v) {
        super.changeEnvironment();
    }

    public void getValueFromBundle(){

        // Same preference file as ShiftsExchangeAvailableActivity, so both read the same shift_id
        // and workspace_id.
        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);



        bundle = getIntent().getExtras();

        // Without extras nothing is parsed and no adapter is set, so the screen shows no team
        // mates.
        if(bundle!=null) {
            swapType = bundle.getString("swapType");
            response = bundle.getString("AVL_TEAM_MATE");
            shiftDateStr = bundle.getString("ShiftDateStr");
            exchangeShiftId = bundle.getString("exchangeShiftId");
            exchangeShiftDate = bundle.getString("exchangeShiftDate");
            getAvailableExchangeShiftFromJson(response);
        }
    }

    /**
     * The input is the data object forwarded by the previous screen, whose "data" key holds the
     * team-mate array. A missing field, a wrong element type or a non-numeric id throws, and the
     * catch leaves the list without an adapter.
     */
    public void getAvailableExchangeShiftFromJson(String response) {
        try {
            JSONObject object = new JSONObject(response);

            // The list is created before the "data" check, so a reply without that key leaves an
            // empty list and no adapter.
            listExchangeAvailable = new ArrayList<>();
            if (object.has("data")) {
                JSONArray jsonArray = object.getJSONArray("data");
                if (swapType.equals("swap")) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONArray row = jsonArray.getJSONArray(i);
                        availableListmodel = new AvailableTeamMateListmodel();
                        // Index 0 of each row is not read. Example: ["x","42"," A B "] gives id
                        // "42" and name "A B".
                        availableListmodel.setTeamMateId(row.get(1).toString().trim());
                        availableListmodel.setTeamMateName(row.get(2).toString().trim());
                        listExchangeAvailable.add(availableListmodel);
                    }
                } else {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        availableListmodel = new AvailableTeamMateListmodel();
                        // Example: {"id":42,"first_name":"A","last_name":"B"} gives id "42" and
                        // name "A B"; getInt throws if id cannot be read as a number.
                        availableListmodel.setTeamMateId(String.valueOf(jsonObject.getInt("id")));
                        availableListmodel.setTeamMateName(String.format("%s %s", jsonObject.getString("first_name"), jsonObject.getString("last_name")));
                        listExchangeAvailable.add(availableListmodel);
                    }
                }
                // Rows are inflated from list_item_specific in getView; this resource id only
                // reaches ArrayAdapter's constructor and the resId field.
                AvailableListAdapter adapter = new AvailableListAdapter(this, R.layout.activity_specificteamate, listExchangeAvailable);
                avail_list.setAdapter(adapter);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * super gets no list, so ArrayAdapter's own item store stays empty; getCount and getView are
     * overridden to use the data field instead.
     */
    class AvailableListAdapter extends ArrayAdapter<AvailableListmodel> {


        Context context;
        int resId;
        List<AvailableTeamMateListmodel> data = null;
        /**
         * -1 means no row is ticked; on each bind only the row at this position is shown ticked.
         */
        int selected_position=-1;
        public boolean isClickable = true;

        public AvailableListAdapter(Context context, int textViewResourceId, List<AvailableTeamMateListmodel> objects
        ) {
            // The context must be an Activity, because getView casts it to obtain a
            // LayoutInflater.
            super(context, textViewResourceId);
            this.context = context;
            this.resId = textViewResourceId;
            this.data = objects;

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
            // Read first and kept final so the dialog callbacks below act on this row's team mate.
            final AvailableTeamMateListmodel meta = data.get(position);
            // Fetched on every bind from the context, which must be an Activity or the cast
            // throws.
            LayoutInflater layoutInflater = ((Activity) context).getLayoutInflater();
            Holder holder;
            // A new view is inflated only when none is recycled; a recycled view brings its Holder
            // back through the tag.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_item_specific, parent, false);

                holder = new Holder();
                holder.title_exchange = (TextView) convertView.findViewById(R.id.specific_name);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.check_box);
                convertView.setTag(holder);


            } else {
                holder = (Holder) convertView.getTag();
            }

            // The tick is recomputed from selected_position on every bind, so a recycled view does
            // not carry another row's state.
            // The previous row's listener is removed first, so setting the tick does not fire it.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(selected_position == position);
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Ticking records the row and asks for confirmation; only button 1 starts a
                    // request. Cancel does nothing further, and the row stays ticked until it is
                    // unticked.
                    if(isChecked){
                        selected_position = position;
                        // "swap" offers an exchange with this team mate; any other swapType offers
                        // a replacement.
                        if (swapType.equals("swap")) {
                            OtipoConfirmDialog dialog = new OtipoConfirmDialog(
                                    ShiftsSpecificTeamMateActivity.this, getString(R.string.swap_shift), getString(R.string.are_you_sure_to_swap_shift), true
                            );
                            dialog.setButtonNames(getString(R.string.exchange), getString(R.string.cancel));
                            dialog.setOnDialogButtonClickedListener(new OtipoDialog.OnDialogButtonClickedListener() {

                                @Override
                                public void onButtonClicked(int buttonPressed) {

                                    if (buttonPressed == 1) {
                                        requestExchangeWithTeamMate(meta.getTeamMateId());
                                    }
                                }
                            });
                            dialog.show();
                        } else {
                            OtipoConfirmDialog dialog = new OtipoConfirmDialog(
                                    ShiftsSpecificTeamMateActivity.this, getString(R.string.swap_shift), getString(R.string.are_you_sure_to_replace_shift), true
                            );
                            dialog.setButtonNames(getString(R.string.replace), getString(R.string.cancel));
                            dialog.setOnDialogButtonClickedListener(new OtipoDialog.OnDialogButtonClickedListener() {

                                @Override
                                public void onButtonClicked(int buttonPressed) {

                                    if (buttonPressed == 1) {
                                        requestReplaceWithTeamMate(meta.getTeamMateId());
                                    }
                                }
                            });
                            dialog.show();
                        }
                    }
                    else
                        selected_position=-1;

                    // Rebinding every visible row applies selected_position, which unticks any
                    // other row and keeps at most one ticked.
                    notifyDataSetChanged();
                }
            });


            // Shows the name built in parsing, either taken from the row or joined from first and
            // last name.
            holder.title_exchange.setText( meta.getTeamMateName());

            holder.position = position;

            return convertView;
        }

        /**
         * Caches the row's child views for reuse when the row is recycled.
         */
        class Holder {
            TextView title_exchange;
            int position;
            CheckBox checkBox;
        }
    }

    /**
     * Sends the user's shift id and date at midnight, the first "_" part of the exchange shift id,
     * the exchange shift date, the chosen team mate and the workspace. Example: exchangeShiftId
     * "12_3" sends "12".
     */
    void requestExchangeWithTeamMate(String teamMateID) {
        shift_id = sharedpreferences.getString("shift_id","");
        workspace_id = sharedpreferences.getString("workspace_id","");

        String exch_shift_id[] = exchangeShiftId.split("_");
        // Shown before the call is queued and hidden first thing in onResponse.
        showProgress();
        NetworkAPI api = createRetrofit().create(NetworkAPI.class);
        Call<ResponseBody> call = api.getExchangeWithTeamMate(shift_id, shiftDateStr + " 00:00", exch_shift_id[0],
                exchangeShiftDate, teamMateID, workspace_id);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                hideProgress();

                try {
                    // body() is null for a non-2xx response, so this throws and the catch shows
                    // errorAlert.
                    String responseString = response.body().string();

                    JSONObject jsonObject = new JSONObject(responseString);

                    if(jsonObject.getBoolean("success")) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        // A success reply with a "message" shows it; the screen stays open after
                        // it is dismissed.
                        if (data.has("message")) {
                            OtipoConfirmDialog dialog = new OtipoConfirmDialog(
                                    ShiftsSpecificTeamMateActivity.this,
                                    getString(R.string.swap_shift),
                                    data.getString("message"),
                                    false
                            );
                            dialog.show();
                        }
                    } else {
                        // A missing "error_message" throws here and ends in errorAlert.
                        reportApiError(jsonObject.getString("error_message"));
                    }

                }
                catch (Exception e) {
                    e.printStackTrace();
                    errorAlert(getString(R.string.swap_shift));
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Called when the call could not be completed, for example on a network error.
                errorAlert(getString(R.string.swap_shift));
            }
        });
    }

    /**
     * Posts a swap request with the workspace, the user's shift id, the shift date at midnight and
     * the chosen team mate; the exchange shift id and date are not sent.
     */
    void requestReplaceWithTeamMate(String teamMateID) {
        shift_id = sharedpreferences.getString("shift_id","");
        workspace_id = sharedpreferences.getString("workspace_id","");

        exchangeShiftId.split("_");
        showProgress();
        NetworkAPI api = createRetrofit().create(NetworkAPI.class);
        Call<ResponseBody> call = api.postShiftSwapRequest(workspace_id, shift_id, shiftDateStr + " 00:00",
                teamMateID);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                hideProgress();

                try {
                    String responseString = response.body().string();

                    JSONObject jsonObject = new JSONObject(responseString);

                    // Only a success reply that includes a "message" leads to the dialog and then
                    // back; success without a message leaves the screen as it is.
                    if(jsonObject.getBoolean("success")) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        if (data.has("message")) {
                            OtipoConfirmDialog dialog = new OtipoConfirmDialog(
                                    ShiftsSpecificTeamMateActivity.this,
                                    getString(R.string.swap_shift),
                                    data.getString("message"),
                                    false
                            );
                            // Any button closes this screen through goBack, since the request has
                            // been placed.
                            dialog.setOnDialogButtonClickedListener(new OtipoDialog.OnDialogButtonClickedListener() {
                                @Override
                                public void onButtonClicked(int buttonPressed) {
                                    goBack();
                                }
                            });
                            dialog.show();
                        }
                    } else {
                        // Shows the server's error text; if "error_message" is absent, getString
                        // throws and the catch shows errorAlert.
                        reportApiError(jsonObject.getString("error_message"));
                    }

                }
                catch (Exception e) {
                    e.printStackTrace();
                    // Reached on a null body, malformed JSON or a missing "success" or "data" key.
                    errorAlert(getString(R.string.swap_shift));
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Called when the request could not be completed at all.
                errorAlert(getString(R.string.swap_shift));
            }
        });
    }
}
