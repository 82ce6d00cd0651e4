/*
 * Shows one team mate passed in the serializable "team_mate" extra: photo, name, and phone and
 * email rows that are hidden when empty. It offers call, SMS, email and in-app message actions.
 * Calling goes through the CALL_PHONE runtime permission. phonePressed asks
 * checkPhoneCallPermission, which starts a request when the permission is missing.
 * onRequestPermissionsResult then either dials through onCall or shows a retry dialog, whose retry
 * requests the permission again. onCall checks the grant itself before dialing.
 */
package com.dalvirel.ui.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dalvirel.R;
import com.dalvirel.etc.Helper;
import com.dalvirel.model.TeamMate;
import com.dalvirel.nav.BaseActivity;
import com.dalvirel.ui.dialog.OtipoConfirmDialog;
import com.dalvirel.ui.dialog.OtipoDialog;

public class TeamMateActivity extends BaseActivity {

  /**
   * Request code that onRequestPermissionsResult matches to continue the call flow.
   */
  private static final int MY_PERMISSIONS_PHONE_CALL = 10;
  TeamMate mate;
  ImageView imageView, buttonSms;
  TextView labelName, tvPhoneNumber, tvEmail;
  View wrapPhone, wrapEmail;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_team_mate);

    // The extra must be present, since mate is used without a null check; its phone and email must
    // also be non-null because length() is called on them.
    mate = (TeamMate) getIntent().getSerializableExtra("team_mate");

    imageView = findViewById(R.id.photo);
    labelName = findViewById(R.id.name);
    tvPhoneNumber = findViewById(R.id.tvPhoneNumber);
    tvEmail = findViewById(R.id.tvEmail);
    buttonSms = findViewById(R.id.button_sms);
    wrapPhone = findViewById(R.id.wrap_phone);
    wrapEmail = findViewById(R.id.wrap_email);

    Helper.displayAvatar(mate.avatar, imageView, R.drawable.ic_avatar_placeholder);
    labelName.setText(mate.fullName());

    if (mate.phone.length() > 0) {
      tvPhoneNumber.setText(mate.phone);
    } else {
      wrapPhone.setVisibility(View.GONE);
    }

    if (mate.email.length() > 0) {
      tvEmail.setText(mate.email);
    } else {
      wrapEmail.setVisibility(View.GONE);
    }

    // Hides the SMS button when no installed activity resolves an sms: view intent, so smsPressed
    // is only reachable when a handler exists.
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:123"));
    boolean smsAvailable = getPackageManager().resolveActivity(intent, 0) != null;
    if (!smsAvailable) {
      buttonSms.setVisibility(View.GONE);
    }
  }

  public void changeEnvPressed(View view) {
    super.changeEnvironment();
  }

  public void phonePressed(View view) {
    // Below Android M permissions are granted at install time, so the call proceeds directly. From
    // M on it proceeds only if already granted; otherwise a request starts and the result callback
    // continues the flow.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      onCall();
    } else {
      if (checkPhoneCallPermission()) {
        onCall();
      }
    }
  }

  private void onCall() {

    // Does nothing when the permission is not granted, so no call is started without CALL_PHONE.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
      String uri = "tel:" + mate.phone;
      // ACTION_CALL dials immediately without a confirmation screen, which is why it needs
      // CALL_PHONE.
      Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
      startActivity(intent);
    }
  }
  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * Shown after a denial; actionID 1 is the retry button, which starts a new permission request.
   */
  private void showWarningMessageForCall() {
    final OtipoConfirmDialog confirmDialog = new OtipoConfirmDialog(
      this, getString(R.string.permission_denied),
      getString(R.string.please_allow_call_permission),
      true
    );
    confirmDialog.setButtonNames(getString(R.string.retry), getString(R.string.cancel));
    confirmDialog.setOnDialogButtonClickedListener(new OtipoDialog.OnDialogButtonClickedListener() {
      @Override
      public void onButtonClicked(int actionID) {
        // if user press 'retry'
        if (actionID == 1) {
          checkPhoneCallPermission();
        }
      }
    });
    confirmDialog.show();
  }

  /**
   * Sends to this single address through a chooser and shows a toast when no mail app can handle
   * the intent.
   */
  public void emailPressed(View view) {
    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    emailIntent.setType("message/rfc822");
    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{mate.email});
    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Subject here");
    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Message here");

    try {
      startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    } catch (ActivityNotFoundException e) {
      Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
    }
  }

  public void smsPressed(View view) {
    String uri = "sms:" + mate.phone;
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    startActivity(intent);
  }

  /**
   * Uses the singular extras "user_id" and "user_name" for one recipient.
   */
  public void otipoMessagePressed(View view) {
    Intent intent = new Intent(this, MessageSendActivity.class);
    intent.putExtra("user_id", mate.wsUserId);
    intent.putExtra("user_name", mate.fullName());
    startActivityForResult(intent, 42);
  }

  /**
   * Returns true only when the permission is already granted. False means a request has been
   * started and the answer will arrive in onRequestPermissionsResult.
   */
  private boolean checkPhoneCallPermission() {
    ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.CALL_PHONE},
          MY_PERMISSIONS_PHONE_CALL);
      return false;
    } else {
      return true;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    switch (requestCode) {
      case MY_PERMISSIONS_PHONE_CALL: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // permission granted, place the call
          onCall();
        } else {
          showWarningMessageForCall();
        }
        return;
      }
    }
  }
}
