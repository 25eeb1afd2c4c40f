// Stand-in for the outside component PhysicalContentManager (the physical content manager): the
// two report fix-ups the records component passes on to it (RmaExternalHandler.
// fixUpQueryPhysicalLocationValues, fixReportBarcodeValues, which act only where the service's
// condition IsPhysicalContentManagerInstalled is set). Where the setting
// IsPhysicalContentManagerInstalled is on, the handler sets that condition on each service it
// joins. Physical items are the items of the external source Physical (a row of ExternalSource).
package physicalcontent;

import java.util.HashMap;
import java.util.Map;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;

public class PhysicalContentHandler extends ServiceHandler
{
	@Override
	public void init(Service service) throws ServiceException, DataException
	{
		super.init(service);
		if (SharedObjects.getEnvValueAsBoolean("IsPhysicalContentManagerInstalled", false))
		{
			service.setConditionVar("IsPhysicalContentManagerInstalled", true);
		}
	}

	/**
	 * In the result set named by the action's first parameter, an item without a location of its
	 * own (dLocation) gets that of the nearest container it sits in (dActualContainer, upwards).
	 */
	public void fixUpQueryPhysicalLocationValues() throws DataException
	{
		DataResultSet drset = reportRows();
		if (drset == null)
		{
			return;
		}
		Map<String, String[]> items = physicalItems();
		int locationIndex = ResultSetUtils.getIndexMustExist(drset, "dLocation");
		for (drset.first(); drset.isRowPresent(); drset.next())
		{
			String location = drset.getStringValue(locationIndex);
			String[] item = items.get(ResultSetUtils.getValue(drset, "dID"));
			for (int depth = 0; (location == null || location.length() == 0) && item != null && depth < items.size(); depth++)
			{
				item = items.get(item[0]);
				location = item == null ? null : item[2];
			}
			drset.setCurrentValue(locationIndex, location == null ? "" : location);
		}
	}

	/**
	 * In the result set named by the action's first parameter, each item gets the barcode of the
	 * container it sits in now (dActualContainer) as dActualLocation_Barcode; empty for an item in
	 * no container.
	 */
	public void fixReportBarcodeValues() throws DataException
	{
		DataResultSet drset = reportRows();
		if (drset == null)
		{
			return;
		}
		Map<String, String[]> items = physicalItems();
		FieldInfo fi = new FieldInfo();
		fi.m_name = "dActualLocation_Barcode";
		java.util.Vector<FieldInfo> list = new java.util.Vector<FieldInfo>();
		list.add(fi);
		drset.mergeFieldsWithFlags(list, 0);
		int barcodeIndex = ResultSetUtils.getIndexMustExist(drset, "dActualLocation_Barcode");
		for (drset.first(); drset.isRowPresent(); drset.next())
		{
			String[] item = items.get(ResultSetUtils.getValue(drset, "dID"));
			String[] container = item == null ? null : items.get(item[0]);
			drset.setCurrentValue(barcodeIndex, container == null || container[1] == null ? "" : container[1]);
		}
	}

	DataResultSet reportRows()
	{
		ResultSet rset = m_binder.getResultSet(m_currentAction.getParamAt(0));
		if (rset == null)
		{
			return null;
		}
		DataResultSet drset;
		if (rset instanceof DataResultSet)
		{
			drset = (DataResultSet)rset;
		}
		else
		{
			drset = new DataResultSet();
			drset.copy(rset);
			m_binder.addResultSet(m_currentAction.getParamAt(0), drset);
		}
		return drset;
	}

	/** The physical items by dID: actual container, barcode, location. */
	Map<String, String[]> physicalItems() throws DataException
	{
		Map<String, String[]> items = new HashMap<String, String[]>();
		DataResultSet sources = SharedObjects.getTable("ExternalSource");
		if (sources == null || sources.findRow(ResultSetUtils.getIndexMustExist(sources, "sourceName"), "Physical") == null)
		{
			return items;
		}
		String table = ResultSetUtils.getValue(sources, "tableName");
		ResultSet rset = m_workspace.createResultSetSQL("SELECT dID, dActualContainer, dBarcode, dLocation FROM " + table);
		for (boolean row = rset.first(); row; row = rset.next())
		{
			items.put(ResultSetUtils.getValue(rset, "dID"), new String[] { ResultSetUtils.getValue(rset, "dActualContainer"),
				ResultSetUtils.getValue(rset, "dBarcode"), ResultSetUtils.getValue(rset, "dLocation") });
		}
		return items;
	}
}
