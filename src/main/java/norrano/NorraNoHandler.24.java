package norrano;

import commonutils.cache.CacheHandler;
import commonutils.util.CUCommonUtils;
import zendatra.common.IdcDateFormat;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.filestore.FileStoreProvider;
import zendatra.filestore.FileStoreProviderLoader;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.server.PageMerger;
import zendatra.server.ServiceHandler;
import zendatra.server.UserProfileUtils;
import zendatra.shared.CustomSecurityRightsData;
import zendatra.shared.LegacyDocumentPathBuilder;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.shared.TopicInfo;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class NorraNoHandler extends ServiceHandler
{
	public static String[] m_catMetaQuery = { "QcatMeta", "dCategoryID" };
	public static String[] m_catFoldersOptions = {"QcategoryFoldersOptions", "dCategoryID" };
	public static String[] m_catChildrenQuery = { "QcategoryFoldersMeta", "dCategoryID" };
	public static String[] m_catFoldersDispositions = {"QcatFoldersDispositions", "dCategoryID" };

	/**
	 * Read once when the class loads. It is changed only briefly while content rows are filtered.
	 */
	static boolean m_isListNoReadAccess;

	static
	{
		m_isListNoReadAccess = SharedObjects.getEnvValueAsBoolean("NorraNoListNoReadAccess", false);
	}

	protected RmaAccessSecurityHandler m_rmaSecurityHandler = null;

	/**
	 * Replaces every disposition of the category with the rows of CAT_DISPOSITIONS, so an empty
	 * set leaves the category with none. The delete has to run before the inserts, or old rows
	 * would stay alongside the new ones.
	 */
	public static void insertDispositionsFromResultSet(Workspace workspace, DataBinder binder)
		throws ServiceException, DataException
	{
		DataResultSet catInfo = (DataResultSet)binder.getResultSet("CAT_INFO");
		DataResultSet catDisp = (DataResultSet)binder.getResultSet("CAT_DISPOSITIONS");

		workspace.execute("DcatFoldersDispositions", binder);			// delete all existing category dispositions
		
		String categoryID = binder.getAllowMissing("dCategoryID");			
		ResultSet tempResultSet = CacheHandler.getCachedQuery(categoryID, m_catFoldersOptions, workspace, binder);
		binder.addResultSet("TempCategoryFoldersList", tempResultSet);
		NorraNoHandler.addCategoryFoldersListOptionsEx(binder);

		Properties props = null;
		PropParameters arg = null;
		catDisp.first();
		while(catDisp.isRowPresent())
		{
			props = catDisp.getCurrentRowProps();
			arg = new PropParameters(props);
			workspace.execute("Idisposition", arg);
			catDisp.next();
		}
		// Takes the current row of CAT_INFO without repositioning it.
		props = catInfo.getCurrentRowProps();
		arg = new PropParameters(props);
		workspace.execute("UcategoryDispositionType", arg);

		// These cached category queries are dropped so later reads see the new dispositions.
		rmaRemoveAllCachedQueriesEx(m_catMetaQuery);
		rmaRemoveAllCachedQueriesEx(m_catFoldersOptions);
		rmaRemoveAllCachedQueriesEx(m_catChildrenQuery);
		rmaRemoveAllCachedQueriesEx(m_catFoldersDispositions);
	}

	/**
	 * Param 0 names the binder key that holds the document name. IsInWorkflow is "1" only when
	 * dWorkflowState is non-empty.
	 */
	public void rmaCheckWorkflowStatus() throws DataException, ServiceException
	{
		String key = m_currentAction.getParamAt(0);
		String docName = m_binder.get(key);
		m_binder.putLocal("dDocName", docName);
		doesDocExist();
		String workflowState = m_binder.getAllowMissing("dWorkflowState");
		String isInWF = workflowState != null && workflowState.length() > 0 ? "1" : "0";
		m_binder.putLocal("IsInWorkflow", isInWF);
	}

	/**
	 * Each action param names a local to decode. If decoding fails, the local keeps its original
	 * value and only a trace is written.
	 */
	public void decodeLocalValues()
		throws ServiceException, DataException
	{
		int size = m_currentAction.getNumParams();
		if (size < 1)
		{
			throw new ServiceException("atleast one local value name is required");
		}

		for (int index = 0; index < size; index++)
		{
			String localName = m_currentAction.getParamAt(index);
			String local = m_binder.getLocal(localName);
			try
			{
				local = StringUtils.decodeHttpHeaderStyle(local);
				m_binder.putLocal(localName, local);

			}
			catch (Exception ignore)
			{
				Report.trace(null, "URL-decoding of " + localName + " failed.", null);
			}
		}
	}

	public void rmaGetObjectItemContents()
		throws DataException, ServiceException
	{
		boolean skipPaginate = StringUtils.convertToBool(m_binder.getLocal("skipPaginate"), false);
		if (skipPaginate)
		{
			return;
		}

		boolean skipContent = StringUtils.convertToBool(m_binder.getLocal("SkipRmaContent"), false);
		if (skipContent)
		{
			return;
		}

		String objectType = null;
		String rsetName = null;
		// With two or more params, param 0 is the object type and param 1 the result set name.
		// With one param, the type comes from the local dObjectType.
		if (m_currentAction.getNumParams() > 1)
		{
			// dObjectType is a param
			objectType = m_currentAction.getParamAt(0);
			rsetName = m_currentAction.getParamAt(1);
		}
		else
		{
			// dObjectType is a local value
			objectType = m_binder.getLocal("dObjectType");
			rsetName = m_currentAction.getParamAt(0);
		}

		// Default to first page
		int pageNumber = NumberUtils.parseInteger(m_binder.getAllowMissing("pageNumber"), 1);

		// Get Configured Result Count from TopicInfo
		TopicInfo topicInfo = UserProfileUtils.getTopicInfo(m_service, "pne_portal");
		// The page size comes from the user's pne_portal profile and defaults to 20.
		int resultCount = NumberUtils.parseInteger(topicInfo.m_data.getAllowMissing("lastResultCount"), 20);

		// Maintain a comma separated line of raw item counts
		String rawCount = m_binder.getAllowMissing("rawContentCount");
		if (rawCount == null)
		{
			rawCount = "0,";
		}

		m_binder.putLocal("RawCount", rawCount);

		boolean isFolder = objectType.equalsIgnoreCase("folder");
		boolean isCategory = objectType.equalsIgnoreCase("category");

		//If objectType is neither folder nor category no point in proceeding further.
		if (!isFolder && !isCategory)
		{
			m_binder.putLocal("rawContentCount", "0");
			m_binder.putLocal("contentPageNumber", "" + pageNumber);
			m_binder.putLocal("hasMoreContentRows", "false");
			m_binder.addResultSet(rsetName, new DataResultSet());
			return;
		}

		// The local Revisions row always comes first. External sources are merged in by tableName
		// only for users holding the external read right.
		String[] fields = {"tableName", "sourceDisplayName"};
		DataResultSet sourceList = new DataResultSet(fields);
		List list = sourceList.createEmptyRowAsList();
		int tableNameIndex = sourceList.getFieldInfoIndex("tableName");
		list.set(tableNameIndex, "Revisions");
		sourceList.addRowWithList(list);

		if (CustomSecurityRightsData.hasCustomRights(m_service.getUserData(), "ecm.erm.external.read"))
		{
			DataResultSet extSourceList = SharedObjects.getTable("ExternalSource");
			if (extSourceList != null)
			{
				sourceList.mergeFields(extSourceList);
				sourceList.merge("tableName", extSourceList, false);
			}
		}

		// gather info for each content source
		String[] sourceFields = {"sourceName","sourceDispName"};
		DataResultSet contentSources = new DataResultSet(sourceFields);

		// Falls back to dObjectID when the type-specific ID local is absent.
		String objectID = m_binder.getLocal(isFolder ? "dFolderID" : "dCategoryID");
		if (objectID == null)
		{
			objectID = m_binder.getLocal("dObjectID");
		}

		// Setup ResultSets for each external source and local content Source
		int resultSetCount = 0;
		boolean hasMoreRows = false;
		Vector<Boolean> hasMoreRowsMap = new Vector<Boolean>();
		String results = "";
		boolean isNotFirst = false;
		sourceList.first();
		while (sourceList.isRowPresent())
		{
			String tableName = sourceList.getStringValueByName("tableName");
			String sourceName = sourceList.getStringValueByName("sourceName");
			String sourceDispName = sourceList.getStringValueByName("sourceDisplayName");

			// Local content runs "QfolderDocMetaForBrowse" or "QcategoryDocMetaForBrowse". An
			// external source runs that name prefixed with its sourceName.
			String query = "Q" + (isFolder ? "folder" : "category") + "DocMetaForBrowse";
			if (!tableName.equals("Revisions"))
			{
				query = sourceName + query;
			}
			else
			{
				// Local content is labelled with IDC_Name for both name and display name.
				sourceName = SharedObjects.getEnvironmentValue("IDC_Name");
				sourceDispName = sourceName;
			}

			// Add source name to the query parameters
			Properties props = new Properties();
			props.put("sourceName", sourceName);
			props.put("sourceDispName", sourceDispName);
			if (isFolder)
			{
				props.put("dFolderID", objectID);
				// For folder 42 the pattern is "%, 42,%", which matches the ID inside a
				// comma-and-space separated list.
				props.put("folderIDPattern", "%, " + objectID + ",%");
			}
			else if (isCategory)
			{
				props.put("dCategoryID", objectID);
			}

			PropParameters params = new PropParameters(props);

			// Spaces, dots and hyphens become underscores, e.g. "my-src.1" gives "my_src_1_LIST".
			// The same name keys the cached rows and the "sc" start-row local.
			String setName = (sourceName + "_LIST").replaceAll(" ", "_");
			setName = setName.replaceAll("\\.", "_");
			setName = setName.replaceAll("\\-", "_");
			
			Report.trace("rma.browsepagination", "Executing query for " + setName, null);
			ResultSet rset = m_workspace.createResultSet(query, params);
			Report.trace("rma.browsepagination", "Query completed", null);
			if (rset != null && !rset.isEmpty())
			{
				// Fetch five pages' worth per batch, e.g. 20 rows per page gives 100 rows per
				// batch. This leaves room for rows that the read-access check removes.
				int resultSetNumRows = (resultCount * 5);
				int resultSetStartRow = 0;
				boolean orig_m_isListNoReadAccess = m_isListNoReadAccess;
					
				// For pages after the first, the start row comes from the comma-separated local
				// "sc<setName>", at entry pageNumber-1. For example, "0,100,230" on page 3 starts
				// at row 230. If the list is shorter than that, the query starts at row 0.
				if (pageNumber > 1)
				{
					String tmpStartCount = m_binder.getLocal("sc"+setName);
					if (tmpStartCount != null)
					{
						String[] tmpStartArray = tmpStartCount.split(",");
						if(tmpStartArray.length >= pageNumber)
							resultSetStartRow = Integer.parseInt(tmpStartArray[pageNumber -1]);
					}
				}

				Report.trace("rma.browsepagination", "Copying partial results from " + setName, null);
				DataResultSet tmpRset = new DataResultSet();
				// copy partial result sets
				boolean rsetHasMoreRows = CUCommonUtils.copyPartialResultSet(rset, tmpRset, resultSetStartRow, resultSetNumRows, true);

				int numOrigRows = tmpRset.getNumRows();

				// Use the service to remove the content that cannot be read
				m_isListNoReadAccess = true;

					m_rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(tmpRset, true, true, true);
				m_isListNoReadAccess = orig_m_isListNoReadAccess;
					
				// A missing or non-numeric totalNoAccess counts as zero filtered rows.
				String numFilteredRowsStr = m_binder.getAllowMissing("totalNoAccess");
				int numFilteredRows = 0;
				try
				{
					numFilteredRows = Integer.parseInt(numFilteredRowsStr);	
				}
				catch (Exception e){};
					
				int numAvailableRows = numOrigRows - numFilteredRows;
					
				// keep fetching until enough readable rows are available for one page
				while ((numAvailableRows < resultCount) && rsetHasMoreRows)
				{
					// recall the query
						rset = m_workspace.createResultSet(query, params);
					resultSetStartRow += resultSetNumRows;
					// copy partial result sets
						rsetHasMoreRows = CUCommonUtils.copyPartialResultSet(rset, tmpRset, resultSetStartRow, resultSetNumRows, false);

						numOrigRows = tmpRset.getNumRows();

					// Use the service to remove the content that cannot be read
					m_isListNoReadAccess = true;

						m_rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(tmpRset, true, true, true);
					m_isListNoReadAccess = orig_m_isListNoReadAccess;

					numFilteredRowsStr = m_binder.getAllowMissing("totalNoAccess");
					numFilteredRows = 0;
					try
					{
						numFilteredRows = Integer.parseInt(numFilteredRowsStr);	
					}
					catch (Exception e){};

					numAvailableRows = numOrigRows - numFilteredRows;
				}

				Report.trace("rma.browsepagination", "ResultSet copied", null);
				// Set once any source reports more rows.
				if (!hasMoreRows && rsetHasMoreRows)
				{
					hasMoreRows = true;
				}

				// Only sources with rows reach this point. hasMoreRowsMap, the ResultSets name
				// list and CONTENT_SOURCES therefore share the same order and length.
				hasMoreRowsMap.add(Boolean.valueOf(rsetHasMoreRows));

				if (isNotFirst)
				{
					results += ",";
				}
				results += setName;
				isNotFirst = true;

				++resultSetCount;
				Vector<String> sources = new Vector<String>();
				sources.add(sourceName);
				sources.add(sourceDispName);
				contentSources.addRow(sources);

				// Cached under the same name that is listed in ResultSets, so the pagination
				// filter can find each source's rows.
				m_service.setCachedObject(setName, tmpRset);
			}

			sourceList.next();
		}
		
		// Add additional info to the binder
		m_binder.putLocal("ResultSets", results);
		m_binder.putLocal("OriginalContentSets", results);
		m_service.setCachedObject("HasMoreRowsMap", hasMoreRowsMap);
		m_binder.putLocal("HasMoreRows", hasMoreRows ? "true" : "false");
		m_binder.putLocal("PageNumber", pageNumber+"");
		m_binder.putLocal("ResultCount", resultCount+"");

		boolean getNativeUrl = m_service.isConditionVarTrue("getObjectItemNativeUrl");
		// Check filter
		Report.trace("rma.browsepagination", "Calling pagination filter", null);
		// Only a return of 1 means the filter left its rows in the cached SearchResults. Any other
		// result produces an empty listing.
		if (PluginFilters.filter("rmaObjectContentChildrenPaginate", m_workspace, m_binder, m_service) == 1)
		{
			Report.trace("rma.browsepagination", "Returned from pagination filter", null);
			// Retrieve filtered items
			DataResultSet searchResults = (DataResultSet)m_service.getCachedObject("SearchResults");

			// Update URL for content items from local content server
			if (!getNativeUrl)
			{
				rmaGetObjectItemContentsUrl(searchResults);
			}

			// Add info back into binder
			String rawContentCount = m_binder.getLocal("RawCount").toString();
			String hasMoreRowsStr = m_binder.getLocal("HasMoreRows").toString();
			m_binder.putLocal("rawContentCount", rawContentCount);
			m_binder.putLocal("contentPageNumber", "" + pageNumber);
			m_binder.putLocal("hasMoreContentRows", hasMoreRowsStr);
			m_binder.addResultSet(rsetName, searchResults);
			m_binder.addResultSet("CONTENT_SOURCES", contentSources);

			boolean isJson = StringUtils.convertToBool(m_binder.getAllowMissing("IsJson"), false);
			if (isJson)
			{
				Properties props = new Properties();
				props.setProperty("Type", "content");
				props.setProperty("PageNum", ""+pageNumber);
				props.setProperty("ResultCount", ""+resultCount);
				Report.trace("rma.browsepagination", "Constructing navigation markup", null);
				constructNavigationListingMarkup(searchResults, props);
				Report.trace("rma.browsepagination", "Markup object completed", null);
			}
		}
		else // filter did not finish the request
		{
			m_binder.putLocal("rawContentCount", "0");
			m_binder.putLocal("contentPageNumber", "" + pageNumber);
			m_binder.putLocal("hasMoreContentRows", "false");
			m_binder.addResultSet(rsetName, new DataResultSet());
		}

		// Removes the working locals so they do not go back with the response.
		m_binder.removeLocal("StreamDataBinderFile");
		m_binder.removeLocal("PageNumber");
		m_binder.removeLocal("ResultCount");
		m_binder.removeLocal("RawCount");
		m_binder.removeLocal("ResultSets");
	}

	/**
	 * Adds a URL column and fills it only on rows whose DCONTENTSOURCE equals IDC_Name. Rows from
	 * other sources keep their existing URL value.
	 */
	public void rmaGetObjectItemContentsUrl(DataResultSet drset)
		throws ServiceException, DataException
	{
		DataBinder binder = new DataBinder();
		binder.addResultSet("SearchResults", drset);

		// Create new field info
		FieldInfo fi = new FieldInfo();
		fi.m_name = "URL";
		fi.m_type = 6;
		Vector v = new Vector();
		v.addElement(fi);

		// Add URL to ResultSet
		drset.mergeFieldsWithFlags(v, 0);
		// Re-reads the field info so fi.m_index points at the merged URL column.
		drset.getFieldInfo("URL", fi);

		FileStoreProvider fileStore = null;

		//initialize file store provider
		try
		{
			fileStore = FileStoreProviderLoader.initFileStore(m_service);
		}
		catch(ServiceException e)
		{
			// ServiceExceptions are rethrown as DataException with the original as cause, to match
			// this method's contract.
			DataException de = new DataException("");
			SystemUtils.setExceptionCause(de, e);
			throw de;
		}

		IdcDateFormat blDateFormat = drset.getDateFormat();
		IdcDateFormat dateObj = (IdcDateFormat)m_service.getLocaleResource(3);
		// The result set's own date format is exposed while the rows are processed. The finally
		// block restores the locale's client date format.
		m_service.setCachedObject("UserDateFormat", blDateFormat);
		try
		{
			drset.first();
			while (drset.isRowPresent())
			{
				String source = drset.getStringValueByName("DCONTENTSOURCE");
				if (source.equals(SharedObjects.getEnvironmentValue("IDC_Name")))
				{
					String url = null;
					try
					{
						HashMap args = new HashMap();
						FileStoreProvider provider = fileStore;
						args.put("isLocationOnly", "1");
						binder.putLocal("RenditionId", "webViewableFile");
						IdcFileDescriptor d= fileStore.createDescriptor(binder, args, m_service);
						provider = fileStore;
						args.put("useAbsolute", "0");
						url = fileStore.getClientURL(d, null, args, m_service);
					}
					catch(ServiceException e)
					{
						DataException de = new DataException("");
						SystemUtils.setExceptionCause(de, e);
						throw de;
					}
					if (url == null)
					{
						// Fallback path is the web directory plus the lower-cased dDocName and any
						// web extension, e.g. "abc123.pdf".
						url = LegacyDocumentPathBuilder.computeWebUrlDir(binder, false);
						String fileName = binder.get("dDocName").toLowerCase();
						String webExt = binder.get("dWebExtension");
						if (webExt != null && webExt.length() != 0)
						{
							fileName += ("." + webExt);
						}
						url += fileName;
					}
					drset.setCurrentValue(fi.m_index, url);
				}
				drset.next();
			}
		}
		finally
		{
			m_service.setClientDateFormat(dateObj);
		}
	}
	
	/**
	 * "storage" listings are built only when the physical content add-on is installed.
	 */
	private void constructNavigationListingMarkup(DataResultSet drset, Properties props)
		throws DataException, ServiceException
	{	
		boolean skipListing = StringUtils.convertToBool(m_binder.getAllowMissing("skipRmaNavigationListing"), false);
		if (skipListing)
		{
			return;
		}

		String type = props.getProperty("Type");
		if (type.equals("storage"))
		{
			// Check if PCM is installed
			if (!SharedObjects.getEnvValueAsBoolean("IsPhysicalContentManagerInstalled", false))
			{
				return;
			}
			constructPcmNavigationListingMarkup(drset, props);
			return;
		}

		int pageNum = Integer.parseInt(props.getProperty("PageNum"));
		int resultCount = Integer.parseInt(props.getProperty("ResultCount"));

		int previousMenus = 3;
		// The default start is (pageNum-1)*(resultCount*2)+3, e.g. page 2 of 20 gives 43. Content
		// listings then add resultCount, giving 63.
		int menuCounter = NumberUtils.parseInteger(m_binder.getAllowMissing("navMenuCounter"), ((pageNum - 1) * (resultCount * 2) + previousMenus));

		Vector markupVector = new Vector();
		Vector scriptVector = new Vector();

		int maxMarkupLength = 0;
		int rowNum = NumberUtils.parseInteger(m_binder.getAllowMissing("rowNum"), 0);

		String mainType = "object";
		if (type.equals("content"))
		{
			mainType = "content";
			menuCounter += resultCount;
		}

		try
		{
			// save off previous resultsets and localdata
			Map<String, ResultSet> rsets = new HashMap<String, ResultSet>(m_binder.getResultSets());
			Properties oldProps = m_binder.getLocalData();
			Properties tmpProps = new Properties(oldProps);
			m_binder.setLocalData(tmpProps);

			PageMerger pm = m_service.getPageMerger();

			// common includes required for generating each type of navigation listing
			pm.evaluateResourceInclude("rma_determine_user_roles");
			String script = "<$menuCounter = " + menuCounter + "$>" +
			                "<$UseRowHighlighting=1$>";
			m_binder.putLocal("rmaObject", String.valueOf(m_binder.getLocal("rmaObject")));
			m_binder.putLocal("rmaAction", String.valueOf(m_binder.getLocal("rmaAction")));
			pm.evaluateScript(script);
			pm.evaluateResourceInclude("define_layout_image_files");
			pm.evaluateResourceInclude("rma_explore_images");
			pm.evaluateResourceInclude("rma_display_multi_table_navigation_common_vars");

			if (mainType.equals("content"))
			{
				pm.evaluateScript("<$tableCounter=0$>");
				pm.evaluateScript("<$popupImageCounter=0$>");
				
				pm.evaluateResourceInclude("load_document_profile");
				pm.evaluateResourceInclude("rma_content_listing_table_header");
				pm.evaluateResourceInclude("rma_custom_prepare_content_listing_table");
				pm.evaluateResourceInclude("rma_content_listing_row_def");
				pm.evaluateScript("<$numRows=" + drset.getNumRows() + "$>");
			}
			else
			{
				pm.evaluateResourceInclude("rma_object_listing_table_header");
				pm.evaluateResourceInclude("rma_custom_prepare_object_listing_table");
				pm.evaluateResourceInclude("rma_object_listing_row_def");
				pm.evaluateScript("<$numObj=" + drset.getNumRows() + "$>");
			}

			script = "<$ObjectType=\"" + type + "\"$>" +
					 "<$upperObjectType=\"" + type.toUpperCase() + "\"$>" +
					 "<$fromCollectionType =\"" + type + "\"$>";
			pm.evaluateScript(script);
			pm.evaluateResourceInclude("rma_listing_rename_children");

			// build each item of the listing individually
			drset.first();
			while (drset.isRowPresent())
			{
				pm.evaluateScript("<$rowCounter=" + rowNum + "$>");
				m_binder.mergeResultSetRowIntoLocalData(drset);

				if (mainType.equals("content"))
				{
					pm.evaluateResourceInclude("rma_content_cpd_field_set");
				}
				else
				{
					pm.evaluateResourceInclude("rma_object_listing_variable_setup");
				}
				
				pm.evaluateResourceInclude("rma_collection_reference");
				String listingMarkup = pm.evaluateResourceInclude("rma_" + mainType + "_list_item");
				String[] components = parseOutHtmlAndJavascript(listingMarkup);

				// Tracks the longest piece, whether markup or script. Index 0 goes to markup,
				// index 1 to script.
				if (components[0].length() > maxMarkupLength)
				{
					maxMarkupLength = components[0].length();
				}
				if (components[1].length() > maxMarkupLength)
				{
					maxMarkupLength = components[1].length();
				}

				markupVector.add(components[0]);
				scriptVector.add(components[1]);
				rowNum++;
				if (mainType.equals("content"))
				{
					pm.evaluateScript("<$popupImageCounter = popupImageCounter + 1$>");
				}
				drset.next();
			}

			// finalize the listing
			pm.evaluateResourceInclude("rma_listing_rename_list");
			// Menu numbers cleared after the listing span resultCount*2 from menuCounter.
			pm.evaluateScript("<$clearMenuCounter = menuCounter + (" + resultCount * 2 + ")$>");
			String preDisplayScript = pm.evaluateResourceInclude("rma_navigation_clear_popup_menu_script");

			// cleanup
			m_binder.clearResultSets();
			m_binder.setLocalData(oldProps);
			m_binder.putLocal("rowNum", ""+rowNum);
			m_binder.putLocal("preDisplayScript", preDisplayScript);
			for (String name : rsets.keySet())
			{
				m_binder.addResultSet(name, rsets.get(name));
			}

			finalizeNavigationListingMarkup(markupVector, scriptVector, maxMarkupLength, type, m_binder);
			// navMenuCounter and rowNum are stored so the next call continues the numbering.
			m_binder.putLocal("navMenuCounter", "" + (menuCounter + drset.getNumRows()));
		}
		catch (IOException e)
		{
			SystemUtils.traceDumpException("idocscript", null, e);
		}
	}
}
