package com.brivania.java.android.ui.list;

/* 
 * A list record with a string key, which can also be used as a numeric id
*/
public class ListRecord extends BaseListRecord
{
  private static final long serialVersionUID = 1L;
    
  protected String _recordKey;

  public ListRecord() 
  {
     super();
  }

  public ListRecord(String recordKey, String recordValue) 
  {
    super(recordValue);
    setRecordKey(recordKey);
  }
  
  public ListRecord(int recordId, String recordValue) 
  {
    super(recordValue);
    setRecordId(recordId);
  }

  public void setRecordKey(String recordKey)
  {
    _recordKey = recordKey;
  }

  public String getRecordKey()
  {
    return _recordKey;
  }

  public void setRecordId(int recordId)
  {
    // The id is kept only as its decimal text, so 15 becomes "15" and getRecordId returns 15
    // again.
    _recordKey = String.valueOf(recordId);
  }

  // Returns 0 when the key is missing or not numeric
  public int getRecordId()
  {
    int retValue = 0;
    try
    {
      // A null key skips parsing; keys such as "abc" or "2147483648", which overflows int, throw
      // and leave 0.
      if (_recordKey != null)
        retValue = Integer.parseInt(_recordKey);
    }
    catch (java.lang.NumberFormatException e)
    {
      ;
    }

    return retValue;
  }
}
