/*
 * Decides which customers, projects and project tasks a TIMESHEET record or another module's
 * record may pick, by chaining availability checks. A customer is offered when one of its projects
 * is, and a project when one of its tasks is, each step gated by the module's switches in
 * AppSettings. The three getAvailable methods build ListRecord pickers that always keep the
 * record's current selection. The isEmptySelection methods allow an empty choice when none is
 * required or nothing could be picked, and every read goes through query.
 */
package com.brivania.java.android.app;

import com.j256.ormlite.dao.Dao;
import com.brivania.java.android.OpenAirApplication;
import com.brivania.java.android.core.AppSettings;
import com.brivania.java.android.core.DaoManager;
import com.brivania.java.android.db.BookingDb;
import com.brivania.java.android.db.CustomerDb;
import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.db.ProjectDb;
import com.brivania.java.android.db.ProjecttaskDb;
import com.brivania.java.android.db.ProjecttaskassignDb;
import com.brivania.java.android.ui.list.ListRecord;
import com.brivania.java.android.utils.Util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Customers, projects and project tasks a record of a module may use
 * (module 1 = time, 0 = expense), and whether they may be left empty.
 */
public class CPTController {

	/**
	 * Every customer is read; the one whose web id equals selectedCustomerId is kept even when
	 * unavailable, so an existing record still shows its value.
	 */
	public static ArrayList<ListRecord> getAvailableCustomers(int module, int selectedCustomerId) {
		ArrayList<ListRecord> list = new ArrayList<ListRecord>();
		for (CustomerDb customer : query(CustomerDb.class, null, 0)) {
			if (customer.getWebid() == selectedCustomerId || isCustomerAvailable(module, customer))
				list.add(new ListRecord(customer.getWebid(), customer.getName()));
		}
		Util.sortList(list);
		return list;
	}

	public static ArrayList<ListRecord> getAvailableProjects(int module, int customerId, int selectedProjectId) {
		ArrayList<ListRecord> list = new ArrayList<ListRecord>();
		// A positive customerId limits the projects to that customer; 0 or less lists the projects
		// of every customer.
		List<ProjectDb> projects = customerId > 0 ? query(ProjectDb.class, "customerid", customerId) : query(ProjectDb.class, null, 0);
		for (ProjectDb project : projects) {
			if (project.getWebid() == selectedProjectId || isProjectAvailable(module, project))
				list.add(new ListRecord(project.getWebid(), project.getName()));
		}
		Util.sortList(list);
		return list;
	}

	/**
	 * Tasks keep the database order unless sort_pt_dropdown_alpha is set.
	 */
	public static ArrayList<ListRecord> getAvailableProjectTasks(int module, int projectId, int selectedTaskId) {
		ArrayList<ListRecord> list = new ArrayList<ListRecord>();
		for (ProjecttaskDb task : query(ProjecttaskDb.class, "projectid", projectId)) {
			if (task.getWebid() == selectedTaskId || isTaskAvailable(module, task))
				list.add(new ListRecord(task.getWebid(), task.getName()));
		}
		if (AppSettings.getBoolFlag("sort_pt_dropdown_alpha")) Util.sortList(list);
		return list;
	}

	/**
	 * Passing 0 as the selection asks only for available customers, so a required picker with
	 * nothing to offer still allows empty.
	 */
	public static boolean isEmptySelectionOfCustomerAllowed(int module) {
		return !isCustomerProjectRequired(module) || getAvailableCustomers(module, 0).isEmpty();
	}

	public static boolean isEmptySelectionOfProjectAllowed(int customerId, int module) {
		return !isCustomerProjectRequired(module) || getAvailableProjects(module, customerId, 0).isEmpty();
	}

	public static boolean isEmptySelectionOfProjectTaskAllowed(int projectId, int module) {
		// Any module other than TIMESHEET reads the expense switch; with no project chosen
		// (projectId 0 or less) an empty task is always allowed.
		boolean required = AppSettings.getBoolFlag(module == OpenAirApplication.TIMESHEET ? "require_ta_pt" : "require_te_project_task");
		return !required || projectId <= 0 || getAvailableProjectTasks(module, projectId, 0).isEmpty();
	}

	/**
	 * Expense records also require customer and project when one project per envelope is set.
	 */
	private static boolean isCustomerProjectRequired(int module) {
		return module == OpenAirApplication.TIMESHEET ? AppSettings.getBoolFlag("require_ta_cp")
				: (AppSettings.getBoolFlag("require_te_cp") || AppSettings.getInstance().isOneProjectPerEnvelope());
	}

	private static boolean isOnlyWithTask(int module) {
		return AppSettings.getBoolFlag(module == OpenAirApplication.TIMESHEET ? "ta_show_only_cp_with_task" : "te_show_only_cp_with_task");
	}

	private static boolean isOnlyBooked(int module) {
		return AppSettings.getBoolFlag(module == OpenAirApplication.TIMESHEET ? "ta_show_only_cp_with_booked_task" : "te_show_only_cp_with_booked_task");
	}

	private static boolean isCustomerAvailable(int module, CustomerDb customer) {
		// An inactive customer (active not "1") or one with the module's include flag at 0 is
		// never offered; with both task filters off the rest pass without looking at projects,
		// otherwise one project must pass isProjectAvailable.
		if (!"1".equals(customer.getActive()) || (module == OpenAirApplication.TIMESHEET ? customer.getTa_include() : customer.getTe_include()) == 0) return false;
		if (!isOnlyWithTask(module) && !isOnlyBooked(module)) return true;
		for (ProjectDb project : query(ProjectDb.class, "customerid", customer.getWebid())) {
			if (isProjectAvailable(module, project)) return true;
		}
		return false;
	}

	private static boolean isProjectAvailable(int module, ProjectDb project) {
		// The checks run in order: activity and module inclusion, the custom field named by the
		// module's switch (it must be "1" for the project's local id), a booking on the project,
		// then an available task.
		if (!"1".equals(project.getActive()) || (module == OpenAirApplication.TIMESHEET ? project.getTa_include() : project.getTe_include()) == 0) return false;
		String customField = AppSettings.getFlagValue(module == OpenAirApplication.TIMESHEET ? "ta_project_custom_field_for_timesheets" : "te_project_custom_field_for_expenses");
		if (customField.length() > 0 && !DbHelper.getInstance().customFieldQueryOnProject(customField, project.getId())) return false;
		if (isOnlyBooked(module) && query(BookingDb.class, "projectid", project.getWebid()).isEmpty()) return false;
		if (isOnlyWithTask(module) && getAvailableProjectTasks(module, project.getWebid(), 0).isEmpty()) return false;
		return true;
	}

	private static boolean isTaskAvailable(int module, ProjecttaskDb task) {
		if (task.isClosed() || task.isIs_a_phase()) return false;
		boolean closable = AppSettings.getBoolFlag("enable_close_project_task_assignment");
		// assignments are only downloaded with these switches (Connector.isUpdateProjectTaskAssign)
		if ((!AppSettings.getBoolFlag("ta_show_only_cp_with_task") && !AppSettings.getBoolFlag("te_show_only_cp_with_task") && !closable)
				|| AppSettings.getBoolFlag("pm_enable_all_tasks_all_users")) return true;
		if (task.isAll_can_assign() && AppSettings.getBoolFlag("pm_enable_all_can_assign")) return true;
		// One assignment is enough; when closing is enabled it must not be closed for this module,
		// and a task without assignments is not offered.
		for (ProjecttaskassignDb assignment : query(ProjecttaskassignDb.class, "projecttaskid", task.getWebid())) {
			if (!closable || (module == OpenAirApplication.TIMESHEET ? assignment.getClosed_for_timesheet() : assignment.getClosed_for_envelope()) == 0) return true;
		}
		return false;
	}

	private static <T> List<T> query(Class<T> cls, String column, int value) {
		try {
			Dao<T, Integer> dao = DaoManager.getInstance().getDao(cls);
			// A null column reads the whole table; a SQLException is printed and yields an empty
			// list, which callers read as nothing available.
			return column == null ? dao.queryForAll() : dao.queryForEq(column, value);
		} catch (SQLException e) {
			e.printStackTrace();
			return new ArrayList<T>();
		}
	}
}
