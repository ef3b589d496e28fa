/*
 * Searches projects on the server by a query and returns one record per found project, keyed by
 * its web id and showing the project and customer names. Each found project is saved locally. When
 * the project has a customer id above zero that is not stored yet, that customer is fetched and
 * saved too. A later local lookup of the picked project therefore succeeds.
 */
package com.brivania.java.android.provider;

import com.brivania.java.android.core.Connector;
import com.brivania.java.android.db.CustomerDb;
import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.db.EntityDb;
import com.brivania.java.android.ui.list.StringListRecord;
import com.brivania.rwjsdk.Entity;
import com.brivania.rwjsdk.Project;

import java.util.ArrayList;

/**
 * Searches customer / project pairs on the server. The found projects and their customers
 * are stored, so that the chosen project id (the record key) can be used at once.
 */
public class CustomerProjectSearchableProvider {

	private static final int SEARCH_LIMIT = 100;

	public static ArrayList<StringListRecord> doSearch(String query) throws Exception {
		ArrayList<StringListRecord> results = new ArrayList<StringListRecord>();
		Connector con = new Connector();

		con.find(query, "Project", SEARCH_LIMIT, "ta,te,default");
		// The results are copied before the loop, since findObjectWithId below searches again
		// through the same connector.
		ArrayList<Entity> found = new ArrayList<Entity>(con.get_returnedSearchObjects());
		for (Entity entity : found) {
			if (entity instanceof Project) {
				Project project = (Project) entity;
				EntityDb.EntityDbFactory(project).save();
				// A customer id of zero or less means the project has no customer to fetch.
				if (project.getCustomerid() > 0 && DbHelper.getInstance().getRecordsWithWebId(CustomerDb.class, project.getCustomerid()) == null) {
					con.findObjectWithId("Customer", String.valueOf(project.getCustomerid()));
					for (Entity customer : con.get_returnedSearchObjects()) EntityDb.EntityDbFactory(customer).save();
				}
				results.add(new StringListRecord(project.getWebid(), project.getName(), project.getCustomer_name()));
			}
		}
		return results;
	}
}
