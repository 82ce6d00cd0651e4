/*
 * Builds and scrolls a week shift grid out of absolutely positioned child views. setData stores a
 * ShiftGridWeek and rebuilds every child. The top row holds the corner cell and one header per
 * day, followed by optional full-width message and comment bands. Each group then gets an optional
 * title band and one row per shift role, with a row header and one content cell per day per person
 * slot. Each child is tagged with its kind. onTouch turns a drag into a clamped offset and shifts
 * each tracked child's layout params along the axes its tag allows, so headers stay pinned while
 * content moves.
 */
package com.dalvirel.etc;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import com.dalvirel.R;
import com.dalvirel.model.ShiftGridWeek;

import java.util.ArrayList;

/**
 * Scrolling is done by rewriting each child's absolute x/y layout params, not by scrolling the
 * view itself.
 */
public class GridView extends AbsoluteLayout implements View.OnTouchListener {
    /**
     * Stays null until setData, and initCells does nothing while it is null.
     */
    ShiftGridWeek data;
    /**
     * Pixel sizes are recomputed from dp on each initCells run, so they all depend on
     * logicalDensity.
     */
    int headerHeight;
    int cellWidth;
    int cellHeight;
    int cellTitleHeight;
    int groupHeaderHeight;
    int weekCommentHeight;
    /**
     * Neighbouring cells are placed borderWidth closer than their size, so their borders overlap
     * into one line.
     */
    int borderWidth;

    View cornerCell;
    View weekCommentCell;
    View weekMessageCell;
    /**
     * The views onTouch moves; the week message and week comment cells are not added here, so they
     * never move.
     */
    ArrayList<View> cellList;
    ArrayList<View> colHeaderList;
    ArrayList<View> rowHeaderList;
    ArrayList<View> groupHeaderList;

    /**
     * Scale factor used by dpToPx. It must be set before setData: at its default of 0, every dp
     * size rounds to 0 px.
     */
    public float logicalDensity;

    /**
     * Tags stored on each child; onTouch switches on them to pick the axes a view follows. A tag
     * with no case there, as on the corner cell, leaves the view in place.
     */
    final int CELL_CONTENT = 0;
    final int CELL_COL_HEADER = 1;
    final int CELL_ROW_HEADER = 2;
    final int CELL_GROUP_HEADER = 3;
    final int CELL_CORNER = 4;
    final int CELL_WEEK_COMMENT = 5;

    /**
     * Full pixel extent of the built grid, used to clamp the scroll offsets.
     */
    int contentWidth;
    int contentHeight;
    /**
     * Distance the content has been dragged from its origin, kept between 0 and the content size
     * minus the view size.
     */
    int offsetX = 0;
    int offsetY = 0;
    /**
     * Last touch position, so each move event yields the delta since the previous event.
     */
    float prevX;
    float prevY;

    public GridView(Context context) {
        super(context);
        init();
    }

    public GridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Runs from every constructor; initCells returns at once here because data is still null, so
     * the cells are first built in setData.
     */
    void init() {
        this.setOnTouchListener(this);
        initCells();
    }

    /**
     * Rounds to the nearest pixel: 25 dp at density 1.5 gives 37.5 + 0.5 = 38 px.
     */
    int dpToPx(int dp) {
        return (int) (dp * this.logicalDensity + 0.5);
    }

    /**
     * Rebuilds the grid from data: clears old children and scroll state, then stacks bands
     * downward with a running y, each band starting borderWidth above the previous band's bottom
     * where they share a border.
     */
    void initCells() {
        if (this.data == null) {
            return;
        }

        headerHeight = this.dpToPx(40);
        cellWidth = this.dpToPx(110);
        cellHeight = this.dpToPx(70);
        cellTitleHeight = this.dpToPx(15);
        groupHeaderHeight = this.dpToPx(25);
        weekCommentHeight = this.dpToPx(25);
        borderWidth = this.dpToPx(2);

        // Old views and offsets are cleared because the new views are laid out at unscrolled
        // positions.
        removeAllCells();

        offsetX = 0;
        offsetY = 0;
        prevX = 0;
        prevY = 0;

        cellList = new ArrayList<>();
        colHeaderList = new ArrayList<>();
        rowHeaderList = new ArrayList<>();
        groupHeaderList = new ArrayList<>();

        int headerCount;

        GradientDrawable bg;

        bg = (GradientDrawable) getResources().getDrawable(R.drawable.grid_group_header_cell);
        bg.setColor(Color.RED);

        bg = (GradientDrawable) getResources().getDrawable(R.drawable.grid_group_header_cell);
        bg.setColor(Color.BLUE);

        // One column for the row headers plus one per day, so seven days give eight columns.
        headerCount = data.dayList.size() + 1;

        for (int i = 0; i < headerCount; i++) {
            TextView cell;
            AbsoluteLayout.LayoutParams layoutParams;

            cell = new TextView(getContext());
            cell.setGravity(Gravity.CENTER);

            // Column 0 is the empty corner above the row headers; its tag has no case in onTouch,
            // so it stays fixed.
            if (i == 0) {
                cornerCell = cell;
                cell.setTag(Integer.valueOf(CELL_CORNER));
                cell.setText("");
            } else {
                ShiftGridWeek.Day day = data.dayList.get(i - 1);
                cell.setTag(Integer.valueOf(CELL_COL_HEADER));
                cell.setText(day.title + "\n" + day.subtitle);
                cell.setBackgroundResource(R.drawable.grid_header_cell);
                cell.setTypeface(null, Typeface.BOLD);
                cell.setTextColor(Color.BLACK);
                colHeaderList.add(cell);
            }

            // Columns step by cellWidth - borderWidth; at density 1 (110 and 2 px) column 3 starts
            // at x = 324.
            layoutParams = new AbsoluteLayout.LayoutParams(cellWidth, headerHeight, (cellWidth - borderWidth) * i, 0);
            cell.setLayoutParams(layoutParams);
            this.addView(cell);
            cellList.add(cell);
        }

        // The body starts one border width up, so its top border overlaps the header's bottom
        // border.
        int y = headerHeight - borderWidth;

        // The message and comment bands are optional and span the full width. y advances by their
        // full height with no border overlap.
        if (data.weekMessage.length() > 0) {
            TextView commentCell;
            AbsoluteLayout.LayoutParams layoutParams;

            commentCell = new TextView(getContext());
            commentCell.setPadding(2, 2, 2, 2);
            commentCell.setText(data.weekMessage);
            commentCell.setTag(Integer.valueOf(CELL_GROUP_HEADER));
            commentCell.setBackgroundColor(Color.TRANSPARENT);
            commentCell.setGravity(Gravity.CENTER);
            commentCell.setTextColor(Color.GRAY);
            commentCell.setTextSize(10);

            layoutParams = new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, weekCommentHeight, 0, y);
            commentCell.setLayoutParams(layoutParams);
            y += weekCommentHeight;

            this.addView(commentCell);
            weekMessageCell = commentCell;
        }

        if (data.weekComment.length() > 0) {
            TextView commentCell;
            AbsoluteLayout.LayoutParams layoutParams;

            commentCell = new TextView(getContext());
            commentCell.setPadding(2, 2, 2, 2);
            commentCell.setText(data.weekComment);
            commentCell.setTag(Integer.valueOf(CELL_GROUP_HEADER));
            commentCell.setBackgroundColor(Color.TRANSPARENT);
            commentCell.setGravity(Gravity.CENTER);
            commentCell.setTextColor(Color.GRAY);
            commentCell.setTextSize(10);

            layoutParams = new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, weekCommentHeight, 0, y);
            commentCell.setLayoutParams(layoutParams);
            y += weekCommentHeight;

            this.addView(commentCell);
            weekCommentCell = commentCell;
        }

        int maxPersonCount;

        for (int i = 0; i < data.groupList.size(); i++) {
            ShiftGridWeek.Group group = data.groupList.get(i);

            // A group band is added only when the title is non-null; it is tracked, so it follows
            // vertical scrolling only.
            if (group.title != null) {
                TextView title;
                AbsoluteLayout.LayoutParams layoutParams;

                title = new TextView(getContext());
                title.setPadding(2, 2, 2, 2);
                title.setText(group.title.toUpperCase());
                title.setTag(Integer.valueOf(CELL_GROUP_HEADER));
                title.setBackgroundDrawable(makeGroupHeaderBg(Color.parseColor("#a9a9a9")));
                title.setTextColor(Color.WHITE);
                title.setTypeface(null, Typeface.BOLD);

                layoutParams = new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, groupHeaderHeight, 0, y);
                title.setLayoutParams(layoutParams);

                this.addView(title);
                cellList.add(title);
                groupHeaderList.add(title);

                y += groupHeaderHeight - borderWidth;
            }

            for (int j = 0; j < group.shiftList.size(); j++) {
                ShiftGridWeek.Shift shift = group.shiftList.get(j);
                boolean titleSet = false;

                for (int k = 0; k < shift.roleList.size(); k++) {
                    ShiftGridWeek.Role role = shift.roleList.get(k);
                    ShiftGridRowHeader rowHeader;
                    AbsoluteLayout.LayoutParams layoutParams;
                    int rowHeight;

                    rowHeader = ShiftGridRowHeader.factory(this.getContext(), this);

                    // Only the first role row of a shift shows the shift title and subtitle; later
                    // roles of the same shift leave them empty.
                    if (!titleSet) {
                        titleSet = true;
                        rowHeader.getTitle().setText(shift.title);
                        rowHeader.getSubtitle().setText(shift.subtitle);
                    }

                    if (role.title != null) {
                        rowHeader.getRole().setText(role.title);
                    }

                    rowHeader.setTag(Integer.valueOf(CELL_ROW_HEADER));

                    // Fits max(1, maxPersonCount) stacked cells that share borders, plus a title
                    // strip on the first role. At density 1 each slot adds 70 - 2 - 15 = 53, so
                    // two persons give 108, or 123 on the first role.
                    rowHeight = Math.max(1, role.maxPersonCount) * (cellHeight - borderWidth - cellTitleHeight) + borderWidth;

                    if (k == 0) {
                        rowHeight += cellTitleHeight;
                    }

                    layoutParams = new AbsoluteLayout.LayoutParams(cellWidth, rowHeight, 0, y);
                    rowHeader.setLayoutParams(layoutParams);
                    this.addView(rowHeader);
                    cellList.add(rowHeader);
                    rowHeaderList.add(rowHeader);

                    for (int l = 0; l < data.dayList.size(); l++) {
                        ShiftGridWeek.Day day = data.dayList.get(l);
                        // Looks up this role's persons for the day by day id. Its size is read
                        // without a null check, so an entry is expected for every day.
                        ArrayList<ShiftGridWeek.Person> personList = role.dayDataList.get(day.id);
                        maxPersonCount = Math.max(1, role.maxPersonCount);

                        int py = 0;

                        // Builds one cell per slot up to the row's capacity; slots past this day's
                        // persons get emptied cells, so every row stays filled.
                        for (int m = 0; m < maxPersonCount; m++) {
                            ShiftGridCell cell;
                            // Only the first slot of the first role keeps the full cellHeight,
                            // leaving room for the per-day shift title. All other slots lose
                            // cellTitleHeight, which matches the rowHeight arithmetic.
                            int ch = cellHeight;

                            cell = ShiftGridCell.factory(getContext(), this);
                            cell.setTag(Integer.valueOf(CELL_CONTENT));

                            if (m < personList.size()) {
                                ShiftGridWeek.Person person = personList.get(m);

                                cell.getTitle().setText(person.name);

                                // With no avatar string, the avatar area is removed from the
                                // layout instead of loading an image.
                                if (TextUtils.isEmpty(person.avatar)) {
                                    cell.getLayoutAvatar().setVisibility(GONE);
                                } else {
                                    cell.getLayoutAvatar().setVisibility(VISIBLE);
                                    Helper.displayAvatar(person.avatar, cell.getAvatar());
                                }

                                if (k == 0 && m == 0) {
                                    if (person.shiftTitleForDay != null) {
                                        cell.getComment().setText(person.shiftTitleForDay);
                                    }
                                } else {
                                    cell.getComment().setVisibility(GONE);
                                    ch -= cellTitleHeight;
                                }
                            } else {
                                if (k > 0 || m > 0) {
                                    ch -= cellTitleHeight;
                                }

                                cell.hideAll();
                            }

                            // Day cells start at column 1 and stack with overlapping borders. In
                            // the first role, cells 70 and 55 px high at py 0 and 68 fill the 123
                            // px row exactly.
                            layoutParams = new AbsoluteLayout.LayoutParams(cellWidth, ch, (l + 1) * (cellWidth - borderWidth), y + py);
                            py += ch - borderWidth;
                            cell.setLayoutParams(layoutParams);
                            this.addView(cell);
                            cellList.add(cell);
                        }
                    }

                    // The next role row starts borderWidth up to share the border.
                    y += rowHeight - borderWidth;
                }
            }
        }

        // Total extents for scroll clamping: eight columns at density 1 give 2 + 8 * 108 = 866 px
        // wide.
        contentWidth = borderWidth + headerCount * (cellWidth - borderWidth);
        contentHeight = borderWidth + y;
    }

    /**
     * The index never advances: each removal shifts the next child to index 0, and the loop ends
     * when none remain.
     */
    void removeAllCells() {
        for (int i = 0; i < getChildCount(); ) {
            View child = getChildAt(i);
            this.removeView(child);
        }
    }

    /**
     * Loads the header shape drawable and sets its fill to the given color.
     */
    Drawable makeGroupHeaderBg(int color) {
        GradientDrawable bg = (GradientDrawable) getResources().getDrawable(R.drawable.grid_group_header_cell);
        bg.setColor(color);

        return bg;
    }

    /**
     * Returns true for every event, so this view keeps receiving the MOVE events that follow a
     * DOWN.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                prevX = event.getX();
                prevY = event.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                // Until setData has built the cells there is nothing to move.
                if (cellList == null) {
                    break;
                }
                float x1 = offsetX;
                float y1 = offsetY;
                // Finger movement since the last event, truncated to whole pixels.
                int dx = (int) (event.getX() - prevX);
                int dy = (int) (event.getY() - prevY);

                // Dragging right (positive dx) lowers the offset, revealing content to the left.
                offsetX -= dx;
                offsetY -= dy;

                offsetX = Math.max(offsetX, 0);
                offsetY = Math.max(offsetY, 0);

                // The upper bound is how far the content exceeds the view; when the content is
                // smaller, the bound is 0 and nothing scrolls.
                offsetX = Math.min(offsetX, Math.max(0, contentWidth - getWidth()));
                offsetY = Math.min(offsetY, Math.max(0, contentHeight - getHeight()));

                // The shift actually applied after clamping: with offset 10 and a 30 px drag
                // right, the raw -20 clamps to 0, so ox = 10 and cells move only 10 px.
                float ox = x1 - offsetX;
                float oy = y1 - offsetY;

                for (int i = 0; i < cellList.size(); i++) {
                    View cell = cellList.get(i);
                    AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) cell.getLayoutParams();
                    // Unboxes the Integer set in initCells.
                    int tag = (int) cell.getTag();

                    switch (tag) {
                        // Content follows both axes; column headers follow only x, so they stay at
                        // the top. Row and group headers follow only y, and group bands are also
                        // resized to the view width so they span the visible area.
                        case CELL_CONTENT:
                            lp.x += ox;
                            lp.y += oy;
                            break;
                        case CELL_COL_HEADER:
                            lp.x += ox;
                            break;
                        case CELL_ROW_HEADER:
                            lp.y += oy;
                            break;
                        case CELL_GROUP_HEADER:
                            lp.y += oy;
                            lp.width = getWidth();
                            break;
                    }

                    cell.setLayoutParams(lp);
                }

                // Raises the pinned views above scrolled content. Later bringToFront calls end on
                // top, so the order is row headers, column headers, corner, then the comment and
                // message bands.
                for (int i = 0; i < rowHeaderList.size(); i++) {
                    View cell = rowHeaderList.get(i);
                    cell.bringToFront();
                }

                for (int i = 0; i < colHeaderList.size(); i++) {
                    View cell = colHeaderList.get(i);
                    cell.bringToFront();
                }

                if (cornerCell != null) {
                    cornerCell.bringToFront();
                }

                if (weekCommentCell != null) {
                    weekCommentCell.bringToFront();
                }

                if (weekMessageCell != null) {
                    weekMessageCell.bringToFront();
                }

                // Stores the current position, so the next move gives an incremental delta.
                prevX = event.getX();
                prevY = event.getY();

                break;
        }

        return true;
    }

    /**
     * Replaces the model and rebuilds every cell at once, which also resets the scroll to the
     * origin.
     */
    public void setData(ShiftGridWeek data) {
        this.data = data;
        this.initCells();
    }
}
