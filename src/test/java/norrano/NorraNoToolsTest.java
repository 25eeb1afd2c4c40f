package norrano;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.Workspace;
import zendatra.server.StandInHost;

/** The records component's tools (area tools), each job run as a service through the stand-in host's start. */
class NorraNoToolsTest
{
	static Workspace m_ws;

	@BeforeAll
	static void start() throws Exception
	{
		m_ws = StandInHost.start("jdbc:h2:mem:tools;DB_CLOSE_DELAY=-1");
	}

	static DataBinder run(String service, String... nameValues)
	{
		Properties args = new Properties();
		for (int i = 0; i < nameValues.length; i += 2)
		{
			args.put(nameValues[i], nameValues[i + 1]);
		}
		return StandInHost.runService(service, args, "sysadmin");
	}

	static DataBinder ok(String service, String... nameValues)
	{
		DataBinder binder = run(service, nameValues);
		assertEquals("0", binder.getLocal("StatusCode"), binder.getLocal("StatusMessage"));
		return binder;
	}

	static String column(DataBinder binder, String rsetName, String field)
	{
		DataResultSet rset = (DataResultSet)binder.getResultSet(rsetName);
		StringBuilder values = new StringBuilder();
		for (rset.first(); rset.isRowPresent(); rset.next())
		{
			values.append(values.length() > 0 ? "," : "").append(rset.getStringValueByName(field));
		}
		return values.toString();
	}

	@Test
	void favoritesAddReorderListAndRefuseAnEmptyAdd() throws Exception
	{
		for (String id : new String[] { "FAVS1", "FAVS2" })
		{
			m_ws.executeSQL("INSERT INTO Series (dSeriesID, dSeriesName, dParentSeriesID, dSecurityGroup) VALUES ('" + id + "', 'Series " + id
				+ "', '0', 'RecordsGroup')");
		}
		ok("RMA_MANAGE_FAVORITES", "FavAction", "insert", "dFavType", "series", "fromdCollectionID0", "FAVS1", "fromdCollectionIDtype0",
			"series", "collectionselectseries0", "1", "fromdCollectionID1", "FAVS2", "fromdCollectionIDtype1", "series",
			"collectionselectseries1", "1");
		assertEquals("FAVS1,FAVS2", column(ok("RMA_GET_FAVORITES", "dFavType", "series"), "MY_FAVORITES", "dSeriesID"));
		ok("RMA_EDIT_FAVORITES_LOAD_ORDER", "dFavType", "series", "FavList", "FAVS1==9,FAVS2==1");
		ok("RMA_EDIT_FAVORITES", "dFavType", "series", "dFavID", "FAVS2", "dFavName", "Second first");
		DataBinder list = ok("RMA_GET_FAVORITES", "dFavType", "series");
		assertEquals("FAVS2,FAVS1", column(list, "MY_FAVORITES", "dSeriesID"));
		assertEquals("Second first,", column(list, "MY_FAVORITES", "dFavAlias"));
		assertEquals("2", list.getLocal("series_Count"));

		DataBinder none = run("RMA_MANAGE_FAVORITES", "FavAction", "insert", "dFavType", "series");
		assertEquals("-1", none.getLocal("StatusCode"));
		assertEquals("!csRmaSelectItemToPerformAction", none.getLocal("StatusMessage"));
	}
}
