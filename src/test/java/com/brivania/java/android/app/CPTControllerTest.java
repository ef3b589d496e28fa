package com.brivania.java.android.app;

import static org.junit.Assert.assertEquals;

import com.brivania.java.android.Harness;

import org.junit.Test;

import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import apiserver.ApiServer;

/** Time entries (module 1) and receipts (module 0) of a company that shows only what is assigned and closes assignments. */
public class CPTControllerTest extends Harness {
	@Test
	public void theListsOfATimeEntryFollowTheAssignments() throws Exception {
		Map<String, String> company = server("Company").get(0);
		company.put("flags", company.get("flags") + "<Flag><name>ta_show_only_cp_with_task</name><setting>1</setting></Flag>"
				+ "<Flag><name>enable_close_project_task_assignment</name><setting>1</setting></Flag>");
		syncedAs(USER);
		assertEquals("[Acme Corp]", CPTController.getAvailableCustomers(1, 0).toString());
		assertEquals("[]", CPTController.getAvailableProjects(1, 11, 0).toString());
		assertEquals("[Build]", CPTController.getAvailableProjectTasks(1, 21, 0).toString());
		assertEquals("[]", CPTController.getAvailableProjectTasks(0, 21, 0).toString());

		// the server assigns Fieldwork to the user and closes Development for timesheets
		Map<String, String> assignment = new LinkedHashMap<>();
		assignment.put("id", "44");
		assignment.put("userid", "1");
		assignment.put("projecttaskid", "33");
		assignment.put("closed_for_timesheet", "0");
		assignment.put("closed_for_envelope", "0");
		synchronized (server) {
			server("Projecttaskassign").add(assignment);
			for (Map<String, String> a : server("Projecttaskassign"))
				if (a.get("id").equals("44") || a.get("id").equals("41")) {
					a.put("closed_for_timesheet", a.get("id").equals("41") ? "1" : "0");
					a.put("updated", LocalDateTime.now().withNano(0).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
				}
		}
		fullSync();
		assertEquals("[Acme Corp, Globex Inc]", CPTController.getAvailableCustomers(1, 0).toString());
		assertEquals("[Fieldwork]", CPTController.getAvailableProjectTasks(1, 22, 0).toString());
		assertEquals("[Design]", CPTController.getAvailableProjectTasks(1, 20, 0).toString());
		// the entry's own task stays in its list
		assertEquals("[Design, Development]", CPTController.getAvailableProjectTasks(1, 20, 31).toString());
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, String>> server(String type) throws Exception {
		Field live = ApiServer.class.getDeclaredField("live");
		live.setAccessible(true);
		return ((Map<String, List<Map<String, String>>>) live.get(server)).get(type);
	}
}
