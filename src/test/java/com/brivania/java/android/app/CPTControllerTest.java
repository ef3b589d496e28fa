package com.brivania.java.android.app;

import static org.junit.Assert.assertEquals;

import com.brivania.java.android.Harness;
import com.brivania.java.android.OpenAirApplication;

import org.junit.Test;

import java.util.Map;

/** Time entries (module 1) and receipts (module 0) of a company that shows only what is assigned and closes assignments. */
public class CPTControllerTest extends Harness {
	@Test
	public void theListsOfATimeEntryFollowTheAssignments() throws Exception {
		// The flags are added to the server's company record before the first sync, so the device
		// gets them with the company.
		Map<String, String> company = serverData("Company").get(0);
		// Appending keeps the company's existing flags, which a plain replacement would drop.
		company.put("flags", company.get("flags") + "<Flag><name>ta_show_only_cp_with_task</name><setting>1</setting></Flag>"
				+ "<Flag><name>enable_close_project_task_assignment</name><setting>1</setting></Flag>");
		syncedAs(USER);
		assertEquals("[Acme Corp]", CPTController.getAvailableCustomers(OpenAirApplication.TIMESHEET, 0).toString());
		assertEquals("[]", CPTController.getAvailableProjects(OpenAirApplication.TIMESHEET, 11, 0).toString());
		assertEquals("[Build]", CPTController.getAvailableProjectTasks(OpenAirApplication.TIMESHEET, 21, 0).toString());
		// The same list is empty for receipts, so the assignments are counted per module.
		assertEquals("[]", CPTController.getAvailableProjectTasks(OpenAirApplication.EXPENSE, 21, 0).toString());

		// the server assigns Fieldwork to the user and closes Development for timesheets
		serverRecord("Projecttaskassign", "id", "44", "userid", "1", "projecttaskid", "33", "closed_for_timesheet", "0", "closed_for_envelope", "0");
		// Only the timesheet flag is given, so assignment 41 stays open for receipts.
		serverRecord("Projecttaskassign", "id", "41", "closed_for_timesheet", "1");
		// Without this sync, the lists below would still show the state from before the server's
		// changes.
		fullSync();
		// Globex Inc appears only after the new assignment.
		assertEquals("[Acme Corp, Globex Inc]", CPTController.getAvailableCustomers(OpenAirApplication.TIMESHEET, 0).toString());
		assertEquals("[Fieldwork]", CPTController.getAvailableProjectTasks(OpenAirApplication.TIMESHEET, 22, 0).toString());
		assertEquals("[Design]", CPTController.getAvailableProjectTasks(OpenAirApplication.TIMESHEET, 20, 0).toString());
		// the entry's own task stays in its list
		assertEquals("[Design, Development]", CPTController.getAvailableProjectTasks(OpenAirApplication.TIMESHEET, 20, 31).toString());
	}
}
