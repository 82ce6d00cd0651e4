/*
 * Shows recent clock work entries from the tracker API in a list that loads further pages on
 * demand, and lets each row be edited or deleted on the server. mWorkItems is the one in-memory
 * list: getRecentWorkflows appends each fetched page to it, deleteWorkLog removes from it and
 * editWorkLog changes its items in place. Each successful call ends in updateUI, which copies the
 * whole list into the adapter again. editPressed flips isEditMode, which getView reads to swap
 * each row's comment for its edit and delete icons. Those icons open the dialogs that call
 * deleteWorkLog or editWorkLog with the row's position or item.
 */
package com.dalvirel.ui.activity;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import butterknife.ButterKnife;

import com.dalvirel.R;
import com.dalvirel.etc.LoadMoreListView;
import com.dalvirel.etc.User;
import com.dalvirel.model.ClockWorkItem;
import com.dalvirel.nav.BaseActivity;
import com.dalvirel.network.NetworkAPI;
import com.dalvirel.network.response.BaseResponse;
import com.dalvirel.ui.dialog.OtipoConfirmDialog;
import com.dalvirel.ui.dialog.OtipoDialog;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyWorkHoursActivity extends BaseActivity {

	/**
	 * Assigned by ButterKnife.bind in onCreate through the generated binder, so it is null before
	 * that call.
	 */
	LoadMoreListView lvItems;
	TextView tvEdit;
	
	/**
	 * Every entry loaded so far, across all pages; the positions passed to deleteWorkLog and
	 * showEditDialog index into this list.
	 */
	ArrayList<ClockWorkItem> mWorkItems;
	WorkItemsAdapter mWorkItemsAdapter;
	/**
	 * Zero-based page index sent with the next fetch; it advances only after a page that returned
	 * items.
	 */
	int mPage = 0;
	int mNumOfWorkflowsPerPage = 30;
	/**
	 * Read by getView on every row render, so changing it has effect only after the adapter
	 * redraws.
	 */
	boolean isEditMode = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_work_hours);
        // Must run before lvItems or tvEdit is used below.
        ButterKnife.bind(this);

        mWorkItems = new ArrayList<>();
        mWorkItemsAdapter = new WorkItemsAdapter<>(MyWorkHoursActivity.this);
        lvItems.setAdapter(mWorkItemsAdapter);
        // Pages after the first are fetched without the progress indicator; only the initial load
        // in onCreate asks for it.
        lvItems.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				getRecentWorkflows(false);
			}
		});
        
        User user = User.getInstance();
		// Without a User instance, tvEdit keeps the visibility set in the layout.
		if(user != null){
			tvEdit.setVisibility(user.hideEditOptionOnMyWorkHours ? View.INVISIBLE : View.VISIBLE);
		}

        getRecentWorkflows(true);
    }
	
	@SuppressWarnings("unchecked")
	void getRecentWorkflows(boolean needProgress){

    	if(needProgress) showProgress();
		createRetrofit().create(NetworkAPI.class).getTrackerRecentWorkflows(
				String.valueOf(mPage),
				String.valueOf(mNumOfWorkflowsPerPage)
		).enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				hideProgress();
				
	        	try {
					// A null body, which Retrofit gives for a non-2xx status, or malformed JSON
					// throws here and lands in the catch below with a generic error.
					String strResponse = response.body().string();
					JSONObject JSONresponse = new JSONObject(strResponse);
	        		if(JSONresponse.getBoolean("success") == true){
						// Each element of "data" becomes a ClockWorkItem appended after the
						// existing entries, so pages accumulate in the order they arrive.
						JSONArray array = JSONresponse.getJSONArray("data");
						for(int i = 0 ; i < array.length() ; i++){
							JSONObject json = array.getJSONObject(i);
							ClockWorkItem workItem = new ClockWorkItem(json);
							mWorkItems.add(workItem);
						}
						
						// Only advance the page when this one returned items
						if(array.length() > 0) mPage++;

						updateUI();
	                }
	                else{
	                	// The server's error_message is shown, and the list and page counter stay
	                	// unchanged.
	                	reportApiError(JSONresponse.getString("error_message"));
	                }
		        }
	        	catch (Exception e) {
					e.printStackTrace();
					reportApiError("getTrackerRecentWorkflows error!");
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				// A transport failure shows no message; updateUI still ends the load-more state
				// and redraws the entries already held.
				hideProgress();
				updateUI();
			}
		});
    }
    
    /**
     * Common end step for every successful change: it hides any progress indicator, tells the list
     * the load-more request is done so it can trigger again, and repaints from mWorkItems.
     */
    private void updateUI(){
    	hideProgress();
    	lvItems.onLoadMoreComplete();	
    	// setData clears the adapter and re-adds every item, so the adapter's positions match
    	// mWorkItems after each update.
    	mWorkItemsAdapter.setData(mWorkItems);
    }
    
    /**
     * The adapter holds its own copy of the item references, refreshed by setData, and renders one
     * row per entry using a view holder.
     */
    public class WorkItemsAdapter<T> extends ArrayAdapter<ClockWorkItem> {
		private Context mContext;
    	private LayoutInflater mInflater;
		
		public WorkItemsAdapter(Context context) {
			super(context, R.layout.list_item_work_item);
			mContext = context;
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		

	    /**
	     * A null list just leaves the adapter empty.
	     */
	    public void setData(List<ClockWorkItem> data){
	    	clear();
	    	if(data != null){
	    		addAll(data);
	    	}
		}
		
	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	    	ViewHolder holder;
	    	// Lookups by id are done once per inflated row and cached in the holder stored as the
	    	// view's tag.
	    	if(convertView == null){
	    		convertView = mInflater.inflate(R.layout.list_item_work_item, null);

	    		holder = new ViewHolder();
				holder.rootView = convertView;

				holder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
				holder.tvShift = (TextView) convertView.findViewById(R.id.tvShift);
				holder.tvEntraceTime = (TextView) convertView.findViewById(R.id.tvEntraceTime);
				holder.tvExitTime = (TextView) convertView.findViewById(R.id.tvExitTime);
				holder.tvComment = (TextView) convertView.findViewById(R.id.tvComment);
				holder.ivEdit = (ImageView) convertView.findViewById(R.id.ivEdit);
				holder.ivDelete = (ImageView) convertView.findViewById(R.id.ivDelete);
				holder.layoutEdit = convertView.findViewById(R.id.layoutEdit);
				holder.layoutRight = convertView.findViewById(R.id.layoutRight);

				convertView.setTag(holder);
	    	}
	    	else{
				// A recycled row reuses the holder created when it was first inflated.
				holder = (ViewHolder) convertView.getTag();
	    	}


			// After setData this position also indexes the same entry in mWorkItems, which the
			// edit and delete handlers rely on.
			final ClockWorkItem item = getItem(position);

			holder.tvDate.setText(item.getDate());
			holder.tvShift.setText(item.getShift());
			holder.tvEntraceTime.setText(item.getEntraceTime());
			holder.tvExitTime.setText(item.getExitTime());
			holder.tvComment.setText(item.getComment());

			// Alternate row background colors
			int bkndId = position % 2 == 0 ? R.color.work_item_background_1 : R.color.work_item_background_2;
			// Even positions (0, 2, ...) use work_item_background_1 and odd ones use
			// work_item_background_2; every cell is painted because each one carries its own
			// background.
			int bknd = mContext.getResources().getColor(bkndId);
			holder.tvDate.setBackgroundColor(bknd);
			holder.tvShift.setBackgroundColor(bknd);
			holder.tvEntraceTime.setBackgroundColor(bknd);
			holder.tvExitTime.setBackgroundColor(bknd);
			holder.tvComment.setBackgroundColor(bknd);
			holder.layoutRight.setBackgroundColor(bknd);

			// In edit mode the comment is hidden and the edit/delete layout takes its place;
			// otherwise the reverse.
			holder.tvComment.setVisibility(MyWorkHoursActivity.this.isEditMode ? View.GONE : View.VISIBLE);
			holder.layoutEdit.setVisibility(MyWorkHoursActivity.this.isEditMode ? View.VISIBLE : View.GONE);
			
			// Listeners are set again on every bind because a recycled row would otherwise keep
			// the position of the row it showed before.
			holder.ivEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MyWorkHoursActivity.this.showEditDialog(position);					
				}
			});

			holder.ivDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					OtipoConfirmDialog dialog = new OtipoConfirmDialog(MyWorkHoursActivity.this,
						getString(R.string.clock_in_out),
						getString(R.string.warning_delete_work_hours),
						true
					);
					dialog.setButtonNames(getString(R.string.delete), getString(R.string.no));
					dialog.setOnDialogButtonClickedListener(new OtipoDialog.OnDialogButtonClickedListener() {
						@Override
						public void onButtonClicked(int buttonIndex) {

							// Only button index 1 starts deletion; any other index just closes the
							// dialog.
							if(buttonIndex == 1){
								deleteWorkLog(position);
							}
						}
					});
					dialog.show();
				}
			});
			
	        return convertView;
	    }

	    public class ViewHolder {
	    	public View rootView;
	    	public TextView tvDate;
	    	public TextView tvShift;
	    	public TextView tvEntraceTime;
	    	public TextView tvExitTime;
	    	public TextView tvComment;
	    	public ImageView ivEdit;
	    	public ImageView ivDelete;
	    	public View layoutEdit;
	    	public View layoutRight;
	    }
	}
    
    /**
     * Flips edit mode, switches the label between done and edit, and redraws so every row's
     * controls follow the new mode.
     */
    public void editPressed(View v){
    	isEditMode = !isEditMode;
    	tvEdit.setText(isEditMode ? R.string.button_done : R.string.edit);
    	updateUI();
    }
    
    @SuppressWarnings("unchecked")
	public void deleteWorkLog(final int position){
    	final ClockWorkItem item = mWorkItems.get(position);
    	
    	showProgress();
		createRetrofit().create(NetworkAPI.class).removeTrackerWorkflow(String.valueOf(item.getId())).enqueue(new Callback<BaseResponse>() {
			@Override
			public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
				hideProgress();
				BaseResponse baseResponse = response.body();
	        	if(baseResponse != null && baseResponse.isSuccess() == true){
					mWorkItems.remove(position);
					updateUI();
				}
				else{
					// The body is null when the HTTP status is not 2xx, so a fixed message is
					// shown instead of the server's.
					reportApiError(baseResponse != null ? baseResponse.getErrorMessage() : "Error!");
				}
			}

			@Override
			public void onFailure(Call<BaseResponse> call, Throwable t) {
				hideProgress();
				reportApiError("removeTrackerWorkflow error");
			}
		});
    }
    
    /**
     * Builds an edit dialog prefilled with the entry's entrance time, exit time and comment; the
     * time pickers update only the dialog's text, and nothing is sent until Save calls
     * editWorkLog.
     */
    public void showEditDialog(final int position){

    	final ClockWorkItem item = mWorkItems.get(position);
    	
    	LayoutInflater inflater = getLayoutInflater();
		View convertView = inflater.inflate(R.layout.dialog_edit_work_hours, null);
		final TextView tvEntraceTime = (TextView) convertView.findViewById(R.id.tvEntraceTime);
		tvEntraceTime.setText(item.getEntraceTime());
		
		final TextView tvExitTime = (TextView) convertView.findViewById(R.id.tvExitTime);
		tvExitTime.setText(item.getExitTime());
		
		final EditText etComment = (EditText) convertView.findViewById(R.id.etComment);
		etComment.setText(item.getComment());
		
		ImageView ivEntraceTime = (ImageView) convertView.findViewById(R.id.ivEntraceTime);
		ivEntraceTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens at the entry's stored hour and minute, not at the time shown in
				// the dialog, so a second pick starts from the original value; the last argument
				// selects the 24-hour format.
				TimePickerDialog mTimePicker = new TimePickerDialog(MyWorkHoursActivity.this, new TimePickerDialog.OnTimeSetListener() {
			        @Override
			        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
			            // Formats the pick as two-digit HH:mm, for example 9 and 5 become "09:05",
			            // which is the part that Save joins with the date and the stored seconds.
			            tvEntraceTime.setText(String.format("%02d:%02d", selectedHour, selectedMinute));
			        }
			    }, item.getEntraceHour(), item.getEntraceMinutes(), true);
			    
				mTimePicker.show();			
			}
		});
		
		ImageView ivExitTime = (ImageView) convertView.findViewById(R.id.ivExitTime);
		ivExitTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TimePickerDialog mTimePicker = new TimePickerDialog(MyWorkHoursActivity.this, new TimePickerDialog.OnTimeSetListener() {
			        @Override
			        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
			            tvExitTime.setText(String.format("%02d:%02d", selectedHour, selectedMinute));
			        }
			    }, item.getExitHour(), item.getExitMinutes(), true);
			    
				mTimePicker.show();			
			}
		});

		AlertDialog dialog = new AlertDialog.Builder(MyWorkHoursActivity.this, AlertDialog.THEME_HOLO_LIGHT)
		.setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Builds date + "T" + picked HH:mm + ":" + the stored seconds, e.g.
				// "<date>T09:05:07". The seconds are always kept from the original entry, zero-padded.
				String entraceTime = String.format("%sT%s:%02d", item.getDate(), tvEntraceTime.getText().toString().trim(), item.getEntraceSeconds());
				String exitTime = String.format("%sT%s:%02d", item.getDate(), tvExitTime.getText().toString().trim(), item.getExitSeconds());
				String comment = etComment.getText().toString().trim();
				editWorkLog(item, entraceTime, exitTime, comment);
			}
		})
		.setNegativeButton(R.string.cancel, null)
		.create();
		dialog.setTitle(item.getDate());
		dialog.setView(convertView);
		dialog.show();
    }
    
    @SuppressWarnings("unchecked")
	public void editWorkLog(final ClockWorkItem item, final String entraceTime, final String exitTime, final String comment){
    	
    	showProgress();
		createRetrofit().create(NetworkAPI.class).editTrackerWorkflow(
				User.getInstance().getCurrentEnvId(),
				String.valueOf(item.getId()),
				entraceTime,
				exitTime,
				comment
		).enqueue(new Callback<BaseResponse>() {
			@Override
			public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
				hideProgress();
				BaseResponse baseResponse = response.body();
	        	if(baseResponse != null && baseResponse.isSuccess() == true){
					// The item is the same object held in mWorkItems, so updateUI shows the new
					// values; the setters receive the full date-time strings built by the dialog.
					item.setEntraceTime(entraceTime);
					item.setExitTime(exitTime);
					item.setComment(comment);
					updateUI();
				}
				else{
					// As in deleteWorkLog, a null body falls back to a fixed message, and the
					// entry stays unchanged.
					reportApiError(baseResponse != null ? baseResponse.getErrorMessage() : "Error!");
				}
			}

			@Override
			public void onFailure(Call<BaseResponse> call, Throwable t) {
				hideProgress();
				reportApiError("removeTrackerWorkflow error");
			}
		});
    }
}
