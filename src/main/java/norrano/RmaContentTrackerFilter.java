/*
 * Runs as a filter that takes the dIDs in the binder's SctLastAccessUpdateList result set and
 * processes them in batches of up to 100. For each batch it first stamps the matching Revisions
 * rows with a random RMA segment ID, then sets their process state to 'O'. When any rows were
 * processed it sets the UpdateProcessingSteps environment value and notifies the processsteps
 * subject.
 */
package norrano;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.SubjectManager;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

public class RmaContentTrackerFilter implements FilterImplementor
{

	public RmaContentTrackerFilter()
	{
	}
	
	@Override
	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
			throws DataException, ServiceException {
		
		DataResultSet drset = (DataResultSet) binder.getResultSet("SctLastAccessUpdateList");
		
		// A missing result set is not an error; the filter passes through with CONTINUE.
		if(drset == null) {
			return CONTINUE;
		}
		
		int numOfRows = drset.getNumRows();
		if(numOfRows > 0) {
			String segmentQueryStart = "Update Revisions SET dRmaSegmentID = ";
			String segmentQueryMiddle = " WHERE dRmaProcessState <> 'O' AND dRmaProcessState <> 'Q' AND dVitalState <> 'O' AND dVitalState <> 'Q' and dID IN (";


			String queryStart = "UPDATE Revisions SET dRmaProcessState = 'O' Where dID IN (";
			String queryEnd = "";
			
			int count = 0;
			drset.first();
			
			// Updates are sent in batches of 100 IDs
			while(drset.isRowPresent()) {
				count++;
				String dID = ResultSetUtils.getValue(drset, "dID");
				String safeID = (dID == null) ? null : dID.replace("'", "''");
				// Each ID is quoted and followed by a comma; the trailing comma is stripped when
				// the list is closed, so "'a','b'," becomes "'a','b')".
				queryEnd += "'" + safeID + "',";
				
				if(count == 100) {
					queryEnd = queryEnd.substring(0, queryEnd.length() - 1);
					queryEnd += ")";
					// The segment update must run before the state update, because its WHERE
					// clause skips rows already in state 'O', which the next statement sets; each
					// batch draws its own segment ID.
					ws.executeSQL(segmentQueryStart + RecordsProcessingUtils.getRandomRmaSegmentID() + segmentQueryMiddle + queryEnd);
					ws.executeSQL(queryStart + queryEnd);
					
					queryEnd = "";
					count = 0;
				}
				
				drset.next();
			}
			
			// Flushes the leftover partial batch: 250 rows run as 100 and 100 in the loop and 50
			// here, while an exact multiple of 100 leaves the list empty and skips this.
			if(queryEnd.length() > 0) {
				queryEnd = queryEnd.substring(0, queryEnd.length() - 1);
				queryEnd += ")";
				ws.executeSQL(segmentQueryStart + RecordsProcessingUtils.getRandomRmaSegmentID() + segmentQueryMiddle + queryEnd);
				ws.executeSQL(queryStart + queryEnd);
			}			
			
			SharedObjects.putEnvironmentValue("UpdateProcessingSteps","1");
			SubjectManager.notifyChanged("processsteps");
		}
		
		return CONTINUE;
	}

	public static Object idcVersionInfo(Object argValue)
	{
		String ver = "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 98743 $";
		return ver;
	}
}
