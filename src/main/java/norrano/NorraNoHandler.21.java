package norrano;

import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.ServiceHandler;
import zendatra.server.alert.AlertUtils;
import zendatra.shared.SharedObjects;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

/*
 * Performance monitoring handling: alert checks and resets, the monitoring
 * report assembly, and the periodic write of monitoring counts to the database.
 */
public class NorraNoHandler extends ServiceHandler
{

	/**
	 * Raises a single performance alert when any cached monitoring row has an average time above
	 * its configured threshold. A threshold that is missing, unparseable or 0 disables that check.
	 * Scanning stops at the first row that exceeds any threshold.
	 */
	public void notifyPerformanceProcessMonitoringAlerts() throws DataException, ServiceException
	{
		boolean sendAlert = false;
		
		// get performance monitoring counts table from cache
		DataResultSet MonitoringDataRS = SharedObjects.getTable("URMPerformanceMonitoring");
			
		//	get alert thresholds
		Double queryAvgAlert = NumberUtils.parseDouble(SharedObjects.getEnvironmentValue("RmaQueryAvgAlert"), 0);
	
		Double validationAvgAlert = NumberUtils.parseDouble(SharedObjects.getEnvironmentValue("RmaValidationAvgAlert"), 0);
		
		Double serviceParseAvgAlert = NumberUtils.parseDouble(SharedObjects.getEnvironmentValue("RmaCSServiceRequestAvgAlert"), 0);
	
		Double serviceAvgAlert = NumberUtils.parseDouble(SharedObjects.getEnvironmentValue("RmaServiceRequestAvgAlert"), 0);
	
	
		MonitoringDataRS.first();
		
		// loop through data rows to get current monitoring times
		while(MonitoringDataRS.isRowPresent())
		{
			//	extend task lock
			RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);
			
			//	get values from RS
			long requests =	NumberUtils.parseLong(ResultSetUtils.getValue(MonitoringDataRS, "dNumOfRequests"), 0L);	
			long items =	NumberUtils.parseLong(ResultSetUtils.getValue(MonitoringDataRS, "dNumOfItems"), 0L);
			long queries =	NumberUtils.parseLong(ResultSetUtils.getValue(MonitoringDataRS, "dNumOfQueries"), 0L);
			long queryTime =	NumberUtils.parseLong(ResultSetUtils.getValue(MonitoringDataRS, "dQueryTime"), 0L);
			long validationTime =	NumberUtils.parseLong(ResultSetUtils.getValue(MonitoringDataRS, "dValidationTime"), 0L);
			long serviceParseTime =	NumberUtils.parseLong(ResultSetUtils.getValue(MonitoringDataRS, "dRequestParseTime"), 0L);
			long serviceTime =	NumberUtils.parseLong(ResultSetUtils.getValue(MonitoringDataRS, "dServiceRequestTime"), 0L);
			
		
			// Each average is formatted with the "inSeconds" option and parsed back to a number
			// before comparing. A result that cannot be parsed counts as 0 and never triggers the
			// alert.
			double queryTimeAvg = NumberUtils.parseDouble(parseMonitoringTimeValueEx(getMonitoringTimeAverage(queryTime, queries), "inSeconds", m_binder, m_service), 0);
			
			double validationTimeAvg = NumberUtils.parseDouble(parseMonitoringTimeValueEx(getMonitoringTimeAverage(validationTime, items), "inSeconds", m_binder, m_service), 0);
	
			double serviceParseTimeAvg = NumberUtils.parseDouble(parseMonitoringTimeValueEx(getMonitoringTimeAverage(serviceParseTime, requests), "inSeconds", m_binder, m_service), 0);
	
			double serviceTimeAvg = NumberUtils.parseDouble(parseMonitoringTimeValueEx(getMonitoringTimeAverage(serviceTime, requests), "inSeconds", m_binder, m_service), 0);
				
			// Breaking here leaves sendAlert set and skips the remaining rows, since one alert
			// covers them all.
			if(queryAvgAlert > 0 && queryTimeAvg > queryAvgAlert)
			{
				sendAlert = true;
				break;
			}
			
			if(validationAvgAlert > 0 && validationTimeAvg > validationAvgAlert)
			{
				sendAlert = true;
				break;
			}
			
			if(serviceParseAvgAlert > 0 && serviceParseTimeAvg > serviceParseAvgAlert)
			{
				sendAlert = true;
				break;
			}
			
			if(serviceAvgAlert > 0 && serviceTimeAvg > serviceAvgAlert)
			{
				sendAlert = true;
				break;
			}
			
			// increment data row
			MonitoringDataRS.next();
		}
			
		// get alert recipient
		String alertRecipent = SharedObjects.getEnvironmentValue("RmaPerformanceAlertReviewer");
		// An unset or empty reviewer setting falls back to "sysadmin".
		if(alertRecipent == null || alertRecipent.length() == 0)
		{
			alertRecipent = "sysadmin";
		}
		
		if(sendAlert)
		{
			// Set Alert Trigger
			DataBinder dBinder = new DataBinder();
			// This alert id must match the one deleted in resetPerformanceProcessMonitoringAlerts,
			// or the alert cannot be cleared.
			dBinder.putLocal("alertId","RmaPerformanceProcessingStatus");
			dBinder.putLocal("alertMsg","wwRmaPerformanceProcessMonitoringAlert");
			dBinder.putLocal("alertUrl", "?IdcService=RMA_PERFORMANCE_MONITORING_INFO_FORM&viewType=summary");
	
			DataResultSet drset = new DataResultSet(AlertUtils.TRIGGER_RSET_COLS);
			String[] trigger1	= {"user",""};
			String[] trigger2	= {"rmaRights","admin.rm"};
			String[] trigger3	= {"rmaUser",alertRecipent};
			drset.addRowWithList(StringUtils.convertToList(trigger1));
			drset.addRowWithList(StringUtils.convertToList(trigger2));
			drset.addRowWithList(StringUtils.convertToList(trigger3));
			dBinder.addResultSet("AlertTriggers",drset);
			AlertUtils.setAlert(dBinder);
		}
	}
	
	/**
	 * Deletes the performance alert raised by notifyPerformanceProcessMonitoringAlerts, matched by
	 * its alert id.
	 */
	public void resetPerformanceProcessMonitoringAlerts() throws DataException, ServiceException
	{
		//	Clear Alert Trigger
		DataBinder dBinder = new DataBinder();
		dBinder.putLocal("alertId","RmaPerformanceProcessingStatus");
		AlertUtils.deleteAlert(dBinder);
	}
	
	/**
	 * Builds the monitoring report as one parent row per active external source plus a final total
	 * row, and one child row per source and request type. Each figure is the database total plus
	 * the cached counts not yet written.
	 */
	public void getRmaPerformanceMontioringInfo() throws DataException
	{
		Workspace ws = m_service.getWorkspace();
	
		// get performance monitoring counts table from cache
		DataResultSet currentCountsRS = SharedObjects.getTable("URMPerformanceMonitoring");
		
		// execute query and copy result set to managed RS
		ResultSet rset = ws.createResultSet("QrmaPerformanceMonitoringCounts", m_binder);
		DataResultSet processedCountsRS = new DataResultSet();
		processedCountsRS.copy(rset);
		
		//	create a data RS with columns
		DataResultSet parentsRS =  new DataResultSet(m_performanceMonitoringColumnInfo);
		DataResultSet childRS =  new DataResultSet(m_performanceMonitoringChildColumnInfo);
		Vector newRow = null;
		
		long totalRequests = 0;
		long totalItems = 0;
		long totalQueries = 0;
		long totalQueryTime = 0;
		long totalValidationTime = 0;
		long totalRequestParseTime = 0;
		long totalServiceRequestTime = 0;
		
		//	Get external sources table from cache 
		DataResultSet externalSourceRS = SharedObjects.getTable("ExternalSource");
		// Appends a "System" entry, flagged active with "1", so counts recorded under that source
		// name appear in the report. Positions 0, 5 and 9 must stay in step with the
		// ExternalSource column layout.
		Vector v = externalSourceRS.createEmptyRow();
		v.setElementAt("System",0);
		v.setElementAt("1",5);
		v.setElementAt("wwRmaSystem",9);
		externalSourceRS.addRow(v);

		// Create managed RS, one for processed data and one for current data
		DataResultSet sourceDataRS = new DataResultSet();
		DataResultSet sourceDataCurrentRS = new DataResultSet();

		// Loop through external sources table
		externalSourceRS.first();
		while(externalSourceRS.isRowPresent())
		{
			// get values from src rs
			String sourceName = externalSourceRS.getStringValueByName("sourceName");
			String sourceDisplayName = externalSourceRS.getStringValueByName("sourceDisplayName");
			String isActive = externalSourceRS.getStringValueByName("isActive");
			long requests = 0;
			long items = 0;
			long queries = 0;
			long queryTime = 0;
			long validationTime = 0;
			long requestParseTime = 0;
			long serviceRequestTime = 0;
			
			// ignore inactive external sources
			if(isActive.equals("1"))
			{
				// Narrows both the database and the cached counts to the rows of this source
				// before building its children.
				sourceDataRS.copySimpleFiltered(processedCountsRS, "dSource", sourceName);
				sourceDataCurrentRS.copySimpleFiltered(currentCountsRS, "dSource", sourceName);
				
				// loop through processed RS to collect children (accumulates requests and times and adds a row to child RS)
				sourceDataRS.first();
				while(sourceDataRS.isRowPresent())
				{
					long childRequests = NumberUtils.parseLong(ResultSetUtils.getValue(sourceDataRS, "dNumOfRequests"), 0);
					long childItems = NumberUtils.parseLong(ResultSetUtils.getValue(sourceDataRS, "dNumOfItems"), 0);
					long childQueries = NumberUtils.parseLong(ResultSetUtils.getValue(sourceDataRS, "dNumOfQueries"), 0);
					long childQueryTime = NumberUtils.parseLong(ResultSetUtils.getValue(sourceDataRS, "dQueryTime"), 0);
					long childValidationTime = NumberUtils.parseLong(ResultSetUtils.getValue(sourceDataRS, "dValidationTime"), 0);
					long childRequestParseTime = NumberUtils.parseLong(ResultSetUtils.getValue(sourceDataRS, "dRequestParseTime"), 0);
					long childServiceRequestTime = NumberUtils.parseLong(ResultSetUtils.getValue(sourceDataRS, "dServiceRequestTime"), 0);
					String requestType = ResultSetUtils.getValue(sourceDataRS, "dRequestType");
					
					Vector row = sourceDataCurrentRS.findRow(2, requestType);
					if(row != null)
					{
						//	requests found in current monitoring table, add to encountered record
						childRequests += NumberUtils.parseLong(ResultSetUtils.getValue(sourceDataCurrentRS, "dNumOfRequests"), 0);
						childItems += NumberUtils.parseLong(ResultSetUtils.getValue(sourceDataCurrentRS, "dNumOfItems"), 0);
						childQueries += NumberUtils.parseLong(ResultSetUtils.getValue(sourceDataCurrentRS, "dNumOfQueries"), 0);
						childQueryTime += NumberUtils.parseLong(ResultSetUtils.getValue(sourceDataCurrentRS, "dQueryTime"), 0);
						childValidationTime += NumberUtils.parseLong(ResultSetUtils.getValue(sourceDataCurrentRS, "dValidationTime"), 0);
						childRequestParseTime += NumberUtils.parseLong(ResultSetUtils.getValue(sourceDataCurrentRS, "dRequestParseTime"), 0);
						childServiceRequestTime += NumberUtils.parseLong(ResultSetUtils.getValue(sourceDataCurrentRS, "dServiceRequestTime"), 0);
					}
					
					// create a vector to hold data row values for adding to child ds
					Vector newChildRow = new Vector();
					newChildRow.add(sourceName); // add source
					newChildRow.add(requestType); // add type
					newChildRow.add(childRequests); // add requests
					newChildRow.add(childItems); // add items
					newChildRow.add(childQueries); // add queries
					newChildRow.add(parseMonitoringTimeValue(childQueryTime)); // add query time
					newChildRow.add(parseMonitoringTimeValue(childValidationTime)); // add validation time
					newChildRow.add(parseMonitoringTimeValue(childRequestParseTime)); // add request time
					newChildRow.add(parseMonitoringTimeValue(childServiceRequestTime)); // add service time
					newChildRow.add(parseMonitoringTimeValue(getMonitoringTimeAverage(childQueryTime, childQueries))); //	add avg 
					newChildRow.add(parseMonitoringTimeValue(getMonitoringTimeAverage(childValidationTime, childItems))); // add avg
					newChildRow.add(parseMonitoringTimeValue(getMonitoringTimeAverage(childRequestParseTime, childRequests))); // add avg
					newChildRow.add(parseMonitoringTimeValue(getMonitoringTimeAverage(childServiceRequestTime, childRequests))); // add avg
					
					//	add row to child RS
					childRS.addRow(newChildRow);
					
					// accumulate parent values
					requests = requests + childRequests;
					items = items + childItems;
					queries = queries + childQueries;
					queryTime = queryTime + childQueryTime;
					validationTime = validationTime + childValidationTime;
					requestParseTime = requestParseTime + childRequestParseTime;
					serviceRequestTime = serviceRequestTime + childServiceRequestTime;
	
					//	increment processed RS row
					sourceDataRS.next();
				}
				
				//	loop through current RS to collect new children (adds a row to child RS if not seen already)
				sourceDataCurrentRS.first();
				// Only request types present in the cache but not yet in the database are added
				// here. Types found in both were already merged in the loop above. Database types
				// A and B with cached types B and C give child rows A, B (merged) and C.
				while(sourceDataCurrentRS.isRowPresent())
				{
					String requestType = ResultSetUtils.getValue(sourceDataCurrentRS, "dRequestType");
					
					//	look in processed RS for entry, will not need to add if encountered
					Vector row = sourceDataRS.findRow(1, requestType);
					if(row == null)
					{
						long childRequests = NumberUtils.parseLong(ResultSetUtils.getValue(sourceDataCurrentRS, "dNumOfRequests"), 0);
						long childItems = NumberUtils.parseLong(ResultSetUtils.getValue(sourceDataCurrentRS, "dNumOfItems"), 0);
						long childQueries = NumberUtils.parseLong(ResultSetUtils.getValue(sourceDataCurrentRS, "dNumOfQueries"), 0);
						long childQueryTime = NumberUtils.parseLong(ResultSetUtils.getValue(sourceDataCurrentRS, "dQueryTime"), 0);
						long childValidationTime = NumberUtils.parseLong(ResultSetUtils.getValue(sourceDataCurrentRS, "dValidationTime"), 0);
						long childRequestParseTime = NumberUtils.parseLong(ResultSetUtils.getValue(sourceDataCurrentRS, "dRequestParseTime"), 0);
						long childServiceRequestTime = NumberUtils.parseLong(ResultSetUtils.getValue(sourceDataCurrentRS, "dServiceRequestTime"), 0);
							
						// create a vector to hold data row values for adding to child ds
						Vector newChildRow = new Vector();
						newChildRow.add(sourceName); // add source
						newChildRow.add(requestType); // add type
						newChildRow.add(childRequests); // add requests
						newChildRow.add(childItems); // add items
						newChildRow.add(childQueries); // add queries
						newChildRow.add(parseMonitoringTimeValue(childQueryTime)); // add query time
						newChildRow.add(parseMonitoringTimeValue(childValidationTime)); // add validation time
						newChildRow.add(parseMonitoringTimeValue(childRequestParseTime)); // add request time
						newChildRow.add(parseMonitoringTimeValue(childServiceRequestTime)); // add service time
						newChildRow.add(parseMonitoringTimeValue(getMonitoringTimeAverage(childQueryTime, childQueries))); //	add avg 
						newChildRow.add(parseMonitoringTimeValue(getMonitoringTimeAverage(childValidationTime, childItems))); // add avg
						newChildRow.add(parseMonitoringTimeValue(getMonitoringTimeAverage(childRequestParseTime, childRequests))); // add avg
						newChildRow.add(parseMonitoringTimeValue(getMonitoringTimeAverage(childServiceRequestTime, childRequests))); // add avg
						
						//	add row to child RS
						childRS.addRow(newChildRow);
						
						// accumulate parent values
						requests = requests + childRequests;
						items = items + childItems;
						queries = queries + childQueries;
						queryTime = queryTime + childQueryTime;
						validationTime = validationTime + childValidationTime;
						requestParseTime = requestParseTime + childRequestParseTime;
						serviceRequestTime = serviceRequestTime + childServiceRequestTime;
					}
					//	increment current RS row
					sourceDataCurrentRS.next();
				}
				
				// create a vector to hold data row values for adding to parent ds
				newRow = new Vector();
				newRow.add(sourceName); // add source
				newRow.add(sourceDisplayName); // add source display name
				newRow.add(requests); // add requests
				newRow.add(items); // add items
				newRow.add(queries); // add queries
				newRow.add(parseMonitoringTimeValue(queryTime)); // add query time
				newRow.add(parseMonitoringTimeValue(validationTime)); // add validation time
				newRow.add(parseMonitoringTimeValue(requestParseTime)); // add request time
				newRow.add(parseMonitoringTimeValue(serviceRequestTime)); // add service time
				// Parent averages come from the summed times and counts, not from averaging the
				// child averages, so busier request types weigh more.
				newRow.add(parseMonitoringTimeValue(getMonitoringTimeAverage(queryTime, queries))); // add avg time string
				newRow.add(parseMonitoringTimeValue(getMonitoringTimeAverage(validationTime, items))); // add avg time string
				newRow.add(parseMonitoringTimeValue(getMonitoringTimeAverage(requestParseTime, requests))); // add avg time string
				newRow.add(parseMonitoringTimeValue(getMonitoringTimeAverage(serviceRequestTime, requests))); // add avg time string
	
				//	Add row to parent RS
				parentsRS.addRow(newRow);
	
				//	accumulate total values
				totalRequests = totalRequests + requests;
				totalItems = totalItems + items;
				totalQueries = totalQueries + queries;	
				totalQueryTime = totalQueryTime + queryTime;
				totalValidationTime = totalValidationTime + validationTime;
				totalRequestParseTime = totalRequestParseTime + requestParseTime;
				totalServiceRequestTime = totalServiceRequestTime + serviceRequestTime;
			}
			
			//	increment external source RS
			externalSourceRS.next();
		}
		
		// create a vector to hold data row values for adding to parent ds
		newRow = new Vector();
		// The total row sums only the active sources, including "System".
		newRow.add("total"); // add source
		newRow.add("wwRmaTotal"); // add source display name
		newRow.add(totalRequests); // add requests
		newRow.add(totalItems); // add items
		newRow.add(totalQueries); // add queries
		newRow.add(parseMonitoringTimeValue(totalQueryTime)); // add query time
		newRow.add(parseMonitoringTimeValue(totalValidationTime)); // add validation time
		newRow.add(parseMonitoringTimeValue(totalRequestParseTime)); // add request time
		newRow.add(parseMonitoringTimeValue(totalServiceRequestTime)); // add service time
		newRow.add(parseMonitoringTimeValue(getMonitoringTimeAverage(totalQueryTime, totalQueries))); // add avg time string
		newRow.add(parseMonitoringTimeValue(getMonitoringTimeAverage(totalValidationTime, totalItems))); // add avg time string
		newRow.add(parseMonitoringTimeValue(getMonitoringTimeAverage(totalRequestParseTime, totalRequests))); // add avg time string
		newRow.add(parseMonitoringTimeValue(getMonitoringTimeAverage(totalServiceRequestTime, totalRequests))); // add avg time string
	
		//	add row to parent RS
		parentsRS.addRow(newRow);
		
		// add managed parents and children RS to binder
		m_binder.addResultSet("RMA_PERFORMANCE_MONITORING_PARENTS", parentsRS);
		m_binder.addResultSet("RMA_PERFORMANCE_MONITORING_CHILDREN", childRS);
	
		//	add total row count
		m_binder.putLocal("TotalRows", "" + parentsRS.getNumRows());
	}
	
	/**
	 * Merges the cached monitoring counts into the database when the configured write interval
	 * allows, then empties the cache. Does nothing when the cache table is missing or empty, or
	 * when RmaWriteToDBInterval is 0 or less. The interval is counted in hours unless
	 * RmaWriteToDBIncrement is "inDays".
	 */
	public static void writePerformanceDataToDB(Workspace ws) throws DataException, ServiceException
	{
		
		// get currently loaded monitoring data
		DataResultSet drset = SharedObjects.getTable("URMPerformanceMonitoring");
		
		// check for a non-null, non-empty result set
		if (drset != null && !drset.isEmpty())
		{
	
			// check component setting for periodic write interval
			int interval = SharedObjects.getEnvironmentInt("RmaWriteToDBInterval", 0);
			
			// interval of 0 disables write to DB 
			if(interval > 0)
			{
			
				// check for a write interval to get the write time
				String increment = SharedObjects.getEnvironmentValue("RmaWriteToDBIncrement");
				long stdInterval = 3600000; // 1 hour in milliseconds
				// interval is promoted to long before multiplying, so large settings do not
				// overflow int. For example, 2 with "inDays" gives 2 * 3,600,000 * 24 =
				// 172,800,000 ms.
				long intervalMillis = interval * stdInterval;
				if("inDays".equals(increment))
				{
					// multiply by 24 to give an interval of days
					intervalMillis = intervalMillis * 24;
				}
	
				// check for interval of 0 to protect division below
				if(intervalMillis <= 0)
				{
					// Guards the divisions by intervalMillis below.
					return;
				}
				
				// check previous write date
				boolean retVal = true;
				Date lastProcessedDate = (Date) getLogFileLastProcessedDate("WriteToDB");
				// With no recorded previous write, retVal stays true and the counts are written on
				// this call.
				if(lastProcessedDate != null )
				{
					// write only when the current interval differs from that of the previous write
					long prevTime = lastProcessedDate.getTime();
					long curTime = System.currentTimeMillis();
					// Writes happen at most once per fixed time bucket counted from the epoch, not
					// once per interval elapsed since the last write. With a 1-hour interval, a
					// write at 01:59 UTC and a call at 02:01 UTC fall in buckets 1 and 2, so it
					// writes again after two minutes. A call at 02:58 after a 02:01 write waits.
					long prevCount = prevTime / intervalMillis;
					long curCount = curTime / intervalMillis;
					if(curCount != prevCount)
					{
						retVal = true;
					}
					else
					{
						retVal = false;
					}
				}
				
				if (retVal)
				{				
					// track whether any items were batched
					boolean batchItems = false;
					
					// get current rows and get counts then write counts to the DB
					drset.first();
					while (drset.isRowPresent())
					{
						// get data RS values
						long numOfRequests = 0;
						long numOfItems = 0;
						long numOfQueries = 0;
						long queryTime = 0;
						long validationTime = 0;
						long requestParseTime = 0;
						long serviceRequestTime = 0;
						String query = "";			
						
						String source = ResultSetUtils.getValue(drset, "dSource");
						// Properties rejects null values, so a missing source is stored as an
						// empty string.
						if(source == null)
						{
							source = "";
						}
						
						// grab request type from current row
						String requestType = ResultSetUtils.getValue(drset, "dRequestType");
													
						// create a query params and add source and type
						Properties queryProps = new Properties();
						PropParameters args = new PropParameters(queryProps);
						queryProps.put("dSource",source);
						queryProps.put("dRequestType",requestType);
						
						// execute the query for the source/type
						ResultSet rset = ws.createResultSet("QrmaPerformanceMonitoringCountsBySourceBatch", args);
						// An existing row for this source and request type is updated with its
						// stored totals plus the cached increments. Otherwise a new row is
						// inserted holding only the cached increments.
						if(rset.isRowPresent())
						{
							// record exists, set the batch query to UrmaPerformanceMonitoringCounts
							query = "UrmaPerformanceMonitoringCounts";
							
							// get counts
							numOfRequests = NumberUtils.parseLong(ResultSetUtils.getValue(rset, "dNumOfRequests"), 0);											
							numOfItems = NumberUtils.parseLong(ResultSetUtils.getValue(rset, "dNumOfItems"), 0);
							numOfQueries = NumberUtils.parseLong(ResultSetUtils.getValue(rset, "dNumOfQueries"), 0);
							queryTime = NumberUtils.parseLong(ResultSetUtils.getValue(rset, "dQueryTime"), 0);
							validationTime = NumberUtils.parseLong(ResultSetUtils.getValue(rset, "dValidationTime"), 0);
							requestParseTime = NumberUtils.parseLong(ResultSetUtils.getValue(rset, "dRequestParseTime"), 0);
							serviceRequestTime = NumberUtils.parseLong(ResultSetUtils.getValue(rset, "dServiceRequestTime"), 0);
						}
						else
						{
							// record does not exist, set the batch query to IrmaPerformanceMonitoringCounts
							query = "IrmaPerformanceMonitoringCounts";
						}
						
						
						//	calculate counts
						numOfRequests += NumberUtils.parseLong(ResultSetUtils.getValue(drset, "dNumOfRequests"), 0);												
						numOfItems += NumberUtils.parseLong(ResultSetUtils.getValue(drset, "dNumOfItems"), 0);
						numOfQueries += NumberUtils.parseLong(ResultSetUtils.getValue(drset, "dNumOfQueries"), 0);
						queryTime += NumberUtils.parseLong(ResultSetUtils.getValue(drset, "dQueryTime"), 0);
						validationTime += NumberUtils.parseLong(ResultSetUtils.getValue(drset, "dValidationTime"), 0);
						requestParseTime += NumberUtils.parseLong(ResultSetUtils.getValue(drset, "dRequestParseTime"), 0);
						serviceRequestTime += NumberUtils.parseLong(ResultSetUtils.getValue(drset, "dServiceRequestTime"), 0);
	
						// add calculated counts to queryParams (dSource and dRequestType already exist)
						queryProps.put("dNumOfRequests", ""+numOfRequests);
						queryProps.put("dNumOfItems", ""+numOfItems);
						queryProps.put("dNumOfQueries", ""+numOfQueries);
						queryProps.put("dQueryTime", ""+queryTime);
						queryProps.put("dValidationTime", ""+validationTime);
						queryProps.put("dRequestParseTime", ""+requestParseTime);
						queryProps.put("dServiceRequestTime", ""+serviceRequestTime);
	
						// add values to batch
						ws.addBatch(query, args);
						batchItems = true;
						
						// increment resultset row
						drset.next();
					}
					
					// if there are any batched items
					if(batchItems)
					{
						// begin workspace transaction and execute batch
						boolean inTran = false;
						// If executeBatch or commitTran throws, the transaction is rolled back and
						// the exception propagates. The cache is then left intact and the
						// last-write date is not moved, so the same counts are retried on a later
						// call.
						try
						{					
							// Start managed transaction block
							ws.beginTran();
							
							// Indicate that a managed transaction started.
							inTran = true;
							
							// execute batch
							ws.executeBatch();
								
							// Commit managed transation, and indicate that a 
							// managed transaction is no longer in effect.
							ws.commitTran();
							inTran = false;
							} finally
							{
								// If a managed transaction is in effect
								// roll back the transaction.
								if (inTran)
								{
									ws.rollbackTran();
								}
								
								// Clear the batch results.
								ws.clearBatch();
							}
							
							// remove rows from table and put empty table in cache
							drset.removeAll();
							// The cache holds only counts not yet written, and the database row
							// holds everything written so far. Emptying the cache after commit
							// keeps the next write and the report from adding the same counts
							// twice.
							SharedObjects.putTable("URMPerformanceMonitoring", drset);
					}
					
					// Recording this write's time puts later calls in the same bucket into the
					// skip branch above.
					updateLogFileLastProcessedDate("WriteToDB", LocaleUtils.formatODBC(new Date()));
				}
			}
		}
	}
}
