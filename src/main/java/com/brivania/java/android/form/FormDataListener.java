/*
 * Callbacks for observers of a FormData: onFormAction reports an action on a field ID, each
 * onFormDataValueSet overload reports a typed value set on a field (the Time variant carries its
 * sign separately), and onFormDataChanged reports a whole-form change.
 */
package com.brivania.java.android.form;

import java.sql.Time;
import java.util.Date;

public interface FormDataListener {

	public abstract void onFormAction( int fieldID );

	public abstract void onFormDataValueSet( FormData formData, int fieldID, int intValue );
	
	public abstract void onFormDataValueSet( FormData formData, int fieldID, String textValue );
	
	public abstract void onFormDataValueSet( FormData formData, int fieldID, double doubleValue );
	
	public abstract void onFormDataValueSet( FormData formData, int fieldID, boolean boolValue );
	
	public abstract void onFormDataValueSet( FormData formData, int fieldID, Date dateValue );
	
	public abstract void onFormDataValueSet( FormData formData, int fieldID, Time timeValue, boolean negative);
	
	public abstract void onFormDataChanged( FormData formData );

}
