// Stand-in for the host's API (zendatra.server.SearchLoader): tells the host that released
// documents changed; the stand-in records it as a change of the subject "releaseddocuments"
// (SubjectManager), which whoever caches search results reloads on.
package zendatra.server;

import java.util.Vector;

import zendatra.common.ExecutionContext;

public class SearchLoader
{
	/** Notes a change of the released documents (docs, or all when null); flags as the host's search cache takes them. */
	public static void processReleasedDocumentsChange(Vector docs, ExecutionContext cxt, int flags)
	{
		SubjectManager.notifyChanged("releaseddocuments");
	}
}
