/*
 * Extends the keyed list record with a third, free-form string kept beside the key and value; both
 * constructors pass the key or numeric id and the value up the chain, then store the extra string
 * unchanged.
 */
package com.brivania.java.android.ui.list;

/*
 * A String List Record represents a key, a value and a plain string
 */
public class StringListRecord extends ListRecord
{
  private static final long serialVersionUID = 1L;
    
  /**
   * Stays null unless given by a constructor or the setter.
   */
  protected String _recordString;
  
  public StringListRecord() 
  {
    super();
  }

  public StringListRecord(String recordKey, String recordValue, String recordString) 
  {
    super(recordKey, recordValue);
    _recordString = recordString;
  }
  
  public StringListRecord(int recordId, String recordValue, String recordString)
  {
    super(recordId, recordValue);
    _recordString = recordString;
  }

  public void setRecordString(String recordString)
  {
    _recordString = recordString;
  }

  public String getRecordString()
  {
    return _recordString;
  }
}
