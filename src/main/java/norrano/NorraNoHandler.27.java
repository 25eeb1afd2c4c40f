package norrano;
import commonutils.util.CUCommonUtils;
import zendatra.common.LocaleResources;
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
import zendatra.server.schema.SchemaUtils;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import zendatra.shared.schema.SchemaSecurityFilter;
import zendatra.shared.schema.SchemaViewConfig;
import zendatra.shared.schema.SchemaViewData;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

public class NorraNoHandler extends ServiceHandler
{

	public void getReviewerList() throws DataException
	{
		String dObjetID = m_binder.getAllowMissing("dObjectID");
		String dFolderID = m_binder.getAllowMissing("dFolderID");
		if ((dObjetID == null || dObjetID.length() == 0) && (dFolderID == null || dFolderID.length() == 0))
		{
			// With neither ID present, ReviewersList and ReviewersListCount are not set at all.
			return;
		}

		Workspace ws = m_service.getWorkspace();
		Properties props = new Properties();
		PropParameters args = new PropParameters(props);

		String reviewerList = "";
		String comma = "";
		int reviewerListCount = 0;
		// dObjectID takes precedence. The folder is used only when no object ID is given.
		if (dObjetID != null && dObjetID.length() > 0)
		{
			props.put("dObjectID", dObjetID);
			props.put("dObjectType", "record");
		}
		else
		{
			props.put("dObjectID", dFolderID);
			props.put("dObjectType", "folder");
		}
		ResultSet rset = ws.createResultSet("QpendingVitalUser", args);
		rset.first();
		while (rset.isRowPresent())
		{
			String reviewer = ResultSetUtils.getValue(rset, "dVitalReviewer");
			// Example: reviewers "a" and "b" give "a,b" with a count of 2. No rows gives "" and 0.
			reviewerList = reviewerList + comma + reviewer;
			comma = ",";
			++reviewerListCount;
			rset.next();
		}

		m_binder.putLocal("ReviewersList", reviewerList);
		m_binder.putLocal("ReviewersListCount", Integer.toString(reviewerListCount));
	}

	public void deleteContentItem() throws DataException, ServiceException
	{
		ResultSet rset = m_binder.getResultSet("DOC_INFO");
		// A missing or unparsable xIsDeletable counts as deletable. Otherwise the record.delete
		// RMA right is required.
		boolean isAllowDelete = StringUtils.convertToBool(ResultSetUtils.getValue(rset, "xIsDeletable"), true);
		if (isAllowDelete || RmaAccessSecurityHandler.hasRmaRightsEx(m_service.getUserData(), "record.delete"))
		{
			m_binder.removeLocal("dDocName");
			HashMap row = ResultSetUtils.getCurrentRowMap(rset);

			DataBinder binder = new DataBinder();
			binder.m_localData.putAll(row);
			// The copied row values keep the date format of the source result set so DELETE_DOC
			// reads them the same way.
			binder.m_blDateFormat = rset.getDateFormat();
			CUCommonUtils.executeService(m_workspace, "DELETE_DOC", binder, m_service.getUserData().m_name, m_service);
		}
		else
		{
			// A refused item is appended to the cached failedDocNames list with a localized reason
			// instead of raising an error.
			m_service.setCachedObject("failedDocNames", CUCommonUtils.addCommaSeparatedString(m_service
					.getCachedObject("failedDocNames"), " " + ResultSetUtils.getValue(rset, "dDocName") + "(" + LocaleResources
					.localizeMessage("!csRmaCannotDeleteDocLimited", m_service) + ")"));
		}
	}

	public void deletePendingVital() throws DataException
	{
		String deleteType = m_currentAction.getParamAt(0);
		if (deleteType == null || deleteType.length() == 0)
		{
			// With no delete type given as an action parameter, nothing is deleted.
			return;
		}

		String user = m_binder.getAllowMissing("dReviewedAs");
		// dReviewedAs, when present, replaces dUser as the reviewer whose pending entries are
		// removed.
		if (user == null || user.length() == 0)
		{
			user = m_binder.get("dUser");
		}

		Workspace ws = m_service.getWorkspace();
		Properties props = new Properties();
		PropParameters args = new PropParameters(props);

		props.put("dUser", user);

		if (deleteType.equals("record"))
		{
			String dID = m_binder.get("dID");
			props.put("dID", dID);

			ws.execute("DrecordPendingVital", args);
		}
		else
		{
			String dFolderID = m_binder.get("dFolderID");
			props.put("dFolderID", dFolderID);

			ws.execute("DfolderPendingVital", args);
		}
	}

    /**
     * This method is a handler which runs some services for testing
     */
    public void runTestServices()
    {
	String idName = m_binder.getLocal("idName");
	String preProcessService = m_binder.getLocal("preProcessService");
	String resultSetForID = m_binder.getLocal("resultSetForID");

	if (idName != null && idName.equalsIgnoreCase("dDispositionID"))
	{
	    String dCategoryID = m_binder.getLocal("dCategoryID");
	    String dDispAction = m_binder.getLocal("dDispAction");
	    // The pre-process service fills the result set named by resultSetForID. It is copied so
	    // the loop does not depend on the binder's set.
	    RecordsProcessingUtils.executeService(m_service, preProcessService, m_binder);
	    ResultSet rset = m_binder.getResultSet(resultSetForID);

	    DataResultSet drset = new DataResultSet();
	    drset.copy(rset);
	    boolean actionFound = false;

	    // Find row with same Category and Disp Action
	    for (drset.first(); drset.isRowPresent(); drset.next())
	    {
		String currentDispAction = ResultSetUtils.getValue(drset, "dDispAction");
		String currentCategoryID = ResultSetUtils.getValue(drset, "dCategoryID");

		// Only the first row matching both category and disposition action, compared
		// case-insensitively, has its action service run, with that row's values as input.
		if (currentDispAction.equalsIgnoreCase(dDispAction) && currentCategoryID.equalsIgnoreCase(dCategoryID))
		{
		    ResultSetUtils.getValue(drset, "dDispositionID");
		    String actionService = ResultSetUtils.getValue(drset, "dActionService1");

		    DataBinder binder = new DataBinder();
		    Properties props = drset.getCurrentRowProps();
		    binder.m_localData.putAll(props);

		    RecordsProcessingUtils.executeService(m_service, actionService, binder);
		    m_binder.putLocal("actionFound", "1");
		    actionFound = true;
		    break;
		}
	    }

	    if (actionFound == true)
	    {
		// The pre-process service runs again. If a matching row still exists, actionSuccessful is
		// reset to 0, so success means the action removed the row.
		RecordsProcessingUtils.executeService(m_service, preProcessService, m_binder);
		rset = m_binder.getResultSet(resultSetForID);
		drset = new DataResultSet();
		drset.copy(rset);
		m_binder.putLocal("actionSuccessful", "1");

		// Check if deleted
		for (drset.first(); drset.isRowPresent(); drset.next())
		{
		    String currentDispAction = ResultSetUtils.getValue(drset, "dDispAction");
		    String currentCategoryID = ResultSetUtils.getValue(drset, "dCategoryID");

		    if (currentDispAction.equalsIgnoreCase(dDispAction) && currentCategoryID.equalsIgnoreCase(dCategoryID))
		    {
			m_binder.putLocal("actionSuccessful", "0");
			break;
		    }
		}
	    }
	}
    }


	public void reloadAllMetadataSetList()throws DataException,ServiceException
	{
		String []Fields={"dMetadataSetName","dDisplayName"};
		DataResultSet RecordsMetadatasetList=new DataResultSet(Fields);
		Vector<String> allEntry=new Vector<String>();
		// A "Default" entry is always the first row, and it is the only row when
		// AuxiliaryMetadataSetList is absent.
		allEntry.addElement("Default");
		allEntry.addElement("Default");
		RecordsMetadatasetList.addRow(allEntry);
		DataResultSet drset = SharedObjects.getTable("AuxiliaryMetadataSetList");
		if(drset!=null)
		{
			drset.first();
			while ( drset.isRowPresent() )
			{
				String name = ResultSetUtils.getValue(drset, "dMetadataSet");
				String displayName = ResultSetUtils.getValue(drset, "dDescription");
				String defName=name;
				allEntry=new Vector<String>();
				allEntry.addElement(defName);
				allEntry.addElement(displayName);
				RecordsMetadatasetList.addRow(allEntry);
				drset.next();
			}
		}
		// The result set name comes from the first action parameter.
		String rsetName = m_currentAction.getParamAt(0);
		m_binder.addResultSet(rsetName, RecordsMetadatasetList);
	}

	public void getUserScreeningFields() throws DataException
	{
		DataResultSet userScreeningFields = new DataResultSet(new String[] { "columnName", "columnCaption", "isScripted"} );
		DataResultSet userScreeningFieldsList = new DataResultSet();
		String type = m_currentAction.getParamAt(0);
		UserData userData = m_service.getUserData();
		Properties userProperties = userData.getProperties();
		if (userProperties == null)
		{
			userProperties = new Properties();
		}
		String userFields = "";

		// Any other type returns without adding UserScreeningFields to the binder.
		if (type.equals("categories"))
		{
			userFields = (String)userProperties.get("uCategoryScreeningFields");
			if (userFields == null)
			{
				userFields = "";
			}
			userScreeningFieldsList = SharedObjects.getTable("CategoriesFieldList");
		}
		else if (type.equals("folders"))
		{
			userFields = (String)userProperties.get("uFolderScreeningFields");
			if (userFields == null)
			{
				userFields = "";
			}
			userScreeningFieldsList = SharedObjects.getTable("FoldersFieldList");
		}
		else if (type.equals("retention"))
		{
			userFields = (String)userProperties.get("uRetStepsScreeningFields");
			if (userFields == null)
			{
				userFields = "";
			}
			// Retention always shows dDispositionID first, then dReviewers and dBatchID last. The
			// indexOf test is a substring match, so any entry whose name contains one of these
			// counts as present. With no saved fields the list becomes
			// "dDispositionID,,dReviewers,dBatchID", and the empty entry is skipped below.
			if (userFields.indexOf("dDispositionID") == -1)
			{
				userFields = "dDispositionID," + userFields;
			}
			if (userFields.indexOf("dReviewers") == -1)
			{
				userFields = userFields + ",dReviewers";
			}
			if (userFields.indexOf("dBatchID") == -1)
			{
				userFields = userFields + ",dBatchID";
			}
			userScreeningFieldsList = SharedObjects.getTable("RetStepsFieldList");
		}
		else
		{
			return;
		}

		int optionIndex = userScreeningFieldsList.getFieldInfoIndex("dOption");
		int valueIndex = userScreeningFieldsList.getFieldInfoIndex("dValue");

		// userFields entries are either <columnname> or <columnname>#:<columncaption>;
		// custom fields carry their caption inline since it cannot be looked up
		userFields = ", " + userFields.trim() + ",";
		Vector columnNames = StringUtils.parseArrayEx(userFields, ',', '^', true);
		for (int i = 0, count = columnNames.size(); i < count; ++i)
		{
			String columnName = (String)columnNames.elementAt(i);
			// Empty entries, from the padding commas or from doubled commas, add no row.
			if (columnName.length() > 0)
			{
				// Name and Caption
				String columnCaption = "";
				// This indicates it's a custom field since BasicField can always find the caption from its table
				boolean customField = false;
				// findRow moves the table's current row to the match, so the caption below is read
				// from that row's dOption column.
				if (userScreeningFieldsList.findRow(valueIndex, columnName) != null)
				{
					columnCaption = ResultSetUtils.getStringValueIfExists(userScreeningFieldsList, optionIndex);
				}
				else
				{
					// Cannot find the field since it's customer field
					customField = true;
					// Find if there is caption at the end part this column
					columnCaption = "";
					// Example: "xNote#:Reviewer Note" gives column "xNote" with caption "Reviewer
					// Note". Without "#:" the caption stays empty.
					int indexOfCaption = columnName.indexOf("#:");
					if (indexOfCaption >= 0)
					{
						columnCaption = columnName.substring(indexOfCaption + 2);
						columnName = columnName.substring(0, indexOfCaption);
					}
				}
				if (!customField)
				{
					if (type.equals("categories"))
					{
						// Names found in the field table carry a fixed prefix that is cut off
						// here: 11 characters for categories, 8 for folders. A listed name shorter
						// than that would throw. Retention names and custom fields are kept whole.
						columnName = columnName.substring(11);
					}
					else if (type.equals("folders"))
					{
						columnName = columnName.substring(8);
					}
				}
				Vector row = userScreeningFields.createEmptyRow();
				row.setElementAt(columnName, 0);
				row.setElementAt(columnCaption, 1);
				// The boolean is stored in the row as an object, so isScripted is true only for
				// custom fields.
				row.setElementAt(customField, 2);
				userScreeningFields.addRow(row);
			}
		}
		m_binder.addResultSet("UserScreeningFields",userScreeningFields);
	}

	public void getCustomFieldSecurityList() throws DataException
	{
		String resultSetName = m_currentAction.getParamAt(0);
		Workspace ws = m_service.getWorkspace();
		ResultSet rset = ws.createResultSet("QcustomFieldSecurityDistinctByField", m_binder);
		DataResultSet drset = new DataResultSet();
		drset.copy(rset);
		// add a column to store supplemental display name field if available
		String[] newColumns = {"DocMetaFieldCaption"};
		Vector infos = ResultSetUtils.createFieldInfo(newColumns, 0);
		drset.mergeFieldsWithFlags(infos, 0);
		String docMetaField;
		String caption;
		DataResultSet DocumentFieldList;
		Vector row;
		for (drset.first(); drset.isRowPresent(); drset.next())
		{
			DocumentFieldList = (DataResultSet)m_binder.getResultSet("DocumentFieldList");
			docMetaField = ResultSetUtils.getValue(drset, "DocMetaField");
			caption = docMetaField;
			row = RecordsProcessingUtils.findRowFromDataResultSet(DocumentFieldList, "dValue", docMetaField);
			if ( row != null )
			{
				caption = ResultSetUtils.getValue(DocumentFieldList, "dOption");
			}
			// Index 1 is the merged DocMetaFieldCaption column only when the query returns a
			// single column. The caption falls back to the raw field name when DocumentFieldList
			// has no match.
			drset.setCurrentValue(1, caption);
		}
		m_binder.addResultSet(resultSetName, drset);
	}

	public void getCustomFieldSecurityOptionsList() throws DataException, ServiceException
	{
		String resultSetName = m_currentAction.getParamAt(0);

		DataResultSet drsetOptions = new DataResultSet(new String[] { "DocMetaField", // 0
		    "DocMetaFieldOption", // 1
		    "xClbraUserList", // 2
		    "xClbraAliasList", // 3
		    "dSecurityGroup", // 4
		    "dDocAccount", // 5
		    "DocMetaFieldOptionCaption" }); // 6

		String dKey;
		DataResultSet tempRset;
		Vector tempVector;
		ResultSet optionListRset;
		String dValue;
		String DocMetafield;


		// Get all custom fields with option lists
		String[] keys = {"DocMetaDefinition"};

		for (int i = 0; i < keys.length; ++i)
		{
			dKey = keys[i];
			tempRset = SharedObjects.getTable(dKey);

			if (tempRset == null || tempRset.isEmpty() == true)
			{
				continue;
			}

			for (tempRset.first(); tempRset.isRowPresent(); tempRset.next())
			{
				dValue = ResultSetUtils.getValue(tempRset, "dName");
				DocMetafield = m_binder.get("DocMetaField");
				// Only the definition whose "DocMeta." + dName equals the requested DocMetaField
				// is expanded.
				if (DocMetafield.equals("DocMeta." + dValue) == false)
				{
					continue;
				}

				String optionList = ResultSetUtils.getValue(tempRset, "dOptionListKey");
				if ( optionList.startsWith("view://") )
				{
					optionList = optionList.substring(("view://").length());
				}
				SchemaViewConfig views = (SchemaViewConfig)SharedObjects.getTable("SchemaViewConfig");
				SchemaViewData svd = (SchemaViewData)views.getData(optionList);
				SchemaUtils m_schemaUtils = (SchemaUtils)ComponentClassFactory.createClassInstance("SchemaUtils",
					"zendatra.server.schema.SchemaUtils", null);
				SchemaSecurityFilter filter = m_schemaUtils.getSecurityImplementor(svd);
				// The binder is populated and the filter initialised only when the view declares a
				// security implementor.
				if (filter != null)
				{
					svd.populateBinder(m_binder);
					filter.init(m_service);
				}
				optionListRset = svd.getAllViewValuesWithFilter(filter);
				String tempVal;
				String value = svd.get("schInternalColumn");
				String caption = svd.get("schLabelColumn");
				for (optionListRset.first(); optionListRset.isRowPresent(); optionListRset.next())
				{
					tempVal = ResultSetUtils.getValue(optionListRset, value);
					// Values with a blank internal column are left out of the option list.
					if (tempVal != null && tempVal.length() > 0)
					{
						tempVector = new Vector();
						tempVector.addElement(DocMetafield);
						tempVector.addElement(ResultSetUtils.getValue(optionListRset, value));
						tempVector.addElement("");
						tempVector.addElement("");
						tempVector.addElement("");
						tempVector.addElement("");
						tempVector.addElement(ResultSetUtils.getValue(optionListRset, caption));
						drsetOptions.addRow(tempVector);
					}
				}
			}
		}

		// Get all defined options from the table
		Workspace ws = m_service.getWorkspace();
		ResultSet rset = ws.createResultSet("QcustomSecurityOptionListsOptions", m_binder);
		DataResultSet drset = new DataResultSet();
		drset.copy(rset);
		for (drset.first(); drset.isRowPresent(); drset.next())
		{
			String option = ResultSetUtils.getValue(drset, "DocMetaFieldOption");
			// findRow positions drsetOptions on the first row with this option value, so the
			// setCurrentValue calls fill that row. Stored options that are not in the view's value
			// list are dropped.
			if (drsetOptions.findRow(1, option) != null)
			{
				drsetOptions.setCurrentValue(2, ResultSetUtils.getValue(drset, "xClbraUserList"));
				drsetOptions.setCurrentValue(3, ResultSetUtils.getValue(drset, "xClbraAliasList"));
				drsetOptions.setCurrentValue(4, ResultSetUtils.getValue(drset, "dSecurityGroup"));
				drsetOptions.setCurrentValue(5, ResultSetUtils.getValue(drset, "dDocAccount"));
			}
		}
		m_binder.addResultSet(resultSetName, drsetOptions);
	}

	public void addCustomSecurityField() throws DataException, ServiceException
	{
		String securityType = m_currentAction.getParamAt(0);
		String DocMetaField = m_binder.get("DocMetaField");
		if (DocMetaField == null | DocMetaField.length() <= 0)
		{
			return;
		}
		else
		{
			if (securityType.equals("Advanced"))
			{
				Properties queryProps = new Properties();
				PropParameters args = new PropParameters(queryProps);
				queryProps.put("DocMetaField", DocMetaField);
				queryProps.put("DocMetaFieldOption", "CustomFldSecConfigured");
				queryProps.put("xClbraUserList","");
				queryProps.put("xClbraAliasList","");
				ResultSet rset = m_workspace.createResultSet("QcustomSecurityOptionListsByField", args);
				// The "CustomFldSecConfigured" marker row is inserted only when the field has no
				// row yet, so repeated calls do not add duplicates.
				if (!rset.isRowPresent())
				{
					m_workspace.execute("IcustomSecurityOptionLists", args);
				}
			}
			else if (securityType.equals("Simple"))
			{
				m_workspace.execute("IcustomSupplementalField", m_binder);
				// Update all views
				updateSchemaViewData(DocMetaField, false, securityType);
			}
		}
	}

	public void updateCustomSecurityFieldOption() throws DataException, ServiceException
	{
		String securityType = m_currentAction.getParamAt(0);
		String DocMetaField = m_binder.get("DocMetaField");
		String DocMetaFieldOption = m_binder.get("DocMetaFieldOption");
		String selectedUsers;
		try
		{
			// m_binder.get throws when the key is missing, so a request without selectedUsers
			// falls back to the stored xClbraUserList.
			selectedUsers = m_binder.get("selectedUsers");
		}
		catch (DataException de)
		{
			selectedUsers = m_binder.get("xClbraUserList");
		}
		String selectedAliases;
		try
		{
			selectedAliases = m_binder.get("selectedAliases");
		}
		catch (DataException de)
		{
			selectedAliases = m_binder.get("xClbraAliasList");
		}
		String dSecurityGroup = m_binder.get("dSecurityGroup");
		String dDocAccount = m_binder.get("dDocAccount");

		if (DocMetaField == null || DocMetaField.length() <= 0 || DocMetaFieldOption == null
		        || DocMetaFieldOption.length() <= 0)
		{
			return;
		}
		Properties queryProps = new Properties();
		PropParameters args = new PropParameters(queryProps);
		queryProps.put("DocMetaField", DocMetaField);
		queryProps.put("DocMetaFieldOption", DocMetaFieldOption);
		queryProps.put("xClbraUserList", selectedUsers);
		queryProps.put("xClbraAliasList", selectedAliases);
		queryProps.put("dSecurityGroup", dSecurityGroup);
		queryProps.put("dDocAccount", dDocAccount);
		ResultSet rset = m_workspace.createResultSet("QcustomSecurityOptionListsByFieldOption", args);
		// This is an upsert: insert when no row matches the field and option, otherwise update.
		// The views are refreshed either way.
		if (!rset.isRowPresent())
		{
			m_workspace.execute("IcustomSecurityOptionLists", args);
		}
		else
		{
			m_workspace.execute("UcustomSecurityOptionLists", args);
		}
		// Update all views
		updateSchemaViewData(DocMetaField, false, securityType);
	}

	public void removeCustomSecurityField() throws DataException, ServiceException
	{
		String securityType = m_currentAction.getParamAt(0);
		// DocMetaField stays empty when no matching row exists, and the view update below still
		// runs with that empty name.
		String DocMetaField = "";

		// Remove all DocMetaField options
		// The remove query also make sure this item exists.
		if (securityType.equals("Advanced"))
		{
			ResultSet rset = m_workspace.createResultSet("QcustomSecurityOptionListsByField", m_binder);
			if (rset.isRowPresent())
			{
				DocMetaField = m_binder.get("DocMetaField");
				m_workspace.execute("DcustomSecurityOptionListsByField", m_binder);
			}
		}
		else if (securityType.equals("Simple"))
		{
			ResultSet rset = m_workspace.createResultSet("QcustomSupplementalField", m_binder);
			if (rset.isRowPresent())
			{
				// In Simple mode the field name is taken from the stored row rather than from the
				// request.
				DocMetaField = rset.getStringValueByName("DocMetaField");
				m_workspace.execute("DcustomSupplementalField", m_binder);
			}
		}

		// Update all views
		updateSchemaViewData(DocMetaField, true, securityType);
	}

	public void removeCustomSecurityFieldOption() throws DataException, ServiceException
	{
		String securityType = m_currentAction.getParamAt(0);
		// Remove all DocMetaField options
		// The remove query also make sure this item exists.
		ResultSet rset = m_workspace.createResultSet("QcustomSecurityOptionListsByFieldOption", m_binder);
		// The views are refreshed even when no option row was found to delete.
		if (rset.isRowPresent())
		{
			m_workspace.execute("DcustomSecurityOptionListsOption", m_binder);
		}

		String DocMetaField = m_binder.get("DocMetaField");
		// Update all views
		updateSchemaViewData(DocMetaField, true, securityType);
	}

}
