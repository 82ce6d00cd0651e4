/*
 * Shows the user's shifts either as a scrolling list of weeks, which expand into days and shifts,
 * or as a one-week grid, switched by the toggle button or by orientation when the user's
 * showScheduleGridView flag allows it. The list grows in chunks: requestListData fetches weeks
 * around a date and merges them into listData, and ShiftListAdapter rebuilds a flat row table
 * (metaData) from that list, with progress rows where hasBefore or hasAfter report more weeks.
 * Scrolling to such a row triggers the next fetch. The grid shows the week at gridWednesdayDate
 * and caches its response in gridData until navigation clears it. Shift rows lead through dialogs
 * to swap requests, and day rows can open a daily schedule screen.
 */
package com.dalvirel.ui.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvirel.R;
import com.dalvirel.etc.Config;
import com.dalvirel.etc.GridView;
import com.dalvirel.etc.Helper;
import com.dalvirel.etc.OrientationChangeListener;
import com.dalvirel.etc.User;
import com.dalvirel.model.ShiftGridWeek;
import com.dalvirel.model.ShiftListWeek;
import com.dalvirel.nav.BaseActivity;
import com.dalvirel.network.NetworkAPI;
import com.dalvirel.ui.dialog.OtipoConfirmDialog;
import com.dalvirel.ui.dialog.OtipoDialog;
import com.dalvirel.ui.dialog.SwapShiftConfirmDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * The activity's own onItemClick is empty; list clicks and scroll events go to ShiftListAdapter,
 * which onCreate registers as both listeners.
 */
public class ShiftsActivity extends BaseActivity implements OrientationChangeListener, AdapterView.OnItemClickListener {

    /**
     * Name of the private preferences file; findPossibleShiftsOrUsers stores the chosen shift id
     * and workspace id in it before asking the server for swap candidates.
     */
    public static final String MyPREFERENCES = "MyPrefs";
    /**
     * Sent as the type argument of getAssigneeSwapRequest; in the response handler,
     * POSSIBLE_EXCHANGE_SHIFTS opens the exchange screen and any other type opens the team-mate
     * screen.
     */
    static final String POSSIBLE_EXCHANGE_SHIFTS = "possible_exchange_shifts";
    static final String POSSIBLE_REPLACE_USERS = "possible_replace_users";
    final int MODE_LIST = 0;
    final int MODE_GRID = 1;
    /**
     * Weeks in display order, merged from every list fetch and kept free of repeated start dates.
     * The adapter is built on this same list object, so changes only show after
     * listAdapter.notifyDataSetChanged rebuilds metaData.
     */
    List<ShiftListWeek> listData;
    ShiftListAdapter listAdapter;
    View wrapList;
    View wrapGrid;
    GridView gridView;
    /**
     * Cached grid response; null means requestGridData must fetch, so every change to
     * gridWednesdayDate sets it back to null first.
     */
    ShiftGridWeek gridData;
    int mode = MODE_LIST;
    ImageButton buttonPrev;
    ImageButton buttonCalendar;
    ImageButton buttonNext;
    Button buttonToday;
    ImageButton buttonToggle;
    /**
     * Anchor date of the list. updateMetaData derives startRow from it, and it is moved by the
     * today button and by the user's scrolling.
     */
    Date listWednesdayDate;
    /**
     * Week shown in the grid; requestGridData writes it back into User each time, so onCreate can
     * resume the grid on that week.
     */
    Date gridWednesdayDate;
    /**
     * Row the list selects after a load: updateMetaData sets it to the anchor week's row, and a
     * prepend replaces it with the number of rows added above.
     */
    int startRow;
    TextView tvSeeInBrowser;
    /**
     * Taken from the latest list response; getView shows or hides every swap button from it.
     */
    boolean showSwap = false;
    /**
     * True while a fetch for earlier weeks is in flight; requestListData drops further requests
     * for that side until the response clears it.
     */
    boolean requestingBefore = false;
    boolean requestingAfter = false;
    /**
     * Server flags for more weeks on either side; each adds a progress row to metaData and lets
     * onScroll fetch that side.
     */
    boolean hasBefore;
    boolean hasAfter;
    /**
     * True until the first successful list response: only then is the progress overlay shown and
     * both has-more flags read from one reply.
     */
    boolean firstRun = true;
    /**
     * Set by the first touch scroll; until then firstVisibleItemChanged ignores positions, so the
     * list's own setSelection calls cannot move listWednesdayDate.
     */
    boolean userDidScroll = false;
    ListView listView;
    /**
     * Whole text of the last swap-candidate response, passed on to the exchange screen.
     */
    String responseData;
    SharedPreferences sharedpreferences;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shifts);
        // Screen density handed to the grid view as logicalDensity.
        DisplayMetrics metrics = new DisplayMetrics();
        ShiftsActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float scaleFactor = metrics.density;

        buttonPrev = (ImageButton)findViewById(R.id.button_prev);
        buttonCalendar = (ImageButton)findViewById(R.id.button_calendar);
        buttonNext = (ImageButton)findViewById(R.id.button_next);
        buttonToday = (Button)findViewById(R.id.button_today);
        buttonToggle = (ImageButton)findViewById(R.id.button_toggle);
        tvSeeInBrowser = (TextView) findViewById(R.id.tvSeeInBrowser);
        tvSeeInBrowser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                seeShiftInBrowser();
            }
        });

        wrapList = findViewById(android.R.id.list);
        wrapGrid = findViewById(R.id.wrap_grid);

        // The same view id serves as wrapGrid for visibility and as gridView for data.
        gridView = (GridView)findViewById(R.id.wrap_grid);
        gridView.logicalDensity = scaleFactor;

        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);

        // MainActivity.notification may carry a "d" date to open on. The extra is removed after
        // reading, so a later onCreate does not jump there again; an unparsable value gives null
        // and falls back to the week of now.
        if (MainActivity.notification != null && MainActivity.notification.hasExtra("d")) {
            listWednesdayDate = Helper.dateFromServerString(MainActivity.notification.getStringExtra("d"));
            MainActivity.notification.removeExtra("d");
            if (listWednesdayDate == null) {
                listWednesdayDate = Helper.makeWednesday(Helper.now());
            }
        } else {
            listWednesdayDate = Helper.makeWednesday(Helper.now());
        }
        gridWednesdayDate = User.getInstance().getGridWednesdayDate();

        listView = (ListView)findViewById(android.R.id.list);

        // listWednesdayDate must be set before the adapter is built, because its constructor runs
        // updateMetaData, which reads that date.
        listData = new ArrayList<>();
        listAdapter = new ShiftListAdapter(ShiftsActivity.this, 0, listData);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(listAdapter);
        listView.setOnScrollListener(listAdapter);

        User user = User.getInstance();
        // Without grid permission the toggle is hidden and the screen is held in portrait, leaving
        // the list as the only mode.
        if (!user.showScheduleGridView) {
            buttonToggle.setVisibility(View.GONE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The starting mode follows the current orientation: landscape opens the grid only when
        // the user may see it.
        if (user.showScheduleGridView && ShiftsActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            showGrid();
        } else {
            showList();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        restrictPortraitOrientation(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        restrictPortraitOrientation(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Toast.makeText(this, "Activity result in RootActivity", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onOrientationChange(int orientation) {
        User user = User.getInstance();
        // Landscape switches to the grid only when permitted and not already shown; portrait
        // returns to the list. Any other case leaves the mode unchanged, so repeated reports of
        // the same orientation cause no refetch.
        if (user.showScheduleGridView && orientation==Configuration.ORIENTATION_LANDSCAPE && mode!=MODE_GRID) {
            showGrid();
        } else {
            if (orientation==Configuration.ORIENTATION_PORTRAIT && mode!=MODE_LIST) {
                showList();
            }
        }
    }

    /**
     * The sender's tag is the shift that getView stored on the swap button. In the first dialog,
     * button 1 asks whether to hand the shift to any team mate or a specific one, and any other
     * button looks up shifts to exchange. In the second, button 1 sends the request to anyone, and
     * any other button looks up team mates.
     */
    public void swapShiftPressed(View sender) {
        final ShiftListWeek.Shift shift = (ShiftListWeek.Shift)sender.getTag();
        SwapShiftConfirmDialog dialog = new SwapShiftConfirmDialog(ShiftsActivity.this);
        dialog.setOnDialogButtonClickedListener(new OtipoDialog.OnDialogButtonClickedListener() {
            @Override
            public void onButtonClicked(int index) {
                if (index == 1) {
                    OtipoConfirmDialog replaceDialog = new OtipoConfirmDialog(ShiftsActivity.this, getString(R.string.swap_shift), ShiftsActivity.this.getString(R.string.are_you_sure_you_want_relplace), true);
                    replaceDialog.setButtonNames(ShiftsActivity.this.getString(R.string.any_team_mate), ShiftsActivity.this.getString(R.string.specific_team_mate));
                    replaceDialog.setOnDialogButtonClickedListener(new OtipoDialog.OnDialogButtonClickedListener() {
                        @Override
                        public void onButtonClicked(int index) {
                            if (index == 1) {
                                replaceShiftWithAnyOne(shift);
                            } else {
                                findPossibleShiftsOrUsers(POSSIBLE_REPLACE_USERS, shift);
                            }
                        }
                    });
                    replaceDialog.show();
                } else {
                    findPossibleShiftsOrUsers(POSSIBLE_EXCHANGE_SHIFTS, shift);
                }
            }
        });
        dialog.show();
    }

    public void togglePressed(View sender) {
        if (mode == MODE_LIST) {
            showGrid();
        } else {
            showList();
        }
    }

    public void prevPressed(View sender) {
        // Clearing gridData is needed; otherwise requestGridData would see the cached week and
        // return without fetching the new one.
        gridWednesdayDate = Helper.dateByAddingDays(gridWednesdayDate, -7);
        gridData = null;
        requestGridData();
    }

    public void calendarPressed(View sender) {
        showDatePicker(gridWednesdayDate, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar calendar = Calendar.getInstance();
                // Calendar.set changes only year, month and day, so the time of day from
                // getInstance stays in the date passed to Helper.makeWednesday.
                calendar.set(year, monthOfYear, dayOfMonth);
                Date date = Helper.makeWednesday(calendar.getTime());
                // A picked date that normalizes to the week already shown causes no request.
                if (date.compareTo(gridWednesdayDate) != 0) {
                    gridWednesdayDate = date;
                    gridData = null;
                    requestGridData();
                }
            }
        });
    }

    public void nextPressed(View sender) {
        gridWednesdayDate = Helper.dateByAddingDays(gridWednesdayDate, 7);
        gridData = null;
        requestGridData();
    }

    public void todayPressed(View sender) {
        // The list date goes back to this week, and updateMetaData puts startRow on that week's row.
        listWednesdayDate = Helper.makeWednesday(Helper.now());
        listAdapter.notifyDataSetChanged();
        // With no weeks loaded yet the selection is skipped; the first list response selects
        // startRow itself.
        if (listData.size() > 0) {
            listView.setSelection(startRow);
        }
    }

    /**
     * before and after are counts of weeks requested on each side of date. A request for a side
     * that is already being fetched returns at once, and a positive count marks that side busy
     * until the response handles it.
     */
    void requestListData(final Date date, final int before, final int after) {

        if (requestingBefore && before > 0) {
            return;
        } else if (before > 0) {
            requestingBefore = true;
        }
        if (requestingAfter && after > 0) {
            return;
        } else if (after > 0) {
            requestingAfter = true;
        }
        // Later fetches show their own progress rows in the list, so the overlay is only used for
        // the first load.
        if (firstRun) {
            showProgress();
        }
        String strDate = Helper.stringFromDate(date);
        Retrofit retrofit = createRetrofit();
        NetworkAPI networkAPI = retrofit.create(NetworkAPI.class);
        Call<ResponseBody> call = networkAPI.getShiftsListView(User.getInstance().getCurrentEnvId(), strDate, String.valueOf(before), String.valueOf(after));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                hideProgress();
                // Any missing key, unparsable body or null body lands in the catch below, which
                // closes the screen.
                try {
                    String content = response.body().string();
                    JSONObject dict = new JSONObject(content);
                    if (dict.getBoolean("success")) {
                        JSONObject data = dict.getJSONObject("data");

                        showSwap = data.getBoolean("show_swap");

                        // first fetch
                        if (firstRun) {
                            hasBefore = data.getBoolean("has_more_before");
                            hasAfter = data.getBoolean("has_more_after");
                            firstRun = false;
                        } else { // only refresh the side that was requested
                            if (before > 0) {
                                hasBefore = data.getBoolean("has_more_before");
                            }
                            if (after > 0) {
                                hasAfter = data.getBoolean("has_more_after");
                            }
                        }

                        JSONArray shifts_list = data.getJSONArray("shifts_list");
                        List<ShiftListWeek> new_weeks = new ArrayList<>();
                        for (int i=0; i<shifts_list.length(); i++) {
                            JSONObject weekObject = shifts_list.getJSONObject(i);
                            new_weeks.add(new ShiftListWeek(weekObject));
                        }
                        // Row count before the merge; the prepend branch compares it with the
                        // count after the merge.
                        final int listAdapterCount = listAdapter.metaData!=null ? listAdapter.metaData.size() : 0;
                        if (before > 0 && after > 0) {
                            // filterDuplicateWeeks keeps the first copy of each start date, so
                            // after a prepend the newly fetched copy of an overlapping week stays,
                            // and after an append the copy already loaded stays.
                            listData.addAll(new_weeks);
                            filterDuplicateWeeks();
                            listAdapter.notifyDataSetChanged();
                            requestingBefore = false;
                            requestingAfter = false;
                        } else {
                            if (before > 0) {
                                listData.addAll(0, new_weeks);
                                filterDuplicateWeeks();
                                listAdapter.notifyDataSetChanged();
                                final int newAdapterCount = listAdapter.metaData!=null ? listAdapter.metaData.size() : 0;
                                // Number of rows the prepend added above the old content, so
                                // selecting it keeps roughly the same weeks on screen. For
                                // example, 10 rows before, with 3 collapsed weeks prepended and
                                // the top progress row kept, gives 13 rows and startRow 3.
                                // When this response removed the top progress row, both counts
                                // already reflect it, so the difference needs no correction.
                                startRow = newAdapterCount-listAdapterCount;
                                requestingBefore = false;
                            } else if (after > 0) {
                                listData.addAll(new_weeks);
                                filterDuplicateWeeks();
                                listAdapter.notifyDataSetChanged();
                                requestingAfter = false;
                            }
                        }
                        // After an append startRow comes from updateMetaData, so the list is
                        // positioned on the row of listWednesdayDate's week. A prepend can give a
                        // negative value: 10 rows, no new weeks and has_more_before turning false
                        // leaves 9 rows and startRow -1, and the selection is skipped.
                        if (listData.size()>0 && startRow>=0) {
                            listView.setSelection(startRow);
                        }
                    } else {
                        reportApiError(dict.getString("error_message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed parse or request closes the screen instead of showing a partly
                    // loaded list.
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

    void filterDuplicateWeeks() { // removes weeks whose start date already appears earlier in the list
        // Weeks are compared by their exact millisecond start time, so two weeks on the same day
        // but at different times of day both stay.
        Set<Long> foundWeeks = new HashSet<>();
        // Duplicates are gathered first and removed afterwards, because removing from listData
        // inside the for-each loop would throw ConcurrentModificationException.
        ArrayList<ShiftListWeek> filterOut = new ArrayList<>();
        for (ShiftListWeek weekItem : listData) {
            Long datetime = weekItem.startDate.getTime();
            if (foundWeeks.contains(datetime)) {
                filterOut.add(weekItem);
            } else {
                foundWeeks.add(datetime);
            }
        }
        for (ShiftListWeek filterWeek : filterOut) {
            listData.remove(filterWeek);
        }
    }

    void requestGridData() {
        // The date is stored even when the cached data is reused, so User always holds the week on
        // screen.
        User.getInstance().setGridWednesdayDate(gridWednesdayDate);
        if (gridData != null) {
            return;
        }
        String strDate = Helper.stringFromDate(gridWednesdayDate);
        showProgress();
        Retrofit retrofit = createRetrofit();
        NetworkAPI networkAPI = retrofit.create(NetworkAPI.class);
        Call<ResponseBody> call = networkAPI.getShiftsGridView(User.getInstance().getCurrentEnvId(), strDate);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                hideProgress();
                try {
                    String content = response.body().string();
                    JSONObject dict = new JSONObject(content);
                    // The whole reply goes to ShiftGridWeek without a success check, and gridView
                    // draws from that object.
                    gridData = new ShiftGridWeek(dict);
                    gridView.setData(gridData);
                } catch (Exception e) {
                    e.printStackTrace();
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

    void showList() {
        mode = MODE_LIST;
        buttonPrev.setVisibility(View.GONE);
        buttonCalendar.setVisibility(View.GONE);
        buttonNext.setVisibility(View.GONE);
        buttonToday.setVisibility(View.VISIBLE);
        buttonToggle.setImageResource(R.drawable.icon_grid);

        wrapList.setVisibility(View.VISIBLE);
        wrapGrid.setVisibility(View.GONE);
        // Only the first switch to the list fetches, with 0 weeks before and 3 after the anchor;
        // later switches reuse the loaded weeks.
        if (listData.size() == 0) {
            requestListData(listWednesdayDate, 0, 3);
        }
    }

    void showGrid() {
        mode = MODE_GRID;
        buttonPrev.setVisibility(View.VISIBLE);
        buttonCalendar.setVisibility(View.VISIBLE);
        buttonNext.setVisibility(View.VISIBLE);
        buttonToday.setVisibility(View.GONE);
        buttonToggle.setImageResource(R.drawable.icon_list);

        wrapList.setVisibility(View.GONE);
        wrapGrid.setVisibility(View.VISIBLE);
        // Called on every switch to the grid; it returns immediately when gridData is still
        // cached.
        requestGridData();
    }

    void showDatePicker(Date date, DatePickerDialog.OnDateSetListener dateCallback) {
        Calendar calendar = Calendar.getInstance();
        // A null date opens the picker on today. Calendar and DatePickerDialog both count months
        // from 0, so the month passes through unchanged.
        if (date != null) {
            calendar.setTime(date);
        }
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog calendarDialog = new DatePickerDialog(this, dateCallback, year, month, day);
        calendarDialog.show();
    }

    /**
     * Start of the earliest loaded week, or the anchor date when nothing is loaded; onScroll
     * anchors fetches of earlier weeks here.
     */
    Date getDateFrom() {
        if (listData.size() > 0) {
            return listData.get(0).startDate;
        }
        return listWednesdayDate;
    }

    /**
     * Start of the latest loaded week, or the anchor date when empty; onScroll adds 7 days to it
     * before fetching later weeks.
     */
    Date getDateTo() {
        if (listData.size() > 0) {
            return listData.get(listData.size()-1).startDate;
        }
        return listWednesdayDate;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
    }

    /**
     * Turns the week list into rows. metaData holds an optional progress row, then each week
     * header followed by its day rows when expanded, then an optional trailing progress row. With
     * both progress rows, week A expanded into 7 days and week B collapsed, there are 1 + 1 + 7 +
     * 1 + 1 = 11 rows, and B sits at row 9.
     */
    class ShiftListAdapter extends ArrayAdapter<ShiftListWeek> implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

        Context context;
        int resId;
        List<ShiftListWeek> data;
        public List<Meta> metaData;
        final int TYPE_WEEK = 0;
        final int TYPE_DAY = 1;
        final int TYPE_PROGRESS = 2;
        public boolean isClickable = true;

        public ShiftListAdapter(Context context, int resId, List<ShiftListWeek> objects) {
            // The ArrayAdapter base holds the same list, but the row count, row types and views
            // all come from metaData.
            super(context, resId, objects);
            this.context = context;
            this.resId = resId;
            data = objects;
            updateMetaData();
        }

        void updateMetaData() {
            metaData = new ArrayList<>();
            int index = 0;
            // -1 marks "not found yet" during the loop; it is always replaced by a row index
            // before the method returns.
            startRow = -1;
            if (hasBefore) {
                metaData.add(new Meta());
                index++;
            }
            final long listWednesdayDateTime = listWednesdayDate.getTime();
            for (ShiftListWeek week : data) {
                metaData.add(new Meta(week));
                final long weekStartDateTime = week.startDate.getTime();
                // 86400000*7 is 604,800,000, which fits in an int before widening to long, so this
                // is the end of the week's seven days.
                final long weekEndDateTime = weekStartDateTime + 86400000*7;
                // The first week, in list order, whose end lies after the anchor is chosen. index
                // counts progress and day rows too, so startRow is a row position and not a week
                // number: a leading progress row and an expanded first week of 7 days put the
                // second week at row 9.
                if (startRow == -1 && listWednesdayDateTime < weekEndDateTime) {
                    startRow = index;
                }
                index++;
                if (week.isExpanded) {
                    for (ShiftListWeek.Day day : week.dayList) {
                        metaData.add(new Meta(day));
                        index++;
                    }
                }
            }
            // The trailing progress row needs no index increment, since no week follows it.
            if (hasAfter) {
                metaData.add(new Meta());
            }
            if (startRow == -1) { // no loaded week reaches the list date, so start at the top
                startRow = 0;
            }
        }

        @Override
        public void notifyDataSetChanged() {
            // metaData must be rebuilt before super notifies the ListView, which then reads
            // getCount and getView from the new rows. Every change to listData or to a week's
            // expansion has to go through this method.
            updateMetaData();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return metaData.size();
        }

        @Override
        public int getViewTypeCount() {
            // Matches the three TYPE constants 0 to 2; the ListView recycles a row only into
            // another row of the same type, which keeps each Holder on the layout it was made for.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            return metaData.get(position).type;
        }

        /**
         * Maps the top visible row to its week; progress rows give no date and leave the anchor
         * alone.
         */
        void firstVisibleItemChanged(int position) {
            if (userDidScroll) {
                Date date = null;
                Meta meta = metaData.get(position);
                if (meta.type == TYPE_WEEK) {
                    date = Helper.makeWednesday(((ShiftListWeek) meta.item).startDate);
                } else if (meta.type == TYPE_DAY) {
                    ShiftListWeek.Day day = (ShiftListWeek.Day) meta.item;
                    date = Helper.makeWednesday(day.week.startDate);
                }
                if (date != null) {
                    long listDateTime = listWednesdayDate.getTime();
                    // The anchor only moves when the top week differs from it by more than one day
                    // (86,400,000 ms), so a small gap between the two dates does not count as a
                    // new week.
                    if (Math.abs(date.getTime() - listDateTime) > 1000 * 60 * 60 * 24) {
                        listWednesdayDate = date;
                        gridData = null;
                    }
                }
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Meta meta = metaData.get(position);
            LayoutInflater inflater= ((Activity)context).getLayoutInflater();
            switch (meta.type) {
                case TYPE_PROGRESS:
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.list_item_progress, parent, false);
                    }
                    break;
                case TYPE_WEEK: {
                    ShiftListWeek week = (ShiftListWeek) meta.item;
                    Holder holder;
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.list_item_shift_week_header, parent, false);
                        holder = new Holder();
                        holder.textView = (TextView) convertView.findViewById(R.id.title);
                        holder.message = (TextView) convertView.findViewById(R.id.message);
                        holder.comment = (TextView) convertView.findViewById(R.id.comment);
                        holder.imageArrow = (ImageView) convertView.findViewById(R.id.arrow);
                        convertView.setTag(holder);
                    } else {
                        holder = (Holder) convertView.getTag();
                    }
                    holder.textView.setText(week.title);
                    holder.position = position;
                    // Null and empty texts hide the view, so a recycled header never shows the
                    // previous week's message or comment.
                    if (week.message != null && week.message.length() > 0) {
                        holder.message.setText(week.message);
                        holder.message.setVisibility(View.VISIBLE);
                    } else {
                        holder.message.setVisibility(View.GONE);
                    }
                    if (week.comment != null && week.comment.length() > 0) {
                        holder.comment.setText(week.comment);
                        holder.comment.setVisibility(View.VISIBLE);
                    } else {
                        holder.comment.setVisibility(View.GONE);
                    }
                    if (week.isExpanded) {
                        holder.imageArrow.setImageResource(R.drawable.ic_shift_down);
                    } else {
                        holder.imageArrow.setImageResource(R.drawable.ic_shift_right);
                    }
                } break;
                case TYPE_DAY: {
                    final ShiftListWeek.Day day = (ShiftListWeek.Day) meta.item;
                    Holder holder;
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.list_item_shift_day, parent, false);

                        holder = new Holder();
                        holder.textView = (TextView) convertView.findViewById(R.id.title);
                        holder.comment = (TextView) convertView.findViewById(R.id.comment);
                        holder.ivDailySchedule = (ImageView) convertView.findViewById(R.id.ivDailySchedule);
                        holder.shiftsWrap = (LinearLayout) convertView.findViewById(R.id.shifts_wrap);
                        convertView.setTag(holder);
                    } else {
                        holder = (Holder) convertView.getTag();
                    }
                    holder.textView.setText(day.formattedDate);
                    if (day.comment != null && day.comment.length() > 0) {
                        holder.comment.setText(day.comment);
                        holder.comment.setVisibility(View.VISIBLE);
                    } else {
                        holder.comment.setVisibility(View.GONE);
                    }
                    // findViewById returns null when the day layout has no view with this id, and
                    // then the button is skipped. The listener is set again on every bind so it
                    // uses this row's day.
                    if (holder.ivDailySchedule != null) {
                        // INVISIBLE keeps the button's space, so day rows line up whether or not
                        // daily schedules are enabled.
                        holder.ivDailySchedule.setVisibility(User.getInstance().showDailySchedule?View.VISIBLE:View.INVISIBLE);
                        holder.ivDailySchedule.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                getDailySchedule(day.comment, day.formattedDate);
                            }
                        });
                    }
                    // A recycled day row still holds the previous day's shift views, so they are
                    // cleared before one view per shift is added, each followed by a grey comment
                    // line when the shift has a comment.
                    holder.shiftsWrap.removeAllViews();
                    for (ShiftListWeek.Shift shift : day.shiftList) {
                        View subView = inflater.inflate(R.layout.list_item_shift, holder.shiftsWrap, false);
                        TextView shiftTitle = (TextView) subView.findViewById(R.id.shift_title);
                        Button buttonSwap = (Button) subView.findViewById(R.id.swap_button);
                        // The tag is the shift object that swapShiftPressed reads from its sender.
                        buttonSwap.setTag(shift);

                        if (showSwap) {
                            buttonSwap.setVisibility(View.VISIBLE);

                        } else {
                            buttonSwap.setVisibility(View.GONE);
                        }
                        boolean hasComment = shift.comment != null && shift.comment.length() > 0;
                        shiftTitle.setText(shift.title);
                        holder.shiftsWrap.addView(subView);
                        if (hasComment) {
                            TextView comment = new TextView(ShiftsActivity.this);
                            // setTextSize without a unit uses scaled pixels, while setPadding uses
                            // raw pixels.
                            comment.setTextSize(12);
                            comment.setPadding(2, 0, 2, 2);
                            comment.setBackgroundColor(Color.parseColor("#dddddd"));
                            comment.setText(shift.comment);
                            holder.shiftsWrap.addView(comment);
                        }
                    }
                    holder.position = position;
                } break;
            }
            return convertView;
        }

        @Override
        public boolean isEnabled(int i) {
            // Only week headers are enabled, so the ListView delivers clicks for them alone and
            // the cast in onItemClick only meets week rows.
            return metaData.get(i).type == TYPE_WEEK;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            Meta meta = metaData.get(i);
            ShiftListWeek shiftListWeek = (ShiftListWeek) meta.item;
            // Toggling expansion and rebuilding through notifyDataSetChanged inserts or removes
            // that week's day rows.
            shiftListWeek.isExpanded = !shiftListWeek.isExpanded;
            notifyDataSetChanged();
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // An empty list is ignored. Showing the top row fetches 3 weeks before the first
            // loaded week; showing the last row fetches 3 weeks starting 7 days after the last
            // loaded week. onScroll keeps firing at an edge, and the requesting flags drop the
            // repeats.
            if (totalItemCount > 0) {
                if (firstVisibleItem == 0) {
                    if (hasBefore) {
                        Date newDate = new Date();
                        newDate.setTime(getDateFrom().getTime());
                        requestListData(Helper.makeWednesday(newDate), 3, 0);
                    }
                } else if (visibleItemCount + firstVisibleItem == totalItemCount) {
                    if (hasAfter) {
                        Date newDate = new Date();
                        newDate.setTime(getDateTo().getTime()+1000*60*60*24*7);
                        requestListData(Helper.makeWednesday(newDate), 0, 3);
                    }
                }
                firstVisibleItemChanged(firstVisibleItem);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            // Only a scroll started by touch counts as the user scrolling; scroll events caused by
            // setSelection leave the flag unchanged.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                userDidScroll = true;
            }
        }

        public void onNavActivityResult(int requestCode, int resultCode, Intent data) {
        }

        /**
         * type picks the row layout; item is the week or day for that row and stays null for
         * progress rows.
         */
        public class Meta {
            public int type;
            public Object item;

            public Meta() {
                type = TYPE_PROGRESS;
            }
            public Meta(ShiftListWeek item) {
                this.item = item;
                type = TYPE_WEEK;
            }
            public Meta(ShiftListWeek.Day item) {
                this.item = item;
                type = TYPE_DAY;
            }
        }

        class Holder {
            TextView textView;
            TextView message;
            TextView comment;
            ImageView imageArrow;
            ImageView ivDailySchedule;
            LinearLayout shiftsWrap;
            int position;
        }
    }

    private void replaceShiftWithAnyOne(final ShiftListWeek.Shift shift) {
        String shortTime = null;
        // The shift time is the first five characters of the title when it is longer than five,
        // such as "09:00" from "09:00 - 17:00". A title of exactly five characters also falls back
        // to "00:00", since the test is strictly greater.
        if (shift.title.length() > 5) {
            shortTime = shift.title.substring(0, 5);
        }
        if (shortTime == null) {
            shortTime = "00:00";
        }

        showProgress();
        Retrofit retrofit = createRetrofit();
        NetworkAPI networkAPI = retrofit.create(NetworkAPI.class);
        // Sends the workspace id, the shift id, the shift's date string joined with the time, and
        // an empty last argument.
        Call<ResponseBody> call = networkAPI.postShiftSwapRequest(User.getInstance().getCurrentEnv().id, String.valueOf(shift.shiftId), String.format("%s %s", shift.dateStr, shortTime), "");
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                hideProgress();
                try {
                    String content = response.body().string();
                    JSONObject dict = new JSONObject(content);
                    if (dict.getBoolean("success")) {
                        JSONObject data = dict.getJSONObject("data");
                        // A successful reply with no message shows nothing; a message is shown in
                        // a one-button confirm dialog.
                        if (data.has("message")) {
                            OtipoConfirmDialog rejectDialog = new OtipoConfirmDialog(ShiftsActivity.this, getString(R.string.swap_shift), data.getString("message"), false);
                            rejectDialog.show();
                        }
                    } else {
                        reportApiError(dict.getString("error_message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Errors here only show an alert; the screen stays open, unlike the list and
                    // grid loads.
                    errorAlert(getString(R.string.swap_shift));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                errorAlert(getString(R.string.swap_shift));
            }
        });

    }

    private void findPossibleShiftsOrUsers(final String type, final ShiftListWeek.Shift shift) {
        showProgress();
        // commit writes synchronously, so both ids are stored before the request is sent.
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("shift_id", String.valueOf(shift.shiftId));
        editor.putString("workspace_id", String.valueOf(User.getInstance().getCurrentEnv().id));
        editor.commit();

        String shortTime = null;
        if (shift.title.length() > 5) {
            shortTime = shift.title.substring(0, 5);
        }
        if (shortTime == null) {
            shortTime = "00:00";
        }
        Retrofit retrofit = createRetrofit();
        NetworkAPI networkAPI = retrofit.create(NetworkAPI.class);
        Call<ResponseBody> call = networkAPI.getAssigneeSwapRequest(User.getInstance().getCurrentEnv().id, String.valueOf(shift.shiftId), String.format("%s %s", shift.dateStr, shortTime), type);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                hideProgress();
                try {
                    String content = response.body().string();
                    JSONObject dict = new JSONObject(content);
                    JSONObject data = dict.getJSONObject("data");

                    String shortTime = null;
                    // A reply whose data object has a nested "data" lists candidates and opens the
                    // next screen. The exchange screen gets the whole reply, and the team-mate
                    // screen gets the inner data object with the shift's id and date-time. Any
                    // other reply shows data's "message".
                    if (data.has("data")) { // avl shifts
                        responseData = dict.toString();
                        if (type.equals(POSSIBLE_EXCHANGE_SHIFTS)) {
                            Intent intent = new Intent(ShiftsActivity.this, ShiftsExchangeAvailableActivity.class);
                            intent.putExtra("ShiftDateStr", shift.dateStr);
                            intent.putExtra("AVL_EXC_SHIFTS", responseData);
                            goForward("ShiftsExchangeAvailableActivity", intent);
                        } else {
                            // Same five-character time rule as the request above, applied again
                            // for the team-mate screen.
                            if (shift.title.length() > 5) {
                                shortTime = shift.title.substring(0, 5);
                            }
                            if (shortTime == null) {
                                shortTime = "00:00";
                            }
                            Intent intent = new Intent(ShiftsActivity.this, ShiftsSpecificTeamMateActivity.class);
                            intent.putExtra("swapType", "replace");
                            intent.putExtra("AVL_TEAM_MATE", data.toString());
                            intent.putExtra("ShiftDateStr", shift.dateStr);
                            intent.putExtra("exchangeShiftId", String.valueOf(shift.shiftId));
                            intent.putExtra("exchangeShiftDate", String.format("%s %s", shift.dateStr, shortTime));
                            goForward("ShiftsSpecificTeamMateActivity", intent);
                        }
                    } else {
                        String message = data.getString("message");
                        OtipoConfirmDialog rejectDialog = new OtipoConfirmDialog(ShiftsActivity.this, getString(R.string.swap_shift), message, false);
                        rejectDialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    errorAlert(getString(R.string.note));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                errorAlert(getString(R.string.note));
            }
        });
    }

    private void seeShiftInBrowser() {
        String workspaceId = User.getInstance().getCurrentEnv().id;
        String userId = User.getInstance().userId;
        String profileKey = User.getInstance().profileKey;
        // The browser link always uses the grid week, even when the list is the mode on screen.
        String weekWednesday = Helper.datetimeStringFromDate(this.gridWednesdayDate);

        String url = String.format("%s/assignation/assignee/myshifts_by_link?workspace_id=%s&user_id=%s&profile_key=%s&week_wednesday=%s", Config.getApiUrlTpl2(), workspaceId, userId, profileKey, weekWednesday);
        // ACTION_VIEW hands the link to whatever app handles it, usually a browser.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);
    }

    private void getDailySchedule(final String dayComment, String dateText) {
        showProgress();
        // The part after the first "|" in the day's formatted date must be in dd/MM/yyyy form,
        // which becomes yyyy-MM-dd for the request. Text without "|" has no second part, and
        // units[1] throws before any request is made.
        String[] units = dateText.split("\\|");
        String nakedDateText = units[1].trim();
        String targetDate = convertDateToyyyyMMdd(nakedDateText);
        final String dateWithWeekday = dateText;
        Retrofit retrofit = createRetrofit();
        NetworkAPI networkAPI = retrofit.create(NetworkAPI.class);
        Call<ResponseBody> call = networkAPI.getDailySchedule(User.getInstance().getCurrentEnvId(), targetDate);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                hideProgress();
                try {
                    String content = response.body().string();
                    JSONObject dict = new JSONObject(content);
                    if (dict.getBoolean("success")) {
                        JSONObject data = dict.getJSONObject("data");
                        JSONObject daily_schedule_tables = data.getJSONObject("daily_schedule_tables");
                        boolean bAssigneeExist = false;
                        // Schedules exist only when the tables object is not empty and at least
                        // one of its values is a non-empty object; the inner catch skips values
                        // that are not objects.
                        if (!daily_schedule_tables.toString().equals("{}")) {
                            Iterator<String> iter = daily_schedule_tables.keys();
                            JSONObject tempObject;
                            while (iter.hasNext()) {
                                String key = iter.next();
                                try {
                                    tempObject = daily_schedule_tables.getJSONObject(key);
                                    if (!tempObject.toString().equals("{}")) {
                                        bAssigneeExist = true;
                                        break;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (bAssigneeExist) {
                            Intent intent = new Intent(ShiftsActivity.this, DailyScheduleActivity.class);
                            intent.putExtra("dayComment", dayComment);
                            intent.putExtra("dateWithWeekday", dateWithWeekday);
                            intent.putExtra("dailyScheduleData", daily_schedule_tables.toString());
                            goForward("DailyScheduleActivity", intent);
                        } else {
                            // Fallback text, used only when the reply has no message of its own.
                            String message = "There is no any daily schedule.";
                            if (data.has("message")) {
                                message = data.getString("message");
                            }
                            reportApiError(message);
                        }
                    } else {
                        // On this endpoint error_message is an object with an "error" field,
                        // unlike the plain string read in the list and swap replies.
                        JSONObject error_message = dict.getJSONObject("error_message");
                        String detail = error_message.getString("error");
                        if (TextUtils.isEmpty(detail)) {
                            detail = "Some is wrong.";
                        }
                        reportApiError(detail);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    hideProgress();
                    reportApiError("Some is wrong.");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                hideProgress();
                reportApiError("Some is wrong.");
            }
        });
    }

    /**
     * Returns null when the text cannot be parsed. SimpleDateFormat is lenient by default, so an
     * out-of-range day such as 32 rolls into the next month instead of failing.
     */
    public String convertDateToyyyyMMdd(String strDate) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String yyyyMMdd = null;
        Date date;
        try {
            date = simpleDateFormat.parse(strDate);
            yyyyMMdd = sdf.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return yyyyMMdd;
    }
}
