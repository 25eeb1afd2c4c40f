package norrano;
import commonutils.util.CUCommonUtils;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.server.PageMerger;
import zendatra.server.ServiceHandler;
import zendatra.server.UserProfileUtils;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.shared.TopicInfo;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Service handler for Records Management folders and records.<br>
 * <br>
 * It also controls the navigation and display of folder/record information
 * under the PCM, RMA and PnE interfaces.
 */
public class NorraNoHandler extends ServiceHandler {
	/**
	 * The RmaCommonHandler instance used to handle certain tasks.
	 */
	protected RmaCommonHandler m_rmaCommonHandler = null;
	
	/**
	 * This method constructs the markup necessary for displaying portal
	 * navigation results and pagination.<br>
	 * <br>
	 * Counter values are read from LocalData (navMenuCounter and rowNum) and
	 * written back there afterwards. Each row is rendered through the
	 * "pcm_&lt;object|content&gt;_list_item" include resource.
	 * 
	 * @param drset
	 *            the DataResultSet containing the data
	 * @param props
	 *            the listing Type, PageNum and ResultCount
	 * @throws DataException
	 * @throws ServiceException
	 */
	private void constructPcmNavigationListingMarkup(DataResultSet drset, Properties props) throws DataException, ServiceException {
		String type = props.getProperty("Type");
		// Type, PageNum and ResultCount must all be present; a missing or non-numeric value throws
		// NumberFormatException.
		int pageNum = Integer.parseInt(props.getProperty("PageNum"));
		int resultCount = Integer.parseInt(props.getProperty("ResultCount"));
		
		// number of menus that precede the listing menus
		int previousMenus = 3;
		
		// plan for the static menu ...
		int menuCounter = NumberUtils.parseInteger(m_binder.getAllowMissing("navMenuCounter"), (((pageNum-1)*(resultCount*2))+previousMenus));
		Vector markupVector = new Vector();
		Vector scriptVector = new Vector();
		int maxMarkupLength = 0;
		int rowNum = NumberUtils.parseInteger(m_binder.getAllowMissing("rowNum"), 0);
		String mainType = "object";
		
		if (type.equals("content")) {
			mainType = "content";
			// Content menus are numbered after the object menus for the same page.
			menuCounter = menuCounter + resultCount;
		}

		// Get everything prepared for the main loop ...
		try {
			// save the current result sets and local data
			Map<String,ResultSet> rsets = new HashMap<String,ResultSet>(m_binder.getResultSets());
			Properties oldProps = m_binder.getLocalData();
			// Row data and script variables go into a Properties that falls back to the original
			// local data. Nothing set during rendering leaks into the caller's local data except
			// the values written back after the restore.
			Properties tmpProps = new Properties(oldProps);
			m_binder.setLocalData(tmpProps);

			PageMerger pm = m_service.getPageMerger();

			// set up script variables
			pm.evaluateResourceInclude("rma_determine_user_roles");

			// These are read after the role include and then put back after the script runs, so
			// later includes see these values. String.valueOf turns a missing value into "null".
			String rmaObject = String.valueOf(m_binder.getLocal("rmaObject"));
			String rmaAction = String.valueOf(m_binder.getLocal("rmaAction"));
			String script = "<$menuCounter = " + menuCounter + "$><$UseRowHighlighting=1$>";
			pm.evaluateScript(script);
			m_binder.putLocal("rmaObject", rmaObject);
			m_binder.putLocal("rmaAction", rmaAction);

			pm.evaluateResourceInclude("define_layout_image_files");
			pm.evaluateResourceInclude("rma_explore_images");
			pm.evaluateResourceInclude("pcm_display_multi_table_navigation_common_vars");
			if (mainType.equals("content")) {
				pm.evaluateScript("<$tableCounter=0$>");
				pm.evaluateScript("<$popupImageCounter=0$>");

				pm.evaluateResourceInclude("load_document_profile");
				pm.evaluateResourceInclude("rma_content_listing_table_header");
				pm.evaluateResourceInclude("rma_custom_prepare_content_listing_table");
				pm.evaluateResourceInclude("rma_content_listing_row_def");

				pm.evaluateScript("<$numRows="+drset.getNumRows()+"$>");
			} else {
				pm.evaluateResourceInclude("pcm_object_listing_table_header");
				pm.evaluateResourceInclude("pcm_custom_prepare_object_listing_table");
				pm.evaluateResourceInclude("pcm_object_listing_row_def");

				pm.evaluateScript("<$numObj="+drset.getNumRows()+"$>");
			}

			script = "<$ObjectType=\"" + type + "\"$>" + "<$upperObjectType=\"" + type.toUpperCase() + "\"$>" + "<$fromCollectionType =\"" + type + "\"$>";
			pm.evaluateScript(script);

			pm.evaluateResourceInclude("pcm_listing_rename_children");

			// loop through the result set
			for (drset.first(); drset.isRowPresent(); drset.next()) {
				pm.evaluateScript("<$rowCounter="+rowNum+"$>");

				m_binder.mergeResultSetRowIntoLocalData(drset);
				if (mainType.equals("content")) {
					pm.evaluateResourceInclude("rma_content_cpd_field_set");
				} else {
		    		pm.evaluateResourceInclude("pcm_object_listing_variable_setup");
		    	}
				pm.evaluateResourceInclude("pcm_collection_reference");
				
				String listingMarkup = pm.evaluateResourceInclude("pcm_" + mainType + "_list_item");
		
				// HTML and script are measured separately. maxMarkupLength ends as the longest
				// single piece across all rows.
				String[] components = parseOutHtmlAndJavascript(listingMarkup);
				if (components[0].length() > maxMarkupLength) {
					maxMarkupLength = components[0].length();
				}
				if (components[1].length() > maxMarkupLength) {
					maxMarkupLength = components[1].length();
				}
				markupVector.add(components[0]);
				scriptVector.add(components[1]);
		
				rowNum += 1;
				if (mainType.equals("content")) {
					pm.evaluateScript("<$popupImageCounter = popupImageCounter + 1$>");
				}
			}
			pm.evaluateResourceInclude("pcm_listing_rename_list");

            pm.evaluateScript("<$clearMenuCounter = menuCounter + (" + (resultCount*2) + ")$>");
            String preDisplayScript = pm.evaluateResourceInclude("rma_navigation_clear_popup_menu_script");

            // clear result sets as they are not needed any more
			m_binder.clearResultSets();
			// The original local data must be restored before the following putLocal calls, or
			// rowNum and preDisplayScript would land in the discarded temporary properties.
			m_binder.setLocalData(oldProps);

			// restore the saved result sets to the binder
			m_binder.putLocal("rowNum", "" + rowNum);
			m_binder.putLocal("preDisplayScript", preDisplayScript);
            for (String name : rsets.keySet()) {
            	m_binder.addResultSet(name, rsets.get(name));
            }

			// Called after the restore, so the listing result sets stay in the binder.
			finalizeNavigationListingMarkup(markupVector, scriptVector, maxMarkupLength, type, m_binder);

			// This counter seeds the next call in the same request. When a page shows objects and
			// content, content menus continue from here.
			m_binder.putLocal("navMenuCounter", "" + (menuCounter + drset.getNumRows()));
		} catch (IOException e) {
			SystemUtils.traceDumpException("idocscript", null ,e);
		}
	}

	/**
	 * Finalizes the navigation listing DataResultSets for the binder.
	 * 
	 * @param markupV	the markup to finalize
	 * @param scriptV	the script to finalize
	 * @param maxMarkupLength	the greatest length of any markup or script
	 * @param type	the navigation/listing type
	 * @param binder	the DataBinder that will have the results added to it
	 */
	public static void finalizeNavigationListingMarkup(Vector markupV, Vector scriptV, int maxMarkupLength, String type, DataBinder binder) {
		int maxLength = 4096;
		int numResults = markupV.size();

		// Every result gets the same number of rows, sized by the longest markup or script of any
		// result. For example, a maxMarkupLength of 5000 gives ceil(5000 / 4096) = 2 rows per
		// result. A maxMarkupLength of 0 gives no rows at all.
		int numRows = (int) Math.ceil(((double) maxMarkupLength) / maxLength);
		String markup;
		String script;
		String tempMarkup;
		String tempScript;
		DataResultSet listingHTML;
		DataResultSet listingScript;
		Vector v;

		// generate the DRS blocks
		for (int i = 0; i < numResults; i++) {
			markup = (String) markupV.elementAt(i);
			script = (String) scriptV.elementAt(i);
			
			listingHTML = new DataResultSet(new String[]{"row"});
			listingScript = new DataResultSet(new String[]{"row"});

			int start = 0;
			// Chunks are cut with substring(start, end) where end is maxLength - 1, so each full
			// chunk holds 4095 characters. The remainder keeps everything from index end onward.
			int end = maxLength - 1;
			boolean isScriptDone = false;
			boolean isMarkupDone = false;
			
			for (int j = 0; j < numRows; j++) {
				// Rows after a string runs out are padded with these placeholders, so the HTML and
				// script sets of one result always have equal row counts.
				tempMarkup = "<!--EMPTY-->";
				tempScript = "var placeHolder = 0;";
				
				if (!isMarkupDone) {
					if (markup.length() > maxLength) {
						tempMarkup = markup.substring(start, end);
						markup = markup.substring(end);
					} else {
						isMarkupDone = true;
						// An empty string keeps the placeholder rather than adding an empty row.
						if (markup.length() != 0) {
							tempMarkup = markup;
						}
					}
				}
				
				if (!isScriptDone) {
					if (script.length() > maxLength) {
						tempScript = script.substring(start, end);
						script = script.substring(end);
					} else {
						isScriptDone = true;
						if (script.length() != 0) {
							tempScript = script;
						}
					}
				}
				
				v = new Vector();
				v.add(tempMarkup);
				listingHTML.addRow(v);

				v = new Vector();
				v.add(tempScript);
				listingScript.addRow(v);
			}
			// Result sets are named by type and result index, for example "objectListingHTML_0".
			// NumListingResults_<type> tells readers how many indexes exist.
			binder.addResultSet(type + "ListingHTML_" + i, listingHTML);
			binder.addResultSet(type + "ListingScript_" + i, listingScript);
		}

		binder.putLocal("NumListingResults_" + type, "" + numResults);
	}

	/**
	 * This method parses out the html and javascript.
	 * @param source the source string containing the html and javascript
	 * @return a String array: index 0 contains the html, index 1 contains the script
	 */
	public static String[] parseOutHtmlAndJavascript(String source) {
		String[] ret = new String[2];
		String html = "";
		String js = "";
		int start = 0;

		while (true) {
			// Text outside complete script blocks goes to the HTML part, and text inside them goes
			// to the script part. Attributes inside the opening tag are dropped.
			int begin1 = source.indexOf("<script", start);
			if (begin1 == -1)
				break;
			int begin2 = source.indexOf(">", begin1);
			if (begin2 == -1)
				break;
			int end = source.indexOf("</script>", begin2);
			if (end == -1)
				break;
			html = html + source.substring(start, begin1);
			js = js + source.substring(begin2 + 1, end);

			start = end + "</script>".length();
		}

		// Text after the last complete block is appended. A source with no script blocks thus goes
		// mostly to html, and an empty source yields two empty strings.
		if (start < source.length() - 1) {
			html = html + source.substring(start);
		}
		ret[0] = html;
		ret[1] = js;
		return ret;
	}

    /**
     * <p>This method handles the submitting of the multiple actions form.  It looks for
     * any content or objects (or both) that are selected and then triggers
     * the appropriate folder/record trigger.</p>
     * 
     * @throws DataException
     * @throws ServiceException
     */
    public void rmaMultipleActionFormSubmit()
    throws DataException, ServiceException {
        // determine whether content and/or objects are selected
        boolean isContentSelected = StringUtils.convertToBool(m_binder.getAllowMissing("isContentSelected"), false); 
        boolean isObjectsSelected = StringUtils.convertToBool(m_binder.getAllowMissing("isObjectsSelected"), false);
        
        // the first action parameter tells whether this is an undo
        boolean isUndo = false;
        // Any first parameter other than "undo" means a mark action.
        if( (m_currentAction.getNumParams() > 0) && (m_currentAction.getParamAt(0).equals("undo")) ) {
            isUndo = true;
        }
        
        String dateField = m_binder.getLocal("dateFieldCommon");

        // if folders/objects are selected, process them
        if(isObjectsSelected) {
            m_binder.putLocal("dateField", "d" + dateField);
            if(isUndo) {
                rmaUndoFolderTriggerMultiple();
            } else {
                rmaMarkFolderTriggerMultiple();
            }
        }

        // if contents are selected, process them
        if(isContentSelected) {
            // When content is selected, triggerService and triggerQuery must be present in local
            // data. Their folder names are rewritten to record names before the record triggers
            // run.
            String triggerService = m_binder.getLocal("triggerService");
            String triggerQuery = m_binder.getLocal("triggerQuery");
            triggerService = triggerService.replace("_FOLDER_", "_RECORD_");
            triggerQuery = triggerQuery.replace("Qfolder", "Qrecord");
            m_binder.putLocal("triggerService", triggerService);
            m_binder.putLocal("triggerQuery", triggerQuery);
            // The date field name gets the prefix "d" for folders and "x" for records.
            m_binder.putLocal("dateField", "x" + dateField);

            if(isUndo) {
                rmaUndoRecordTriggerMultiple();
            } else {
                rmaMarkRecordTriggerMultiple();
            }
        }
    }    
	
	/**
	 * This method paginates the passed resultset and then stores a reference to
	 * it in the local data
	 * 
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void rmaGetPendingContentAndPaginate() throws DataException, ServiceException {

		boolean skipPaginate = StringUtils.convertToBool(m_binder.getLocal("skipPaginate"), false);
		if (skipPaginate) {
			return;
		}
		
		boolean addToCachedFirst = m_service.isConditionVarTrue("rmaAddToCachedAndPaginate");

		// get the result set
		String[] nameParts1 = null;
		if (m_currentAction.getNumParams() == 1) {
			// The single parameter has the form "<resultSet>.<type>". The type part is only read
			// when IsJson is 1. With any other number of parameters, this method does nothing.
			nameParts1 = m_currentAction.getParamAt(0).split("\\.");
		}

		if (nameParts1 != null) {
			// check if push rs into CachedObjects
			if (addToCachedFirst) {
				m_service.setCachedObject(nameParts1[0], m_binder.getResultSet(nameParts1[0]));
			}

			int pageNumber; 
			String contentPageNumber = m_binder.getAllowMissing("contentPageNumber");
			// contentPageNumber takes precedence over pageNumber, and both default to 1.
			if(contentPageNumber == null || contentPageNumber.length() == 0) {
			    pageNumber = NumberUtils.parseInteger(m_binder.getAllowMissing("pageNumber"), 1);
			} else {
			    pageNumber = NumberUtils.parseInteger(contentPageNumber, 1);
			}

			TopicInfo topicInfo = UserProfileUtils.getTopicInfo(m_service,"pne_portal");
			// Page size comes from the user's pne_portal topic and defaults to 20.
			int resultCount = NumberUtils.parseInteger(topicInfo.m_data.getAllowMissing("lastResultCount"), 20);
			String rawCount = m_binder.getAllowMissing("rawContentCount");
			if (rawCount == null) {
				rawCount = "0,";
			}

			Vector resultSets = new Vector();
			resultSets.add(nameParts1[0]);
			// These cached objects must be set before the filter runs. The filter is expected to
			// leave RawCount and HasMoreRows in the cache, because toString is called on both.
			m_service.setCachedObject("ResultSets", resultSets);

			// set pagenumber, result count and raw count to be accessed by paginate
			m_service.setCachedObject("PageNumber", pageNumber);
			m_service.setCachedObject("ResultCount", resultCount);
			m_service.setCachedObject("RawCount", rawCount);
			
			boolean getNativeUrl = m_service.isConditionVarTrue("getObjectItemNativeUrl");
			
			if (PluginFilters.filter("rmaObjectChildrenPaginate", m_workspace, m_binder, m_service) == 1) {
				DataResultSet searchResults = (DataResultSet) m_service.getCachedObject(nameParts1[0]);
				// When the filter leaves no cached result set, an empty one is used so the binder
				// always receives a set.
				if (searchResults == null) {
					searchResults = new DataResultSet();
				}
				if ((!getNativeUrl) && searchResults != null) {
					rmaGetObjectItemContentsUrl(searchResults);
				}

				// get local vars associated with paginate and add searchResults
				String rawContentCount = m_service.getCachedObject("RawCount").toString();
				String hasMoreRows = m_service.getCachedObject("HasMoreRows").toString();
				m_binder.putLocal("rawContentCount", rawContentCount);
				m_binder.putLocal("contentPageNumber", ""+pageNumber);
				m_binder.putLocal("hasMoreContentRows", hasMoreRows);

				m_binder.addResultSet(nameParts1[0], searchResults);

				String isJson = m_binder.getAllowMissing("IsJson");
				if(isJson != null && isJson.equals("1")) {
					Properties props = new Properties();
					props.setProperty("Type", nameParts1[1]);
					props.setProperty("PageNum", "" + pageNumber);
					props.setProperty("ResultCount", "" + resultCount);
					constructNavigationListingMarkup(searchResults, props);
				}
			} else {
				// When the filter does not return 1, an empty page with zero counts is published.
				m_binder.putLocal("rawContentCount", "0");
				m_binder.putLocal("contentPageNumber", ""+pageNumber);
				m_binder.putLocal("hasMoreContentRows", "false");
				m_binder.addResultSet(nameParts1[0], new DataResultSet());
			}
		}
	}

	/**
	 * Copies each cached result set named in the action parameters to a *_NAV
	 * result set to hold navigation children.
	 * 
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void rmaCopyChildrenResultSetForNav() throws DataException, ServiceException {
		String strResultSetName = null;
		ResultSet origRS = null;

		for (int i=0; i<m_currentAction.getNumParams(); i++) {
			strResultSetName = m_currentAction.getParamAt(i);
			// Each parameter names a cached result set. It is copied so that the cached original
			// is left untouched.
			origRS = (ResultSet)m_service.getCachedObject(strResultSetName);
			DataResultSet newNavRS = new DataResultSet();
			newNavRS.copy(origRS);
			if (strResultSetName.equals("CATEGORY_CHILDREN"))
			{
				// For category children, rows whose dCategoryID is "System" are removed from the
				// navigation copy.
				newNavRS = CUCommonUtils.removeNavigationObjectFromResultSet(newNavRS, "dCategoryID", "System");
			}

			m_binder.addResultSet(strResultSetName + "_NAV", newNavRS);
		}
	}
	
	/**
	 * This method paginates the passed resultsets and then stores references to
	 * them in the local data
	 * 
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void rmaGetObjectChildrenAndPaginate() throws DataException, ServiceException {

		boolean skipPaginate = StringUtils.convertToBool(m_binder.getLocal("skipPaginate"), false);
		if (skipPaginate) {
			return;
		}
		
		boolean addToCachedFirst = m_service.isConditionVarTrue("rmaAddToCachedAndPaginate");

		// get all the result sets
		String[] nameParts1 = null;
		String[] nameParts2 = null;
		String[] nameParts3 = null;
		// This flag is read from the RmaLimitTreeNodeLength environment value.
		boolean isTreeNavEnabled = SharedObjects.getEnvValueAsBoolean("RmaLimitTreeNodeLength", false); 
		boolean isPopup;
		isPopup = StringUtils.convertToBool(m_binder.getAllowMissing("popUpBrowseRma"), false);
	    if(!isPopup) {
	      // Any non-empty isRmaPopup also counts as a popup.
	      if ( m_binder.getAllowMissing("isRmaPopup") != null && m_binder.getAllowMissing("isRmaPopup").length() > 0) {
	        isPopup = true;
	      }
	    }

		// One to three parameters are accepted, each of the form "<resultSet>.<type>". With more
		// parameters, nothing is processed. The branches are mutually exclusive, since the
		// parameter count matches only one of them.
		if (m_currentAction.getNumParams() == 1) {
			nameParts1 = m_currentAction.getParamAt(0).split("\\.");
		} if (m_currentAction.getNumParams() == 2) {
			nameParts1 = m_currentAction.getParamAt(0).split("\\.");
			nameParts2 = m_currentAction.getParamAt(1).split("\\.");
		} else if (m_currentAction.getNumParams() == 3) {
			nameParts1 = m_currentAction.getParamAt(0).split("\\.");
			nameParts2 = m_currentAction.getParamAt(1).split("\\.");
			nameParts3 = m_currentAction.getParamAt(2).split("\\.");
		}

		if (nameParts1 != null) {
			// check if push rs into CachedObjects
			if (addToCachedFirst) {
				m_service.setCachedObject(nameParts1[0], m_binder.getResultSet(nameParts1[0]));
			}

			int pageNumber; 
			String objectPageNumber = m_binder.getAllowMissing("objectPageNumber");
			if(objectPageNumber == null || objectPageNumber.length() == 0) {
			    pageNumber = NumberUtils.parseInteger(m_binder.getAllowMissing("pageNumber"), 1);
			} else {
			    pageNumber = NumberUtils.parseInteger(objectPageNumber, 1);
			}

			TopicInfo topicInfo = UserProfileUtils.getTopicInfo(m_service,"pne_portal");
			int resultCount = NumberUtils.parseInteger(topicInfo.m_data.getAllowMissing("lastResultCount"), 20);
			String rawCount = m_binder.getAllowMissing("rawObjectCount");
			if (rawCount == null) {
				rawCount = "0,";
			}
			Vector resultSets = new Vector();
			resultSets.add(nameParts1[0]);
			if (nameParts2 != null) {
				resultSets.add(nameParts2[0]);
			}
			if (nameParts3 != null) {
				resultSets.add(nameParts3[0]);
			}
			m_service.setCachedObject("ResultSets", resultSets);

			// set pagenumber, result count and raw count to be accessed by paginate
			m_service.setCachedObject("PageNumber", pageNumber);
			m_service.setCachedObject("ResultCount", resultCount);
			m_service.setCachedObject("RawCount", rawCount);

			// In a popup without the tree limit, the pagination filter is skipped, and the cached
			// result sets are placed in the binder as they are.
			if (isPopup && !isTreeNavEnabled) {
				DataResultSet drset1 = new DataResultSet();
				DataResultSet drset2 = new DataResultSet();
				DataResultSet drset3 = new DataResultSet();
								
				drset1 = (DataResultSet)m_service.getCachedObject(nameParts1[0]);
				m_binder.addResultSet(nameParts1[0], drset1);
				
				if (nameParts2 != null) {
	            	if (addToCachedFirst) {
	            		m_service.setCachedObject(nameParts2[0], m_binder.getResultSet(nameParts2[0]));
	            	}
					drset2 = (DataResultSet)m_service.getCachedObject(nameParts2[0]);
					m_binder.addResultSet(nameParts2[0], drset2);
				}
				if (nameParts3 != null) {
	            	if (addToCachedFirst) {
	            		m_service.setCachedObject(nameParts3[0], m_binder.getResultSet(nameParts3[0]));

					}
	            	drset3 = (DataResultSet)m_service.getCachedObject(nameParts3[0]);
					m_binder.addResultSet(nameParts3[0], drset3);

				}
			} else if (PluginFilters.filter("rmaObjectChildrenPaginate", m_workspace, m_binder, m_service) == 1) {
				DataResultSet drset1 = new DataResultSet();
				DataResultSet drset2 = new DataResultSet();
				DataResultSet drset3 = new DataResultSet();
				
				// get local vars associated with paginate and add searchResults
				String rawObjectCount = m_service.getCachedObject("RawCount").toString();
				String hasMoreRows = m_service.getCachedObject("HasMoreRows").toString();
				m_binder.putLocal("rawObjectCount", rawObjectCount);
				m_binder.putLocal("objectPageNumber", ""+pageNumber);
				m_binder.putLocal("hasMoreObjectRows", hasMoreRows);
				// Unlike the content variant, the page size is also published to local data here.
				m_binder.putLocal("resultCount", ""+resultCount);

				
				drset1 = (DataResultSet)m_service.getCachedObject(nameParts1[0]);
				if (drset1 == null) {
					drset1 = new DataResultSet();
				}
				m_binder.addResultSet(nameParts1[0], drset1);
				
				if (nameParts2 != null) {
					drset2 = (DataResultSet)m_service.getCachedObject(nameParts2[0]);
					if (drset2 == null) {
						drset2 = new DataResultSet();
					}
					m_binder.addResultSet(nameParts2[0], drset2);
				}

				if (nameParts3 != null) {
	            	drset3 = (DataResultSet)m_service.getCachedObject(nameParts3[0]);
					if (drset3 == null) {
						drset3 = new DataResultSet();
					}
					m_binder.addResultSet(nameParts3[0], drset3);
				}

				String isJson = m_binder.getAllowMissing("IsJson");
				if(isJson != null && isJson.equals("1")) {
					Properties props = new Properties();
					props.setProperty("PageNum", "" + pageNumber);
					props.setProperty("ResultCount", "" + resultCount);

					// Markup is built in parameter order. Each call advances navMenuCounter, so
					// the listings get consecutive menu numbers.
					if((nameParts2 != null) & (nameParts3 != null)) {
						// all 3 results sets processed
						props.setProperty("Type", nameParts1[1]);
						constructNavigationListingMarkup(drset1, props);
						props.setProperty("Type", nameParts2[1]);
						constructNavigationListingMarkup(drset2, props);
						props.setProperty("Type", nameParts3[1]);
						constructNavigationListingMarkup(drset3, props);
					} else if(nameParts2 != null) {
						// only 2 result sets to be processed
						props.setProperty("Type", nameParts1[1]);
						constructNavigationListingMarkup(drset1, props);
						props.setProperty("Type", nameParts2[1]);
						constructNavigationListingMarkup(drset2, props);					
					} else {
						// only 1 result set to be processed
						props.setProperty("Type", nameParts1[1]);
						constructNavigationListingMarkup(drset1, props);	
					}
				}
			} else {
				m_binder.putLocal("rawObjectCount", "0");
				m_binder.putLocal("objectPageNumber", ""+pageNumber);
				m_binder.putLocal("hasMoreObjectRows", "false");
				m_binder.addResultSet(nameParts1[0], new DataResultSet());
			}
		}
	}
	
	/**
	 * This methods processes pagination
	 * that is done only on the contents (not including children).
	 * In doing so, it will replace the passed resultset with one containing just the
	 * page's worth of information 
	 * 
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void rmaDetermineNavigationResults() 
		throws ServiceException, DataException
	{
		boolean isOnlyResult = true;
		DataBinder binder = m_binder;
		// The first parameter names a result set already in the binder. That set is replaced by a
		// new set for the current page.
		String resultSetForNav = m_currentAction.getParamAt(0);
		DataResultSet cookedResults = new DataResultSet();
		DataResultSet fullResults = (DataResultSet) m_binder.getResultSet(resultSetForNav);
		int rowCountLocal = 0;
        TopicInfo topicInfo = UserProfileUtils.getTopicInfo(m_service,"pne_portal");
        rowCountLocal = NumberUtils.parseInteger(topicInfo.m_data.getAllowMissing("lastResultCount"), 20);
		// The page size from the pne_portal topic, default 20, is put into local data before
		// setMultiPageValues is called.
		m_binder.putLocal("ResultCount", rowCountLocal + "");
		m_rmaCommonHandler.setMultiPageValues(cookedResults, fullResults, fullResults.getNumRows(), false, null);
		m_binder.addResultSet(resultSetForNav, cookedResults);
	}

    /**
     * This method simply calls NorraNoFilters.isContentItemFrozen.
     * It is simply a wrapper for that method.
     *
     * @return whether the content item is frozen
     * @throws ServiceException
     * @throws DataException
     */
    public boolean isContentItemFrozen()
    throws ServiceException, DataException {
        // A new filters instance is created on every call.
        NorraNoFilters rmFilter = new NorraNoFilters();
        return rmFilter.isContentItemFrozen(m_binder, m_service, m_workspace);
    }
}
