/*
 * Shows a title-less dialog with a message and up to two buttons chosen by a bit mask, and reports
 * which button was pressed through an optional callback. The constructor fixes the mask, onCreate
 * inflates the layout and wires or hides each button, and ShowAlert displays the dialog and then
 * fills in the message text at the stored size.
 */
package com.brivania.java.android.ui.settings;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.brivania.java.android.R;

/* 
 * Customized simple alert dialog with optional OK and Cancel buttons
 */
public class AlertDialog extends Dialog 
{
  public interface OnAlertDialogResult
  {
    public void onResult(int result);
  }
  
  private OnAlertDialogResult _alertDialogResult;
  
  /**
   * Result codes passed to the callback; they are separate from the button bits below, so OK
   * reports 0 while its bit is 1.
   */
  public static final int ALERT_RESULT_OK = 0;
  public static final int ALERT_RESULT_CANCELED = 1;
    
  public static final int ALERT_BTN_OK = 1;  
  public static final int ALERT_BTN_CANCEL = 2;
  
  /**
   * Bit mask of ALERT_BTN_ values; the one-argument constructor sets it to 3, meaning both
   * buttons.
   */
  private int _baButtons;
  private float _textSize = 12;
  
  public AlertDialog(Context context, int baButtens) 
  {
    super(context);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    _baButtons = baButtens;
  }
  
  public AlertDialog(Context context) 
  {
    this (context, ALERT_BTN_OK | ALERT_BTN_CANCEL);
  }
   
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_dialog);
        
        Button buttonOK = (Button) findViewById(R.id.alert_dialog_ok);
        if (buttonOK != null)
        {
          buttonOK.setOnClickListener(new View.OnClickListener() 
          {
            public void onClick(View v)
            {
              // The callback runs before dismiss and is skipped when no callback was set.
              if (_alertDialogResult != null)
                _alertDialogResult.onResult(ALERT_RESULT_OK);
              dismiss();
            }
          });
          // A button whose bit is clear is removed from the layout but still carries its listener.
          if ((_baButtons & ALERT_BTN_OK) == 0)
            buttonOK.setVisibility(View.GONE);
        }
        
        Button buttonCancel = (Button) findViewById(R.id.alert_dialog_cancel);
        if (buttonCancel != null)
        {
          buttonCancel.setOnClickListener(new View.OnClickListener() 
          {
            public void onClick(View v)
            {
              if (_alertDialogResult != null)
                _alertDialogResult.onResult(ALERT_RESULT_CANCELED);
              dismiss();
            }
          });
          if ((_baButtons & ALERT_BTN_CANCEL) == 0)
            buttonCancel.setVisibility(View.GONE);
        }
    }
    
  public void ShowAlert (String message)
  {
    // show comes first because onCreate, which inflates the layout, runs on the first show; before
    // it the text view lookup would find nothing.
    show();
    TextView textView = (TextView)findViewById(R.id.text);
    if (textView != null)
    {
      textView.setTextSize(_textSize);
      textView.setText(message);
    }
  }
  
  public void setAlertResult(OnAlertDialogResult alertDialogResult)
  {
    _alertDialogResult = alertDialogResult;
  }
  
  public void setTextSize(float size)
  {
    // Bounds are exclusive: 8 and 64 are ignored and keep the prior size, while 9 or 63.5 are
    // taken.
    if (size > 8 && size < 64)
      _textSize = size;
  }
}
