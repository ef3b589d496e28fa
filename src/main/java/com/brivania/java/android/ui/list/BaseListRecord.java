/*
 * Holds one string value for a list row together with a selection flag, and is Serializable so it
 * can be written with Java serialization; toString returns the value, so widgets that render items
 * by toString show it directly.
 */
package com.brivania.java.android.ui.list;

import java.io.Serializable;

/*
 * A simple String representation of a list record that can be extended
 * for additional values
 */
public class BaseListRecord implements Serializable
{
  private static final long serialVersionUID = 1L;
    
  protected boolean _isSelected;
  protected String _recordValue;

  public BaseListRecord() 
  {
    super();
  }
  
  public BaseListRecord(String recordValue) 
  {
    super();
    _recordValue = recordValue;
  }
  
  public void setRecordValue(String recordValue)
  {
    _recordValue = recordValue;
  }

  public String getRecordValue()
  {
    return _recordValue;
  }
  
  public void setSelected (boolean isSelected)
  {
    _isSelected = isSelected;
  }
  
  public boolean isSelected()
  {
    return _isSelected;
  }
  
  @Override
  public String toString()
  {
    // Returns null when no value was set, as with the no-argument constructor.
    return _recordValue;
  }  
}
