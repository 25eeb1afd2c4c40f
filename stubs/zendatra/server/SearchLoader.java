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

	/** Appends text as hexadecimal digits, two per byte of its UTF-8 form (the form zone fields are indexed in). */
	public static void encodeToHexString(String text, zendatra.common.IdcAppendable out)
	{
		for (byte b : text.getBytes(java.nio.charset.StandardCharsets.UTF_8))
		{
			out.append(Character.forDigit((b >> 4) & 0xf, 16));
			out.append(Character.forDigit(b & 0xf, 16));
		}
	}
}
