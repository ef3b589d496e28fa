/*
 * Inflates and prepares row views for the app's list adapters through one shared LayoutInflater,
 * held by a static instance that InitFactory creates. InitFactory must have run with a non-null
 * Context first; until then every view getter returns null. The plain list getters inflate a
 * layout, collect its child views into an OpenAirListActivity.ViewHolder and store that holder as
 * the view's tag. Edit rows go through getPreparedAdapterView, which creates or reuses a
 * BaseHolder picked by view type and lets the holder build or refresh the view. The constants form
 * three groups (list, edit, dialog) whose values overlap, so a number only has meaning within its
 * group.
 */
package com.brivania.java.android.ui.adaptor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brivania.java.android.R;
import com.brivania.java.android.form.CustomFieldHelper;
import com.brivania.java.android.form.FormField;
import com.brivania.java.android.form.FormFieldDouble;
import com.brivania.java.android.ui.OpenAirListActivity;
import com.brivania.java.android.ui.adaptor.holder.AutoCompleteEditTextViewHolder;
import com.brivania.java.android.ui.adaptor.holder.BaseHolder;
import com.brivania.java.android.ui.adaptor.holder.ClientProjectTaskViewHolder;
import com.brivania.java.android.ui.adaptor.holder.CurrencyRateViewHolder;
import com.brivania.java.android.ui.adaptor.holder.EditDoubleViewHolder;
import com.brivania.java.android.ui.adaptor.holder.EditTextViewHolder;
import com.brivania.java.android.ui.adaptor.holder.TextTextHorizontalHolder;
import com.brivania.java.android.ui.adaptor.holder.TextTextVerticalHolder;
import com.brivania.java.android.ui.adaptor.holder.ToggleViewHolder;

/**
 * Factory class that can be used to create new adapterview lines.
 */
public class OAAdapterFactory {
	// list types
	public static final int ITEM_TYPE_UNKNOWN = -1,
                            ITEM_TYPE_EMPTY = 0,
	// list_types
		                    ITEM_LIST_TYPE_SECTION_HEADER = 1,
		                    ITEM_LIST_TYPE_TIMESHEET = 2,
		                    ITEM_LIST_TYPE_TASK = 3,
		                    ITEM_LIST_TYPE_ENVELOPE = 4,
		                    ITEM_LIST_TYPE_TICKET = 5,
		                    ITEM_LIST_TYPE_HISTORY = 6,
                        ITEM_LIST_TYPE_COUNT = 7,
 	// list_edit_types
	                    ITEM_LIST_EDIT_TEXT_TEXT_HORIZONTAL = 2,
	                    ITEM_LIST_EDIT_TEXT_EDIT_VIEW = 3,
	                    ITEM_LIST_EDIT_DOUBLE_EDIT_VIEW = 4,
	                    ITEM_LIST_EDIT_TEXT_TEXT_VERTICAL = 5,
	                    ITEM_LIST_EDIT_SUBHEADER = 6,
	                    ITEM_LIST_EDIT_TOGGLE = 7,
	                    ITEM_LIST_EDIT_CLIENT_PROJECT_TASK = 8,
	                    ITEM_LIST_EDIT_CURRENCY_RATE_EDIT_VIEW = 9,
	                    ITEM_LIST_EDIT_AUTOCOMPLETE_TEXT_EDIT_VIEW = 10,
                        ITEM_LIST_EDIT_TYPE_COUNT = 11,
	// list_dialog_types
	                    ITEM_LIST_DIALOG_SELECTION_TEXT = 2,
	                    ITEM_LIST_DIALOG_SELECTION_TEXT_TEXT = 3,
                        ITEM_LIST_DIALOG_TYPE_COUNT = 4;

	/**
	 * Taken once from the Context passed to the first successful InitFactory call; every getter
	 * checks it before inflating.
	 */
	private LayoutInflater _inflater;
	/**
	 * Stays null until InitFactory gets a non-null Context; later calls never replace it, so the
	 * first Context's inflater is kept.
	 */
	private static OAAdapterFactory _instance = null;

	
	/**
	 * Only the first call with a non-null Context creates the instance; repeated calls, such as
	 * the one each OABaseAdapter constructor makes, do nothing.
	 */
	public static void InitFactory(Context context) {
		if (_instance == null && context != null)
			_instance = new OAAdapterFactory(context);
	}

	/**
	 * Constructs a new factory; instances are created only through InitFactory.
	 */
	private OAAdapterFactory(Context context) {
		super();

		_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Builds the single row shown when a list has no data: the message goes into the emptytext
	 * view and its height is set to the parent's measured height, so the message fills the list
	 * area. Returns null before InitFactory has run.
	 */
	public static View getEmptyListItemView(String errmsg, int parentViewHeight) {
		View ll = null;
		if (_instance != null && _instance._inflater != null) {
			ll = _instance._inflater.inflate(R.layout.empty, null);
			TextView tv = (TextView)ll.findViewById(R.id.emptytext);
			tv.setText(errmsg);
			tv.setHeight(parentViewHeight);
			tv.setVisibility(View.VISIBLE);
			ll.setVisibility(View.VISIBLE);
		}
		return ll;
	}
	
	/**
	 * Maps a list type to its row builder; ITEM_LIST_TYPE_SECTION_HEADER, ITEM_LIST_TYPE_HISTORY
	 * and any value not listed fall through and return null.
	 */
	public static View getListViewForItemType(int itemType) {
		View ll = null;
		switch (itemType) {
			case ITEM_LIST_TYPE_TIMESHEET:
				ll = getTimesheetListItemView();
				break;
			case ITEM_LIST_TYPE_TASK:
				ll = getTaskListItemView();
				break;
			case ITEM_LIST_TYPE_ENVELOPE:
				ll = getEnvelopeListItemView();
				break;
			case ITEM_LIST_TYPE_TICKET:
				ll = getTicketListItemView();
				break;
		}
		return ll;
	}
	
	/**
	 * Timesheet and task rows fill the same holder fields from the same view ids and differ only
	 * in the layout inflated.
	 */
	public static View getTimesheetListItemView() {
		View ll = null;
		if (_instance != null && _instance._inflater != null) {
	        ll = _instance._inflater.inflate(R.layout.parent_list_text, null);
	        
	        OpenAirListActivity.ViewHolder vh = new OpenAirListActivity.ViewHolder();
	        vh.topText = (TextView) ll.findViewById(R.id.toptext);
	        vh.bottomText = (TextView) ll.findViewById(R.id.bottomtext);
	        vh.valueText = (TextView) ll.findViewById(R.id.list_timesheets_item_hours);
	        vh.selected = (CheckBox) ll.findViewById(R.id.selected);
	        vh.padding = ll.findViewById(R.id.padding);
	        // Keeping the holder in the tag lets a recycled row be refilled through getTag()
	        // without repeating the findViewById lookups.
	        ll.setTag(vh);
		}
        
		return ll;
	}

	public static View getTaskListItemView() {
		View ll = null;
		if (_instance != null && _instance._inflater != null) {
	        ll = _instance._inflater.inflate(R.layout.child_list_text, null);
	        
	        OpenAirListActivity.ViewHolder vh = new OpenAirListActivity.ViewHolder();
	        vh.topText = (TextView) ll.findViewById(R.id.toptext);
	        vh.bottomText = (TextView) ll.findViewById(R.id.bottomtext);
	        vh.valueText = (TextView) ll.findViewById(R.id.list_timesheets_item_hours);
	        vh.selected = (CheckBox) ll.findViewById(R.id.selected);
	        vh.padding = ll.findViewById(R.id.padding);
	        ll.setTag(vh);
		}
        
		return ll;
	}
	
	/**
	 * Envelope rows fill the same holder fields as timesheet rows, but from the expense_list view
	 * ids of their own layout.
	 */
	public static View getEnvelopeListItemView() {
		View ll = null;
		if (_instance != null && _instance._inflater != null) {
	        ll = _instance._inflater.inflate(R.layout.parent_list_te_text, null);
	        
	        OpenAirListActivity.ViewHolder vh = new OpenAirListActivity.ViewHolder();
	        vh.topText = (TextView) ll.findViewById(R.id.expense_list_head);
	        vh.bottomText = (TextView) ll.findViewById(R.id.expense_list_details);
	        vh.valueText = (TextView) ll.findViewById(R.id.expense_list_total);
	        vh.selected = (CheckBox) ll.findViewById(R.id.selected);
	        vh.padding = ll.findViewById(R.id.expense_list_padding);
	        ll.setTag(vh);
		}
        
		return ll;
	}
	
	public static View getTicketListItemView() {
		View ll = null;
		if (_instance != null && _instance._inflater != null) {
	        ll = _instance._inflater.inflate(R.layout.child_list_te_text, null);
	        
	        OpenAirListActivity.ViewHolder vh = new OpenAirListActivity.ViewHolder();
	        // Ticket rows are the only ones here that also fill attachmentNumber, and their value
	        // text comes from the valuetext id.
	        vh.attachmentNumber = (TextView) ll.findViewById(R.id.envAttachment);
	        vh.topText = (TextView) ll.findViewById(R.id.toptext);
	        vh.bottomText = (TextView) ll.findViewById(R.id.bottomtext);
	        vh.valueText = (TextView) ll.findViewById(R.id.valuetext);
	        vh.selected = (CheckBox) ll.findViewById(R.id.selected);
	        vh.padding = ll.findViewById(R.id.padding);
	        ll.setTag(vh);
		}
		return ll;
	}

	/**
	 * History rows fill only the three text fields; selected and padding are not assigned here, so
	 * code using this holder must not rely on them.
	 */
	public static View getHistoryNotesListItemView() {
		View ll = null;
		if (_instance != null && _instance._inflater != null) {
	        ll = _instance._inflater.inflate(R.layout.history_notes_list_item, null);

	        OpenAirListActivity.ViewHolder vh = new OpenAirListActivity.ViewHolder();
	        vh.topText = (TextView) ll.findViewById(R.id.history_status_and_date);
	        vh.bottomText = (TextView) ll.findViewById(R.id.history_action);
	        vh.valueText = (TextView) ll.findViewById(R.id.history_notes);
	        ll.setTag(vh);
		}
		
		return ll;
	}

	/**
	 * With no view to recycle, a new holder is created for viewType; otherwise the recycled view's
	 * tag must be a BaseHolder and is rebound to formField. The holder then builds or refreshes
	 * the view. viewType must be a type createHolderForFieldByType can build, and a recycled view
	 * must come from the same type, which ListView ensures when getItemViewType stays consistent.
	 */
	public static View getPreparedAdapterView(View convertView, FormField formField, int viewType, LayoutInflater factoryInflater, CustomFieldHelper customFieldHelper) {
		BaseHolder holder;
		
		if (convertView == null) { // create a new view
			holder = createHolderForFieldByType(formField, viewType);
		} else { // update the view with the formField's data
			holder = (BaseHolder) convertView.getTag();
			holder.setFormField(formField);
		}
		
		convertView = holder.getPreparedAdapterView(convertView, factoryInflater, customFieldHelper);
		
		return convertView;
	}


	
	/**
	 * Picks the holder class for an edit view type. The double and currency-rate types need a
	 * FormFieldDouble and give null otherwise; ITEM_LIST_EDIT_SUBHEADER and any value not listed
	 * also give null.
	 */
	static public BaseHolder createHolderForFieldByType(FormField formField, int viewType) {
		BaseHolder holder = null;

		switch (viewType) {
		case ITEM_LIST_EDIT_TOGGLE:
			holder = new ToggleViewHolder(formField);
			break;
		case ITEM_LIST_EDIT_DOUBLE_EDIT_VIEW:
			if (formField instanceof FormFieldDouble) 
				holder = new EditDoubleViewHolder((FormFieldDouble) formField);
			break;
		case ITEM_LIST_EDIT_CURRENCY_RATE_EDIT_VIEW:
			if (formField instanceof FormFieldDouble) 
				holder = new CurrencyRateViewHolder((FormFieldDouble) formField);
			break;
		case ITEM_LIST_EDIT_AUTOCOMPLETE_TEXT_EDIT_VIEW:
			holder = new AutoCompleteEditTextViewHolder(formField);
			break;
		case ITEM_LIST_EDIT_CLIENT_PROJECT_TASK:
			holder = new ClientProjectTaskViewHolder(formField, true, true);
			break;
		case ITEM_LIST_EDIT_TEXT_EDIT_VIEW:
			holder = new EditTextViewHolder(formField);
			break;
		case ITEM_LIST_EDIT_TEXT_TEXT_VERTICAL:
			holder = new TextTextVerticalHolder(formField);
			break;
		case ITEM_LIST_EDIT_TEXT_TEXT_HORIZONTAL:
			holder = new TextTextHorizontalHolder(formField);
			break;
		default:
			holder = null;
			break;
		}

		// setFormField is the same call getPreparedAdapterView makes on reuse, so new and recycled
		// holders are bound to their field the same way.
		if (holder != null)
			holder.setFormField(formField);

		return holder;
	}
}
