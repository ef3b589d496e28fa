/*
 * Adapter for one section of an edit form whose rows are the form's fields. Subclasses fill
 * _fieldIDs (ordered field ids) and _fieldViewTypeMap (field id to edit view type) in
 * PopulateFieldViews, which the constructor calls after the form data, helper and inflater are
 * set. Only fields that exist in the FormData and are visible become rows, so a row position is a
 * visible index that is mapped back to a field id by scanning _fieldIDs. Views come from
 * OAAdapterFactory by the mapped type, and a row is enabled when its field is editable.
 */
package com.brivania.java.android.ui.adaptor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivania.java.android.db.EntityDb;
import com.brivania.java.android.form.CustomFieldHelper;
import com.brivania.java.android.form.FormData;
import com.brivania.java.android.form.FormField;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public abstract class OAListEditAdapter extends OABaseAdapter {

	/**
	 * Keyed by field id; an id missing here makes getItemViewType report ITEM_TYPE_UNKNOWN and
	 * getView return the recycled view unchanged.
	 */
	protected HashMap<Integer, Integer> _fieldViewTypeMap;
	/**
	 * Section field order, which can include hidden fields and ids not present in the form; every
	 * visible position is derived by walking it.
	 */
	protected Vector<Integer> _fieldIDs;
	protected LayoutInflater _inflater;
	protected FormData _formData;
	protected int _section = 0; //index of the section this adpater represents
	protected CustomFieldHelper _customFieldHelper = null;
	
	public OAListEditAdapter(Context context, int section, EntityDb data, FormData formData, CustomFieldHelper customFieldHelper) {
		this(context, section, data, formData, false, customFieldHelper);
	}

	private OAListEditAdapter(Context context) {
		super(context);
	}
	
	public OAListEditAdapter(Context context, int section, EntityDb data, FormData formData, boolean readOnly, CustomFieldHelper customFieldHelper) {
		
		super(context);
		
		_section = section;
		_formData = formData;
		_customFieldHelper = customFieldHelper;
		_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
		// Runs inside this constructor, so fields a subclass initializes in its own declarations
		// or constructor are not yet set when PopulateFieldViews runs.
		PopulateFieldViews();
	}
	
	protected abstract void PopulateFieldViews();
	
	public String getFormName() {
		return _formData != null ? _formData.getFormName() : "";
	}

	/**
	 * Counts every id, hidden or missing fields included, unlike getCount.
	 */
	public int getTotalCount() {
		return _fieldIDs != null ? _fieldIDs.size() : 0;
	}

	/**
	 * Counts only ids whose field exists and is visible; for ids [3, 5, 7] with field 5 hidden
	 * this gives 2. Gives 0 without form data or ids.
	 */
	@Override
	public int getCount() {
		int count = 0;
		if(_formData != null) {
			if(_fieldIDs != null) {
				Iterator<Integer> iter = _fieldIDs.iterator();
				FormField formField;
				int fieldID;
				while(iter.hasNext()) {
					fieldID = iter.next().intValue();
					formField = _formData.getField(fieldID);
					if(formField != null) {
						if(formField.isVisible())
							count++;
					}
					
				}//while fieldID.hasNext
			}//if fieldIDs != null
		}//if formData != null
		return count;
	}
	
	/**
	 * Keeps the field with the lowest visible position, the earlier one on ties; an empty vector
	 * gives null. A field not in _fieldIDs has position -1, so it beats any field checked before
	 * it and is replaced by the next one checked.
	 */
	public FormField getTopFieldFrom(Vector<FormField> formFields) {
		FormField fieldResult = null;
		int nPositionOfFieldTemp = 0;
		int nRetPositionOfField = -1;
				
		for(FormField formField : formFields) {
			nPositionOfFieldTemp = getVisiblePositionForFormField(formField);
			
			if(nRetPositionOfField<0 || nPositionOfFieldTemp < nRetPositionOfField) {
				nRetPositionOfField = nPositionOfFieldTemp;
				fieldResult = formField;
			}
				
		}
		
		return fieldResult;
	}
	
	/**
	 * Same comparison as getTopFieldFrom but returns the position itself, -1 for an empty vector.
	 */
	public int getPositionOfFirstField(Vector<FormField> formFields) {
		int nRetPosition = -1;
		int nPositionTemp = 0;
		for(FormField formFieldIter : formFields) {
			nPositionTemp = getVisiblePositionForFormField(formFieldIter);
			if(nRetPosition < 0 || nPositionTemp < nRetPosition)
				nRetPosition = nPositionTemp;
		}// for(FormField formFieldIter..
		return nRetPosition;
	}


	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Indexes _fieldIDs directly, so hidden fields count toward position here, unlike
	 * getVisibleItem; an out-of-range position gives null.
	 */
	@Override
	public Object getItem(int position) {
		FormField field = null;
		try {
			int fieldID = _fieldIDs.get(position).intValue();
			if (_formData != null)
				field = _formData.getField(fieldID);
		} catch (IndexOutOfBoundsException e) {
			//Do nothing
		}
		return field;
	}

	
	public Object getVisibleItem(int position){
		FormField formField = null;
		if(_formData != null) {
			formField = getFormFieldOnPosition(position);
		}
		return formField;
	}
	
	@Override
	public int getViewTypeCount() {
		return OAAdapterFactory.ITEM_LIST_EDIT_TYPE_COUNT;
	}

	/**
	 * Any failure, such as an id missing from _fieldViewTypeMap, leaves -1, which Android treats
	 * as a type that is never recycled. Mapped types must stay below ITEM_LIST_EDIT_TYPE_COUNT.
	 */
	@Override
	public int getItemViewType(int position) {
		int viewType = OAAdapterFactory.ITEM_TYPE_UNKNOWN;

		if (_formData != null) {
			try {
				FormField field = getFormFieldOnPosition(position);
				if(field != null) {
					viewType = _fieldViewTypeMap.get(field.getFieldID()).intValue();
				}
			} catch (Exception e1) {
				// unknown field or view type: keep ITEM_TYPE_UNKNOWN
			}

		}
		
		return viewType;
	}

	/**
	 * Walks _fieldIDs, counting only existing visible fields from -1. For ids [3, 5, 7] with 5
	 * hidden, position 0 gives field 3, position 1 gives field 7 and position 2 gives null. Needs
	 * _fieldIDs and _formData set and scans linearly on every call.
	 */
	public FormField getFormFieldOnPosition(int position) {
		FormField formField = null;
		FormField formFieldIter;
		Iterator<Integer> iter=null;
		int fieldIDIter = -1;
		int posInLoop = -1;
		iter = _fieldIDs.iterator();
		while(iter.hasNext()) {
			fieldIDIter = iter.next().intValue();
			formFieldIter = _formData.getField(fieldIDIter);
			if(formFieldIter!=null && formFieldIter.isVisible()) {
				posInLoop++;
				if(position == posInLoop) {
					formField = formFieldIter;
					break;
				}
					
			}
			
		}
		return formField;
	}
	
	/**
	 * Counts the visible fields before the given id, so a hidden field gets the index it would
	 * occupy. For ids [3, 5, 7] with 5 hidden, both field 5 and field 7 give 1; an id not in
	 * _fieldIDs gives -1.
	 */
	public int getVisiblePositionForFormField(FormField formField) {
		int nRetPosition = -1;
		int posInLoop = 0;
		for(int fieldID : _fieldIDs) {
			FormField field = _formData.getField(fieldID);
			if(fieldID == formField.getFieldID()) {
				nRetPosition = posInLoop;
				break;
			}
			if(field!=null && field.isVisible()) {
				posInLoop++;
			}
		}
		return nRetPosition;
	}

	/**
	 * Any exception, including a view type the factory cannot build a holder for, returns the
	 * recycled view unchanged, which may be null.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FormField field = null;
		if (_formData != null) {
			try {
				field = getFormFieldOnPosition(position);
				if(field != null) {
					int viewType = _fieldViewTypeMap.get(field.getFieldID()).intValue();
					convertView = OAAdapterFactory.getPreparedAdapterView(convertView, field, viewType, _inflater, _customFieldHelper);
				}
			} catch (Exception e) { // when the field doesnt exist (sec. id not matches to the entity table) we dont want  showing any view --> do nothing
			}

		}
		return convertView;
	}

	public boolean areAllItemsEnabled() { //makes the ListView ask isEnabled() for each position
		return false;
	}

	/**
	 * Positions past the visible fields count as enabled; a field row is enabled only if its field
	 * is editable.
	 */
	public boolean isEnabled(int position) {
		FormField field = getFormFieldOnPosition(position);
		return field == null ? true : field.isEditable();
	}
}
