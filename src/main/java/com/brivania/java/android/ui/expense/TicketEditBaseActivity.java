package com.brivania.java.android.ui.expense;

import android.content.Intent;
import android.os.Bundle;

import com.brivania.java.android.db.EntityTranDb;
import com.brivania.java.android.form.FormDataTicket;
import com.brivania.java.android.ui.OpenAirListActivity;
import com.brivania.java.android.ui.OpenAirListEditActivity;
import com.brivania.java.android.ui.adaptor.holder.BaseTextEditHolder;

/**
 * Add common functionality for both add/edit ticket and edit dummy ticket activities.
 * 
 */
public abstract class TicketEditBaseActivity extends OpenAirListEditActivity implements BaseTextEditHolder.EditTextListener
{
	/**
	 * Load ticket data from either database (existing ticket), from intent(new dummy ticket), or from saved instance bundle (device changed orientation)
	 */
	@SuppressWarnings("nls")
	protected void initData(Intent intent, Bundle savedInstanceState)
	{
		/* Defaults for new ticket. */
		FormDataTicket formData = null;
		// These defaults apply only when the intent has no extras. A missing key in present extras
		// yields -1 instead.
		int envelopeID = 0;
		int ticketID = 0;

		/* Try to get passed parameters from intent first. */
		Bundle bundle = intent.getExtras();
		if (bundle != null)
		{
			envelopeID = bundle.getInt("envelopeID", -1);
			ticketID = bundle.getInt("ticketID", -1);
			formData = (FormDataTicket) bundle.getSerializable("formData");
		}

		/* If savedInstanceState specified, read formData from it. */
		if (savedInstanceState != null)
		{
			// Saved state overrides the intent's form data, so edits survive an orientation
			// change.
			formData = (FormDataTicket) savedInstanceState.getSerializable("formData");
		}

		/* If no formData created. */
		if (formData == null)
		{
			/*
			 * If no ticketID set - create new dummy. Otherwise it is saved ticket from DB.
			 */
			if (ticketID == 0)
				formData = FormDataTicket.createFormForNewTicket(envelopeID);
			else
				formData = FormDataTicket.createFormForExistingTicket(ticketID);
		}

		setFormData(formData);

		/*
		 * Set/Reset data dependent variables.
		 */
		if (formData != null)
		{
			/* Make the ticket read-only if the content item is not editable. */
			_readOnly = !formData.isContentEditable();
			// A dummy ticket has never been saved, so it is treated as being added and marked
			// dirty.
			if (formData.getSyncStatus() == EntityTranDb.eSyncStatus.oatSyncDummy)
			{
				_adding = true;
				setDirty(true);
			}
			setFilterStatus(formData.getFilterStatus());
		}

	}

	/**
	 * These do nothing here.
	 */
	public void refreshPrice()
	{
	}

	public void refreshEditableFields()
	{
	}

	@Override
	public void refresh()
	{

		super.refresh();

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void notifyOfThreadComplete(OpenAirListActivity.NotifyingThread thread)
	{
		super.notifyOfThreadComplete(thread);
	}
}
