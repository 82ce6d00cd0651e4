/*
 * Shows the current environment's messages as a paged list, fetching MAX_COUNT_IN_A_TIME at a time
 * from the server and appending each page to itemList, which MessageAdapter renders directly.
 * requestList runs once from onCreate and again whenever the list's load-more callback fires, with
 * lastId carrying the paging position between calls. Deleting one message or all of them goes
 * through a confirmation dialog and a server call, and itemList is edited only after the server
 * reports success. A message sent from MessageSendActivity comes back through onActivityResult and
 * is placed at the top. After each successful change, tvNoMessages is shown only when itemList is
 * empty.
 */
package com.dalvirel.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvirel.R;
import com.dalvirel.etc.LoadMoreListView;
import com.dalvirel.etc.User;
import com.dalvirel.model.OtipoMessage;
import com.dalvirel.model.TeamMate;
import com.dalvirel.nav.BaseActivity;
import com.dalvirel.network.NetworkAPI;
import com.dalvirel.network.response.BaseResponse;
import com.dalvirel.network.response.OtipoMessageListResponse;
import com.dalvirel.ui.dialog.OtipoConfirmDialog;
import com.dalvirel.ui.dialog.OtipoDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MessageListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    class Item {

        TeamMate mate;

        public Item(TeamMate mate) {
            this.mate = mate;
        }
    }

    /**
     * requestList calls onLoadMoreComplete on this view for every outcome: a success, a failure
     * result, or a network error.
     */
    LoadMoreListView listView;

    MessageAdapter listAdapter;

    /**
     * Single backing list shared with MessageAdapter, which keeps the same reference, so every
     * change here must be followed by notifyDataSetChanged for the rows to update.
     */
    List<OtipoMessage> itemList  = new ArrayList<>();

    // id of the last loaded message, used as the paging offset for the next request
    int lastId = 0;

    /**
     * Page size sent as a string with every list request, so each call asks for the next 8
     * messages after lastId.
     */
    public static int MAX_COUNT_IN_A_TIME = 8;

    /**
     * Request code matched in onActivityResult so that only the compose screen's result inserts a
     * message.
     */
    public static int REQUEST_NEW_MESSAGE_CODE = 1000;

    /**
     * Stays true until the first list response or failure arrives, so only the initial load shows
     * the progress indicator.
     */
    boolean isFirst = true;

    TextView tvNoMessages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list);
        tvNoMessages = (TextView)findViewById(R.id.tvNoMessages);
        listView = (LoadMoreListView) findViewById(android.R.id.list);

        listView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                requestList();
            }
        });

        // The adapter is attached before the first requestList call so that the first page has an
        // adapter to notify.
        listAdapter = new MessageAdapter(this, R.layout.list_item_otipo_message, itemList);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);
        // The first request therefore always sends an offset of "0".
        lastId = 0;
        requestList();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    /**
     * Fetches the page after lastId asynchronously. On success it appends the page, advances
     * lastId and updates the empty-state label. Every outcome releases the list's load-more state.
     */
    void requestList() {

        if (isFirst) {
            showProgress();
        }

        createRetrofit().create(NetworkAPI.class)
                .getOtipoMessageList(User.getInstance().getCurrentEnvId(), String.valueOf(lastId), String.valueOf(MAX_COUNT_IN_A_TIME))
                .enqueue(new Callback<OtipoMessageListResponse>() {
                    @Override
                    public void onResponse(Call<OtipoMessageListResponse> call, Response<OtipoMessageListResponse> response) {
                        // hideProgress runs even for later pages that never showed it, so this
                        // path does not need to check isFirst.
                        hideProgress();

                        OtipoMessageListResponse result = response.body();
                        boolean isSuccess = (result != null && result.isSuccess());
                        if (isSuccess) {
                            ArrayList<OtipoMessage> messages = result.getMessages();
                            // An empty or missing page leaves itemList and lastId unchanged, so
                            // the next load-more request repeats the same offset.
                            if (messages != null && !messages.isEmpty()) {
                                itemList.addAll(messages);
                                // The new offset is the id of the last element of the whole list.
                                // For example, if the page ends with id 57, the next request sends
                                // "57".
                                lastId = itemList.get(itemList.size() - 1).id;
                            }
                            // The label is re-evaluated even when the page was empty, because the
                            // very first page may be empty.
                            if (itemList.isEmpty()) {
                                tvNoMessages.setVisibility(View.VISIBLE);
                            } else {
                                tvNoMessages.setVisibility(View.GONE);
                            }
                            // The adapter is refreshed only when rows were actually added.
                            if (messages != null && !messages.isEmpty()) listAdapter.notifyDataSetChanged();
                            listView.onLoadMoreComplete();
                        } else {
                            // A failure result or an empty body releases the footer too and is reported.
                            listView.onLoadMoreComplete();
                            reportApiError(result != null ? result.getErrorMessage() : "getOtipoMessageList error");
                        }
                        // Cleared after any response, so later pages load without the progress
                        // indicator.
                        isFirst = false;
                    }

                    @Override
                    public void onFailure(Call<OtipoMessageListResponse> call, Throwable t) {
                        // On a network error itemList and lastId are left untouched, so a later
                        // load-more retries the same offset.
                        isFirst = false;
                        listView.onLoadMoreComplete();
                        hideProgress();
                        Toast.makeText(MessageListActivity.this, "getOtipoMessageList error", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    void clearList() {
        while (itemList.size() > 0) itemList.remove(0);
    }


    public void newMessagePressed(View view) {

        Intent intent = new Intent(this, MessageSendActivity.class);
        startActivityForResult(intent, REQUEST_NEW_MESSAGE_CODE);
    }

    /**
     * Expects the row's delete button. Its tag holds that row's OtipoMessage, set in
     * MessageAdapter.getView, and the tag is read only after the user confirms.
     */
    public void deletePressed(final View button) {

        OtipoConfirmDialog dlg = new OtipoConfirmDialog(this, getString(R.string.delete_message), getString(R.string.are_you_sure), true);
        dlg.setButtonNames(getString(R.string.delete), getString(R.string.cancel));
        dlg.setOnDialogButtonClickedListener(new OtipoDialog.OnDialogButtonClickedListener() {
            @Override
            public void onButtonClicked(int buttonId) {
                // Only button id 1 leads to deletion; any other id closes the dialog with the list
                // unchanged.
                if (buttonId == 1) {
                    OtipoMessage message = (OtipoMessage) button.getTag();
                    deleteMessage(message);
                }
            }
        });
        dlg.show();
    }

    /**
     * Deletes one message on the server. The local row is removed only if the server reports
     * success, so failures leave the list as it was.
     */
    private void deleteMessage(final OtipoMessage message) {
        showProgress();
        // Turns the id into a plain string; for example, id 42 becomes "42". Locale.ENGLISH keeps
        // the digits ASCII.
        String messageId = String.format(Locale.ENGLISH, "%s", message.id);
        createRetrofit().create(NetworkAPI.class)
                .deleteOtipoMessages(User.getInstance().getCurrentEnvId(), messageId)
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        hideProgress();
                        BaseResponse result = response.body();

                        if (result == null || !result.isSuccess()) {
                            reportApiError(result != null ? result.getErrorMessage() : "deleteOtipoMessages error");
                        } else {
                            // Removes the same object that was taken from the button tag, so the
                            // matching row disappears.
                            itemList.remove(message);
                            listAdapter.notifyDataSetChanged();
                            tvNoMessages.setVisibility(itemList.isEmpty() ? View.VISIBLE : View.GONE);
                        }                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        hideProgress();
                        reportApiError("deleteOtipoMessages error");
                    }
                });
    }

    /**
     * Does nothing when the list is empty; no dialog is shown.
     */
    public void deleteAllPressed(View view) {
        if (itemList.size() > 0) {
            OtipoConfirmDialog dlg = new OtipoConfirmDialog(this, getString(R.string.delete_all_messages), getString(R.string.are_you_sure), true);
            dlg.setButtonNames(getString(R.string.delete), getString(R.string.cancel));
            dlg.setOnDialogButtonClickedListener(new OtipoDialog.OnDialogButtonClickedListener() {
                @Override
                public void onButtonClicked(int buttonId) {
                    if (buttonId == 1) {
                        deleteAllMessages();
                    }
                }
            });
            dlg.show();
        }
    }

    /**
     * On success this clears only the local list and shows the empty label. It does not request
     * the list again.
     */
    private void deleteAllMessages() {
        showProgress();
        createRetrofit().create(NetworkAPI.class)
                .deleteOtipoAllMessages(User.getInstance().getCurrentEnvId())
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        hideProgress();
                        BaseResponse result = response.body();

                        if (result == null || !result.isSuccess()) {
                            reportApiError(result != null ? result.getErrorMessage() : "deleteOtipoAllMessages error");
                        } else {
                            itemList.clear();
                            listAdapter.notifyDataSetChanged();
                            tvNoMessages.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        hideProgress();
                        reportApiError("deleteOtipoAllMessages error");
                    }
                });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        OtipoMessage message = itemList.get(position);
    }

    /**
     * Renders itemList rows. A Holder cached in each row's tag lets recycled rows skip the
     * findViewById lookups.
     */
    class MessageAdapter extends ArrayAdapter<OtipoMessage> {

        public boolean isClickable = false;

        Context context;

        int resId;

        List<OtipoMessage> data;

        public MessageAdapter(Context context, int resId, List<OtipoMessage> items) {

            super(context, resId, items);
            this.context = context;
            this.resId = resId;
            this.data = items;
        }

        /**
         * Reads the shared list directly, so the count always matches itemList.
         */
        public int getCount() {

            return data.size();
        }

        public View getView(int position, View view, ViewGroup parent) {

            View rowView = view;
            Holder holder;
            OtipoMessage message = data.get(position);
            if (rowView == null)
            {

                rowView = ((Activity)context).getLayoutInflater().inflate(R.layout.list_item_otipo_message, parent, false);

                holder = new Holder();
                holder.text = (TextView)rowView.findViewById(R.id.text);
                holder.fromTo = (TextView)rowView.findViewById(R.id.from_to);
                holder.time = (TextView)rowView.findViewById(R.id.time);
                holder.arrow = (ImageView) rowView.findViewById(R.id.arrow);
                holder.deleteButton = (ImageButton) rowView.findViewById(R.id.delete_button);
                rowView.setTag(holder);
            }
            else {
                holder = (Holder) rowView.getTag();
            }
            // Each bind re-tags the delete button with the row's current message, so a recycled
            // row never deletes the message it showed before.
            holder.deleteButton.setTag(message);
            // HTML bodies get clickable links. The plain-text branch resets the movement method to
            // null so a recycled row does not keep link handling.
            if (message.html != null) {
                holder.text.setText(Html.fromHtml(message.html));
                holder.text.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                holder.text.setText(message.text.trim());
                holder.text.setMovementMethod(null);
            }
            holder.time.setText(message.timestamp);
            String fromTo;
            // A direction of "received" shows the sender and an incoming arrow. Any other value
            // shows the recipient and an outgoing arrow.
            if (message.direction.equals("received")) {
                holder.arrow.setImageResource(R.drawable.message_from);
                fromTo = message.from;
            } else {
                holder.arrow.setImageResource(R.drawable.message_to);
                fromTo = message.to;
            }
            // Names longer than 30 characters are cut to 28 characters plus "...". For example, a
            // 35-character name is shown as 31 characters, while a 30-character name is kept
            // whole.
            if (fromTo != null && fromTo.length() > 30) fromTo = fromTo.substring(0, 28) + "...";
            // The label is hidden when there is no name, including when it is null.
            if (!TextUtils.isEmpty(fromTo)) {
                holder.fromTo.setVisibility(View.VISIBLE);
                holder.fromTo.setText(fromTo);
            } else {
                holder.fromTo.setVisibility(View.GONE);
            }

            return rowView;
        }

        /**
         * Rows report themselves disabled while isClickable is false, which is its initial value.
         */
        @Override
        public boolean isEnabled(int position)
        {

            return isClickable;
        }

        class Holder {

            TextView text;
            TextView time;
            TextView fromTo;
            ImageView arrow;
            ImageButton deleteButton;

        }
    }

    /**
     * Puts a newly sent message at the top. lastId stays as it was because paging follows the last
     * element of itemList.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_NEW_MESSAGE_CODE && resultCode == RESULT_OK) {
            OtipoMessage message = data.getParcelableExtra("new_message");
            if (message != null) {
                itemList.add(0, message);
                listAdapter.notifyDataSetChanged();
                tvNoMessages.setVisibility(View.GONE);
            }
        }
    }
}
