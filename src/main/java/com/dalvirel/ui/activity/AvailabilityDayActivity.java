/*
 * Displays one day's shifts for a week and lets the user set each shift's availability and its
 * weekly recurrence. The day is identified by the week's Wednesday date and a day id from the
 * launching intent, plus the current environment id; these go with every request. Each resume
 * reloads the day from the server into a flat list of group headers and shift rows, which the
 * inner adapter renders with two row layouts. A Yes or No press posts the new state, then runs a
 * schedule check whose result shows a validation message and, on success, updates the row;
 * recurrence choices are posted separately. A server-side lock, loaded with the day, covers the
 * screen and blocks changes.
 */
package com.dalvirel.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.dalvirel.R;
import com.dalvirel.etc.Helper;
import com.dalvirel.etc.User;
import com.dalvirel.model.ShiftAvailability;
import com.dalvirel.nav.BaseActivity;
import com.dalvirel.network.NetworkAPI;
import com.dalvirel.network.response.BaseResponse;
import com.dalvirel.ui.dialog.RecurrenceDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Show single day availability.
 */
public class AvailabilityDayActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	/**
	 * Set whenever a shift's availability or recurrence changes here; being static, it outlives
	 * this activity instance, and this class never resets it.
	 */
	public static boolean changed = false;
	/**
	 * Lock state from the last day load; it stays false until the first response arrives.
	 */
	boolean isLocked = false;
	String lockMessage;
	/**
	 * Identifies the week; Helper.stringFromDate formats it for every request.
	 */
	Date wednesdayDate;
	String dayId;
	/**
	 * The day's default availability, used to decide when a shift differs from it and may get a
	 * recurrence.
	 */
	boolean defaultAvailable;
	/**
	 * Chooses between the plain yes/no display and the Av/PNW/DA preference display in
	 * Holder.setAvailable.
	 */
	boolean availabilityPreferenceFeatureEnabled;
	@Bind(R.id.lock_cover)
	View lockCover;
	@Bind(R.id.title)
	TextView labelTitle;
	@Bind(R.id.subtitle)
	TextView labelSubtitle;
	@Bind(R.id.tvAvailabilityValidation)
	TextView tvAvailabilityValidation;
	@Bind(R.id.lock_message)
	TextView lockMessageLabel;
	@Bind(android.R.id.list)
	ListView listView;

	/**
	 * Flat list shared by the adapter and the click handlers: group header rows followed by their
	 * shift rows. Handlers index it by row position, so it should change together with
	 * notifyDataSetChanged.
	 */
	List<ShiftAvailability> itemList;
	AvailabilityAdapter listAdapter;

	@Override
	protected void attachBaseContext(Context newBase) {
		// Copying the current configuration and pinning fontScale to 1.0 keeps text at its
		// designed size whatever the system font setting.
		Configuration override = new Configuration(newBase.getResources().getConfiguration());
		override.fontScale = 1.0f;
		super.attachBaseContext(newBase);
		// The override must be in place before the activity first reads its resources.
		applyOverrideConfiguration(override);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_availability_day);
		// Fields are bound right after the layout is set; everything below uses them.
		ButterKnife.bind(this);

		Intent intent = getIntent();
		wednesdayDate = (Date) intent.getSerializableExtra("wednesday_date");
		dayId = intent.getStringExtra("day_id");
		String title = intent.getStringExtra("day_title");
		String subtitle = intent.getStringExtra("day_sub_title");
		// An absent extra falls back to false, the plain yes/no mode.
		availabilityPreferenceFeatureEnabled = intent.getBooleanExtra("availabilityPreferenceFeatureEnabled", false);

		labelTitle.setText(title);
		labelSubtitle.setText(subtitle);
		itemList = new ArrayList<ShiftAvailability>();

		listAdapter = new AvailabilityAdapter(this, R.layout.list_item_availability_day, itemList);

		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);

		// isLocked is still false here, so this hides the cover until the first load says
		// otherwise.
		updateLocked();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume refreshes the day whenever the screen returns to the
		// foreground.
		requestListData();
	}

	void requestListData() {
		final NetworkAPI networkAPI = createRetrofit().create(NetworkAPI.class);
		String weekWednesday = Helper.stringFromDate(wednesdayDate);
		String environmentId = User.getInstance().getCurrentEnvId();

		showProgress();

		networkAPI.getDayAvailability(environmentId, weekWednesday, dayId).enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				hideProgress();

				try {
					// A null body or any missing JSON key throws and lands in the catch below,
					// which reports a generic error.
					String json = response.body().string();

					JSONObject obj = new JSONObject(json);

					boolean isSuccess = obj.getBoolean("success");
					if (isSuccess) {
						JSONObject jobj = obj.getJSONObject("data");
						lockMessage = jobj.getString("lock_message");
						defaultAvailable = jobj.getBoolean("default_available");
						isLocked = jobj.getBoolean("is_locked");

						String title = "", subtitle = "";
						if (jobj.has("day_title")) {
							title = jobj.getString("day_title").substring(0, 3);
						}
						if (jobj.has("day_subtitle")) {
							subtitle = jobj.getString("day_subtitle").substring(0, 5);
						}

						// Rebuilt from scratch: for each group, its header row (only when it has a
						// title), then its shift rows, in server order. Example: group A with 2
						// shifts and untitled group B with 1 shift give [A, shift, shift, shift].
						itemList.clear();
						JSONArray jShiftList = jobj.getJSONArray("day_shifts");
						for (int i = 0; i < jShiftList.length(); i++) {
							JSONObject jgroup = jobj.getJSONArray("day_shifts").getJSONObject(i);
							JSONArray jShifts = jgroup.getJSONArray("shifts");

							ShiftAvailability group = ShiftAvailability.makeGroup(jgroup);
							if (group.title != null) {
								itemList.add(group); //add groups
							}

							for (int j = 0; j < jShifts.length(); j++) { //shifts
								ShiftAvailability item = ShiftAvailability.makeShift(jShifts.getJSONObject(j));
								itemList.add(item);
							}
						}

						listAdapter.notifyDataSetChanged();

						// Runs after the new lock state is read, so the cover and its message
						// match this response.
						updateLocked();
					} else {
						String errorMessage = obj.getString("error_message");
						reportApiError(errorMessage);
					}
				} catch (Exception e) {
					e.printStackTrace();
					reportApiError("getDayAvailability error!");
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				hideProgress();
				reportApiError("getDayAvailability error!");
			}
		});
	}

	/**
	 * The message label is only set when the cover is shown.
	 */
	void updateLocked() {
		if (isLocked) {
			lockCover.setVisibility(View.VISIBLE);
			lockMessageLabel.setText(lockMessage);
		} else {
			lockCover.setVisibility(View.GONE);
		}
	}

	/**
	 * Yes, No and recurring handlers only flip the selected state of the view passed in, which
	 * must be an ImageButton or the cast fails.
	 */
	public void yesPressed(View view) {
		ImageButton button = (ImageButton) view;
		button.setSelected(!button.isSelected());
	}

	public void noPressed(View view) {
		ImageButton button = (ImageButton) view;
		button.setSelected(!button.isSelected());
	}

	public void recurringPressed(View view) {
		ImageButton button = (ImageButton) view;
		button.setSelected(!button.isSelected());
	}

	public void changeEnvPressed(View view) {
		super.changeEnvironment();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
	}

	/**
	 * Renders itemList with two row kinds, group header and shift, reusing recycled rows through a
	 * Holder kept in each row's tag.
	 */
	class AvailabilityAdapter extends ArrayAdapter<ShiftAvailability> {
		Context context;
		int resId;
		List<ShiftAvailability> data;
		public boolean isClickable = true;

		public AvailabilityAdapter(Context context, int resId, List<ShiftAvailability> data) {
			super(context, resId, data);
			this.context = context;
			this.resId = resId;
			this.data = data;
		}

		/**
		 * data is the same list as itemList, so the count follows every rebuild in
		 * requestListData.
		 */
		public int getCount() {
			return data.size();
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		} //availability, group

		@Override
		public int getItemViewType(int position) {
			ShiftAvailability shift = itemList.get(position);
			return shift.type;
		}

		@Override
		public boolean isEnabled(final int position) {
			// No row is clickable as a list item; all interaction goes through the buttons inside
			// shift rows.
			return false;
		}

		public View getView(final int position, View view, ViewGroup parent) {
			View row = view;
			Holder holder;

			final ShiftAvailability item = data.get(position);

			int viewType = getItemViewType(position);
			switch (viewType) {
				case ShiftAvailability.TYPE_GROUP:
					// ListView only recycles views of the same type, so a non-null row here
					// carries a group Holder.
					if (row == null) {
						LayoutInflater inflater = ((Activity) context).getLayoutInflater();
						row = inflater.inflate(R.layout.list_item_availability_day_group, parent, false);

						holder = new Holder();
						holder.textView = (TextView) row.findViewById(R.id.title);

						row.setTag(holder);
					} else {
						holder = (Holder) row.getTag();
					}
					holder.textView.setText(item.title);
					// A missing or malformed color makes parseColor throw; the error is logged and
					// the row keeps its previous background.
					try {
						row.setBackgroundColor(Color.parseColor(item.color));
					} catch (Exception e) {
						e.printStackTrace();
					}

					holder.position = position;
					break;
				case ShiftAvailability.TYPE_SHIFT:
					if (row == null) {
						LayoutInflater inflater = ((Activity) context).getLayoutInflater();
						row = inflater.inflate(R.layout.list_item_availability_day, parent, false);

						holder = new Holder();
						holder.textView = (TextView) row.findViewById(R.id.title);
						holder.buttonYes = (ImageButton) row.findViewById(R.id.button_yes);
						holder.buttonNo = (ImageButton) row.findViewById(R.id.button_no);
						holder.buttonRecurring = (ImageView) row.findViewById(R.id.button_recurring);
						holder.labelRecurring = (TextView) row.findViewById(R.id.label_recurring);
						holder.ivMissingStuff = (ImageView) row.findViewById(R.id.ivMissingStuff);
						holder.buttonLock = (ImageButton) row.findViewById(R.id.button_lock);
						holder.ivAvailabilityCircle = (ImageView) row.findViewById(R.id.ivAvailabilityCircle);
						holder.tvAvailabilityString = (TextView) row.findViewById(R.id.tvAvailabilityString);

						// These listeners are attached once per inflated row and read
						// rowHolder.position at click time, so after recycling they act on
						// whatever item the row currently shows.
						final Holder rowHolder = holder;
						holder.buttonYes.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								if (isLocked) {
									alert("Schedule is locked", lockMessage);
									return;
								}

								if (itemList.get(rowHolder.position).isLockByManager) {
									alert("Locked By Manager", getResources().getString(R.string.lock_message));
									return;
								}

								final ShiftAvailability availability = itemList.get(rowHolder.position);
								// Each Yes press steps through the preference cycle: Av to PNW,
								// PNW to DA, and any other state, such as DA or DB, back to Av.
								// Example: a shift at PNW is posted as DA.
								String next_state = "Av";
								if (availability.availableString.equals("Av")) {
									next_state = "PNW";
								} else if (availability.availableString.equals("PNW")) {
									next_state = "DA";
								}
								final String finalNext_state = next_state;
								// The item and row change only in this callback, after both the
								// post and the follow-up check succeed.
								postAvailability(availability.shiftId, next_state, true, new OnAvailabilityChangeClickListener() {
									@Override
									public void onFinished(boolean isAvailable) {
										// isAvailable is the flag passed through
										// postCheckAvailability, so it is true for every state
										// except "DB".
										availability.available = isAvailable;
										availability.availableString = finalNext_state;
										rowHolder.setAvailable(availability.available, finalNext_state);
										changed = true;
										listAdapter.notifyDataSetChanged();
									}
								});
							}
						});
						holder.buttonNo.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								if (isLocked) {
									alert("Schedule is locked", lockMessage);
									return;
								}

								if (itemList.get(rowHolder.position).isLockByManager) {
									alert("Locked By Manager", getResources().getString(R.string.lock_message));
									return;
								}

								ShiftAvailability availability = itemList.get(rowHolder.position);
								turnToNoAvailability(availability, rowHolder);
							}
						});

						row.setTag(holder);
					} else {
						holder = (Holder) row.getTag();
					}
					holder.textView.setText(item.title);
					holder.position = position;
					holder.setAvailable(item.available, item.availableString);

					// Manager-locked shifts show the lock icon; their buttons show an alert
					// instead of posting.
					if (item.isLockByManager) {
						holder.buttonLock.setVisibility(View.VISIBLE);

						holder.buttonLock.setImageResource(R.drawable.btn_loc_man);
					} else {
						holder.buttonLock.setVisibility(View.GONE);
					}

					// Each index equals a number of weeks: 0 is none, 1 is one week, then 2 to 52
					// weeks, 53 labels in all, rebuilt on each bind.
					final String[] RECURRENCE_LABELS = new String[53];
					RECURRENCE_LABELS[0] = "No recurrence";
					RECURRENCE_LABELS[1] = "1 Week";
					for (int i = 2; i < 53; i++) {
						RECURRENCE_LABELS[i] = String.format("%d Weeks", i);
					}

					// Unlike Yes and No, this listener is replaced on every bind and captures the
					// item being bound, so its lock checks use that item.
					holder.buttonRecurring.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (isLocked) {
								alert("Schedule is locked", lockMessage);
								return;
							}
							if (item.isLockByManager) {
								alert("Locked By Manager", getResources().getString(R.string.lock_message));
								return;
							}

							RecurrenceDialog dialog = new RecurrenceDialog(AvailabilityDayActivity.this);
							dialog.setItems(RECURRENCE_LABELS, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									// The chosen index becomes the week count. Example: picking "3
									// Weeks" stores recurrence 3, and postRecurrence sends
									// interval 3 with type 1.
									ShiftAvailability availability = itemList.get(holder.position);
									availability.recurrence = i;
									holder.updateRecurringButton();

									postRecurrence(availability.shiftId, availability.recurrence);
								}
							});
							dialog.show();

							// changed is set as soon as the dialog opens, even if no choice is
							// made.
							changed = true;
						}
					});

					holder.updateRecurringButton();

					// INVISIBLE keeps the icon's space in the row when more employees are not
					// needed.
					holder.ivMissingStuff.setVisibility(item.isMoreEmployeesRequired ? View.VISIBLE : View.INVISIBLE);
					break;
			}
			return row;
		}

		/**
		 * Posts the "DB" state for the shift and refreshes the row.
		 */
		private void turnToNoAvailability(final ShiftAvailability item, final Holder holder) {
			// DB is posted with availability 0, so the check reports isAvailable false and the row
			// shows No selected.
			postAvailability(item.shiftId, "DB", true, new OnAvailabilityChangeClickListener() {
				@Override
				public void onFinished(boolean isAvailable) {
					item.available = isAvailable;
					item.availableString = "DB";
					holder.setAvailable(item.available, item.availableString);
					holder.updateRecurringButton();
					changed = true;
					listAdapter.notifyDataSetChanged();
				}
			});
		}


		class Holder {
			/**
			 * Index of the item this row currently shows; click handlers use it to find their item
			 * in itemList.
			 */
			int position;
			TextView textView;
			ImageButton buttonYes;
			ImageButton buttonNo;
			ImageButton buttonLock;
			TextView labelRecurring;
			ImageView buttonRecurring;
			ImageView ivMissingStuff;
			ImageView ivAvailabilityCircle;
			TextView tvAvailabilityString;

			/**
			 * Without the preference feature the selected button is also disabled, so pressing the
			 * active choice does nothing. With it, Yes stays enabled so repeated presses step
			 * through the states, and the circle and text show DA as want, Av as can and PNW as
			 * prefer not; an empty or other string leaves the previous image and text.
			 */
			void setAvailable(boolean available, String availableString) {
				if (!availabilityPreferenceFeatureEnabled) {
					buttonYes.setSelected(available);
					buttonNo.setSelected(!available);
					buttonYes.setEnabled(!available);
					buttonNo.setEnabled(available);

					ivAvailabilityCircle.setVisibility(View.GONE);
					tvAvailabilityString.setVisibility(View.GONE);
				} else {
					buttonYes.setSelected(available);
					buttonNo.setSelected(!available);
					buttonNo.setEnabled(available);

					if (available) {
						ivAvailabilityCircle.setVisibility(View.VISIBLE);
						tvAvailabilityString.setVisibility(View.VISIBLE);
						if (!TextUtils.isEmpty(availableString)) {
							if (availableString.equals("DA")) {
								ivAvailabilityCircle.setImageResource(R.drawable.availability_circle_want);
								tvAvailabilityString.setText(R.string.availability_want);
							} else if (availableString.equals("Av")) {
								ivAvailabilityCircle.setImageResource(R.drawable.availability_circle_can);
								tvAvailabilityString.setText(R.string.availability_can);
							} else if (availableString.equals("PNW")) {
								ivAvailabilityCircle.setImageResource(R.drawable.availability_circle_prefer_not);
								tvAvailabilityString.setText(R.string.availability_prefer_not);
							}
						}
					} else {
						ivAvailabilityCircle.setVisibility(View.GONE);
						tvAvailabilityString.setVisibility(View.GONE);
					}
				}
				// Recurrence visibility depends on the selection just set, so it must be refreshed
				// afterwards.
				updateRecurringButton();
			}

			void updateRecurringButton() {
				// Recurrence is offered only when the shift differs from the day's default: No on
				// a default-available day, or Yes on a default-unavailable day.
				if (buttonNo.isSelected() && defaultAvailable) {
					buttonRecurring.setVisibility(View.VISIBLE);
				} else if (buttonYes.isSelected() && !defaultAvailable) {
					buttonRecurring.setVisibility(View.VISIBLE);
				} else {
					buttonRecurring.setVisibility(View.GONE);
				}
				// The label's visibility always follows the button's.
				labelRecurring.setVisibility(buttonRecurring.getVisibility());

				// Reads itemList at position, so position must match the bound row. getView sets
				// position before it binds the row.
				int recurrence = itemList.get(position).recurrence;
				// 0 shows the plain icon with no text, 1 shows "1 week", and larger counts such as
				// 4 show "4 weeks".
				if (recurrence == 0) {
					buttonRecurring.setImageResource(R.drawable.button_recurring);
					labelRecurring.setText("");
				} else if (recurrence == 1) {
					buttonRecurring.setImageResource(R.drawable.button_recurring_checked);
					labelRecurring.setText("1 week");
				} else {
					buttonRecurring.setImageResource(R.drawable.button_recurring_checked);
					labelRecurring.setText(String.format("%d weeks", recurrence));
				}
			}
		}
	}

	/**
	 * Posts a shift's new state, sending the code itself plus a flag that is 0 only for DB and 1
	 * otherwise. On success it chains into postCheckAvailability, whose callback finally calls the
	 * listener; a rejected post skips the listener and leaves the row unchanged.
	 */
	void postAvailability(String shiftId, String availabilityValue, boolean isAvailable, final OnAvailabilityChangeClickListener onAvailabilityChangeClickListener) {
		final NetworkAPI networkAPI = createRetrofit().create(NetworkAPI.class);
		String weekWednesday = Helper.stringFromDate(wednesdayDate);
		String environmentId = User.getInstance().getCurrentEnvId();

		String availability = "0";
		if(!availabilityValue.equals("DB")) {
			availability = "1";
		}

		showProgress();

		networkAPI.postShiftAvailability(environmentId, weekWednesday, dayId, shiftId, availability, availabilityValue).enqueue(new Callback<BaseResponse>() {
			@Override
			public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
				hideProgress();

				BaseResponse baseResponse = response.body();
				boolean isSuccess = baseResponse != null && baseResponse.isSuccess();
				if (isSuccess) {
					postCheckAvailability(!availabilityValue.equals("DB"), onAvailabilityChangeClickListener);
				} else if (baseResponse == null) {
					reportApiError("postShiftAvailability error!");
				} else {
					// A rejection with a body is shown inline in the validation label rather than
					// through reportApiError.
					tvAvailabilityValidation.setText(String.format("%s", baseResponse.getErrorMessage()));
					tvAvailabilityValidation.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onFailure(Call<BaseResponse> call, Throwable t) {
				hideProgress();
				reportApiError("postShiftAvailability error!");
			}
		});
	}

	/**
	 * Asks the server to validate the week's schedule, showing its message when status is false
	 * and hiding the label otherwise. The listener runs only on a successful response; when
	 * locked, on failure or on a parse error it is never called, so the caller's row update
	 * doesn't happen.
	 */
	public void postCheckAvailability(final boolean isAvailable, final OnAvailabilityChangeClickListener onAvailabilityChangeClickListener) {
		if (isLocked) {
			alert("Schedule is locked", lockMessage);
			return;
		}

		final NetworkAPI networkAPI = createRetrofit().create(NetworkAPI.class);
		String weekWednesday = Helper.stringFromDate(wednesdayDate);
		String environmentId = User.getInstance().getCurrentEnvId();
		// Always sent as "0": this check never comes from the I'm Done button.
		String fromButton = "0";

		showProgress();

		networkAPI.postCheck(environmentId, weekWednesday, fromButton).
				enqueue(new Callback<ResponseBody>() {
					@Override
					public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
						hideProgress();

						try {
							String json = response.body().string();

							JSONObject obj = new JSONObject(json);

							boolean isSuccess = obj.getBoolean("success");
							if (isSuccess) {
								JSONObject jobj = obj.getJSONObject("data");
								String message = jobj.getString("message");
								boolean status =jobj.getBoolean("status");

								if (!status) {
									tvAvailabilityValidation.setText(String.format("%s", message));
									tvAvailabilityValidation.setVisibility(View.VISIBLE);
								} else {
									tvAvailabilityValidation.setVisibility(View.INVISIBLE);
								}

								if (onAvailabilityChangeClickListener != null)
									onAvailabilityChangeClickListener.onFinished(isAvailable);
							} else {
								final String errorMessage = obj.getString("error_message");
								reportApiError(errorMessage);
							}
						} catch (Exception e) {
							e.printStackTrace();
							reportApiError("postCheck error!");
						}
					}

					@Override
					public void onFailure(Call<ResponseBody> call, Throwable t) {
						hideProgress();
						reportApiError("postCheck error!");
					}
				});
	}

	/**
	 * Sends the week count as the interval and a type of "1" for any positive count, "0"
	 * otherwise. Example: interval 0 sends "0" and "0".
	 */
	void postRecurrence(String shiftId, int interval) {
		final NetworkAPI networkAPI = createRetrofit().create(NetworkAPI.class);
		String weekWednesday = Helper.stringFromDate(wednesdayDate);
		String environmentId = User.getInstance().getCurrentEnvId();
		String recurringType = interval > 0 ? "1" : "0";

		showProgress();

		networkAPI.postShiftRecurrence(environmentId, weekWednesday, dayId, shiftId, String.valueOf(interval), recurringType).enqueue(new Callback<BaseResponse>() {
			@Override
			public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
				// A rejection is reported and the day reloaded, so the rows show the server's state
				// again.
				hideProgress();
				BaseResponse baseResponse = response.body();
				if (baseResponse == null || !baseResponse.isSuccess()) {
					requestListData();
					reportApiError(baseResponse != null ? baseResponse.getErrorMessage() : "postShiftRecurrence error!");
				}
			}

			@Override
			public void onFailure(Call<BaseResponse> call, Throwable t) {
				hideProgress();
				// A network failure doesn't reload the day, so the row keeps the recurrence chosen
				// locally.
				reportApiError("postShiftRecurrence error!");
			}
		});
	}
}
