/*
 * Owns the app's SQLCipher database through ORMLite: one helper instance, opened with the offline
 * storage password from OAKeyChain, creates the tables of three entity groups and answers the
 * app's lookups. Server replies reach itemParsed, which saves, renumbers or deletes local rows.
 * Most readers go through the private query, which ANDs column/value pairs and turns SQL errors
 * into empty lists. Key changes and file deletion close the instance so the next getInstance
 * reopens it, and the clear methods empty table groups together with their custom field values.
 */
package com.brivania.java.android.db;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.brivania.java.android.OpenAirApplication;
import com.brivania.java.android.core.AppSettings;
import com.brivania.java.android.core.Lock;
import com.brivania.java.android.db.EntityTranDb.eSyncStatus;
import com.brivania.java.android.keychain.OAKeyChain;
import com.brivania.java.android.keychain.OAKeyChainException;
import com.brivania.java.android.ui.OpenAirListActivity;
import com.brivania.java.android.ui.list.ListRecord;
import com.brivania.java.android.utils.Util;
import com.brivania.rwjsdk.Entity;
import com.brivania.rwjsdk.OAParser.oaAction;

import java.security.SecureRandom;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.lang3.StringUtils;

/*
 * The local (SQLCipher) database of the application: its tables, its key handling and the record queries.
 */
public class DbHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * The helper opens only the encrypted file; the plain legacy file is read by the migration and
	 * the existence checks.
	 */
	private static final String DATABASE_NAME = "openair_encrypted.db";
	private static final String UNENCRYPTED_DATABASE_NAME = "openair.db";

	/**
	 * Groups of entity classes: onCreate and onUpgrade walk all three, clearListData and
	 * clearTranData each empty one group.
	 */
	private static final Class<?>[] LIST_TABLES = { BookingDb.class, CategoryDb.class, CustomerDb.class, ExpensePolicyDb.class,
			ExpensePolicyItemDb.class, FormPermissionFieldDb.class, ItemDb.class, ItemToUserLocationDb.class, JobcodeDb.class,
			PaymenttypeDb.class, PayrolltypeDb.class, ProjectDb.class, ProjecttaskDb.class, ProjecttaskassignDb.class, RegisterDb.class,
			TaxLocationDb.class, TimetypeDb.class, UserLocationDb.class, VendorDb.class, ViewfilterDb.class, ViewfilterruleDb.class };
	private static final Class<?>[] TRAN_TABLES = { AttachmentDb.class, EnvelopeDb.class, HistoryNotesDb.class, TaskDb.class,
			TicketDb.class, TimesheetDb.class };
	private static final Class<?>[] OTHER_TABLES = { CompanyDb.class, CurrencyrateDb.class, CustFieldDb.class, CustomFieldValueDb.class,
			FlagDb.class, SummaryViewDb.class, TermDb.class, TimeDb.class, UserDb.class };

	private static DbHelper _instance;
	/**
	 * Handed out through getDatabaseLock for callers to coordinate access; this class doesn't take
	 * it itself.
	 */
	private static final Lock _databaseLock = new Lock();

	private DbHelper(Context context) {
		// The version code comes from the application; a higher one makes the helper run
		// onUpgrade.
		super(context, DATABASE_NAME, null, OpenAirApplication.getDatabaseVersionCode());
	}

	/**
	 * Created lazily on the application context; closeInstance drops it so the next call opens a
	 * new helper with the current password.
	 */
	public static synchronized DbHelper getInstance() {
		if (_instance == null) {
			_instance = new DbHelper(OpenAirApplication.getAppContext());
		}
		return _instance;
	}

	private static synchronized void closeInstance() {
		if (_instance != null) {
			_instance.close();
			_instance = null;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			for (Class<?>[] tables : new Class<?>[][] { LIST_TABLES, TRAN_TABLES, OTHER_TABLES })
				for (Class<?> table : tables)
					TableUtils.createTable(connectionSource, table);
		} catch (SQLException e) {
			// The exception propagates to whoever opened the database.
			throw new RuntimeException("Couldn't create the database tables", e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			// Only adds tables that don't exist yet; existing tables keep their columns and rows
			// whatever the version step.
			for (Class<?>[] tables : new Class<?>[][] { LIST_TABLES, TRAN_TABLES, OTHER_TABLES })
				for (Class<?> table : tables)
					TableUtils.createTableIfNotExists(connectionSource, table);
		} catch (SQLException e) {
			throw new RuntimeException("Couldn't upgrade the database tables", e);
		}
	}

	// The database is opened with the offline storage password kept by the key chain.
	@Override
	protected String getPassword() {
		String password = OAKeyChain.getInstance().getOfflineStoragePassword();
		return password != null ? password : "";
	}

	/**
	 * Both overloads pass the current key chain password, so every open uses the key set last.
	 */
	public SQLiteDatabase getWritableDatabase() {
		return getWritableDatabase(getPassword());
	}

	public SQLiteDatabase getReadableDatabase() {
		return getReadableDatabase(getPassword());
	}

	// =================================================================================================================
	// Database files and key
	// -----------------------------------------------------------------------------------------------------------------
	public static Lock getDatabaseLock() {
		return _databaseLock;
	}

	public static String getUnencryptedDatabasePath() {
		return OpenAirApplication.getAppContext().getDatabasePath(UNENCRYPTED_DATABASE_NAME).getPath();
	}

	public static boolean unencryptedDatabaseExists() {
		return OpenAirApplication.getAppContext().getDatabasePath(UNENCRYPTED_DATABASE_NAME).exists();
	}

	public static boolean encryptedDatabaseExists() {
		return OpenAirApplication.getAppContext().getDatabasePath(DATABASE_NAME).exists();
	}

	public static void deleteEncryptedDatabase() {
		// Closed first so the helper no longer holds the file; the next getInstance recreates it
		// through onCreate.
		closeInstance();
		OpenAirApplication.getAppContext().deleteDatabase(DATABASE_NAME);
	}

	public static boolean isDatabaseUnlocked() {
		OAKeyChain keyChain = OAKeyChain.getInstance();
		try {
			// Both an unlocked key chain and a stored password are needed; a key chain error
			// counts as locked.
			return keyChain.isUnlocked() && keyChain.getOfflineStoragePassword() != null;
		} catch (OAKeyChainException e) {
			return false;
		}
	}

	public static boolean isDatabaseAccessible() {
		return encryptedDatabaseExists() && isDatabaseUnlocked();
	}

	public static void genAndStoreOfflineStoragePassword() {
		SecureRandom random = new SecureRandom();
		char[] key = new char[32];
		// 0x21 plus a value below 0x5e gives characters 0x21 to 0x7E, printable ASCII without the
		// space; the 32 characters pass through Util.asciiToHexString before they are stored.
		for (int i = 0; i < key.length; i++)
			key[i] = (char) (0x21 + random.nextInt(0x5e));
		OAKeyChain.getInstance().setOfflineStoragePassword(Util.asciiToHexString(key));
		// reopen with the new key
		closeInstance();
	}

	// Moves the rows of the legacy plain database into the encrypted one, then removes the plain file.
	public static void migrateToSqlCipherDatabase() {
		SQLiteDatabase db = getInstance().getWritableDatabase();
		// The legacy file is attached under the schema name plain so one statement can copy
		// between both files.
		db.execSQL("ATTACH DATABASE ? AS plain KEY ''", new Object[] { getUnencryptedDatabasePath() });
		try {
			db.beginTransaction();
			// Only tables present in both files are copied, leaving out SQLite's own tables and
			// android_metadata.
			Cursor tables = db.rawQuery("SELECT name FROM plain.sqlite_master WHERE type = 'table' AND name IN "
					+ "(SELECT name FROM main.sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite%' AND name <> 'android_metadata')", null);
			while (tables.moveToNext()) {
				String table = tables.getString(0);
				// Builds the quoted list of columns both versions share, e.g. plain (id, name,
				// old) and main (id, name, new) give "id","name"; a table with no shared column
				// yields null and is skipped.
				Cursor columns = db.rawQuery("SELECT group_concat('\"' || name || '\"') FROM pragma_table_info(?, 'plain') "
						+ "WHERE name IN (SELECT name FROM pragma_table_info(?, 'main'))", new String[] { table, table });
				if (columns.moveToFirst() && columns.getString(0) != null)
					db.execSQL(String.format("INSERT INTO main.\"%1$s\" (%2$s) SELECT %2$s FROM plain.\"%1$s\"", table, columns.getString(0)));
				columns.close();
			}
			tables.close();
			db.setTransactionSuccessful();
		} finally {
			// Without setTransactionSuccessful the copy is rolled back, and the exception
			// propagates before the plain file is deleted, so that file stays.
			db.endTransaction();
			db.execSQL("DETACH DATABASE plain");
		}
		OpenAirApplication.getAppContext().deleteDatabase(UNENCRYPTED_DATABASE_NAME);
	}

	// =================================================================================================================
	// Server records
	// -----------------------------------------------------------------------------------------------------------------
	public void itemParsed(Entity entity, oaAction action, oaAction requestingAction) throws Exception {
		// the user of the session (Whoami, answered in the Auth's turn) must be the one of the login
		if (action == oaAction.oaAuth && entity instanceof com.brivania.rwjsdk.User
				&& !((com.brivania.rwjsdk.User) entity).getNickname().equalsIgnoreCase(AppSettings.getInstance().get_userID()))
			throw new UserIdMismatchException("Signed in as " + ((com.brivania.rwjsdk.User) entity).getNickname() + ", not as " + AppSettings.getInstance().get_userID() + ".");
		// A null from EntityDbFactory means there is nothing to store.
		EntityDb rec = EntityDb.EntityDbFactory(entity);
		if (rec == null)
			return;
		if (rec instanceof TermDb) {
			// the company's terms replace what the cache holds; Connector then stores the cache (AppSettings.saveTerminology)
			AppSettings.setTermToCache(((TermDb) rec).getName(), ((TermDb) rec).getDisplay());
			return;
		}
		if (action == oaAction.oaDelete || requestingAction == oaAction.oaDelete || requestingAction == oaAction.oaDeleteList) {
			if (rec instanceof EntityTranDb) {
				// deleted on the server: remove the local row for good (as Connector.deleteWaitingEntityOnStatusChange)
				EntityTranDb local = (EntityTranDb) getRecordsWithWebId(rec.getClass(), rec.getWebid());
				if (local != null) {
					local.setSyncStatus(eSyncStatus.oatSyncDummy);
					local.delete();
				}
			} else {
				// Other records are deleted through the parsed record itself.
				rec.delete();
			}
			return;
		}
		if (action == oaAction.oaAdd && rec instanceof EntityTranDb) {
			// the reply to an Add carries the new server id of the local row that was sent (the oldest one waiting for it)
			for (Object local : query(rec.getClass(), "id", "webid", 0)) {
				if (!((EntityTranDb) local).isDeleted()) {
					rec.setId(((EntityDb) local).getId());
					break;
				}
			}
		}
		rec.save();
	}

	// Rows of cls matching the column/value pairs, ordered by the raw ORDER BY clause orderBy (may be null).
	private <T> List<T> query(Class<T> cls, String orderBy, Object... columnValues) {
		try {
			Dao<T, ?> dao = getDao(cls);
			QueryBuilder<T, ?> qb = dao.queryBuilder();
			if (orderBy != null)
				qb.orderByRaw(orderBy);
			Where<T, ?> where = null;
			// columnValues must hold column/value pairs, an even count; each pair adds an AND-ed
			// equality bound through SelectArg, e.g. ("itemid", 3, "user_locationid", 7) gives
			// WHERE itemid = ? AND user_locationid = ?. No pairs reads every row.
			for (int i = 0; i < columnValues.length; i += 2)
				where = (where == null ? qb.where() : where.and()).eq((String) columnValues[i], new SelectArg(columnValues[i + 1]));
			return qb.query();
		} catch (SQLException e) {
			// The error is printed and read as no rows.
			e.printStackTrace();
			return new ArrayList<T>();
		}
	}

	private static <T> T first(List<T> recs) {
		// Null for no rows.
		return recs.isEmpty() ? null : recs.get(0);
	}

	public EntityDb getRecordWithId(Class<?> cls, int id) {
		return (EntityDb) first(query(cls, null, "id", id));
	}

	public EntityDb getRecordsWithId(Class<?> cls, int id) {
		return getRecordWithId(cls, id);
	}

	public EntityDb getRecordsWithWebId(Class<?> cls, int webid) {
		return (EntityDb) first(query(cls, null, "webid", webid));
	}

	public EntityDb getParentRecordWithAttachmentId(Class<?> cls, int attachmentId) {
		return (EntityDb) first(query(cls, null, "attachmentid", attachmentId));
	}

	@SuppressWarnings("unchecked")
	public List<EntityDb> getRecords(Class<?> cls) {
		return (List<EntityDb>) (List<?>) query(cls, null);
	}

	// First column of each row of the query; the class names the records the query is about.
	public List<Integer> getIdsWithQuery(Class<?> cls, String sql) {
		List<Integer> ids = new ArrayList<Integer>();
		// The SQL runs as given, without bound arguments.
		Cursor cur = getReadableDatabase().rawQuery(sql, null);
		while (cur.moveToNext())
			ids.add(cur.getInt(0));
		cur.close();
		return ids;
	}

	public boolean dbHasRecords(String tableName) {
		// The table name goes into the SQL as is; one row is enough for true.
		return !getIdsWithQuery(null, "SELECT 1 FROM " + tableName + " LIMIT 1").isEmpty();
	}

	public List<? extends EntityDb> getCurrentUserEntities(Class<? extends EntityDb> cls) {
		UserDb user = getCurrentUser();
		// No current user gives no rows; otherwise rows whose userid is the user's web id, by
		// local id.
		if (user == null)
			return new ArrayList<EntityDb>();
		return query(cls, "id", "userid", user.getWebid());
	}

	// Active records for a picker (ListRecord of web id and name), limited to the web ids of filter when given;
	// timesheets of the current user are listed by local id.
	public ArrayList<ListRecord> populatePicker(EntityDb prototype, List<Integer> filter) {
		ArrayList<ListRecord> records = new ArrayList<ListRecord>();
		if (prototype instanceof TimesheetDb) {
			UserDb user = getCurrentUser();
			// No current user matches userid 0; newest start first, and no sort follows.
			for (TimesheetDb ts : query(TimesheetDb.class, "starts DESC", "userid", user != null ? user.getWebid() : 0))
				if (isShown(ts))
					records.add(new ListRecord(ts.getId(), ts.getDisplayName()));
			return records;
		}
		if (prototype instanceof ItemDb) {
			// The filter is matched against the record ids ItemDb.populatePicker returns.
			for (ListRecord item : ItemDb.populatePicker())
				if (filter == null || filter.contains(item.getRecordId()))
					records.add(item);
			return records;
		}
		for (Object o : query(prototype.getClass(), null)) {
			EntityDb rec = (EntityDb) o;
			// A null filter lets every web id through, an empty one none.
			if ("1".equals(rec.getActive()) && rec.getName() != null && (filter == null || filter.contains(rec.getWebid())))
				records.add(new ListRecord(rec.getWebid(), rec.getName()));
		}
		Util.sortList(records);
		return records;
	}

	// =================================================================================================================
	// Current user, company, server time, flags
	// -----------------------------------------------------------------------------------------------------------------
	// The user and company read by the last Whoami / Company request (their tables are cleared before it).
	public UserDb getCurrentUser() {
		// The lowest local id wins when the table holds more than one row.
		return first(query(UserDb.class, "id"));
	}

	public CompanyDb getCurrentCompany() {
		return first(query(CompanyDb.class, "id"));
	}

	public String getUserCurrency() {
		UserDb user = getCurrentUser();
		return user != null ? user.getCurrency() : "";
	}

	public TimeDb getlastUpdate() {
		return first(query(TimeDb.class, "id"));
	}

	public TimeDb getOrCreateTimeDb() {
		TimeDb time = getlastUpdate();
		// A new TimeDb, not yet stored, when none exists.
		return time != null ? time : new TimeDb();
	}

	public Hashtable<String, String> getFlags(FlagDb.oaType type) {
		Hashtable<String, String> flags = new Hashtable<String, String>();
		// Locale.US keeps the lower-casing independent of the device language; a null setting
		// reads as an empty string.
		for (FlagDb flag : query(FlagDb.class, "id", "type", type.name().toLowerCase(Locale.US)))
			flags.put(flag.getName(), flag.getSetting() != null ? flag.getSetting() : "");
		return flags;
	}

	// =================================================================================================================
	// Timesheets and expenses
	// -----------------------------------------------------------------------------------------------------------------
	// neither deleted nor a new record not saved yet (oatSyncDummy)
	private static boolean isShown(EntityTranDb rec) {
		return !rec.isDeleted() && rec.getSyncStatus() != eSyncStatus.oatSyncDummy;
	}

	// statusMask bits as in OpenAirListActivity.convertEntityStatus: O = 2, R = 4, S = 8, A/X = 16, W = 32
	private static boolean isListed(EntityTranDb rec, String status, int statusMask) {
		if (!isShown(rec))
			return false;
		try {
			// E.g. a mask of 2 | 4 = 6 lists O and R records; an unknown status throws and the
			// record is left out.
			return (OpenAirListActivity.convertEntityStatus(status) & statusMask) != 0;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	public List<EnvelopeDb> getEnvelopes(int statusMask) {
		List<EnvelopeDb> envelopes = new ArrayList<EnvelopeDb>();
		// Newest date first.
		for (EnvelopeDb env : query(EnvelopeDb.class, "date DESC"))
			if (isListed(env, env.getStatus(), statusMask))
				envelopes.add(env);
		return envelopes;
	}

	public List<TimesheetDb> getTimesheets(int statusMask) {
		List<TimesheetDb> timesheets = new ArrayList<TimesheetDb>();
		for (TimesheetDb ts : query(TimesheetDb.class, "starts DESC"))
			if (isListed(ts, ts.getStatus(), statusMask))
				timesheets.add(ts);
		return timesheets;
	}

	// Timesheets of the current user overlapping the period.
	public List<TimesheetDb> getTimesheetsInDateRange(Date start, Date end) {
		List<TimesheetDb> timesheets = new ArrayList<TimesheetDb>();
		UserDb user = getCurrentUser();
		// Kept when it overlaps: start not after end and end not before start, both inclusive, so
		// a timesheet ending exactly at start is kept; one missing either date is left out.
		for (TimesheetDb ts : query(TimesheetDb.class, "starts", "userid", user != null ? user.getWebid() : 0))
			if (isShown(ts) && ts.getStarts() != null && ts.getEnds() != null
					&& !ts.getStarts().after(end) && !ts.getEnds().before(start))
				timesheets.add(ts);
		return timesheets;
	}

	public List<TicketDb> getTicketsForEnvelope(int envelopeId) {
		List<TicketDb> tickets = new ArrayList<TicketDb>();
		// p_cntr holds the envelope's local id; tickets come in date order and those marked
		// deleted are left out.
		for (TicketDb ticket : query(TicketDb.class, "date", "p_cntr", envelopeId))
			if (!ticket.isDeleted())
				tickets.add(ticket);
		return tickets;
	}

	public int getEnvelopeid(int envelopeWebId) {
		EntityDb envelope = getRecordsWithWebId(EnvelopeDb.class, envelopeWebId);
		// 0 when the envelope isn't stored locally.
		return envelope != null ? envelope.getId() : 0;
	}

	public List<HistoryNotesDb> getHistoryNotes(int parentWebId, String classType) {
		List<HistoryNotesDb> notes = new ArrayList<HistoryNotesDb>();
		// parentid is matched against the parent's web id, and the type is compared ignoring case.
		for (HistoryNotesDb note : query(HistoryNotesDb.class, "id", "parentid", parentWebId))
			if (classType.equalsIgnoreCase(note.getType()))
				notes.add(note);
		return notes;
	}

	public String getDefaultStatus(int paymentTypeWebId) {
		PaymenttypeDb paymentType = first(query(PaymenttypeDb.class, null, "webid", paymentTypeWebId));
		return paymentType != null && paymentType.getDefaultstatus() != null ? paymentType.getDefaultstatus() : "";
	}

	public int getDefaultPaymentTypeId() {
		// The first payment type with defaultpaymenttype set; 0 when none.
		PaymenttypeDb paymentType = first(query(PaymenttypeDb.class, null, "defaultpaymenttype", true));
		return paymentType != null ? paymentType.getWebid() : 0;
	}

	public int getTaxLocationForItemAndUserLocation(int itemWebId, int userLocationId) {
		// 0 when no tax location is mapped for that item and user location.
		ItemToUserLocationDb rec = first(query(ItemToUserLocationDb.class, null, "itemid", itemWebId, "user_locationid", userLocationId));
		return rec != null ? rec.getTax_locationid() : 0;
	}

	public List<ExpensePolicyDb> getExpensePolicyDb(int projectWebId) {
		return query(ExpensePolicyDb.class, null, "projectid", projectWebId);
	}

	public List<ExpensePolicyItemDb> getExpensePolicyItemDb(int expensePolicyWebId) {
		return query(ExpensePolicyItemDb.class, null, "expense_policyid", expensePolicyWebId);
	}

	public static String getExpenseItemName(int itemWebId) {
		EntityDb item = getInstance().getRecordsWithWebId(ItemDb.class, itemWebId);
		return item != null ? item.getName() : "";
	}

	// The company base currency first, then the other company currencies.
	public ArrayList<ListRecord> getCurrencyList(boolean updateFromServer) {
		ArrayList<ListRecord> currencies = new ArrayList<ListRecord>();
		CompanyDb company = getCurrentCompany();
		if (company != null) {
			List<String> symbols = new ArrayList<String>();
			// The base currency goes first; e.g. base USD with currencies "EUR; USD,GBP" gives
			// USD, EUR, GBP, since the split takes commas, semicolons and whitespace and repeats
			// are dropped; null or empty symbols are not listed.
			symbols.add(company.getBase_currency());
			if (company.is_multicurrency() && company.getCurrencies() != null)
				for (String symbol : company.getCurrencies().split("[,;\\s]+"))
					if (!symbols.contains(symbol))
						symbols.add(symbol);
			for (String symbol : symbols)
				if (symbol != null && symbol.length() > 0)
					currencies.add(new ListRecord(symbol, symbol));
		}
		return currencies;
	}

	// The currencies there are rates for.
	public ArrayList<ListRecord> getForeignCurrencyList() {
		ArrayList<ListRecord> currencies = new ArrayList<ListRecord>();
		// Distinct symbols in alphabetical order, each used as both id and label.
		Cursor cur = getReadableDatabase().rawQuery("SELECT DISTINCT csymbol FROM currencyrate WHERE csymbol IS NOT NULL ORDER BY csymbol", null);
		while (cur.moveToNext())
			currencies.add(new ListRecord(cur.getString(0), cur.getString(0)));
		cur.close();
		return currencies;
	}

	public CurrencyrateDb getCurrencyrate(String currencySymbol, Date date) {
		if (date != null) {
			// Dates are compared as yyyyMMdd, so the time of day is ignored; among that day's
			// rates the highest id wins. A null date gives null.
			SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
			for (CurrencyrateDb rate : query(CurrencyrateDb.class, "id DESC", "csymbol", currencySymbol))
				if (rate.getDate() != null && day.format(rate.getDate()).equals(day.format(date)))
					return rate;
		}
		return null;
	}

	// Value of one unit of toCurrency in fromCurrency (rates are against the company base currency).
	public double getExchangeRate(String fromCurrency, String toCurrency, Date date) {
		// Otherwise the target's base rate divided by the source's, e.g. rates 0.9 for EUR and 0.8
		// for GBP give 0.8 / 0.9 ≈ 0.889 from EUR to GBP; an unknown source or target rate gives
		// 0.
		if (StringUtils.equalsIgnoreCase(fromCurrency, toCurrency))
			return 1;
		double fromRate = getBaseCurrencyRate(fromCurrency, date);
		return fromRate > 0 ? getBaseCurrencyRate(toCurrency, date) / fromRate : 0;
	}

	// Rate of the day, else the latest known rate.
	private double getBaseCurrencyRate(String currency, Date date) {
		CompanyDb company = getCurrentCompany();
		if (company != null && StringUtils.equalsIgnoreCase(currency, company.getBase_currency()))
			return 1;
		CurrencyrateDb rate = getCurrencyrate(currency, date);
		// With no rate of that day, the one with the latest date is used; none at all gives 0.
		if (rate == null)
			rate = first(query(CurrencyrateDb.class, "date DESC", "csymbol", currency));
		return rate != null ? rate.getCrate() : 0;
	}

	// =================================================================================================================
	// Custom fields and registers
	// -----------------------------------------------------------------------------------------------------------------
	public List<CustFieldDb> getCustomFields(String association) {
		List<CustFieldDb> fields = new ArrayList<CustFieldDb>();
		// In seq order, association matched ignoring case.
		for (CustFieldDb cf : query(CustFieldDb.class, "seq"))
			if (association.equalsIgnoreCase(cf.getAssociation()))
				fields.add(cf);
		return fields;
	}

	// Values by name (with "__c") of the record of that type and local id.
	public HashMap<String, CustomFieldValueDb> getCustomFieldValues(String recordType, int id) {
		HashMap<String, CustomFieldValueDb> values = new HashMap<String, CustomFieldValueDb>();
		// Only values of the given record type are kept; a later value with the same name replaces
		// an earlier one.
		for (CustomFieldValueDb cfv : query(CustomFieldValueDb.class, null, "assoc_item_cntr", id))
			if (recordType.equalsIgnoreCase(cfv.getType()))
				values.put(cfv.getName(), cfv);
		return values;
	}

	public CustomFieldValueDb getCustomFieldValue(String tableName, int id, String fieldName) {
		return getCustomFieldValues(tableName, id).get(fieldName);
	}

	public boolean customFieldQueryOnProject(String customFieldName, int projectId) {
		// "__c" is appended because values are keyed that way; only the value "1" counts as set.
		CustomFieldValueDb cfv = getCustomFieldValue("Project", projectId, customFieldName + "__c");
		return cfv != null && "1".equals(cfv.getVal());
	}

	// The custom field named by the value of the switch.
	public CustFieldDb getCustomFieldFromSwitch(String switchName) {
		String name = AppSettings.getFlagValue(switchName);
		// An empty switch value names no custom field.
		return name.length() > 0 ? first(query(CustFieldDb.class, null, "name", name)) : null;
	}

	// The pick list sources of the active pick list custom fields.
	public List<String> getCustomFieldsPicker() {
		List<String> sources = new ArrayList<String>();
		for (CustFieldDb cf : query(CustFieldDb.class, null, "picker", "pick")) {
			// Sources come only from active fields with a pick source, each listed once.
			String source = cf.getPick_source() != null ? cf.getTableNameFromPickListSource() : "";
			if ("1".equals(cf.getActive()) && source.length() > 0 && !sources.contains(source))
				sources.add(source);
		}
		return sources;
	}

	public String enrichWithCustomFieldReturn(String returnClause, String association) {
		StringBuilder fields = new StringBuilder();
		for (CustFieldDb cf : getCustomFields(association))
			fields.append("<").append(cf.getName()).append("__c/>");
		// Every "</_Return>" gets the fields put before it, e.g. "<_Return><id/></_Return>" with
		// field cost becomes "<_Return><id/><cost__c/></_Return>"; without the tag the clause is
		// unchanged.
		return returnClause.replace("</_Return>", fields + "</_Return>");
	}

	public void clearCustomFieldsForRecord(int id, String tableName) {
		getWritableDatabase().execSQL("DELETE FROM CustomFieldValue WHERE assoc_item_cntr = ? AND type = ?", new Object[] { id, tableName });
	}

	// Active entries of the list, and the one with listId.
	public ArrayList<ListRecord> getRegisterListRecords(String listName, int listId) {
		ArrayList<ListRecord> records = new ArrayList<ListRecord>();
		// An inactive entry is kept when it is the selected listId, so a stored value still shows.
		for (RegisterDb reg : query(RegisterDb.class, null))
			if (listName.equalsIgnoreCase(reg.getListName()) && reg.getLabel() != null && ("1".equals(reg.getActive()) || reg.getListid() == listId))
				records.add(new ListRecord(reg.getListid(), reg.getLabel()));
		Util.sortList(records);
		return records;
	}

	public String getRegisterListLabel(String listName, int listId) {
		for (RegisterDb reg : query(RegisterDb.class, null, "listid", listId))
			if (listName.equalsIgnoreCase(reg.getListName()) && reg.getLabel() != null)
				return reg.getLabel();
		// Empty when the list has no labelled entry with that id.
		return "";
	}

	// =================================================================================================================
	// Purging
	// -----------------------------------------------------------------------------------------------------------------
	private void clearTables(Class<?>... tables) {
		try {
			for (Class<?> table : tables) {
				TableUtils.clearTable(getConnectionSource(), table);
				// Custom field values are typed by the class name without its trailing "Db", e.g.
				// TicketDb clears type "Ticket"; a SQLException stops the loop, leaving later
				// tables untouched.
				getWritableDatabase().execSQL("DELETE FROM CustomFieldValue WHERE type = ?", new Object[] { table.getSimpleName().replaceFirst("Db$", "") });
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void clearAllDbTables() {
		clearTables(LIST_TABLES);
		clearTables(TRAN_TABLES);
		clearTables(OTHER_TABLES);
	}

	public void clearFlags() {
		clearTables(FlagDb.class);
	}

	public void clearUserCompanyData() {
		clearTables(UserDb.class, CompanyDb.class);
	}

	public void clearTerm() {
		clearTables(TermDb.class);
	}

	public void clearListData() {
		clearTables(LIST_TABLES);
	}

	public void clearTranData() {
		clearTables(TRAN_TABLES);
	}

	public void clearCustomFieldData() {
		clearTables(CustFieldDb.class, CustomFieldValueDb.class);
	}

	// key: record type, value: comma separated web ids deleted on the server; drops the rows marked deleted
	public void clearmarkedDeletedRecords(HashMap<String, String> deletedIds) {
		SQLiteDatabase db = getWritableDatabase();
		// The key is the table name and the value the IN list, both put in as given; only rows in
		// one of the two deleted sync states go, e.g. {"Ticket": "12,15"} removes such rows with
		// web id 12 or 15.
		for (Map.Entry<String, String> entry : deletedIds.entrySet())
			db.execSQL(String.format(Locale.US, "DELETE FROM %s WHERE webid IN (%s) AND syncstatus IN (%d, %d)", entry.getKey(), entry.getValue(),
					eSyncStatus.oatSyncDeletedPC.ordinal(), eSyncStatus.oatSyncDeleted.ordinal()));
	}
}
