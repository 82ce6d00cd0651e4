/*
 * Composes a message and posts it either to recipients passed in the launching intent or to
 * teammates the user ticks in a list. When the intent carries neither user_id nor user_ids,
 * onResume fetches the current environment's teammates into teamMates, which TeamAdapter reads
 * directly, and yesPressed toggles each teammate in selectedMates. sendPressed checks the text and
 * the recipients, joins the selected ids with semicolons, and posts the message. On success it
 * returns the created message under the "new_message" extra, which MessageListActivity reads.
 */
package com.dalvirel.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.dalvirel.R;
import com.dalvirel.etc.Helper;
import com.dalvirel.etc.User;
import com.dalvirel.model.TeamMate;
import com.dalvirel.nav.BaseActivity;
import com.dalvirel.network.NetworkAPI;
import com.dalvirel.network.response.GetTeammatesResponse;
import com.dalvirel.network.response.PostOtipoMessageResponse;
import com.dalvirel.ui.dialog.OtipoAlertDialog;
import com.dalvirel.ui.dialog.OtipoDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MessageSendActivity extends BaseActivity {

    @Bind(android.R.id.list)
    ListView listView;

    TeamAdapter listAdapter;

    @Bind(R.id.etMessage)
    EditText etMessage;

    @Bind(R.id.to_title)
    TextView toLabel;

    /**
     * Replaced with a new empty list on every onResume and filled by the teammates response.
     */
    List<TeamMate> teamMates;

    /**
     * Kept across resumes, unlike teamMates and the adapter, so ticks made before a pause remain
     * in the set.
     */
    Set<TeamMate> selectedMates = new HashSet<>();

    /**
     * Preset recipient id, or id list, taken from the intent. When it is non-null the teammate
     * list is never loaded and the selection is ignored on send.
     */
    String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_send);

        // Binding comes after setContentView because the binder looks up views in the inflated
        // layout.
        ButterKnife.bind(this);
        Intent intent = getIntent();
        // When both extras are present, user_id takes precedence over user_ids.
        if (intent.hasExtra("user_id")) {
            toLabel.setText(t(R.string.to) + " " + intent.getStringExtra("user_name"));
            userId = intent.getStringExtra("user_id");
        } else if (intent.hasExtra("user_ids")) {
            toLabel.setText(t(R.string.to) + " " + intent.getStringExtra("user_names"));
            userId = intent.getStringExtra("user_ids");
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // Each resume starts from an empty list and a fresh adapter, so the list stays empty until
        // the teammates response arrives.
        teamMates = new ArrayList<>();
        listAdapter = new TeamAdapter(this, R.layout.list_item_message_mate);
        listView.setAdapter(listAdapter);
        if (userId == null) {
            showProgress();
            createRetrofit().create(NetworkAPI.class)
                    .getTeammates(User.getInstance().getCurrentEnv().id)
                    .enqueue(new Callback<GetTeammatesResponse>() {
                        @Override
                        public void onResponse(Call<GetTeammatesResponse> call, Response<GetTeammatesResponse> response) {
                            hideProgress();
                            GetTeammatesResponse result = response.body();
                            boolean isSuccess = (result != null && result.isSuccess());
                            if (isSuccess) {
                                // The list is cleared before filling so a response never appends
                                // to rows left from earlier.
                                teamMates.clear();
                                teamMates.addAll(result.getTeamMates());
                                listAdapter.notifyDataSetChanged();
                            } else {
                                reportApiError(result != null ? result.getErrorMessage() : "getTeammates error");
                            }
                        }

                        @Override
                        public void onFailure(Call<GetTeammatesResponse> call, Throwable t) {
                            hideProgress();
                            reportApiError("getTeammates error");
                        }
                    });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        Toast.makeText(this, "Activity result in RootActivity", Toast.LENGTH_SHORT).show();
    }


    public void changeEnvPressed(View view) {
        super.changeEnvironment();
    }

    /**
     * Finishes without calling setResult, so the caller receives RESULT_CANCELED and adds no
     * message.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Built without a backing list. getCount and getView read the outer teamMates field, so the
     * list created in onResume is the one displayed.
     */
    class TeamAdapter extends ArrayAdapter<TeamMate> {

        public boolean isClickable = true;

        Context context;

        int resId;

        public TeamAdapter(Context context, int resId) {

            super(context, resId);
            this.context = context;
            this.resId = resId;
        }

        public int getCount() {

            return teamMates.size();
        }

        public View getView(int position, View view, ViewGroup parent) {

            View rowView = view;
            Holder holder;
            final TeamMate mate = teamMates.get(position);
            if (rowView == null) {
                rowView = ((Activity)context).getLayoutInflater().inflate(R.layout.list_item_message_mate, parent, false);

                holder = new Holder();
                holder.textView = (TextView)rowView.findViewById(R.id.name);
                holder.imageView = (ImageView)rowView.findViewById(R.id.photo);
                holder.buttonYes = (ImageButton) rowView.findViewById(R.id.button_yes);
                rowView.setTag(holder);
            } else {
                holder = (Holder)rowView.getTag();
            }
            holder.textView.setText(mate.fullName());
            Helper.displayAvatar(mate.avatar, holder.imageView, R.drawable.ic_avatar_placeholder);
            // The tag lets yesPressed find the teammate behind the pressed button.
            holder.buttonYes.setTag(mate);
            // The selected state is set in both branches because recycled rows may still carry the
            // previous row's state.
            if (selectedMates.contains(mate)) {
                holder.buttonYes.setSelected(true);
            } else {
                holder.buttonYes.setSelected(false);
            }
            return rowView;
        }

        @Override
        public boolean isEnabled(int position) {

            return isClickable;
        }

        class Holder {

            TextView textView;
            ImageView imageView;
            ImageButton buttonYes;
        }
    }

    /**
     * Toggles the tagged teammate in selectedMates, then refreshes the list so the button's
     * selected state matches the set.
     */
    public void yesPressed(View view) {
        TeamMate mate = (TeamMate) view.getTag();
        if (selectedMates.contains(mate)) {
            selectedMates.remove(mate);
        } else {
            selectedMates.add(mate);
        }
        listAdapter.notifyDataSetChanged();
    }

    public void cancelPressed(View view) {
        finish();
    }

    /**
     * The message text is checked first, then the recipients; either check stops the send with an
     * alert.
     */
    public void sendPressed(View view) {
        if (etMessage.getText().toString().isEmpty()) {
            OtipoAlertDialog.showOtipoAlertDialog(this, getString(R.string.warning_fill_message));
            return;
        }
        if (userId == null && selectedMates.isEmpty()) {
            OtipoAlertDialog.showOtipoAlertDialog(this, getString(R.string.warning_select_mates));
            return;
        }
        // A preset userId is sent exactly as received from the intent.
        String ids = userId;
        if (userId == null) {
            // semicolon-separated list of the selected mates' ids
            ids = "";
            // For example, ticked teammates with ids 12 and 40 produce "12;40;", which is trimmed
            // to "12;40". The order follows HashSet iteration.
            for (TeamMate mate : selectedMates) {
                ids += mate.wsUserId + ";";
            }
            if (ids.endsWith(";")) {
                ids = ids.substring(0, ids.length() - 1);
            }
        }
        showProgress();
        createRetrofit().create(NetworkAPI.class)
                .postOtipoMessage(User.getInstance().getCurrentEnvId(), ids, etMessage.getText().toString(), "1")
                .enqueue(new Callback<PostOtipoMessageResponse>() {
                    @Override
                    public void onResponse(Call<PostOtipoMessageResponse> call, Response<PostOtipoMessageResponse> response) {
                        hideProgress();
                        final PostOtipoMessageResponse result = response.body();
                        boolean isSuccess = (result != null && result.isSuccess());
                        if (isSuccess) {
                            OtipoAlertDialog.showOtipoAlertDialog(MessageSendActivity.this, getString(R.string.message_sent), new OtipoDialog.OnDialogButtonClickedListener() {
                                @Override
                                public void onButtonClicked(int buttonId) {
                                    // Only button id 1 hands the created message back and closes
                                    // the screen; any other id keeps the user on this screen.
                                    if (buttonId == 1) {
                                        Intent data = new Intent();
                                        data.putExtra("new_message", result.getMessage());
                                        setResult(RESULT_OK, data);
                                        finish();
                                    }
                                }
                            });
                        } else {
                            reportApiError(result != null ? result.getErrorMessage() : "postOtipoMessage error");
                        }
                    }

                    @Override
                    public void onFailure(Call<PostOtipoMessageResponse> call, Throwable t) {
                        hideProgress();
                        reportApiError("postOtipoMessage error");
                    }
                });
    }
}
