/*
 * Keeps a local SQLite store of rider registrations and checkpoint check-ins, and answers the
 * counts, name searches and rider lists built on them. Registrations are loaded in one of two
 * ways: from a text list read line by line from a URL on a worker thread, or from a map of rider
 * records fetched through Requester and FirebaseConnector. Both paths empty the Registration table
 * before inserting the parsed riders. Check-ins are written locally and, when asked, also sent
 * through FirebaseConnector, whose returned ID is stored in the DbxID column so later updates and
 * deletes can find the row. DNS marking and bulk check-in deletes run on their own threads and
 * return at once, and every query goes through the nested open helper, which creates the schema or
 * upgrades it from version 1.
 */
package org.calteza.checkpoint;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every SQL statement below is a string constant assembled from the column and status constants,
 * so changing one of those constants changes every query that embeds it. The statements are run
 * against the helper's readable or writable database at call time rather than prepared in advance.
 */
public class RiderDatabase
{
	/**
	 * Created on the first getRiderDatabase call and returned by every later one. The constructor
	 * is public as well, so code that calls it directly gets a second instance with its own helper
	 * object.
	 */
	private static RiderDatabase			mRiderDatabase;

	private static final String	TAG						= "Checkpoint DB";
	private static final String DATABASE_NAME			= "RideDB";
	/**
	 * When the stored database has a lower version, SQLiteOpenHelper calls onUpgrade with the old
	 * and new numbers. onUpgrade acts only on the step from 1 to 2, so raising this value needs a
	 * matching branch there.
	 */
	private static final int	DATABASE_VERSION		= 2;

    /**
     * Values written to the Status column. The arrival queries treat OK, UNREG, ZDNF and ZDNS as
     * the rider having reached a checkpoint. DNS and DNF exclude a rider from the unaccounted list
     * whatever checkpoint they were recorded at, while SKIP is looked up only at the checkpoint
     * being viewed. DUP rows are left out of a rider's own check-in list.
     */
    public static final String	STATUS_DUP		= "DUP";
	public static final String STATUS_OK		= "OK";
	public static final String	STATUS_DNS		= "DNS";
	public static final String	STATUS_DNF		= "DNF";
	public static final String	STATUS_SKIP		= "SKIP";
	public static final String	STATUS_UNREG	= "UNREG";
	public static final String	STATUS_DNF_ZOMBIE	= "ZDNF";
	public static final String	STATUS_DNS_ZOMBIE	= "ZDNS";

	private static final String	TABLE_REGISTRATION		= "Registration";
	private static final String	TABLE_CHECKIN			= "Checkin";

	private static final String	INDEX_REGISTRATION		= "INDEX_Registration";
	private static final String	INDEX_CHECKIN			= "INDEX_Checkin";

	/**
	 * RiderNumber is declared UNIQUE and also gets CREATE_REG_INDEX, so SQLite refuses a second
	 * registration with the same number. Check-ins refer to a rider by this number, not by _id.
	 */
	public static final String	COLUMN_REG_RIDER_NUMBER	= "RiderNumber";
	public static final String	COLUMN_REG_FIRST_NAME	= "FirstName";
	public static final String	COLUMN_REG_LAST_NAME	= "LastName";
	public static final String	COLUMN_REG_FULL_NAME	= "FullName";
    /**
     * A select expression, not a stored column: SQLite joins first name, a space and last name and
     * names the result FullName. First "First" and last "Last" give "First Last", and a NULL in
     * either part makes the whole value NULL.
     */
    public static final String COLUMN_DEF_FULL_NAME	= COLUMN_REG_FIRST_NAME + " || ' ' ||" + COLUMN_REG_LAST_NAME + " AS " + COLUMN_REG_FULL_NAME;
    public static final String	COLUMN_REG_REVERSED_NAME = "FullNameReversed";
    /**
     * Same idea with a comma: last "Last" and first "First" give "Last, First" under the name
     * FullNameReversed, which the ordered alpha-match queries return as their first column.
     */
    public static final String COLUMN_DEF_REVERSED_NAME = COLUMN_REG_LAST_NAME + " || ', ' ||" + COLUMN_REG_FIRST_NAME + " AS " + COLUMN_REG_REVERSED_NAME;
	public static final String	COLUMN_REG_GENDER		= "Gender";
	public static final String	COLUMN_REG_CITY			= "City";
	public static final String	COLUMN_REG_STATE		= "State";
	public static final String	COLUMN_REG_PHONE		= "Phone";
	public static final String	COLUMN_REG_EMERGENCY_CONTACT	= "EmergencyContact";
	public static final String	COLUMN_REG_EMERGENCY_PHONE		= "EmergencyPhone";
	public static final String	COLUMN_REG_TSHIRT		= "TshirtSize";
	/**
	 * Added by UPGRADE_1_2_REG_TABLE on databases created at version 1, where earlier rows keep
	 * NULL here. createRiderFromMap fills it with the key of the rider's record in the cloud map.
	 */
	public static final String	COLUMN_REG_CLOUD_ID		= "cloudID";

	/**
	 * Both tables use the same column name, RiderNumber. Any query reading both must qualify it
	 * with the table name or an alias, as QUERY_RESULTS and QUERY_CHECKINS_FOR_CHECKPOINT do, or
	 * SQLite reports an ambiguous column.
	 */
	public static final String	COLUMN_CHK_RIDER_NUMBER		= "RiderNumber";
	public static final String	COLUMN_CHK_CHECKPOINT		= "Checkpoint";
	public static final String	COLUMN_CHK_TIMESTAMP		= "Timestamp";
	public static final String	COLUMN_CHK_STATUS			= "Status";
	public static final String	COLUMN_CHK_DEVICE_ID		= "DeviceId";
	/**
	 * Holds the ID a check-in was given in the cloud. updateCloudID, deleteCheckin(String) and
	 * insertDNSinCloud locate rows by it, and a NULL or empty value is how the code tells that a
	 * row has not been sent yet.
	 */
	public static final String	COLUMN_CHK_DBX_ID			= "DbxID";

	/**
	 * Android's CursorAdapter classes need a column named _id in any cursor they display, which is
	 * why the cursor queries select it. Declared INTEGER PRIMARY KEY, this column is SQLite's
	 * rowid, so QUERY_DNS reading rowid gets the same value.
	 */
	public static final String	COLUMN_ROWID			= "_id";
	private static final String COLUMN_DEF_ROWID		= COLUMN_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT";

	// SQL statements to create tables

	private static final String	CREATE_REG_TABLE	= "CREATE TABLE " + TABLE_REGISTRATION + "("
													+ COLUMN_REG_RIDER_NUMBER + " INT UNIQUE ,"
													+ COLUMN_REG_FIRST_NAME + " TEXT,"
													+ COLUMN_REG_LAST_NAME + " TEXT,"
													+ COLUMN_REG_GENDER + " TEXT,"
													+ COLUMN_REG_CITY + " TEXT,"
													+ COLUMN_REG_STATE + " TEXT,"
													+ COLUMN_REG_PHONE + " TEXT,"
													+ COLUMN_REG_EMERGENCY_CONTACT + " TEXT,"
													+ COLUMN_REG_EMERGENCY_PHONE + " TEXT,"
													+ COLUMN_REG_TSHIRT + " TEXT,"
													+ COLUMN_REG_CLOUD_ID + " TEXT,"
													+ COLUMN_DEF_ROWID + ")";

	/**
	 * Run by onUpgrade for the step from version 1 to 2. ALTER TABLE ADD COLUMN keeps existing
	 * rows and gives them NULL in the new column.
	 */
	private static final String	UPGRADE_1_2_REG_TABLE = "ALTER TABLE "
			+ TABLE_REGISTRATION + " ADD COLUMN " + COLUMN_REG_CLOUD_ID + " TEXT";

	/**
	 * The check-in table has no unique constraint, so one rider can hold many rows at the same
	 * checkpoint, for example a DNS row and later an OK row. Exact-duplicate prevention is
	 * therefore done in code by alreadyHaveCheckinRaw rather than by SQLite.
	 */
	private static final String	CREATE_CHK_TABLE	= "CREATE TABLE " + TABLE_CHECKIN + "("
													+ COLUMN_CHK_RIDER_NUMBER + " INT,"
													+ COLUMN_CHK_CHECKPOINT + " INT,"
													+ COLUMN_CHK_TIMESTAMP + " TEXT,"
													+ COLUMN_CHK_STATUS + " TEXT,"
													+ COLUMN_CHK_DEVICE_ID + " TEXT,"
													+ COLUMN_CHK_DBX_ID + " TEXT,"
													+ COLUMN_DEF_ROWID + ")";

	private static final String	CREATE_REG_INDEX	= "CREATE UNIQUE INDEX " + INDEX_REGISTRATION
												+ " ON " + TABLE_REGISTRATION + " (" + COLUMN_REG_RIDER_NUMBER + ")";

	/**
	 * Composite index on rider then checkpoint. It serves the lookups that filter by both, such as
	 * QUERY_RIDER_CHECKIN_AT_CHECKPOINT, QUERY_RAW_CHECKIN and the NOT EXISTS subqueries in
	 * INSERT_DNS and the alpha-match queries.
	 */
	private static final String	CREATE_CHK_INDEX	= "CREATE INDEX " + INDEX_CHECKIN
													+ " ON " + TABLE_CHECKIN + " (" + COLUMN_CHK_RIDER_NUMBER + ","
													+ COLUMN_CHK_CHECKPOINT + ")";

	/**
	 * MAX over an empty Registration table yields a single NULL row. Cursor.getInt reads that as
	 * 0, so getHighestRiderNumber returns 0 when no riders are loaded.
	 */
	private static final String QUERY_HIGH_RIDER_NUMBER = "SELECT MAX(" + COLUMN_REG_RIDER_NUMBER + ")"
														+ " FROM " + TABLE_REGISTRATION;

	/**
	 * Counts riders, not rows: a rider marked DNS at three checkpoints adds 1. QUERY_NUM_DNF below
	 * counts DNF riders the same way.
	 */
	private static final String QUERY_NUM_DNS			= "SELECT COUNT (DISTINCT " + COLUMN_CHK_RIDER_NUMBER + ")"
														+ " FROM " + TABLE_CHECKIN
														+ " WHERE " + COLUMN_CHK_STATUS + "='" + STATUS_DNS + "'";

	private static final String QUERY_NUM_DNF			= "SELECT COUNT (DISTINCT " + COLUMN_CHK_RIDER_NUMBER + ")"
														+ " FROM " + TABLE_CHECKIN
														+ " WHERE " + COLUMN_CHK_STATUS + "='" + STATUS_DNF + "'";

	/**
	 * Counts rows of every status other than OK, so DUP, DNS, DNF, SKIP, UNREG and both zombie
	 * statuses all add to it. A rider with two such rows adds 2, unlike the per-checkpoint
	 * version, which counts distinct riders.
	 */
	private static final String QUERY_TOTAL_MISC_COUNT	= "SELECT COUNT(*)"
														+ " FROM " + TABLE_CHECKIN
														+ " WHERE "	+ COLUMN_CHK_STATUS + "<>'" + STATUS_OK + "'";
	
	/**
	 * Counts OK rows across every checkpoint, so one rider checked in OK at four checkpoints adds
	 * 4.
	 */
	private static final String QUERY_TOTAL_CHECKIN_COUNT	= "SELECT COUNT(*)"
															+ " FROM " + TABLE_CHECKIN
															+ " WHERE " + COLUMN_CHK_STATUS + "='" + STATUS_OK + "'";
	
	/**
	 * Per-checkpoint count of distinct riders with any non-OK row there. A rider with a DNS row
	 * and a DUP row at the same checkpoint adds 1.
	 */
	private static final String	QUERY_CHECKPOINT_MISC_COUNT	= "SELECT COUNT(DISTINCT " + COLUMN_CHK_RIDER_NUMBER + ")"
															+ " FROM " + TABLE_CHECKIN
															+ " WHERE " + COLUMN_CHK_STATUS + "<>'" + STATUS_OK + "' AND "
															+ COLUMN_CHK_CHECKPOINT + "=?";

	/**
	 * Distinct riders with an OK row at the bound checkpoint, so a rider with two OK rows there
	 * counts once. UNREG and zombie arrivals are not counted here.
	 */
	private static final String	QUERY_CHECKIN_COUNT		= "SELECT COUNT(DISTINCT " + COLUMN_CHK_RIDER_NUMBER + ")"
														+ " FROM " + TABLE_CHECKIN + " WHERE " + COLUMN_CHK_STATUS + "='"
														+ STATUS_OK + "' AND " + COLUMN_CHK_CHECKPOINT + "=?";

	/**
	 * Bound as rider number, then checkpoint. Only OK rows match, so didRiderCheckIn reports false
	 * for a rider whose only row at that checkpoint is UNREG, ZDNS or ZDNF.
	 */
	private static final String	QUERY_RIDER_CHECKIN_AT_CHECKPOINT		= "SELECT (" + COLUMN_CHK_TIMESTAMP + ")"
																		+ " FROM " + TABLE_CHECKIN 
																		+ " WHERE " + COLUMN_CHK_STATUS + "='" + STATUS_OK + "'"
																		+ " AND " + COLUMN_CHK_RIDER_NUMBER + "=?"
																		+ " AND " + COLUMN_CHK_CHECKPOINT + "=?";

	private static final String	QUERY_REGISTRATION_COUNT		= "SELECT COUNT(*)"
																+ " FROM " + TABLE_REGISTRATION;
	
	/**
	 * Writes one DNS row for each registered rider who has no check-in row of any status at
	 * checkpoint ?1, using ?2 as the timestamp and ?3 as the device. ?1 appears twice, and both
	 * uses take the same bound value. Example: riders 1, 2 and 3 are registered and rider 2 has an
	 * OK row at checkpoint 5, so running it for 5 adds DNS rows for 1 and 3. A second run for 5
	 * adds nothing, because every rider now has a row there.
	 */
	private static final String	INSERT_DNS			= "INSERT INTO " + TABLE_CHECKIN
													+ "(" + COLUMN_CHK_RIDER_NUMBER + ","
													+ COLUMN_CHK_TIMESTAMP + ","
													+ COLUMN_CHK_CHECKPOINT + ","
													+ COLUMN_CHK_STATUS + ","
													+ COLUMN_CHK_DEVICE_ID + ")"
													+ " SELECT " + COLUMN_REG_RIDER_NUMBER + ",?2,?1,'" + STATUS_DNS + "',?3"
													+ " FROM " + TABLE_REGISTRATION
													+ " WHERE NOT EXISTS"
													+ " (SELECT * FROM " + TABLE_CHECKIN
													+ " WHERE " + TABLE_CHECKIN + "." + COLUMN_CHK_RIDER_NUMBER
													+ "=" + TABLE_REGISTRATION + "." + COLUMN_REG_RIDER_NUMBER
													+ " AND " + COLUMN_CHK_CHECKPOINT + "=?1)";

	/**
	 * ?2 takes the status string itself, so the same query answers for ZDNS, ZDNF or any other
	 * status. The rider's rows at every checkpoint are searched, and only the row count is used.
	 */
	private static final String	QUERY_ZOMBIE		= "SELECT (" + COLUMN_CHK_TIMESTAMP + ")"
													+ " FROM " + TABLE_CHECKIN
													+ " WHERE " + COLUMN_CHK_RIDER_NUMBER + "=?1"
													+ " AND " + COLUMN_CHK_STATUS + "=?2";

	/**
	 * Returns each DNS row's own timestamp and device, which insertDNSinCloud sends unchanged,
	 * with its cloud ID and rowid.
	 */
	private final String QUERY_DNS				= "SELECT " + COLUMN_CHK_RIDER_NUMBER + ","
														+ COLUMN_CHK_CHECKPOINT + "," + COLUMN_CHK_TIMESTAMP
														+ "," + COLUMN_CHK_DEVICE_ID + "," + COLUMN_CHK_DBX_ID + ",rowid"
														+ " FROM " + TABLE_CHECKIN
														+ " WHERE " + COLUMN_CHK_CHECKPOINT + "=?"
														+ " AND " + COLUMN_CHK_STATUS + " = '" + STATUS_DNS + "'";

	// 1 if the rider has a DNS entry
	private static final String SUBQUERY_RIDER_DNS = "(SELECT MIN(1, COUNT(*)) FROM "
		+ TABLE_CHECKIN + " C1 "
		+ " WHERE C1." + COLUMN_CHK_RIDER_NUMBER + "=" + TABLE_REGISTRATION + "." + COLUMN_REG_RIDER_NUMBER
		+ " AND C1." + COLUMN_CHK_STATUS + "='" + STATUS_DNS + "')";

	// 1 if the rider has a DNF entry
	private static final String SUBQUERY_RIDER_DNF = "(SELECT MIN(1, COUNT(*)) FROM "
		+ TABLE_CHECKIN + " C1 "
		+ " WHERE C1." + COLUMN_CHK_RIDER_NUMBER + "=" + TABLE_REGISTRATION + "." + COLUMN_REG_RIDER_NUMBER
		+ " AND C1." + COLUMN_CHK_STATUS + "='" + STATUS_DNF + "')";

	// 1 if the rider has a SKIP entry at this checkpoint
	private static final String SUBQUERY_RIDER_SKIP = "(SELECT MIN(1, COUNT(*)) FROM "
		+ TABLE_CHECKIN + " C1 "
		+ " WHERE C1." + COLUMN_CHK_RIDER_NUMBER + "=" + TABLE_REGISTRATION + "." + COLUMN_REG_RIDER_NUMBER
		+ " AND C1." + COLUMN_CHK_CHECKPOINT + "=?1 "
		+ " AND C1." + COLUMN_CHK_STATUS + "='" + STATUS_SKIP + "')";

	// Rider's time at checkpoint
	private static final String SUBQUERY_RIDER_TIME = "(SELECT MIN(" + COLUMN_CHK_TIMESTAMP + ") "
		+ " FROM " + TABLE_CHECKIN
		+ " WHERE " + TABLE_CHECKIN + "." + COLUMN_CHK_RIDER_NUMBER
		+ "=" + TABLE_REGISTRATION + "." + COLUMN_REG_RIDER_NUMBER
		+ " AND (" + TABLE_CHECKIN + "." + COLUMN_CHK_STATUS + "='" + STATUS_OK + "'"
		+ " OR " + TABLE_CHECKIN + "." + COLUMN_CHK_STATUS + "='" + STATUS_UNREG + "'"
		+ " OR " + TABLE_CHECKIN + "." + COLUMN_CHK_STATUS + "='" + STATUS_DNS_ZOMBIE + "'"
		+ " OR " + TABLE_CHECKIN + "." + COLUMN_CHK_STATUS + "='" + STATUS_DNF_ZOMBIE + "')"
		+ " AND " + TABLE_CHECKIN + "." + COLUMN_CHK_CHECKPOINT + "=?1)";

	/**
	 * Returns one row per DNF check-in row, so a rider with DNF rows at two checkpoints appears
	 * twice. QUERY_ALL_DNS below behaves the same way for DNS.
	 */
	private static final String	QUERY_ALL_DNF		= "SELECT " + COLUMN_CHK_RIDER_NUMBER
													+ " FROM " + TABLE_CHECKIN
													+ " WHERE " + COLUMN_CHK_STATUS + "='" + STATUS_DNF + "'";

	private static final String QUERY_ALL_DNS		= "SELECT " + COLUMN_CHK_RIDER_NUMBER
													+ " FROM " + TABLE_CHECKIN
													+ " WHERE " + COLUMN_CHK_STATUS + "='" + STATUS_DNS + "'";

	/**
	 * Lists the riders that INSERT_DNS would mark for checkpoint ?1: registered riders with no
	 * check-in row of any status there. Run before INSERT_DNS it previews the insert; after it,
	 * the list for that checkpoint is empty.
	 */
	private final String QUERY_DNS_2B		= "SELECT " + COLUMN_REG_RIDER_NUMBER
													+ " FROM " + TABLE_REGISTRATION
													+ " WHERE NOT EXISTS (SELECT * FROM " + TABLE_CHECKIN
													+ " WHERE " + TABLE_CHECKIN + "." + COLUMN_CHK_RIDER_NUMBER + "="
													+ TABLE_REGISTRATION + "." + COLUMN_REG_RIDER_NUMBER
													+ " AND " + COLUMN_CHK_CHECKPOINT + "=?1)";

	private static final String DELETE_CHECKINS_FOR_CHECKPOINT	= "DELETE FROM " + TABLE_CHECKIN
																+ "WHERE " + COLUMN_CHK_CHECKPOINT + "=?";
	/**
	 * Removes registrations only. Check-in rows stay and may then refer to rider numbers that are
	 * no longer registered; the LEFT JOIN in QUERY_CHECKINS_FOR_CHECKPOINT still lists those, with
	 * a NULL name.
	 */
	private static final String	DELETE_ALL_REGISTRATIONS		= "DELETE FROM " + TABLE_REGISTRATION;

	/**
	 * The bound text is a last-name prefix: LIKE against prefix || '%' matches names that start
	 * with it. SQLite's LIKE ignores case for ASCII letters by default, so a lowercase prefix
	 * matches a capitalised name, and a % or _ inside the prefix acts as a wildcard.
	 */
	private static final String QUERY_ALPHA_MATCH	= "SELECT " + COLUMN_DEF_REVERSED_NAME + ","
													+ COLUMN_REG_RIDER_NUMBER + "," + COLUMN_ROWID
													+ " FROM " + TABLE_REGISTRATION
													+ " WHERE " + COLUMN_REG_LAST_NAME + " LIKE ? || '%'"
													+ " ORDER BY " + COLUMN_REG_LAST_NAME + ","
													+ COLUMN_REG_FIRST_NAME + "," + COLUMN_REG_RIDER_NUMBER;
	
	/**
	 * Same prefix match, returning only rider number and _id. With no ORDER BY, the row order is
	 * whatever SQLite produces.
	 */
	private static final String QUERY_SIMPLE_ALPHA_MATCH	= "SELECT " + COLUMN_REG_RIDER_NUMBER + "," + COLUMN_ROWID
															+ " FROM " + TABLE_REGISTRATION
															+ " WHERE " + COLUMN_REG_LAST_NAME + " LIKE ? || '%'";
	
	/**
	 * Prefix match that also drops riders who already have an OK or SKIP row at checkpoint ?2, or
	 * a DNS or DNF row at any checkpoint. Example at checkpoint 3: a rider with OK at 3 is
	 * dropped, a rider with OK only at 2 stays, and a rider with DNF at 1 is dropped from every
	 * checkpoint's search. UNREG, DUP and zombie rows do not exclude a rider.
	 */
	private static final String QUERY_ALPHA_MATCH_LIMITED_BY_CHECKPOINT	= "SELECT R." + COLUMN_DEF_REVERSED_NAME + ","
								  										+ "R." + COLUMN_REG_RIDER_NUMBER + ","
								  										+ "R." + COLUMN_ROWID
														  				+ " FROM " + TABLE_REGISTRATION + " R "
																		+ " WHERE R." + COLUMN_REG_LAST_NAME + " LIKE ?1 || '%' "
																		+ " AND NOT EXISTS"
																		+ "(SELECT * FROM " + TABLE_CHECKIN + " C"
																		+ " WHERE C." + COLUMN_CHK_RIDER_NUMBER + "="
																		+ "R." + COLUMN_REG_RIDER_NUMBER
																// Rider is not already checked in for this checkpoint
																		+ " AND ((C." + COLUMN_CHK_CHECKPOINT + "=?2"
																		+ " AND (C." + COLUMN_CHK_STATUS + "='" + STATUS_OK + "'"
																		+ " OR C." + COLUMN_CHK_STATUS + "='" + STATUS_SKIP +  "'))"
																// Rider has not already DNS'd or DNF'd
																		+ " OR (C." + COLUMN_CHK_STATUS + "='" + STATUS_DNF + "'"
																		+ " OR C." + COLUMN_CHK_STATUS + "='" + STATUS_DNS + "')))"
																		+ "ORDER BY " + COLUMN_REG_LAST_NAME + ","
																		+ COLUMN_REG_FIRST_NAME + "," + COLUMN_REG_RIDER_NUMBER;

	/**
	 * Same filtering as the query above, returning only rider number and _id, with no ordering.
	 */
	private static final String	QUERY_SIMPLE_ALPHA_MATCH_LIMITED_BY_CHECKPOINT	= "SELECT R." + COLUMN_REG_RIDER_NUMBER + ","
								  												+ "R." + COLUMN_ROWID
														  						+ " FROM " + TABLE_REGISTRATION + " R "
																				+ " WHERE R." + COLUMN_REG_LAST_NAME + " LIKE ?1 || '%'"
																				+ " AND NOT EXISTS"
																				+ "(SELECT * FROM " + TABLE_CHECKIN + " C"
																				+ " WHERE C." + COLUMN_CHK_RIDER_NUMBER + "="
																				+ "R." + COLUMN_REG_RIDER_NUMBER
																// Rider is not already checked in for this checkpoint
																				+ " AND ((C." + COLUMN_CHK_CHECKPOINT + "=?2"
																				+ " AND (C." + COLUMN_CHK_STATUS + "='" + STATUS_OK + "'"
																				+ " OR C." + COLUMN_CHK_STATUS + "='" + STATUS_SKIP +  "'))"
																// Rider has not already DNS'd or DNF'd
																				+ " OR (C." + COLUMN_CHK_STATUS + "='" + STATUS_DNF + "'"
																				+ " OR C." + COLUMN_CHK_STATUS + "='" + STATUS_DNS + "')))";

	/**
	 * Bound with one rider number; since RiderNumber is unique in Registration, at most one row
	 * can match. Its ten columns start with the rider number, unlike the column list
	 * getRiderRegistration passes to query().
	 */
	private static final String	QUERY_RIDER		= "SELECT "
												+ COLUMN_REG_RIDER_NUMBER
												+ "," + COLUMN_REG_FIRST_NAME
												+ "," + COLUMN_REG_LAST_NAME
												+ "," + COLUMN_REG_GENDER
												+ "," + COLUMN_REG_CITY
												+ "," + COLUMN_REG_STATE
												+ "," + COLUMN_REG_PHONE
												+ "," + COLUMN_REG_EMERGENCY_CONTACT
												+ "," + COLUMN_REG_EMERGENCY_PHONE
												+ "," + COLUMN_REG_TSHIRT
												+ " FROM " + TABLE_REGISTRATION
												+ " WHERE " + COLUMN_REG_RIDER_NUMBER + "=?";

	// Check-ins of one rider, duplicates excluded
	private static final String	QUERY_RIDER_CHECKINS	= "SELECT " + COLUMN_CHK_CHECKPOINT
														+ "," + COLUMN_CHK_STATUS
														+ "," + COLUMN_CHK_TIMESTAMP
														+ "," + COLUMN_ROWID
														+ " FROM " + TABLE_CHECKIN
														+ " WHERE " + COLUMN_CHK_RIDER_NUMBER + "=?"
														+ " AND " + COLUMN_CHK_STATUS + "<> '" + STATUS_DUP + "'"
														+ " ORDER BY " + COLUMN_CHK_TIMESTAMP;
	
	/**
	 * Returns every check-in row of every status, unfiltered and unsorted. Cursor columns 0 to 5
	 * are rider, checkpoint, timestamp, status, device and cloud ID, in that order.
	 */
	private static final String	QUERY_EXPORT_CHECKINS	= "SELECT " + COLUMN_CHK_RIDER_NUMBER
														+ "," + COLUMN_CHK_CHECKPOINT
														+ "," + COLUMN_CHK_TIMESTAMP
														+ "," + COLUMN_CHK_STATUS
														+ "," + COLUMN_CHK_DEVICE_ID
														+ "," + COLUMN_CHK_DBX_ID
														+ " FROM " + TABLE_CHECKIN;
	
	// Individual check-ins at one checkpoint, latest first
	private static final String	QUERY_CHECKINS_FOR_CHECKPOINT	= "SELECT " + TABLE_CHECKIN + "." + COLUMN_CHK_RIDER_NUMBER + " AS " + COLUMN_CHK_RIDER_NUMBER
														+ "," + COLUMN_CHK_STATUS
														+ "," + COLUMN_CHK_TIMESTAMP
														+ "," + COLUMN_DEF_FULL_NAME
														+ "," + COLUMN_REG_TSHIRT
														+ "," + COLUMN_CHK_DBX_ID
														+ "," + TABLE_CHECKIN + "." + COLUMN_ROWID
														+ " FROM " + TABLE_CHECKIN
														+ " LEFT JOIN " + TABLE_REGISTRATION
														+ " ON " + TABLE_CHECKIN + "." + COLUMN_CHK_RIDER_NUMBER + "="
														+ TABLE_REGISTRATION + "." + COLUMN_REG_RIDER_NUMBER
														+ " WHERE " + COLUMN_CHK_CHECKPOINT + "= ?"
														+ " AND " + COLUMN_CHK_STATUS + "!='" + STATUS_DNS + "'"
														+ " AND " + COLUMN_CHK_STATUS + "!='" + STATUS_DNF + "'"
														+ " AND " + COLUMN_CHK_STATUS + "!='" + STATUS_SKIP + "'"
														+ " ORDER BY " + COLUMN_CHK_TIMESTAMP + " DESC";

	/**
	 * All four arguments must equal the stored text exactly, so the timestamp must be in the form
	 * formatTimestamp produces. A time formatted any other way does not match, and the duplicate
	 * check then lets the row through.
	 */
	private static final String	QUERY_RAW_CHECKIN		= "SELECT " + COLUMN_CHK_TIMESTAMP									
														+ " FROM " + TABLE_CHECKIN 
														+ " WHERE " + COLUMN_CHK_RIDER_NUMBER + "=?"
														+ " AND " + COLUMN_CHK_CHECKPOINT + "=?"
														+ " AND " + COLUMN_CHK_TIMESTAMP + "=?"
														+ " AND " + COLUMN_CHK_STATUS + "=?";
	
	// Riders not yet arrived at a checkpoint
	private static final String QUERY_MISSING_RIDERS = "SELECT " + COLUMN_REG_RIDER_NUMBER					
														+ "," + COLUMN_DEF_FULL_NAME
														+ "," + SUBQUERY_RIDER_DNS + " AS " + STATUS_DNS + " "
														+ "," + SUBQUERY_RIDER_DNF + " AS " + STATUS_DNF + " "
														+ "," + SUBQUERY_RIDER_SKIP + " AS " + STATUS_SKIP + " "
														+ "," + COLUMN_ROWID
														+ " FROM " + TABLE_REGISTRATION
														+ " WHERE " + COLUMN_REG_RIDER_NUMBER
														+ " NOT IN (SELECT DISTINCT " + COLUMN_CHK_RIDER_NUMBER
														+ " FROM " + TABLE_CHECKIN
														+ " WHERE (" + COLUMN_CHK_STATUS + " = '" + STATUS_OK + "'"
														+ " OR " + COLUMN_CHK_STATUS + " = '" + STATUS_UNREG + "'"
														+ " OR " + COLUMN_CHK_STATUS + " = '" + STATUS_DNF_ZOMBIE + "'"
														+ " OR " + COLUMN_CHK_STATUS + " = '" + STATUS_DNS_ZOMBIE + "')"
														+ " AND " + COLUMN_CHK_CHECKPOINT + "=?1)";

    /**
     * Sorts by the DNS, DNF and SKIP flag columns first, each 0 or 1 ascending, so riders with no
     * flags lead. A rider with DNS = 1 comes after every rider with DNS = 0, whatever the number;
     * within equal flags, the rider number decides.
     */
    private static final String MISSING_RIDERS_ORDER_BY_NUMBER = " ORDER BY " +
		STATUS_DNS + "," +
		STATUS_DNF + "," +
		STATUS_SKIP + "," +
		COLUMN_REG_RIDER_NUMBER;
    /**
     * Same flag ordering, then last name and first name instead of rider number.
     */
    private static final String MISSING_RIDERS_ORDER_BY_NAME = " ORDER BY " +
		STATUS_DNS + "," +
		STATUS_DNF + "," +
		STATUS_SKIP + "," +
		COLUMN_REG_LAST_NAME + "," +
		COLUMN_REG_FIRST_NAME;

	// Riders who have arrived at a checkpoint
	private static final String QUERY_ARRIVED_RIDERS = "SELECT " + COLUMN_REG_RIDER_NUMBER
														+ "," + COLUMN_DEF_FULL_NAME
														+ "," + SUBQUERY_RIDER_TIME + " AS " + COLUMN_CHK_TIMESTAMP + " "
														+ "," + SUBQUERY_RIDER_DNS + " AS " + STATUS_DNS + " "
														+ "," + SUBQUERY_RIDER_DNF + " AS " + STATUS_DNF + " "
														+ "," + SUBQUERY_RIDER_SKIP + " AS " + STATUS_SKIP + " "
														+ "," + COLUMN_ROWID
														+ " FROM " + TABLE_REGISTRATION
														+ " WHERE " + COLUMN_REG_RIDER_NUMBER
														+ " IN (SELECT DISTINCT " + COLUMN_CHK_RIDER_NUMBER
														+ " FROM " + TABLE_CHECKIN
														+ " WHERE (" + COLUMN_CHK_STATUS + " = '" + STATUS_OK + "'"
														+ " OR " + COLUMN_CHK_STATUS + " = '" + STATUS_UNREG + "'"
														+ " OR " + COLUMN_CHK_STATUS + " = '" + STATUS_DNF_ZOMBIE + "'"
														+ " OR " + COLUMN_CHK_STATUS + " = '" + STATUS_DNS_ZOMBIE + "')"
														+ " AND " + COLUMN_CHK_CHECKPOINT + "=?1)";

	/**
	 * Returns one rider number per arrival-type row at checkpoint ?1, with no DISTINCT and no join
	 * to Registration. A rider with two such rows repeats, and unregistered rider numbers are
	 * included.
	 */
	private static final String QUERY_ARRIVED_RIDER_NUMBERS = "SELECT " + COLUMN_CHK_RIDER_NUMBER
														+ " FROM " + TABLE_CHECKIN
														+ " WHERE (" + COLUMN_CHK_STATUS + " = '" + STATUS_OK + "'"
														+ " OR " + COLUMN_CHK_STATUS + " = '" + STATUS_UNREG + "'"
														+ " OR " + COLUMN_CHK_STATUS + " = '" + STATUS_DNF_ZOMBIE + "'"
														+ " OR " + COLUMN_CHK_STATUS + " = '" + STATUS_DNS_ZOMBIE + "')"
														+ " AND " + COLUMN_CHK_CHECKPOINT + "=?1";

    /**
     * These endings are appended only to QUERY_ARRIVED_RIDERS, whose FROM clause is Registration
     * alone. That is why RiderNumber, LastName and FirstName resolve to registration columns
     * without a table prefix.
     */
    private static final String ARRIVED_RIDERS_ORDER_BY_NUMBER = " ORDER BY " +
		COLUMN_REG_RIDER_NUMBER;
    private static final String ARRIVED_RIDERS_ORDER_BY_NAME = " ORDER BY " +
		COLUMN_REG_LAST_NAME +"," +
		COLUMN_REG_FIRST_NAME;
    /**
     * The time sorts compare the Timestamp value as stored text, so the order follows the string
     * form written by formatTimestamp.
     */
    private static final String ARRIVED_RIDERS_ORDER_BY_LATEST_TIME = " ORDER BY " +
		COLUMN_CHK_TIMESTAMP + " DESC";
    private static final String ARRIVED_RIDERS_ORDER_BY_EARLIEST_TIME = " ORDER BY " +
		COLUMN_CHK_TIMESTAMP + " ASC";
	
	/**
	 * SQLiteOpenHelper opens the file on the first getReadableDatabase or getWritableDatabase
	 * call, which is also when onCreate or onUpgrade runs. Every method here reaches SQLite
	 * through this helper.
	 */
	protected final MyDBOpenHelper	mDatabaseOpenHelper;
	
	/**
	 * The context is used only on the first call, to build the instance. Later calls ignore it and
	 * return the same object.
	 */
	public static RiderDatabase getRiderDatabase(Context context)
	{
		if (mRiderDatabase == null)
		{
			mRiderDatabase = new RiderDatabase(context);
		}
		return mRiderDatabase;
	}
	
	/**
	 * Constructing the helper does not open or create the database; that waits for the first
	 * query.
	 */
	public RiderDatabase(Context context)
	{
		Log.d(TAG, "RiderDatabase constructor");
		mDatabaseOpenHelper = new MyDBOpenHelper(context);
	}
	
	protected MyDBOpenHelper getDbHelper()
	{
		return mDatabaseOpenHelper;
	}
	
	// Register a new checkin
	// Insert checkin into local database
	// And optionally into cloud database
	// Insert into cloud database will only happen if there isn't already a cloud ID associated with
	// this check-in
	public boolean insertAndOptionallyPropagateCheckin(int riderNumber, int checkpointNumber, Date timestamp,
													   String status, String deviceID, boolean insertInCloud,
													   String cloudID)
	{
		// Sends to the cloud only when propagation is requested and no cloud ID is supplied, then
		// stores the ID the connector returns with the local row. A caller that passes a non-empty
		// cloudID gets the row stored under that ID with no send. The local write goes through
		// insertCheckinIfNotAlreadyInDB whatever happened in the cloud step, so the return value
		// is true only when a new local row was written.
		Log.d(TAG, "insertCheckinAndOptionallyPropagate, rider number " + riderNumber +
					", Cloud ID:" + cloudID +
					", propagate: " + insertInCloud);

		// If this check-in is not already in the cloud, add it
		Log.d(TAG, "existing Cloud ID = " + cloudID);
		if (insertInCloud && (cloudID == null || cloudID.length() == 0))
		{
			Log.d(TAG, "Propagating to Firebase");
			cloudID = FirebaseConnector.insertCheckin(riderNumber,
											checkpointNumber,
											timestamp,
											status,
											deviceID);
		}
		// In any event, only add to local DB if this check-in is not already there
		return insertCheckinIfNotAlreadyInDB(
				riderNumber,
				checkpointNumber,
				timestamp,
				status,
				deviceID,
				cloudID);
	}

	/**
	 * Synchronized on this instance, so two threads using the same RiderDatabase cannot both pass
	 * the duplicate check and insert the same row through this method. A row counts as a duplicate
	 * when rider, checkpoint, formatted timestamp and status all match; device and cloud ID are
	 * not compared.
	 */
	public synchronized boolean insertCheckinIfNotAlreadyInDB(int riderNumber, int checkpointNumber,
						 				Date timestamp, String status, String deviceID, String cloudID)
	{
		// If this check-in is already in the local DB, do nothing-- we don't want duplicates!
		if (alreadyHaveCheckin(riderNumber, checkpointNumber, timestamp, status))
		{
			return false;
		}
		else
		{
			// Otherwise we can insert it
			insertCheckin(riderNumber,
					checkpointNumber,
					timestamp,
					status,
					deviceID,
					cloudID);
			return true;
		}
	}
	
	/**
	 * Writes every registration field, including the cloud ID. SQLiteDatabase.insert returns -1
	 * rather than throwing when a constraint fails, so a repeated rider number leaves the existing
	 * row and this method returns normally.
	 */
	public void insertRiderRegistration(RiderRegistration registration)
	{
		SQLiteDatabase dbWriter = getDbHelper().getWritableDatabase();

		ContentValues vals = new ContentValues();
		
		vals.put(COLUMN_REG_RIDER_NUMBER,			registration.getRiderNumber());
		vals.put(COLUMN_REG_FIRST_NAME,				registration.getFirstName());
		vals.put(COLUMN_REG_LAST_NAME, 				registration.getLastName());
		vals.put(COLUMN_REG_GENDER, 				registration.getGender());
        vals.put(COLUMN_REG_CITY, 					registration.getCity());
        vals.put(COLUMN_REG_STATE, 					registration.getState());
        vals.put(COLUMN_REG_PHONE, 					registration.getPhone());
        vals.put(COLUMN_REG_EMERGENCY_CONTACT, registration.getEmergencyContact());
        vals.put(COLUMN_REG_EMERGENCY_PHONE, registration.getEmergencyPhone());
        vals.put(COLUMN_REG_TSHIRT, 				registration.getTshirtSize());
        vals.put(COLUMN_REG_CLOUD_ID,			registration.getCloudID());
		
		dbWriter.insert(TABLE_REGISTRATION, null, vals);
	}

	/**
	 * Empties Registration and leaves Checkin untouched. Both rider-list loaders call it before
	 * inserting a fresh list.
	 */
	public void deleteAllRegistrations()
	{
		Log.d(TAG, "deleteAllRegistrations");
		SQLiteDatabase dbWriter = getDbHelper().getWritableDatabase();
		dbWriter.execSQL(DELETE_ALL_REGISTRATIONS);
	}
	
	/**
	 * COUNT(*) yields exactly one row even for an empty table, so moveToFirst succeeds and getInt
	 * reads 0.
	 */
	public int getRegistrationCount()
	{
		Log.d(TAG, "getRegistrationCount");
		SQLiteDatabase dbReader = getDbHelper().getReadableDatabase();
		Cursor c = dbReader.rawQuery(QUERY_REGISTRATION_COUNT, new String[] {});
		c.moveToFirst();

		int count = c.getInt(0);
		Log.d(TAG, "count = " + count);
		c.close();
		return count;
	}
	
	public int getHighestRiderNumber()
	{
		Log.d(TAG, "getHighestRiderNumber");
		SQLiteDatabase dbReader = getDbHelper().getReadableDatabase();
		Cursor c = dbReader.rawQuery(QUERY_HIGH_RIDER_NUMBER, new String[] {});
		c.moveToFirst();
		
		int maxRiderNumber = c.getInt(0);
		c.close();
		return maxRiderNumber;
	}

	// Number of DNS riders
	public int getNumDNS()
	{
		Log.d(TAG, "getNumDNS");
		SQLiteDatabase dbReader = getDbHelper().getReadableDatabase();
		Cursor c = dbReader.rawQuery(QUERY_NUM_DNS, new String[] {});
		c.moveToFirst();
		
		int numDNS = c.getInt(0);
		c.close();
		return numDNS;
	}
	
	// Number of DNF riders
	public int getNumDNF()
	{
		Log.d(TAG, "getNumDNF");
		SQLiteDatabase dbReader = getDbHelper().getReadableDatabase();
		Cursor c = dbReader.rawQuery(QUERY_NUM_DNF, new String[] {});
		c.moveToFirst();

		int numDNF = c.getInt(0);
		c.close();
		return numDNF;
	}

	/**
	 * Counts distinct riders with an OK row at the checkpoint, so the number is riders, not
	 * check-in rows.
	 */
	public int getCheckinCount(int checkpointNumber)
	{
		Log.d(TAG, "getCheckinCount for checkpoint " + checkpointNumber);
		SQLiteDatabase dbReader = getDbHelper().getReadableDatabase();
		Cursor c = dbReader.rawQuery(QUERY_CHECKIN_COUNT, new String[] { Integer.toString(checkpointNumber) });
		c.moveToFirst();
		
		int count = c.getInt(0);
		Log.d(TAG, "count = " + count);
		c.close();
		return count;
	}
	
	/**
	 * Counterpart to getCheckinCount for non-OK statuses at the same checkpoint, also counted once
	 * per rider.
	 */
	public int getCheckpointMiscCount(int checkpointNumber)
	{
		Log.d(TAG, "getCheckinCount for checkpoint " + checkpointNumber);
		SQLiteDatabase dbReader = getDbHelper().getReadableDatabase();
		Cursor c = dbReader.rawQuery(QUERY_CHECKPOINT_MISC_COUNT, new String[] { Integer.toString(checkpointNumber) });
		c.moveToFirst();
		
		int count = c.getInt(0);
		Log.d(TAG, "count = " + count);
		c.close();
		return count;
	}

	/**
	 * Unlike the per-checkpoint counts, this adds up rows, not riders, across all checkpoints.
	 */
	public int getTotalCheckinCount()
	{
		Log.d(TAG, "getTotalCheckinCount");
		SQLiteDatabase dbReader = getDbHelper().getReadableDatabase();
		Cursor c = dbReader.rawQuery(QUERY_TOTAL_CHECKIN_COUNT, new String[] { });
		c.moveToFirst();
		
		int count = c.getInt(0);
		Log.d(TAG, "count = " + count);
		c.close();
		return count;
	}
	
	/**
	 * Row count of every non-OK status over all checkpoints, DUP rows included.
	 */
	public int getTotalMiscCount()
	{
		Log.d(TAG, "getTotalMiscCount");
		SQLiteDatabase dbReader = getDbHelper().getReadableDatabase();
		Cursor c = dbReader.rawQuery(QUERY_TOTAL_MISC_COUNT, new String[] { });
		c.moveToFirst();
		
		int count = c.getInt(0);
		Log.d(TAG, "count = " + count);
		c.close();
		return count;
	}

	/**
	 * Checks only OK rows at the given checkpoint. A non-empty cursor is enough; the timestamp
	 * column is not read.
	 */
	public boolean didRiderCheckIn(int riderNumber, int checkpointNumber)
	{
		Log.d(TAG, "getRiderCheckIn, rider # " + riderNumber + ", checkpoint " + checkpointNumber);
		SQLiteDatabase dbReader = getDbHelper().getReadableDatabase();
		Cursor c = dbReader.rawQuery(QUERY_RIDER_CHECKIN_AT_CHECKPOINT,
									new String[]
									{ Integer.toString(riderNumber), Integer.toString(checkpointNumber) });
		int numRows = c.getCount();
		c.close();
		Log.d(TAG, numRows + " rows returned");
		return numRows > 0;
	}

	// Check whether a rider has a zombie (DNS/DNF) entry of the given type
	public boolean isRiderZombie(int riderNumber, String type)
	{
		Log.d(TAG, "zombie check, rider # " + riderNumber + ", type " + type);
		SQLiteDatabase dbReader = getDbHelper().getReadableDatabase();
		// Matches the type string against Status at any checkpoint, so passing STATUS_DNS_ZOMBIE
		// asks whether the rider has a ZDNS row anywhere.
		Cursor c = dbReader.rawQuery(QUERY_ZOMBIE,
				new String[]
				{ Integer.toString(riderNumber), type});
		int numRows = c.getCount();
		c.close();
		Log.d(TAG, numRows + " rows returned");
		return numRows > 0;
	}

	/**
	 * Formats the Date with formatTimestamp first, so it compares equal to timestamps stored by
	 * insertCheckin, which uses the same formatter.
	 */
	public boolean alreadyHaveCheckin(int riderNumber, int checkpointNumber, Date timestamp, String status)
	{
		return alreadyHaveCheckinRaw(Integer.toString(riderNumber), Integer.toString(checkpointNumber), 
									formatTimestamp(timestamp), status);
	}

	/**
	 * Takes already-formatted strings. Rider and checkpoint are bound as text, and SQLite applies
	 * the INT columns' numeric affinity to them before comparing, so "12" matches a stored 12.
	 */
	public boolean alreadyHaveCheckinRaw(String riderNumber, String checkpointNumber, String timestampString, String status)
	{
		SQLiteDatabase dbReader = getDbHelper().getReadableDatabase();
		Cursor c = dbReader.rawQuery(QUERY_RAW_CHECKIN, new String[] { riderNumber, checkpointNumber, timestampString, status });
		int res = c.getCount();
		c.close();
		return res > 0;
	}

	/**
	 * Returns null when no row has this rider number. The rider number in the result is the
	 * argument, since the column list leaves it out. Columns are read by position, so the order of
	 * names in the projection must match indexes 0 to 9 below.
	 */
	public RiderRegistration getRiderRegistration(int riderNumber)
	{
		SQLiteDatabase dbReader = getDbHelper().getReadableDatabase();
		Cursor c = dbReader.query(TABLE_REGISTRATION,
				new String[]
				{
						COLUMN_REG_FIRST_NAME,
						COLUMN_REG_LAST_NAME,
						COLUMN_REG_GENDER,
						COLUMN_REG_CITY,
						COLUMN_REG_STATE,
						COLUMN_REG_PHONE,
						COLUMN_REG_EMERGENCY_CONTACT,
						COLUMN_REG_EMERGENCY_PHONE,
						COLUMN_REG_TSHIRT,
						COLUMN_REG_CLOUD_ID
				}, COLUMN_REG_RIDER_NUMBER + "=?",
				new String[] { String.valueOf(riderNumber) }, null, null, null);

		if (c.getCount() == 0)
		{
			c.close();
			return null;
		}
		else
		{
			c.moveToFirst();
			String firstName = c.getString(0);
			String lastName = c.getString(1);
			String gender = c.getString(2);
			String city = c.getString(3);
			String state = c.getString(4);
			String phone = c.getString(5);
			String emergencyContact = c.getString(6);
			String emergencyPhone = c.getString(7);

			String tshirtSize = c.getString(8);
			String cloudID = c.getString(9);

			c.close();
			return new RiderRegistration(
					riderNumber,
					firstName,
					lastName,
					gender,
					city,
					state,
					phone,
					emergencyContact,
					emergencyPhone,
					tshirtSize,
					cloudID);
		}
	}
	
	/**
	 * Writes without any duplicate check; insertCheckinIfNotAlreadyInDB is the guarded path. The
	 * timestamp goes through formatTimestamp, so alreadyHaveCheckin and deleteCheckin can later
	 * match it as text.
	 */
	public void insertCheckin(int riderNumber,
							  int checkpointNumber,
							  Date timestamp,
							  String status,
							  String deviceID,
							  String cloudID)
	{
		SQLiteDatabase dbWriter = getDbHelper().getWritableDatabase();
		ContentValues vals = new ContentValues();

		vals.put(COLUMN_CHK_RIDER_NUMBER, riderNumber);
		vals.put(COLUMN_CHK_CHECKPOINT, checkpointNumber);
		vals.put(COLUMN_CHK_TIMESTAMP, formatTimestamp(timestamp));
		vals.put(COLUMN_CHK_STATUS, status);
		vals.put(COLUMN_CHK_DEVICE_ID, deviceID);
		vals.put(COLUMN_CHK_DBX_ID, cloudID);

		dbWriter.insert(TABLE_CHECKIN, null, vals);

	}
	
	/**
	 * Stores the strings as given. Because RiderNumber and Checkpoint have INT affinity, SQLite
	 * converts numeric text such as "12" to the integer 12 on insert, so these rows match the
	 * integer-bound queries. The timestamp is stored as passed, without reformatting.
	 */
	public void insertRawCheckin(String riderNumber,
								 String checkpointNumber,
								 String timestamp,
								 String status,
								 String deviceID,
								 int placeholder)
	{
		// Note: the cloud ID is left unset here.

		SQLiteDatabase dbWriter = getDbHelper().getWritableDatabase();
		ContentValues vals = new ContentValues();
		
		vals.put(COLUMN_CHK_RIDER_NUMBER, riderNumber);
		vals.put(COLUMN_CHK_CHECKPOINT, checkpointNumber);
		vals.put(COLUMN_CHK_TIMESTAMP, timestamp);
		vals.put(COLUMN_CHK_STATUS, status);
		vals.put(COLUMN_CHK_DEVICE_ID, deviceID);

		dbWriter.insert(TABLE_CHECKIN, null, vals);
	}
	
	/**
	 * Replaces the cloud ID on every row holding the old one and returns how many rows changed,
	 * which is 0 when none hold it.
	 */
	public int updateCloudID(String cloudID, String newCloudID)
	{
		SQLiteDatabase dbWriter = getDbHelper().getWritableDatabase();
		ContentValues vals = new ContentValues();
		vals.put(COLUMN_CHK_DBX_ID, newCloudID);
		return dbWriter.update(TABLE_CHECKIN,
							   vals,
							   COLUMN_CHK_DBX_ID + "=?",
							   new String[] { cloudID });
	}

	/**
	 * Deletes every row carrying this cloud ID; the ?1 placeholder takes the single argument.
	 * Nothing is sent to the cloud from here.
	 */
	public void deleteCheckin(String cloudID)
	{
		SQLiteDatabase dbWriter = getDbHelper().getWritableDatabase();
		int result = dbWriter.delete(TABLE_CHECKIN,
								COLUMN_CHK_DBX_ID + "=?1",
								new String[] { cloudID });
		Log.d(TAG, result + " rows deleted from Checkin table");
	}
	
	/**
	 * When propagate is set, the cloud copy is deleted first, by cloudID. The local delete then
	 * matches rider, timestamp text and checkpoint, so every local row sharing those three values
	 * is removed.
	 */
	public void deleteCheckin(int riderNumber,
							  String timestampString,
							  String statusString,
							  int checkpoint,
							  boolean propagate,
							  String cloudID)
	{
		Log.d(TAG, "RD.deleteCheckin , rider # " +
				riderNumber +
				", Cloud ID:" + cloudID);

		if (propagate)
		{
			FirebaseConnector.deleteCheckin(cloudID);
		}

		SQLiteDatabase dbWriter = getDbHelper().getWritableDatabase();
		int result = dbWriter.delete(TABLE_CHECKIN,
				COLUMN_CHK_RIDER_NUMBER + "=?1" + " AND " +
				COLUMN_CHK_TIMESTAMP + "=?2" + " AND " +
				COLUMN_CHK_CHECKPOINT + "=?3",
				new String[] {
						Integer.toString(riderNumber),
						timestampString,
						Integer.toString(checkpoint)});
		Log.d(TAG, result + " rows deleted from Checkin table");
	}

	/**
	 * Converts a Date into the stored timestamp text with Util.databaseDateFormat. insertCheckin,
	 * insertDNS and alreadyHaveCheckin all use it, so a Date written by one compares equal as text
	 * in the others.
	 */
	protected static String formatTimestamp(Date timestamp)
	{
		return Util.databaseDateFormat.format(timestamp);
	}
	
	/**
	 * Each cursor-returning method hands the cursor to the caller, who must close it; these
	 * methods do not keep a reference.
	 */
	public Cursor getAlphaMatchCursor(String lastNamePrefix)
	{
		Log.d(TAG, "getAlphaMatchCursor");
		SQLiteDatabase dbReader = getDbHelper().getReadableDatabase();
		Log.d(TAG, "Alpha match query: " + QUERY_ALPHA_MATCH);
		return dbReader.rawQuery(QUERY_ALPHA_MATCH, new String[] { lastNamePrefix });
	}
	
	/**
	 * Argument order matters: the prefix binds ?1 and the checkpoint binds ?2.
	 */
	public Cursor getAlphaMatchCursorLimitedByCheckpoint(String lastNamePrefix, int checkpointNumber)
	{
		Log.d(TAG, "getAlphaMatchCursorLimitedByCheckpoint");
		SQLiteDatabase dbReader = getDbHelper().getReadableDatabase();
		Log.d(TAG, "Alpha match query: " + QUERY_ALPHA_MATCH_LIMITED_BY_CHECKPOINT);
		return dbReader.rawQuery(QUERY_ALPHA_MATCH_LIMITED_BY_CHECKPOINT, new String[] { lastNamePrefix, Integer.toString(checkpointNumber) });
	}
	
	public Cursor getSimpleAlphaMatchCursor(String lastNamePrefix)
	{
		Log.d(TAG, "getSimpleAlphaMatchCursor");
		SQLiteDatabase dbReader = getDbHelper().getReadableDatabase();
		Log.d(TAG, "Alpha match query: " + QUERY_SIMPLE_ALPHA_MATCH);
		return dbReader.rawQuery(QUERY_SIMPLE_ALPHA_MATCH, new String[] { lastNamePrefix });
	}
	
	public Cursor getSimpleAlphaMatchCursorLimitedByCheckpoint(String lastNamePrefix, int checkpointNumber)
	{
		Log.d(TAG, "getSimpleAlphaMatchCursorLimitedByCheckpoint");
		SQLiteDatabase dbReader = getDbHelper().getReadableDatabase();
		Log.d(TAG, "Alpha match query: " + QUERY_SIMPLE_ALPHA_MATCH_LIMITED_BY_CHECKPOINT);
		return dbReader.rawQuery(QUERY_SIMPLE_ALPHA_MATCH_LIMITED_BY_CHECKPOINT, new String[] { lastNamePrefix, Integer.toString(checkpointNumber) });
	}
	
	/**
	 * checkpointNumber must not be null, since its toString supplies the bound value. Rows are
	 * individual check-ins, so a rider with an OK row and a DUP row at this checkpoint appears
	 * twice; riders with no registration show a NULL name.
	 */
	public Cursor getCheckinsCursor(Integer checkpointNumber)
	{
		SQLiteDatabase dbReader = getDbHelper().getReadableDatabase();

		return dbReader.rawQuery(QUERY_CHECKINS_FOR_CHECKPOINT, new String[] { checkpointNumber.toString() });
	}
	
	public Cursor getExportCheckinsCursor()
	{
		Log.d(TAG, "getCheckinsCursor");
		SQLiteDatabase dbReader = getDbHelper().getReadableDatabase();
		Log.d(TAG, "Export query: " + QUERY_EXPORT_CHECKINS);
		return dbReader.rawQuery(QUERY_EXPORT_CHECKINS, new String[] {});
	}
	
	/**
	 * Returns the rider's rows across all checkpoints, in timestamp text order, with _id for list
	 * adapters.
	 */
	public Cursor getRiderCheckinsCursor(int riderNumber)
	{
		Log.d(TAG, "getRiderCheckinsCursor");
		SQLiteDatabase dbReader = getDbHelper().getReadableDatabase();
		Log.d(TAG, "Rider checkins query: " + QUERY_RIDER_CHECKINS);
		return dbReader.rawQuery(QUERY_RIDER_CHECKINS, new String[] { Integer.toString(riderNumber) });
	}

    public Cursor getMissingRidersCursor(int checkpoint, int sortOrder)
    {
        SQLiteDatabase	dbReader = getDbHelper().getReadableDatabase();
		// SORT_BY_NUMBER orders by number and SORT_BY_NAME by last then first name. Any other value
		// appends no ORDER BY, leaving SQLite's own row order. The one argument fills every ?1,
		// both in the SKIP subquery and in the NOT IN filter.
		StringBuilder missingRidersQuery = new StringBuilder(QUERY_MISSING_RIDERS);
        switch(sortOrder)
        {
			// Case labels must be compile-time constants, so the
			// DisplayRidersActivity.SORT_ORDER_TYPE values have to stay constant int fields for
			// this switch to compile.
			case DisplayRidersActivity.SORT_ORDER_TYPE.SORT_BY_NUMBER:
				missingRidersQuery.append(MISSING_RIDERS_ORDER_BY_NUMBER);
				break;
			case DisplayRidersActivity.SORT_ORDER_TYPE.SORT_BY_NAME:
				missingRidersQuery.append(MISSING_RIDERS_ORDER_BY_NAME);
				break;
  		}
  		
        Log.d(TAG, "MissingRiders query: " + missingRidersQuery.toString());
  		return dbReader.rawQuery(missingRidersQuery.toString(), new String[] { Integer.toString(checkpoint) });
    }

    /**
     * SORT_BY_NUMBER orders by number, SORT_BY_NAME by name, SORT_BY_EARLIEST by earliest time and
     * SORT_BY_LATEST by latest time. Any other value appends no ORDER BY. The time orders use the
     * Timestamp alias, which is the earliest arrival-type row for this rider at this checkpoint.
     * The single argument binds every ?1 in the query.
     */
    public Cursor getArrivedRidersCursor(int checkpoint, int sortOrder)
    {
        SQLiteDatabase	dbReader = getDbHelper().getReadableDatabase();
		StringBuilder arrivedRidersQuery = new StringBuilder(QUERY_ARRIVED_RIDERS);
        switch(sortOrder)
		{
			case DisplayRidersActivity.SORT_ORDER_TYPE.SORT_BY_NUMBER:
				arrivedRidersQuery.append(ARRIVED_RIDERS_ORDER_BY_NUMBER);
				break;
			case DisplayRidersActivity.SORT_ORDER_TYPE.SORT_BY_NAME:
				arrivedRidersQuery.append(ARRIVED_RIDERS_ORDER_BY_NAME);
				break;
			case DisplayRidersActivity.SORT_ORDER_TYPE.SORT_BY_EARLIEST:
				arrivedRidersQuery.append(ARRIVED_RIDERS_ORDER_BY_EARLIEST_TIME);
				break;
			case DisplayRidersActivity.SORT_ORDER_TYPE.SORT_BY_LATEST:
				arrivedRidersQuery.append(ARRIVED_RIDERS_ORDER_BY_LATEST_TIME);
				break;
   		}

        Log.d(TAG, "ArrivedRiders query: " + arrivedRidersQuery.toString());
  		return dbReader.rawQuery(arrivedRidersQuery.toString(), new String[] { Integer.toString(checkpoint) });
    }

	/**
	 * Lists riders with no arrival-type row at this checkpoint and no DNS or DNF row at any
	 * checkpoint. Example at checkpoint 4: a rider with OK at 4 is left out, one marked DNF at 2
	 * is left out, and one with only a SKIP at 4 is listed. ?1 appears once and takes the
	 * checkpoint.
	 */
	public Cursor getUnaccountedForRidersCursor(int checkpoint)
	{
		SQLiteDatabase dbReader = getDbHelper().getReadableDatabase();
		String missingRidersQuery = "SELECT " + COLUMN_REG_RIDER_NUMBER
		+ "," + COLUMN_DEF_FULL_NAME
		+ "," + COLUMN_ROWID
		+ " FROM " + TABLE_REGISTRATION
		+ " WHERE " + COLUMN_REG_RIDER_NUMBER
		+ " NOT IN (SELECT " + COLUMN_CHK_RIDER_NUMBER
		+ " FROM " + TABLE_CHECKIN
		+ " WHERE (" + COLUMN_CHK_STATUS + " = '" + STATUS_OK + "'"
		+ " OR " + COLUMN_CHK_STATUS + " = '" + STATUS_UNREG + "'"
		+ " OR " + COLUMN_CHK_STATUS + " = '" + STATUS_DNF_ZOMBIE + "'"
		+ " OR " + COLUMN_CHK_STATUS + " = '" + STATUS_DNS_ZOMBIE + "')"
		+ " AND " + COLUMN_CHK_CHECKPOINT + "=?1"
		+ ") " + "AND " + COLUMN_REG_RIDER_NUMBER
		+ " NOT IN (SELECT " + COLUMN_CHK_RIDER_NUMBER
		+ " FROM " + TABLE_CHECKIN + " WHERE " + COLUMN_CHK_STATUS + "='DNS'"
		+ ") AND " + COLUMN_REG_RIDER_NUMBER
		+ " NOT IN (SELECT " + COLUMN_CHK_RIDER_NUMBER
		+ " FROM " + TABLE_CHECKIN + " WHERE " + COLUMN_CHK_STATUS + "='DNF'"
		+ ")";
		Log.d(TAG, "UnaccountedRiders query: " + missingRidersQuery);
		return dbReader.rawQuery(missingRidersQuery, new String[] { Integer.toString(checkpoint) });
	}

	public Cursor getResultsCursor(Context context)
	{
		Log.d(TAG, "getResultsCursor");
		// The checkpoint comes from Util.getFinishCheckpointNumber, so only arrival rows at that
		// checkpoint are returned.
		String checkpoint = Integer.toString(Util.getFinishCheckpointNumber(context));
		SQLiteDatabase dbReader = getDbHelper().getReadableDatabase();
		Log.d(TAG, "Results query: " + QUERY_RESULTS);
		return dbReader.rawQuery(QUERY_RESULTS,
								 new String[]
								 { checkpoint });
	}

	/**
	 * An inner join of Checkin and Registration: a check-in whose rider number is not registered
	 * is left out, and each arrival-type row at the finish gives its own result row. Rows are
	 * sorted by timestamp text, earliest first. Columns 0 to 6 are timestamp, rider, last name,
	 * first name, city, state and gender.
	 */
	private static final String	QUERY_RESULTS	= "SELECT "
													+ COLUMN_CHK_TIMESTAMP
													+ "," + TABLE_CHECKIN + "." + COLUMN_REG_RIDER_NUMBER
													+ "," + COLUMN_REG_LAST_NAME
													+ "," + COLUMN_REG_FIRST_NAME
													+ "," + COLUMN_REG_CITY
													+ "," + COLUMN_REG_STATE
													+ "," + COLUMN_REG_GENDER
													+ " FROM " + TABLE_CHECKIN
													+ "," + TABLE_REGISTRATION
													+ " WHERE " + TABLE_CHECKIN + "." + COLUMN_CHK_RIDER_NUMBER
													+ "=" + TABLE_REGISTRATION + "." + COLUMN_REG_RIDER_NUMBER
													+ " AND (" + TABLE_CHECKIN + "." + COLUMN_CHK_STATUS + "='" + STATUS_OK + "'"
													+ " OR " + TABLE_CHECKIN + "." + COLUMN_CHK_STATUS + "='" + STATUS_UNREG + "'"
													+ " OR " + TABLE_CHECKIN + "." + COLUMN_CHK_STATUS + "='" + STATUS_DNS_ZOMBIE + "'"
													+ " OR " + TABLE_CHECKIN + "." + COLUMN_CHK_STATUS + "='" + STATUS_DNF_ZOMBIE + "')"
													+ "  AND " + TABLE_CHECKIN + "." + COLUMN_CHK_CHECKPOINT + "=?"
													+ " ORDER BY " + TABLE_CHECKIN + "." + COLUMN_CHK_TIMESTAMP + " ASC";

	/**
	 * Returns as soon as the worker thread starts. The DNS rows and any cloud sends appear later,
	 * and nothing here reports when they finish.
	 */
	public void insertDNS(Context context, Integer checkpointNumber, Date timestamp, String deviceID, boolean propagateToCloud)
	{
		Log.d(TAG, "insertDNS");
		
		InsertDnsThread thread = new InsertDnsThread(context, checkpointNumber, timestamp, deviceID, propagateToCloud);
		thread.start();
	}
	
	/**
	 * Called from InsertDnsThread. execSQL binds the array by position, so the checkpoint fills
	 * ?1, the formatted timestamp ?2 and the device ID ?3 of INSERT_DNS.
	 */
	protected void insertDNS(Integer checkpointNumber, Date timestamp, String deviceID)
	{
		Log.d(TAG, "insertDns, checkpoint " + checkpointNumber);
		SQLiteDatabase dbWriter = getDbHelper().getWritableDatabase();
		Log.d(TAG, "INSERT INTO Checkin(RiderNumber,Timestamp,Checkpoint,Status,DeviceId) SELECT RiderNumber,?2,?1,'DNS',?3 FROM Registration WHERE NOT EXISTS (SELECT * FROM Checkin WHERE Checkin.RiderNumber=Registration.RiderNumber AND Checkpoint=?1)");
		dbWriter.execSQL(INSERT_DNS, new Object[] { checkpointNumber, formatTimestamp(timestamp), deviceID });
	}

	/**
	 * Pushes each DNS row at this checkpoint that has no cloud ID yet to the cloud, and stores the
	 * ID it was sent under with the row. A stored timestamp that fails to parse falls back to the
	 * timestamp passed in.
	 */
	public void insertDNSinCloud(Integer checkpointNumber, Date timestamp, String deviceID)
	{
		Cursor c = getDNSCursor(checkpointNumber);
		boolean ok = c.moveToFirst();
		while (ok)
		{
			int riderNumber = c.getInt(0);
			int checkpoint = c.getInt(1);
			String timestampString;
			Date timestampDate;
			try
			{
				timestampString = c.getString(2);
				timestampDate = Util.databaseDateFormat.parse(timestampString);
			}
			catch (ParseException e)
			{
				timestampDate = timestamp;
			}
			String device = c.getString(3);
			String cloudID = c.getString(4);
			// Rows that already carry a cloud ID are passed over, so calling this again for the
			// same checkpoint sends only the rows added since.
			if (cloudID == null || cloudID.length() == 0)
			{
				ContentValues vals = new ContentValues();
				vals.put(COLUMN_CHK_DBX_ID, FirebaseConnector.insertCheckin(riderNumber, checkpoint, timestampDate, STATUS_DNS, device));
				// Column 5 is the rowid from QUERY_DNS, which pins the update to this one row even
				// when several rows share rider and checkpoint. The write goes through the
				// writable database while the read cursor is still open.
				getDbHelper().getWritableDatabase().update(TABLE_CHECKIN, vals, "rowid=?", new String[] { c.getString(5) });
			}
			ok = c.moveToNext();
		}
		c.close();
	}

	/**
	 * Returns a cursor of the rider numbers INSERT_DNS would mark at this checkpoint; the argument
	 * must not be null.
	 */
	public Cursor getDNS2BCursor(Integer checkpointNumber)
	{
		SQLiteDatabase dbReader = getDbHelper().getReadableDatabase();
		Log.d(TAG, "DNS 2B query: " + QUERY_DNS_2B);
		return dbReader.rawQuery(QUERY_DNS_2B, new String[] { checkpointNumber.toString() });
	}

	public Cursor getDNSCursor(Integer checkpointNumber)
	{
		SQLiteDatabase dbReader = getDbHelper().getReadableDatabase();
		Log.d(TAG, "DNS query: " + QUERY_DNS);
		return dbReader.rawQuery(QUERY_DNS, new String[] { checkpointNumber.toString() });
	}

	/**
	 * Needs at least 11 pieces from Util.splitString: number, first name, last name, gender, city,
	 * state, phone, emergency contact, emergency phone, shirt size and cloud ID, in that order;
	 * extra pieces are ignored. A line giving 10 pieces throws "Not enough data", a non-numeric
	 * first piece throws "Invalid rider number", and a null line returns null.
	 */
	public RiderRegistration parseRiderRegistration(String line) throws Exception
	{
		if (line == null)
		{
			return null;
		}

		List<String> pieces = Util.splitString(line);

		if (pieces.size() < 11) throw new Exception("Not enough data");

		String riderNumberString = pieces.get(0);
		String firstName = pieces.get(1);
		String lastName = pieces.get(2);
		String gender = pieces.get(3);
		String city = pieces.get(4);
		String state = pieces.get(5);
		String phone = pieces.get(6);
		String emergencyContact = pieces.get(7);
		String emergencyPhone = pieces.get(8);
		String tshirtSize = pieces.get(9);
		String cloudId = pieces.get(10);

		int riderNumber;
		try
		{
			riderNumber = Integer.parseInt(riderNumberString);
		}
		catch (NumberFormatException e)
		{
			throw new Exception("Invalid rider number");
		}

		return new RiderRegistration(
					riderNumber,
					firstName,
					lastName,
					gender,
					city,
					state,
					phone,
					emergencyContact,
					emergencyPhone,
					tshirtSize,
					cloudId
			);
	}

	/**
	 * Static flags shared by every instance for the life of the process. sCheckedForNewRiderList
	 * stops further update checks once an update timestamp has been seen, and
	 * sDisplayedRiderUpdate is set whenever a rider list is loaded from the cloud.
	 */
	static boolean sCheckedForNewRiderList;
	static boolean sDisplayedRiderUpdate;
	/**
	 * Returns at once when an earlier response has already set the flag. Otherwise each call
	 * issues a new request, so until a response carries a timestamp, repeated calls keep asking.
	 */
	public synchronized void getUpdateInfoFromCloud(Activity activity)
	{
		if (sCheckedForNewRiderList) { return; }
		Log.d(TAG, "Attempting to update update info about rider list");
		// Instantiate our requester class
		Requester requester = new Requester(activity);
		requester.doRequest(null,
				new FirebaseConnector.UpdateInfoRequestPerformer(),
				new LoadUpdateInfoCallback(activity),
				"Obtaining date of most recent rider list",
				false);
	}

	/**
	 * Examines each top-level value that is a map and takes its "timestamp" number; when several
	 * carry one, the last seen in the map's iteration order wins. If none is found, the flag stays
	 * clear so a later call can try again.
	 */
	protected synchronized void loadUpdateInfo(Map<String, Object> data, Activity activity)
	{
		if (sCheckedForNewRiderList) { return; }
		if (data == null) { return; }

		Date updateTimestamp = null;

		// Did we see an "updateInfo" record?
		Set<String> keys = data.keySet();
		for (String key : keys)
		{
			Object obj = data.get(key);
			if (obj instanceof Map<?,?>)
			{
				Map<String, Object> hash = (Map<String, Object>)obj;
				Date found = getUpdateTimestamp(hash);
				if (found != null)
					updateTimestamp = found;
			}
		}
		if (updateTimestamp != null)
		{
			// Don't ever bother updating again in this session
			sCheckedForNewRiderList = true;

			// Reload the rider list only if there is no record of loading it
			// or the loaded list is older than the one in the cloud
			Date loadedUpdateTimestamp = Util.getRiderListUpdateTimestamp(activity);
			// Reloads when no load has been recorded or the stored time is strictly earlier; a
			// stored time equal to the cloud one fetches nothing. The new timestamp is saved right
			// after the load request is issued.
			if (loadedUpdateTimestamp == null || loadedUpdateTimestamp.before(updateTimestamp))
			{
				loadRidersFromCloud(activity);
				// Go ahead and store the new update timestamp
				Util.setRiderListUpdateTimestamp(activity, updateTimestamp);
				sDisplayedRiderUpdate = true;
			}
		}
	}


	public synchronized void loadRidersFromCloud(Activity activity)
	{
		Log.d(TAG, "Attempting to load riders");
		// Instantiate our requester class
		Requester requester = new Requester(activity);
		requester.doRequest(null,
							new FirebaseConnector.RidersRequestPerformer(),
							new LoadRidersCallback(activity),
							"Loading rider registrations",
							false);
	}

	/**
	 * Replaces the registration list with the riders in data: it deletes all registrations first,
	 * then inserts each entry. It returns the update timestamp found under "updateInfo", or null.
	 * With null data, nothing is deleted, an error alert is shown and null is returned.
	 */
	protected Date loadRiders(Map<String, Object> data, Activity activity)
	{
		Date updateTimestamp = null;
		if (data != null)
		{
			deleteAllRegistrations();
			Set<String> keys = data.keySet();
			for (String key : keys)
			{
				// "updateInfo" holds a map of maps. Each inner map may carry a "timestamp", and
				// the last one found in iteration order is returned.
				if (key != null && key.equals("updateInfo"))
				{
					Object obj = data.get(key);
					if (obj instanceof Map<?,?>)
					{
						Map<String, Object> hash = (Map<String, Object>)obj;
						Map<String, Object> map;
						Set<String> uKeys = hash.keySet();
						for (String uKey : uKeys)
						{
							obj = hash.get(uKey);
							if (obj instanceof Map<?,?>)
							{
								map = (Map<String,Object>)obj;
								Date found = getUpdateTimestamp(map);
								if (found != null)
									updateTimestamp = found;
							}
						}
					}
				}
				else
				{
					Object obj = data.get(key);
					if (obj instanceof Map<?,?>)
					{
						Map<String, Object> hash = (Map<String, Object>)obj;
						// The entry's key becomes the rider's cloud ID. Entries whose value is not
						// a map, or whose rider number is missing or not numeric, are skipped
						// without a message.
						RiderRegistration reg = createRiderFromMap(key, hash);
						if (reg == null)
						{
							continue;
						}
						else
						{
							insertRiderRegistration(reg);
						}
					}
				}
			}
			sDisplayedRiderUpdate = true;
			// The count is read back from the table, so it reflects the rows actually stored
			// rather than the number of entries in data.
			int numRiders = getRegistrationCount();

			activity.runOnUiThread(new Util.UIToast(activity, numRiders + " riders loaded"));
		}
		else
		{
			activity.runOnUiThread(new Util.UIAlert(activity, "Error loading riders", null));
		}
		return updateTimestamp;
	}

	/**
	 * Returns null when "riderNumber" is absent or not a Number. Any text field that is absent or
	 * not a String becomes an empty string rather than null.
	 */
	protected RiderRegistration createRiderFromMap(String cloudID, Map<String, Object> hash)
	{
		Object riderNumberObj = hash.get("riderNumber");
		Object firstNameObj = hash.get("firstName");
		Object lastNameObj = hash.get("lastName");
		Object cityObj = hash.get("city");
		Object stateObj = hash.get("state");
		Object genderObj = hash.get("gender");
		Object phoneObj = hash.get("phone");
		Object emergencyContactObj = hash.get("emergencyContact");
		Object emergencyPhoneObj = hash.get("emergencyPhone");
		Object tshirtObj = hash.get("tshirt");

		// Rider number can't be null
		if (riderNumberObj == null) { return null; }
		if (!(riderNumberObj instanceof Number))
		{
			return null;
		}
		else
		{
			// intValue drops any fraction, so 12.7 stored in the cloud becomes rider 12.
			int riderNumber = ((Number)riderNumberObj).intValue();
			String firstName = firstNameObj instanceof String ? (String) firstNameObj : "";
			String lastName = lastNameObj instanceof String ? (String) lastNameObj : "";
			String city = cityObj instanceof String ? (String) cityObj : "";
			String state = stateObj instanceof String ? (String) stateObj : "";
			String gender = genderObj instanceof String ? (String) genderObj : "";
			String phone = phoneObj instanceof String ? (String) phoneObj : "";
			String emergencyContact = emergencyContactObj instanceof String ? (String) emergencyContactObj : "";
			String emergencyPhone = emergencyPhoneObj instanceof String ? (String) emergencyPhoneObj : "";
			String tshirt = tshirtObj instanceof String ? (String) tshirtObj : "";

			return new RiderRegistration(
							riderNumber,
							firstName,
							lastName,
							gender,
							city,
							state,
							phone,
							emergencyContact,
							emergencyPhone,
							tshirt,
							cloudID);
		}
	}

	/**
	 * The value is read as milliseconds since the epoch, as java.util.Date expects, so 1000 means
	 * one second after it. A missing or non-numeric value gives null.
	 */
	public Date getUpdateTimestamp(Map<String, Object> hash)
	{
		Object millisecondsObject = hash.get("timestamp");
		if (millisecondsObject instanceof Number)
		{
			return new Date(((Number) millisecondsObject).longValue());
		}
		return null;
	}

	/**
	 * Starts the URL-based loader and returns at once; the thread shows progress and results on
	 * the activity.
	 */
	public void loadRiders(BaseActivity activity)
	{
		LoadRidersThread thread = new LoadRidersThread(activity);
		thread.start();
	}

	/**
	 * Uses the custom URL only when the custom-URL switch preference is on. If the switch is on
	 * but no URL was saved, the empty default comes back and LoadRidersThread reports it as a
	 * missing file.
	 */
	protected String getRiderRegistrationURL(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean useCustomURL = prefs.getBoolean(context.getResources().getString(R.string.pref_key_use_custom_registration_url), false);
		if (useCustomURL)
		{
			String customURL = prefs.getString(context.getResources().getString(R.string.pref_key_registration_url),
					"");
			Log.d(TAG, "Using custom URL: " + customURL);
			return customURL;
		}
		else
		{
			String defaultURL = context.getResources().getString(R.string.pref_default_registration_url);
			Log.d(TAG, "Using default URL: " + defaultURL);
			return defaultURL;
		}
	}

	/**
	 * Reads until the reader returns null. getLineNumber after readLine gives the 1-based number
	 * of the line just read, so an error on the third line is reported as "Line # 3". A bad line
	 * is recorded, and reading goes on with the next one.
	 */
	protected void readRiderData(LineNumberReader reader, List<String> errorMessages) throws IOException
	{
		String line;
		int lineNumber;
		line = reader.readLine();
		lineNumber = reader.getLineNumber();

		while (line != null)
		{
			try
			{
				RiderRegistration registration = parseRiderRegistration(line);
				insertRiderRegistration(registration);
			}
			catch (Exception e)
			{
				Log.e(TAG, "Error reading line # " + lineNumber);
				errorMessages.add("Line # " + lineNumber + ": " + e.getMessage());
			}
			line = reader.readLine();
			lineNumber = reader.getLineNumber();
		}

	}
	
	/**
	 * Returns as soon as the delete thread starts, so a count read straight after may still
	 * include these rows.
	 */
	public void deleteAllCheckins(Context context, Integer checkpointNumber)
	{
		Log.d(TAG, "deleteAllCheckins, 1 checkpoint");
		DeleteCheckinsThread thread = new DeleteCheckinsThread(context, checkpointNumber);
		thread.start();
	}
	
	/**
	 * Passing null as the checkpoint makes deleteCheckins clear every check-in row.
	 */
	public void deleteAllCheckins(Context context)
	{
		Log.d(TAG, "deleteAllCheckins, all checkpoints");
		DeleteCheckinsThread thread = new DeleteCheckinsThread(context, null);
		thread.start();
	}
	
	/**
	 * A null checkpoint deletes the whole Checkin table; otherwise only rows at that checkpoint
	 * are deleted, of every status. Nothing is removed from the cloud.
	 */
	protected void deleteCheckins(Integer checkpointNumber)
	{
		Log.d(TAG, "deleteCheckins, checkpoint " + checkpointNumber);
		SQLiteDatabase dbWriter = getDbHelper().getWritableDatabase();
		if (checkpointNumber == null)
		{
			dbWriter.delete(TABLE_CHECKIN, null, null);
		}
		else
		{
			dbWriter.delete(TABLE_CHECKIN, COLUMN_CHK_CHECKPOINT + "=?", new String[] { Integer.toString(checkpointNumber) });
		}
	}
	
	/**
	 * Deletes check-ins whose timestamp text sorts before the first day of the current year.
	 * DATE(?1) turns the bound yyyy-MM-dd text into SQLite's date string, and the comparison with
	 * the TEXT column is string ordering. The SimpleDateFormat here uses the device's default time
	 * zone.
	 */
	public void deleteOldCheckins()
	{
		SQLiteDatabase dbWriter = getDbHelper().getWritableDatabase();

		Date startOfThisYear = Util.getStartOfCurrentYear();
		SimpleDateFormat dateOnlyFormat = new SimpleDateFormat("yyyy-MM-dd");
		String startDate = dateOnlyFormat.format(startOfThisYear);

		int result = dbWriter.delete(TABLE_CHECKIN,
						COLUMN_CHK_TIMESTAMP + "< DATE(?1)",
						new String[] { startDate });
		Log.d(TAG, result + " rows deleted from Checkin table");
	}

	/**
	 * Carries the arguments of the public insertDNS onto a worker thread.
	 */
	private class InsertDnsThread extends Thread
	{
		protected Context	mContext;
		protected Integer	mCheckpointNumber;
		protected Date 		mTimestamp;
		protected String	mDeviceID;
		protected boolean	mUpdateCloud;

		InsertDnsThread(Context context, int checkpointNumber, Date timestamp, String deviceID, boolean updateCloud)
		{
			mContext = context;
			mCheckpointNumber = checkpointNumber;
			mTimestamp = timestamp;
			mDeviceID = deviceID;
			mUpdateCloud = updateCloud;
		}
		@Override
		public void run()
		{
			Log.d(TAG, "starting InsertDnsThread");
			// The local insert comes first because insertDNSinCloud reads the DNS rows at this
			// checkpoint back from the table; in the other order, the new rows would not be sent.
			insertDNS(mCheckpointNumber, mTimestamp, mDeviceID);
			if (mUpdateCloud)
			{
				insertDNSinCloud(mCheckpointNumber, mTimestamp, mDeviceID);
			}
		}
	}

	/**
	 * Worker thread for deleteAllCheckins; a null checkpoint means all checkpoints.
	 */
	private class DeleteCheckinsThread extends Thread
	{
		protected Context	mContext;
		protected Integer mCheckpointNumber;
		protected String mDeviceID;

		DeleteCheckinsThread(Context context, Integer checkpointNumber)
		{
			mContext = context;
			mCheckpointNumber = checkpointNumber;
		}
		@Override
		public void run()
		{
			Log.d(TAG, "starting DeleteCheckinsThread");
			deleteCheckins(mCheckpointNumber);
		}
	}

	/**
	 * Worker that downloads a rider list from the registration URL and replaces the Registration
	 * table with it.
	 */
	private class LoadRidersThread extends Thread
	{
		protected BaseActivity			mActivity;

		LoadRidersThread(BaseActivity activity)
		{
			mActivity = activity;
		}

		@Override
		public void run()
		{
			Log.d(TAG, "Starting LoadRidersThread");
			InputStream urlInputStream = null;
			// The progress dialog opened here is closed in the finally block, so every exit path,
			// including the error ones, dismisses it.
			mActivity.startProgressDialog("Loading rider registrations", null);
			// UnknownHostException and FileNotFoundException are caught before the general
			// Exception handler so each gets its own message. As subclasses, they must stay listed
			// ahead of it.
			try
			{
				String urlString = getRiderRegistrationURL(mActivity);
				// A null or empty URL is turned into a FileNotFoundException, so it reaches the
				// "Could not find rider file" alert rather than failing inside URL.
				if (urlString == null || urlString.length() == 0) { throw new FileNotFoundException("No custom URL has been specified"); }
				URL url = new URL(urlString);
				
				URLConnection connection = url.openConnection();
				
				Log.d(TAG, "Opening InputStream to load riders");
				urlInputStream = connection.getInputStream();
				// Registrations are cleared only after the input stream opens, so a host or file
				// error leaves the existing list in place. A failure later in reading leaves
				// whatever lines were inserted before it.
				deleteAllRegistrations();
				LineNumberReader reader = new LineNumberReader(new InputStreamReader(urlInputStream));
				List<String> errors = new ArrayList<String>();
				readRiderData(reader, errors);
				Log.d(TAG, "Finished loading riders");
				// Any line error replaces the count toast with a list of the error messages; the
				// good lines stay stored either way.
				if (errors.size() == 0)
				{
					int numRiders = getRegistrationCount();
					
					mActivity.runOnUiThread(new Util.UIToast(mActivity, numRiders + " riders loaded"));
				}
				else
				{
					mActivity.runOnUiThread(new Util.UIListAlert(mActivity, errors, "Error reading rider list"));
				}
			}
			catch (UnknownHostException e)
			{
				Log.e(TAG, "Error trying to read riders: " + e);
				mActivity.runOnUiThread(new Util.UIAlert(mActivity, "Error loading riders", 
														 "Error reading rider file: " + e.getMessage() + "\n\n" + "Make sure that you have a Wi-Fi or other Internet connection."));
			}
			catch (FileNotFoundException e)
			{
				Log.e(TAG, "Error trying to read riders: " + e);
				mActivity.runOnUiThread(new Util.UIAlert(mActivity, "Error loading riders", "Could not find rider file: " + e.getMessage()));
			}
			catch (Exception e)
			{
				Log.e(TAG, "Error trying to read riders: " + e);
				mActivity.runOnUiThread(new Util.UIAlert(mActivity, "Error loading riders", "Error reading rider file: " + e.getMessage()));
			}
			finally
			{
				// Runs on every path; a failure while closing is only logged.
				mActivity.stopProgressDialog();
				if (urlInputStream != null)
				{
					try
					{
						urlInputStream.close();
					}
					catch (Exception e)
					{
						Log.e(TAG, "Error closing riders file");
					}
				}
			}
		}
	}
	
	/**
	 * Receives the cloud rider map. A null response still goes through loadRiders, which shows the
	 * error alert.
	 */
	protected class LoadRidersCallback implements Requester.RequesterCallback
	{
		protected Activity mActivity;

		public LoadRidersCallback(Activity activity)
		{
			mActivity = activity;
		}

		@Override
		public synchronized void processResponse(Object response, Exception error, boolean cancelled)
		{
			Log.d(TAG, "Were any riders found? " + (response != null));
			Map<String,Object> data = (Map<String,Object>)response;
			// The returned timestamp is saved only when the data carried one, so a list without
			// updateInfo keeps the previously stored time. refreshData below is called only for
			// non-null data on a BaseActivity.
			Date updateTimestamp = loadRiders(data, mActivity);
			if (updateTimestamp != null)
			{
				Util.setRiderListUpdateTimestamp(mActivity, updateTimestamp);
			}
			if (data != null && mActivity instanceof BaseActivity)
			{
				((BaseActivity)mActivity).refreshData();
			}
		}
	}

	/**
	 * Passes the update-info response to loadUpdateInfo, which ignores it when it is null or when
	 * a check has already succeeded.
	 */
	protected class LoadUpdateInfoCallback implements Requester.RequesterCallback
	{
		protected Activity mActivity;

		public LoadUpdateInfoCallback(Activity activity)
		{
			mActivity = activity;
		}

		@Override
		public synchronized void processResponse(Object response, Exception error, boolean cancelled)
		{
			Log.d(TAG, "Was the updateInfo found? " + (response != null));
			Map<String,Object> data = (Map<String,Object>)response;
			loadUpdateInfo(data, mActivity);
		}
	}

	/**
	 * Plain value object for one check-in. It holds no cloud ID, and its fields are not tied to
	 * the table after construction.
	 */
	public static class Checkin
	{
		public static final String	TABLE_NAME	= TABLE_CHECKIN;

		protected int	mRiderNumber;
		protected int	mCheckpoint;
		protected Date	mTimestamp;
		protected String	mStatus;
		protected String	mDeviceID;

		public Checkin()
		{ }

		public Checkin(int riderNumber, int checkpoint, Date timestamp, String status, String device)
		{
			mRiderNumber = riderNumber;
			mCheckpoint = checkpoint;
			mTimestamp = timestamp;
			mStatus = status;
			mDeviceID = device;
		}

		@Override
		public String toString()
		{
			return "[Rider number: " + mRiderNumber +
					", Timestamp: " + mTimestamp +
					", Status: " + mStatus +
					", Checkpoint: " + mCheckpoint +
					", Device ID: " + mDeviceID + "]";
		}

		public int getCheckpoint()
		{
			return mCheckpoint;
		}

		public String getDeviceID()
		{
			return mDeviceID;
		}

		public int getRiderNumber()
		{
			return mRiderNumber;
		}

		public String getStatus()
		{
			return mStatus;
		}

		public Date getTimestamp()
				{
			return mTimestamp;
		}
		
		public void setTimestamp(Date timestamp)
		{
			mTimestamp = timestamp;
		}

		public void setCheckpoint(int checkpoint)
		{
			mCheckpoint = checkpoint;
		}

		public void setDeviceID(String deviceID)
		{
			mDeviceID = deviceID;
		}

		public void setRiderNumber(int riderNumber)
		{
			mRiderNumber = riderNumber;
		}

		public void setStatus(String status)
		{
			mStatus = status;
		}
	}


	/**
	 * Plain value object for one registration row, used both for rows read from the database and
	 * for riders parsed from a file or from the cloud.
	 */
	public static class RiderRegistration
	{
		public static final String	TABLE_NAME	= TABLE_REGISTRATION;

		protected int		mRiderNumber;
		protected String	mFirstName;
		protected String	mLastName;
		protected String	mGender;
		protected String	mCity;
		protected String	mState;
		protected String	mPhone;
		protected String	mEmergencyContact;
		protected String	mEmergencyPhone;
		protected String	mTshirtSize;
		protected String	mCloudID;

		public RiderRegistration()
		{
			super();
		}

		/**
		 * The parameters run number, first name, last name, gender, city, state, phone, emergency
		 * contact, emergency phone, shirt size and cloud ID, with gender before city. The callers
		 * in this class pass them in that order.
		 */
		public RiderRegistration(
				int		riderNumber,
				String	firstName,
				String	lastName,
				String	gender,
				String	city,
				String	state,
				String	phone,
				String	emergencyContact,
				String	emergencyPhone,
				String	tshirtSize,
				String	cloudID)
		{
			super();
			mRiderNumber = riderNumber;
			mFirstName = firstName;
			mLastName = lastName;
			mGender = gender;
			mCity = city;
			mState = state;
			mPhone = phone;
			mEmergencyContact = emergencyContact;
			mEmergencyPhone = emergencyPhone;
			mTshirtSize = tshirtSize;
			mCloudID = cloudID;
		}

		@Override
		public String toString()
		{
			return "[Rider number: " + mRiderNumber +
					", first name: " + mFirstName +
					", last name: " + mLastName +
					", gender: " + mGender +
					", city: " + mCity +
					", state: " + mState +
					", phone: " + mPhone +
					", emergency contact: " + mEmergencyContact +
					", emergency phone: " + mEmergencyPhone +
					", tshirt size: " + mTshirtSize +
					", cloud ID: " + mCloudID + "]";
		}
		
		public String getCity() {
			return mCity;
		}

		public String getCloudID() {
			return mCloudID;
		}
		
		public String getEmergencyContact() {
			return mEmergencyContact;
		}
		
		public String getEmergencyPhone() {
			return mEmergencyPhone;
		}

		public String getFirstName() {
			return mFirstName;
		}

		public String getGender() {
			return mGender;
		}

		public String getLastName() {
			return mLastName;
		}

		public String getPhone() {
			return mPhone;
		}

		public int getRiderNumber() {
			return mRiderNumber;
		}

		public String getState() {
			return mState;
		}

		public String getTshirtSize() {
			return mTshirtSize;
		}

		public void setCity(String city) {
			mCity = city;
		}

		public void setCloudID(String cloudID) {
			mCloudID = cloudID;
		}

		public void setEmergencyContact(String emergencyContact) {
			mEmergencyContact = emergencyContact;
		}

		public void setEmergencyPhone(String emergencyPhone) {
			mEmergencyPhone = emergencyPhone;
		}

		public void setFirstName(String firstName) {
			mFirstName = firstName;
		}

		public void setGender(String gender) {
			mGender = gender;
		}

		public void setLastName(String lastName) {
			this.mLastName = lastName;
		}

		public void setPhone(String phone) {
			mPhone = phone;
		}

		public void setRiderNumber(int riderNumber) {
			mRiderNumber = riderNumber;
		}

		public void setState(String state) {
			mState = state;
		}

		public void setTshirtSize(String tshirtSize) {
			mTshirtSize = tshirtSize;
		}
	}

	/**
	 * Owns schema creation and upgrade for the RideDB file at DATABASE_VERSION. The outer class
	 * reaches SQLite only through this helper's readable and writable databases.
	 */
	private static class MyDBOpenHelper extends SQLiteOpenHelper
	{
		protected final Context	mContext;
		protected SQLiteDatabase mDatabase;

		public MyDBOpenHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			Log.d(TAG, "MyDBOpenHelper constructor");
			mContext = context;
		}

		@Override
		public void onCreate(SQLiteDatabase database)
		{
			Log.d(TAG, "MyDBOperHelper.onCreate");
			// mDatabase is set only here, so it stays null on an instance that opened an existing
			// database.
			mDatabase = database;
			// Tables are created before their indexes because CREATE INDEX fails on a table that
			// does not exist yet.
			mDatabase.execSQL(CREATE_REG_TABLE);
			mDatabase.execSQL(CREATE_CHK_TABLE);
			mDatabase.execSQL(CREATE_REG_INDEX);
			mDatabase.execSQL(CREATE_CHK_INDEX);
			Log.d(TAG, "Finished creating DB tables");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			Log.d(TAG, "Upgrading SQLite database from version " + oldVersion + " to " + newVersion);
			// Only the exact step from 1 to 2 is handled; any other pair, such as 1 to 3, runs no
			// statement here.
			if (oldVersion == 1 && newVersion == 2)
			{
				db.execSQL(UPGRADE_1_2_REG_TABLE);
			}
		}

		/**
		 * Same column mapping as the outer insertRiderRegistration, writing through the helper's
		 * own writable database.
		 */
		public void insertRiderRegistration(RiderRegistration registration)
		{
			SQLiteDatabase dbWriter = getWritableDatabase();

			ContentValues vals = new ContentValues();

			vals.put(COLUMN_REG_RIDER_NUMBER,			registration.getRiderNumber());
			vals.put(COLUMN_REG_FIRST_NAME,				registration.getFirstName());
			vals.put(COLUMN_REG_LAST_NAME, 				registration.getLastName());
			vals.put(COLUMN_REG_GENDER, 				registration.getGender());
            vals.put(COLUMN_REG_CITY, 					registration.getCity());
            vals.put(COLUMN_REG_STATE, 					registration.getState());
            vals.put(COLUMN_REG_PHONE, 					registration.getPhone());
            vals.put(COLUMN_REG_EMERGENCY_CONTACT, registration.getEmergencyContact());
            vals.put(COLUMN_REG_EMERGENCY_PHONE, registration.getEmergencyPhone());
            vals.put(COLUMN_REG_TSHIRT, 				registration.getTshirtSize());
            vals.put(COLUMN_REG_CLOUD_ID,			registration.getCloudID());

			dbWriter.insert(TABLE_REGISTRATION, null, vals);
		}
		
		/**
		 * Writes only rider, status, checkpoint and device; Timestamp and DbxID stay NULL on rows
		 * added here.
		 */
		public void insertCheckin(Checkin checkin)
		{
			SQLiteDatabase dbWriter = getWritableDatabase();

			ContentValues vals = new ContentValues();
			
			vals.put(COLUMN_CHK_RIDER_NUMBER, checkin.getRiderNumber());
			vals.put(COLUMN_CHK_STATUS, checkin.getStatus());
			vals.put(COLUMN_CHK_CHECKPOINT, checkin.getCheckpoint());
			vals.put(COLUMN_CHK_DEVICE_ID, checkin.getDeviceID());
			
			dbWriter.insert(TABLE_CHECKIN, null, vals);
		}
	}
}
