/*
 * Ties one form field to one list row view. The constructor records the field and the layout
 * resource. getPreparedAdapterView then reuses or inflates the row, tags it with this holder,
 * calls bindViews to look up widgets, and calls initView to fill them, in that order. Subclasses
 * extend both steps, and detachViews drops the widget references. The typed updateHolder overloads
 * all throw unless a subclass overrides the one it accepts, so callers must use the overload that
 * matches the holder.
 */
package com.brivania.java.android.ui.adaptor.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.brivania.java.android.R;
import com.brivania.java.android.form.CustomFieldHelper;
import com.brivania.java.android.form.FormField;

import java.io.Serializable;
import java.util.Date;

public abstract class BaseHolder implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * -1 means no layout yet; subclasses may replace the value with setLayoutId before the row is
     * inflated.
     */
    public int _layoutId = -1;
    protected FormField _formField;
    protected View _parentView;

    protected ImageView _disclosure;

    public BaseHolder(FormField formField, int layout) {
        
        // A null field leaves _formField null; the null checks in setFieldID, getFieldID and
        // initView cover that case.
        if (formField != null) {
            this.setFormField(formField);
        }
        
        this._layoutId = layout;
    }
    
    public void updateHolder(String textValue) {
        throw new IllegalArgumentException("The holder doesn't support update from a String value.");
    }
    public void updateHolder(int intValue) {
        throw new IllegalArgumentException("The holder doesn't support update from an Integer value.");
    }
    public void updateHolder(Date dateValue) {
        throw new IllegalArgumentException("The holder doesn't support update from a Date value.");
    }


    public abstract void updateView();
    
    public void setFieldID(int fieldID) {
        if(this._formField != null) {
            this._formField.setFieldID(fieldID);
        }       
    }
    /**
     * Returns 0 when no field is bound, so 0 also stands for "no field".
     */
    public int getFieldID() {
        if (this._formField != null) {
            return this._formField.getFieldID();
        }
        
        return 0;
    }
    
    public abstract String getValueText();
    
    /**
     * Inflates the view if needed, binds it to this holder and initializes it.
     * @param convertView  the view to reuse, may be null
     * @param inflater  the inflater used when there is no view to reuse
     * @param customFieldHelper  not used by the base holder
     * @return the prepared view
     */
    public View getPreparedAdapterView(View convertView, LayoutInflater inflater,  CustomFieldHelper customFieldHelper) {
        // A recycled row is reused as is; only a null convertView is inflated, with no parent.
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(this._layoutId, null);

        }
        
        // Tagging lets whoever holds the view reach this holder through getTag. initView must
        // follow bindViews because it reads the widgets that bindViews found.
        if (view != null) {
            view.setTag(this);
            this.bindViews(view);
            this.initView();
        }

        return view;
    }
    
    
    public void bindViews(View view) {
        this._parentView = view;
        // The disclosure image is optional in a layout; when it is absent, findViewById yields
        // null, which initView checks.
        this._disclosure = (ImageView)view.findViewById(R.id.disclosure);
    }
    
    
    public void detachViews() {
        this._parentView = null;
        this._disclosure = null;
    }
    

    public void initView() {

        if (this._formField != null) {

            if (this._disclosure != null) {
                // INVISIBLE hides the image for a read-only field but keeps its space, so rows
                // stay aligned; the row itself is disabled as well.
                if (!this._formField.isEditable()) {
                    this._disclosure.setVisibility(View.INVISIBLE);

                } else {
                    this._disclosure.setVisibility(View.VISIBLE);
                }

            }

            if (this._parentView != null) {
                this._parentView.setEnabled(this._formField.isEditable());

            }

        }
    }

    public void setLayoutId(int layoutId) {
        this._layoutId = layoutId;
    }
    
    public int getLayoutId() {
        return this._layoutId;
    }
    
    public void setFormField(FormField formField) {
        this._formField = formField;
    }
    
    public FormField getFormField() {
        return this._formField;
    }
}
