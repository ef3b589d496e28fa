/*
 * Keeps a record id for a row. updateHolder(int) sets the id and updateHolder(String) throws. Ids
 * of zero or below count as empty, and clearHolder produces that state by storing 0.
 */
package com.brivania.java.android.ui.adaptor.holder;

import com.brivania.java.android.form.FormField;

public class RecordBaseHolder extends TextTextHorizontalHolder {

    private static final long serialVersionUID = 1L;
    
    //////////////////////////////////////////////////////////
    //  FIELDS
    //////////////////////////////////////////////////////////
    
    private int _recordId;  ///< record item to display detail of this item
    
    //////////////////////////////////////////////////////////
    //   METHODS
    //////////////////////////////////////////////////////////
    
    public RecordBaseHolder(FormField formField, int recordId) {
        super(formField);
        
        this.setRecordId(recordId);
    }
    
   
    public void setRecordId(int recordId) {
        this._recordId = recordId;
    }
    
    public int getRecordId() {
        return this._recordId;
    }
    
    /**
     * For example, both 0 and -1 count as empty, while 1 does not.
     */
    public boolean isHolderEmpty() {
        return this._recordId <= 0;
    }
    
    public void clearHolder() {
        this._recordId = 0;
    }
    
    @Override
    public void updateHolder(int intValue) {
        this.setRecordId(intValue);
    }
    
    @Override
    public void updateHolder(String textValue) {
        throw new IllegalArgumentException("The holder doesn't support update from a String value.");
    }
}
