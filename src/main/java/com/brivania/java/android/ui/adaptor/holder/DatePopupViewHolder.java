/*
 * Holds a Date for a row and shows it in the medium date style of the default locale. New values
 * arrive through updateHolder(Date), while updateHolder(String) throws.
 */
package com.brivania.java.android.ui.adaptor.holder;

import com.brivania.java.android.form.FormField;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DatePopupViewHolder extends TextTextHorizontalHolder {

    private static final long serialVersionUID = 1L;
    
    //////////////////////////////////////////////////////////
    //  FIELDS
    //////////////////////////////////////////////////////////
    
    private Date _date;  ///< date to display on the view
    
    //////////////////////////////////////////////////////////
    //   METHODS
    //////////////////////////////////////////////////////////
    
    public DatePopupViewHolder(FormField formField, Date date) {
        super(formField);
        
        this.setDate(date);
    }
    
    public String getValueText() {
        
        String retVal = "";
        
        Date date = this.getDate();
        if (date != null) {
            // A null date skips formatting and returns an empty string. Otherwise the text depends
            // on the device locale.
            DateFormat df = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
            retVal = df.format(date);
        }
        
        return retVal;
    }
   

    public void setDate(Date date) {
        this._date = date;
    }
    
    public Date getDate() {
        return this._date;
    }
    
    /**
     * Both a null date and the epoch time 0 count as empty.
     */
    public boolean isHolderEmpty() {
        return this._date == null || this._date.getTime() == 0;
    }
    
    @Override
    public void updateHolder(Date dateValue) {
        this.setDate(dateValue);
    }
    
    /**
     * Rejects text updates even if an inherited class accepts them; only Date updates are
     * supported.
     */
    @Override
    public void updateHolder(String textValue) {
        throw new IllegalArgumentException("The holder doesn't support update from a String value.");
    }
}
