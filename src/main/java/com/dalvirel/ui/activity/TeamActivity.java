/*
 * Shows the team mates of the user's current environment in a list, where tapping a row opens that
 * mate's detail screen, and lets the user pick several mates to message by SMS, email or in-app
 * message. The field sendingMessageMode is the shared state behind all of this. It decides which
 * buttons updateButtonVisibility shows, whether TeamAdapter draws checkboxes, whether a row tap
 * opens details, and which sender goPressed calls. The required order is: messagePressed picks a
 * mode, the user ticks rows (which fills selectedMates through the checkbox listeners), then
 * goPressed sends to those mates. onResume reloads the list from the network every time the screen
 * returns.
 */
package com.dalvirel.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvirel.R;
import com.dalvirel.etc.Helper;
import com.dalvirel.etc.User;
import com.dalvirel.model.TeamMate;
import com.dalvirel.nav.BaseActivity;
import com.dalvirel.network.NetworkAPI;
import com.dalvirel.network.response.GetTeammatesResponse;
import com.dalvirel.ui.dialog.OtipoAlertDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TeamActivity extends BaseActivity implements AdapterView.OnItemClickListener {

  /**
   * tvSendMessage is shown only while browsing; tvCancel and tvGo are shown only while a send mode
   * is active.
   */
  TextView tvSendMessage, tvCancel, tvGo;
  ListView listView;
  TeamAdapter listAdapter;
  List<TeamMate> teamMates;

  /**
   * Message modes; exactly one is held in sendingMessageMode at a time, and SENDING_NONE means
   * plain browsing.
   */
  final int SENDING_NONE = 0;
  final int SENDING_SMS = 1;
  final int SENDING_EMAIL = 2;
  final int SENDING_OTIPO = 3;
  int sendingMessageMode = SENDING_NONE;

  /**
   * A HashSet, so a mate appears at most once under TeamMate's equals and hashCode, and the send
   * methods visit mates in hash order rather than list order.
   */
  Set<TeamMate> selectedMates = new HashSet<>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_team);

    tvSendMessage = findViewById(R.id.tvSendMessage);
    tvCancel = findViewById(R.id.tvCancel);
    tvGo = findViewById(R.id.tvGo);
    listView = findViewById(android.R.id.list);
  }

  @Override public void onResume() {
    super.onResume();

    // A fresh list and adapter are built on each resume, so rows stay empty until the request
    // returns. The adapter counts and reads rows from teamMates rather than from ArrayAdapter's
    // own storage.
    teamMates = new ArrayList<>();
    listAdapter = new TeamAdapter(this, R.layout.list_item_team);
    listView.setAdapter(listAdapter);
    listView.setOnItemClickListener(this);
    updateButtonVisibility();

    // Progress is hidden in both callbacks, so it cannot stay on screen after the request ends.
    showProgress();
    NetworkAPI service = createRetrofit().create(NetworkAPI.class);
    service.getTeammates(User.getInstance().getCurrentEnv().id).enqueue(new Callback<GetTeammatesResponse>() {
      @Override
      public void onResponse(Call<GetTeammatesResponse> call, Response<GetTeammatesResponse> response) {
        hideProgress();

        GetTeammatesResponse body = response.body();
        // The list is refilled in place and the adapter notified, because the adapter reads this
        // same teamMates list.
        if (body != null && body.isSuccess()) {
          teamMates.clear();
          teamMates.addAll(body.getTeamMates());
          listAdapter.notifyDataSetChanged();
        } else {
          // Falls back to a fixed text when there is no parsed body, such as on an HTTP error.
          reportApiError(body != null ? body.getErrorMessage() : "getTeammates error");
        }
      }

      @Override
      public void onFailure(Call<GetTeammatesResponse> call, Throwable t) {
        hideProgress();
        reportApiError("getTeammates error");
      }
    });
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Toast.makeText(this, "Activity result in RootActivity", Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The position indexes teamMates directly, matching the rows that getView draws. While a send
    // mode is active, a tap does nothing and selection happens only through the row checkbox.
    TeamMate mate = teamMates.get(position);
    if (sendingMessageMode == SENDING_NONE) {
      Intent intent = new Intent(this, TeamMateActivity.class);
      intent.putExtra("team_mate", mate);
      goForward("TeamMateActivity", intent, true);
    }
  }

  public void messagePressed(View view) {

    // Probes whether any installed activity resolves an sms: view intent. If none does, the
    // chooser is skipped and email mode is set directly.
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:123"));
    boolean smsAvailable = getPackageManager().resolveActivity(intent, 0) != null;

    if (smsAvailable) {
      String[] items = { "SMS", "Email", getString(R.string.message_in_app) };
      new AlertDialog.Builder(this).setTitle("Send message")
        .setItems(items, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Indexes follow the items array: 0 is SMS, 1 is Email, 2 is the in-app message.
            switch (which) {
              // These cases follow the item order above, so a reordered items array needs a
              // matching switch.
              case 0: sendingMessageMode = SENDING_SMS; break;
              case 1: sendingMessageMode = SENDING_EMAIL; break;
              case 2: sendingMessageMode = SENDING_OTIPO; break;
            }
            // Starting a mode drops any earlier selection and redraws the list so the rows show
            // checkboxes.
            selectedMates.clear();
            listAdapter.notifyDataSetChanged();
            updateButtonVisibility();
          }
        })
        .setPositiveButton("Cancel", null)
        .show();
    } else {
      sendingMessageMode = SENDING_EMAIL;
      selectedMates.clear();
      listAdapter.notifyDataSetChanged();
      updateButtonVisibility();
    }
  }

  /**
   * Returns to browsing and redraws the list without checkboxes; selectedMates is emptied only
   * when the next mode starts in messagePressed.
   */
  public void cancelPressed(View view) {
    sendingMessageMode = SENDING_NONE;
    listAdapter.notifyDataSetChanged();
    updateButtonVisibility();
  }

  public void goPressed(View view) {

    // With nothing selected, only a warning is shown and no sender runs.
    if (selectedMates.size() == 0) {
      OtipoAlertDialog.showOtipoAlertDialog(this, getString(R.string.warning_select_team_memebers));
      return;
    }

    if (sendingMessageMode == SENDING_SMS) {
      sendSms();
    } else if (sendingMessageMode == SENDING_EMAIL) {
      sendEmail();
    } else if (sendingMessageMode == SENDING_OTIPO) {
      sendOtipoMessage();
    }
  }

  /**
   * Joins every selected phone into one sms: URI. For example, phones 555 and 777 give
   * "sms:555,777," with the order taken from the HashSet and the trailing comma kept.
   */
  void sendSms() {
    String uri = "sms:";
    for (TeamMate mate : selectedMates) {
      uri += mate.phone + ",";
    }
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    startActivity(intent);
  }

  void sendEmail() {
    // The array is sized to the selection and filled in set iteration order.
    String emails[] = new String[selectedMates.size()];

    int index = 0;
    for (TeamMate mate : selectedMates) {
      emails[index] = mate.email;
      index++;
    }

    // The message/rfc822 type plus a chooser offers only apps that handle that type. The subject
    // and body are fixed texts, and when no app can handle the intent the
    // ActivityNotFoundException becomes an alert dialog.
    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    emailIntent.setType("message/rfc822");
    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emails);
    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Subject here");
    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Message here");

    try {
      startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    } catch (ActivityNotFoundException e) {
      String msg = getString(R.string.error_no_email_client_installed);
      OtipoAlertDialog.showOtipoAlertDialog(this, msg);
    }
  }

  /**
   * Builds semicolon-separated user ids and comma-separated display names. For example, ids 7 and
   * 9 give "7;9" once the trailing separator is cut.
   */
  void sendOtipoMessage() {
    String userIds = "";
    String userNames = "";
    for (TeamMate mate : selectedMates) {
      userIds += mate.wsUserId + ";";
      userNames += mate.fullName() + ", ";
    }

    // Cuts the trailing ";" left by the loop; an empty selection leaves the string empty.
    if (userIds.endsWith(";")) {
      userIds = userIds.substring(0, userIds.length() - 1);
    }

    // Cuts the trailing ", "; the length check keeps the string unchanged when no name was added.
    if (userNames.length() > 2 && userNames.endsWith(", ")) {
      userNames = userNames.substring(0, userNames.length() - 2);
    }

    String emails[] = new String[selectedMates.size()];
    int index = 0;
    for (TeamMate mate : selectedMates) {
      emails[index] = mate.email;
      index++;
    }

    // Passes the recipients as the plural extras "user_ids" and "user_names".
    Intent intent = new Intent(this, MessageSendActivity.class);
    intent.putExtra("user_ids", userIds);
    intent.putExtra("user_names", userNames);
    startActivityForResult(intent, 42);
  }

  void updateButtonVisibility() {
    if (sendingMessageMode == SENDING_NONE) {
      tvSendMessage.setVisibility(View.VISIBLE);
      tvCancel.setVisibility(View.GONE);
      tvGo.setVisibility(View.GONE);
    } else {
      tvSendMessage.setVisibility(View.GONE);
      tvCancel.setVisibility(View.VISIBLE);
      tvGo.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Renders rows straight from the outer teamMates list and reads the outer sendingMessageMode and
   * selectedMates, so it has no list of its own.
   */
  class TeamAdapter extends ArrayAdapter<TeamMate> {

    Context context;
    int resId;

    public TeamAdapter(Context context, int resource) {
      super(context, resource);
      this.context = context;
      this.resId = resource;
    }

    /**
     * Returned by isEnabled for every row; while it is true, every row accepts clicks.
     */
    public boolean isClickable = true;

    /**
     * Caches a row's child views so a recycled row skips repeated findViewById calls.
     */
    class Holder {
      TextView textView, captionView;
      CheckBox checkBox;
      ImageView imageView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      TeamMate mate = teamMates.get(position);

      Holder holder;
      if (convertView == null) {
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        convertView = inflater.inflate(R.layout.list_item_team, parent, false);
        holder = new Holder();
        holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
        holder.textView = (TextView) convertView.findViewById(R.id.name);
        holder.captionView = (TextView) convertView.findViewById(R.id.caption);
        holder.imageView = (ImageView) convertView.findViewById(R.id.photo);
        // The listener is attached only once per inflated view. It reads the mate from the
        // checkbox tag, so a recycled row always updates the mate it currently shows.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            TeamMate mate = (TeamMate) buttonView.getTag();
            if (isChecked) {
              selectedMates.add(mate);
            } else {
              selectedMates.remove(mate);
            }
          }
        });
        convertView.setTag(holder);

      } else {
        holder = (Holder) convertView.getTag();
      }

      holder.textView.setText(mate.fullName());
      Helper.displayAvatar(mate.avatar, holder.imageView, R.drawable.ic_avatar_placeholder);

      // In browse mode the checkbox and caption are hidden and any shading from send mode is
      // reset.
      if (sendingMessageMode == SENDING_NONE) {
        holder.checkBox.setVisibility(View.GONE);
        holder.captionView.setVisibility(View.GONE);
        convertView.setBackgroundColor(Color.TRANSPARENT);

      } else {
        holder.checkBox.setVisibility(View.VISIBLE);
        // The tag must be set before setChecked. setChecked fires the listener when the state
        // changes, and the listener must then act on this row's mate. Because the checked state
        // comes from selectedMates, that callback re-adds or re-removes the same mate and leaves
        // the set unchanged.
        holder.checkBox.setTag(mate);
        holder.checkBox.setChecked(selectedMates.contains(mate));
        // Called with length(), so phone and email must be non-null. In SMS mode a mate with no
        // phone, or in email mode one with no email, gets a disabled checkbox, a shaded background
        // and an explanatory caption.
        if (sendingMessageMode == SENDING_SMS && mate.phone.length() == 0) {
          holder.checkBox.setEnabled(false);
          convertView.setBackgroundColor(Color.parseColor("#dddddd"));
          holder.captionView.setVisibility(View.VISIBLE);
          holder.captionView.setText(R.string.no_phone_number);
        } else if (sendingMessageMode == SENDING_EMAIL && mate.email.length() == 0) {
          holder.checkBox.setEnabled(false);
          convertView.setBackgroundColor(Color.parseColor("#dddddd"));
          holder.captionView.setVisibility(View.VISIBLE);
          holder.captionView.setText(R.string.no_email_address);
        } else {
          // Resets the enabled state, background and caption, because a recycled view may still
          // carry the disabled look of another row.
          holder.checkBox.setEnabled(true);
          convertView.setBackgroundColor(Color.TRANSPARENT);
          holder.captionView.setVisibility(View.GONE);
        }

      }

      return convertView;
    }

    @Override
    public int getCount() {
      // The count comes from teamMates, so the ArrayAdapter's internal list, which is never
      // filled, is not used.
      return teamMates.size();
    }

    @Override
    public boolean isEnabled(int position) {
      return isClickable;
    }
  }
}
