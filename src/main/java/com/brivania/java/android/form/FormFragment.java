/*
 * Base fragment for form screens that share one FormData held by the hosting activity.
 * onCreateView fetches that data and inflates the layout a subclass has set. Between onResume and
 * onPause the fragment observes the data, and when notified with a field id it refreshes the view
 * holder registered for that field. Subclasses fill the holder map after onCreateView creates it.
 */
package com.brivania.java.android.form;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivania.java.android.ui.OpenAirFormActivity;
import com.brivania.java.android.ui.adaptor.holder.BaseHolder;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public abstract class FormFragment extends Fragment implements Observer {
    /**
     * A subclass must set this before onCreateView; zero or less produces no view.
     */
    protected int _viewResourceID = 0;
    /**
     * Keyed by field id; rebuilt empty in each onCreateView, so holders registered earlier are
     * dropped.
     */
    protected HashMap<Integer, BaseHolder> _mapOfBaseHolders;

    protected FormData _formData;

    protected void setViewResourceID(int resourceID) {
        _viewResourceID = resourceID;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = null;

        // The host activity must be an OpenAirFormActivity; any other host throws
        // ClassCastException.
        OpenAirFormActivity parentActivity = (OpenAirFormActivity) getActivity();

        _formData = parentActivity.getFormData();

        _mapOfBaseHolders = new HashMap<Integer, BaseHolder>();

        if (_viewResourceID > 0) {
            fragmentView = inflater.inflate(_viewResourceID, container, false);
        }

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Observation lasts only while resumed, so notifications sent while paused do not reach
        // this fragment.
        _formData.addObserver(this);
    }

    @Override
    public void onPause() {
        _formData.deleteObserver(this);

        super.onPause();
    }

    @Override
    public void update(Observable observable, Object data) {
        FormField formField = null;

        if (observable instanceof FormData && data != null) {
            // The notification payload must be an Integer field id; any other non-null payload
            // throws ClassCastException.
            int fieldID = (Integer) data;
            formField = _formData.getField(fieldID);
        }

        if (formField != null) {
            BaseHolder localHolder = _mapOfBaseHolders.get(formField.getFieldID());
            if (localHolder != null) {
                // Fields without a registered holder are ignored.
                localHolder.updateView();
            }
        }
    }

}
