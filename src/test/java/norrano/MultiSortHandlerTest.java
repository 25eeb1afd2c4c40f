/*
 * Tests MultiSortHandler.tweakSortSpec on the database search path. Before each test the shared
 * Components table lists only RmaPersonalization and the indexer engine is DATABASE.METADATA;
 * after it, both shared values are put back. tweak fills a binder from name, value pairs and binds
 * it to a bare Service. It then runs the handler and returns the same binder with SortSpec,
 * SortField and SortOrder rewritten.
 */
package norrano;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.server.Service;
import zendatra.shared.SharedObjects;

/** The sort spec rule of the search integration: database engines get table-qualified, checked ORDER BY text. */
class MultiSortHandlerTest
{
	DataResultSet m_savedComponents;
	String m_savedEngine;

	@BeforeEach
	void personalizationEnabledOnDatabaseEngine()
	{
		m_savedComponents = SharedObjects.getTable("Components");
		// Both values are kept to be restored after the test, since SharedObjects is shared by
		// every test in the JVM.
		m_savedEngine = SharedObjects.getEnvironmentValue("SearchIndexerEngineName");
		DataResultSet components = new DataResultSet(new String[] { "name" });
		components.addRow(new java.util.Vector<String>(java.util.List.of("RmaPersonalization")));
		SharedObjects.putTable("Components", components);
		SharedObjects.putEnvironmentValue("SearchIndexerEngineName", "DATABASE.METADATA");
	}

	@AfterEach
	void restore()
	{
		// the shared tables cannot hold a null: no components list is put back as an empty one
		SharedObjects.putTable("Components", m_savedComponents != null ? m_savedComponents : new DataResultSet(new String[] { "name" }));
		// An engine name that was absent before is removed rather than set to null.
		if (m_savedEngine == null)
		{
			SharedObjects.removeEnvironmentValue("SearchIndexerEngineName");
		}
		else
		{
			SharedObjects.putEnvironmentValue("SearchIndexerEngineName", m_savedEngine);
		}
	}

	static DataBinder tweak(String... pairs) throws Exception
	{
		DataBinder binder = new DataBinder();
		for (int i = 0; i < pairs.length; i += 2)
		{
			binder.putLocal(pairs[i], pairs[i + 1]);
		}
		Service service = new Service();
		service.m_binder = binder;
		MultiSortHandler handler = new MultiSortHandler();
		handler.init(service);
		handler.tweakSortSpec();
		return binder;
	}

	@Test
	void aSortSpecAlreadyAnOrderByIsLeftAsItIs() throws Exception
	{
		assertEquals("ORDER BY dID DESC", tweak("SortSpec", "ORDER BY dID DESC").getLocal("SortSpec"));
	}

	@Test
	void sortFieldAloneBecomesTheSpec() throws Exception
	{
		DataBinder binder = tweak("SortField", "xClbraUserList", "SortOrder", "-1");
		// An x-prefixed field is qualified with the DocMeta table and becomes the whole spec; the
		// SortOrder of -1 ends up empty.
		assertEquals("DocMeta.xClbraUserList", binder.getLocal("SortField"));
		assertEquals("DocMeta.xClbraUserList", binder.getLocal("SortSpec"));
		assertEquals("", binder.getLocal("SortOrder"));
	}

	@Test
	void sortSpecsWithABadColumnOrOrderAreRefused()
	{
		// A semicolon inside the column name is refused.
		assertThrows(ServiceException.class, () -> tweak("SortSpec", "dDocName;DELETE ASC"));
		// An order word other than the accepted ones is refused.
		assertThrows(ServiceException.class, () -> tweak("SortSpec", "dDocName SIDEWAYS"));
	}
}
