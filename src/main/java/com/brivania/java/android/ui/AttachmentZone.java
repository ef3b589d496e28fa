/*
 * Binds a form's attachment counter field to the attachments zone view. It shows or hides the
 * disclosure arrow, sets the zone's title and counter text, and makes the zone clickable only when
 * attachments can be added or viewed. Clicks are passed on to each registered listener. The
 * constructor and refreshAttachmentZone run the visibility update before registering the click
 * handler, so a handler cleared by the visibility rules is set again when the registration rules
 * allow it.
 */
package com.brivania.java.android.ui;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivania.java.android.R;
import com.brivania.java.android.form.FormData;
import com.brivania.java.android.form.FormField;

import java.util.Vector;

public class AttachmentZone implements View.OnClickListener {
    protected FormData _formData;
    protected View _attachmentZoneView;

    /**
     * A Vector accepts duplicates, so a listener added twice is notified twice per click;
     * listeners are notified in the order they were added.
     */
    protected Vector<AttachmentZoneListener> _zoneListeners = new Vector<AttachmentZoneListener>();

    public interface AttachmentZoneListener {
        void onAttachmentZoneClicked();
    }

    public AttachmentZone(Activity activity, FormData formData) {
        // Every update method checks this for null except updateAttachmentCounter and both
        // setAttachmentZoneTitle overloads, which need the layout to contain the view.
        _attachmentZoneView = activity.findViewById(R.id.attachments_zone);
        setFormData(formData);
        updateAttachmentDisclosureVisibility();
        registerAttachmentHandler();
        setAttachmentZoneTitle();
    }

    public void refreshAttachmentZone() {
        updateAttachmentDisclosureVisibility();
        registerAttachmentHandler();
        setAttachmentZoneTitle();
        updateAttachmentCounter();
    }

    public void setFormData(FormData formData) {
        _formData = formData;
    }

    public void addAttachmentZoneListener(AttachmentZoneListener listener) {
        _zoneListeners.add(listener);
    }

    public void removeAttachmentZoneListener(AttachmentZoneListener listener) {
        _zoneListeners.remove(listener);
    }

    public void removeAllAttachmentZoneListeners() {
        _zoneListeners.removeAllElements();
    }

    protected void registerAttachmentHandler() {
        if (_attachmentZoneView != null && _formData != null) {
            int numberOfAttachments = _formData.getIntValue(FormData.ATTACHMENT_COUNTER_FIELD);
            FormField attachments = _formData.getField(FormData.ATTACHMENT_COUNTER_FIELD);
            // Clickable when the counter field is editable, or when the form is read-only and has
            // at least one attachment to view; for example, a read-only form with 0 attachments
            // gets no listener here. This method only sets the listener and never clears it.
            if (attachments.isEditable() || (!_formData.isContentEditable() && numberOfAttachments > 0)) {
                _attachmentZoneView.setOnClickListener(this);
            }
        }
    }

    public void updateAttachmentDisclosureVisibility() {
        if (_attachmentZoneView != null && _formData != null) {
            ImageView disclosure = (ImageView) _attachmentZoneView.findViewById(R.id.disclosure);
            int numberOfAttachments = _formData.getIntValue(FormData.ATTACHMENT_COUNTER_FIELD);
            if (disclosure != null) {
                // Shown by default, then hidden by either rule below.
                disclosure.setVisibility(View.VISIBLE);
            }
            FormField attachments = _formData.getField(FormData.ATTACHMENT_COUNTER_FIELD);

            // A new record whose attachment field cannot be edited has nothing to open, so the
            // arrow is hidden and clicks are detached.
            if (attachments != null && _formData.isAddingNew() && !attachments.isEditable() && disclosure != null) {
                disclosure.setVisibility(View.GONE);
                _attachmentZoneView.setOnClickListener(null);
            }

            // Disabling the disclosure when it is not editable and no files are attached to the record
            if (!_formData.isContentEditable() && numberOfAttachments == 0 && disclosure != null) {
                disclosure.setVisibility(View.GONE);
                _attachmentZoneView.setOnClickListener(null);
            }
        }
    }

    public void updateAttachmentCounter() {
        TextView view = (TextView) _attachmentZoneView.findViewById(R.id.textTotalAttachments);
        if (view != null && _formData != null)
            view.setText(_formData.getTextValue(FormData.ATTACHMENT_COUNTER_FIELD));
    }

    public void setAttachmentZoneTitle(String newTitle) {
        TextView view = (TextView) _attachmentZoneView.findViewById(R.id.attachmentCounterLabel);
        if (view != null) {
            view.setText(newTitle);
        }
    }

    /**
     * Falls back to an empty title when no form data is set.
     */
    public void setAttachmentZoneTitle() {
        String title = "";
        if (_formData != null) {
            title = _formData.getField(FormData.ATTACHMENT_COUNTER_FIELD).getDisplayName();
        }
        TextView view = (TextView) _attachmentZoneView.findViewById(R.id.attachmentCounterLabel);
        if (view != null) {
            view.setText(title);
        }
    }

    @Override
    public void onClick(View view) {
        // Only clicks from the view with the attachments zone id reach the listeners.
        switch (view.getId()) {
            case R.id.attachments_zone:
                processAttachmentZoneClick();
                break;
            default:
                break;
        }
    }

    protected void processAttachmentZoneClick() {
        for (AttachmentZoneListener listener : _zoneListeners) {
            listener.onAttachmentZoneClicked();
        }
    }
}
