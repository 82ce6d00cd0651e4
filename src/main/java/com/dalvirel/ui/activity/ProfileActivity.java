/*
 * Shows and edits the signed-in user's profile, reminder settings and avatar, and handles logout
 * and account-deletion requests. On creation it loads the profile and then the personal settings,
 * starting the second request from the first one's response, and fills the fields from the profile
 * cached in User. Saving posts the profile with any new avatar bitmap through Api, and only after
 * that succeeds posts the two reminder checkboxes. A changed password then ends in logout;
 * otherwise the screen goes back. The avatar comes from the camera or the gallery after a runtime
 * permission check, is scaled down in onActivityResult and is held in newAvatar until the next
 * save.
 */
package com.dalvirel.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.dalvirel.R;
import com.dalvirel.etc.Api;
import com.dalvirel.etc.ApiCallback;
import com.dalvirel.etc.Config;
import com.dalvirel.etc.Helper;
import com.dalvirel.etc.User;
import com.dalvirel.model.Profile;
import com.dalvirel.nav.BaseActivity;
import com.dalvirel.network.NetworkAPI;
import com.dalvirel.network.response.BaseResponse;
import com.dalvirel.network.response.ProfileResponse;
import com.dalvirel.ui.dialog.OtipoAlertDialog;
import com.dalvirel.ui.dialog.OtipoConfirmDialog;
import com.dalvirel.ui.dialog.OtipoDialog;

import java.io.File;
import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileActivity extends BaseActivity {

    ImageView ivAvatar;
    EditText etFirstName;
    EditText etLastName;
    EditText etUserName;
    EditText etEmail;
    EditText etPassword;
    EditText etPasswordConfirm;

    /**
     * cbAvaiability mirrors "mobile_remind_to_submit_availability" and cbSendRemider mirrors
     * "mobile_reminder_before_shift"; both are loaded in requestPersonalSettings and sent back in
     * postPersonalSettings.
     */
    CheckBox cbAvaiability;
    CheckBox cbSendRemider;

    /**
     * Permission request codes are passed to requestPermissions and matched in
     * onRequestPermissionsResult; they are separate from the activity result codes used with
     * startActivityForResult.
     */
    private static final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 11;
    private static final int MY_PERMISSIONS_CAMERA = 12;

    /**
     * Activity result codes for the camera and gallery requests.
     */
    final int FROM_CAMERA = 100;
    final int FROM_GALLERY = 101;

    /**
     * The camera capture and onActivityResult share this fixed path: the camera app writes here
     * through a FileProvider URI, and the file is deleted once a bitmap has been decoded from it.
     */
    String tempImageFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/otipo_temp_avatar.tmp";
    /**
     * Holds the scaled bitmap from the last camera or gallery pick and is passed to
     * Api.postProfile on save; it stays null while no new avatar has been chosen on this screen.
     */
    Bitmap newAvatar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        ivAvatar = findViewById(R.id.ivAvatar);
        etFirstName = findViewById(R.id.etFirstName);
        etLastName = findViewById(R.id.etLastName);
        etUserName = findViewById(R.id.etUserName);
        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        etPasswordConfirm = findViewById(R.id.etPasswordConfirm);

        cbAvaiability = findViewById(R.id.cbAvaiability);
        cbSendRemider = findViewById(R.id.cbSendRemider);

        // Starts the load chain; the fields are filled only when the second request, for the
        // settings, answers.
        requestProfile();
    }

    /**
     * Reads the profile cached in User rather than any response, so it shows whatever
     * requestProfile last stored. The username row is hidden when the user name equals the email,
     * for example an account whose user name is its email address.
     */
    void updateLabels() {
        Profile profile = User.getInstance().getProfile();
        Helper.displayAvatar(profile.avatar, ivAvatar, R.drawable.ic_avatar_placeholder);
        etFirstName.setText(profile.firstName);
        etLastName.setText(profile.lastName);
        etUserName.setText(profile.userName);
        etEmail.setText(profile.email);

        if (profile.userName.equals(profile.email)) {
            findViewById(R.id.layoutUserName).setVisibility(View.GONE);
        }else{
            findViewById(R.id.layoutUserName).setVisibility(View.VISIBLE);
        }
    }

    void requestProfile() {
        showProgress();
        NetworkAPI networkAPI = createRetrofit().create(NetworkAPI.class);
        Call<ProfileResponse> call = networkAPI.getProfile();
        call.enqueue(new Callback<ProfileResponse>() {
            @Override
            public void onResponse(Call<ProfileResponse> call, Response<ProfileResponse> response) {
                // The settings request runs after every server response, successful or not, so the
                // labels are still refreshed after an error. Only a transport failure in onFailure
                // stops the chain and hides the progress there.
                boolean success = false;
                ProfileResponse profileResponse = response.body();
                if (profileResponse!=null && profileResponse.isSuccess()) {
                    success = true;
                }
                if (success) {
                    Profile profile = profileResponse.getProfile();
                    User.getInstance().setProfile(profile);
                } else {
                    // This text is used only when no body could be parsed, for example a non-2xx
                    // status, where Retrofit's body() is null.
                    String error = "Failed to get profile. Please retry.";
                    if (profileResponse!=null) {
                        error = profileResponse.getErrorMessage();
                    }
                    reportApiError(error);
                }

                requestPersonalSettings();
            }

            @Override
            public void onFailure(Call<ProfileResponse> call, Throwable t) {
                hideProgress();
                reportApiError("Failed to get profile. Please retry.");
            }
        });
    }

    /**
     * Loads the reminder flags as raw JSON shaped {"data": {...}} with two boolean keys, not as a
     * typed response. The progress shown by requestProfile is hidden here.
     */
    private void requestPersonalSettings() {
        NetworkAPI networkAPI = createRetrofit().create(NetworkAPI.class);
        Call<ResponseBody> call = networkAPI.getPersonalSettings();
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                hideProgress();
                // A null body, malformed JSON or a missing key all land in the catch and leave the
                // checkboxes as they were; updateLabels below runs either way.
                try {
                    String json = response.body().string();
                    JSONObject jsonObject = new JSONObject(json);
                    jsonObject = jsonObject.getJSONObject("data");
                    cbAvaiability.setChecked(jsonObject.getBoolean("mobile_remind_to_submit_availability"));
                    cbSendRemider.setChecked(jsonObject.getBoolean("mobile_reminder_before_shift"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                updateLabels();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                reportApiError("Error!");
                hideProgress();
            }
        });
    }
    /**
     * Clears the session held in User and returns to LoginActivity with FLAG_ACTIVITY_CLEAR_TOP,
     * so activities above it in the task are removed. The view is not read, which is why the
     * dialogs call this with null.
     */
    public void logoutPressed(View view) {
        User.getInstance().clearDateCache();
        User.getInstance().setToken(null);
        User.getInstance().setDidLogin(false);
        User.clearCurrentEnv();
        Intent intent = new Intent(ProfileActivity.this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        goBack(intent, true);
    }

    /**
     * Validates the form, writes it into the cached Profile and posts it with newAvatar.
     * postPersonalSettings runs only after the profile post reports success.
     */
    public void donePressed(View view) {
        String firstName = etFirstName.getText().toString();
        String lastName = etLastName.getText().toString();
        String userName = etUserName.getText().toString();
        String email = etEmail.getText().toString();
        String password = etPassword.getText().toString();
        String passwordConfirm = etPasswordConfirm.getText().toString();

        // Only the first name and user name must be non-empty here; the email must pass
        // Helper.isValidEmail, and the last name may be empty.
        if (!firstName.isEmpty() && !userName.isEmpty()) {
            if (!Helper.isValidEmail(email)) {
                Toast.makeText(this, "Please, specify a valid email", Toast.LENGTH_SHORT).show();
                return;
            }

            // Passwords are compared only when either field has text: "abc" against "" fails,
            // while "" against "" skips the check and leaves the password unchanged.
            if (password.length() > 0 || passwordConfirm.length() > 0) {
                if (!password.equals(passwordConfirm)) {
                    Toast.makeText(this, "Passwords must be equal", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // The cached Profile object is changed in place before the request, so User holds the
            // edited values whether or not the post succeeds.
            final Profile profile = User.getInstance().getProfile();
            profile.firstName = firstName;
            profile.lastName = lastName;
            profile.userName = userName;
            profile.email = email;
            // A null password means no password change; postPersonalSettings receives this value
            // and uses it to choose between logout and going back.
            if (!password.isEmpty()) {
                profile.password = password;
            } else {
                profile.password = null;
            }

            showProgress();
            Api.postProfile(profile, newAvatar, new ApiCallback() {
                @Override
                public void onSuccess(Object result) {
                    // Api calls back on its worker thread; dialogs and views are touched on the main thread.
                    runOnUiThread(() -> {
                    try {
                        // The result is read as a JSONObject with a boolean "success" and, on
                        // failure, an "error_message". A missing key throws JSONException, and its
                        // message is reported instead.
                        JSONObject jsonObject = (JSONObject)result;
                        boolean success = jsonObject.getBoolean("success");
                        if (!success) {
                            String error = jsonObject.getString("error_message");
                            reportApiError(error);
                        }else{
                            postPersonalSettings(profile.password);
                        }
                    } catch (JSONException e) {
                        reportApiError(e.getLocalizedMessage());
                    }
                    hideProgress();
                    });
                }

                @Override
                public void onFailure(String errorMessage) {
                    runOnUiThread(() -> { hideProgress(); reportApiError(errorMessage); });
                }
            });
        } else {
            Toast.makeText(this, "Please, specify Your first name, last name, username and email", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Confirming does not delete anything directly; deleteAccount sends a contact request that
     * names the account.
     */
    public void deleteAccountPressed(View view) {
        OtipoConfirmDialog dialog = new OtipoConfirmDialog(this,
                getString(R.string.delete_my_account), getString(R.string.dlg_msg_delete_account), true);
        dialog.setButtonNames(getString(R.string.delete_account), getString(R.string.cancel));
        dialog.setOnDialogButtonClickedListener(button -> {
            // Button 1 confirms; any other button value does nothing.
            if (button == 1) {
                deleteAccount();
            }
        });
        dialog.show();
    }

    /**
     * The subject is the delete_account text followed by the user name in brackets, so a user name
     * "jdoe" gives the text plus " (jdoe)". On success a confirmation alert is shown, and pressing
     * its button logs out.
     */
    private void deleteAccount() {
        Profile profile = User.getInstance().getProfile();
        String subject = String.format("%s (%s)", getString(R.string.delete_account), profile.userName);
        String message = getString(R.string.delete_account);

        showProgress();
        NetworkAPI networkAPI = createRetrofit().create(NetworkAPI.class);
        Call<BaseResponse> call = networkAPI.postContactDetail(subject, message, profile.userName, profile.email, "");
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                hideProgress();
                boolean success = false;
                BaseResponse baseResponse = response.body();
                if (baseResponse!=null && baseResponse.isSuccess()) {
                    success = true;
                }
                if (success) {
                    OtipoAlertDialog.showOtipoAlertDialog(ProfileActivity.this,
                            getString(R.string.delete_account_confirmation), button -> {
                        logoutPressed(null);
                    });
                } else {
                    String errorMessage = "postContactDetail error!";
                    if (baseResponse!=null) {
                        errorMessage = baseResponse.getErrorMessage();
                    }
                    reportApiError(errorMessage);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                hideProgress();
                reportApiError("postContactDetail error!");
            }
        });
    }

    /**
     * Sends each checkbox as a "1" or "0" string. Both expressions map checked to "1" and
     * unchecked to "0", although the second is written with a negation. After the saved dialog, a
     * non-null profilePassword leads to logout; otherwise the screen goes back.
     */
    private void postPersonalSettings(final String profilePassword) {
        showProgress();
        String reminderBeforeShift = cbSendRemider.isChecked()?"1":"0";
        String remindToSubmitAvailability = !cbAvaiability.isChecked()?"0":"1";
        NetworkAPI networkAPI = createRetrofit().create(NetworkAPI.class);
        Call<BaseResponse> call = networkAPI.postPersonalSettings(reminderBeforeShift, remindToSubmitAvailability);
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                hideProgress();
                boolean success = false;
                BaseResponse baseResponse = response.body();
                if (baseResponse != null && baseResponse.isSuccess()) {
                    success = true;
                }
                if (success) {
                    OtipoAlertDialog.showOtipoAlertDialog(ProfileActivity.this, getString(R.string.profile_saved), new OtipoDialog.OnDialogButtonClickedListener() {
                        @Override
                        public void onButtonClicked(int button) {
                            if (profilePassword!=null) {
                                logoutPressed(null);
                            } else {
                                goBack();
                            }
                        }
                    });
                } else {
                    String errorMessage = "Error!";
                    if (baseResponse != null) {
                        errorMessage = baseResponse.getErrorMessage();
                    }
                    reportApiError(errorMessage);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                hideProgress();
                reportApiError("Error!");
            }
        });
    }


   /**
    * Button 1 takes the camera path; any other value takes the gallery path.
    */
   public void onAvatarChangePressed(View view) {
       OtipoConfirmDialog dialog = new OtipoConfirmDialog(this,
               getString(R.string.set_avatar), getString(R.string.set_avatar_hint), true);
       dialog.setButtonNames(getString(R.string.from_camera), getString(R.string.from_gallery));
       dialog.setOnDialogButtonClickedListener(new OtipoDialog.OnDialogButtonClickedListener() {
           @Override
           public void onButtonClicked(int button) {
               if (button==1) {
                   tryCaptureFromCamera();
               } else {
                   tryPickImageFromGallery();
               }
           }
       });
       dialog.show();
   }

    /**
     * If CAMERA is already granted, the capture starts at once. Otherwise a request is made, and
     * on a grant onRequestPermissionsResult calls this method again, which then takes the first
     * branch.
     */
    private void tryCaptureFromCamera() {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            doCaptureFromCamera();
        } else {
            checkCameraPermission();
        }
    }

    /**
     * Gallery picking is gated on WRITE_EXTERNAL_STORAGE. On a grant, onRequestPermissionsResult
     * re-enters this method, which then opens the chooser.
     */
    private void tryPickImageFromGallery() {
       int storagePermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storagePermissionCheck == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent,"Set avatar"), FROM_GALLERY);
        } else {
            checkWriteExternalStoragePermission();
        }
    }

    private void doCaptureFromCamera() {
        Intent callCameraApplicationIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File outFile = new File(tempImageFilePath);
        // The camera app receives a content URI from the FileProvider whose authority is the
        // package name plus ".provider". getUriForFile throws if no provider with that authority
        // covers the file's path.
        callCameraApplicationIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(ProfileActivity.this,  getApplicationContext().getPackageName() + ".provider", outFile));
        startActivityForResult(callCameraApplicationIntent, FROM_CAMERA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled or failed picks are ignored and keep any earlier newAvatar.
        if (resultCode == Activity.RESULT_OK) {
           String capturedPhotoPath = null;
           Bitmap fullSizeBitmap = null;
           if (requestCode==FROM_CAMERA) {
               // capturedPhotoPath is set only for camera results and stays null for gallery
               // picks; the Exif read and the delete below depend on it.
               capturedPhotoPath = tempImageFilePath;
               fullSizeBitmap = BitmapFactory.decodeFile(capturedPhotoPath);
           } else if (requestCode==FROM_GALLERY) {
               Uri chosenImageUri = intent.getData();
               try {
                   // The full image is loaded into memory before any scaling.
                   fullSizeBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), chosenImageUri);
               } catch (IOException e) {
                   e.printStackTrace();
                   Toast.makeText(this, "Error setting avatar", Toast.LENGTH_SHORT).show();
               }
           }
           if (fullSizeBitmap != null) {
               int width = fullSizeBitmap.getWidth();
               int height = fullSizeBitmap.getHeight();
               // Scale down so the longer side is Config.maxAvatarSize (300 px), keeping the aspect ratio
               if (width > Config.maxAvatarSize || height > Config.maxAvatarSize) {
                   // Taking the 300 px limit: 4000x3000 has the larger width, so targetHeight =
                   // 3000*300/4000 = 225, giving 300x225. 1000x1500 gives targetWidth =
                   // 1000*300/1500 = 200. Integer division truncates, so 1000x333 gets a height of
                   // 99 rather than 99.9.
                   int targetWidth = Config.maxAvatarSize;
                   int targetHeight = Config.maxAvatarSize;

                   if (width > height) {
                       targetHeight = height*Config.maxAvatarSize/width;
                   } else {
                       targetWidth = width*Config.maxAvatarSize/height;
                   }

                   Matrix matrix = new Matrix();
                   // Rotation from the Exif orientation tag is applied only inside this branch, so
                   // only to images over the size limit. If reading Exif fails, the empty catch
                   // leaves the matrix with scaling only.
                   try {
                       ExifInterface exif = new ExifInterface(capturedPhotoPath);
                       int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

                       switch (orientation) {
                           case ExifInterface.ORIENTATION_ROTATE_90: {
                               matrix.postRotate(90);
                               break;
                           }
                           case ExifInterface.ORIENTATION_ROTATE_180: {
                               matrix.postRotate(180);
                               break;
                           }
                           case ExifInterface.ORIENTATION_ROTATE_270: {
                               matrix.postRotate(270);
                               break;
                           }
                           default: {
                               break;
                           }
                       }
                   } catch (Exception ex) {
                   }
                   // The scale factors come from the unrotated width and height, for example 0.075
                   // on both axes for 4000x3000. createBitmap then applies the rotation and the
                   // scale together, with filtering.
                   matrix.postScale((float)targetWidth / width, (float) targetHeight / height);
                   fullSizeBitmap = Bitmap.createBitmap(fullSizeBitmap, 0, 0, width, height, matrix, true);
               }
               if (fullSizeBitmap != null) {
                   ivAvatar.setImageBitmap(fullSizeBitmap);
                   newAvatar = fullSizeBitmap;
               }
               // The temp file is removed only when a bitmap was decoded from it; if decodeFile
               // returned null, the file stays.
               if (requestCode==FROM_CAMERA) {
                   new File(capturedPhotoPath).delete();
               }
           }
       }
   }

   /**
    * Returns true if the permission is already granted. Otherwise it starts the system request and
    * returns false, and the answer arrives in onRequestPermissionsResult under
    * MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE.
    */
   private boolean checkWriteExternalStoragePermission() {
       if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
               PackageManager.PERMISSION_GRANTED) {
           ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE);
           return false;
       }
       return true;
   }

    private boolean checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_CAMERA);
            return false;
        }
        return true;
    }

    /**
     * Shown after a camera denial. Retry, button 1, asks again, and that answer also returns
     * through onRequestPermissionsResult, so repeated denials keep bringing this dialog back until
     * the user cancels.
     */
    private void showWarningMessageForCamera() {
        OtipoConfirmDialog dialog = new OtipoConfirmDialog(this, getString(R.string.permission_denied), getString(R.string.please_allow_camera_permission), true);
        dialog.setButtonNames(getString(R.string.retry), getString(R.string.cancel));
        dialog.setOnDialogButtonClickedListener(new OtipoDialog.OnDialogButtonClickedListener() {
            @Override
            public void onButtonClicked(int button) {
                if (button==1) {
                    checkCameraPermission();
                }
            }
        });
        dialog.show();
    }

    private void showWarningMessageForStorage() {
        OtipoConfirmDialog dialog = new OtipoConfirmDialog(this, getString(R.string.permission_denied), getString(R.string.please_allow_storage_permission), true);
        dialog.setButtonNames(getString(R.string.retry), getString(R.string.cancel));
        dialog.setOnDialogButtonClickedListener(new OtipoDialog.OnDialogButtonClickedListener() {
            @Override
            public void onButtonClicked(int button) {
                if (button==1) {
                    checkWriteExternalStoragePermission();
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    tryPickImageFromGallery();
                } else {
                    showWarningMessageForStorage();
                }
                break;
            }
            case MY_PERMISSIONS_CAMERA: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    tryCaptureFromCamera();
                } else {
                    showWarningMessageForCamera();
                }
                break;
            }
        }
    }
}
