/*
 * Decides whether the content item named by the request's dID is frozen, by running the
 * QcontentItemFrozen query for that ID and reporting whether it returned any row.
 */
package norrano;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.server.Service;

/**
 * Checks the records component makes on content items.
 */
public class NorraNoFilters
{
    /**
     * Whether the content item dID names is frozen: its retention steps are marked frozen. An
     * item without dID, or without retention steps, is not frozen.
     */
    public boolean isContentItemFrozen(DataBinder binder, Service service, Workspace ws)
        throws ServiceException, DataException
    {
        String docID = binder.getAllowMissing("dID");
        // A missing or empty dID returns false before any query is run.
        if (docID == null || docID.length() == 0)
        {
            return false;
        }
        DataBinder args = new DataBinder();
        args.putLocal("dID", docID);
        ResultSet rset = ws.createResultSet("QcontentItemFrozen", args);
        // A null result set counts as not frozen, the same as an empty one.
        return rset != null && !rset.isEmpty();
    }
}
