package com.brivania.java.android.app;

import android.app.Application;
import android.content.res.Resources;
import android.util.Log;

import com.brivania.java.android.OpenAirApplication;
import com.brivania.java.android.R;
import com.brivania.java.android.core.AppSettings;
import com.brivania.java.android.db.CompanyDb;
import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.db.ExpensePolicyDb;
import com.brivania.java.android.db.ExpensePolicyItemDb;
import com.brivania.java.android.db.ProjectDb;
import com.brivania.java.android.db.TicketDb;
import com.brivania.java.android.form.FormData;
import com.brivania.java.android.form.FormDataTicket;
import com.brivania.java.android.form.FormField;
import com.brivania.java.android.utils.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;

/**
 * Reads project expense policies from the local database and applies them to expense tickets. A
 * price of 0 and a null allowed-item list both mean "no restriction".
 */
public class ExpensePolicyController {

    /**
     * Get list of expense items which are allowed for given project.
     * @param projectId web id of project
     * @return list of expense item web ids, or null if no restrictions
     */
    public static List<Integer> getListOfAllowedExpenseItems(int projectId) {
        // Stays null unless at least one policy restricts items, so callers can tell "no
        // restriction" apart from "nothing allowed".
        List<Integer> allowedExpenseItems = null;

        // With project expense policies switched off, every item is allowed.
        if(AppSettings.isTeEnableProjectExpensePolicies() == false) {
            return allowedExpenseItems;
        }

        List<ExpensePolicyDb> expensePolicyDbList = getExpensePoliciesForProject(projectId);
        DbHelper dbHelper = DbHelper.getInstance();
        // Null here means the project has no ExpensePolicy rows. The helper returns null rather
        // than an empty list in that case.
        if (expensePolicyDbList != null){
            if(expensePolicyDbList.size() > 0) {
                for (ExpensePolicyDb expensePolicyDb: expensePolicyDbList) {
                    // A policy id with no loaded record makes the whole project count as
                    // unrestricted.
                    if(expensePolicyDb == null)
                    {
                        Log.d("ExpensePolicyController", "Warning getListOfAllowedExpenseItems request for projectId not in database!");
                        return null;
                    }

                    // One policy that allows all items overrides every restriction from the other
                    // policies.
                    if(expensePolicyDb.isAll_items_allowed()) {
                        return null;
                    }

                    // Created only once a restricting policy is seen. If such policies list no
                    // items, the empty list means no item is allowed.
                    if(allowedExpenseItems == null) {
                        allowedExpenseItems = new ArrayList<>();
                    }

                    // get expense items for this expense policy
                    String SQL_query =
                            String.format(Locale.US, "SELECT itemid FROM ExpensePolicyItem WHERE expense_policyid=%d;", expensePolicyDb.getWebid());
                    //noinspection ResourceType
                    Cursor cur = dbHelper.getReadableDatabase().rawQuery(SQL_query, null);
                    while (cur.moveToNext()) {
                        int expenseItemWebId = cur.getInt(0);
                        // The result is the union over all policies. An item listed by several
                        // policies is added once.
                        if (!allowedExpenseItems.contains(expenseItemWebId)) {
                            allowedExpenseItems.add(expenseItemWebId);
                        }
                    }
                    cur.close();
                }
            }
        }

        return allowedExpenseItems;
    }

    /**
     * Get expense policy description for a given project, formatted in an HTML table.
     * @param projectWebId web id of project
     * @return project expense policy description
     */
    public static String getDescription(int projectWebId) {

        StringBuilder html = new StringBuilder ();
        DbHelper db = DbHelper.getInstance();

        // Without the database or the application there are no resources for the text, so an empty
        // description is returned.
        if (db == null || OpenAirApplication.getInstance() == null) {
            return html.toString();
        }

        ProjectDb projectDb = (ProjectDb)DbHelper.getInstance().getRecordsWithWebId(ProjectDb.class, projectWebId);
        String projectCurrency = "";
        if(projectDb != null) {
            projectCurrency = projectDb.getCurrency();
        }
        List<String> tableHeader = createListOfTableHeaders();
        List<ExpensePolicyDb> expensePolicyList = DbHelper.getInstance().getExpensePolicyDb(projectWebId);

        // The list is used without a null check.
        if (expensePolicyList.size() <= 0)
            return ("<h3 align=\"center\">" + OpenAirApplication.getInstance().getResources().getString(R.string.no_expense_policy_exists) + "</h3>");
        else {
            html.append("<table>");
            // The column span equals the header count, which is 3, or 0 when resources are
            // unavailable.
            html.append("<tr><td colspan=\"" + tableHeader.size() + "\"><b>" + formatCustomerProjectLabel(projectWebId) + "</b></td></tr>");
            /* loop through all expense policies for project*/
            for (ExpensePolicyDb exp : expensePolicyList) {

                html.append("<tr><td colspan=\"" + tableHeader.size() + "\"> " + exp.getDescription() + "</td></tr>");
                html.append("<tr class=\"blank_row\"><td colspan=\"" + tableHeader.size() + "\"></td></tr>");
                html.append("<tr>");
                for (String header : tableHeader) {
                    html.append("<th>" + header + "</th>");
                }
                html.append("</tr>");
                html.append("<tr class=\"blank_row\"><td colspan=\"" + tableHeader.size() + "\"></td></tr>");

                /* loop through all details of expense policies */
                List<ExpensePolicyItemDb> list = DbHelper.getInstance().getExpensePolicyItemDb(exp.getWebid());
                // Each policy gets its own description row, header row and item rows.
                for (ExpensePolicyItemDb expensePolicyitem : list) {
                    // skip this expense item if the price_max and price_fixed fields are zero
                    if(expensePolicyitem.getPrice_max() == 0 && expensePolicyitem.getPrice_fixed() == 0) {
                        continue;
                    }

                    html.append("<tr>");
                    html.append("<td>" + DbHelper.getExpenseItemName(expensePolicyitem.getItemid()) + "</td>");
                    // A project with no currency formats with an empty currency string.
                    html.append("<td>" + getFormatedPrice(expensePolicyitem,projectCurrency != null ? projectCurrency : "") + "</td>");
                    html.append("<td>" + isFixedPricetoString(expensePolicyitem.isFixedPrice()) + "</td>");
                    html.append("</tr>");
                }
            }
            html.append("</table>");
            return (html.toString());
        }
    }

    /**
     * True when any ExpensePolicy row exists for the project. The policies setting is not checked
     * here.
     */
    public static boolean hasProjectExpenseItem(int projectWebId){
        boolean returnValue;

        String SQL_query =
                String.format(Locale.US, "SELECT id FROM ExpensePolicy WHERE projectid=%d;", projectWebId);
        DbHelper dbHelper = DbHelper.getInstance();
        //noinspection ResourceType
        Cursor cur = dbHelper.getReadableDatabase().rawQuery(SQL_query, null);
        if (cur.getCount() > 0 ){
            returnValue = true;
        }
        else {
            returnValue= false;
        }
        cur.close();
        return returnValue;
    }


    public static String isFixedPricetoString(boolean isFixed) {
        Resources resources = OpenAirApplication.getInstance().getResources();
        if (isFixed) {
            return resources.getString(R.string.expense_price_fixed);
        } else {
            return resources.getString(R.string.expense_price_not_fixed);
        }
    }

    /**
     * The fixed flag selects the column shown: the fixed price when set, otherwise the maximum. It
     * is formatted to 2 decimals.
     */
    public static String getFormatedPrice(ExpensePolicyItemDb expensePolicyitem, String projectCurrency) {
        boolean fixPrice = expensePolicyitem.isFixedPrice();
        Double price;

        if (fixPrice) {
            price = expensePolicyitem.getPrice_fixed();
        } else {
            price = expensePolicyitem.getPrice_max();
        }

        return Util.formatPrice(price, projectCurrency, 2).toString();
    }

    /**
     * Gives "Customer:Project", or just ":" when the project is not in the database.
     */
    public static String formatCustomerProjectLabel(int projectWebId) {

        ProjectDb projectDb = (ProjectDb)DbHelper.getInstance().getRecordsWithWebId(ProjectDb.class, projectWebId);
        String customerName = "";
        String projectName = "";

        if (projectDb != null){
            customerName = projectDb.getCustomer_name();
            projectName = projectDb.getName();
        }
        return customerName + ":" + projectName;
    }

    /**
     * Returns an empty list when resources are unavailable.
     */
    public static List<String> createListOfTableHeaders() {

        Resources resources = OpenAirApplication.getInstance().getResources();

        List<String> tableHeader = new ArrayList<>();

        if (resources != null) {
            tableHeader.add(AppSettings.getTerm(resources.getString(R.string.expense_item)));
            tableHeader.add(AppSettings.getTerm(resources.getString(R.string.maximum_or_price)));
            tableHeader.add(AppSettings.getTerm(resources.getString(R.string.fixed_price)));
        }
        return tableHeader;
    }

    public static double getPriceMax(int projectId, int itemId)
    {
        return getPriceColumn("price_max", projectId, itemId);
    }

    public static double getPriceFixed(int projectId, int itemId)
    {
        return getPriceColumn("price_fixed", projectId, itemId);
    }


    /**
     * Gets, in the given currency at the given date, the maximum price allowed for the given expense item in the given project.
     * @param projectId web id of project.
     * @param itemId web id of expense item.
     * @param currency currency symbol.
     * @param date the date used for exchange rate calculation.
     * @return the price converted in the given currency at the given date.
     */
    public static double getPriceMaxInCurrency(int projectId, int itemId, String currency, Date date)
    {
        // A zero price means "no limit", so the exchange rate is not looked up and 0 is returned.
        // For example, a maximum of 100 at a rate of 1.2 gives 120 in the ticket currency.
        double price_in_project_currency = getPriceMax(projectId, itemId);
        double conversion = price_in_project_currency==0 ? 1 : getExchangeRate(projectId, currency, date);
        return price_in_project_currency * conversion;
    }

    /**
     * Gets, in the given currency at the given date, the fixed price required for the given expense item in the given project.
     * @param projectId web id of project.
     * @param itemId web id of expense item.
     * @param currency currency symbol.
     * @param date the date used for exchange rate calculation.
     * @return the price converted in the given currency at the given date.
     */
    public static double getPriceFixedInCurrency(int projectId, int itemId, String currency, Date date)
    {
        double price_in_project_currency = getPriceFixed(projectId, itemId);
        double conversion = price_in_project_currency==0 ? 1 : getExchangeRate(projectId, currency, date);
        return price_in_project_currency * conversion;
    }

    /**
     * Validates expense ticket against project expense policy.
     * @param formData form with expense ticket
     * @return true if valid, false otherwise
     */
    public static boolean validate(FormDataTicket formData) {
        // Both the price check and the item check run, so both fields can get an error in one
        // call.
        boolean retVal = true;
        Resources resources = null;
        Application app = OpenAirApplication.getInstance();
        if (app != null) {
            resources = app.getResources();
        }

        // Without resources no error text can be set, so the ticket is reported invalid.
        if(resources == null || formData == null) {
            return false;
        }

        int projectWebId = formData.getIntValue(FormData.PROJECT_FIELD);
        // Projects without any policy row pass validation unchanged.
        if(hasProjectExpenseItem(projectWebId)) {
            int itemWebId = formData.getField(FormDataTicket.ITEM_ROW).getIntValue();
            FormField priceField = formData.getField(FormDataTicket.PRICE_ROW);
            FormField currencyField = formData.getField(FormDataTicket.CURRENCY);
            String ticketCurrency = currencyField.getTextValue();
            Date ticketDate = formData.getDateValue(FormDataTicket.DATE_ROW);
            // A ticket with no date is converted at today's rate.
            if (ticketDate == null) {
                ticketDate = new Date();
            }
            double price_fixed = getPriceFixedInCurrency(projectWebId, itemWebId, ticketCurrency, ticketDate);
            double price_max = getPriceMaxInCurrency(projectWebId, itemWebId, ticketCurrency, ticketDate);

            // validate price
            if(price_fixed != 0) {
                // A fixed price takes precedence over the maximum and must match exactly after
                // currency conversion.
                if(priceField.getDoubleValue() != price_fixed) {
                    priceField.setError(FormField.ERROR_BAD_VALUE, resources.getString(R.string.expense_policy_price_error));
                    retVal = false;
                }
            } else if(price_max != 0) {
                if(priceField.getDoubleValue() > price_max) {
                    priceField.setError(FormField.ERROR_BAD_VALUE, resources.getString(R.string.expense_policy_price_error));
                    retVal = false;
                }
            }

            // validate allowed items
            if(itemWebId > 0) {
                if(isItemAllowed(projectWebId, itemWebId) == false) {
                    FormField itemField = formData.getField(FormDataTicket.ITEM_ROW);
                    if(itemField != null) {
                        itemField.setError(FormField.ERROR_BAD_VALUE, resources.getString(R.string.expense_policy_item_error));
                    }
                    retVal = false;
                }
            }
        }

        return retVal;
    }

    /**
     * Get all expense policy records which apply to the given project.
     * @param projectId web id of project
     * @return list of expense policy records
     */
    private static List<ExpensePolicyDb> getExpensePoliciesForProject(int projectId) {
        // Null, not an empty list, when the project has no policies. Entries may be null when a
        // record cannot be loaded by id.
        List<ExpensePolicyDb> expensePolicyDbList = null;
        DbHelper dbHelper = DbHelper.getInstance();

        // get expense policies for project
        String SQL_query =
                String.format(Locale.US, "SELECT id FROM ExpensePolicy WHERE projectid=%d;", projectId);
        //noinspection ResourceType
        Cursor cur = dbHelper.getReadableDatabase().rawQuery(SQL_query, null);
        while (cur.moveToNext()) {
            int expensePolicyId = cur.getInt(0);
            if(expensePolicyDbList == null) {
                expensePolicyDbList = new ArrayList<>();
            }
            expensePolicyDbList.add((ExpensePolicyDb)dbHelper.getRecordsWithId(ExpensePolicyDb.class, expensePolicyId));
        }
        cur.close();
        return expensePolicyDbList;
    }

    private static double getPriceColumn(String column_name, int projectId, int itemId)
    {
        double price = 0;

        // Returns 0 ("no limit") when policies are switched off or the project has none.
        if(AppSettings.isTeEnableProjectExpensePolicies() == false) {
            return price;
        }

        List<ExpensePolicyDb> expensePolicyDbList = getExpensePoliciesForProject(projectId);
        DbHelper dbHelper = DbHelper.getInstance();
        if (expensePolicyDbList != null){

            // Each policy with a matching row overwrites the price. With several policies the last
            // match wins, and a policy without a row keeps the earlier value.
            for (ExpensePolicyDb expensePolicyDb: expensePolicyDbList) {
                if(expensePolicyDb == null)
                {
                    Log.d("ExpensePolicyController", String.format("Warning get%s request for projectId not in database!", column_name));
                    // A missing policy record discards any price already found.
                    return 0;
                }

                String SQL_query_price =
                        String.format(Locale.US, "SELECT %s FROM ExpensePolicyItem WHERE (expense_policyid=%d AND itemid=%d);", column_name,
                                expensePolicyDb.getWebid(), itemId);
                //noinspection ResourceType
                Cursor cur_price = dbHelper.getReadableDatabase().rawQuery(SQL_query_price, null);

                if (cur_price.moveToNext()) {
                    price = cur_price.getDouble(0);
                }
                cur_price.close();
            }
        }

        return price;
    }

    /**
     * Checks if an expense item is allowed for a given project.
     * @param projectWebId web id of project.
     * @param itemWebId web id of expense item.
     * @return true/false. If no expense policy exists, true.
     */
    public static boolean isItemAllowed(int projectWebId, int itemWebId) {
        // Allowed by default when the list is null, i.e. when there is no restriction.
        boolean bAllowed = true;
        List<Integer> allowedItems = getListOfAllowedExpenseItems(projectWebId);
        if(allowedItems != null) {
            bAllowed = allowedItems.contains(itemWebId);
        }
        return bAllowed;
    }

    /**
     * Update form to comply with expense policy.
     * The project id must have been set prior to calling.
     * Resets item if not allowed for project.
     * If fixed price, updates price and disables price field.
     * If maximum price, caps price.
     * Does not do validation.
     * @param formData form with expense ticket
     */
    public static void updateFormToComplyWithExpensePolicy(FormDataTicket formData) {

        // read fields
        int project_id = formData.getIntValue(FormData.PROJECT_FIELD);
        int item_id = formData.getIntValue(FormDataTicket.ITEM_ROW);
        String ticket_currency_symbol = formData.getTextValue(FormDataTicket.CURRENCY);
        Date ticketDate = formData.getDateValue(FormDataTicket.DATE_ROW);
        FormField price_row = formData.getField(FormDataTicket.PRICE_ROW);

        // update item
        if (item_id > 0) {
            // The item is reset before prices are looked up, so a disallowed item's prices are
            // never applied to the form.
            if (isItemAllowed(project_id, item_id) == false) {
                formData.setIntValue(FormDataTicket.ITEM_ROW, 0);
                item_id = 0;
            }
        }

        // update price
        double price_fixed = getPriceFixedInCurrency(project_id, item_id, ticket_currency_symbol, ticketDate);
        double price_max = getPriceMaxInCurrency(project_id, item_id, ticket_currency_symbol, ticketDate);

        // enable editing price based on whether any fixed
        price_row.setEditableDefault(price_fixed == 0);

        // update field value if fixed price or price needs capping
        if(price_fixed != 0) {
            // The fixed price is applied first. The maximum cap below then runs on the resulting
            // value.
            price_row.setDoubleValue(price_fixed);
        }
        if(price_max != 0) {
            // Only lowers the price. A value under the maximum is left as entered.
            if(price_row.getDoubleValue() > price_max) {
                price_row.setDoubleValue(price_max);
            }
        }
    }

    /**
     * Gets exchange rate from project currency to given currency.
     * @param projectWebId web id of project.
     * @param currency currency symbol.
     * @param date the date used for exchange rate calculation.
     * @return exchange rate.
     */
    public static double getExchangeRate(int projectWebId, String currency, Date date) {
        // gets project currency
        String projectCurrencySymbol = null;
        DbHelper dbHelper = DbHelper.getInstance();
        ProjectDb project = (ProjectDb)dbHelper.getRecordsWithWebId(ProjectDb.class, projectWebId);
        if(project != null) {
            projectCurrencySymbol = project.getCurrency();
        }

        // A project with no currency (null or empty) uses the current company's base currency.
        if(projectCurrencySymbol == null || projectCurrencySymbol.isEmpty()) {
            // no project currency so use base currency of company
            CompanyDb company = dbHelper.getCurrentCompany();
            if(company != null) {
                projectCurrencySymbol = company.getBase_currency();
            }
        }

        // get exchange rate
        return (projectCurrencySymbol != null && currency != null && (projectCurrencySymbol.compareToIgnoreCase(currency) == 0)) ?
                1 : dbHelper.getExchangeRate(currency, projectCurrencySymbol, date);
    }

    /**
     * Gets all the expense policies for all projects for tickets inside a given envelope.
     * @param formData envelope form data
     * @return description for all expense policies
     */
    public static String getAllExpensePolicyDescriptionForEnvelope(FormData formData) {
        List<TicketDb> tickets = DbHelper.getInstance().getTicketsForEnvelope(formData.getMainRecord().getId());
        List<Integer> projectIDs = new ArrayList<>();
        StringBuilder allDescriptions = new StringBuilder();
        for(TicketDb ticket : tickets) {
            // Each project is described once, and projects without a policy are skipped.
            if(projectIDs.contains(ticket.getProjectid()) == false && hasProjectExpenseItem(ticket.getProjectid())) {
                allDescriptions.append(getDescription(ticket.getProjectid()));
                // Descriptions for several projects are separated by a newline.
                allDescriptions.append("\n");
                projectIDs.add(ticket.getProjectid());
            }
        }
        return allDescriptions.toString();
    }
}
