/*
 * Walks the current user's pending messages one at a time. onCreate takes the list from User, and
 * popNextMessage removes the head and requests its details. updateScreen then shows either a list
 * of team mates to select or an HTML message. donePressed posts the selection for
 * "staff_selection" messages and moves on, so the chain ends when the list is empty. selectedMates
 * is shared by yesPressed, the adapter and donePressed, and is reset for each selection message. A
 * failed request finishes the activity.
 */
package com.dalvirel.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.dalvirel.R;
import com.dalvirel.etc.Helper;
import com.dalvirel.etc.User;
import com.dalvirel.model.Message;
import com.dalvirel.model.TeamMate;
import com.dalvirel.nav.BaseActivity;
import com.dalvirel.network.NetworkAPI;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;

public class MessageActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    TextView labelEnvName;
    ListView listView;
    WebView  webView;
    View     questionWrap;
    TextView labelQuestion;
    Button   buttonSave;
    /**
     * Backing data for MessageAdapter: getCount and getView read this list, not ArrayAdapter's own
     * storage, so notifyDataSetChanged must follow any change to it.
     */
    List<Item>       itemList = new ArrayList<Item>();
    MessageAdapter   listAdapter;
    ArrayList<Message> messageList;
    Message            currentMessage;
    /**
     * Null until updateScreen shows a "staff_selection" message; yesPressed and getView both use
     * it.
     */
    Set<TeamMate>      selectedMates;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        // Must follow setContentView so the bound ids exist in the layout.
        ButterKnife.bind(this);

        labelEnvName.setText(User.getInstance().getCurrentEnv().name);

        itemList = new ArrayList<Item>();

        listAdapter = new MessageAdapter(this, R.layout.list_item_message_mate);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);

        // A null list finishes at once; an empty list reaches popNextMessage, which also finishes.
        if ((messageList = User.getInstance().getCurrentMessageList()) != null) {
            popNextMessage();
        } else {
            finish();
        }
    }

    @SuppressWarnings("unused")
    public void changeEnvPressed(View view) {
        super.changeEnvironment();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Item item = itemList.get(position);
    }

    /**
     * Handles the reply to postMessageResultsForStaff. If "message_updated" is true the next
     * message is shown, and if false the error is reported and the screen stays. A body that
     * cannot be read or parsed also moves on, while a network failure finishes the activity.
     */
    Callback<ResponseBody> responseBodyCallback = new Callback<ResponseBody>() {
        @Override
        public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
            hideProgress();

            try {
                String   s        = response.body().string();
                JSONObject json   = new JSONObject(s);
                boolean  bSuccess = json.getBoolean("message_updated");
                if (bSuccess) {
                    hideProgress();
                    popNextMessage();
                } else {
                    reportApiError(json.getString("error_message"));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                popNextMessage();
            }
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            hideProgress();
            finish();
        }
    };

    public void donePressed(View view) {
        String sMates = null;
        // Only "staff_selection" messages post a result. For other types sMates stays null, no
        // request is sent and the next message is shown. Example: selected ids 5 and 17 give
        // "5;17;", which is trimmed to "5;17". An empty selection sends "".
        if (currentMessage.type.equals("staff_selection")) {
            sMates = "";
            for (TeamMate mate : selectedMates) {
                sMates += mate.wsUserId + ";";
            }

            if (sMates.endsWith(";")) {
                sMates = sMates.substring(0, sMates.length() - 1);
            }
        }

        if (sMates != null) {
            // The progress dialog stays up until responseBodyCallback hides it.
            showProgress();

            Retrofit retrofit             = createRetrofit();
            NetworkAPI      networkAPI          = retrofit.create(NetworkAPI.class);
            Call<ResponseBody> responseBodyCall = networkAPI
                    .postMessageResultsForStaff(User.getInstance()
                            .getCurrentEnvId(), currentMessage.id, sMates);

            responseBodyCall.enqueue(responseBodyCallback);
        } else {
            popNextMessage();
        }
    }

    /**
     * The tapped button's tag is the TeamMate set in getView. Tapping toggles that mate in the
     * HashSet, which depends on TeamMate's equals and hashCode, and the redraw updates each
     * button's selected state.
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

    /**
     * Messages are taken first in, first out: index 0 becomes current and is removed from the
     * list.
     */
    void popNextMessage() {
        if (messageList.size() > 0) {
            currentMessage = messageList.get(0);
            messageList.remove(0);

            requestCurrentMessageDetails();
        } else {
            finish();
        }
    }

    /**
     * On success the "data.message" object fills in the current message and the screen is redrawn.
     * success=false reports the error and stays, and a parse error or network failure finishes the
     * activity.
     */
    void requestCurrentMessageDetails() {
        showProgress();

        Retrofit retrofit = createRetrofit();
        NetworkAPI networkAPI = retrofit.create(NetworkAPI.class);

        Call<ResponseBody> getMessageDetailsCall = networkAPI.getMessageDetails(User.getInstance()
                .getCurrentEnvId(), currentMessage.id);

        getMessageDetailsCall
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                        hideProgress();

                        try {
                            String     s      = response.body().string();
                            JSONObject json   = new JSONObject(s);
                            boolean    bSuccess = json.getBoolean("success");
                            if (bSuccess) {
                                JSONObject jsonMessage = json.getJSONObject("data").getJSONObject("message");
                                currentMessage.setDetails(jsonMessage);
                                updateScreen();
                            } else {
                                reportApiError(json.getString("error_message"));
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        hideProgress();
                        finish();
                    }
                });
    }

    void updateScreen() {
        if (currentMessage.type.equals("staff_selection")) {
            listView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);

            // A new set for each message, so earlier selections do not carry over.
            selectedMates = new HashSet<TeamMate>();
            itemList.clear();
            for (TeamMate mate : currentMessage.staffList) {
                itemList.add(new Item(mate));
            }
            listAdapter.notifyDataSetChanged();

            questionWrap.setVisibility(View.VISIBLE);
            labelQuestion.setText(currentMessage.title);
            buttonSave.setText(R.string.apply_and_continue);
        } else if ((currentMessage.type.equals("simple_message"))) {
            listView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);

            buttonSave.setText(R.string.continue_lbl);

            WebSettings settings = webView.getSettings();
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);

            // The HTML content is loaded with a fixed base URL, which resolves relative links, and
            // no history URL.
            webView.loadDataWithBaseURL("http://messages.example/nourl", currentMessage.content, "text/html", "UTF-8", null);

            questionWrap.setVisibility(View.GONE);
        } else {
            popNextMessage();
        }
    }

    /**
     * Draws one row per Item, with the mate's name, avatar and a toggle button.
     */
    class MessageAdapter extends ArrayAdapter<Item> {
        Context     context;
        int         resId;
        public boolean isClickable = true;

        public MessageAdapter(Context context, int resourceId) {
            super(context, resourceId);

            this.context = context;
            resId = resourceId;
        }

        @Override
        public boolean isEnabled(int position) {
            return isClickable;
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        /**
         * Reuses recycled rows through the Holder stored in the view tag. The button's selected
         * state is set in both branches, because a recycled row keeps whatever state it had
         * before.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Holder holder = null;
            Item   item   = itemList.get(position);
            if (view == null) {
                LayoutInflater layoutInflater = ((Activity) context).getLayoutInflater();
                // Inflates list_item_message_mate directly; the stored resId is not used here.
                view = layoutInflater.inflate(R.layout.list_item_message_mate, parent, false);
                holder = new Holder();
                holder.textView = (TextView) view.findViewById(R.id.name);
                holder.imageView = (ImageView) view.findViewById(R.id.photo);
                holder.buttonYes = (ImageButton) view.findViewById(R.id.button_yes);
                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }

            holder.textView.setText(item.mate.fullName());
            Helper.displayAvatar(item.mate.avatar, holder.imageView);
            holder.buttonYes.setTag(item.mate);
            if (selectedMates.contains(item.mate)) {
                holder.buttonYes.setSelected(true);
            } else {
                holder.buttonYes.setSelected(false);
            }

            return view;
        }

        class Holder {
            TextView    textView;
            ImageView   imageView;
            ImageButton buttonYes;
        }
    }

    /**
     * Wraps one TeamMate as a list row.
     */
    class Item {
        TeamMate mate;

        public Item(TeamMate m) {
            mate = m;
        }
    }
}
