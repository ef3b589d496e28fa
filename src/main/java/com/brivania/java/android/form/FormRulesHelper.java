/*
 * Caches form rules, their conditions and field permissions in static maps, and applies them to
 * the fields of one form. updateRules reads all three tables into fresh maps and swaps them in
 * only at the end, so processRules never sees a half-built map. processRules first writes
 * permission defaults, then resets every touched field, then evaluates each rule's conditions and
 * applies its action to the rule's target fields. applyRules and validateRules both run
 * processRules: the first reports whether field states changed, the second flags empty required
 * fields. Until updateRules has run, the maps are empty and processRules makes no calls on any
 * field.
 */
package com.brivania.java.android.form;

import com.brivania.java.android.core.DaoManager;
import com.brivania.java.android.db.FormPermissionFieldDb;
import com.brivania.java.android.db.ViewfilterDb;
import com.brivania.java.android.db.ViewfilterruleDb;
import com.brivania.java.android.ui.adaptor.OABaseAdapter;
import com.brivania.java.android.ui.adaptor.OAListEditAdapter;
import com.brivania.java.android.ui.adaptor.SeparatedListEditAdapter;
import com.brivania.rwjsdk.Viewfilterrule;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Form rules (viewfilter "fm_rules_<form>" with its viewfilterrule conditions) and
 * form permissions (formpermissionfield) applied to the fields of a form.
 */
public class FormRulesHelper {

	/**
	 * A rule is a filter whose name is this prefix followed by the form name, so
	 * "fm_rules_expense" belongs to form "expense".
	 */
	private static final String RULES_PREFIX = "fm_rules_";

	/**
	 * Starts true, so the caches count as stale until updateRules first runs and clears it.
	 */
	private static boolean _dirtyForRebuild = true;
	/**
	 * Form name (the text after the prefix, case kept) to the rule filters of that form.
	 */
	private static HashMap<String, ArrayList<ViewfilterDb>> _rules = new HashMap<String, ArrayList<ViewfilterDb>>();
	/**
	 * Viewfilter id to its conditions; processRules looks these up by the rule's web id.
	 */
	private static HashMap<Integer, ArrayList<Viewfilterrule>> _conditions = new HashMap<Integer, ArrayList<Viewfilterrule>>();
	/**
	 * Permissions keyed by key(form, field), which is lower-cased, so lookups ignore case.
	 */
	private static HashMap<String, FormPermissionFieldDb> _permissions = new HashMap<String, FormPermissionFieldDb>();

	public static void setDirtyForRebuild(boolean dirty) {
		_dirtyForRebuild = dirty;
	}

	public static boolean isDirtyForRebuild() {
		return _dirtyForRebuild;
	}

	/**
	 * Rebuilds the rules and permissions of all forms from the database.
	 */
	public static synchronized void updateRules() {
		// The flag is cleared before loading, so a setDirtyForRebuild(true) made while the load
		// runs is not lost.
		_dirtyForRebuild = false;
		HashMap<String, ArrayList<ViewfilterDb>> rules = new HashMap<String, ArrayList<ViewfilterDb>>();
		HashMap<Integer, ArrayList<Viewfilterrule>> conditions = new HashMap<Integer, ArrayList<Viewfilterrule>>();
		HashMap<String, FormPermissionFieldDb> permissions = new HashMap<String, FormPermissionFieldDb>();
		// On SQLException the maps still replace the old caches, holding only what was read before
		// the failure; the error is only printed.
		try {
			for (ViewfilterDb filter : DaoManager.getInstance().getDao(ViewfilterDb.class).queryForAll()) {
				String name = filter.getName();
				if (name != null && name.startsWith(RULES_PREFIX)) {
					String form = name.substring(RULES_PREFIX.length());
					if (!rules.containsKey(form)) rules.put(form, new ArrayList<ViewfilterDb>());
					rules.get(form).add(filter);
				}
			}
			for (ViewfilterruleDb ruleDb : DaoManager.getInstance().getDao(ViewfilterruleDb.class).queryForAll()) {
				Viewfilterrule rule = new Viewfilterrule();
				rule.setField(ruleDb.getField());
				rule.setCondition(ruleDb.getCondition());
				rule.setValue(ruleDb.getValue());
				// Conditions are grouped by filter id, and their order within a group is the query
				// order.
				if (!conditions.containsKey(ruleDb.getViewfilterid())) conditions.put(ruleDb.getViewfilterid(), new ArrayList<Viewfilterrule>());
				conditions.get(ruleDb.getViewfilterid()).add(rule);
			}
			for (FormPermissionFieldDb permission : DaoManager.getInstance().getDao(FormPermissionFieldDb.class).queryForAll()) {
				// Pairs that differ only in case share one key, and the last one read wins.
				permissions.put(key(permission.getForm_name(), permission.getField_name()), permission);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		_rules = rules;
		_conditions = conditions;
		_permissions = permissions;
	}

	/**
	 * Applies the form permissions and rules to the fields of the form.
	 */
	public static void processRules(FormData formData) {
		String form = formData.getFormName();
		// Unlike the permission lookup, this lookup is case-sensitive on the form name.
		ArrayList<ViewfilterDb> rules = _rules.containsKey(form) ? _rules.get(form) : new ArrayList<ViewfilterDb>();
		LinkedHashSet<FormField> touched = new LinkedHashSet<FormField>();

		for (FormField field : fields(formData)) {
			// A field's permission name is its default DB name, or for custom fields (id at or
			// above CUSTOM_ID_OFFSET) its field name.
			String name = formData.getFieldDefaultName(field.getFieldID());
			if (name == null && field.getFieldID() >= FormData.CUSTOM_ID_OFFSET) name = field.getFieldName();
			FormPermissionFieldDb permission = _permissions.get(key(form, name));
			if (name != null && permission != null) {
				// Required is only ever switched on; hidden and read-only change the defaults, and
				// the field is marked touched so that applyRulesExceptions puts it back to them.
				if (permission.getRequired()) field.setRequiredOffForm(true);
				if (permission.getHidden()) field.setVisibleDefault(false);
				if (permission.getReadonly()) field.setEditableDefault(false);
				if (permission.getHidden() || permission.getReadonly()) touched.add(field);
			}
		}
		// Fields targeted by any rule are touched too, so each run restarts them instead of
		// keeping the action of the previous run.
		for (ViewfilterDb rule : rules) {
			for (String name : targets(rule)) {
				FormField field = findField(formData, name);
				if (field != null) touched.add(field);
			}
		}
		// start from the defaults, then let the rules change them
		for (FormField field : touched) field.applyRulesExceptions();

		for (ViewfilterDb rule : rules) {
			// The start value makes the fold work: true for match-all, so any false condition
			// makes it false; false for match-any, so any true makes it true. With conditions true
			// and false, match-all gives true&&true, then true&&false, which is false. A rule
			// without conditions keeps its start value.
			boolean result = rule.getMatch_all();
			ArrayList<Viewfilterrule> conditions = _conditions.get(rule.getWebid());
			if (conditions != null) {
				for (Viewfilterrule condition : conditions) {
					FormField field = findField(formData, condition.getField());
					// A condition on a field the form lacks counts as false.
					boolean conditionResult = field != null && field.checkFormRuleCondition(condition);
					result = rule.getMatch_all() ? (result && conditionResult) : (result || conditionResult);
				}
			}
			for (String name : targets(rule)) {
				FormField field = findField(formData, name);
				// The action gets the untrimmed target name, and the result of the rule decides
				// how the action applies.
				if (field != null) field.applyAction(rule.getAction(), name, result);
			}
		}
	}

	/**
	 * Applies the rules to the form shown by the adapter.
	 * @return true when the visible, editable or required state of a field changed.
	 */
	public static boolean applyRules(SeparatedListEditAdapter adapter) {
		FormData formData = null;
		for (OABaseAdapter section : adapter.sections.values()) {
			if (section instanceof OAListEditAdapter) {
				// The loop stops at the first FormField found; every field of one form is assumed
				// to share that FormData.
				for (int i = 0; formData == null && i < ((OAListEditAdapter) section).getTotalCount(); i++) {
					Object item = section.getItem(i);
					if (item instanceof FormField) formData = ((FormField) item).getFormData();
				}
			}
		}
		// With no FormField in any section, nothing is applied and no change is reported.
		if (formData == null) return false;

		// Visible, editable and required flags of each field are joined in fields() order, so
		// equal strings mean no flag changed.
		String before = fieldStates(formData);
		processRules(formData);
		return !before.equals(fieldStates(formData));
	}

	/**
	 * @return false when a field required by the rules is visible, editable and empty.
	 */
	public static boolean validateRules(FormData formData) {
		boolean valid = true;
		// Rules run first, so required and visible states match the current values.
		processRules(formData);
		// Every failing field gets its own error, not only the first one.
		for (FormField field : fields(formData)) {
			if (field.isRequiredByFormRulesButEmpty()) {
				field.setError(FormField.ERROR_MISSING_VALUE, field.getDisplayName() + " missing. Required fields are marked by an asterisk.");
				valid = false;
			}
		}
		return valid;
	}

	/**
	 * @return the default value of the field on the form, "" when there is none.
	 */
	public static String getFieldDefaultValue(String formName, String fieldName) {
		FormPermissionFieldDb permission = _permissions.get(key(formName, fieldName));
		// Also "" when the caches are not loaded yet.
		return (permission != null && permission.getDefault_value() != null) ? permission.getDefault_value() : "";
	}

	/**
	 * @return comma separated names of the fields carried into the next record by "save and create".
	 */
	public static String getSaveAndCreate(String formName) {
		StringBuilder fieldNames = new StringBuilder();
		for (FormPermissionFieldDb permission : _permissions.values()) {
			// The form name is compared ignoring case, and the field order follows HashMap
			// iteration, so it is unspecified; two matches give "a,b".
			if (formName.equalsIgnoreCase(permission.getForm_name()) && "1".equals(permission.getSave_and_create())) {
				if (fieldNames.length() > 0) fieldNames.append(",");
				fieldNames.append(permission.getField_name());
			}
		}
		return fieldNames.toString();
	}

	private static String key(String formName, String fieldName) {
		// For example key("Expense", "Amount") gives "expense/amount".
		return (formName + "/" + fieldName).toLowerCase();
	}

	private static String[] targets(ViewfilterDb rule) {
		// For example "amount, notes" gives "amount" and " notes"; findField trims the spaces.
		return rule.getFields() != null ? rule.getFields().split(",") : new String[0];
	}

	private static FormField findField(FormData formData, String name) {
		if (name == null) return null;
		name = name.trim();
		// An exact name lookup comes first, and the case-insensitive match on default DB names
		// only fills in when it finds nothing; the first such match is kept.
		FormField field = formData.getFieldByName(name);
		for (Map.Entry<Integer, String> entry : formData._fieldsIndexToDefaultDBNameMap.entrySet()) {
			if (field == null && name.equalsIgnoreCase(entry.getValue())) field = formData.getField(entry.getKey());
		}
		return field;
	}

	private static LinkedHashSet<FormField> fields(FormData formData) {
		// The set keeps field order and drops a custom field that is already among the form's
		// fields.
		LinkedHashSet<FormField> fields = new LinkedHashSet<FormField>(formData._fields);
		if (formData._customFieldHelper != null && formData.getCustomFormFields() != null) fields.addAll(formData.getCustomFormFields());
		return fields;
	}

	private static String fieldStates(FormData formData) {
		StringBuilder states = new StringBuilder();
		for (FormField field : fields(formData)) {
			states.append(field.isVisible()).append(field.isEditable()).append(field.isRequired());
		}
		return states.toString();
	}
}
