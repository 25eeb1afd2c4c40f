/*
 * Static helpers for the norrano component, most of which build SQL or run services against a
 * Workspace. The main path turns a cutoff date into one OR-joined condition.
 * getRecordTriggerConditions or getFolderTriggerConditions first flag which trigger tables hold
 * rows, then getTriggerConditions gathers the period, subject, event and recurring segments and
 * fills each <criticalDate> placeholder with a database-specific date expression from
 * getDateQueryEx. Period boundaries come from getLastPeriodEndDate, which snaps a date back to a
 * whole multiple of a period's primitive count. The other helpers cover internal service calls
 * under a chosen user, freeze state rows, file check-in, table and index setup from column
 * descriptions, ACL checks, disposition lists, hashing and .hda binder files. Several values are
 * computed once and kept in static fields (overwrite buffers, the folder-map flag, segment
 * counts), so later configuration changes are not picked up.
 */
package norrano;

import commonutils.cache.CacheHandler;
import commonutils.util.CUTaskLocker;

import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ResourceContainer;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.conversion.CryptoUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.DatabaseIndexInfo;
import zendatra.data.FieldInfo;
import zendatra.data.MutableResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.data.fileresultset.FileResultSet;
import zendatra.jdbc.JdbcManager;
import zendatra.jdbc.JdbcWorkspace;
import zendatra.provider.ProviderInterface;
import zendatra.provider.WorkspaceProviderConfigUtils;
import zendatra.resource.ResourceUtils;
import zendatra.server.Action;
import zendatra.server.DataUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceManager;
import zendatra.shared.AliasData;
import zendatra.shared.PluginFilters;
import zendatra.shared.RevisionSpec;
import zendatra.shared.SecurityAccessListUtils;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserAttribInfo;
import zendatra.shared.UserData;
import zendatra.util.IdcMessage;
import zendatra.zip.ZipFunctions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;
import java.util.zip.ZipOutputStream;

/**
 * RecordsProcessingUtils.java (norrano)
 *
 * This class contains utility functions used by the norrano component.
 *
 */

public class RecordsProcessingUtils
{

	/**
	 * When true, scrubFile and getTriggerConditions emit debug reports, and the OR separators in
	 * built queries carry newlines so logged SQL reads one clause per line; the SQL meaning is the
	 * same either way.
	 */
	static boolean m_debug = false;
	/**
	 * Length of the overwrite buffers; scrubFile replaces it from NorraNoOverwriteBufferSize on
	 * first use, so this starting value only matters before that.
	 */
	static int m_buffer_size = 32000;
	/**
	 * This buffer and the next are filled with 0x00 and 0xFF bytes on the first scrubFile call and
	 * reused for every later call.
	 */
	static byte[] m_zeros_buffer = null;
	static byte[] m_ones_buffer = null;
	/**
	 * Guards the one-time buffer setup; once true, the buffer size is never read from the
	 * environment again.
	 */
	static boolean m_areBuffersInitialized = false;
	/**
	 * Cached "true" or "false" for whether the RecordsFoldersMap table exists; null means it has
	 * not been checked yet, and once set it holds for the life of the process.
	 */
	protected static String m_hasFolderMap = null;

	// Static members for generating random RMA segment numbers.
	private static int m_numRmaWriteSegments = -1;
	/**
	 * Both segment counts start at -1, meaning not read yet; the getters fill them from the
	 * environment on their first call.
	 */
	private static int m_numRmaReadSegments = -1;
	/**
	 * A single shared generator, so successive getRandomRmaSegmentID calls draw from one sequence.
	 */
	static Random m_rmaRandom = new Random();

    /**
     * Column names that parseColInfoForTable reads from a column-description result set; their
     * order fixes the info[0] to info[3] indexes used there (name, type, length, primary flag).
     */
    public final static String[] m_createColumnKeys =
			 { "dColumnName", "dFieldType", "dFieldLength", "dIsPrimary" };

    /**
     * Path appended to the application data directory by loadEAPData and saveEAPData; the two
     * strings are joined with no separator added.
     */
    public static final String m_EAPSubdir = "norraNo/eapBatch";

	// Utility function to overwrite removed files a number of times.
	public static void scrubFile(File file)
		throws IOException
	{
		// The file keeps its length: each pass rewrites every byte in place, first with zeros and
		// then with ones, and nothing here deletes it. The pass count comes from
		// NorraNoNumberOverwriteOnDelete and is read on every call. With the passed default of 0,
		// the file is opened and closed without any write.
		if(file.exists() == false)
		{
			// Cannot scrub a file that does not exist.
			return;
		}

		// See if we've initialized the buffers to be used in
		// overwriting the files
		if(m_areBuffersInitialized == false)
		{
			// If not, do it.
			m_buffer_size = SharedObjects.getEnvironmentInt(
								"NorraNoOverwriteBufferSize", 32001);

			// Buffers are allocated at the configured size, so each full write covers that many
			// bytes; the tail of the file is handled by a partial write below.
			m_zeros_buffer = new byte[m_buffer_size];
			m_ones_buffer = new byte[m_buffer_size];

			// New byte arrays already hold zeros, so the loop's effective work is setting 0xFF
			// into the ones buffer.
			for(int i = 0; i < m_buffer_size; i++)
			{
				m_zeros_buffer[i] = 0;
				m_ones_buffer[i] = (byte)0xFF;
			}

			m_areBuffersInitialized = true;
		}

		RandomAccessFile raf;
		// The vendor string chooses the open mode: a vendor containing "icrosoft" after its first
		// character gets "rw", and an absent property or any other vendor gets "rwd".
		String java_vendor = System.getProperty("java.vendor");

		// Use "rw" on a Microsoft JVM and "rwd" everywhere else.
		if( (null == java_vendor) || (java_vendor.indexOf("icrosoft") <= 0))
		{
			if( m_debug == true )
			{
				IdcMessage msg = new IdcMessage("wwRmaScrubbingRWD");
				Report.debug("norrano", null, msg);
			}

			// In "rwd" mode every update to the file's content is written synchronously to the
			// storage device, so each pass reaches the device before the next pass overwrites it.
			raf = new RandomAccessFile(file, "rwd");
		}
		else	// Java vendor must be Microsoft
		{
			if( m_debug == true )
			{
				IdcMessage msg = new IdcMessage("wwRmaScrubbingRW");
				Report.debug("norrano", null, msg);
			}

			// Plain "rw" leaves it to the operating system when written bytes reach the device.
			raf = new RandomAccessFile(file, "rw");
		}

		int nPasses = 0;
		// Read on each call, unlike the buffer size; a value of 0 or less skips the loop entirely.
		nPasses = (int)SharedObjects.getEnvironmentInt(
				  "NorraNoNumberOverwriteOnDelete", 0);
		// Length is taken once before writing, and the writes stop exactly at it, so the file
		// never grows.
		long length = raf.length();

		for(int i = 0; i < nPasses; i++)
		{
			// Zeros
			raf.seek(0);

			// j advances one full buffer per step, and the last step writes only the remainder.
			// Example: a length of 70000 with a 32001-byte buffer writes 32001, 32001 and then
			// 5998 bytes.
			long j = 0;
			while(j < length)
			{
				if((length - j) >= m_buffer_size)
				{
					raf.write(m_zeros_buffer);
				}
				else
				{
					long rem = length - j;
					raf.write(m_zeros_buffer, 0, (int)rem);
				}

				// iterate
				j += m_buffer_size;
			}

			// Ones
			raf.seek(0);
			// Seeking back to the start makes the ones pass cover the same bytes the zeros pass
			// just wrote.
			j = 0;

			while(j < length)
			{
				if((length - j) >= m_buffer_size)
				{
					raf.write(m_ones_buffer);
				}
				else
				{
					long rem = length - j;
					raf.write(m_ones_buffer, 0, (int)rem);
				}

				// iterate
				j += m_buffer_size;
			}
		}

		raf.close();

	} // end scrubFile

	/**
	 * Turns a period count and unit key into an interval string such as "3d", "2w" or "5y". Months
	 * become hours at 30 days each, so "2" with wwRmaMonths gives 2*30*24 = "1440h". Non-recurring
	 * jobs, missing or empty inputs, unknown unit keys and a non-numeric month count all yield
	 * "1h". Unit keys match case-insensitively, and isRmaScheduledJobLong reads the "h" form back.
	 */
	public static String getScheduledJobInterval(String dPeriod,
									String dPeriodUnits, boolean isRecurring)
	{
		// default value if dPeriod is null or invalid
		// or if "one time" trigger type is specified
		String interval = "1h";
		if (isRecurring == false)
		{
			return interval;
		}

		if (dPeriod == null || dPeriodUnits == null ||
				dPeriod.equals("") || dPeriodUnits.equals(""))
		{
			return interval;
		}

		try
		{
			// Days, weeks and years append dPeriod as given, so only the months branch parses the
			// count and can reach the catch below.
			if(dPeriodUnits.equalsIgnoreCase("wwRmaDays"))
			{
				interval = dPeriod + "d";
			}
			else if(dPeriodUnits.equalsIgnoreCase("wwRmaWeeks"))
			{
				interval = dPeriod + "w";
			}
			else if(dPeriodUnits.equalsIgnoreCase("wwRmaMonths"))
			{
				interval = Long.parseLong(dPeriod) * 30 * 24 + "h";
			}
			else if(dPeriodUnits.equalsIgnoreCase("wwRmaYears"))
			{
				interval = dPeriod + "y";
			}
		}
		catch(Exception e)
		{
			interval = "1h";
		}

		return interval;
	}

	/**
	 * Reports whether an interval from getScheduledJobInterval lasts a day or longer. Only an
	 * "<n>h" string with n below 24 counts as short: "23h" gives false, while "24h" and "1440h"
	 * give true. Day, week and year forms, a bare "h" and unparseable hour counts all give true,
	 * and null is the only other input that gives false.
	 */
	public static boolean isRmaScheduledJobLong(String interval)
	{
		boolean isRmaScheduledJobLong = true;

		if (interval == null)
		{
			return false;
		}

		// length() > 1 excludes a bare "h", which has no number to parse.
		if (interval.endsWith("h") && interval.length() > 1)
		{
			String intervalAmount = interval.substring(0,interval.length() - 1);

			try
			{
				long hours = Long.parseLong(intervalAmount);

				if ( hours < 24)
				{
					return false;
				}
			}
			catch (Exception e)
			{
				// catch parseLong exception
			}
		}

		return isRmaScheduledJobLong;
	}

	/**
	 * Finds the boundary at or before endDate with getLastPeriodEndDate and adds one more period,
	 * giving the next boundary after it. Example: for a 3-month period whose last boundary falls
	 * on the 1st of a month, the result is the 1st three months later. Units other than "months"
	 * and "days" give null.
	 */
	public static Date getNextPeriodEndDate(Date endDate, Date dPeriodStartTime,
								String dPeriodStartType, String dPrimitiveCount,
								String dPrimitiveUnits)
		throws ServiceException
	{
		Date tempDate = getLastPeriodEndDate(endDate,dPeriodStartTime,
											  dPeriodStartType,dPrimitiveCount,
											  dPrimitiveUnits);

		// This parse cannot fail on a non-integer count, because getLastPeriodEndDate has already
		// thrown for that case and for a null count.
		int offset = Integer.parseInt(dPrimitiveCount);
		if (dPrimitiveUnits.equals("months"))
		{
			return addDaysAndMonthsToDate(tempDate, 0, offset);
		}
		else if (dPrimitiveUnits.equals("days"))
		{
			return addDaysAndMonthsToDate(tempDate, offset, 0);
		}

		return null;
	}

	/**
	 * Shifts a date by months first and then by days, using the default calendar and time zone;
	 * null in gives null out. The order matters because Calendar clamps the day of month. Example:
	 * day 30 of a 31-day month followed by a 28-day month, plus 1 month and 1 day, becomes day 28
	 * and then day 1 of the third month, whereas adding the day first would end on day 28.
	 * Negative delays move backward.
	 */
	public static Date addDaysAndMonthsToDate(Date triggerDate, int
		derivedDayDelay, int derivedMonthDelay)
	{
		if (triggerDate == null)
		{
			return null;
		}

		Calendar offsetCalendar = GregorianCalendar.getInstance();
		offsetCalendar.setTime(triggerDate);
		offsetCalendar.add(Calendar.MONTH, derivedMonthDelay);
		offsetCalendar.add(Calendar.DATE, derivedDayDelay);

		return (offsetCalendar.getTime());
	}

	/**
	 * Builds the OR-joined trigger condition for records. As side effects, it flags in the binder
	 * whether event triggers, recurring trigger dates and the folders map exist. The event segment
	 * is only requested when EventTriggers has rows, because that segment names that table's
	 * columns.
	 */
	public static String getRecordTriggerConditions(Date endDate, Workspace ws,
										DataBinder binder)
		throws DataException,ServiceException
	{
		boolean useEventTriggers = false;
		if (hasEventTrigger(ws) == true)
		{
			binder.putLocal("hasEventTriggers", "1");
			useEventTriggers = true;
		}
		if (hasRecurringTrigger(ws) == true)
		{
			binder.putLocal("hasTriggersDates", "1");
		}
		if (hasFoldersMap(ws) == true)
		{
			binder.putLocal("hasFoldersMap", "1");
		}

		// true selects the record variants: xRecordFilingDate, dDocMetaCondition and DocMetaField
		// instead of their folder counterparts.
		return getTriggerConditions(endDate, ws, true, useEventTriggers);
	}

	/**
	 * Folder counterpart of getRecordTriggerConditions, setting the same binder flags. Its
	 * conditions use folder fields, and the result is wrapped in parentheses so it can be combined
	 * with other clauses; when no condition applies the result is "()".
	 */
	public static String getFolderTriggerConditions(Date endDate, Workspace ws,
										DataBinder binder)
		throws DataException,ServiceException
	{
		boolean useEventTriggers = false;
		if (hasEventTrigger(ws) == true)
		{
			binder.putLocal("hasEventTriggers", "1");
			useEventTriggers = true;
		}

		if (hasRecurringTrigger(ws) == true)
		{
			binder.putLocal("hasTriggersDates", "1");
		}
		if (hasFoldersMap(ws) == true)
		{
			binder.putLocal("hasFoldersMap", "1");
		}

		StringBuffer query = new StringBuffer();
		query.append("(");
		query.append(getTriggerConditions(endDate, ws, false, useEventTriggers));
		query.append(")");
		return query.toString();
	}

	/**
	 * Joins up to four condition segments with OR in a fixed order: periods, subjects, events
	 * (only when useEventTriggers) and recurring triggers. Empty segments are skipped, and the
	 * separator is only set after the first kept segment, so no leading or doubled OR appears; if
	 * all are empty the result is "". Example: only periods and recurring present gives "P OR R".
	 */
	public static String getTriggerConditions(Date endDate, Workspace ws,
											  boolean isForRecords,
											  boolean useEventTriggers)
		throws DataException,ServiceException
	{
		String criticalDateString = "";
		try
		{
			// The critical date expression is computed once from endDate through the
			// EventCriticalDateQuery SQL resource for this database, then substituted into every
			// segment below.
			criticalDateString = getDateQuery(ws, endDate,
					"EventCriticalDateQuery");
		}
		catch(Exception e)
		{
			// Any failure, including the IOException that getDateQuery declares, is rethrown as
			// ServiceException.
			throw new ServiceException(e);
		}

		StringBuffer querySegment = new StringBuffer();
		final int querySubStringSize = 4;
		String[] querySubStrings = new String[querySubStringSize];
		querySubStrings[0] = getPeriodTriggerConditions(endDate, ws,
														isForRecords);
		querySubStrings[1] = getSubectTriggerConditions(isForRecords);
		if (useEventTriggers == true)
		{
			querySubStrings[2] = getEventTriggerConditions(endDate);
		}
		else
		{
			querySubStrings[2] = "";
		}
		querySubStrings[3] = getRecurringTriggerConditions(endDate, ws,
														   isForRecords);

		String separator = "";
		for (int i = 0; i < querySubStringSize; i++)
		{
			if ((querySubStrings[i] != null) && (querySubStrings[i].length() > 0))
			{
				querySegment.append(separator);
				// Any <criticalDate> in the segment, such as those the event and recurring
				// builders emit, becomes the date expression; a segment without one passes through
				// unchanged.
				querySegment.append(stringReplace(querySubStrings[i],
						"<criticalDate>", criticalDateString));
				if (m_debug == true)
				{
					separator = " \nOR\n ";
				}
				else
				{
					separator = " OR ";
				}
			}
		}

		// The debug dump logs each segment before placeholder substitution and the joined query
		// after it.
		if (m_debug == true)
		{
			Report.debug("norrano", "\n\nPeriod segment\n" +
						 querySubStrings[0], null);
			Report.debug("norrano", "\n\nSubject segment\n" +
						 querySubStrings[1], null);
			Report.debug("norrano", "\n\nEvent segment\n" +
						 querySubStrings[2], null);
			Report.debug("norrano", "\n\nRecurring segment\n" +
						 querySubStrings[3], null);
			Report.debug("norrano", "\n\nTotal Query\n" +
						 querySegment, null);
		}

		return querySegment.toString();
	}

	/**
	 * Builds one clause for each row of the shared SubjectTriggerList table whose dKey is
	 * "SubjectTriggerList". Each clause requires the row's value to equal dDerivedEventTrigger and
	 * the row's stored condition to hold (dDocMetaCondition for records, dFolderCondition for
	 * folders). Example: value X with condition C gives "(dDerivedEventTrigger = 'X' and (C) )".
	 * Clauses are OR-joined, and a missing or empty table gives "".
	 */
	public static String getSubectTriggerConditions(boolean isForRecords)
	{
		DataResultSet subjectTriggers =
				(DataResultSet)SharedObjects.getTable("SubjectTriggerList");
		StringBuffer query = new StringBuffer();

		// Check if subject triggers list table does not exist or empty
		if ((subjectTriggers == null) || (subjectTriggers.isEmpty() == true))
		{
			return "";
		}

		String prefix = "(";
		subjectTriggers.first();
		while (subjectTriggers.isRowPresent() == true)
		{
			String key = ResultSetUtils.getValue(subjectTriggers, "dKey");
			// Rows with any other dKey are skipped without changing the prefix, so they add
			// nothing to the clause list.
			if (key.equals("SubjectTriggerList"))
			{
				String value = ResultSetUtils.getValue(subjectTriggers, "dValue");
				String condition;
				if (isForRecords == true)
				{
					condition = ResultSetUtils.getValue(subjectTriggers,
							"dDocMetaCondition");
				}
				else
				{
					condition = ResultSetUtils.getValue(subjectTriggers,
							"dFolderCondition");
				}

				// The prefix is "(" for the first clause and " OR (" afterwards, which keeps the
				// joined string free of a leading OR.
				query.append(prefix);
				query.append("dDerivedEventTrigger = ");
				query.append("'" + value + "'");
				query.append(" and (" + condition + ") ");
				query.append(")");
			    if (m_debug == true)
				{
					prefix = " \nOR\n (";
				}
				else
				{
					prefix = " OR (";
				}
			}

			// When the loop ends, the shared table's cursor is left past its last row.
			subjectTriggers.next();
		}

		return query.toString();
	}

	/**
	 * Builds the single event clause: the event trigger named by the row's dDerivedEventTrigger
	 * must have a trigger date on or before endDate and on or before <criticalDate>. The
	 * placeholder is left for getTriggerConditions to fill, so a caller using this method alone
	 * gets it unreplaced.
	 */
	public static String getEventTriggerConditions(Date endDate)
		throws DataException,ServiceException
	{
		String relevantDateOdbcString = "";
		try
		{
			// The ODBC form of endDate is placed directly in the SQL text below.
			relevantDateOdbcString = LocaleUtils.formatODBC(endDate);
		}
		catch(Exception e)
		{
			throw new ServiceException(e);
		}

		String query = "(  ( (EventTriggers.dTriggerDate <=" +
			relevantDateOdbcString +
			") AND EventTriggers.dTriggerName=dDerivedEventTrigger) AND " +
			"(EventTriggers.dTriggerDate <= <criticalDate> ) ) ";

		return query;
	}

	/**
	 * Reads every recurring trigger that has at least one RecurringTriggersDates row dated on or
	 * before endDate. For each trigger with a non-empty target field (DocMetaField for records,
	 * FoldersField for folders), it adds a clause requiring four things: the date row belongs to
	 * that trigger, its date is on or before <criticalDate>, the item's derived trigger is this
	 * trigger, and the item's field value equals the row's dTriggerPeriod. Triggers without a
	 * field for the target are skipped, and no clauses gives "".
	 */
	public static String getRecurringTriggerConditions(Date endDate, Workspace ws,
											boolean isForRecords)
		throws DataException,ServiceException
	{
		String relevantDateOdbcString = "";
		try
		{
			relevantDateOdbcString = LocaleUtils.formatODBC(endDate);
		}
		catch(Exception e)
		{
			throw new ServiceException(e);
		}

		// DISTINCT collapses the join, so each trigger appears once no matter how many qualifying
		// dates it has.
		String  strQuery = "SELECT DISTINCT RecurringTriggers.* " +
			" FROM RecurringTriggers, RecurringTriggersDates " +
			" WHERE dTriggerDate <=" + relevantDateOdbcString +
			" AND RecurringTriggers.dTriggerName = " +
			"RecurringTriggersDates.dTriggerName";
		ResultSet rset =  ws.createResultSetSQL(strQuery);
		DataResultSet rsetTriggers = new DataResultSet();
		rsetTriggers.copy(rset);

		StringBuffer query = new StringBuffer();
		String prefix = "(";

		for(rsetTriggers.first(); rsetTriggers.isRowPresent();
			rsetTriggers.next())
		{
			String dTriggerName = ResultSetUtils.getValue(rsetTriggers,
					"dTriggerName");
			String DocMetaField = ResultSetUtils.getValue(rsetTriggers,
					"DocMetaField");
			String FoldersField = ResultSetUtils.getValue(rsetTriggers,
					"FoldersField");

			String ConditionField;
			if (isForRecords == true)
			{
				ConditionField = DocMetaField;
			}
			else
			{
				ConditionField = FoldersField;
			}
			if ((ConditionField != null) && (ConditionField.length() > 0))
			{
				query.append(prefix);
				query.append(" RecurringTriggersDates.dTriggerName = '" +
							 dTriggerName + "' ");
				query.append(" AND RecurringTriggersDates.dTriggerDate <= " +
							 "<criticalDate> ");
				query.append(" AND RecurringTriggersDates.dTriggerName = " +
						"dDerivedEventTrigger ");
				// ConditionField holds a column name taken from the trigger row and is inserted
				// unquoted, so it is compared as a column rather than as a literal.
				query.append(" AND " + ConditionField +
							 " = RecurringTriggersDates.dTriggerPeriod");
				query.append(")");
			    // Clauses after the first are joined with "OR ("; each clause text starts with a
			    // space, so the words stay separated.
			    prefix = "OR (";
			}
		}
		if (query.length() == 0)
		{
			return "";
		}

		return query.toString();
	}

	/**
	 * Builds one clause per row of Periods. Items whose derived trigger names that period must
	 * have a filing date on or before the period boundary that getLastPeriodEndDate computes for
	 * endDate. Records compare xRecordFilingDate and folders compare dRecordFilingDate. Each
	 * boundary is rendered through the EventCriticalDateQuery resource, so dates appear in the
	 * database's own form, and an empty Periods table gives "".
	 */
	public static String getPeriodTriggerConditions(Date endDate, Workspace ws,
									 boolean isForRecords)
		throws DataException,ServiceException
	{
		String strQuery = "Select * from Periods";
		ResultSet rset = ws.createResultSetSQL(strQuery);
		DataResultSet periods = new DataResultSet();
		periods.copy(rset);

		// Check if periods table does not exist or empty
		if ((periods == null) || (periods.isEmpty() == true))
		{
			return "";
		}

		String condition;
		if (isForRecords == true)
		{
			condition = "xRecordFilingDate <= ";
		}
		else
		{
			condition = "dRecordFilingDate <= ";
		}

		StringBuffer query = new StringBuffer();
		String prefix = " (";
		for(periods.first(); periods.isRowPresent(); periods.next())
		{
			String dPeriodUnits = ResultSetUtils.getValue(periods, "dPeriodUnits");
			String dPeriodStartType = ResultSetUtils.getValue(periods,
					"dPeriodStartType");
			String dPrimitiveUnits = ResultSetUtils.getValue(periods,
					"dPrimitiveUnits");
			String dPrimitiveCount = ResultSetUtils.getValue(periods,
					"dPrimitiveCount");
			Date dPeriodStartTime = ResultSetUtils.getDateValue(periods,
					"dPeriodStartTime");

			// Each period gets its own boundary; a row with bad start settings or a bad count
			// makes getLastPeriodEndDate throw, which stops the whole build.
			Date relevantDate = getLastPeriodEndDate(endDate, dPeriodStartTime,
								dPeriodStartType, dPrimitiveCount, dPrimitiveUnits);
			String relevantDateOdbcString =  "" ;

			try
			{
				relevantDateOdbcString = getDateQuery(ws, relevantDate,
												  "EventCriticalDateQuery");
			}
			catch(Exception e)
			{
				throw new ServiceException(e);
			}
			// Example: unit key Q with a boundary expression D gives " (dDerivedEventTrigger = 'Q'
			// and (xRecordFilingDate <= D))".
			query.append(prefix);
			query.append("dDerivedEventTrigger = ");
			query.append("'" + dPeriodUnits + "'");
			query.append(" and (" + condition +
						 relevantDateOdbcString + ")");
			query.append(")");
			if (m_debug == true)
			{
				prefix = " \nOR\n (";
			}
			else
			{
				prefix = " OR (";
			}
		}

		return query.toString();
	}

	/**
	 * Milliseconds in one day, 24*60*60*1000 = 86,400,000; getLastPeriodEndDate computes the same
	 * value locally.
	 */
	static public long m_dayMilliseconds = 24 * 60 * 60 * 1000;

	/**
	 * Returns the most recent period boundary at or before endDate: the start date advanced by the
	 * largest whole multiple of dPrimitiveCount units that does not pass endDate. A null endDate,
	 * start type, count or units, or a non-integer count, throws ServiceException with a message
	 * key. Units other than "months" and "days" return null.
	 */
	public static Date getLastPeriodEndDate(Date endDate, Date dPeriodStartTime,
								String dPeriodStartType, String dPrimitiveCount,
								String dPrimitiveUnits)
        throws ServiceException
	{
		Date returnDate = null;
		if (endDate == null)
		{
			String msg = "csRmaSearchDateIsNull";
			throw new ServiceException(msg);
		}

		if (dPeriodStartType == null)
		{
			String msg = "csRmaUndefinedStartType";
			throw new ServiceException(msg);
		}

		if (dPrimitiveCount == null)
		{
			String msg = "csRmaUndefinedPrimitiveCount";
			throw new ServiceException(msg);
		}

		if ((dPrimitiveUnits == null) || (dPrimitiveUnits.length() <= 0))
		{
			String msg = "csRmaUndefinedPrimitiveUnits";
			throw new ServiceException(msg);
		}

		int periodCount;
		try
		{
			periodCount = Integer.parseInt(dPrimitiveCount);
		}
		catch(Exception e)
		{
			String msg = "csRmaPrimitiveCountNotInteger";
			throw new ServiceException(msg, e);
		}

		// get period start time
		Calendar periodStartCalendar = Calendar.getInstance();
		Calendar endCalendar = Calendar.getInstance();
		endCalendar.setTime(endDate);

		// Fiscal and calendar start types ignore dPeriodStartTime and build the start at midnight
		// in the current year from an environment month and day. The environment month is 1-based
		// while Calendar months are 0-based, hence the minus one. Unset or non-numeric values make
		// parseInt throw NumberFormatException.
		if (dPeriodStartType.equals("wwRmaFiscalDate"))
		{
			int month = Integer.parseInt(SharedObjects.
					getEnvironmentValue("FiscalStartMonth")) - 1;
			int date = Integer.parseInt(SharedObjects.
					getEnvironmentValue("FiscalStartDay"));
			periodStartCalendar.set(Calendar.MONTH,month);
			periodStartCalendar.set(Calendar.DATE,date);
			periodStartCalendar.set(Calendar.HOUR_OF_DAY, 0);
			periodStartCalendar.set(Calendar.MINUTE, 0);
			periodStartCalendar.set(Calendar.SECOND, 0);
			periodStartCalendar.set(Calendar.MILLISECOND, 0);
			dPeriodStartTime = periodStartCalendar.getTime();
		}
		else if (dPeriodStartType.equals("wwRmaCalendarDate"))
		{
			int month = Integer.parseInt(SharedObjects.
					getEnvironmentValue("CalendarStartMonth")) - 1;
			int date = Integer.parseInt(SharedObjects.
					getEnvironmentValue("CalendarStartDay"));
			periodStartCalendar.set(Calendar.MONTH,month);
			periodStartCalendar.set(Calendar.DATE,date);
			periodStartCalendar.set(Calendar.HOUR_OF_DAY, 0);
			periodStartCalendar.set(Calendar.MINUTE, 0);
			periodStartCalendar.set(Calendar.SECOND, 0);
			periodStartCalendar.set(Calendar.MILLISECOND, 0);
			dPeriodStartTime = periodStartCalendar.getTime();
		}
		else if (dPeriodStartTime == null)
		{
			String msg = "csRmaUnspecifiedPeriodStartTime";
			throw new ServiceException(msg);
		}
		else
		{
			// Other start types take the stored start time as it is, including its time of day.
			periodStartCalendar.setTime(dPeriodStartTime);
		}

		if (dPrimitiveUnits.equals("months"))
		{
			// Months are counted as year*12 + month so that differences cross year ends. Only year
			// and month take part, so the day of month of either date does not move the boundary.
			long endMonths = endCalendar.get(Calendar.MONTH) +
				(endCalendar.get(Calendar.YEAR) * 12);
			long periodStartMonths = periodStartCalendar.get(Calendar.MONTH) +
				(periodStartCalendar.get(Calendar.YEAR) * 12);

			// floor, rather than truncation, keeps the boundary at or before endDate even when
			// endDate precedes the start. Example: start in March and end in November of the same
			// year with count 3 gives a difference of 8, floor(8/3)=2 and an offset of 6, so the
			// boundary falls in September on the start's day. An end one month before the start
			// gives floor(-1/3)=-1 and an offset of -3.
			double offset = periodCount *
				Math.floor((double)(endMonths - periodStartMonths) / periodCount);

			// days and months are relative
			periodStartCalendar.add(Calendar.MONTH,
									new Double(offset).intValue());
			returnDate = periodStartCalendar.getTime();
		}
		else if (dPrimitiveUnits.equals("days"))
		{
			// days and months are relative
			long dayMilliseconds = 24 * 60 * 60 * 1000;
			// Day numbers come from dividing epoch milliseconds by 86,400,000, so days are counted
			// in UTC, while the offset is then added with Calendar.DATE in the local zone.
			long endDays = endDate.getTime() / dayMilliseconds ;
			long  periodStartDays = dPeriodStartTime.getTime() / dayMilliseconds;

			// Example: start and end 10 days apart with count 7 give floor(10/7)=1 and an offset
			// of 7 days.
			double offset = periodCount *
				Math.floor((double)(endDays - periodStartDays) / periodCount);

			Calendar retCal = Calendar.getInstance();
			retCal.setTime(dPeriodStartTime);
			retCal.add(Calendar.DATE, new Double(offset).intValue());
			Date retDate = retCal.getTime();

			// return Date periodStartTime + offset
			returnDate = retDate;
		}

		return returnDate;
	}

	/**
	 * Shorthand for getDateQueryEx with a fresh binder.
	 */
	public static String getDateQuery(Workspace ws, Date date,
									  String dataSourceName)
		throws DataException,ServiceException,IOException
	{
		return getDateQueryEx(ws, date, dataSourceName, null);
	}

	/**
	 * Renders a date as SQL text for the current database. The date goes into the binder as
	 * criticalDate in ODBC form, the data source name gets a database tag such as "(ORACLE)", and
	 * that SQL resource is looked up. Its text is then evaluated as a script with the binder, so
	 * it can use criticalDate. A caller-supplied binder keeps the criticalDate value afterwards.
	 */
	public static String getDateQueryEx(Workspace ws, Date date,
										String dataSourceName, DataBinder binder)
		throws DataException,ServiceException,IOException
	{
		if (binder == null)
		{
			binder = new DataBinder();
		}

		PageMerger pageMerger = new PageMerger(binder, null);

		String dateVal = LocaleUtils.formatODBC(date);
		binder.putLocal("criticalDate", dateVal);
		String dataSource = appendDatabseNameToDataSource(ws, dataSourceName);
		String[][] sqlInfo = DataUtils.lookupSQL(dataSource);
		// Only the first cell of the lookup result is used as the script text.
		String sql = sqlInfo[0][0];
		String value = pageMerger.evaluateScript(sql);
		pageMerger.releaseAllTemporary();
		return value;
	}

	/**
	 * Prefixes a data source name with a database tag: "(ORACLE)", "(SYBASE)", "(DB2)",
	 * "(TAMINO)", "(INFORMIX)" or "(POSTGRE)", and "(MSSQL)" for anything else, including a
	 * manager that getDatabaseType reports as DERBY. Example: EventCriticalDateQuery on Oracle
	 * becomes "(ORACLE)EventCriticalDateQuery". A null workspace returns the name untagged, and a
	 * null or empty name skips detection and is appended to "(MSSQL)".
	 */
	public static String appendDatabseNameToDataSource(Workspace ws,
			String dataSource)
	{
		if (ws == null)
		{
			return dataSource;
		}

		// The cast requires a JdbcWorkspace; any other Workspace type throws ClassCastException.
		JdbcWorkspace jws = (JdbcWorkspace)ws;
		String dbName = "(MSSQL)";

		if ((jws != null) && (dataSource != null) && (dataSource.length() > 0))
		{
			JdbcManager dbManager = (JdbcManager)jws.getManager();
			if (dbManager.isOracle())
			{
				dbName = "(ORACLE)";
			}
			else if (dbManager.isSybase())
			{
				dbName = "(SYBASE)";
			}
			else if (dbManager.isDB2())
			{
				dbName = "(DB2)";
			}
			else if (dbManager.isTamino() || dbManager.isTamino3())
			{
				dbName = "(TAMINO)";
			}
			else if (dbManager.isInformix())
			{
				dbName = "(INFORMIX)";
			}
			else if (dbManager.isPostgreSQL())
			{
				dbName = "(POSTGRE)";
			}
		}

		return dbName + dataSource;
	}

	/**
	 * Replaces every occurrence of fromStr, scanning left to right over the text after each
	 * replacement, so inserted toStr text is never rescanned. Example: "a<x>b<x>" with "<x>"
	 * replaced by "1" gives "a1b1". Text without fromStr is returned as the same object.
	 */
	protected static String stringReplace(String str, String fromStr,
						String toStr)
	{
		int index = str.indexOf(fromStr);
		if (index < 0)
		{
			return str;
		}

		String newStr = "";
		int len = fromStr.length();
		do
		{
			newStr += str.substring(0, index) + toStr;
			str = str.substring(index + len);
			// Scan for the next occurrence
			index = str.indexOf(fromStr);
		}
		while (index >= 0);
		newStr += str;

		return newStr;
	}

	// Parses an integer ID so it can be placed unquoted in an SQL statement.
	private static String toSqlIntegerValue(String value) throws DataException
	{
		// Trimming and reparsing renders " 042 " as "42". Text that is not a long, and null (whose
		// trim throws NullPointerException), both become a DataException naming the value.
		try
		{
			return Long.toString(Long.parseLong(value.trim()));
		}
		catch (RuntimeException e)
		{
			throw new DataException("Invalid ID '" + value + "'");
		}
	}

	// Doubles single quotes so the value can be placed inside a quoted SQL literal.
	protected static String escapeSqlQuotes(String value)
	{
		if (value == null)
		{
			return value;
		}
		// Example: it's becomes it''s, which a quoted SQL literal reads back as it's; null comes
		// back as null.
		return value.replace("'", "''");
	}

	/**
	 * True when EventTriggers has any row; the dTriggerName values themselves are not used.
	 */
	static boolean hasEventTrigger(Workspace ws) throws DataException
	{
        String query = "Select dTriggerName from EventTriggers";
		return checkHasEntries(ws, query);
	}

	/**
	 * True when any recurring trigger date row exists, whatever its date.
	 */
	static boolean hasRecurringTrigger(Workspace ws) throws DataException
	{
        String query = "Select dTriggerName from RecurringTriggersDates";
		return checkHasEntries(ws, query);
	}

	/**
	 * Checks the workspace table list for RecordsFoldersMap once and caches the answer in
	 * m_hasFolderMap, so neither a table created later nor a different workspace passed later
	 * changes the result.
	 */
	static boolean hasFoldersMap(Workspace ws) throws DataException
	{
		if (m_hasFolderMap == null)
		{
            String[] tableList = ws.getTableList();

			int index = StringUtils.findStringIndexEx(tableList,
				"RecordsFoldersMap", true);
			m_hasFolderMap = (index >= 0) ? "true" : "false";
		}
		return StringUtils.convertToBool(m_hasFolderMap, false);
	}

	/**
	 * A null result set counts as having no entries.
	 */
	static boolean checkHasEntries(Workspace ws, String sqlQuery)
			throws DataException
	{
        ResultSet rset = ws.createResultSetSQL(sqlQuery);
		if ((rset != null) && (rset.isEmpty() != true))
		{
			return true;
		}

		return false;
	}

	/*****************************************************************
	 * This function gets the number of Rma read segments configured
	 * via the NumRmaReadSegments configuration variable. If this is
	 * not set, the number of write segments is used.
	 *
	 * @return Communicates the number of segments, never fewer than
	 * the number of write segments.
	 ****************************************************************/
	static int getNumRmaReadSegments()
	{
		// The read count is computed once, after the write count has been read. Example: a write
		// count of 10 with NumRmaReadSegments 4 gives 10, and with 15 gives 15; an unset value
		// falls back to the write count passed as the default.
		if (m_numRmaReadSegments < 0)
		{
			int numWriteSegments = getNumRmaWriteSegments();

			String numSegmentString =
					SharedObjects.getEnvironmentValue("NumRmaReadSegments");
			int numReadSegments =
				NumberUtils.parseInteger(numSegmentString, numWriteSegments);

			// Never read fewer segments than are written.
			m_numRmaReadSegments =
					(numReadSegments < numWriteSegments) ? numWriteSegments : numReadSegments;

		}
		return m_numRmaReadSegments;
	}

	/*****************************************************************
	 * This function gets the number of Rma segments configured
	 * via the NumRmaWriteSegments configuration variable.
	 *
	 * If this is not set, 10 segments are used.
	 *
	 * @return Communicates the number of segments.
	 ****************************************************************/
	private static int getNumRmaWriteSegments()
	{
		if (m_numRmaWriteSegments < 0)
		{
			String numSegmentString =
					SharedObjects.getEnvironmentValue("NumRmaWriteSegments");
			// Example: NumRmaWriteSegments=5 gives 5, and an unset value falls back to the passed
			// default of 10.
			m_numRmaWriteSegments = NumberUtils.parseInteger(numSegmentString, 10);
		}

		return m_numRmaWriteSegments;
	}

	/*****************************************************************
	 * This function gets a random segment ID between 1 and the
	 * number of write segments.
	 *
	 * @return A string representing a random RM segment ID.
	 ****************************************************************/
	static String getRandomRmaSegmentID()
	{
		// nextInt(n) gives 0 to n-1, so the +1 yields "1" through "n"; with 10 segments that is
		// "1" to "10". A write count of 0 or less makes nextInt throw IllegalArgumentException.
		return "" + (m_rmaRandom.nextInt(getNumRmaWriteSegments()) + 1);
	}

	/**
	 * Moves a record to another folder. It writes xFolderID on the record's DocMeta row and marks
	 * its Revisions row with release state 'U' and an empty indexer state. It then sets
	 * dRmaProcessState to "O" and dID in the binder and runs EDIT_RECORD_PROCESS_STATE through the
	 * passed service.
	 */
	public static void updateRecordFolders(String docID, String newFolderID,
		DataBinder data, Service service, ResultSet recordSet)
		throws DataException,ServiceException
	{
		Workspace ws = service.getWorkspace();
		// The ID is parsed before any SQL runs, so a non-numeric docID throws without touching
		// either table.
		String sqlDocID = toSqlIntegerValue(docID);
		String sql = "UPDATE DocMeta SET xFolderID = '" + escapeSqlQuotes(newFolderID) + "' " +
					 "WHERE dID = " + sqlDocID;
		ws.executeSQL(sql);
		sql = "UPDATE Revisions SET dReleaseState = 'U', dIndexerState = '' " +
			  "WHERE dID = " + sqlDocID;
		ws.executeSQL( sql );
		// dID is put in the binder exactly as the caller passed it, while the SQL above used the
		// parsed numeric form.
		data.putLocal( "dRmaProcessState", "O" );
		data.putLocal("dID", docID);
		service.executeService("EDIT_RECORD_PROCESS_STATE");
	}

	/**
	 * External counterpart of updateRecordFolders. The table is the name
	 * RmaExternalHandler.getTableName gives for dSource with "RM" appended, so Ext becomes ExtRM.
	 * Only xFolderID is updated before EDIT_EXTERNAL_RECORD_PROCESS_STATE runs.
	 */
	public static void updateExternalRecordFolders(String docID,
		String newFolderID, DataBinder data, Service service, String dSource)
		throws DataException,ServiceException
	{
		Workspace ws = service.getWorkspace();
		String tableName = RmaExternalHandler.getTableName(dSource);
		String sql = "UPDATE " + tableName + "RM SET xFolderID = '" +
					escapeSqlQuotes(newFolderID) + "' WHERE dID = " +
					toSqlIntegerValue(docID);
		ws.executeSQL(sql);

		data.putLocal("dRmaProcessState", "O");
		data.putLocal("dID", docID);
		service.executeService("EDIT_EXTERNAL_RECORD_PROCESS_STATE");
	}

	/**
	 * Converts a count of period units into years. The Periods row for strUnits supplies
	 * dBaseCount, which the SQL multiplies by the period, and dBaseUnits, which picks the divisor:
	 * 1 for years, 12 for months, 365 for days, 52 for weeks. Example: period 18 of a unit with
	 * base count 1 in months gives 18/12 = 1.5. Only the current row is read; no row, or unknown
	 * base units, throws ServiceException.
	 */
	public static float getRetentionYearsFloat(Service s, String strPeriod, String strUnits)
		throws ServiceException,DataException
	{
		// A non-numeric strPeriod throws NumberFormatException here, before the query runs; the
		// parsed int is what goes into the SQL.
		int period = Integer.parseInt(strPeriod);
		String strSql = "SELECT dBaseCount*" + period + " as dCount, dBaseUnits FROM Periods where dPeriodUnits='" + escapeSqlQuotes(strUnits) + "'";
		Workspace ws = s.getWorkspace();
		ResultSet rs = ws.createResultSetSQL(strSql);
		if (rs != null && !rs.isEmpty())
		{
			String baseUnits = ResultSetUtils.getValue(rs, "dBaseUnits");
			String strCount = ResultSetUtils.getValue(rs, "dCount");

			float count = java.lang.Float.valueOf(strCount).floatValue();

			float result;
			if (baseUnits.equals("wwRmaYears"))
			{
				result = count;
			}
			else if (baseUnits.equals("wwRmaMonths"))
			{
				result = count / 12;
			}
			else if (baseUnits.equals("wwRmaDays"))
			{
				result = count / 365;
			}
			else if (baseUnits.equals("wwRmaWeeks"))
			{
				result = count / 52;
			}
			else
			{
				throw new ServiceException("NorraNoHandler.getRetentionYearsFloat(): unknown base period units" + baseUnits);
			}
			return result;
		}
		throw new ServiceException("NorraNoHandler.getRetentionYearsFloat(): unknown period");
	}

	/**
	 * Publishes every table of the container as a shared table under the same name, each one a new
	 * DataResultSet initialised from the container's table.
	 */
	public static void shareResourceContainerTables(ResourceContainer
		resourceContainer)
	{
		Map resEnum = resourceContainer.m_tables;
		Iterator it = resEnum.keySet().iterator();

		while(it.hasNext() == true)
		{
			String name = (String)it.next();

			DataResultSet drset = new DataResultSet();
			drset.init(resourceContainer.getTable(name));
			SharedObjects.putTable(name, drset);
		}
	}

	/**
	 * Splits the text on commas into name=value pairs. The name is the text before the first '='
	 * and the value is everything after it, so "a=b=c" maps a to "b=c". Entries with no '=' or
	 * with '=' first are dropped, and "a=" maps a to "". Example: "x = 1, y=2" with trimming maps
	 * "x " (names keep inner spaces) to "1" and y to "2". A later duplicate name overwrites an
	 * earlier one.
	 */
	public static Properties parseStringToProperties(String str, String sep,
											  boolean isDoTrim)
	{
		Vector propVector = parseString(str, ",", true);
		Properties prop = new Properties();

		for(Enumeration propEnum = propVector.elements();
			propEnum.hasMoreElements();)
		{
			String nameValue = (String)propEnum.nextElement();
			int index = nameValue.indexOf("=");
			if (index > 0)
			{
				String name = nameValue.substring(0,index);
				String value = "";
				if (index + 1 < nameValue.length())
				{
					value = nameValue.substring(index + 1);
					if (isDoTrim == true)
					{
						value = value.trim();
					}
				}
				prop.setProperty(name, value);
			}
		}

		return prop;
	}

	/**
	 * Splits on the literal string sep, not on a regular expression. Null or empty input gives an
	 * empty Vector; otherwise every piece is kept, including empty ones. Example with "##":
	 * "a##b##" gives ["a", "b", ""] and "a####b" gives ["a", "", "b"].
	 */
	public static Vector parseString(String str, String sep, boolean isDoTrim)
	{
		String curStr = str;
		String subStr = null;
		int sepSize = sep.length();
		Vector strArray = new Vector();

		if (str == null || str.length() == 0)
		{
			return strArray;
		}

		do
		{
			int index = curStr.indexOf(sep);

			if (index >= 0)
			{
				subStr = curStr.substring(0,index);
			}
			else
			{
				subStr = curStr;
			}

			if (isDoTrim == true)
			{
				subStr = subStr.trim();
			}

			strArray.addElement(subStr);

			// The piece after the last separator has just been added, so the loop ends here; this
			// is what makes a trailing separator yield a final empty entry.
			if (index < 0)
			{
				break;
			}

			curStr = curStr.substring(index + sepSize);
		}
		while (true);

		return strArray;
	}

	/**
	 * Names come back in field index order, with duplicates included.
	 */
	public static Vector getResultSetColumnNames(DataResultSet drset)
	{
		Vector columnNames = new Vector();
		int numFields = drset.getNumFields();
		for(int index = 0; index < numFields; index++)
		{
			String columnName = drset.getFieldName(index);
			columnNames.addElement(columnName);
		}

		return columnNames;
	}

	/**
	 * Adds the set under targetName as well. The sourceName entry is not removed here, so both
	 * names refer to the same set; a missing source leaves the binder unchanged.
	 */
	public static void renameResultSet(DataBinder db, String sourceName,
			String targetName)
    {
        ResultSet currentRS = db.getResultSet(sourceName);
        if (currentRS != null)
        {
			db.addResultSet(targetName, currentRS);
        }
    }

	/**
	 * Returns null when lookupKey is not a column; otherwise returns findRow's result on that
	 * column's index.
	 */
	public static Vector findRowFromDataResultSet(MutableResultSet drset,
		String lookupKey, String lookupValue)
	{
		FieldInfo info = new FieldInfo();
		if (drset.getFieldInfo(lookupKey, info) == true)
		{
			return drset.findRow(info.m_index, lookupValue);
		}

		return null;
	}

	/**
	 * Writes into the current row; returns false, with no change, when fieldName is not a column.
	 */
	public static boolean setCurrentValueForDataResultSet(DataResultSet drset,
			String fieldName, String value) throws DataException
	{
		FieldInfo info = new FieldInfo();
		if (drset.getFieldInfo(fieldName, info) == true)
		{
			drset.setCurrentValue(info.m_index, value);
			return true;
		}

		return false;
	}

	/**
	 * Passes 0 as maxRows.
	 */
	public static DataResultSet copyWithUniqueFields(ResultSet rset)
			throws DataException
	{
		return copyWithUniqueFields(rset, 0);
	}

	/**
	 * Copies a result set into a DataResultSet whose columns are the merged field list. When that
	 * list is shorter than the source's field count, the source has duplicate columns, so rows are
	 * merged by field; otherwise a plain copy is used. The source's date format is carried over.
	 */
	public static DataResultSet copyWithUniqueFields(ResultSet rset,
			int maxRows) throws DataException
	{
		DataResultSet drset = new DataResultSet();
		drset.mergeFields(rset);
		if (drset.getNumFields() != rset.getNumFields())
		{
			drset.mergeEx(null, rset, false, maxRows);
		}
		else
		{
			drset.copy(rset, maxRows);
		}
		drset.setDateFormat(rset.getDateFormat());
		return drset;
	}

	/**
	 * Rebuilds drset in place without duplicate columns; nothing is done when the merged field
	 * list is as long as the original.
	 */
	public static void removeDuplicateFieldsFromDataResultSet(DataResultSet drset)
		throws DataException
	{
		DataResultSet newRS = new DataResultSet();
		newRS.mergeFields(drset);
		// Cannot blindly copy drset to newRS because it has duplicate columns
		if (newRS.getNumFields() != drset.getNumFields())
		{
			newRS.merge(null, drset, false);
			// Copying back into drset keeps the caller's reference valid while its fields and rows
			// now come from newRS.
			drset.copy(newRS);
		}
	}

	/**
	 * Example: "A" gives "## A##", the same text createParseStringFromList makes for a one-item
	 * list.
	 */
	public static String createParseStringForSingleItem(String item)
	{
		return "## " + item + "##";
	}

	/**
	 * Joins items as "##" followed by " item##" for each item, so ["A", "B"] gives "## A## B##"
	 * and an empty collection gives "". Items must be Strings.
	 */
	public static String createParseStringFromList(AbstractCollection
		itemList)
	{
		String value = "";
		int size = itemList.size();

		if (size > 0)
		{
			value = "##";
		}

		for( Iterator itemIterator = itemList.iterator();
			 itemIterator.hasNext(); )
		{
			String item = (String)itemIterator.next();
			value = value + " " + item + "##";
		}

		return value;

	}

	// add the single quote to each string
	public static String createInListForStrings(AbstractCollection itemList,
		String emptyInListValue)
	{
		// Quotes each item by default.
		return createInListForStrings(itemList, emptyInListValue, true);
	}

	// optionally add the single quote to each string
	public static String createInListForStrings(AbstractCollection itemList,
		String emptyInListValue, boolean addQuote)
	{
		String inListString = new String();

		// Null and empty items are skipped, and the rest are joined with commas, wrapped in single
		// quotes when addQuote is true. Example: ["a", "", "b"] gives "'a','b'", or "a,b"
		// unquoted. When nothing remains, emptyInListValue is returned.
		for( Iterator itemIterator = itemList.iterator();
			 itemIterator.hasNext(); )
		{
			String item = (String)itemIterator.next();
			if ((item  != null) && (item.length() > 0))
			{
				if(addQuote == true)
				{
					inListString += ",'" + item + "'";
				}
				else
				{
					inListString += "," + item + "";
				}
			}
		}

		if (inListString.length() > 0 )
		{
			// Every item was written with a leading comma, so dropping the first character removes
			// the extra one.
			inListString = inListString.substring(1);
		}

		if (inListString.length() == 0 )
		{
			inListString = emptyInListValue;
		}

		return inListString;
	}

	// return true if the first period is longer than the second
	public static boolean isFirstPeriodLonger(Service s, String firstCount, String firstUnits,
								   String secondCount, String secondUnits)
		throws ServiceException
	{
		// Each units key is resolved through Qperiod into a primitive count and unit, and each
		// total is the given count times that primitive count. Totals in the same primitive unit
		// compare directly; months against days count a month as 30 days. Example: 2 of a 3-month
		// unit is 6 months, or 180 days, which is not longer than 180 days. Lookup or parse
		// failures throw "Bad Period Units", and other unit pairs throw as unknown.
		Workspace ws = s.getWorkspace();
		DataBinder db = new DataBinder();
		String strFirstPrimitiveCount;
		String strFirstPrimitiveUnits;
		int firstTotal;

		try
		{
			db.putLocal("dPeriodUnits", firstUnits);
			ResultSet rsetFirstPeriod = ws.createResultSet("Qperiod", db);
			strFirstPrimitiveCount = ResultSetUtils.getValue(rsetFirstPeriod, "dPrimitiveCount");
			strFirstPrimitiveUnits = ResultSetUtils.getValue(rsetFirstPeriod, "dPrimitiveUnits");
			// Only the current row of the Qperiod result is read.
			firstTotal = Integer.parseInt(firstCount) * Integer.parseInt(strFirstPrimitiveCount);
		}
		catch(Exception e)
		{
			String msg = "Bad Period Units '" + firstUnits + "'";
			throw new ServiceException(msg, e);
		}

		String strSecondPrimitiveCount;
		String strSecondPrimitiveUnits;
		int secondTotal;
		try
		{
			db.putLocal("dPeriodUnits", secondUnits);
			ResultSet rsetSecondPeriod = ws.createResultSet("Qperiod", db);
			strSecondPrimitiveCount = ResultSetUtils.getValue(rsetSecondPeriod, "dPrimitiveCount");
			strSecondPrimitiveUnits = ResultSetUtils.getValue(rsetSecondPeriod, "dPrimitiveUnits");
			secondTotal = Integer.parseInt(secondCount) * Integer.parseInt(strSecondPrimitiveCount);
		}
		catch(Exception e)
		{
			String msg = "Bad Period Units '" + secondUnits + "'";
			throw new ServiceException(msg, e);
		}

		if (strFirstPrimitiveUnits.equals(strSecondPrimitiveUnits))
		{
			return firstTotal > secondTotal;
		}

		if (strFirstPrimitiveUnits.equals("months") && strSecondPrimitiveUnits.equals("days"))
		{
			return (firstTotal * 30) > secondTotal;
		}

		if (strFirstPrimitiveUnits.equals("days") && strSecondPrimitiveUnits.equals("months"))
		{
			return firstTotal > (secondTotal * 30);
		}

		String msg = "Unknown period pair: '" + firstUnits + "', '" + secondUnits + "'";
		throw new ServiceException(msg);
	}

	// Convert a list of comma separated Strings into
	// ",'string','string'..." for use in javascript
	public static String convertToCommaSeparatedJavascriptStrings(String inputString)
	{
		// Example: "a,b" gives ",'a','b'"; the leading comma lets the result follow an existing
		// item. Null or empty input gives "".
		if(inputString == null || inputString.length() <= 0)
		{
			return "";
		}
		// split the input into an array, then quote each element
		Vector stringsV = StringUtils.parseArrayEx(inputString,',','^',true);
		String[] stringsA = StringUtils.convertListToArray(stringsV);
		StringBuffer outputStringBuffer = new StringBuffer();
		for (int i=0; i<stringsA.length;i++)
		{
			outputStringBuffer.append(",'");
			outputStringBuffer.append(stringsA[i]);
			outputStringBuffer.append("'");
		}

		return (outputStringBuffer.toString());
	}

	/**
	 * Builds Properties from the current row of rs, keyed by field name; a repeated field name
	 * keeps the last value.
	 */
	public static Properties getProperties(ResultSet rs)
	{
		Properties props = new Properties();

		for (int i = 0; i < rs.getNumFields(); ++i)
		{
			FieldInfo fi = new FieldInfo();
			rs.getIndexFieldInfo(i, fi);
			String value = rs.getStringValue(i);
			props.put(fi.m_name, value);
		}

		return props;
	}

	/**
	 * Runs a service by name in a fresh Service object that borrows the caller's state.
	 * REMOTE_USER is set to userName, or to the caller's user when userName is null, while the new
	 * service takes the caller's UserData either way. Every failure, including an unknown service
	 * name, reaches the caller as ServiceException.
	 */
	public static void executeServiceEx(Service s, String action,
			DataBinder binder, String userName) throws ServiceException
	{
		try
		{
			UserData userData = s.getUserData();
			if (userName == null)
			{
				userName = userData.m_name;
			}
			binder.setEnvironmentValue("REMOTE_USER", userName);
			ServiceData serviceData = ServiceManager.getService(action);
			if (serviceData == null)
			{
				// This exception is caught by the catch below and wrapped once more.
				throw new ServiceException("The service '" + action +
						"' does not exist.");
			}

			Service service = ServiceManager.createService(serviceData.m_classID,
								s.getWorkspace(), null, binder, serviceData);

			// copyShallow runs before setUserData, so the explicitly set user data is what remains
			// afterwards.
			service.copyShallow(s);
			service.setUserData(userData);

			service.createHandlersForService();
			service.initDelegatedObjects();

			service.doRequest();
		}
		catch(Exception e)
		{
			throw new ServiceException(e);
		}
	}

	/**
	 * Maps an external source name to its table name through the shared ExternalSource table,
	 * matching sourceName case-insensitively; with no table or no match, the source name itself is
	 * returned.
	 */
	public static String getExternalTableName(String source)
	{
		String srcTableName = source; // by default the table name is the source name
		DataResultSet sourceList = SharedObjects.getTable("ExternalSource");
		if (sourceList != null)
		{
			// The lookup moves the shared table's cursor, so it runs while holding that table's
			// lock.
			synchronized(sourceList)
			{
				for (sourceList.first(); sourceList.isRowPresent(); sourceList.next())
				{
					String extSourceName = sourceList.getStringValueByName("sourceName");
					if (extSourceName.equalsIgnoreCase(source))
					{
						srcTableName = sourceList.getStringValueByName("tableName");
						break;
					}
				}
			}
		}
		return srcTableName;
	}

	/**
	 * Runs a service internally as the caller's user, marking the request as an internal RMA call
	 * and skipping token validation. Failures are only traced under "rma" and never reach the
	 * caller, who cannot tell whether the action ran. Any service that was created is cleared in
	 * the finally block.
	 */
	public static void executeService(Service s, String action,
									  DataBinder binder)
	{
		UserData userData = s.getUserData();
		String userName = userData.m_name;

		Service service = null;
		try
		{

			binder.putLocal("IdcService", action);
			binder.putLocal("isRmaInternalService", "1");
			binder.setEnvironmentValue("REMOTE_USER", userName);

			service = ServiceManager.getInitializedService(action, binder,
					s.getWorkspace());
			service.setUserData(userData);
			service.setConditionVar("SkipIdcTokenValidation", true);
			service.doRequestInternal();
		}
		catch(Exception e)
		{
			Report.trace("rma", action, e);
		}
		finally
		{
			if (service != null)
			{
				service.clear();
			}
		}
	}

	/**
	 * Extend the lock used throughout any processing tasks;
	 * create in the caller with a call to CUTaskLocker's
	 * getLock method.
	 */
	public static void extendTaskLock(Workspace ws, DataBinder binder,
		String lockKeyName, String lockTaskName, String lockSegmentName )
        throws DataException, ServiceException
	{
		// Key, task and segment are read from the binder under the given names. Nothing is
		// extended without both a key and a task; the segment may be null.
		String lockKey = binder.getLocal(lockKeyName);
		String lockTask = binder.getLocal(lockTaskName);
		String lockSegment = binder.getLocal(lockSegmentName);

		if(lockTask != null && lockKey != null)
		{
			CUTaskLocker.extendLock(ws, lockKey, lockTask,
				lockSegment);
		}
	}

	/**
	 * Standard extendTaskLock using default lock variables -
	 * see other method for more details.
	 */
	public static void extendTaskLock(Workspace ws, DataBinder binder)
        throws DataException, ServiceException
	{
		extendTaskLock(ws, binder,  "lockKey", "lockTask", "lockSegment");
	}

	public static void executeService(Workspace ws, String action,
									  DataBinder binder)
		throws ServiceException
	{
		executeService(ws, action, binder, null);
	}

	/**
	 * Runs a service as user, defaulting to "sysadmin" when user is null or empty, with user data
	 * filled for that name and token validation skipped. Unlike the Service overload, failures are
	 * rethrown as ServiceException, and the service is cleared in all cases.
	 */
	public static void executeService(Workspace ws, String action,
									  DataBinder binder,String user)
		throws ServiceException
	{
		Service service = null;
		try
		{
			if ( (user == null) || (user.length() == 0))
			{
				user = "sysadmin";
			}
			binder.putLocal("IdcService", action);
            binder.setEnvironmentValue("REMOTE_USER", user);
			service = ServiceManager.getInitializedService(action, binder, ws);
			service.fillUserData(user);
			service.setConditionVar("SkipIdcTokenValidation", true);
			service.doRequestInternal();
		}
		catch(Exception e)
		{
			throw new ServiceException(e);
		}
		finally
		{
			if (service != null)
			{
				service.clear();
			}
		}
	}

	/**
	 * Overrides values in props from rs rows of dName and dValue, but only for names props already
	 * holds; other names are ignored, not added. Example: props {a=1} with rows a=2 and b=3 gives
	 * {a=2}. A null or empty rs leaves props unchanged.
	 */
	public static void setDefaults(Properties props, ResultSet rs)
	{
		if ((rs == null) || (rs.isEmpty() == true))
		{
			return;
		}

		rs.first();
		do
		{
			String name = ResultSetUtils.getValue(rs, "dName");

			// In a do-while, continue jumps to the rs.next() test, so skipping a row still
			// advances to the next one.
			if (props.get(name) == null)
			{
				continue;
			}

			String value = ResultSetUtils.getValue(rs, "dValue");
			props.put(name, value);
		}
		while (rs.next());
	}

	/**
	 * Returns the result set named by the action's param-th parameter, or null when param is not
	 * below numParams or the binder has no such set. DataResultSet and FileResultSet instances are
	 * returned as the binder's own object, so changes reach the binder; any other type is copied
	 * into a new DataResultSet.
	 */
	public static MutableResultSet rmaGetResultSetFromParam(DataBinder binder,
		Action currentAction, int param, int numParams) throws DataException
	{
		if (param >= numParams)
		{
			return null;
		}
		String setName = currentAction.getParamAt(param);

		DataResultSet drset = null;

		ResultSet rset = binder.getResultSet(setName);
		if (rset != null)
		{
			if (rset instanceof DataResultSet)
			{
				drset = (DataResultSet) rset;
			}
			else if (rset instanceof FileResultSet)
			{
				drset = (FileResultSet) rset;
			}
			else
			{
				drset = new DataResultSet();
				drset.copy(rset);
			}
		}

		return drset;
	}

	/**
	 * Appends CRLF and writes the line as UTF-8 or in the platform default encoding.
	 */
	public static void writeStreamLine(FileOutputStream fos, String line,
									   boolean isUTF8) throws IOException
	{
		line += "\r\n";

		byte[] b = null;
		if (isUTF8 == true)
		{
			b = line.getBytes("UTF8");
		}
		else
		{
			b = line.getBytes();
		}
		fos.write(b);
	}

	/**
	 * Merges comma-separated lists into one with duplicates removed. The order is whatever the
	 * HashSet gives, not input order; example: ["a,b", "b,c"] gives a, b and c once each, in some
	 * order.
	 */
	public static String mergeCommaSeparatedLists(
	ArrayList toMergeCommaSeparatedList)
	{
		HashSet mergedSet = new HashSet();
		String mergedCommaSeparatedList = "";

		for (int k = 0; k < toMergeCommaSeparatedList.size(); k++)
		{
			// Each element's toString() is split on commas without trimming, so "a, b" yields "
			// b", which is distinct from "b".
			String[] tempStrArray =
				toMergeCommaSeparatedList.get(k).toString().split(",");

			for (int l = 0; l < tempStrArray.length; l++)
			{
				mergedSet.add(tempStrArray[l]);
			}
		}

		Iterator it = mergedSet.iterator();

		while (it.hasNext())
		{
			if (mergedCommaSeparatedList.length() > 0)
				mergedCommaSeparatedList = mergedCommaSeparatedList + ",";

			mergedCommaSeparatedList = mergedCommaSeparatedList +
				it.next().toString();
		}
		return mergedCommaSeparatedList;
	}

	/**
	 * Removes duplicate strings; as in mergeCommaSeparatedLists, the output order follows the
	 * HashSet, not the input.
	 */
	public static ArrayList removeDuplicates(
	String[] toMergeCommaSeparatedList)
	{
		HashSet mergedSet = new HashSet();
		ArrayList mergedCommaSeparatedList = new ArrayList();

		for (int k = 0; k < toMergeCommaSeparatedList.length; k++)
		{
			mergedSet.add(toMergeCommaSeparatedList[k]);
		}

		Iterator it = mergedSet.iterator();

		while (it.hasNext())
		{
			mergedCommaSeparatedList.add(it.next().toString());
		}

		return mergedCommaSeparatedList;
	}

	/**
	 * Returns a CSV cell value with each double quote escaped
	 * by doubling it.
	 */
	public static String csvEncodeValue(String value)
	{
		// Example: say "hi" becomes say ""hi""; the caller supplies any enclosing quotes, and
		// values without a quote are returned unchanged.
		int length = value.length();
		// If a quote appears in the value,
		// replace with a pair of quotes to escape it.
		if (value.indexOf("\"") >= 0)
		{
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < length; i++)
			{
				char curChar = value.charAt(i);
				if (curChar == '"')
				{
					buffer.append('"');
				}
				buffer.append(curChar);
			}
			value = buffer.toString();
		}
		return value;
	}

	/*****************************************************************
	 * Add a file to an archive of files.
	 *
	 * @param destinationDirectory The path to the parent directory in
	 * the archive that will house this file.
	 * @param filename The name of the file in the zip archive (no path info).
	 * @param fileToAddToZip The file object to add to the archive.
	 * @param zos The zip output stream representing the compressed archive.
	 ****************************************************************/

	public static void rmaAddFileToArchive(String destinationDirectory,
										   String filename,
										   File fileToAddToZip,
										   ZipOutputStream zos)
		throws IOException, ServiceException
	{
		// The entry location is the normalized directory plus filename. The file is only added
		// when FileUtils.checkFile returns 0 for the source path; otherwise it is skipped without
		// an error.
		String source = fileToAddToZip.getAbsolutePath();
		String location =
			FileUtils.directorySlashes(destinationDirectory) + filename;

		Report.trace("rma", "check for file", null);

		if(FileUtils.checkFile(source,true,false) == 0)
		{
			source = FileUtils.directorySlashesEx(source,false);
			ZipFunctions.addFile(location,source,zos);
			Report.trace("rma", "added a file to zip file "+ filename, null);
		}
	}

	/**
	 * This function is a generalized function for running a service command.
	 *
	 * @param s The service
	 * @param binder The data binder containing parameters for the command.
	 * @param command The command to execute
	 */

	public static void runCommand(Service s, DataBinder binder, String command)
		throws ServiceException,DataException
	{
        // ----- if command specified.. complete the command
        if ((command != null) && (command.length() != 0))
        {
		    // requestedUser selects both REMOTE_USER and the user data below; runAsCurrentUser
		    // clears it, so the caller's user is used for both. An empty command does nothing.
		    String requestedUser = binder.getLocal("dRequestedUser");
            boolean runAsCurrentUser = StringUtils.convertToBool(binder.getLocal("runAsCurrentUser"), false);
            if (runAsCurrentUser == true)
            {
                requestedUser = "";
            }

            Service service = null;
            UserData userData = s.getUserData();
			String userName = userData.m_name;

            boolean doNotthrowException = StringUtils.convertToBool(binder.getLocal("DoNotThrowException"), false);

            try
            {
                // SearchNoDatabaseRelease and IdcService are written into the caller's binder and
                // stay there after the call.
                binder.putLocal("SearchNoDatabaseRelease", "1");
                binder.putLocal("IdcService", command);
                if ((requestedUser != null) && (requestedUser.length() > 0))
                {
                    binder.setEnvironmentValue("REMOTE_USER", requestedUser);
                }
                else
                {
                    binder.setEnvironmentValue("REMOTE_USER", userName);
                }

                service = ServiceManager.getInitializedService(command, binder,
						s.getWorkspace());

                if ((requestedUser != null) && (requestedUser.length() > 0))
                {
                    service.fillUserData(requestedUser);
                }
                else
                {
                    service.setUserData(userData);
                }

                // DoNotThrowException from the binder is passed on to the service as a condition
                // variable.
                if (doNotthrowException == true)
                {
                    service.setConditionVar("DoNotThrowException", true);
                }
				service.setConditionVar("SkipIdcTokenValidation", true);
                service.doRequestInternal();
            }
            catch(Exception e)
            {
                // Failures are rethrown with a message naming the command and with the original
                // exception as the cause.
                throw new ServiceException(LocaleUtils.encodeMessage("csRmaUnabledProcessCommand", null, command), e);
            }
            finally
            {
                if (service != null)
                {
                    service.clear();
                }
            }
        }
	}

   	/*****************************************************************
   	 * This function get the disposition actions for the disposition ID
   	 *
     * @param ws The workspace
   	 * @param dispID The disposition ID.
   	 ****************************************************************/

   	public static String getDispositionAction(Workspace ws,
											  String dispID)
		throws DataException,ServiceException
	{
		// Looks up QDispositionActionName for the ID and returns dDispAction from its first row,
		// or null when the query gives no result set.
		DataBinder db = new DataBinder();
		db.putLocal("dDispositionID", dispID);
		ResultSet rset = (ResultSet)ws.createResultSet(
										"QDispositionActionName", db);

		DataResultSet drset = new DataResultSet();
		String dispAction = null;
		if (rset != null)
		{
			drset.copyFieldInfo(rset);
			drset.copy(rset);
			drset.first();
			dispAction = ResultSetUtils.getValue(drset, "dDispAction");
		}

		return dispAction;
	}

	/*****************************************************************
	 * This function get the index result set
	 *
	 ****************************************************************/

	public static DataResultSet getIndex(DataBinder binder, String strIndex)
	{
		// Returns the binder's set under strIndex, creating and registering an empty one-column
		// set with the field "index" when absent, so repeated calls share one set. An existing set
		// that is not a DataResultSet makes the cast throw.
		DataResultSet index =(DataResultSet)binder.getResultSet(strIndex);
		if (index == null)
		{
			String[] fieldNames = {"index"};
			index = new DataResultSet(fieldNames);
			binder.addResultSet(strIndex, index);
		}

		return index;
	}

	/**
	 * Returns null, not an empty Vector, when the variable is unset or empty.
	 */
	public static Vector getEnvParamameterAsArray(String envParam)
	{
		Vector list = null;
		String metaList = SharedObjects.getEnvironmentValue(envParam);
		if (metaList != null && metaList.length() > 0)
		{
			list = StringUtils.parseArray(metaList, ',', ',');
		}

		return list;
	}

	/**
	 * Bits are tested from the lowest up, and the first set bit decides: 1 gives "r", 2 "rw", 4
	 * "rwd", 8 "rwda". Example: 6 has bit 2 as its lowest set bit and gives "rw"; 0, or a value
	 * with none of these bits, gives "".
	 */
	public static String getPrivilegeString(int privilege)
	{
		String privStr = "";
		if ((privilege & 1) != 0)
		{
			privStr = "r";
		}
		else if ((privilege & 2) != 0)
		{
			privStr = "rw";
		}
		else if ((privilege & 4) != 0)
		{
			privStr = "rwd";
		}
		else if ((privilege & 8) != 0)
		{
			privStr = "rwda";
		}
		return privStr;
	}

	/*****************************************************************
	 * This function is used to reduce code in some Delegated objects
	 * from repeatedly retrieving the row from RDM. The parameters passed in
	 * should include dDocName and optionally dRevLabel.
	 * It uses the "QdocInfoCurrentIndexed" and "QdocInfoByRevLabel" queries
	 *
	 * @param binder The data binder containing parameters about the record
	 * dDocName and dRevLabel.
	 * @param ws Workspace for executing the query
	 *
	 * Returns null if no matches found, else, returns DataResultSet with
	 * record information.
	 ****************************************************************/
	public static DataResultSet mergeDocInfo(DataBinder binder, Workspace ws)
		throws DataException
	{
		// Returns null when dDocName is absent.
		String docName = binder.getAllowMissing("dDocName");
		if (docName == null)
		{
			return null;
		}
		// The name, and the label below, are upper-cased before the query.
		docName = docName.toUpperCase();
		String revLabel = binder.getAllowMissing("dRevLabel");
		if (revLabel != null)
		{
			revLabel = revLabel.toUpperCase();
		}
		// An empty label counts as absent, so QdocInfoCurrentIndexed is used.
		boolean hasRevLabel = (revLabel == null || revLabel.length() <= 0) ? false : true;

		String query = hasRevLabel ?
				"QdocInfoByRevLabel" :
				"QdocInfoCurrentIndexed";

		Properties props = new Properties();
		PropParameters params = new PropParameters(props);
		props.put("dDocName", docName);
		if (hasRevLabel)
		{
			props.put("dRevLabel", revLabel);
		}
		ResultSet newSet = ws.createResultSet(query, params);

		if (newSet.isEmpty())
		{
			return null;
		}
		DataResultSet drset = new DataResultSet();

		// copy runs before closeInternals, so the rows are taken while the query's set is still
		// open.
		drset.copy(newSet);
		newSet.closeInternals();
		return drset;
	}

	/**
	 * Compares against the comma-separated SpecialAuthGroups list, ignoring case.
	 */
	public static boolean isSpecialAuthGroup(String securityGroup)
	{
		String specialAuthGroupsStr =
			SharedObjects.getEnvironmentValue(
				"SpecialAuthGroups");
		Vector authGroupList = StringUtils.parseArray(
			specialAuthGroupsStr, ',', '^');
		int size = authGroupList.size();
		for (int i = 0; i < size; i++)
		{
			String authGroup = (String)authGroupList.elementAt(i);
			if (authGroup.equalsIgnoreCase(securityGroup) == true)
			{
				return true;
			}
		}

		return false;

	}

	// Prefixes each entity with '&' (user) or '@' (alias) and normalizes its privilege string.
	public static String addEntitySymbols(String entityListStr, String entityType,
										  boolean isValidate)
		throws ServiceException
	{
		// Rebuilds an entity list in canonical form. Each entry gets '&' when entityType is "user"
		// (in any case) or '@' for any other type, unless it already starts with that symbol. The
		// symbol is followed by the parsed name and a privilege string rebuilt from the parsed
		// integer by makePrivilegeStr. Entries that fail to parse throw when isValidate is true
		// and are dropped otherwise.
		StringBuffer buffer = new StringBuffer();
		char symbol = '*';
		if (entityType.equalsIgnoreCase("user"))
		{
			symbol = '&';
		}
		else
		{
			symbol = '@';
		}

		Vector entityList = StringUtils.parseArray(entityListStr,
				',', '^');
		int size = entityList.size();
		String entity;
		boolean firstTime = true;

		for (int i = 0; i < size; i++)
		{
			entity = (String)entityList.elementAt(i);

			// trim the string
			entity = entity.trim();

			// Get the user name
			String[] entityValues = SecurityAccessListUtils.parseSecurityFlags(
				entity, "");

			// An entry is invalid when parsing yields no name or an empty privilege part.
			if (entityValues[0] == null ||
				entityValues[0].equals("") ||
				entityValues[1].equals(""))
			{
				if (isValidate == true)
				{
					String errMsg =
							LocaleUtils.encodeMessage("csInvalidEntityFormat", null, entityType, entity);
					throw new ServiceException(errMsg);
				}

				// ignore entities that do not have valid entity format
				continue;
			}

			// firstTime flips only for kept entries, so dropped entries never leave a leading or
			// doubled comma.
			if (!firstTime)
			{
				buffer.append(',');
			}
			firstTime = false;

			// check if the entity type has been specified
			if (entity.charAt(0) != symbol)
			{
				buffer.append(symbol);
			}

			String user = entityValues[0].trim();
			// An unparseable privilege becomes 0 before it is turned back into a string.
			int priv = NumberUtils.parseInteger(entityValues[1], 0);
			String privStr = SecurityAccessListUtils.makePrivilegeStr(priv);

			buffer.append(user + "(" + privStr + ")");
		}

		return buffer.toString();
	}

	/**
	 * This is a commom routine used to determine if privilege is
	 * granted to a user through ACL lists. It checks the user,
	 * alias and role lists for an entry with the desired privilege.
	 *
	 * @param userData This is the user of interest.
	 * @param entityUserListStr the string with user priviledges
	 * @param entityAliasListStr the string with alias priviledges
	 * @param entityRoleListStr the string with role priviledges
	 * @param privilege This is the priviledge of interest.
	 *
	 * @return true if user has privilege else false.
	 ****************************************************************/
	public static boolean hasEntityPrivilege(UserData userData,
											 String entityUserListStr,
											 String entityAliasListStr,
											 String entityRoleListStr,
											 int privilege)
		throws DataException
	{
		// Each check looks for the substring "<symbol><name>(<privStr>" in a lower-cased list, so
		// an entry holding a longer privilege string with the same start also matches. Example:
		// privilege 2 gives "rw", and "&user1(rw" is found in "&user1(rwd)". A privilege with none
		// of the four bits gives "", which matches any entry for the name. Users are checked
		// first, then aliases, then roles.
		String privStr = getPrivilegeString (privilege);
		if (SystemUtils.m_verbose == true)
		{
			Report.trace( "rma.security",
						  "hasEntityPrivilege: Checking for privilege - '"
						  + privStr + "'", null);
		}

		String userName = userData.m_name;

		// Lists and names are lower-cased, so matching ignores case.
		entityUserListStr = entityUserListStr.toLowerCase();

		// Check to see if user name is contained in list.
		String userClause = "&"+userName.toLowerCase()+"("+privStr;
		// The '(' right after the name stops "&user1(" from matching "&user10(".
		if(entityUserListStr.indexOf(userClause) >= 0)
		{
			if (SystemUtils.m_verbose == true)
			{
				Report.trace( "rma.security",
							  "hasEntityPrivilege: User ACL '" +
							  entityUserListStr + "' matches desired privilege",
							  null);
			}
			return true;
		}

		entityAliasListStr = entityAliasListStr.toLowerCase();

		// See if User belongs in any aliases that match desired priviledge.
		AliasData aliasData = (AliasData)SharedObjects.getTable("Alias");
		// When no Alias table is shared, a new AliasData is queried instead.
		if (aliasData == null)
		{
			aliasData = new AliasData();
		}

		String[][] aliasList = aliasData.getAliasesForUser(userName);
		int numAlias = aliasList.length;
		for (int i = 0; i < numAlias; i++)
		{
			String alias = aliasList[i][0];

			// Aliases are tried in the order getAliasesForUser returns them, and the first match
			// returns true.
			String aliasClause = "@"+alias.toLowerCase()+"("+privStr;
			if(entityAliasListStr.indexOf(aliasClause)>=0)
			{
				if (SystemUtils.m_verbose == true)
				{
					Report.trace("rma.security",
								 "hasEntityPrivilege: Alias ACL '" +
								 entityAliasListStr +
								 "' matches desired privilege", null);
				}
				return true;
			}
		}

		entityRoleListStr = entityRoleListStr.toLowerCase();

		// See if user has any roles that match desired priviledge.
		Vector<UserAttribInfo> roles = SecurityUtils.getRoleList(userData);
		for(UserAttribInfo uai: roles)
		{
			String role = uai.m_attribName;

			// Role entries use ':' as their symbol.
			String roleClause = ":"+role.toLowerCase()+"("+privStr;
			if(entityRoleListStr.indexOf(roleClause)>=0)
			{
				if (SystemUtils.m_verbose == true)
				{
					Report.trace( "rma.security",
								  "hasEntityPrivilege: Role ACL '" +
								  entityRoleListStr +
								  "' matches desired privilege", null);
				}
				return true;
			}
		}

		if (SystemUtils.m_verbose == true)
		{
			Report.trace( "rma.security",
						  "hasEntityPrivilege: No match found in User, Alias or Role ACL\n" +
						  "User - '" + entityUserListStr + "'\n" +
						  "Alias - '" + entityAliasListStr + "'\n" +
						  "Role - '" + entityRoleListStr + "'", null);
		}
		return false;
	}

	/**
	 * Checks in a file as a new content item, or as a new revision
	 * of the latest existing one when not checking in a record.
	 */
	public static void checkinFile(DataBinder binder, Workspace ws, Service service,
			String filename, String filePath, boolean isRecord, boolean doTran)
		throws ServiceException,DataException
	{
		// Loads the category name for dCategoryID into the binder when the Qcategory lookup has a
		// row.
		String categoryID = binder.getAllowMissing("dCategoryID");
		if (categoryID != null)
		{
			binder.putLocal("dCategoryID", categoryID);
			ResultSet rset = ws.createResultSet("Qcategory", binder);
			if (rset.isRowPresent())
			{
				String categoryName = "";
				categoryName = ResultSetUtils.getValue(rset, "dCategoryName");
				binder.putLocal("dCategoryName", categoryName);
			}
		}

		// primaryFile and its :path entry name the file for the check-in services run below.
		binder.putLocal("primaryFile", filename);
		binder.putLocal("primaryFile:path", filePath);

		// Checkin new if not for record and there is no existing file.
		// Otherwise always check in new.
		ResultSet docInfo = null;
		boolean isNew = true;
		String dID = null;
		// Records always check in as new items; other files first look for an existing item by
		// name to revise.
		if (isRecord == false)
		{
			// Get latest revision ID in case the file already exists
			docInfo = ws.createResultSet("QlatestIDByName", binder);
			if (docInfo != null)
			{
				if (docInfo.isEmpty() == false)
				{
					dID = ResultSetUtils.getValue(docInfo,
						"dID");
					if(dID != null && dID.length() > 0)
					{
						// Next revision will be created
						isNew = false;
					}
				}
			}
		}

		// Without dDocType, the first row of the shared DocTypes table supplies one.
		String docType = binder.getLocal("dDocType");
		if(docType == null)
		{
			DataResultSet typeSet =
					(DataResultSet)SharedObjects.getTable("DocTypes");
			typeSet.first();
			docType =
					ResultSetUtils.getValue(typeSet, "dDocType");
			binder.putLocal("dDocType", docType );
		}

		String user = binder.getAllowMissing("dRequestedUser");

		// dRequestedUser becomes the author when set; otherwise the service's user does.
		if (user == null || user.length() == 0)
		{
			UserData userData = service.getUserData();
			user = userData.m_name;
		}

		binder.putLocal("dDocAuthor", user);

		String securityGroup = binder.getLocal("dSecurityGroup");

		// A missing security group defaults to RecordsGroup, and a missing account defaults to "".
		if(securityGroup == null)
		{
			binder.putLocal("dSecurityGroup",
							"RecordsGroup");
		}

		String docAccount = binder.getLocal("dDocAccount");
		if (docAccount == null)
		{
			binder.putLocal("dDocAccount", "");
		}

		// If an existing revision was found, load its info
		if(isNew == false && dID != null && dID.length() > 0)
		{
			// QdocInfo replaces the latest-ID result with the full document info for that
			// revision.
			binder.putLocal("dID", dID);
			docInfo = ws.createResultSet("QdocInfo", binder);

		}

		// isNew is decided again from docInfo: only a non-empty result with a dID leads to a new
		// revision.
		isNew = true;
		DataResultSet drset = new DataResultSet();
		if(docInfo != null && docInfo.isEmpty() == false)
		{
			// Copy result set because it will be entered into the binder
			// and the resultset will be closed if not copied.
			dID = ResultSetUtils.getValue(docInfo, "dID");
			if(dID != null && dID.length() > 0)
			{
				drset.copy(docInfo);
				binder.addResultSet("DOC_INFO", drset);

				isNew = false;
			}
		}

		try
		{
			// CHECKIN_NEW_SUB creates a new item, and CHECKIN_SEL_SUB adds a revision to the item
			// checked out below.
			String command = "CHECKIN_NEW_SUB";
			if (isNew == false)
			{
				command = "CHECKIN_SEL_SUB";
			}

			// The content lock is taken before any transaction starts.
			service.lockContent("dDocName");
			if (doTran)
			{
				ws.beginTranEx(4);
			}

			if (isNew == false)
			{
				// Check out latest revision
				binder.putLocal("CurRevID", dID);
				binder.putLocal("latestID", dID);

				// Get next revision label
				String revLabel = ResultSetUtils.getValue(drset,
					"dRevLabel");
				// The next label follows the existing revision's label; when none can be derived,
				// the invalid label is used.
				String nextRev = RevisionSpec.getNext(revLabel);
				if (nextRev == null)
				{
					nextRev = RevisionSpec.getInvalidLabel();
				}
				binder.putLocal("dRevLabel", nextRev);

				// CHECKOUT_SUB runs inside the same transaction, before the check-in command.
				service.executeService("CHECKOUT_SUB");
			}

			service.executeService(command);

			if(doTran)
			{
				ws.commitTran();
			}
		}
		catch(Exception e)
		{
			// On failure the transaction is rolled back, StatusMessage is set in the binder, and
			// the failure is passed to createServiceException.
			ws.rollbackTran();

			String errMsg = LocaleUtils.encodeMessage("csRmaCheckInValueRequired", null);
			binder.putLocal("StatusMessage", errMsg);
			service.createServiceException(e, errMsg);
		}
	}

	/**
	 * Edit IDC_FreezeReasonsMap
	 *
	 * @param objectType object type which is either RM internal or a
	 * external name defined in the ExternalSource configuration table
	 * @param objectID ID of the record/holds/EntityList object
	 * @param dID current revision ID of the object
	 * @param revLabel revision label of the object
	 * @param freezeID ## separated freeze IDs
	 * @param freezeReason ## separated reasons
	 * @param source null, or external record
	 * @param ws workspace object
	 * @param checkFreezeID whether check if each freezeID is valid before assiging the mapped freezeID
	 * and reasons to the record
	 */

	public static void editFreezeReasonsMap(String objectType, String objectID,
		String dID, String revLabel, String freezeID, String freezeReason,
		String source, Workspace ws, boolean checkFreezeID)
		throws DataException,ServiceException
	{
		// IDs and reasons are split on "##" and paired by position; a null freezeID gives an empty
		// list, so nothing is written.
		Vector freezeIDList = parseString(freezeID, "##", true);
		Vector freezeReasonList = parseString(freezeReason, "##", true);
		int freezeIDListSize = freezeIDList.size();
		int freezeReasonListSize = freezeReasonList.size();

		// nothing to do for an empty freeze ID list
		if (freezeIDListSize > 0)
		{
			String DqueryName = "DfreezeReasonMap";
			String IqueryName = "IfreezeReasonMap";
			// One timestamp is taken for all rows written in this call.
			String currentDateString = LocaleUtils.formatODBC(new Date());

			// Always use delete and insert
			DataBinder db = new DataBinder();

			db.putLocal("dObjectType", objectType);
			db.putLocal("dLastModifiedDate", currentDateString);

			// external sources use a separate insert query
			if (source != null && source.length() > 0)
			{
				// External sources write through their own insert query and also carry dSource.
				IqueryName = "IexternalFreezeReasonMap";
				db.putLocal("dSource", source);
			}

			for (int freezeIndex = 0; freezeIndex < freezeIDListSize; freezeIndex++)
			{
				String dFreezeID = (String)freezeIDList.elementAt(freezeIndex);
				// Skip current ID if it is empty or blank
				if (dFreezeID == null || dFreezeID.length() <= 0)
				{
					continue;
				}
				String dFreezeReason = null;
				// Extra IDs get the reason "". Example: "F1##F2" with "r1" writes F1 with r1 and
				// F2 with "".
				if (freezeIndex < freezeReasonListSize)
				{
					dFreezeReason = (String)freezeReasonList.elementAt(freezeIndex);
				}
				else
				{
					dFreezeReason = "";
				}

				db.putLocal("dID", dID);
				db.putLocal("dObjectID", objectID);
				db.putLocal("dRevLabel", revLabel);
				db.putLocal("dFreezeID", dFreezeID);
				db.putLocal("dFreezeReason", dFreezeReason);

				if (checkFreezeID)
				{
					// Check if dFreezeID is one of already defined freeze ID
					// in the DB, if not, throw exception
					ResultSet rset = ws.createResultSet("QfreezeReason", db);
					// The check runs for each ID just before its rows are written, so IDs earlier
					// in the list are already stored when a later one fails.
					if (rset == null || rset.isEmpty())
					{
						String msg = LocaleUtils.encodeMessage("csRmaFreezeNotExists", null, dFreezeID);
						throw new ServiceException(msg);
					}
				}

				ws.execute(DqueryName, db);
				ws.execute(IqueryName, db);
			}
		}
	}

	/**
	 * Keeps the local freeze-state row of an external item in step; an isFrozen other than "1" or
	 * "0" is treated as not given. With an existing row (never looked up when IsCreate is true), a
	 * missing state is read from the source's QexternalDocInfo and the row's props are updated.
	 * UItemFreezeState then runs only if the frozen flag changed, and the stageExternalFreeze
	 * filter always runs. Without a row, one is inserted only when the state, given or read from
	 * the source, is "1".
	 */
	public static void updateExternalFreezeState(Workspace ws, Service service,
		String dID, String dDocName, String dSource, String isFrozen,
		String freezeList)
			throws DataException,ServiceException
	{
		if (isFrozen !=null && !isFrozen.equals("1")
				&& !isFrozen.equals("0"))
		{
			isFrozen = null;
		}

		DataBinder db = new DataBinder();

		db.putLocal("dID", dID);
		ResultSet temp = null;
		if (!service.isConditionVarTrue("IsCreate"))
		{
			temp = ws.createResultSet("QItemFreezeState", db);

		}
		if (temp != null && !temp.isEmpty())
		{
			DataResultSet freezeStateRS = new DataResultSet();
			// Only the first row of the state query is copied.
			freezeStateRS.copyEx(temp, 1, true);
			freezeStateRS.first();

			Properties props = freezeStateRS.getCurrentRowProps();
			// item is already logged, so change the state of the current item

			// only query the external source when the state is not given
			if (isFrozen == null)
			{
				// The external query name is dSource followed by QexternalDocInfo, so source Ext
				// uses ExtQexternalDocInfo.
				ResultSet tempDoc = ws.
						createResultSet(dSource + "QexternalDocInfo", db);
				if (tempDoc != null && !tempDoc.isEmpty())
				{
					DataResultSet extDocRS = new DataResultSet();
					extDocRS.copyEx(tempDoc, 1, true);
					extDocRS.first();

					isFrozen = ResultSetUtils.getValue(extDocRS,
													   "xDerivedIsFrozen");
				}

			}
			String prevIsFrozen = props.getProperty("dIsFrozen");

			if (isFrozen != null)
			{
				props.setProperty("dIsFrozen", isFrozen);
			}
			props.setProperty("dLastStateChangedDate",
											LocaleUtils.formatODBC(new Date()));
			props.setProperty("dFreezeList", freezeList);

			props.setProperty("dDocName", dDocName);

			DataBinder binder = new DataBinder();
			binder.setLocalData(props);

			// The update only runs when isFrozen is known and differs from the stored dIsFrozen;
			// changes to the freeze list or date alone do not trigger it.
			if (isFrozen != null)
			{
				if (!prevIsFrozen.equals(isFrozen))
				{
					ws.execute("UItemFreezeState", binder);
				}
			}
			PluginFilters.filter("stageExternalFreeze", ws, binder, service);
		}
		else
		{
			// An explicit "0" for an item with no row writes nothing, so unfrozen items get no
			// row.
			if (isFrozen == null || isFrozen.equals("1"))
			{
				// item not logged yet, so check to see if frozen and if
				// frozen, then log it.

				// if not being set locally, check
				// the external source to determine if this is frozen
				// since there is no local file.
				ResultSet tempDoc = ws.
						createResultSet(dSource + "QexternalDocInfo", db);
				if (tempDoc != null && !tempDoc.isEmpty())
				{
					DataResultSet extDocRS = new DataResultSet();
					extDocRS.copyEx(tempDoc, 1, true);
					extDocRS.first();
					if (isFrozen == null)
					{
						isFrozen = ResultSetUtils.getValue(extDocRS,
												   "xDerivedIsFrozen");
					}

					Properties props = new Properties();

					props.setProperty("dID", dID);
					props.setProperty("dDocName", dDocName);
					props.setProperty("dSource", dSource);
					props.setProperty("dIsFrozen", isFrozen);
					props.setProperty("dLastStateChangedDate",
											LocaleUtils.formatODBC(new Date()));
					props.setProperty("dFreezeList",
										freezeList);

					DataBinder binder = new DataBinder();
					binder.setLocalData(props);

					if (isFrozen != null && isFrozen.equals("1"))
					{
						ws.execute("IItemFreezeState", binder);
						PluginFilters.filter("stageExternalFreeze", ws, binder,
								   service);

					}
				}
			}
		}
	}

	/**
	 * Change type ID to field types
	 */
	protected static int changeToFieldType( String type )
	{
		// Maps a column type name, with or without the m_ prefix and in any case, to the numeric
		// code stored in FieldInfo.m_type; unknown names give 0.
		int num = 0;

		if(type.equalsIgnoreCase( "m_varchar" ) ||
		   type.equalsIgnoreCase("varchar") )
		{
			num = 6;
		}
		else if(type.equalsIgnoreCase("m_trueFalse") ||
				type.equalsIgnoreCase("trueFalse") )
		{
			num = 1;
		}
		else if(type.equalsIgnoreCase("m_integer") ||
				type.equalsIgnoreCase("integer") )
		{
			num = 3;
		}
		else if(type.equalsIgnoreCase("m_date") ||
				type.equalsIgnoreCase("date") )
		{
			num = 5;
		}
		else if(type.equalsIgnoreCase("m_memo") ||
				type.equalsIgnoreCase("memo") )
		{
			num = 8;
		}
		else if(type.equalsIgnoreCase("m_blob") ||
				type.equalsIgnoreCase("blob") )
		{
			num = 9;
		}
		else if(type.equalsIgnoreCase("m_clob") ||
				type.equalsIgnoreCase("clob") )
		{
			num = 10;
		}

		return num;
	}

	/**
	 * A common routine for parsing table info.
	 */
	protected static FieldInfo[] parseColInfoForTable(DataResultSet tabledrset,
		String tableName, Vector primaryKeyList, String databaseType,
		boolean isChangeMemoToVarchar)
		throws DataException,ServiceException
	{
		// Turns each row of a column-description result set into a FieldInfo and appends the names
		// of primary columns to primaryKeyList. Column names must match [a-zA-Z0-9_]+. For
		// lengths, "null" leaves the length unset, "m_memoSize" or "max" use MemoFieldSize (passed
		// default 255), and anything else is decoded and must be non-zero. Memo columns may not be
		// primary keys.
		int memoSize = SharedObjects.getEnvironmentInt("MemoFieldSize", 255);
		String NULLString = "null";

		/* set up the variables */
		int num = tabledrset.getNumRows();
		FieldInfo[] fi = new FieldInfo[ num ];
		// info[0] to info[3] hold the indexes of the columns named in m_createColumnKeys, so
		// v.elementAt(info[k].m_index) reads the k-th key.
		FieldInfo[] info = ResultSetUtils.createInfoList( tabledrset,
			m_createColumnKeys, true );
		String sourceRegEx = "[a-zA-Z0-9_]+";
		String colName = null;
		String colType = null;
		String colLength = null;
		boolean isPrimary = false;

		tabledrset.first();
		for( int i=0; i<num; i++ )
		{
			Vector v = tabledrset.getRowValues( i );

			colName = ((String)v.elementAt( info[0].m_index ));
			colType = ((String)v.elementAt( info[1].m_index ));
			colLength = ((String)v.elementAt( info[2].m_index ));

			isPrimary = StringUtils.convertToBool(((String)v.elementAt(
							info[3].m_index )), false);

			// Check if there are invalid characters in the column name
			if (!colName.matches( sourceRegEx))
			{
				// Names with spaces, hyphens, quotes or other characters outside the pattern are
				// rejected before any FieldInfo is built for them.
				throw new ServiceException( LocaleResources.getString("csRmaInvalidCharInFieldName", null, colName));
			}

			fi[i] = new FieldInfo();
			fi[i].m_name = colName;
			fi[i].m_type = changeToFieldType(colType);

			if (!colLength.equalsIgnoreCase(NULLString))
			{
				int defLen = 0;
				if (colLength.equalsIgnoreCase("m_memoSize") ||
					colLength.equalsIgnoreCase("max" ))
				{
					defLen = memoSize;
				}
				else if ((colLength == null) || (colLength.length() == 0))
				{
					defLen = 0;
				}
				else
				{
					// Integer.decode also accepts hex and octal forms: "64" and "0x40" both give
					// 64, and "010" gives 8. Non-numeric text throws NumberFormatException.
					defLen = java.lang.Integer.decode(colLength).intValue();
					if (defLen == 0)
					{
						String errMsg = LocaleUtils.encodeMessage("csCanNotParseFieldLength", null, null, colName, tableName);
						throw new DataException(errMsg);
					}
				}

				// Any positive length marks the field as fixed-length.
				fi[i].m_isFixedLen = (defLen > 0);
				fi[i].m_maxLen = defLen;
			}

			// if column type is memo and there is primary key
			if (colType.equalsIgnoreCase("m_memo") ||
				colType.equalsIgnoreCase( "memo") )
			{
				// Memo columns are variable-length on MSSQL and fixed-length elsewhere. The type
				// may then become varchar through the flag or through UsePre80MetaFieldType, which
				// also forces fixed length.
				if (databaseType.equals("MSSQL"))
				{
					fi[i].m_isFixedLen = false;
				}
				else
				{
					fi[i].m_isFixedLen = true;
				}

				if (isChangeMemoToVarchar == true)
				{
					fi[i].m_type = changeToFieldType("m_varchar");
				}

				boolean usePre80MetaFieldType = SharedObjects.getEnvValueAsBoolean(
					"UsePre80MetaFieldType", false );
				if (usePre80MetaFieldType == true)
				{
					fi[i].m_type = changeToFieldType("m_varchar");
					fi[i].m_isFixedLen = true;
				}

				// The primary-key check comes after the type changes, so a memo column is rejected
				// even when it has been turned into varchar.
				if (isPrimary == true)
				{
					String errMsg = LocaleUtils.encodeMessage(
						"csCBMemoFieldCannotBePrimaryField", null, null, colName, tableName);
					throw new ServiceException(errMsg);
				}
			}

			if (isPrimary == true)
			{
				primaryKeyList.addElement(colName);
			}
        }

        return fi;
	}

	/**
	 * Adds the described columns to an existing table, with memo columns turned into varchar; no
	 * columns are dropped and no primary key is passed.
	 */
	public static void addColumnsToTable(Workspace ws, String tableName,
		DataResultSet fieldResultSet)
			throws DataException,ServiceException
    {
		Vector primaryKeyList = new Vector();
		String databaseType = getDatabaseType(ws);
		FieldInfo[] fieldInfoArray =
			parseColInfoForTable(fieldResultSet, tableName, primaryKeyList,
								 databaseType, true);

		alterTable(ws, tableName, fieldInfoArray, null, null);
	}

	/**
	 * Creates a table from the column descriptions, with memo columns turned into varchar, and
	 * indexes indexColumns when given. At least one column must be flagged primary; otherwise
	 * nothing is created and ServiceException is thrown.
	 */
	public static void setupAndCreateTable(Workspace ws, String tableName,
		DataResultSet fieldResultSet, String[] indexColumns)
			throws DataException,ServiceException
    {
		String[] pkeyArray = null;
		Vector primaryKeyList = new Vector();

		String databaseType = getDatabaseType(ws);
		FieldInfo[] fieldInfoArray =
			parseColInfoForTable(fieldResultSet, tableName, primaryKeyList,
								 databaseType, true);

		if (primaryKeyList.size() > 0)
		{
			pkeyArray = StringUtils.convertListToArray(primaryKeyList);
			createTable(ws, tableName, fieldInfoArray, pkeyArray, indexColumns);
		}
		else
		{
			throw new ServiceException("Table " + tableName +
							" can not be created." +
							" No Primary Key was specified.");
		}
	}

	/**
	 * Null fields give a set with no columns.
	 */
	public static MutableResultSet createMutableResultSet(String[] fields)
	{
		MutableResultSet mrset = null;
		if (fields != null)
		{
			mrset = new DataResultSet(fields);
		}
		else
		{
			mrset = new DataResultSet();
		}
		return mrset;
	}

	/**
	 * Returns the bare database tag, or "MSSQL" when nothing else matches or ws is null; unlike
	 * appendDatabseNameToDataSource, this also reports "DERBY".
	 */
	public static String getDatabaseType(Workspace ws)
		throws DataException,ServiceException
	{
		JdbcWorkspace jws = (JdbcWorkspace)ws;
		String dbName = "MSSQL";
    	if (jws != null)
    	{
			JdbcManager dbManager = (JdbcManager)jws.getManager();
			if (dbManager.isOracle())
			{
				dbName = "ORACLE";
			}
			else if (dbManager.isSybase())
			{
				dbName = "SYBASE";
			}
			else if (dbManager.isDB2())
			{
				dbName = "DB2";
			}
			else if (dbManager.isTamino() || dbManager.isTamino3())
			{
				dbName = "TAMINO";
			}
			else if (dbManager.isInformix())
			{
				dbName = "INFORMIX";
			}
			else if (dbManager.isPostgreSQL())
			{
				dbName = "POSTGRE";
			}
			else if (dbManager.isDerby())
			{
				dbName = "DERBY";
			}
		}

		return dbName;
	}

	/**
	 * Returns "" for a null workspace.
	 */
	public static String getDatabaseVersion(Workspace ws)
	{
		JdbcWorkspace jws = (JdbcWorkspace)ws;
		String version = "";
		if (jws != null)
    	{
			JdbcManager dbManager = (JdbcManager)jws.getManager();
			version  = dbManager.getDatabaseVersion();
		}

		return version;
	}

	/**
	 * Create table routine.
	 */

	protected static void createTable(Workspace ws, String tableName,
		FieldInfo[] fi, String[] pkeyArray, String[] indexColumns)
			throws DataException,ServiceException
	{
		// The index is added after the table exists, so if adding it fails, the table stays
		// created and the failure comes back as ServiceException.
		try
		{
			// Create Table
			ws.createTable(tableName, fi, pkeyArray);
			if (indexColumns != null)
			{
				ws.addIndex(tableName, indexColumns);
			}
		}
		catch(Exception e)
		{
			throw new ServiceException(e);
		}
    }

	/**
	 * Alter table routine.
	 */

	protected static void alterTable(Workspace ws, String tableName,
				FieldInfo[] fi, String[] dropCols, String[] pkeyArray)
					throws DataException,ServiceException
	{
		try
		{
			/* alter table */
			ws.alterTable(tableName, fi, dropCols, pkeyArray);
		}
		catch(Exception e)
		{
			throw new ServiceException(e);
		}
    }

	/*****************************************************************
	 * Get the external source metadata type used in database from the
	 * column type
	 *
	 * @param fieldType The type of field in the external source.
	 ****************************************************************/

	public static String getTableFieldType(String fieldType)
	{
		// Maps an external field type to a column type name that changeToFieldType understands;
		// Text and BigText both map to m_varchar, and unknown types give "".
		String returnType = "";
		if (fieldType.equalsIgnoreCase("Date") )
		{
			returnType = "m_date";
		}
		else if (fieldType.equalsIgnoreCase("Int"))
		{
			returnType = "m_integer";
		}
		else if (fieldType.equalsIgnoreCase("Text") ||
				 fieldType.equalsIgnoreCase("BigText"))
		{
			returnType = "m_varchar";
		}
		else if (fieldType.equalsIgnoreCase("Memo"))
		{
			returnType = "m_memo";
		}

		return returnType;
	}

	/*****************************************************************
	 * Get the external source metadata length used in database from the
	 * column length
	 *
	 * @param type The type of field in the external source.
	 ****************************************************************/

	public static String getTableFieldLength(String type)
	{
		// Gives lengths as strings for parseColInfoForTable: "100" for Text, "200" for BigText,
		// the MemoFieldSize value for Memo, and "null" otherwise, which parseColInfoForTable reads
		// as no length.
		String length = "null";
		if (type.equalsIgnoreCase("Text"))
		{
			length = "100";
		}
		else if (type.equalsIgnoreCase("BigText"))
		{
			length = "200";
		}
		else if (type.equalsIgnoreCase("Memo"))
		{
			length = String.valueOf(
				SharedObjects.getEnvironmentInt("MemoFieldSize", 255));
		}

		return length;
	}

	/*****************************************************************
	 *  Index the table
	 ****************************************************************/
	public static void indexColForTable(Workspace ws, String externalTableName,
			ResultSet indexColList)
			throws DataException
	{
		// Ensures an index exists for each row of indexColList. The table comes from
		// externalTableName when given, otherwise from each row's dsdTableName or dTableName. The
		// column entry, dsdColumnName or dColumnName, may be a comma list for a composite index.
		// An existing index with the same column set is reused, and failures to add one are only
		// logged as warnings.
		String tableName = "";
		if (externalTableName != null)
		{
			tableName = externalTableName;
		}
		for( indexColList.first();indexColList.isRowPresent();
			indexColList.next() )
		{
			if (externalTableName == null)
			{
				tableName = ResultSetUtils.getValue( indexColList,
					"dsdTableName");
				if (tableName == null)
				{
					tableName = ResultSetUtils.getValue( indexColList,
						"dTableName");
				}
			}
			String colName =  ResultSetUtils.getValue(indexColList,
					"dsdColumnName");
			if (colName == null)
			{
				colName =  ResultSetUtils.getValue(indexColList,
					"dColumnName");
			}

			boolean indexExists = false;
			// The index list is fetched again for each row, so indexes added for earlier rows are
			// seen.
			DatabaseIndexInfo[] indexInfo = ws.getIndexList(tableName);

			// Look at the columns of the existing indexes to determine
			// if the col already has one
			for(int i=0; i<indexInfo.length; i++ )
			{
				ArrayList colList = indexInfo[i].m_columns;

				if ( indexMatch(colList, colName) )
				{
					indexExists = true;
					break;
				}
			}

			// If index does not exist
			if(!indexExists)
			{
				if (colName.indexOf(",") == -1)
				{
					String[] temp = new String[1];
					temp[0] = colName;

					try
					{
						ws.addIndex(tableName, temp);
					}
					catch(DataException e)
					{
						String errMsg = LocaleUtils.encodeMessage(
							"csUnabletoCreateIndexfortable", null, tableName);
						SystemUtils.warn(e, errMsg);
					}
				}
				else
				{
					Vector indexVec = StringUtils.parseArrayEx(colName,',','^',true);
					String indexArray[] = StringUtils.convertListToArray(indexVec);
					try
					{
						ws.addIndex( tableName, indexArray);
					}
					catch(DataException e)
					{
						// Sometimes there are conflicting indexes. Don't error
						// out.
						String errMsg = LocaleUtils.encodeMessage(
							"csUnabletoCreateIndexfortable", null, tableName);
						SystemUtils.warn(e, errMsg);
					}
				}
			}
		}
	}

	/**
	 * True when an existing index has exactly as many columns as indexName lists and each of its
	 * columns appears there, ignoring case and order. Example: an existing [A, B] matches "b,a"
	 * but not "a" or "a,b,c". An index with no columns never matches, since match stays false.
	 */
	protected static boolean indexMatch(ArrayList colList, String indexName)
	{
		boolean match = false;
		// parse indexName into its column names
		Vector<String> v = StringUtils.parseArray(indexName, ',', '^');
		if (colList.size() == v.size())
		{
			for(int i = 0; i < colList.size(); i++)
			{
				// match is reset for each existing column, and the first column missing from the
				// list ends the check with false.
				match = false;
				String existingIndexName = (String)colList.get(i);
				for(int j = 0; j < v.size(); j++)
				{
					if (existingIndexName.compareToIgnoreCase( v.get(j))==0)
					{
						match = true;
						break;
					}
				}

				if (match == false)
				{
					break;
				}
			}
		}

		return match;
	}

	/**
	 * The index name is the table followed by each column, joined by underscores, so table Recs
	 * with "a,b" gives Recs_a_b. It is shortened with getShortIndexName when
	 * UseDatabaseShortIndexName is set, and the statement uses the table.index form.
	 */
	public static void dropIndex(Workspace ws, String tableName, String indexName)
		throws DataException
	{
		boolean useShortVersion = SharedObjects.getEnvValueAsBoolean(
			"UseDatabaseShortIndexName", false );
		Vector indexVec = StringUtils.parseArrayEx(indexName, ',', '^',	true );
		String[] indexCols = StringUtils.convertListToArray(indexVec);

		String indexSQL = tableName;
		for(int i=0; i<indexCols.length; i++)
		{
			indexSQL = indexSQL +"_"+ indexCols[i];
		}

		if(useShortVersion == true)
		{
			indexSQL = getShortIndexName(indexSQL);
		}

		String createIndexSql = "DROP INDEX " + tableName + "." + indexSQL;
		ws.executeSQL(createIndexSql);

	}

	/**
	 * Names under 19 characters are returned unchanged. Longer ones become the first 6 characters,
	 * then the upper-case hex of String.hashCode (1 to 8 digits), then the last 2 characters, for
	 * at most 16 characters.
	 */
	protected static String getShortIndexName(String name)
	{
		if (name.length() < 19)
		{
			return name;
		}

		int hash = name.hashCode();
		String hashStr = Integer.toHexString(hash).toUpperCase();

		String begin = name.substring(0,6);
		String end = name.substring(name.length() - 2);

		return begin + hashStr + end;
	}

	/**
	 * Remove disabled disposition actions from a list of disposition actions
	 */
	public static DataResultSet removeDisabledDispositionActions(
		DataResultSet DispositionActionsRS)
	{
		// Returns a copy of the actions without rows whose dValue is listed in the shared
		// DisabledDispositionActions table. Null or empty input is returned as the same object
		// rather than a copy, and a copy without a dValue column is returned unfiltered.
		DataResultSet enabledDispositionActions = new DataResultSet();

		if ((DispositionActionsRS == null) ||
			(DispositionActionsRS.isEmpty() == true))
		{
			return DispositionActionsRS;
		}

		enabledDispositionActions.copy(DispositionActionsRS);

		// disabledDispositionActions has a mapping to all disabled disposition actions
		DataResultSet disabledDispositionActions =
			(DataResultSet)SharedObjects.getTable(
					"DisabledDispositionActions");
		// Values go into Properties as keys, so each disabled value is tried once however often it
		// is listed.
		Properties disabledDispositionActionsMap = new Properties();

		disabledDispositionActions.first();
		while (disabledDispositionActions.isRowPresent())
		{

			String disabledDispositionAction = ResultSetUtils.getValue(
					disabledDispositionActions, "dispositionAction");
			disabledDispositionActionsMap.setProperty(disabledDispositionAction,
				disabledDispositionAction);
			disabledDispositionActions.next();
		}

		Enumeration enumSet = disabledDispositionActionsMap.keys();

		int valueIndex = -1;
		if (valueIndex < 0)
		{
			try
			{
				valueIndex = ResultSetUtils.getIndexMustExist(
					enabledDispositionActions, "dValue");
			}
			catch(DataException ignore)
			{
			}
		}

		if (valueIndex >= 0)
		{
			while(enumSet.hasMoreElements())
			{
				String value = (String)enumSet.nextElement();
				// deleteCurrentRow removes the row that findRow matched; each disabled value
				// removes at most that one row.
				if (enabledDispositionActions.findRow(valueIndex, value) != null)
				{
					enabledDispositionActions.deleteCurrentRow();
				}
				// The cursor is reset before the next lookup.
				enabledDispositionActions.first();
			}
		}
		return enabledDispositionActions;
	}

	/**
	 * Remove disabled disposition triggers from a list of disposition triggers
	 */
	public static DataResultSet removeDisabledDispositionTriggers(
		DataResultSet DispositionTriggersRS)
	{
		// Same filtering as removeDisabledDispositionActions, using the eventTrigger column of the
		// shared DisabledDispositionEventTriggers table.
		DataResultSet enabledDispositionTriggers = new DataResultSet();

		if ((DispositionTriggersRS == null) ||
			(DispositionTriggersRS.isEmpty() == true))
		{
			return DispositionTriggersRS;
		}

		enabledDispositionTriggers.copy(DispositionTriggersRS);

		DataResultSet disabledDispositionTriggers =
			(DataResultSet)SharedObjects.getTable(
				"DisabledDispositionEventTriggers");
		Properties disabledDispositionTriggersMap = new Properties();

		disabledDispositionTriggers.first();
		while (disabledDispositionTriggers.isRowPresent())
		{

			String disabledDispositionAction = ResultSetUtils.getValue(
				disabledDispositionTriggers, "eventTrigger");
			disabledDispositionTriggersMap.setProperty(disabledDispositionAction,
				disabledDispositionAction);
			disabledDispositionTriggers.next();
		}

		Enumeration enumSet = disabledDispositionTriggersMap.keys();

		int valueIndex = -1;
		if (valueIndex < 0)
		{
			try
			{
				valueIndex = ResultSetUtils.getIndexMustExist(
					enabledDispositionTriggers, "dValue");
			}
			catch(DataException ignore)
			{
			}
		}

		if (valueIndex >= 0)
		{
			while(enumSet.hasMoreElements())
			{
				String value = (String)enumSet.nextElement();
				if (enabledDispositionTriggers.findRow(valueIndex, value) != null)
				{
					enabledDispositionTriggers.deleteCurrentRow();
				}
				enabledDispositionTriggers.first();
			}
		}
		return enabledDispositionTriggers;
	}

	/**
	 * Returns the list of supported disposition actions
	 *
	 * @param isExcludeCustom It does not contain the
	 * custom actions if this is true
	 */
	public static DataResultSet getDispositionActionsList(boolean isExcludeCustom)
	{
		// Builds the action list from a copy of DefaultDispositionActionsList and appends
		// CustomDispositionActionsList unless isExcludeCustom. It drops the wwRmaSupersede row
		// when IsRmaLinksInstalled is false and sorts by dKey, then dValue. Errors from the custom
		// merge are logged, and lookup or sort errors are ignored, so a partly built list can come
		// back; rset stays null when the default table is absent.
		String defaultTableName = "DefaultDispositionActionsList";
		DataResultSet sharedRset = (DataResultSet)SharedObjects.getTable(defaultTableName);
		DataResultSet rset = null;
		if (sharedRset != null)
		{
			rset = new DataResultSet();
			rset.copy(sharedRset);
		}

		if (isExcludeCustom == false)
		{
			// Custom disposition actions are appended to internal actions.
			DataResultSet resultSet = new DataResultSet();
			try
			{
				resultSet = (DataResultSet)SharedObjects.getTable(
						"CustomDispositionActionsList");
				if (rset != null && resultSet != null)
				{
					rset.merge(null, resultSet, false);
				}
			}
			catch(Exception e)
			{
				Report.error("rma", e, null);
			}
		}

		int valueIndex = -1;
		boolean isRmaLinksInstalled = SharedObjects.getEnvValueAsBoolean( "IsRmaLinksInstalled", false);

		if (isRmaLinksInstalled == false)
		{
			try
			{
				valueIndex = ResultSetUtils.getIndexMustExist(
					rset, "dValue");
				// Only the first wwRmaSupersede row is removed.
				if (rset.findRow(valueIndex, "wwRmaSupersede")
					!= null)
				{
					rset.deleteCurrentRow();
				}
			}
			catch(DataException ignore)
			{
			}
		}
		// Sort the list by keys
		try
		{
			ResultSetUtils.sortResultSet(rset,
				new String[] {"dKey", "dValue"});
		}
		catch(DataException ignore){}
		return rset;
	}

	/**
	 * Reads fileNameBase plus ".hda" from subDir, taken either as absolute or appended to the
	 * application data directory with no separator added. A missing file gives a new, empty
	 * DataBinder rather than an error.
	 */
	public static DataBinder loadDataFromDataBinder(String subDir,
		String fileNameBase, boolean absolutePath) throws ServiceException
	{
		String fileName = fileNameBase + ".hda";
		String dir = subDir;
		if (absolutePath == false)
		{
			// i.e. /..../data/eapBatch
			String dataDir = DirectoryLocator.getAppDataDirectory();
			dir = dataDir + subDir;
		}
		String filePath = dir + "/" + fileName;
		filePath  = FileUtils.fileSlashes(filePath);

		if (FileUtils.checkFile(filePath, true, false) != 0)
		{
			// if the file does not exist, then return empty binder.
			return new DataBinder();
		}
		return	ResourceUtils.readDataBinder(dir, fileName);
	}

	public static DataBinder loadEAPData(String fileNameBase)
		throws ServiceException
	{
		// Reads from norraNo/eapBatch under the application data directory.
		return loadDataFromDataBinder(m_EAPSubdir, fileNameBase, false);
	}

	/**
	 * Writes db as fileNameBase plus ".hda" under the same directory rules as
	 * loadDataFromDataBinder, so a saved binder can be read back with the same arguments.
	 */
	public static void saveDataBinder(DataBinder db,
		String subDir, String fileNameBase, boolean absolutePath)
	throws ServiceException
	{
		String fileName = fileNameBase + ".hda";
		String dir = subDir;

		if (absolutePath == false)
		{
			// i.e. /..../data/eapBatch
			String dataDir = DirectoryLocator.getAppDataDirectory();
			dir = dataDir + subDir;
		}
		dir  = FileUtils.fileSlashes(dir);
		ResourceUtils.serializeDataBinder(dir, fileName, db, true, false);
	}

	public static void saveEAPData(DataBinder db, String fileNameBase)
		throws ServiceException
{
	saveDataBinder(db,m_EAPSubdir,fileNameBase, false);
}

	/**
	 * Inserts a task history row with a new GUID, task type EAPDisposition and the current time.
	 * dOutData packs name=value pairs joined by commas: hasError always, then errorMessage and
	 * dSource when non-empty, for example "hasError=1,errorMessage=failed,dSource=Ext".
	 */
	public static void addScheduledTaskHistory(Workspace ws,
											   String taskID,
											   String status,
											   String hasError,
											   String errorMessage,
											   String source)
	throws DataException
	{
		String taskHistoryID = StringUtils.createGUIDEx(30, 0, null);
		String dateString = LocaleUtils.formatODBC(new Date());
		String dOutData = "hasError=" + hasError;
		if (errorMessage != null && errorMessage.length() > 0)
		{
			dOutData = dOutData + "," + "errorMessage=" + errorMessage;
		}
		if (source != null && source.length() > 0)
		{
			dOutData = dOutData + "," + "dSource=" + source;
		}

		Properties props = new Properties();
		PropParameters args = new PropParameters(props);

		props.put("dTaskID", taskID);
		props.put("dTaskType", "EAPDisposition");
		props.put("dTaskHistoryID", taskHistoryID);
		props.put("dTaskID", taskID);
		props.put("dProcessStatus", status);
		props.put("dProcessDate", dateString);
		props.put("dOutData", dOutData);
		String insertQuery = "IscheduledTaskHistory";

		ws.execute(insertQuery, args);
	}

	/**
	 * External variant: dSource comes first in dOutData. The values are written into the caller's
	 * binder and remain there after the insert, and the binder also supplies any other parameters
	 * the insert query reads.
	 */
	public static void addScheduledExternalTaskHistory(DataBinder binder, Workspace ws,
								String source, String taskID, String status,
								String hasError, String batchErrorMessage)
		throws DataException
	{
		String taskHistoryID = StringUtils.createGUIDEx(30, 0, null);
		String dateString = LocaleUtils.formatODBC(new Date());
		String dOutData = "dSource=" + source + "," + "hasError=" + hasError;
		if (batchErrorMessage != null && batchErrorMessage.length() > 0)
		{
			dOutData = dOutData + "," + "batchErrorMessage=" + batchErrorMessage;
		}

		binder.putLocal("dTaskHistoryID", taskHistoryID);
		binder.putLocal("dTaskID", taskID);
		binder.putLocal("dProcessStatus", status);
		binder.putLocal("dProcessDate", dateString);
		binder.putLocal("dOutData", dOutData);
		String insertQuery = "IscheduledTaskHistory";

		ws.execute(insertQuery, binder);
	}

	/**
	 * The '/', '+' and '=' characters of the encoded hash are replaced with '_', '-' and '$', so
	 * the key holds none of them. Upper-casing is optional and folds together keys that differ
	 * only in case.
	 */
	public static String sha1UuencodeHashReplaceSpecialCharacters(
		String value, boolean useUpperCase)
	{
		String keyValue = CryptoUtils.sha1UuencodeHash(value, null);
		keyValue = keyValue.replace('/', '_');
		keyValue = keyValue.replace('+', '-');
		keyValue = keyValue.replace('=', '$');
		if (useUpperCase == true)
		{
			keyValue = keyValue.toUpperCase();
		}

		return keyValue;
	}

	/**
	 * A SHA-1 digest is 20 bytes, so the result is 40 hex characters.
	 */
	public static String getSha1HexHash(String val)
	{
		byte[] byteHash = getSha1ByteHash(val);
		return hexEncodeByteArray(byteHash);
	}

	public static byte[] getSha1ByteHash(String val)
	{
		byte[] dataBuf = null;
		try
		{
			// Bytes use the system encoding, or the platform default if that fails, so the same
			// text gives the same hash only under the same encoding.
			dataBuf = val.getBytes(FileUtils.m_javaSystemEncoding);
		}
		catch(Exception e)
		{
			dataBuf = val.getBytes();
		}

		MessageDigest digest = CryptoUtils.getSha1Digest();
		// When no digest is available, the unhashed bytes are returned, and getSha1HexHash then
		// yields the hex of the input itself.
		if (digest != null)
		{
			digest.update(dataBuf);
			dataBuf = digest.digest();
		}
		return dataBuf;
	}

	/**
	 * Two output characters per byte; the count returned by encodeHexBytes sets the string length.
	 */
	public static String hexEncodeByteArray(byte[] buf)
	{
		char[] hex = new char[buf.length * 2];
		int nchars = CryptoUtils.encodeHexBytes(hex, 0, buf, 0, buf.length);
		return new String(hex, 0, nchars);
	}

	/**
	 * True when the upper-case column map from getUpperCaseColumns has an entry for dDocName.
	 */
	public static boolean useUpperCaseKey(Workspace ws,String col)
	{
		boolean useUppderCaseKey = false;
		HashMap upperCaseColumns = getUpperCaseColumns(ws);
		if (upperCaseColumns != null)
		{
			Object docName = upperCaseColumns.get("dDocName");
			if (docName != null)
			{
				useUppderCaseKey = true;
			}
		}
		return useUppderCaseKey;
	}

	public static HashMap getUpperCaseColumns(Workspace ws)
	{
		HashMap<String,String> upperCaseColumns = null;
		// The map is only returned when DatabasePreserveCase is exactly Boolean.TRUE (an identity
		// check) and DisableUpperCaseValueOnCheckinReturn is not set; otherwise the result is
		// null.
		if (WorkspaceProviderConfigUtils.retrieveConfig((ProviderInterface)ws,
				"DatabasePreserveCase") == Boolean.TRUE &&
			SharedObjects.getEnvValueAsBoolean("DisableUpperCaseValueOnCheckinReturn", false) == false)
		{
			upperCaseColumns = (HashMap)WorkspaceProviderConfigUtils.retrieveConfig((ProviderInterface)ws,
					"ParsedUpperCaseColumns");
		}
		return upperCaseColumns;
	}

	/**
	 * Appends one row built from binder locals named like the columns; missing values become "".
	 */
	public static void addRowToResultSet(DataResultSet drset, DataBinder binder)
	{
		Vector v = drset.createEmptyRow();
		int numFields = drset.getNumFields();
		for (int i = 0; i < numFields; i++)
		{
			String fieldName = drset.getFieldName(i);
			String fieldValue = binder.getLocal(fieldName);
			if (fieldValue == null)
			{
				fieldValue = "";
			}
			v.setElementAt(fieldValue, i);
		}
		drset.addRow(v);
	}

	//
	//  Check category and folder for record creation restrictions
	//
	public static Properties checkRecordRestrictions(DataBinder binder, Workspace ws)
	{
		// Starts with every permission at "1" and turns one to "0" when any applicable category
		// flags it. Categories come from xCategoryID or, when that is empty, from the
		// dDerivedCategoryID of each folder in the comma-separated xFolderID. Any exception ends
		// the checks silently, keeping whatever was worked out so far. Example: folders in
		// categories C1 and C2, where only C2 is no-edit, give isEditable "0" and the other two
		// "1".
		Properties props = new Properties();
		String[] catMetaQuery = {"QcatMeta", "dCategoryID"};
		String[] folderMetaQuery = {"QfolderMeta", "dFolderID"};
		String categoryID = binder.getLocal("xCategoryID");
		String folderID = binder.getLocal("xFolderID");
		Vector catIDs = new Vector();
		String isRevisionable = "1";
		String isEditable = "1";
		String isDeletable = "1";

		try
		{
			if (categoryID == null || categoryID.length() == 0)
			{
				// check folders for category
				if (folderID != null && folderID.length() > 0)
				{
					// Folder IDs are trimmed and looked up through the query cache one at a time.
					String[] folders = folderID.split(",");
					for (int i = 0; i < folders.length; i++)
					{
						// will do individual folder query
						DataResultSet drs =
								CacheHandler.getCachedQuery(folders[i].trim(),
									folderMetaQuery, ws, binder);
						if (drs.first())
						{
							String id = drs.getStringValueByName(
								"dDerivedCategoryID");
							// Duplicates are skipped, so a category shared by several folders is
							// queried only once.
							if (id != null && catIDs.contains(id) == false)
							{
								catIDs.add(id);
							}
						}
					}
				}
			}
			else // there is a category ID
			{
				catIDs.add(categoryID);
			}

			for (int i = 0; i < catIDs.size(); i++)
			{
				// will do individual cat query
				String currentID = (String)catIDs.elementAt(i);
				DataResultSet drs =
					CacheHandler.getCachedQuery(currentID,
						catMetaQuery, ws, binder);
				if (drs.first())
				{
					String limitRevisions = drs.getStringValueByName(
						"dIsNoRevisionsCategory");
					String limitEdits = drs.getStringValueByName(
						"dIsNoEditCategory");
					String limitDels = drs.getStringValueByName(
						"dIsNoDeleteCategory");
					if (limitRevisions.equals("1"))
					{
						isRevisionable = "0";
					}
					if (limitEdits.equals("1"))
					{
						isEditable = "0";
					}
					if (limitDels.equals("1"))
					{
						isDeletable = "0";
					}
				}
			}
		}
		catch(Exception e){}

		props.put("isRevisionable", isRevisionable);
		props.put("isEditable", isEditable);
		props.put("isDeletable", isDeletable);
		return props;
	}

	/**
	 *  Determine whether user alias is in place
	 */

	public static boolean isUserMemberOfUserAliase(String aliasName, String user)
			throws DataException
	{
		// Exact, case-sensitive comparison against the first column of each alias member row.
		boolean isMember = false;
		AliasData aliases = (AliasData)SharedObjects.getTable("Alias");
		String[][] users = aliases.getUsers(aliasName);
		if ((users != null) && (users.length > 0))
		{
			for(int i = 0; i < users.length; i++)
			{
				String tempUser = users[i][0];
				if (tempUser.equals(user) == true)
				{
					isMember = true;
					break;
				}
			}
		}
		return isMember;
	}

	/**
	 * Splits a list of numeric disposition IDs on the first non-digit separator found. The scan
	 * skips digits, gathers other characters, and stops at a real newline or at the two characters
	 * backslash and n. Example: IDs 1, 2 and 3 on separate lines give a one-character newline
	 * separator and split into three entries.
	 */
	public static String[] getRmaFormattedDispositionListArray(
			String dispositionList)
	{
		String separator = "";
		int numDispChars = dispositionList.length();
		for(int i = 0; i < numDispChars; i++)
		{
			Character tempCharacter = new Character(dispositionList.charAt(i));
			if (Character.isDigit(dispositionList.charAt(i)))
			{
				continue;
			}
			else if ((i + 1 < numDispChars) && dispositionList.charAt(i)=='\\'
					&& dispositionList.charAt(i+1)=='n')
			{
				// The two-character backslash-n text is taken as the separator, and the scan ends.
				separator += "" + dispositionList.charAt(i) +
						dispositionList.charAt(i+1);
				break;
			}
			else if (dispositionList.charAt(i)=='\n')
			{
				separator += "" + dispositionList.charAt(i);
				break;
			}
			else // assume we've found the separator
			{
				separator += dispositionList.charAt(i);
			}
		}
		// A multi-character separator becomes a regex by prefixing backslashes. Backslash-n gets
		// one extra backslash, so the pattern matches a literal backslash followed by n, and each
		// such pair becomes a real newline.
		if (separator.length() > 1)
		{
			// escape a multi-character separator with '\' before using it
			// as a regular expression
			int escapeCharsToAdd = separator.length() - 1;
			for(int i = 0; i < escapeCharsToAdd; i++)
			{
				separator = "\\" + separator;
			}
			dispositionList = dispositionList.replaceAll(separator, "\n");
		}
		// The list is finally split on real newlines.
		Vector dispositionListV = StringUtils.parseArrayEx(dispositionList, '\n',
				'\n', false);
		String dispositionListArray[] =
				StringUtils.convertListToArray(dispositionListV);
		return dispositionListArray;
	}

 	public static Object idcVersionInfo(Object arg)
 	{
 		return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 106801 $";
 	}

}
