/*
 * Shows one day's schedule passed in through intent extras: a date label, a day comment and a JSON
 * object whose keys are sections. onCreate parses the "dailyScheduleData" extra, fills the header
 * views and calls initUI. initUI walks the sections and hands each published one to
 * parseAndRenderUI. That method inflates a section view with its key, comment and managers, builds
 * one row view per inner array of "table_data", and appends the section to layoutDailySchedules.
 * parseString maps any missing or unreadable field to an empty string.
 */
package com.dalvirel.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvirel.R;
import com.dalvirel.nav.BaseActivity;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DailyScheduleActivity extends BaseActivity
{
    LayoutInflater mLayoutInflater;

    TextView tvDate;
    TextView tvDayComment;

    String dateWithWeekday;
    String dayComment;
    /**
     * Parsed schedule keyed by section name; each value is read for is_published, comment,
     * managers and table_data.
     */
    JSONObject dailyScheduleTables;

    ViewGroup layoutDailySchedules;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_schedule);

        mLayoutInflater = getLayoutInflater();
        dayComment = getIntent().getStringExtra("dayComment");
        dateWithWeekday = getIntent().getStringExtra("dateWithWeekday");

        try {
            dailyScheduleTables = new JSONObject(getIntent().getStringExtra("dailyScheduleData"));
        }
        catch (Exception e) {
            // If parsing throws, the screen closes; the return stops onCreate from reaching initUI
            // with a null object.
            finish();
            return;
        }

        tvDate = (TextView)findViewById(R.id.tvDate);
        tvDate.setText(dateWithWeekday);

        tvDayComment = (TextView)findViewById(R.id.tvDayComment);
        // An empty or missing comment shows a fixed placeholder instead of a blank line.
        tvDayComment.setText(TextUtils.isEmpty(dayComment) ? "No day comments" : dayComment);

        layoutDailySchedules = (ViewGroup)findViewById(R.id.layoutDailySchedules);

        initUI();
    }

    private void initUI() {

        Iterator<String> it = dailyScheduleTables.keys();
        while (it.hasNext()) {
            String key = it.next();

            // A section whose value is not an object, or that lacks is_published, throws here and
            // is skipped; later sections still render.
            JSONObject statusJSONData;
            try {
                statusJSONData = dailyScheduleTables.getJSONObject(key);

                boolean isPublished = statusJSONData.getBoolean("is_published");
                if (isPublished) {
                    parseAndRenderUI(key, statusJSONData);
                }
            }
            catch (Exception e) { e.printStackTrace(); }
        }
    }

    private void parseAndRenderUI(String key, JSONObject statusJSONData) {

        View sectionView = mLayoutInflater.inflate(R.layout.item_daily_schedule_section, null);

        // Missing fields become "", so the label then reads like "Comment: " with nothing after
        // it.
        String comment = parseString(statusJSONData, "comment");
        String manager = parseString(statusJSONData, "managers");

        ( (TextView)sectionView.findViewById(R.id.tvKey) ).setText(String.format(Locale.getDefault(), "%s", key.toUpperCase()));
        ( (TextView)sectionView.findViewById(R.id.tvComment) ).setText(String.format(Locale.getDefault(), "%s: %s", getString(R.string.comment), comment));
        ( (TextView)sectionView.findViewById(R.id.tvManagers) ).setText(String.format(Locale.getDefault(), "%s: %s", getString(R.string.manager), manager));

        try {
            JSONArray tableDataJSONArray = statusJSONData.getJSONArray("table_data");
            // Each element of table_data is an array of cells that forms one row. A row view is
            // added even when all of its cells are skipped.
            for (int i = 0; i < tableDataJSONArray.length(); i ++) {

                JSONArray rowJSONArray = tableDataJSONArray.getJSONArray(i);

                View rowView = mLayoutInflater.inflate(R.layout.item_daily_schedule_row, null);

                for (int j = 0; j < rowJSONArray.length(); j++) {

                    JSONObject itemJSONObject = rowJSONArray.getJSONObject(j);
                    String key_text = parseString(itemJSONObject, "title");
                    String value_text = parseString(itemJSONObject, "data");

                    // Cells missing either title or data are dropped.
                    if (TextUtils.isEmpty(key_text) || TextUtils.isEmpty(value_text)) { continue; }

                    View itemView = mLayoutInflater.inflate(R.layout.item_daily_schedule_item, null);
                    ( (TextView)itemView.findViewById(R.id.tvKeyText) ).setText(key_text);
                    ( (TextView)itemView.findViewById(R.id.tvValueText) ).setText(value_text);

                    // Stripes follow the cell index j, not the count of cells shown: cells 0 and 2
                    // get otipo_light_dark and cell 1 gets white, even when cell 1 was skipped.
                    itemView.setBackgroundColor(getResources().getColor((j % 2 == 0 ? R.color.otipo_light_dark : android.R.color.white)));

                    ( (ViewGroup)rowView.findViewById(R.id.layoutRow) ) .addView(itemView);
                }

                ( (ViewGroup)sectionView.findViewById(R.id.layoutTableDatas) ).addView(rowView);
            }
        }
        catch (Exception e) {}

        // The section is added after the table loop, so a malformed table still leaves the section
        // with any rows built before the failure.
        layoutDailySchedules.addView(sectionView);
    }

    private String parseString(JSONObject jsonObject, String key) {
        try {
            return jsonObject.getString(key);
        }
        catch (Exception e) { return ""; }
    }

}
