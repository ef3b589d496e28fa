package com.brivania.java.android.ui.timesheet;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import com.brivania.java.android.OpenAirApplication;
import com.brivania.java.android.R;
import com.brivania.java.android.core.AppSettings;
import com.brivania.java.android.core.Connector;
import com.brivania.java.android.core.NotificationCenter;
import com.brivania.java.android.db.DataNotAvailableException;
import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.db.EntityTranDb;
import com.brivania.java.android.db.JobcodeDb;
import com.brivania.java.android.db.TaskDb;
import com.brivania.java.android.db.TimesheetDb;
import com.brivania.java.android.db.UserDb;
import com.brivania.java.android.form.FormData;
import com.brivania.java.android.form.FormDataTask;
import com.brivania.java.android.form.FormDataTimesheet;
import com.brivania.java.android.service.SyncService;
import com.brivania.java.android.ui.CalendarGridLayout;
import com.brivania.java.android.ui.OpenAirListActivity;
import com.brivania.java.android.ui.StatusDisplayHandler;
import com.brivania.java.android.ui.SubmitViewActivity;
import com.brivania.java.android.ui.UIDataProvider;
import com.brivania.java.android.ui.adaptor.OAAdapterFactory;
import com.brivania.java.android.ui.adaptor.OAListAdapter;
import com.brivania.java.android.ui.adaptor.SeparatedListAdapter;
import com.brivania.java.android.ui.dialog.DialogFactory;
import com.brivania.java.android.ui.dialog.DialogResult;
import com.brivania.java.android.ui.list.ListRecord;
import com.brivania.java.android.utils.DateTimeHelper;
import com.brivania.rwjsdk.OAParser;
import com.brivania.rwjsdk.OAParserException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * Shows the tasks of one timesheet, either all grouped by date or only those of the day picked on
 * the calendar grid. It also handles week swipes, task templates and submit, approve and reject
 * hand-off.
 */
public class TaskListActivity extends OpenAirListActivity implements
		SwipeRefreshLayout.OnRefreshListener,
		Connector.ConnectorListener, View.OnClickListener,
		AdapterView.OnItemClickListener,
		CalendarGridListener {

	SwipeRefreshLayout _swipeLayout;

	private final int TASK_ADD_ACTIVITY = 1;
	private final int TASK_EDIT_ACTIVITY = 2;
	private final int TIMESHEET_EDIT_ACTIVITY = 3;
	private final int TIMESHEET_SUBMIT_ACTIVITY = 4;

	private SeparatedListAdapter _adapter;
	private Vector<EfficientAdapter> _edpAr = new Vector<EfficientAdapter>();
	private LinkedHashMap<String, Vector<TaskDb>> _tasksByDate = new LinkedHashMap<>();
	private LinkedHashMap<String, String> _totalsByDate = new LinkedHashMap<>();
	private List<TaskDb> _tasksList = null;

	/**
	 * The list starts in the by-day view, so only tasks on _selectedDate are shown until the user
	 * switches to all.
	 */
	private eView _viewType = eView.byday;
	/**
	 * Set while one toggle button updates the other, so that the second button's listener returns
	 * at once instead of re-entering.
	 */
	private boolean _redrawingViewType = false;
	private ToggleButton _allButton;
	private ToggleButton _bydayButton;

	public CalendarGridLayout _calendarLayout; // the calendar widget for by day views.
	private ViewSwitcher _calendarSwitcher = null;
	private int _displayedRow = 0; // holds the row number of the week that is
	// currently visible on calendar widget
	private boolean isCalendarScrolling = false; // indicate that calendar is in
	// transition while scrolling
	// and it should be ignored by ListView
	// listener.
	private int _lastVisibleListItem = 0;

	private boolean _editable = true; // indicate whether enabled buttons etc.
	// for editing.
	private Date _selectedDate = null;

	/**
	 * Handles the template picker. A chosen template opens the task editor prefilled with that
	 * template's fields; otherwise the editor opens blank.
	 */
	@Override
	public void onDialogResult(int adapterId, int dialogId, DialogResult data) {
		super.onDialogResult(adapterId, dialogId, data);
		FormDataTask formdata = null;

		switch (dialogId) {
		case OpenAirListActivity.TEMPLATE: // template selection dialog
			// -1 means no template was chosen, so formdata stays null and addRecord opens an empty
			// editor.
			if (data.getInt() != -1) {
				String templateId = data.getString();
				List<TaskDb> templateTask = createTempleateList();
				// Ids are rebuilt from the same list, in the same order, that prepareTemplateList
				// used. The first task with a matching id is therefore the one whose text was
				// listed, and the search stops there.
				search:
				for (TaskDb task : templateTask) {
					if (templateId.compareTo(createTemplateId(task)) == 0) {
						formdata = FormDataTask.createFormForNewTask(_formData.getMainRecordId(), _selectedDate);
						formdata.setIntValue(FormDataTask.TIME_TYPE_ROW, task.getTimetypeid());
						formdata.setIntValue(FormDataTask.ACTIVITY_ROW, task.getCategoryid());
						formdata.setIntValue(FormDataTask.PAYROLL_TYPE_ROW, task.getPayroll_typeid());
						formdata.setIntValue(FormData.CLIENT_FIELD, task.getCustomerid());
						formdata.setIntValue(FormData.PROJECT_FIELD, task.getProjectid());
						formdata.setIntValue(FormData.PROJECT_TASK_FIELD, task.getProjecttaskid());
						formdata.setIntValue(FormDataTask.JOB_CODE, task.getJob_codeid());
						break search;
					}
				}
			}
			addRecord(formdata); // open the task editor, prefilled if a template was chosen
			break;
		default: break;
		}
	}

	/**
	 * Callback method for swipe detector.
	 */
	protected final void onNextWeek() {
		// The switcher only animates when the grid has another week. Otherwise a bounce plays and
		// _displayedRow is left unchanged.
		if (this._calendarLayout.hasNextWeek(_displayedRow)) {
			_calendarSwitcher.setInAnimation(this, R.anim.in_from_right);
			_calendarSwitcher.setOutAnimation(this, R.anim.out_to_left);
			_calendarSwitcher.showNext();
			_displayedRow = _calendarLayout.showNextWeek();
		}
		else {
			Animation animBounce = AnimationUtils.loadAnimation(this, R.anim.bounce_in_right);
			_calendarLayout.startAnimation(animBounce);
		}
	}

	/**
	 * Callback method for swipe detector.
	 */
	protected final void onPreviousWeek() {
		if (this._calendarLayout.hasPreviousWeek(_displayedRow)) {
			_calendarSwitcher.setInAnimation(this, R.anim.in_from_left);
			_calendarSwitcher.setOutAnimation(this, R.anim.out_to_right);
			_calendarSwitcher.showPrevious();
			_displayedRow = _calendarLayout.showPreviousWeek();
		}
		else {
			Animation animBounce = AnimationUtils.loadAnimation(this, R.anim.bounce_in_left);
			_calendarLayout.startAnimation(animBounce);
		}
	}

	/**
	 * Called when the calendar data that the view was initialized with has changed.
	 */
	@Override
	public void notifyCalendarGridChange() {
		invalidateTaskListMenuOptions();
	}

	/**
	 * Sends a request to android to invalidate the menu options
	 */
	protected void invalidateTaskListMenuOptions() { invalidateOptionsMenu(); }

	/**
	 * Used in detecting a left-right swipe action onto the calendar day columns
	 */
	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// Only an ACTION_UP that follows a touch on the calendar grid counts as a swipe. Every
		// other event returns false so normal handling goes on.
		boolean handled = true;
		if ((me.getAction() == MotionEvent.ACTION_UP) && (isCalendarScrolling == true)) {

			float currX = me.getX();
			// A rightward drag goes back a week and a leftward drag goes forward. For example,
			// with _lastX 300 and release at 100, the drag is 200; if that exceeds
			// _swipeMinDistance, the next week is shown. A drag shorter than the minimum in either
			// direction changes nothing.
			if ((currX - _calendarLayout._lastX) > _calendarLayout._swipeMinDistance) {
				onPreviousWeek();
			}
			else if ((_calendarLayout._lastX - currX) > _calendarLayout._swipeMinDistance) {
				onNextWeek();
			}
			// Cleared after every release, so a later ACTION_UP not started on the grid is not
			// taken as a swipe.
			isCalendarScrolling = false;
		}
		else
			handled = false;
		return handled;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with removeListener in onStop, so the grid only reports changes while the
		// activity is visible.
		if(_calendarLayout != null)
			_calendarLayout.addListener(this);
		refresh();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(_calendarLayout != null)
			_calendarLayout.removeListener(this);
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any failure while loading the timesheet ends the activity. A notice is sent first, so
		// nothing is left half initialised on screen.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.task_list);
			Intent intent = getIntent();
			initData(intent); // init data from parameters
			initUIComponents();

			// initiate and set SeparatedListAdapter that will contain our data to it in section between date title. 
			_adapter = new SeparatedListAdapter(this, R.layout.list_header);
			_adapter.setHeaderSecondaryViewId(R.id.list_tasks_total_hours);
			setListAdapter(_adapter);
			OpenAirApplication.getInstance().set_currentActivity(this);
		} catch (DataNotAvailableException |
				IllegalArgumentException e) {
			// Missing local data adds a request to sync to the message.
			NotificationCenter.sendMessage(e.getMessage() + " " + getResources().getString(R.string.request_to_sync),
					Connector.oaError,
					false);
			finish();
		} catch (Exception e) {
			NotificationCenter.sendMessage(e.getMessage(),
					Connector.oaError,
					false);
			finish();
		}
	}

	public void initUIComponents() {
		super.initUIComponents();

		ListView listView = getListView();
		listView.setOnItemClickListener(this);

		_swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		if (_swipeLayout != null) {
			_swipeLayout.setOnRefreshListener(this);
		}

		// Set up the refresh timer and show any network errors/information on the status bar.
		setStatusDisplayHandler(new StatusDisplayHandler(this, this, false));

		// listener initialization for the custom widget calendar grid.
		_calendarLayout = (CalendarGridLayout) findViewById(R.id.calendar_grid_layout);
		// Calendar day picks arrive through _calendarChangeListener as a "date" property change.
		_calendarLayout.addPropertyChangeListener(_calendarChangeListener);
		// initialization of the view switcher
		_calendarSwitcher = (ViewSwitcher) findViewById(R.id.calendar_switcher);
		_calendarLayout.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				// Marks the touch as starting on the grid before it is passed to onTouchEvent,
				// which only treats ACTION_UP as a swipe while this flag is set.
				isCalendarScrolling = true;
				return onTouchEvent(event);
			}
		});

		// init calendar grid data with assistance from _formData.getStarts (when looking at a timesheet), if it exists
		if (_formData != null) {
			// _formData is cast to FormDataTimesheet throughout, so this activity requires
			// timesheet form data.
			_displayedRow = CalendarGridLayout.getCurrentWeekBasedOnSelectedDate(_selectedDate, ((FormDataTimesheet)_formData).getStarts());
			_calendarLayout.init(_formData, _displayedRow, _selectedDate); // init calendar data
			// init calendar miniature based on new data

			TextView infoText = (TextView) findViewById(R.id.tasks_timesheet_info);
			if (infoText != null) {

				int userWebId = 0;
				if( _formData != null ) {
					userWebId = ((FormDataTimesheet)_formData).getUserid(); // timesheet user id
				}

				String userName; // user name
				// find user in local database based on timesheet user id
				UserDb user = (UserDb) DbHelper.getInstance().getRecordsWithWebId(UserDb.class, userWebId);
				if (user != null) {
					userName = user.getName(); // user name
				} else {
					userName = "No Name"; // default user name if no such user
				}
				SimpleDateFormat df = (SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);
				String dateFrom = null;
				String dateTo = null;
				if (_formData != null) {

					if (((FormDataTimesheet)_formData).getStarts() != null)
						dateFrom = df.format(((FormDataTimesheet)_formData).getStarts());

					if (_formData != null && ((FormDataTimesheet)_formData).getEnds() != null)
						dateTo = df.format(((FormDataTimesheet)_formData).getEnds());
				}

				StringBuffer info = new StringBuffer();
				info.append(userName);
				if (dateFrom != null || dateTo != null)
					info.append(" | ");
				if (dateFrom != null)
					info.append(dateFrom);
				if (dateFrom != null && dateTo != null)
					info.append(" - ");
				if (dateTo != null)
					info.append(dateTo);
				infoText.setText(info.toString());

			}
			// initialize the text view associated with tasks list
			TextView taskStartText = (TextView) findViewById(R.id.tasks_start_date);
			if (taskStartText != null) {
				SimpleDateFormat df = (SimpleDateFormat) SimpleDateFormat
						.getDateInstance(SimpleDateFormat.MEDIUM);
				if (_formData != null && ((FormDataTimesheet)_formData).getStarts() != null)
					taskStartText.setText(df.format(((FormDataTimesheet)_formData).getStarts()));
				else
					taskStartText.setText("Not Set"); // default string
			}
		}

		// Set listener for whenever we scroll the list the tasks list header will be hidden and the calendar list header will be visible
		final RelativeLayout taskHeader = (RelativeLayout) findViewById(R.id.tasks_header);
		// Read once, before any collapse. Expanding the header always returns it to this height.
		final int initialViewHeight = taskHeader.getLayoutParams().height;
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				try {
					// Only acts when the first visible row changes, so continuous scroll callbacks
					// do not restart the animation.
					if (_lastVisibleListItem != firstVisibleItem) {

						ValueAnimator valueAnimator = ValueAnimator.ofInt(0, initialViewHeight);

						// The header expands when the list is back at the top and collapses once
						// the first row has scrolled away. Rows beyond 1 leave it as it is.
						if (firstVisibleItem == 0 &&  taskHeader.getLayoutParams().height == 0) {
							animateHeader(taskHeader, valueAnimator, false);
						}
						else if (1 == firstVisibleItem && (taskHeader.getLayoutParams().height > 0)) {
							valueAnimator.setIntValues(initialViewHeight, 0);
							animateHeader(taskHeader, valueAnimator, true);
						}

						_lastVisibleListItem = firstVisibleItem;
					}
				} catch ( Exception e ) { e.printStackTrace(); }
			}
		});

		updateTotalHours(); // show total hours of the timesheet

		_allButton = (ToggleButton) findViewById(R.id.all_button);
		_bydayButton = (ToggleButton) findViewById(R.id.byday_button);
		setToggleButtonThemeColor();

		String TimeEntrisTerm = AppSettings.getTerm("Timeentrys").toUpperCase();

		if (_allButton != null) {
			_allButton.setTextOn("ALL " + TimeEntrisTerm);
			_allButton.setTextOff("ALL " + TimeEntrisTerm);
		}
		if (_bydayButton != null) {
			_bydayButton.setTextOn(TimeEntrisTerm + " BY DAY");
			_bydayButton.setTextOff(TimeEntrisTerm + " BY DAY");
		}

		registerTitleButtons();
	}

	private void animateHeader(final RelativeLayout view, ValueAnimator valueAnimator, boolean hide) {

		// Animates the header's layout height from the animator's start value to its end value.
		// The hide flag is not read here.
		boolean aminateIsRunning = valueAnimator.isRunning();

		if ( !aminateIsRunning ) {
			// 300 ms per collapse or expand.
			valueAnimator.setDuration(300);
			valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				public void onAnimationUpdate(ValueAnimator animation) {
					android.view.ViewGroup.LayoutParams params = view.getLayoutParams();
					params.height = (Integer) animation.getAnimatedValue();
					view.setLayoutParams(params);
				}
			});
			valueAnimator.start();
		}
	}

	/**
	 * Click on a listitem will open a new activity for editing a task.
	 * */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		SeparatedListAdapter sla = (SeparatedListAdapter) parent.getAdapter();

		// A null item is ignored, so only task rows open the editor.
		TaskDb taskData = (TaskDb) sla.getVisibleItem(position);

		if (taskData != null) {
			Intent myIntent = new Intent(this, TaskEditActivity.class);
			myIntent.putExtra("taskID", taskData.getId());
			myIntent.putExtra("timesheetID", _formData.getMainRecordId());
			startActivityForResult(myIntent, TASK_EDIT_ACTIVITY);
		}
	}

	public void initData(Intent intent) {

		FormDataTimesheet formdata = null;

		Bundle bundle = intent.getExtras();

		int timesheetID = 0;

		if (bundle != null) {
			// 0 means no timesheet id was passed.
			timesheetID = bundle.getInt("timesheetID", 0);
			formdata = (FormDataTimesheet) bundle.getSerializable("formData");
		}

		// A serialised form passed by the caller takes precedence over loading by id. Without
		// either, _formData stays null.
		if (formdata == null && timesheetID > 0) {
			formdata = FormDataTimesheet.createFormForExistingTimesheet(timesheetID);
		}
		setFormData(formdata);

		if( formdata != null ) {
			setFilterStatus( formdata.getFilterStatus() );
		}
		// Set any date that is passed with the timesheet
		if (_formData != null && _selectedDate == null){
			_selectedDate = ((FormDataTimesheet)_formData).getStarts();
			// For a timesheet marked "S", the selected date becomes day 1 of the month that
			// contains getEnds(), not getStarts(). Both Date year and month are carried over
			// as-is.
			if( ( (FormDataTimesheet)_formData).getStart_end_month_ts().equals("S") ) {
				Date ends = ((FormDataTimesheet)_formData).getEnds();
				_selectedDate = new Date(ends.getYear(),ends.getMonth(),1);
			}
		}

	}

	/**
	 * Updates the total hours text view.
	 */
	private void updateTotalHours() {

		TextView taskTotalText = (TextView) findViewById(R.id.tasks_total_hours);

		if (_formData != null && taskTotalText != null) {
			// Locale.US keeps the decimal point fixed, e.g. a total of 7.5 shows as "7.50 hrs".
			taskTotalText.setText(String.format(Locale.US, "%.2f hrs",
					((FormDataTimesheet)_formData).getTotal()));
		}

	}

	private void setToggleButtonThemeColor() {
		// Each toggle background must be a state list whose child 1 is a LayerDrawable holding the
		// checked layer. Any other shape makes a cast here throw. The checked layer is recoloured
		// to match the current filter status.
		Drawable[] checkBackgrounds = new Drawable[]{ _bydayButton.getBackground(), _allButton.getBackground() };

		for (Drawable drawable : checkBackgrounds) {
			// Get State List Drawable
			DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) drawable.getConstantState();
			Drawable[] children = drawableContainerState.getChildren();

			// Get checked drawable from state list
			GradientDrawable checkItemDrawable = (GradientDrawable) ((LayerDrawable) children[1]).findDrawableByLayerId(R.id.timesheet_list_header_state_checked);
			// Set background color
			checkItemDrawable.setColor(UIDataProvider.getThemeColor(_filterStatus, getApplicationContext()));
		}
	}

	@Override
	protected void registerActionButtons() {
		super.registerActionButtons();
		View layoutView = findViewById(R.id.list_header_tool_submit);
		if (layoutView != null)
			layoutView.setOnClickListener(this);
		layoutView = findViewById(R.id.tasks_subheader_name);
		if (layoutView != null)
			layoutView.setOnClickListener(this);
	}

	public String getListLabel() {
		String selectionLabel = super.getListLabel();
		if( selectionLabel.isEmpty() ) {
			if (_formData != null) {
				selectionLabel = _formData.getDisplayName();
			} else {
				selectionLabel = "No Name"; // default name
			}
		}
		return selectionLabel;
	}

	@Override
	protected void refreshHeaderToolbar() {
		super.refreshHeaderToolbar();
	}

	@Override
	protected boolean isContentSubmitable() {
		return (_formData != null) ? _formData.isContentSubmitable() : false;
	}

	@Override
	protected void addRecord() {
		// Create new intent to attach to activity.
		Intent myIntent = new Intent(this, TaskEditActivity.class);
		// Set parameters data.
		myIntent.putExtra("taskID", 0); // timetId
		myIntent.putExtra("selectedDate",_selectedDate);
		myIntent.putExtra("timesheetID", _formData.getMainRecordId());
		startActivityForResult(myIntent, TASK_ADD_ACTIVITY);
	}

	protected void addRecord(FormDataTask formdata) {
		// Create new intent to attach to activity.
		Intent myIntent = new Intent(this, TaskEditActivity.class);
		// Set parameters data.
		myIntent.putExtra("taskID", 0); // timetId
		myIntent.putExtra("selectedDate",_selectedDate);
		myIntent.putExtra("timesheetID", _formData.getMainRecordId());
		myIntent.putExtra("formData", formdata);
		startActivityForResult(myIntent, TASK_ADD_ACTIVITY);
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.toolbar_fab_plus:
				ArrayList<ListRecord> taskTemplateList = prepareTemplateList();
				// With no templates, the editor opens directly without a picker.
				if (taskTemplateList == null || taskTemplateList.size() < 1) {
					addRecord();
				}
				else {
					displayTemplateList(taskTemplateList);
				}
				break;
			case R.id.tasks_subheader_name:
				editTimesheet();
				break;
			default: super.onClick(v); break;
		}
	}

	private void registerTitleButtons() {
		if (_allButton != null && _bydayButton != null) {
			_allButton.setChecked(_viewType == eView.all);
			_bydayButton.setChecked(_viewType != eView.all);
			_allButton
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView,
													 boolean isChecked) {
							// setChecked on the other button fires its listener. This guard keeps
							// that nested call from acting.
							if (!_redrawingViewType) {
								_redrawingViewType = true;
								// Unchecking the active button is undone, so exactly one view
								// stays selected.
								if (!isChecked && _viewType == eView.all) {
									isChecked = true;
								}
								_allButton.setChecked(isChecked);
								_bydayButton.setChecked(!isChecked);
								_viewType = (isChecked) ? eView.all : eView.byday;
								_redrawingViewType = false;
								refresh();
								invalidateTaskListMenuOptions();
							}
						}
					});
			_bydayButton
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView,
													 boolean isChecked) {
							if (!_redrawingViewType) {
								_redrawingViewType = true;
								if (!isChecked && _viewType == eView.byday) {
									isChecked = true;
								}
								_allButton.setChecked(!isChecked);
								_bydayButton.setChecked(isChecked);
								_redrawingViewType = false;
								_viewType = (!isChecked) ? eView.all : eView.byday;
								refresh();
							}
						}
					});
		}
	}

	/**
	 * Calls system functions that will need to be executed every time the activity is resumed.
	 */
	@Override
	public void refresh() {

		try {
			// When the timesheet cannot be reloaded, the list is left as it was and only the end
			// of sync is signalled.
			_formData.reloadData();
		} catch (DataNotAvailableException e ) {
			NotificationCenter.notifySyncEnded();
			return;
		}

		// Deletion closes the activity before any list is rebuilt. A status change updates the
		// filter and button colour, then the rebuild continues.
		switch (wasStatusChanged()) {
			case OpenAirListActivity.OBJECT_DELETED: // deleted;
				NotificationCenter.notifyStatus(capitalizeFirst(String.format(OpenAirApplication.getInstance().getResources().getString(R.string.is_no_longer_available), AppSettings.getTerm("timesheet"))), Connector.oaInfo);
				finishActivityWithResult(RESULT_OK);
				return;
			case OpenAirListActivity.OBJECT_STATUS_CHANGED: // status changed
				setFilterStatus( _formData.getFilterStatusStr() );
				refreshOnStatusChange();
				setToggleButtonThemeColor();
				break;

		}

		// Old per-day adapters and sections are dropped before the sections are rebuilt below.
		// Otherwise each refresh would add duplicates.
		_edpAr.clear();
		_adapter.refresh();

		refreshTasksLists();

		updateDayTotals();

		updateTotalHours();

		// The by-day view needs the calendar updated to the current selection. The all view hides
		// the grid and switcher.
		if (_viewType == eView.byday) {
			_adapter.setEmptyLabelText("There are no entries on this day.");
			_calendarLayout.updateData(_formData, _selectedDate, _displayedRow);
			_calendarLayout.setVisibility(View.VISIBLE);
			if (_calendarSwitcher != null) _calendarSwitcher.setVisibility(View.VISIBLE);
		} else {
			_adapter.setEmptyLabelText("This " + AppSettings.getTerm("timesheet") + " is empty.");
			_calendarLayout.setVisibility(View.GONE);
			if (_calendarSwitcher != null) _calendarSwitcher.setVisibility(View.GONE);
		}

		// _tasksByDate keeps insertion order, so sections appear in the order tasks come from
		// getTasks().
		for (String dateKey : _tasksByDate.keySet()) {
			EfficientAdapter edp = new EfficientAdapter(this, _tasksByDate.get(dateKey));
			_edpAr.add(edp);
			edp.notifyDataSetChanged(); // notify adaptor of change
			_adapter.addSection(dateKey, _totalsByDate.get(dateKey), edp, 0); // second label is totals by date
		}

		getListView().invalidateViews();
		setListAdapter(_adapter);
		getListView().setVisibility(View.VISIBLE);
		_adapter.notifyDataSetChanged();

		// When the picked day belongs to the other half of a split month, the view switches to the
		// linked timesheet or offers to create it.
		if (_calendarLayout.isSelectedDateOtherMonth())
			showLinkedTimeSheet();

	}

	/**
	 * Check to see if the timesheet is deleted or the filter status has changed
	 * @return 1 for deleted, 2 for filter status changed and 0 for no change.
	 */
	protected int wasStatusChanged() {
		int nResult = OpenAirListActivity.OBJECT_STATUS_NOT_CHANGED;
		boolean isDeleted = _formData.isDeleted();
		final int status = _formData.getFilterStatus();
		// Deletion wins over a status change when both apply.
		if (isDeleted) {// just deleted
			nResult = OpenAirListActivity.OBJECT_DELETED;
		} else if (status != _filterStatus) {
			nResult = OpenAirListActivity.OBJECT_STATUS_CHANGED;
		}

		return nResult;
	}

	private void updateDayTotals() {
		// For each date in the hashmap, parse through values to determine totals for each day and add that to the hashmap.
		double hoursTotal;
		int minutesTotal;
		for (String dateKey : _tasksByDate.keySet()) {
			hoursTotal = 0.0;
			minutesTotal = 0;
			Vector<TaskDb> taskList = _tasksByDate.get(dateKey);
			if (taskList != null) {
				for (TaskDb task : taskList) {
					hoursTotal += task.getHours();
					minutesTotal += task.getMinutes();
				}
				// Keep minutes within limits and adjust hours on overflow. e.g. 60 minutes = 1 hour
				hoursTotal += (minutesTotal / 60);
				minutesTotal %= 60;
				// Hours are formatted with no decimals. For example, 1h 50m plus 0h 25m gives 75
				// minutes, which becomes 2h 15m.
				_totalsByDate.put(dateKey, String.format(Locale.US, "%.0fh %dm", hoursTotal, minutesTotal));
			}
		}
	}

	void refreshTasksLists() { // refresh task orders by Date and Date total
		// hours
		if (_tasksList != null) {
			_tasksList.clear();
		}

		if (_tasksByDate != null)
			_tasksByDate.clear();

		if (_totalsByDate != null)
			_totalsByDate.clear();

		_tasksList = ((FormDataTimesheet)_formData).getTasks(); // set tasks list based on timesheet requested in onCreate
		for (TaskDb t : _tasksList) {
			Date taskDate = t.getDate();
			String sDate = DateTimeHelper.dateToHashKey(taskDate); // date converted to the hash key used for grouping
			// In by-day view, tasks whose date differs from _selectedDate by any amount are
			// skipped. Tasks with no date, or any task when no date is selected, are kept.
			if (_viewType == eView.byday && taskDate != null && _selectedDate != null)
				if (taskDate.compareTo(_selectedDate) != 0) continue; // skip this
			// task
			// on
			// byday
			// view
			// if not
			// current
			// day

			if (_tasksByDate.containsKey(sDate)) {
				// Tasks on the same hash key share one section vector.
				_tasksByDate.get(sDate).add(t); // add to HashMap to sort by dates
			} else {
				Vector<TaskDb> tasksVector = new Vector<TaskDb>();
				tasksVector.add(t);
				_tasksByDate.put(sDate, tasksVector);
			}
		}
	}

	private void editTimesheet() {
		Intent myIntent = new Intent(this, TimesheetEditActivity.class);
		TimesheetDb timesheet = (TimesheetDb) DbHelper
				.getInstance()
				.getRecordWithId(TimesheetDb.class,
						_formData.getMainRecordId());
		// The editor is addressed by the local record id, not the web id.
		myIntent.putExtra("timesheetID", timesheet.getId());
		myIntent.putExtra("editing", true);

		startActivityForResult(myIntent, TIMESHEET_EDIT_ACTIVITY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ((requestCode == OpenAirApplication.REQ_CODE_LOGIN || requestCode == OpenAirApplication.REQ_CODE_SSO_WEBVIEW)
				&& resultCode == RESULT_OK) {
			Bundle operationState = null;
			if (data != null)
				operationState = data.getBundleExtra("operationState");
			if (operationState != null) {
				operationState.getInt("action");
			}
		}

		// Finish if the timesheet no longer exists after it was edited
		if (requestCode == TIMESHEET_EDIT_ACTIVITY) {
			TimesheetDb timesheetData = (TimesheetDb) DbHelper.getInstance()
					.getRecordWithId(TimesheetDb.class,
							_formData.getMainRecordId());
			// A timesheet deleted or gone after editing closes this list instead of refreshing it.
			if ( timesheetData == null || timesheetData.isDeleted() ) {
				finish();
				return;
			}
		}

		// Recalculate the total on the timesheet after a Task is created or edited
		if (requestCode == TASK_ADD_ACTIVITY || requestCode == TASK_EDIT_ACTIVITY) {
			// Uses every task on the timesheet, not only the shown day. Minutes count as fractions
			// of an hour, e.g. 2h 30m adds 2.5.
			List<TaskDb> taskList = ((FormDataTimesheet)_formData).getTasks();
			Double total = 0.0;
			for (TaskDb task : taskList) {
				total += task.getHours() + task.getMinutes() / 60.0;
			}
			((FormDataTimesheet)_formData).setTotal(total);
			refresh();
		}

		// Refresh task list after timesheet properties are modified in edit activity, 
		// in case the timesheet the tasks were attached to was changed and is no longer available for viewing.
		if( requestCode == TIMESHEET_EDIT_ACTIVITY) {
			refresh();
		}
		// refresh after coming from submit, approve, or reject
		if( requestCode == TIMESHEET_SUBMIT_ACTIVITY) {
			refresh();	
			// After submit, approve or reject, a filter status of 16 or 8 closes the list.
			if( (_formData.getFilterStatus() == 16) || 
				(_formData.getFilterStatus() == 8) ) {
				finish();
			}
		}
	}
	
	/**
	 * Called when user click 'Submit' menu item.
	 */
	@Override
	protected boolean onMenuSubmit() {
		Intent intent = new Intent(this, SubmitViewActivity.class);
		if (_formData != null) {
			// This activity stops listening to the form before it is handed to SubmitViewActivity.
			_formData.removeListener(this);
		}
		intent.putExtra("status", _filterStatus);
		intent.putExtra("formData", _formData);
		intent.putExtra("action", OAParser.oaAction.oaSubmit);
		startActivityForResult(intent, TIMESHEET_SUBMIT_ACTIVITY);
		return true;
	}

	/**
	 * Called when user click 'Approve' menu item.
	 */
	@Override
	protected boolean onMenuApprove() {
		Intent intent = new Intent(this, SubmitViewActivity.class);
		if (_formData != null) {
			_formData.removeListener(this);
		}
		// Approve passes status 32, while Submit passes the current filter status.
		intent.putExtra("status", 32);
		intent.putExtra("formData", _formData);
		intent.putExtra("action", OAParser.oaAction.oaApprove);
		startActivityForResult(intent, TIMESHEET_SUBMIT_ACTIVITY);
		return true;
	}

	/**
	 * Called when user click 'Reject' menu item.
	 */
	@Override
	protected boolean onMenuReject() {
		Intent intent = new Intent(this, SubmitViewActivity.class);
		if (_formData != null) {
			_formData.removeListener(this);
		}
		intent.putExtra("status", 32);
		intent.putExtra("formData", _formData);
		intent.putExtra("action", OAParser.oaAction.oaReject);
		startActivityForResult(intent, TIMESHEET_SUBMIT_ACTIVITY);
		return true;
	}


	@Override
	protected boolean onMenuHome() {
		boolean result = true;
		if ( super.onMenuHome()) {
		} else {
			finishActivityWithResult(RESULT_OK);
			result = false;
		}
		return result;
	}

	@Override
	protected boolean isContentEditable() {
		boolean editableContent = false;
		if (_formData != null) {
			editableContent = _formData.isContentEditable();
		}
		return editableContent;
	}

	/**
	 * Sends a request to update the tasks list for this timesheet.
	 */
	private void updateList() {
		Connector.UpdateRequestData data = new Connector.UpdateRequestData( _formData.getMainRecordWebId());
		SyncService.runSyncTask(Connector.UpdateType.UPDATE_LIST_OF_TASKS_FOR_TIMESHEET, data);
	}

	/**
	 * Called when the asynchronous update is complete.
	 */
	@Override
	public void updateEnded(Connector.UpdateType updateType) {
		if (updateType == Connector.UpdateType.UPDATE_LIST_OF_TASKS_FOR_TIMESHEET) {
			// Adapter and refresh spinner are touched on the UI thread, because this callback may
			// come from the sync task.
			runOnUiThread( new Runnable() {
				public void run() {
					// when timesheet page is refreshed (swip refresh list),
					// this notification will refresh the list once the data has been refreshed.
					_adapter.notifyDataSetChanged();
					if (_swipeLayout != null) {
						_swipeLayout.setRefreshing(false);
					}
				}
			});
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void processRecord(Object data) throws OAParserException {
		super.processRecord(data);
		if( _networkUpdateSuccess && data != null) {
			// In oaDelete, data must be a list of EntityTranDb.
			ArrayList<EntityTranDb> dels = (ArrayList<EntityTranDb>) data;
			Connector con = new Connector();
			switch( _networkOperation ) {
			case oaDelete:
				for( EntityTranDb ent : dels) {
					// Each entity is deleted in its own request. A success removes that one record
					// locally, and a failure leaves the rest to be tried. _networkUpdateSuccess
					// ends up holding only the last result.
					ArrayList<EntityTranDb> one_del = new ArrayList<EntityTranDb>();
					one_del.add(ent);
					_networkUpdateSuccess = con.deleteRecords(one_del);
					if( _networkUpdateSuccess) {
						ent.delete();
						((FormDataTimesheet)_formData).processFormDelete();
					}

				}
				// refresh() rebuilds views, so it is posted to the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						refresh();
					}
				});
				break;
			case oaSubmit:
			case oaApprove:
			case oaReject:
			default: // do nothing
				break;
			}
		}
	}

	/**
	 * Update the list when the refresh option is called.
	 */
	@Override
	public void onRefresh() {
		super.onRefresh();
		updateList();
		// The spinner is cleared at once. updateEnded clears it again when the sync finishes.
		if (_swipeLayout != null) {
			_swipeLayout.setRefreshing(false);
		}
	}

	/**
	 * Creates a combined list of templates to be shown in the select task template dialog.
	 * @return List of TaskDb objects with the entries with default per row template preceding entries from saved tasks.
	 */
	public List<TaskDb> createTempleateList() {
		List<TaskDb> templateTask = new ArrayList<TaskDb>();
		// When "ta_no_auto_create" is set, no default-per-row templates are built.
		if (!AppSettings.getBoolFlag("ta_no_auto_create")) {
			templateTask = parseDefaultPerRow();
		}
		// Defaults come first, followed by every task on the timesheet. Even in by-day view this
		// is the full list from getTasks().
		templateTask.addAll(_tasksList);  // default time entry will
		// appear first
		// then list of
		// already used time entry
		return templateTask;
	}


	/**
	 * Go through list of all time entries and add templates for each
	 * distinct Cust/proj/task/timetype/category/jobcode combinations.
	 * @return ArrayList of ListRecord objects holding distinct data pulled from Task templates.
	 */
	public ArrayList<ListRecord> prepareTemplateList() {
		Map<String, TaskDb> _templateMap = new HashMap<String, TaskDb>();
		ArrayList<ListRecord> list = new ArrayList<ListRecord>();
		List<TaskDb> templateTask = createTempleateList();

		for (TaskDb task : templateTask) {

			// Only the first task with a given id is listed, so a default-per-row template hides a
			// saved task with the same fields.
			String templateId = createTemplateId(task);

			// filter only unique ones
			if (!_templateMap.containsKey(templateId)) {
				String fieldDescription = "";

				if (!task.getCustomerProjectName().isEmpty())
					fieldDescription = task.getCustomerProjectName();
				if (!task.getProjectTaskName().isEmpty())
					fieldDescription += System.getProperty("line.separator") + task.getProjectTaskName();
				if (!task.getTimeTypeName().isEmpty())
					fieldDescription += System.getProperty("line.separator")
							+ task.getTimeTypeName();
				if (!task.getCategoryName().isEmpty())
					fieldDescription += System.getProperty("line.separator") + task.getCategoryName();
				if (!task.getPayrolltypeName().isEmpty())
					fieldDescription += System.getProperty("line.separator")
							+ task.getPayrolltypeName();
				if (!task.getJobcodeName().isEmpty())
					fieldDescription += System.getProperty("line.separator") + task.getJobcodeName();

				// The description joins non-empty names, one per line, starting with customer and
				// project.
				list.add(new ListRecord(templateId, fieldDescription));
				_templateMap.put(templateId, task); // unique record
			}
		}

		return list;
	}

	/**
	 * Creates a list of template entries from the timesheet's default per row
	 * field data in OA
	 */
	private List<TaskDb> parseDefaultPerRow() {
		int parentTimesheetId = _formData.getMainRecordWebId();
		TimesheetDb parentTimesheet = (TimesheetDb) DbHelper.getInstance().getRecordsWithWebId(TimesheetDb.class, parentTimesheetId);
		// The timesheet is looked up by web id. Null or empty text gives no templates.
		String defaultPerRow = parentTimesheet.getDefault_per_row();
		// load lines into array list and comma separated values into a 2d array
		List<TaskDb> templateTask = new ArrayList<TaskDb>();

		// Each line holds a field key in its first column followed by one value per template.
		String collectedData[];
		if (defaultPerRow != null && !defaultPerRow.isEmpty()) {
			// Each line is one field. Column 0 is its key and each later column is one template,
			// e.g. "category_id,5,7" gives two templates with categories 5 and 7.
			String[] parts = defaultPerRow.split("\\n");  // split by line
			// determine the amount of records
			// m = lines of entity types
			int matrixAsize =  parts.length;
			int matrixBsize = 0;

			// scan for longest column
			// n = amount of entrys per line to append to matrix
			for (String part : parts) {
				// The -1 limit keeps trailing empty fields, so "pt_id,12," counts as 3 columns,
				// not 2.
				int localMax = (part.split(",", -1)).length;
				if (localMax > matrixBsize)
					matrixBsize = localMax;
			}

			String[][] attributeMatrix = new String[matrixAsize][matrixBsize];

			for (int i = 0; i < matrixAsize; i++) {
				collectedData = parts[i].split(",", -1);
				// Shorter lines are padded with "" so every row has matrixBsize columns. For
				// example, "pt_id,12" beside a 3-column line becomes "pt_id", "12", "".
				if( collectedData.length < matrixBsize ) { // padd less complete rows to make sure all columns are the same
					for( int x = 0; x < matrixBsize; x++ )
						attributeMatrix[i][x] = "";
					for( int x = 0; x < collectedData.length; x++ )
						attributeMatrix[i][x] = collectedData[x];
				}
				else
					attributeMatrix[i] = parts[i].split(",", -1);
			}

			// build one template task from each value column of the matrix
			for (int i = 1; i < matrixBsize; i++) {

				// Column i (from 1) becomes one template. If no TaskDb can be created, the
				// remaining columns are skipped.
				TaskDb task = TaskDb.createInstance();
				if (task != null) {
					for (int x = 0; x < matrixAsize; x++) {
						// Empty cells leave that field at the task's default, and unknown keys are
						// ignored.
						String key = attributeMatrix[x][0];
						String value = attributeMatrix[x][i];
						if (!value.isEmpty()) {
							if (key.compareTo("category_id") == 0) {
								task.setCategoryid(Integer.valueOf(value));

							} else if (key.compareTo("pt_id") == 0) {
								task.setProjecttaskid(Integer.valueOf(value));
							} else if (key.compareTo("timetype") == 0) {
								task.setTimetypeid(Integer.valueOf(value));
							} else if (key.compareTo("cp_id") == 0) {

								// The value holds customer then project, e.g. "3:9" sets customer
								// 3 and project 9. Either side may be empty.
								String[] cp = value.split(":", -1);

								try {
									// customer_project Id
									if(!cp[0].isEmpty())
										task.setCustomerid(Integer.valueOf(cp[0]));

									// project_id
									if(!cp[1].isEmpty())
										task.setProjectid(Integer.valueOf(cp[1]));

								}
								catch (ArrayIndexOutOfBoundsException e) {
									// A value with no ":" still sets the customer and only skips
									// the project.
									Log.d("parseDefaultPerRow", "bad/no value received in customer project field.");
								}
							} else if (key.compareTo("payroll_type_id") == 0) {
								task.setPayroll_typeid(Integer.valueOf(value));
							} else if (key.compareTo("job_code_id") == 0) {
								task.setJob_codeid(Integer.valueOf(value));
							}

						}
					}

					templateTask.add(task);

				} // null check
				else break; // break if task is null
			}
		}

		return templateTask;
	}

	/**
	 * Displays an alert dialog containing a blank template and list of templates for creating new entry off of.
	 * @param taskTemplateList ArrayList<ListRecord> containing the templates to display.
	 */
	protected void displayTemplateList(ArrayList<ListRecord> taskTemplateList) {
		// -1 is passed as the selection, and the extra "Blank" entry opens an empty editor.
		DialogFactory.showFormatedSimpleListRecordDialog(this,
				"Create new " + AppSettings.getTerm("time entry"), taskTemplateList,
				OpenAirListActivity.TEMPLATE, false, -1, null,
				"Blank " + AppSettings.getTerm("time entry"), "New " + AppSettings.getTerm("time entry") + " with no data.");
	}

	/**
	 * Creates the unique ID that will be used to retrieve the associated record once the user has selected a template.
	 * @param task TaskDb object to create value off of.
	 * @return Concatenated string value of segments of the parameter TaskDb
	 */
	public String createTemplateId(TaskDb task) {
		String templateId;

		// verify JobcodeID is valid, reset it otherwise
		JobcodeDb jobcodedb = (JobcodeDb) DbHelper.getInstance().getRecordsWithWebId(JobcodeDb.class,task.getJob_codeid());
		// Side effect: a job code that is missing, inactive or unnamed is reset to 0 on the task
		// itself, so it is built and prefilled as having none.
		if (jobcodedb == null || jobcodedb.getActive().equals("0") || jobcodedb.getName().isEmpty())
			task.setJob_codeid(0);

		// The id is the plain decimal concatenation of customer, project, project task, time type,
		// category and job code. For example, 12, 3, 0, 1, 4 and 0 give "1230140".
		templateId = String.valueOf(task.getCustomerid()) +
				String.valueOf(task.getProjectid()) +
				String.valueOf(task.getProjecttaskid()) +
				String.valueOf(task.getTimetypeid()) +
				String.valueOf(task.getCategoryid() + String.valueOf(task.getJob_codeid()));
		return templateId;
	}

	/**
	 * Finds and incorporates associated Timesheet
	 * starts_end_month_ts is a flag within the time sheet record. The only values are S for starts or E for ends.
	 * This value indicates whether there is a linked time sheet for the other side of the month.
	 * Establishes timeSheet context for the timeEntry being viewed.
	 */
	private void showLinkedTimeSheet(){
		// The linked timesheet covers the other side of a split month and is looked up by web id.
		int linkedTimesheetWebID = ((FormDataTimesheet)_formData).getAssociated_tmid();
		DbHelper db = DbHelper.getInstance();
		TimesheetDb timesheetDb = (TimesheetDb) db.getRecordsWithWebId( TimesheetDb.class, linkedTimesheetWebID);
		if( timesheetDb != null ) {
			Intent data = new Intent();
			data.putExtra("timesheetID",timesheetDb.getId());
			// Reloads form, filter status and UI for the linked timesheet, then refreshes. That
			// refresh can switch again if the date is still outside it.
			initData(data); // reinitialize timesheet
			initUIComponents(); // reinitialize UI (calendar grid and summary data only)
			refreshOnStatusChange(); // repoint page objects to the newly initialized timesheet
			ActionBar ab = getSupportActionBar();
			if (ab != null) ab.setTitle( getListLabel() ); // set timesheet
			// name
			refresh();
		}
		else showCreateNewAssociatedTimesheetDialog(); // else offer create
	}

	private void showCreateNewAssociatedTimesheetDialog(){
		// The question names the previous month for an "S" timesheet and the next month for an "E"
		// one.
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getResources().getString(R.string.create_linked_timesheet_title))
				.setMessage(String.format(
						getResources().getString(R.string.create_linked_timesheet_question),
						((FormDataTimesheet)_formData).getStart_end_month_ts().equals("S") ?
								getResources().getString(R.string.create_linked_timesheet_previous_month) :
								((FormDataTimesheet)_formData).getStart_end_month_ts().equals("E") ?
										getResources().getString(R.string.create_linked_timesheet_next_month) :
										"undefined"
				))
				.setPositiveButton(getResources().getString(R.string.create_linked_timesheet_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						try {
							dialog.dismiss();
							// Create a new timesheet with the dates of the old one
							Intent myIntent = new Intent(getApplicationContext(), TimesheetEditActivity.class);
							myIntent.putExtra("editing", false);
							// The new timesheet is opened with this timesheet's start and end
							// dates.
							myIntent.putExtra("starts",((FormDataTimesheet)_formData).getStarts());
							myIntent.putExtra("ends",((FormDataTimesheet)_formData).getEnds());
							myIntent.putExtra("suppressSaveAfterConfirmDialog", true);
							startActivityForResult(myIntent, 0); // start request
							// timesheet activity
						}
						catch( Exception e ) {
							Log.d("showLinkedTimeSheet", "Creating missing linked timesheet failed");
						}
					}
				})
				.setNegativeButton(getResources().getString(R.string.create_linked_timesheet_no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						try {
							dialog.dismiss();
							// Declining moves the selection to getStartsOverlapping() and
							// re-initialises the grid at the current row.
							_selectedDate = ((FormDataTimesheet)_formData).getStartsOverlapping(); // linked
							// timesheet
							// date range
							// to set dates to
							_calendarLayout.init(_formData, _displayedRow, _selectedDate);
						}
						catch( Exception e ) {
							Log.d("showLinkedTimeSheet", "Cancelling create timesheet failed");
						}
					}
				})
				.show();
	}
	/**
	 * Updates the selected date when a day is picked on the calendar and refreshes the list.
	 */
	PropertyChangeListener _calendarChangeListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			String propertyName = evt.getPropertyName();

			// Only a "date" change from the grid updates the selection and rebuilds the list.
			if ("date".equals(propertyName)) {
				_selectedDate = (Date) evt.getNewValue();
				DateTimeHelper.dateToHashKey(_selectedDate);
				refresh();
			}
		}
	};


	private class EfficientAdapter extends OAListAdapter {

		private LayoutInflater mInflater;
		private List<TaskDb> _data = null; // filtered list of tasks for
		// this customer

		public EfficientAdapter(Context context, Vector<TaskDb> tasks) {
			super(context);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// One adapter per date section. The vector is shared with _tasksByDate, not copied.
			_data = tasks;  // _Data set to the tasks for the unique day in this version of the object.
		}

		public int getDataCount() {
			return (_data == null) ? 0 : _data.size();
		}

		public Object getItem(int position) {
			Object o;
			try {
				// A position outside the section returns null instead of throwing.
				o = _data.get(position);
			} catch (IndexOutOfBoundsException e) {
				o = null;
			}

			return o;
		}

		public long getItemId(int position) {
			return position;
		}

		public int getItemViewType(int position) {
			return OAAdapterFactory.ITEM_LIST_TYPE_TASK;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (getItemViewType(position) == OAAdapterFactory.ITEM_LIST_TYPE_TASK) {
				if (convertView == null) {
					convertView = OAAdapterFactory.getTaskListItemView();
				}
				OpenAirListActivity.ViewHolder holder = (OpenAirListActivity.ViewHolder) convertView.getTag();

				final TaskDb taskData = (TaskDb) getItem(position);

				holder.selected.setVisibility(View.GONE);
				holder.padding.setVisibility(View.VISIBLE);

				if (taskData != null) {
					if( isContentEditable() && _selectModeActive ) {
						holder.selected.setVisibility(View.VISIBLE);
						holder.padding.setVisibility(View.GONE);
						holder.selected.setOnCheckedChangeListener(null);// workaround to avoid updating the list on load
						holder.selected.setChecked(isItemSelected(taskData));
						// The listener is set after setChecked, so restoring the checked state of
						// a recycled row does not change the selection.
						holder.selected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							public void onCheckedChanged(CompoundButton v, boolean checked) {
								updateSelectedItems(taskData, checked);
								refreshToolbarState();
							}
						});
					}

					String projectTaskName = taskData.getProjectTaskName();
					if( projectTaskName != null &&  projectTaskName.length() > 0)
						holder.topText.setText( projectTaskName );
					else holder.topText.setVisibility( View.GONE );

					holder.bottomText.setText( getCustomerProjectText(taskData.getCustomerid(),taskData.getProjectid(), taskData.getProjecttaskid()));

					// Hours are shown without decimals and minutes as a whole number, e.g. 3h 45m.
					holder.valueText.setText(String.format(Locale.US, "%.0fh %dm", taskData.getHours(), taskData.getMinutes()));
				}
			}
			return convertView;
		}
	}

	private enum eView {
		byday, all
	}
}
