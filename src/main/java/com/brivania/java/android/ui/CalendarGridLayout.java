/*
 * Shows a timesheet period one week at a time: a header grid of weekday names over a seven-cell
 * grid of day numbers. init must run before the other instance methods, because it creates the
 * CalendarAdapter that updateData, the week paging methods and isSelectedDateOtherMonth use. The
 * adapter builds the cells for week _currentRow, counting from the form's start date, and marks
 * days that are in range, today, selected or in the other month. Tapping an in-range cell fires a
 * "date" property change, and a mostly horizontal drag is taken from child views as a swipe.
 * Listeners in a static set are notified whenever a cell is drawn with task data present.
 */
package com.brivania.java.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.brivania.java.android.R;
import com.brivania.java.android.db.EntityTranDb;
import com.brivania.java.android.form.FormData;
import com.brivania.java.android.form.FormDataTimesheet;
import com.brivania.java.android.ui.timesheet.CalendarGridListener;
import com.brivania.java.android.utils.DateTimeHelper;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArraySet;

public class CalendarGridLayout extends FrameLayout {
    private static final int NUMBER_DAYS_PER_ROW = 7;
    /**
     * Static, so it is shared by every instance; the copy-on-write set ignores duplicates and
     * tolerates listeners being added or removed during notification.
     */
    private static final Set<CalendarGridListener> _listeners = new CopyOnWriteArraySet<CalendarGridListener>();
    private GridView _calendarview = null, _headerview=null;
    CalendarAdapter _calendarAdapter = null;
    public Date _selectedDate = null;
    
    /**
     * Set by the CalendarAdapter constructor to the number of weeks in the period, rounded up.
     */
    public int _totalNumberRow = 0;
    private int _currentRow = 0;


    /**
     * Shared with both inner adapters; the CalendarAdapter constructor, init and updateData all
     * assign it.
     */
    FormDataTimesheet _formData;

    private final PropertyChangeSupport _propertyChangeSupport = new PropertyChangeSupport(this);

    public CalendarGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.calendar_layout, this);

        _calendarview = (GridView) findViewById(R.id.gridview);
        _headerview = (GridView) findViewById(R.id.headerview);
        final ViewConfiguration viewConfig = ViewConfiguration.get(context);
        // The platform touch slop serves as the minimum horizontal travel that counts as a swipe.
        _swipeMinDistance = viewConfig.getScaledTouchSlop();

    }

    public float _startX;
    public float _lastX;
    public float _lastY;
    public int _swipeMinDistance;

    /**
     * _lastX and _lastY change only on ACTION_DOWN, so both deltas measure displacement from the
     * down point. For example, with a down at (100,50), a move to (140,60) and a slop of 24, 40 >
     * 10 and 40 > 24, so the gesture is intercepted.
     */
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // This method JUST determines whether we want to intercept the motion.
        float x, y;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                _lastX = event.getX();
                _lastY = event.getY();
                _startX = _lastX;
                break;
            case MotionEvent.ACTION_MOVE:
                x = event.getX();
                y = event.getY();
                final float xDelta = Math.abs(x - _lastX);
                final float yDelta = Math.abs(y - _lastY);
                final float xDeltaTotal = x - _startX;
                if (xDelta > yDelta && Math.abs(xDeltaTotal) > _swipeMinDistance) {
                    // We've moved a lot horizontally and a little vertically
                    return true;
                }
                break;
        }
        return false;
    }

    private class CalendarCellContainer {
        public String _label;
        public boolean _isWithinBounds = false;
        public boolean _isToday = false;
        public boolean _isSelected = false;
        public boolean _isOtherMonth = false;
        public Date _date;
    }

    public class CalendarAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        /**
         * Looked up with containsKey on each cell's Date, so a day is marked only when a key
         * equals the cell's instant to the millisecond.
         */
        HashMap<Date, Vector<EntityTranDb>> _tasksByDay;
        int _selectedCell;
        private int _count;
        CalendarCellContainer[] _cells;

        public CalendarAdapter(Context c, FormDataTimesheet formData) {
            mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            _formData = formData;
            if (_formData != null) {
                _tasksByDay = _formData.getTasksByDay();
            }

            // Example: an end exactly 14 days after the start gives 15 days, which rounds up to
            // 21, which is 3 rows; _count is then cut to 7. Missing dates, or an end not after the
            // start, give 1 day and 1 row. _cells keeps the full size, but only its first 7 slots
            // are filled.
            long diffInSeconds = 0;
            if (_formData != null && _formData.getStarts() != null && _formData.getEnds() != null) {
                diffInSeconds = (_formData.getEnds().getTime() - _formData.getStarts().getTime()) / 1000;
            }
            int diffInDays = (int) diffInSeconds / (60 * 60 * 24);
            _count = diffInDays + 1;
            if (_count % NUMBER_DAYS_PER_ROW != 0) {
                _count += NUMBER_DAYS_PER_ROW - (_count % NUMBER_DAYS_PER_ROW);
            }
            _cells = new CalendarCellContainer[_count];
            _totalNumberRow = _count / NUMBER_DAYS_PER_ROW;
            _count = NUMBER_DAYS_PER_ROW; //only show one week

            populateCalendar();
        }

        public void populateCalendar() {
            Calendar cal = DateTimeHelper.getCalendar();
            SimpleDateFormat format = new SimpleDateFormat("d");
            // Reset to -1, so no cell is checked when the selected date falls outside this week.
            _selectedCell = -1;
            for (int i = 0; i < _count; i++) {
                CalendarCellContainer cell = new CalendarCellContainer();

                // The calendar is reset to the start on every pass and moved by i plus seven days
                // per row; for example, row 2 and i = 3 give the start plus 17 days.
                if (_formData != null && _formData.getStarts() != null) {
                    cal.setTime(_formData.getStarts());
                }
                cal.add(Calendar.DAY_OF_MONTH, i * 1 + (_currentRow * NUMBER_DAYS_PER_ROW));
                cell._label = format.format(cal.getTime());
                // Both bounds are inclusive, and whole instants are compared, so the time of day
                // of the start and end matters.
                if (_formData != null && _formData.getEnds() != null && _formData.getStarts() != null && (cal.getTime().compareTo(_formData.getEnds()) <= 0
                        && cal.getTime().compareTo(_formData.getStarts()) >= 0)) {
                    cell._isWithinBounds = true;
                }

                if (_selectedDate != null && cal.getTime().equals(_selectedDate)) {
                    _selectedCell = i;
                    cell._isSelected = true;
                }
                if (cal.getTime().equals(DateTimeHelper.getCurrentDate())) {
                    cell._isToday = true;
                }
                cell._date = cal.getTime();
                if (_formData != null) {
                    // With "E", a cell is in another month when its month differs from the start's
                    // month; with "S", when it differs from the end's month. Date.getMonth uses
                    // the default time zone.
                    if (_formData.getStart_end_month_ts().equals("E")) {
                        cell._isOtherMonth = (cell._date.getMonth() != _formData.getStarts().getMonth());
                    }
                    if (_formData.getStart_end_month_ts().equals("S")){
                        cell._isOtherMonth = (cell._date.getMonth() != _formData.getEnds().getMonth());
                    }
                }

                _cells[i] = cell;
            }
        }

        @Override
        public int getCount() {
            return _count;
        }

        @Override
        public Object getItem(int position) {
            return _cells[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View cell;
            if (convertView == null) {
                cell = mInflater.inflate(R.layout.calendar_cell, parent, false);
            } else {
                cell = convertView;
            }

            CheckedTextView text = (CheckedTextView) cell.findViewById(R.id.calendar_day);
            CalendarCellContainer c = (CalendarCellContainer) getItem(position);
            text.setText(c._label);
            TextView hasEntriesImage = (TextView) cell.findViewById(R.id.hasEntriesImage);

            // Selection is worked out again from _selectedCell on every draw, so a click that only
            // changes _selectedCell is shown without rebuilding the cells.
            c._isSelected = (_selectedCell == position);

            // The later colors override the earlier ones: other-month wins over out-of-bounds,
            // which wins over the default.
            text.setTextColor(getResources().getColor(R.color.calendar_day_color));
            if (!c._isWithinBounds) {
                text.setTextColor(getResources().getColor(R.color.disabled_grid_text));
            }
            if (c._isOtherMonth) {
                text.setTextColor(getResources().getColor(R.color.calendar_other_month_color));
            }
            text.setChecked(c._isSelected);

            if (_tasksByDay != null) {
                hasEntriesImage.setVisibility((_tasksByDay.containsKey(c._date)) ? View.VISIBLE : View.GONE);
                // Runs on every cell draw while task data is present, so listeners can be called
                // many times in one layout pass.
                calendarGridChange();
            }
            return cell;
        }



        /**
         * Linear search that stops at the first empty slot, so only the populated week is
         * searched; returns false when the selected date is not found.
         */
        public boolean isSelectedDateOtherMonth() {
            boolean result = false;
            for (CalendarCellContainer c : _cells) {
                if (c == null || c._date == null) {
                    break;
                }
                if (c._date.equals(_selectedDate)) {
                    result = c._isOtherMonth;
                    break;
                }
            }

            return result;
        }
    }

    public class HeaderAdapter extends BaseAdapter {
        int _count;
        Date _starts;
        Date _ends;
        String[] _labels;
        protected Context mContext;
        private LayoutInflater mInflater;

        /**
         * Labels come from the outer _formData start rather than the starts argument, so _formData
         * must be non-null; the first column shows the weekday of the period's start date.
         */
        public HeaderAdapter(Context c, Date starts, Date ends) {
            mContext = c;
            mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            _starts = starts;
            _ends = ends;
            Calendar cal = DateTimeHelper.getCalendar();
            SimpleDateFormat format = new SimpleDateFormat("EEE");
            _count = NUMBER_DAYS_PER_ROW;
            _labels = new String[getCount()];
            for (int i = 0, count=getCount(); i < count; i++) {
                if (_formData.getStarts() != null) {
                    cal.setTime(_formData.getStarts());
                }
                cal.add(Calendar.DAY_OF_MONTH, i * 1);
                _labels[i] = format.format(cal.getTime());
            }
        }

        public int getCount() {
            return _count;
        }

        public Object getItem(int position) {
            return _labels[position];
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View headerCell;
            if (convertView == null) {
                headerCell = mInflater.inflate(R.layout.calendar_header_cell, null);
            } else {
                headerCell = convertView;
            }

            TextView text = (TextView) headerCell.findViewById(R.id.dayofweek);
            text.setText((CharSequence) getItem(position));
            return headerCell;
        }
    }

    /**
     * Example traces: a period within one month gives "<month> <year>"; two months in one year
     * give "<start month> / <end month> <year>"; a December-to-January period replaces the start
     * month with the start year and gives "<start year> / January <end year>". When both dates are
     * missing, the text reads "error" plus the formatted years of the current calendar.
     */
    private void setMonthLabel() {
        TextView textMonth = (TextView) findViewById(R.id.textMonth);
        SimpleDateFormat df = new SimpleDateFormat("MMMM");
        String headerString = "error";
        if (_formData != null && _formData.getStarts() != null) {
            headerString = df.format(_formData.getStarts());
        }

        Calendar cal = DateTimeHelper.getCalendar();
        if (_formData != null && _formData.getStarts() != null) {
            cal.setTime(_formData.getStarts());
        }
        int yearStart = cal.get(Calendar.YEAR);
        int monthStart = cal.get(Calendar.MONTH);

        if (_formData != null && _formData.getEnds() != null) {
            cal.setTime(_formData.getEnds());
        }
        int yearEnd = cal.get(Calendar.YEAR);
        int monthEnd = cal.get(Calendar.MONTH);

        if (yearStart != yearEnd) {
            df.applyPattern("yyyy");
            if (_formData != null && _formData.getStarts() != null) {
                headerString = df.format(_formData.getStarts());
            }
        }

        if (monthEnd != monthStart) {
            df.applyPattern("MMMM");
            if (_formData != null && _formData.getEnds() != null) {
                headerString += " / " + df.format(_formData.getEnds());
            }
        }

        df.applyPattern("yyyy");
        if (_formData != null && _formData.getEnds() != null) {
            headerString += " " + df.format(_formData.getEnds());
        }
        textMonth.setText(headerString);
    }

    /**
     * Requires init first. It replaces the form, selection and row and rebuilds the cells, but
     * leaves _totalNumberRow as computed when the adapter was created.
     */
    public void updateData(FormData formData, Date selectedDate, int row) {
        _currentRow = row;
        _selectedDate = selectedDate;
        _formData = (FormDataTimesheet) formData;

        _calendarAdapter._tasksByDay = _formData.getTasksByDay();
        _calendarAdapter.populateCalendar();
        _calendarAdapter.notifyDataSetChanged();

    }
    /**
     * Counts whole days from tsStart until the selected date is reached, then divides by 7. For
     * example, a selection 9 days after the start counts 9 and gives row 1. A selection on or
     * before the start gives row 0.
     */
    public static int getCurrentWeekBasedOnSelectedDate(Date selectedDate,Date tsStart){
        int currentItem = 0;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(tsStart);
        while (calendar.getTime().before(selectedDate)) {
            currentItem++;
            calendar.add(Calendar.DAY_OF_MONTH,1);
        }
        return (currentItem / NUMBER_DAYS_PER_ROW); // the rows start counting at 0.
    }
    public void init(FormData formData, int row, Date selectedDate) {
        _currentRow = row;
        _formData = (FormDataTimesheet) formData;
        // A null selectedDate keeps the previous selection instead of clearing it.
        if (selectedDate != null) {
            _selectedDate = selectedDate;
        }

        _calendarAdapter = new CalendarAdapter(getContext(), (FormDataTimesheet) formData);
        _calendarview.setAdapter(_calendarAdapter);

        if (_formData != null && _formData.getStarts() != null && _formData.getEnds() != null) {

            _headerview.setAdapter(new HeaderAdapter(getContext(),
                    ((FormDataTimesheet) formData).getStarts(),
                    ((FormDataTimesheet) formData).getEnds()));
        }

        _calendarview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                CalendarCellContainer cellData = (CalendarCellContainer) parent.getItemAtPosition(position);
                if (cellData._isWithinBounds) {
                    // The old value 0 is an Integer and never equals the Date, so
                    // PropertyChangeSupport always delivers the event.
                    _propertyChangeSupport.firePropertyChange("date", 0, cellData._date);
                    _calendarAdapter._selectedCell = position;
                    v.invalidate();
                    _calendarAdapter.notifyDataSetChanged();
                }
            }
        });
    }
    /**
     * Checks _currentRow, not its argument; the last valid row is _totalNumberRow - 1.
     */
    public boolean hasNextWeek(int row) {
        return (_currentRow < _totalNumberRow - 1);
    }

    public boolean hasPreviousWeek(int row) {
        return (row >= 1);
    }

    /**
     * Rebuilds and redraws even when already on the last week, and returns the row now shown.
     */
    public int showNextWeek() {
        if (hasNextWeek(_currentRow)) {
            _currentRow++;
        }
        _calendarAdapter.populateCalendar();
        _calendarAdapter.notifyDataSetChanged();

        return _currentRow;
    }

    public int showPreviousWeek() {
        if (hasPreviousWeek(_currentRow)) {
            _currentRow--;
        }
        _calendarAdapter.populateCalendar();
        _calendarAdapter.notifyDataSetChanged();

        return _currentRow;
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        // PropertyChangeSupport would register the same listener twice and notify it twice, so
        // duplicates are filtered out here.
        if (! Arrays.asList(_propertyChangeSupport.getPropertyChangeListeners()).contains(l)) {
            _propertyChangeSupport.addPropertyChangeListener(l);
        }
    }


    public void removePropertyChangeListener(PropertyChangeListener l) {
        _propertyChangeSupport.removePropertyChangeListener(l);
    }

    public boolean isSelectedDateOtherMonth() {
        return _calendarAdapter.isSelectedDateOtherMonth();
    }

    public static void addListener(CalendarGridListener listener)
    {
        _listeners.add(listener);
    }

    public static void removeListener(CalendarGridListener listener)
    {
        _listeners.remove(listener);
    }

    private void calendarGridChange() {
        for (CalendarGridListener listener : _listeners) {
            listener.notifyCalendarGridChange();
        }
    }
}
