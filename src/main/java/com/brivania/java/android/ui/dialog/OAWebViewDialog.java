/*
 * Shows an HTML fragment in a WebView inside a dialog and hides the accept button. The constructor
 * sets the dialog type and title, then wraps the message in an html document with a fixed
 * stylesheet for tables: full width, left-aligned small padded cells, white header cells with
 * black text, and shaded even rows. initUIComponents loads that stored document once the layout
 * has been inflated. Accepting reports RESULT_OK with no result object to the listener and closes
 * the dialog.
 */
package com.brivania.java.android.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.brivania.java.android.OpenAirApplication;
import com.brivania.java.android.R;

public class OAWebViewDialog extends CustomDialog {


    protected WebView _webView;

    protected String _message;

    public OAWebViewDialog(Context context, CustomDialog.CustomDialogInterface dialogListener, int type, String message, String title) {
        super(context, dialogListener);
        setDialogType(type);
        setTitle(title);
        setViewContent(message);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

         setContentView(R.layout.web_view_dialog);

        initUIComponents();
    }

    @Override
    protected void initUIComponents() {
        super.initUIComponents();

        _webView = (WebView) findViewById(R.id.dialog_view);

        if(_webView != null) {
            // The document is built in the constructor, so a later setViewContent call changes
            // only the field and not a page that is already loaded.
            _webView.loadData(_message, "", null);
        }
        View dialogFooter = findViewById(R.id.dialog_footer);
        if (dialogFooter != null) {
            // The lookup is scoped to the footer view and skipped when either view is absent.
            View okButtonLayout = dialogFooter.findViewById(R.id.acceptButton);
            if (okButtonLayout != null) {
                okButtonLayout.setVisibility(View.GONE);
            }
        }
    }

    public void setViewContent(String message) {
        // The message is inserted unescaped, so any markup in it is rendered as HTML.
        _message = "<html>"+createHtmlStyle()+"<body>"+message+"</body></html>";
    }

    public String createHtmlStyle() {
        OpenAirApplication application = OpenAirApplication.getInstance();
        int intBackGroundColor = application.getResources().getColor(R.color.colorAccent);
        String.format("#%06X", 0xFFFFFF & intBackGroundColor);
        // Background for even table rows.
        String strApplicationColorChild = "#f2f2f2";

        final String strStyle = "<head>\n"
                + "<style>\n"
                + "table {\n"
                + "width: 100%;   \n"
                + "}\n"
                + "\n"
                + "th, td {\n"
                + "text-align: left;\n"
                + "padding: 0.475em;\n"
                + "font-size: 0.75em;"
                + "}\n"
                + "\n"
                + "tr:nth-child(even){background-color: "+strApplicationColorChild+"}\n"
                                + "\n"
                + "th {\n"
                + "background-color: white;\n"
                + "color: black;\n"
                + "}\n"
                + "</style>\n"
                + "</head>";
        return strStyle;
    }

    @Override
    protected void onAccept() {
        _dialogListener.onDialogResult(Activity.RESULT_OK, _type, null);
        this.dismiss();
    }
}
