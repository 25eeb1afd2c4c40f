package relatedcontent;

import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.shared.ResultSetTreeSort;
import zendatra.shared.SharedObjects;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class RelatedContentUtils
{

	/**
	 * Returns every link type with three added flags for this document: dIsParentClass, dIsLinked
	 * and dIsParentLinked. A flag is "1" when set and empty otherwise. docInfoSet is read from the
	 * database when null.
	 */
	public static DataResultSet getDocRelatedTypeInfo(Workspace ws, String source, String docID,
			DataResultSet docInfoSet)
					throws DataException, ServiceException
	{
		source = RelatedExternalUtils.normalizeSource(source);
		String docName = null;
		if (docInfoSet == null)
		{
			docInfoSet = RelatedDocUtils.getDocInfo(ws, source, docID, null);
		}

		docName = ResultSetUtils.getValue(docInfoSet, "dDocName");

		// Get all the types
		DataResultSet typeSet = RelatedTypeUtils.getTypes(ws);
		DataResultSet drset = new DataResultSet();
		drset.copy(typeSet);
		String[] extraFields =
		{
			"dIsParentClass", "dIsLinked", "dIsParentLinked"
		};
		DataResultSet tempSet = new DataResultSet(extraFields);
		drset.mergeFields(tempSet);

		// Mark which types the docName and docID are linked
		DataBinder binder = new DataBinder();

		binder.putLocal("dSource", source);
		binder.putLocal("dID", docID);
		ResultSet rset = ws.createResultSet("QrelatedContentTypeIDByDocID", binder);
		DataResultSet docIDTypeSet = new DataResultSet();
		docIDTypeSet.copy(rset);

		DataResultSet docNameTypeSet = null;
		// Only Content Server items have a dDocName shared across revisions. For other sources the
		// dID set serves both maps.
		if (source.equals("CS"))
		{
			binder.putLocal("dDocName", docName);
			rset = ws.createResultSet("QrelatedContentTypeIDByDocName", binder);
			docNameTypeSet = new DataResultSet();
			docNameTypeSet.copy(rset);
		}
		else
		{
			docNameTypeSet = docIDTypeSet;
		}

		Properties docIDTypeMap = RelatedCommonUtils.createMapFromSet(docIDTypeSet);
		Properties docNameTypeMap = RelatedCommonUtils.createMapFromSet(docNameTypeSet);

		FieldInfo[] fi = ResultSetUtils.createInfoList(drset, extraFields, true);
		drset.first();
		while (drset.isRowPresent())
		{
			String typeID = ResultSetUtils.getValue(drset, "dLinkTypeID");
			String classID = ResultSetUtils.getValue(drset, "dLinkClassID");
			// fi follows the order of extraFields, so fi[0] is dIsParentClass, fi[1] is dIsLinked
			// and fi[2] is dIsParentLinked.
			boolean isParentClass = RelatedTypeUtils.isParentClass(classID);
			boolean isLinkByName =
					RelatedCommonUtils.getBoolValue(drset, "dIsLinkByName", false);

			if (isParentClass)
			{
				drset.setCurrentValue(fi[0].m_index, "1");
			}

			// Map keys take the form typeID:flag, with ':1' for the parent side and ':0' for the
			// other side. By-name types look in the dDocName map and by-ID types in the dID map.
			Properties typeMap = (isLinkByName) ? docNameTypeMap : docIDTypeMap;
			String key = null;
			String parentKey = null;
			if (isParentClass)
			{
				key = typeID + ":1";
				parentKey = typeID + ":0";
			}
			else
			{
				key = typeID + ":0";
				// ZZZ does not take the typeID:flag form, so for non-parent classes
				// dIsParentLinked stays unset unless the map holds that exact key.
				parentKey = "ZZZ";
			}

			if (typeMap.getProperty(key) != null)
			{
				drset.setCurrentValue(fi[1].m_index, "1");
			}
			if (typeMap.getProperty(parentKey) != null)
			{
				drset.setCurrentValue(fi[2].m_index, "1");
			}
			drset.next();
		}

		return drset;
	}

	/**
	 * Get related content by given type
	 *
	 * @param ws
	 * @param typeInfoSet
	 * @param docInfoSet
	 * @param isGetParents true if want to get parent(s) of document with given type
	 * @return
	 * @throws DataException
	 * @throws ServiceException
	 */
	public static DataResultSet getRelatedContent(Workspace ws, DataResultSet typeInfoSet,
																				 DataResultSet docInfoSet, boolean isGetParents)
																					 throws DataException, ServiceException
	{
		// get fields, necessary if ResultSet rows are not filtered
		String typeID = ResultSetUtils.getValue(typeInfoSet, "dLinkTypeID");
		String typeName = ResultSetUtils.getValue(typeInfoSet, "dLinkTypeName");
		String classID = ResultSetUtils.getValue(typeInfoSet, "dLinkClassID");
		boolean isParentClass = RelatedTypeUtils.isParentClass(classID);
		boolean isChainedList = RelatedTypeUtils.isChainedListClass(classID);
		boolean isLinkByName =
				RelatedCommonUtils.getBoolValue(typeInfoSet, "dIsLinkByName", false);

		String source = ResultSetUtils.getValue(docInfoSet, "dSource");
		String docID = ResultSetUtils.getValue(docInfoSet, "dID");
		String docName = ResultSetUtils.getValue(docInfoSet, "dDocName");

		source = RelatedExternalUtils.normalizeSource(source);

		// Parents exist only for parent classes, so asking for parents of any other class is an
		// error.
		if (isGetParents && !isParentClass)
		{
			String errorMsg
					= LocaleResources.getString("csRelatedContentTypeNotParentClass", null, typeName);
			throw new ServiceException(errorMsg);
		}

		// Get all related sources
		DataResultSet sourceSet = null;
		Properties linkKeyMap = null;

		// Parents are looked up by dDocName directly. Children and peers go through the document's
		// link keys of this type.
		if (isGetParents)
		{
			sourceSet = getRelatedParentSources(ws, typeID, source, docName);
		}
		else
		{
			linkKeyMap = getLinkKeys(ws, typeID, source, docID, docName,
					isLinkByName, isParentClass, true);
			sourceSet = getRelatedSources(ws, linkKeyMap);
		}

		// For each source, get its related items
		int numSources = sourceSet.getNumRows();
		DataResultSet[] relatedSets = new DataResultSet[numSources];

		int index = 0;
		sourceSet.first();
		while (sourceSet.isRowPresent())
		{
			String relatedSource = ResultSetUtils.getValue(sourceSet, "dSource");
			if (isGetParents)
			{
				relatedSets[index]
						= getRelatedParentsBySource(ws, typeID, source, docID, docName, isLinkByName,
								relatedSource);
			}
			else
			{
				relatedSets[index]
						= getRelatedContentBySource(ws, linkKeyMap, isLinkByName, relatedSource);
			}
			++index;
			sourceSet.next();
		}
		// Merge related resultsets
		DataResultSet relatedSet = RelatedCommonUtils.mergeResultSets(relatedSets);

		if (relatedSet == null)
		{
			return null;
		}

		relatedSet = filterRelatedContent(relatedSet, source, docID, docName, isLinkByName,
				isChainedList);

		// Order results
		if (!isGetParents)
		{
			int orderIDIndex = ResultSetUtils.getIndexMustExist(relatedSet, "dOrderID");
			ResultSetTreeSort treeSort = new ResultSetTreeSort(relatedSet, orderIDIndex, true);
			treeSort.m_fieldSortType = 3;
			treeSort.m_isAscending = !isChainedList;
			treeSort.sort();
		}

		return relatedSet;
	}

	/**
	 * Relates the document to the related content given and inserts
	 * the appropriate rows into the database.
	 *
	 * @param ws workspace to run queries with
	 * @param typeInfoSet result set containing information about type of
	 *        link to check in
	 * @param docInfoSet result set containing information about the document
	 * @param addDocInfoSet result set containing information about documents to be linked
	 * @param userName name of user
	 * @param isDestParent true if child of document with typeID
	 * @throws DataException
	 */
	public static void addRelatedContent(Workspace ws, DataResultSet typeInfoSet,
																				 DataResultSet docInfoSet, DataResultSet addDocInfoSet,
																				 String userName, boolean isDestParent)
																					 throws DataException, ServiceException
	{

		// get fields, necessary if ResultSet rows are not filtered
		String typeID = ResultSetUtils.getValue(typeInfoSet, "dLinkTypeID");
		String classID = ResultSetUtils.getValue(typeInfoSet, "dLinkClassID");
		boolean isChainedList = RelatedTypeUtils.isChainedListClass(classID);
		boolean isPeerToPeer = RelatedTypeUtils.isPeerToPeerClass(classID);
		boolean isParentClass = RelatedTypeUtils.isParentClass(classID);
		boolean isSystem = RelatedCommonUtils.getBoolValue(typeInfoSet, "dIsSystemLink", false);
		boolean isLinkByName =
				RelatedCommonUtils.getBoolValue(typeInfoSet, "dIsLinkByName", false);

		String source = ResultSetUtils.getValue(docInfoSet, "dSource");
		String docID = ResultSetUtils.getValue(docInfoSet, "dID");
		String docName = ResultSetUtils.getValue(docInfoSet, "dDocName");
		String revisionID = ResultSetUtils.getValue(docInfoSet, "dRevisionID");
		// A blank revision is stored as "1", here and for every added item.
		if (revisionID == null || revisionID.length() == 0)
		{
			revisionID = "1";
		}

		int orderID;
		int numAddItems = addDocInfoSet.getNumRows();
		if (numAddItems == 0)
		{
			return;
		}

		// check to not supersede multiple items
		boolean isSupersedeType =
				RelatedTypeUtils.isSupersedeClass(classID, isSystem);
		// A supersede link may replace only one item. This is checked before any row is written,
		// so a rejected request changes nothing.
		if (isSupersedeType && numAddItems > 1)
		{
			String errorMsg
					= LocaleResources.getString("csRelatedContentCannotSupersedeMultiple", null);
			throw new ServiceException(errorMsg);
		}

		orderID = -1;
		String linkKey = "";
		if (!isDestParent)
		{
			linkKey =
					getLinkKey(ws, typeID, source, docID, docName, isLinkByName, isParentClass);
			// A new key gets this document as its first row with order 1, and added items start at
			// order 2. An existing key continues from its highest order plus one.
			if (linkKey == null)
			{
				// need to generate a new key and create the new link
				linkKey = generateKey(ws);

				addRelatedContentDatabaseRow(ws, linkKey, typeID, source, docID, docName, revisionID,
						1, isParentClass, source, docID, docName, isDestParent);
				orderID = 2;
			}
			else
			{
				orderID = getNextOrderID(ws, linkKey);
			}
		}

		String curSource = "", curDocID = "", curDocName = "", curRevisionID = "";
		addDocInfoSet.first();
		while (addDocInfoSet.isRowPresent())
		{
			try
			{
				curSource = ResultSetUtils.getValue(addDocInfoSet, "dSource");
				curDocID = ResultSetUtils.getValue(addDocInfoSet, "dID");
				curDocName = ResultSetUtils.getValue(addDocInfoSet, "dDocName");
				curRevisionID = ResultSetUtils.getValue(addDocInfoSet, "dRevisionID");
				if (curRevisionID == null || curRevisionID.length() == 0)
				{
					curRevisionID = "1";
				}

				// Rows that name the document itself (same source and dDocName) are skipped, so a
				// document is never linked to itself.
				if (!source.equals(curSource) ||
						!docName.equals(curDocName))
				{
					// If selection is destination, related content of this type is checked in with one or many parents
					// For each parent we need to make the relationship
					if (isDestParent)
					{
						linkKey =
								getLinkKey(ws, typeID, curSource, curDocID, curDocName,
										isLinkByName, isParentClass);
						if (linkKey == null)
						{
							// need to generate a new key and create the new link
							linkKey = generateKey(ws);

							addRelatedContentDatabaseRow(ws, linkKey, typeID, curSource, curDocID,
									curDocName, revisionID, 1, isParentClass, curSource, curDocID,
									curDocName, isDestParent);
							orderID = 2;

							addRelatedContentDatabaseRow(ws, linkKey, typeID, source, docID,
									docName, revisionID, orderID, isParentClass, curSource, curDocID,
									curDocName, isDestParent);
						}
						else
						{
							// see if the current parent is in the link key
							Properties curKeyMap =
									getLinkKeys(ws, typeID, source, docID, docName,
											isLinkByName, false, true);

							// A row is inserted only when this document is not yet in the parent's
							// key, so checking in the same parent twice adds nothing.
							if (curKeyMap.getProperty(linkKey) == null)
							{
								// need to increase the order id
								orderID = getNextOrderID(ws, linkKey);

								addRelatedContentDatabaseRow(ws, linkKey, typeID, source, docID,
										docName, revisionID, orderID, isParentClass, curSource,
										curDocID, curDocName, isDestParent);
							}

						}
						updateNumberLinked(ws, linkKey);
					}
					else
					{
						Properties curKeyMap =
								getLinkKeys(ws, typeID, curSource, curDocID, curDocName,
										isLinkByName, false, true);
						boolean isCurKeys = curKeyMap.size() > 0;
						boolean isAlreadyLinked = false;

						// check if item being added is already related with the same link type
						if (curKeyMap.getProperty(linkKey) != null)
						{
							isAlreadyLinked = true;
						}
						else
						{
							// For a chained list, an item may belong to only one key of this type,
							// so an item already linked elsewhere is rejected.
							if (isCurKeys && isChainedList)
							{
								String errorMsg
										= LocaleResources.getString("csRelatedContentItemAlreadyAlreadyExists", null, curDocName);
								throw new DataException(errorMsg);
							}
							else if (isCurKeys && isPeerToPeer)
							{
								// get an old link key and combine one link key into another
								// rows from both link keys just become one link key, but order id still unique
								Enumeration en = curKeyMap.keys();
								String oldLinkKey = (String) en.nextElement();
								orderID = combinePeerToPeerRelations(ws, linkKey, oldLinkKey, orderID);
								isAlreadyLinked = true;
							}
						}

						if (!isAlreadyLinked)
						{
							// In this case, the source and id are the parent's source and id
							addRelatedContentDatabaseRow(ws, linkKey, typeID, curSource, curDocID,
									curDocName, curRevisionID, orderID, isParentClass, source, docID,
									docName, isDestParent);
						}
					}
				}
			}
			catch (Exception e)
			{
				throw e;
			}
			catch (AssertionError ae)
			{
				throw ae;
			}
			addDocInfoSet.next();
		}

		// In the case that type is supersede, and they replace a single document, dSupersededDate
		// should be added
		if (isSupersedeType)
		{
			RelatedSupersedeUtils.addSupersedeDates(ws, linkKey, userName);
		}

		// Update numberLinked field in database
		updateNumberLinked(ws, linkKey);
	}

	/**
	 * Remove the related content related to the current document of
	 * given type
	 *
	 * @param ws workspace to run queries with
	 * @param typeInfoSet result set containing information about type of
	 *        link to remove
	 * @param docInfoSet result set containing information about the document
	 * @param deleteDocInfoSet result set containing information about the document to be unlinked
	 * @param userName name of user who is making change
	 * @throws DataException
	 */
	public static void deleteRelatedContent(Workspace ws, DataResultSet typeInfoSet,
																					 DataResultSet docInfoSet, DataResultSet deleteDocInfoSet,
																					 String userName)
																						 throws DataException, ServiceException
	{
		// get fields, necessary if ResultSet rows are not filtered
		String typeID = ResultSetUtils.getValue(typeInfoSet, "dLinkTypeID");
		boolean isLinkByName =
				RelatedCommonUtils.getBoolValue(typeInfoSet, "dIsLinkByName", false);
		String classID = ResultSetUtils.getValue(typeInfoSet, "dLinkClassID");
		boolean isParentClass = RelatedTypeUtils.isParentClass(classID);
		boolean isSystem = RelatedCommonUtils.getBoolValue(typeInfoSet, "dIsSystemLink", false);

		String source = ResultSetUtils.getValue(docInfoSet, "dSource");
		String docName = ResultSetUtils.getValue(docInfoSet, "dDocName");
		String docID = ResultSetUtils.getValue(docInfoSet, "dID");

		if (deleteDocInfoSet.getNumRows() == 0)
		{
			return;
		}

		String deleteSource = ResultSetUtils.getValue(deleteDocInfoSet, "dSource");
		String deleteDocName = ResultSetUtils.getValue(deleteDocInfoSet, "dDocName");
		String deleteDocID = ResultSetUtils.getValue(deleteDocInfoSet, "dID");
		String deleteDocRevisionID = ResultSetUtils.getValue(deleteDocInfoSet, "dRevisionID");
		if (deleteDocRevisionID == null || deleteDocRevisionID.length() == 0)
		{
			deleteDocRevisionID = "1";
		}

		// check if the item being unlinked is frozen
		if (RelatedRMUtils.isContentItemFrozen(ws, deleteSource, deleteDocID))
		{
			String errorMsg = LocaleResources.getString("csRelatedContentCannotUnlinkFrozenContent",
					null, deleteDocName);
			throw new ServiceException(errorMsg);
		}

		// Get the related key
		String linkKey =
				getLinkKey(ws, typeID, source, docID, docName, isLinkByName, isParentClass);
		if (linkKey == null)
		{
			return;
		}

		DataBinder binder = new DataBinder();
		binder.putLocal("dLinkKey", linkKey);
		binder.putLocal("dSource", deleteSource);
		binder.putLocal("dID", deleteDocID);
		binder.putLocal("dDocName", deleteDocName);

		ResultSet rset = null;

		if (isLinkByName)
		{
			rset = ws.createResultSet("QrelatedContentByKeyAndName", binder);
		}
		else
		{
			rset = ws.createResultSet("QrelatedContentByKeyAndID", binder);
		}

		if (!rset.isRowPresent())
		{
			return;
		}

		DataResultSet drset = new DataResultSet();
		drset.copy(rset);

		if (RelatedTypeUtils.isSupersedeClass(classID, isSystem))
		{
			RelatedSupersedeUtils.clearSupersedeDates(ws, linkKey, deleteSource, deleteDocID,
					userName);
		}

		// In the case of multiple, update different rows
		int numLinked = RelatedCommonUtils.getIntValue(drset, "dNumberLinked", 0);
		// dNumberLinked counts the rows sharing the key. Above two, only this item's row is
		// removed and the count drops by one. At two or fewer, removing the item would leave at
		// most one member, so the whole key is deleted.
		if (numLinked > 2)
		{
			if (isLinkByName)
			{
				ws.execute("DrelatedContentByKeyAndName", binder);
			}
			else
			{
				ws.execute("DrelatedContentByKeyAndID", binder);
			}

			--numLinked;
			binder.putLocal("dNumberLinked", "" + numLinked);
			ws.execute("UrelatedContentNumLinkedByKey", binder);
		}
		else
		{
			// Delete entire row
			ws.execute("DrelatedContentByKey", binder);
		}

		//removing link id from relatedcontentdocmeta
		executeUpdateRelatedContentDocMeta(ws, deleteSource, deleteDocID, deleteDocName, deleteDocRevisionID, typeID, "", "0", "");
	}

	/**
	 * Generate a random link key that is not used yet
	 */
	public static String generateKey(Workspace ws)
			throws DataException, ServiceException
	{
		int numTries = 0;
		String key = null;
		// Up to 25 random 128-bit keys are tried. The first one that no RelatedContent row uses is
		// returned.
		while (numTries < 25)
		{
			++numTries;
			key = RelatedRandomUtils.get128bitBase64();
			DataResultSet drset = getContentByKey(ws, key, false);
			if (drset.isEmpty())
			{
				break;
			}
		}

		// Throw exception if get a bad random
		if (numTries > 25)
		{
			String errorMsg = LocaleResources.getString("csRelatedContentCannotGenerateUniqueKey", null);
			throw new ServiceException(errorMsg);
		}

		return key;
	}

	/**
	 * Get all the related contents or parents that have the same key.
	 *
	 * @param ws
	 * @param key
	 * @param isDescending true to order results by dOrderID in descending order
	 * @return ResultSet of all documents related or which are parents of the key
	 * @throws DataException
	 */
	public static DataResultSet getContentByKey(Workspace ws, String key, boolean isDescending)
			throws DataException
	{
		String query = null;
		if (isDescending)
		{
			query = "QrelatedContentByKeyDesc";
		}
		else
		{
			query = "QrelatedContentByKey";
		}

		DataBinder binder = new DataBinder();
		binder.putLocal("dLinkKey", key);

		ResultSet rset = ws.createResultSet(query, binder);

		DataResultSet drset = new DataResultSet();
		drset.copy(rset);
		return drset;
	}

	protected static DataResultSet getRelatedParentSources(Workspace ws, String typeID, String source,
																							 String docName)
																								 throws DataException
	{
		DataBinder binder = new DataBinder();
		binder.putLocal("dLinkTypeID", typeID);
		binder.putLocal("dSource", source);
		binder.putLocal("dDocName", docName);

		ResultSet rset = ws.createResultSet("QrelatedContentParentSources", binder);
		DataResultSet drset = new DataResultSet();
		drset.copy(rset);
		return drset;
	}

	/**
	 * Get all related parents given the source.
	 *
	 * @param ws workspace
	 * @param typeID id of type
	 * @param docID id of document
	 * @param docName name of document
	 * @param isLinkByName true if typeID is linked by name
	 * @param source source of this document
	 * @param relatedSource source of parent document
	 * @return ResultSet of parents of the given source
	 * @throws DataException
	 * @throws ServiceException
	 */
	protected static DataResultSet getRelatedParentsBySource(Workspace ws, String typeID, String source,
																										String docID, String docName, boolean isLinkByName,
																										String relatedSource)
																											throws DataException, ServiceException
	{
		ResultSet rset = null;
		if (relatedSource.equals("CS"))
		{
			String query = null;

			if (isLinkByName)
			{
				query = "QrelatedContentParentsByDocName";
			}
			else
			{
				query = "QrelatedContentParentsByDocID";
			}

			DataBinder binder = new DataBinder();
			binder.putLocal("dLinkTypeID", typeID);
			binder.putLocal("dSource", source);
			binder.putLocal("dID", docID);
			binder.putLocal("dDocName", docName);

			rset = ws.createResultSet(query, binder);
		}
		else
		{
			String extTableName = null;
			String extRMTableName = null;
			// When the source has no table name, rset stays null and no row is added for that
			// source.
			try
			{
				extTableName = RelatedExternalUtils.getTableName(relatedSource);
				// Each external table has a companion table with the suffix RM, joined on dID.
				extRMTableName = extTableName + "RM";
			}
			catch (DataException e)
			{
			}

			if (extTableName != null)
			{
				String docItemClause = null;
				if (isLinkByName)
				{
					// escape quotes so the name stays a string literal
					docItemClause = "AND RelatedContent.dDocName = '" + sqlString(docName) + "'\r\n";
				}
				else
				{
					docItemClause = "AND RelatedContent.dID = " + sqlNumber(docID) + "\r\n";
				}

				String sql =
						"SELECT RelatedContent.dParentSource AS dSource, RelatedContent.dOrderID, "
								+ extTableName + ".*, " + extRMTableName + ".*\r\n"
								+ "FROM RelatedContent, " + extTableName + ", " + extRMTableName + "\r\n"
								+ "WHERE RelatedContent.dLinkTypeID = " + sqlNumber(typeID) + "\r\n"
								+ "AND RelatedContent.dSource = '" + sqlString(source) + "'\r\n"
								+ docItemClause
								+ "AND RelatedContent.dIsParent = 0\r\n"
								+ "AND RelatedContent.dParentSource = '" + sqlString(relatedSource) + "'\r\n"
								+ "AND RelatedContent.dParentID = " + extTableName + ".dID\r\n"
								+ "AND " + extTableName + ".dID = " + extRMTableName + ".dID\r\n";

				rset = ws.createResultSetSQL(sql);
			}
		}

		DataResultSet drset = new DataResultSet();
		drset.copy(rset);
		return drset;
	}

	/**
	 * Get related source of documents based on linkMap
	 */
	protected static DataResultSet getRelatedSources(Workspace ws, Properties linkKeyMap)
			throws DataException
	{
		ResultSet rset = null;
		// An empty map runs no query and leaves rset null.
		String sql = "SELECT DISTINCT dSource AS dSource FROM RelatedContent WHERE (";

		if (linkKeyMap.size() != 0)
		{
			boolean isFirst = true;
			Enumeration en = linkKeyMap.keys();
			while (en.hasMoreElements())
			{
				String curKey = (String) en.nextElement();

				if (!isFirst)
				{
					sql += " OR ";
				}
				sql += "dLinkKey = '" + sqlString(curKey) + "'";
				isFirst = false;
			}

			sql += ")";
			rset = ws.createResultSetSQL(sql);
		}

		DataResultSet drset = new DataResultSet();
		drset.copy(rset);
		return drset;
	}


	protected static DataResultSet getRelatedContentBySource(Workspace ws, Properties linkKeyMap,
																													 boolean isLinkByName, String relatedSource)
																														 throws DataException, ServiceException
	{
		// An empty map yields null and no query is run.
		if (linkKeyMap.isEmpty())
		{
			return null;
		}
		Enumeration en = linkKeyMap.keys();
		String linkKey = null;
		ResultSet rset = null;
		if (relatedSource.equals("CS"))
		{
			String query = null;
			// By name, all keys are searched at once. By dID and for external sources, only the
			// first key in the map is used.
			if (isLinkByName)
			{
				String keyClause = "(";
				boolean isFirst = true;
				while (en.hasMoreElements())
				{
					String curKey = (String) en.nextElement();
					if (!isFirst)
					{
						keyClause += " OR ";
					}
					keyClause += "dLinkKey = '" + sqlString(curKey) + "'";
					isFirst = false;
				}

				keyClause += ")";

				// It may happen that dID does not match the highest rev dID, so use the
				// highest rev's dID.
				String sql =
						"SELECT RelatedContent.dSource, RelatedContent.dOrderID, "
								+ "Revisions.*, DocMeta.* "
								+ "FROM RelatedContent, Revisions, DocMeta WHERE "
								+ keyClause + " AND RelatedContent.dSource = 'CS'"
								+ " AND RelatedContent.dDocName = Revisions.dDocName"
								+ " AND Revisions.dID = DocMeta.dID"
								+ " AND Revisions.dID = (SELECT MAX(dID) FROM Revisions WHERE dDocName = RelatedContent.dDocName)"
								+ " ORDER BY Revisions.dDocName, Revisions.dID DESC";
				rset = ws.createResultSetSQL(sql);
			}
			else
			{
				query = "QrelatedContentByDocID";
				linkKey = (String) en.nextElement();

				DataBinder binder = new DataBinder();
				binder.putLocal("dLinkKey", linkKey);
				rset = ws.createResultSet(query, binder);
			}
		}
		else
		{
			linkKey = (String) en.nextElement();

			String extTableName = null;
			String extRMTableName = null;
			try
			{
				extTableName = RelatedExternalUtils.getTableName(relatedSource);
				extRMTableName = extTableName + "RM";
			}
			catch (DataException e)
			{
			}

			if (extTableName != null)
			{
				String sql =
						"SELECT RelatedContent.dSource, RelatedContent.dOrderID, " + extTableName + ".*, " +
								extRMTableName + ".*\r\n"
								+ "FROM RelatedContent, " + extTableName + ", " + extRMTableName + "\r\n"
								+ "WHERE RelatedContent.dLinkKey = '" + sqlString(linkKey) + "'\r\n"
								+ "AND RelatedContent.dSource = '" + sqlString(relatedSource) + "'\r\n"
								+ "AND RelatedContent.dID = " + extTableName + ".dID\r\n"
								+ "AND " + extTableName + ".dID = " + extRMTableName + ".dID\r\n";

				rset = ws.createResultSetSQL(sql);
			}
		}

		DataResultSet drset = new DataResultSet();
		drset.copy(rset);
		return setSourceDisplayNameForContent(drset);
	}

	protected static DataResultSet setSourceDisplayNameForContent(DataResultSet drset)
			throws DataException
	{
		FieldInfo fi = new FieldInfo();
		fi.m_name = "sourceDisplayName";
		fi.m_type = 6;
		Vector fieldList = new Vector();
		fieldList.addElement(fi);
		drset.appendFields(fieldList);

		drset.first();
		while (drset.isRowPresent())
		{
			String source = ResultSetUtils.getValue(drset, "dSource");
			int index = drset.getFieldInfoIndex("sourceDisplayName");
			drset.setCurrentValue(index, getSourceDisplayName(source));
			drset.next();
		}
		return drset;
	}

	/**
	 * Get link key of given typeID and docname. Returns null when key doesn't exist.
	 */
	protected static String getLinkKey(Workspace ws, String typeID, String source, String docID,
																		 String docName, boolean isLinkByName, boolean isParentClass)
																			 throws DataException
	{
		Properties keyMap = getLinkKeys(ws, typeID, source, docID, docName,
				isLinkByName, isParentClass, false);

		Enumeration en = keyMap.keys();
		String key = null;
		// Only the first key is returned, and it is null when the document has none of this type
		// and side.
		if (en.hasMoreElements())
		{
			key = (String) en.nextElement();
		}

		return key;
	}

	/**
	 * Get link keys of specific type where docName/docID is related.
	 */
	protected static Properties getLinkKeys(Workspace ws, String typeID, String source, String docID,
																					 String docName, boolean isLinkByName, boolean isParentClass,
																					 boolean isGetAllKeys)
																						 throws DataException
	{
		DataBinder binder = new DataBinder();
		binder.putLocal("dLinkTypeID", typeID);
		binder.putLocal("dSource", source);
		binder.putLocal("dID", docID);
		binder.putLocal("dDocName", docName);
		RelatedCommonUtils.putBoolValue(binder, "dIsParent", isParentClass, false);

		String query = null;
		if (isLinkByName)
		{
			query = "QrelatedContentKeyByDocName";
		}
		else
		{
			query = "QrelatedContentKeyByDocID";
		}

		ResultSet rset = ws.createResultSet(query, binder);
		DataResultSet drset = new DataResultSet();
		drset.copy(rset);

		// create map of linked keys
		Properties keyMap = new Properties();

		drset.first();
		while (drset.isRowPresent())
		{
			String linkKey = ResultSetUtils.getValue(drset, "dLinkKey");
			keyMap.put(linkKey, "1");

			// When all keys are not wanted, the loop stops after the first row.
			if (!isGetAllKeys)
			{
				break;
			}

			drset.next();
		}

		return keyMap;
	}

	/**
	 * Filter related content that are duplicated or that are the document point to
	 */
	protected static DataResultSet filterRelatedContent(DataResultSet drset, String source,
			String docID, String docName, boolean isLinkByName, boolean isChainedList)
	{
		if (drset == null)
		{
			return null;
		}

		DataResultSet filteredSet = new DataResultSet();
		filteredSet.copyFieldInfo(drset);
		String prevSource = null;
		String prevDocName = null;

		drset.first();
		// For each related content row
		while (drset.isRowPresent())
		{
			String curSource = ResultSetUtils.getValue(drset, "dSource");
			String curDocID = ResultSetUtils.getValue(drset, "dID");
			String curDocName = ResultSetUtils.getValue(drset, "dDocName");

			// If sources are different, then we include
			// If sources are the same, but doc names are different, then we include
			// Otherwise, if sources and doc names are the same, then we dont include
			boolean isInclude = false;
			// Duplicates are found only by comparing with the previous row, so rows with the same
			// source and name must arrive next to each other. The by-name Content Server query
			// orders by dDocName for this. For chained lists the document itself is kept, because
			// it holds a place in the sequence.
			if (isLinkByName)
			{
				if (curSource.equals(source) && curDocName.equals(docName) && !isChainedList)
				{
					isInclude = false;
				}
				else if (curSource.equals(prevSource) && curDocName.equals(prevDocName))
				{
					isInclude = false;
				}
				else
				{
					isInclude = true;
				}
			}
			else
			{
				// Linked by ID: chained lists keep every row. Other classes drop only the row for
				// this exact source and dID.
				if (isChainedList)
				{
					isInclude = true;
				}
				else
				{
					if (!curSource.equals(source) || !curDocID.equals(docID))
					{
						isInclude = true;
					}
				}
			}

			if (isInclude)
			{
				Vector currentRow = drset.getCurrentRowValues();
				filteredSet.addRow(currentRow);
			}

			prevSource = curSource;
			prevDocName = curDocName;
			drset.next();
		}

		return filteredSet;
	}

	/**
	 * Adds a row to the RelatedContent database. This creates a connection between the checked in document
	 * and the doc given by the dSource and dID.
	 *
	 * @param ws
	 * @param linkKey
	 * @param typeID
	 * @param source
	 * @param docID
	 * @param docName
	 * @param orderID
	 * @param isParentClass if the current class is parent
	 * @param parentSource source of the parent document
	 * @param parentID id of the parent document
	 * @param parentName name of the parent document
	 * @return next order id
	 * @throws DataException
	 */
	protected static int addRelatedContentDatabaseRow(Workspace ws, String linkKey, String typeID,
			String source, String docID, String docName, String revisionID, int orderID,
			boolean isParentClass, String parentSource, String parentID, String parentName,
			boolean isDestParent)
					throws DataException
	{

		DataBinder binder = new DataBinder();
		binder.putLocal("dLinkKey", linkKey);
		binder.putLocal("dLinkTypeID", typeID);
		binder.putLocal("dSource", source);
		binder.putLocal("dID", docID);
		binder.putLocal("dDocName", docName);
		binder.putLocal("dOrderID", "" + orderID);
		binder.putLocal("dIsMarkedDelete", "0");
		// The count starts at 0 and is set later from the number of rows on the key.
		binder.putLocal("dNumberLinked", "0");

		// Rows always store a revision; a blank value is stored as "1".
		if (revisionID == null || revisionID.length() == 0)
		{
			revisionID = "1";
		}

		binder.putLocal("dRevisionID", revisionID);

		Date currentDate = new Date();
		String currentDateStr = LocaleResources.m_odbcFormat.format(currentDate, null);
		binder.putLocal("dLastModifiedDate", currentDateStr);

		// Add the relationship
		if (isParentClass)
		{
			// dIsParent is "1" only on the row for the parent itself, where source and dID equal
			// the parent's. Non-parent classes store no parent: dParentID is -1 and the other
			// parent fields are empty.
			String isParentStr = "0"; // dIsParentClass
			if (source.equals(parentSource) && docID.equals(parentID))
			{
				isParentStr = "1";
			}

			binder.putLocal("dIsParent", isParentStr);
			binder.putLocal("dParentSource", parentSource);
			binder.putLocal("dParentID", parentID);
			binder.putLocal("dParentName", parentName);
		}
		else
		{
			binder.putLocal("dIsParent", "0");
			binder.putLocal("dParentSource", "");
			binder.putLocal("dParentID", "-1");
			binder.putLocal("dParentName", "");
		}

		// need to increment order per addition
		ws.execute("IrelatedContent", binder);
		// Returns the next free order. Callers in this class ignore it and track orderID
		// themselves.
		++orderID;

		return orderID;
	}

	/**
	 * checks to see if a field name exists in the database column list
	 */
	public static boolean isColumnExistsInTable(Workspace m_workspace, String tableName,
			String columnName)
					throws DataException
	{

		FieldInfo[] fieldInfo = m_workspace.getColumnList(tableName);
		boolean fieldExists = false;


		// Names are compared without regard to case, and columns without a name are skipped.
		for (int i = 0; i < fieldInfo.length; ++i)
		{
			if (fieldInfo[i].m_name != null)
			{
				if (fieldInfo[i].m_name.equalsIgnoreCase(columnName))
				{
					fieldExists = true;
					break;
				}
			}
		}
		return fieldExists;
	}

	public static void executeUpdateRelatedContentDocMeta(Workspace ws,
			String source, String docID, String docName, String revisionID, String typeID, String relatedContentListStr, String isDestParentStr, String currentLinkList) throws DataException
	{
		DataBinder binder = new DataBinder();
		binder.putLocal("dID", docID);

		//remove any other entries in docMeta field which starts with new linktype id
		String removeNewAddedTypesFromExistingList = "";
		// Each entry of currentLinkList must contain at least one ':', or linkParts[1] throws.
		// Entries whose second part equals typeID are dropped, so the new list for this type
		// replaces the old entries rather than adding to them.
		String[] removeNewAddedTypesFromExisting = (currentLinkList != null && !currentLinkList.equals("")) ? currentLinkList.split(",") : null;
		if (removeNewAddedTypesFromExisting != null) {
			for (int i = 0; i < removeNewAddedTypesFromExisting.length; i++) {
				String[] linkParts = removeNewAddedTypesFromExisting[i].split(":");
				if (linkParts[1].equals(typeID)) {
					continue;
				}
				removeNewAddedTypesFromExistingList = removeNewAddedTypesFromExistingList.length() > 0
						? removeNewAddedTypesFromExistingList + "," + removeNewAddedTypesFromExisting[i] : removeNewAddedTypesFromExisting[i];
			}
		}
		// A trailing comma is added only when entries were kept, so that joining the two lists on
		// the next step leaves a single separator.
		removeNewAddedTypesFromExistingList = removeNewAddedTypesFromExistingList.length() > 0 ? removeNewAddedTypesFromExistingList + "," : removeNewAddedTypesFromExistingList;
		//remove new added links from docmeta
		String currentRelatedContentList = removeStringFromInput(relatedContentListStr, source + ":" + typeID + ":" + isDestParentStr + ":" + docName + ":" + revisionID);
		currentRelatedContentList = removeNewAddedTypesFromExistingList + currentRelatedContentList;

		if (SharedObjects.getEnvValueAsBoolean("TruncateRelatedContentDocMetaString", false) && currentRelatedContentList.length() > RelatedDBUtils.getRelatedContentListMaxLength()) {
			Report.trace("relatedcontent", "xRelatedContentList field value is too large for the field which has max length " + RelatedDBUtils.getRelatedContentListMaxLength() + " and current value length " + currentRelatedContentList.length() + ". Truncating value to fit field.", null);
			int endIndex = 0;
			// Truncation keeps everything before the last comma that falls inside the limit, so no
			// entry is cut in half. With a limit of 10, "a:1,b:2,c:3" (11 chars) is scanned from
			// index 9 down, finds the comma at 7 and becomes "a:1,b:2". If no comma is found,
			// endIndex stays 0 and the whole value becomes empty.
			for (int i = RelatedDBUtils.getRelatedContentListMaxLength() - 1; i > 0; i--) {
				if (currentRelatedContentList.charAt(i) == ',') {
					endIndex = i;
					break;
				}
			}
			currentRelatedContentList = currentRelatedContentList.substring(0, endIndex);
		}

		binder.putLocal("xRelatedContentList", currentRelatedContentList);

		// Content Server rows use the fixed query. Other sources use a query whose name is the
		// source prefixed to the same name, so such a query must exist for every external source
		// that reaches here.
		if (source.equals("CS")) {
			ws.execute("UrelatedContentDocMeta", binder);
		} else {
			binder.putLocal("dSource", source);
			ws.execute(source + "UrelatedContentDocMeta", binder);
		}
	}

	public static boolean isComponentEnabled(String name) throws DataException {
		DataResultSet enabledComponents = SharedObjects.getTable("Components");
		String cname = ResultSetUtils.findValue(enabledComponents, "name", name, "name");
		// Only an exact, case-sensitive name in the Components table counts as enabled.
		if (cname != null && cname.equals(name)) {
			return true;
		} else {
			return false;
		}
	}

	protected static void rememberInstallConfigFlag() throws DataException, ServiceException
	{
		DataBinder binder = new DataBinder();
		String dir = DirectoryLocator.getAppDataDirectory();
		String fileName = "RelatedContentInstallSettings.hda";
		// The directory is created before the file is written, and the flag is stored as "true" or
		// "false".
		FileUtils.checkOrCreateSubDirectory(dir, "relatedContent/config/");
		dir = (new StringBuilder()).append(dir).append("relatedContent/config/").toString();

		boolean IsNeededToRunRelatedContentDocMetaUpdate = SharedObjects.getEnvValueAsBoolean("IsNeededToRunRelatedContentDocMetaUpdate", false);
		if (IsNeededToRunRelatedContentDocMetaUpdate) {
			binder.putLocal("IsNeededToRunRelatedContentDocMetaUpdate", "true");
		} else {
			binder.putLocal("IsNeededToRunRelatedContentDocMetaUpdate", "false");
		}

		ResourceUtils.serializeDataBinder(dir, fileName, binder, true, false);
		return;
	}

	protected static void updateRelatedContentDocMetaDatabaseRow(Workspace ws, DataBinder sBinder, DataResultSet typeInfoSet,
																				DataResultSet docInfoSet, String userName, boolean isDestParent) throws DataException, ServiceException
	{
		typeInfoSet.first();
		String typeID = ResultSetUtils.getValue(typeInfoSet, "dLinkTypeID");
		String classID = ResultSetUtils.getValue(typeInfoSet, "dLinkClassID");
		boolean isParentClass = RelatedTypeUtils.isParentClass(classID);

		RelatedCommonUtils.getBoolValue(typeInfoSet, "dIsLinkByName", false);

		String isDestParentStr = "0";
		String sourceParentStr = "0";
		String currentLinkList = "";
		String relatedContentListStr = "";

		docInfoSet.first();
		String source = ResultSetUtils.getValue(docInfoSet, "dSource");
		String docID = ResultSetUtils.getValue(docInfoSet, "dID");
		String docName = ResultSetUtils.getValue(docInfoSet, "dDocName");
		String revisionID = ResultSetUtils.getValue(docInfoSet, "dRevisionID");
		currentLinkList = ResultSetUtils.getValue(docInfoSet, "xRelatedContentList");

		if (revisionID == null || revisionID.length() == 0) {
			revisionID = "1";
		}

		// For parent classes the two flags are opposite: one marks the document's own entries, and
		// the other marks the entries written back on each related item.
		if (isParentClass) {
			if (!isDestParent) { //source is parent
				sourceParentStr = "1";
			} else { //source is child
				isDestParentStr = "1";
			}
		}

		// Non-parent classes have no parent lookup; getRelatedContent throws for one, so they
		// always read related items from the forward side.
		if (!isParentClass && isDestParent) { //related class
			isDestParent = false;
		}

		// Items named after the document itself are left out of its list below.
		DataResultSet addDocInfoSet = getRelatedContent(ws, typeInfoSet, docInfoSet, isDestParent);

		if (addDocInfoSet != null) {
			addDocInfoSet.first();
			while (addDocInfoSet.isRowPresent()) {
				String curSource = ResultSetUtils.getValue(addDocInfoSet, "dSource");
				String curDocName = ResultSetUtils.getValue(addDocInfoSet, "dDocName");
				String curRevisionID = ResultSetUtils.getValue(addDocInfoSet, "dRevisionID");

				if (curRevisionID == null || curRevisionID.length() == 0) {
					curRevisionID = "1";
				}

				if (!curDocName.equals(docName)) {
					relatedContentListStr += !relatedContentListStr.equals("") ? "," : "";
					relatedContentListStr += curSource + ":" + typeID + ":" + isDestParentStr + ":" + curDocName + ":" + curRevisionID;
				}

				addDocInfoSet.next();
			}
		}

		executeUpdateRelatedContentDocMeta(ws, source, docID, docName, revisionID, typeID, relatedContentListStr, isDestParentStr, currentLinkList);

		// For each related content row
		if (addDocInfoSet != null) {
			addDocInfoSet.first();
			while (addDocInfoSet.isRowPresent()) {
				String curSource = ResultSetUtils.getValue(addDocInfoSet, "dSource");
				String curDocID = ResultSetUtils.getValue(addDocInfoSet, "dID");
				String curDocName = ResultSetUtils.getValue(addDocInfoSet, "dDocName");
				String curRevisionID = ResultSetUtils.getValue(addDocInfoSet, "dRevisionID");

				currentLinkList = ResultSetUtils.getValue(addDocInfoSet, "xRelatedContentList");

				// Each related item's own list is rebuilt from its side, in the opposite
				// direction. For non-parent classes isDestParent becomes true here, so the call
				// asks for non-parents, and it stays true for the rest of the loop.
				if (!curDocName.equals(docName)) {
					if (!isParentClass && !isDestParent) {
						isDestParent = true;
					}

					DataResultSet currentAddDocInfoSet = getRelatedContent(ws, typeInfoSet, addDocInfoSet, !isDestParent);
					relatedContentListStr = "";

					currentAddDocInfoSet.first();
					while (currentAddDocInfoSet.isRowPresent()) {
						String curLinkSource = ResultSetUtils.getValue(currentAddDocInfoSet, "dSource");
						ResultSetUtils.getValue(currentAddDocInfoSet, "dID");
						String curLinkDocName = ResultSetUtils.getValue(currentAddDocInfoSet, "dDocName");
						String curLinkRevisionID = ResultSetUtils.getValue(currentAddDocInfoSet, "dRevisionID");

						relatedContentListStr += !relatedContentListStr.equals("") ? "," : "";
						relatedContentListStr += curLinkSource + ":" + typeID + ":" + sourceParentStr + ":" + curLinkDocName + ":" + curLinkRevisionID;
						currentAddDocInfoSet.next();
					}

					executeUpdateRelatedContentDocMeta(ws, curSource, curDocID, curDocName, curRevisionID, typeID, relatedContentListStr, sourceParentStr, currentLinkList);
				}

				addDocInfoSet.next();
			}
		}
	}

	/**
	 * strToRemove is a regular expression for replaceAll, not a literal. After removal, doubled
	 * commas are collapsed and one leading and one trailing comma are trimmed. For example,
	 * "a,x,b" minus "x" gives "a,b".
	 */
	public static String removeStringFromInput(String input, String strToRemove)
	{
		String tempStr = input.replaceAll(strToRemove, "");
		tempStr = tempStr.replaceAll(",,", ",");
		if (tempStr.endsWith(","))
		{
			tempStr = tempStr.substring(0, tempStr.length() - 1);
		}
		if (tempStr.startsWith(","))
		{
			tempStr = tempStr.substring(1, tempStr.length());
		}
		return tempStr;
	}

	/**
	 * Get the next order ID for relations with order ID.
	 */
	protected static int getNextOrderID(Workspace ws, String linkKey)
			throws DataException
	{
		DataBinder binder = new DataBinder();
		binder.putLocal("dLinkKey", linkKey);
		ResultSet rset = ws.createResultSet("QrelatedContentMaxOrderID", binder);

		// A key with no rows gives 0. A non-numeric maximum is read as 0 and gives 1. A maximum of
		// 5 gives 6.
		int orderID = -1;
		String orderIDStr = "0";
		if (!rset.isEmpty())
		{
			orderIDStr = ResultSetUtils.getValue(rset, "dOrderID");
			orderID = NumberUtils.parseInteger(orderIDStr, 0);
		}

		++orderID;
		return orderID;
	}

	public static int combinePeerToPeerRelations(Workspace ws, String linkKey, String oldLinkKey,
			int orderID)
					throws DataException
	{
		DataBinder binder = new DataBinder();
		binder.putLocal("dLinkKey", linkKey);
		binder.putLocal("oldLinkKey", oldLinkKey);
		// addOrderID is orderID - 1, and orderID then grows by the number of rows updated. For
		// example, orderID 4 passes 3, and if 2 rows move the next free order becomes 6.
		binder.putLocal("addOrderID", "" + (orderID - 1));
		long numRows = ws.execute("UrelatedContentLinkKeyOrderID", binder);

		orderID += (int) numRows;
		return orderID;
	}

	/**
	 * Update numberLinked field in database
	 */
	protected static void updateNumberLinked(Workspace ws, String linkKey)
			throws DataException
	{
		// The count is the number of rows now on the key, not a running total, so repeated calls
		// give the same value.
		DataResultSet drset = getContentByKey(ws, linkKey, false);
		int numLinked = drset.getNumRows();

		DataBinder binder = new DataBinder();
		binder.putLocal("dLinkKey", linkKey);
		binder.putLocal("dNumberLinked", "" + numLinked);
		ws.execute("UrelatedContentNumLinkedByKey", binder);
	}

	/**
	 * Delete all keys related to this document and delete this document
	 * from other keys. Also, if this document is the parent, delete parentSource
	 * and parentID. Decrement NumberLinked on all keys if applicable.
	 */
	public static void deleteContentItem(Workspace ws, String source, String docID, String docName,
																				boolean isAllRevisions)
																					throws DataException
	{
		DataBinder binder = new DataBinder();
		source = RelatedExternalUtils.normalizeSource(source);

		// External items are matched by dID, since only Content Server items carry revisions under
		// a shared dDocName.
		if (!source.equals("CS"))
		{
			binder.putLocal("dSource", source);
			binder.putLocal("dID", docID);
			ResultSet rsetByParentName
					= ws.createResultSet("QrelatedContentByParentID", binder);
			DataResultSet drsetByParentName = new DataResultSet();
			drsetByParentName.copy(rsetByParentName);
			drsetByParentName.first();
			while (drsetByParentName.isRowPresent())
			{
				String linkKey = ResultSetUtils.getValue(drsetByParentName, "dLinkKey");

				binder.putLocal("dLinkKey", linkKey);
				ws.execute("DrelatedContentByKey", binder);

				drsetByParentName.next();
			}

			// Deleted all related content items, so reset remaining items' dNumberLinked
			ws.execute("UrelatedContentDecrementNumberLinked", binder);
			ws.execute("DrelatedContentByDocID", binder);
		}
		else if (isAllRevisions)
		{
			// If the item is from CS, we want to delete all revisions of this item
			binder.putLocal("dSource", source);
			binder.putLocal("dDocName", docName);
			ResultSet rsetByParentName
					= ws.createResultSet("QrelatedContentByParentName", binder);
			DataResultSet drsetByParentName = new DataResultSet();
			drsetByParentName.copy(rsetByParentName);
			drsetByParentName.first();
			while (drsetByParentName.isRowPresent())
			{
				String linkKey = ResultSetUtils.getValue(drsetByParentName, "dLinkKey");

				binder.putLocal("dLinkKey", linkKey);
				ws.execute("DrelatedContentByKey", binder);

				drsetByParentName.next();
			}

			// Decrease NumberLinked where target is child
			binder.putLocal("dSource", "CS");
			binder.putLocal("dDocName", docName);
			ResultSet rset
					= ws.createResultSet("QrelatedContentKeyByDocNameAll", binder);
			DataResultSet drset = new DataResultSet();
			drset.copy(rset);

			drset.first();
			while (drset.isRowPresent())
			{
				String linkKey = ResultSetUtils.getValue(drset, "dLinkKey");
				binder.putLocal("dLinkKey", linkKey);
				ws.execute("UrelatedContentDecrementNumberLinked2", binder);
				drset.next();
			}

			ws.execute("DrelatedContentByDocName", binder);
		}
		else
		{
			Vector linkByIDList = new Vector();
			Vector linkByNameList = new Vector();
			DataResultSet relatedTypeSet = RelatedTypeUtils.getTypes(ws);
			relatedTypeSet.first();
			while (relatedTypeSet.isRowPresent())
			{
				String typeID = ResultSetUtils.getValue(relatedTypeSet, "dLinkTypeID");
				boolean isLinkByName =
						RelatedCommonUtils.getBoolValue(relatedTypeSet, "dIsLinkByName", false);
				if (isLinkByName)
				{
					linkByNameList.addElement(typeID);
				}
				else
				{
					linkByIDList.addElement(typeID);
				}
				relatedTypeSet.next();
			}
			int numLinkByID = linkByIDList.size();
			int numLinkByName = linkByNameList.size();
			String docIDValue = sqlNumber(docID);

			String sql, deleteSql, extraSql;

			// Update rows where source content must not be deleted
			// (source content is linked by name)
			if (numLinkByName > 0)
			{
				// For by-name types the rows are only marked for deletion, since other revisions
				// of the same dDocName still hold the link.
				sql = "UPDATE RelatedContent SET dIsMarkedDelete = 1"
						+ " WHERE dSource = 'CS' AND dID = " + docIDValue;
				// With exactly one by-ID type, excluding it selects the same rows as listing all
				// by-name types.
				if (numLinkByID == 1)
				{
					String curTypeID = (String) linkByIDList.elementAt(0);
					sql += " AND NOT dLinkTypeID = " + curTypeID;
				}
				else if (numLinkByID > 0)
				{
					sql += " AND (";
					for (int i = 0; i < numLinkByName; ++i)
					{
						String curTypeID = (String) linkByNameList.elementAt(i);
						if (i > 0)
						{
							sql += " OR ";
						}
						sql += "dLinkTypeID = " + curTypeID;
					}
					sql += ")";
				}
				ws.executeSQL(sql);
			}

			// Update rows where source content can be fully deleted
			// (source content is linked by id)
			if (numLinkByID > 0)
			{
				sql = "SELECT dLinkKey FROM RelatedContent WHERE dSource = 'CS' AND dID = "
						+ docIDValue;
				extraSql = "";

				// extraSql limits both the count update and the DELETE below to the by-ID types,
				// so rows of by-name types survive.
				if (numLinkByName == 1)
				{
					String curTypeID = (String) linkByNameList.elementAt(0);
					extraSql += " AND NOT dLinkTypeID = " + curTypeID;
				}
				else if (numLinkByName > 0)
				{
					extraSql += " AND (";
					for (int i = 0; i < numLinkByID; ++i)
					{
						String curTypeID = (String) linkByIDList.elementAt(i);
						if (i > 0)
						{
							extraSql += " OR ";
						}
						extraSql += "dLinkTypeID = " + curTypeID;
					}
					extraSql += ")";
				}
				sql += extraSql;

				// Decrease target content items' NumberLinked
				ResultSet rset = ws.createResultSetSQL(sql);
				DataResultSet drset = new DataResultSet();
				drset.copy(rset);

				drset.first();
				while (drset.isRowPresent())
				{
					String linkKey = ResultSetUtils.getValue(drset, "dLinkKey");
					binder.putLocal("dLinkKey", linkKey);
					ws.execute("UrelatedContentDecrementNumberLinked2", binder);
					drset.next();
				}

				// Remove source content from RelatedContent
				deleteSql = "DELETE FROM RelatedContent WHERE dSource = 'CS' AND dID = "
						+ docIDValue + extraSql;
				ws.executeSQL(deleteSql);
			}
		}

		// Delete links where NumberLinked = 0
		ws.execute("DrelatedContentByNumberLinked", null);
	}

	/**
	 * Clear all rows of the given type that are marked for deletion.
	 */
	public static void removeMarkedForDeletion(Workspace ws, String typeID)
			throws DataException
	{
		DataBinder binder = new DataBinder();
		binder.putLocal("dLinkTypeID", typeID);

		// decrement linkedNumber before deleting them
		ws.execute("UrelatedContentDecrementNumberLinked3", binder);

		ws.execute("DrelatedContentMarkedDelete", binder);
		ws.execute("DrelatedContentByNumberLinked", binder);
	}

	/**
	 * Escape a value for use inside a quoted SQL string literal.
	 */
	private static String sqlString(String value)
	{
		// Single quotes are doubled, so O'Neil becomes O''Neil. null becomes an empty literal.
		return (value == null) ? "" : value.replace("'", "''");
	}

	/**
	 * Check that a value is an integer before it is placed in SQL.
	 */
	private static String sqlNumber(String value)
			throws DataException
	{
		try
		{
			// " 42 " becomes "42". A null, empty, non-integer or out-of-range value becomes a
			// DataException.
			return Long.toString(Long.parseLong(value.trim()));
		}
		catch (RuntimeException e)
		{
			throw new DataException("Invalid numeric value: " + value);
		}
	}

	/**
	 * check if value is not null and not blank.
	 *
	 * @param value
	 * @return boolean
	 */
	public static boolean valueExists(String value) {
		// null, empty and whitespace-only values all count as missing.
		if (value == null) {
			return false;
		}

		if (value.trim().equals("")) {
			return false;
		}

		return true;
	}

	/**
	 * Loads list of link types and link type ids from RelatedTypes table into
	 * shared objects cache.
	 *
	 * @param ws
	 * @throws DataException
	 * @throws ServiceException
	 */
	public static void loadLinkTypesOptionLists(Workspace ws, boolean useCache)
			throws DataException, ServiceException
	{
		String[] optListCols =
		{
			"dValue", "dOption", "dKey", "dOrder"
		};
		ArrayList m_relatedTypesDisplay = new ArrayList();
		ArrayList m_relatedTypesValue = new ArrayList();

		DataResultSet relatedTypeSet
				= RelatedTypeUtils.getTypesEx(ws, false, useCache);
		relatedTypeSet.first();
		while (relatedTypeSet.isRowPresent())
		{
			String typeID = ResultSetUtils.getValue(relatedTypeSet, "dLinkTypeID");
			String typeName = ResultSetUtils.getValue(relatedTypeSet, "dLinkTypeName");
			String typeClassName = ResultSetUtils.getValue(relatedTypeSet, "dLinkClassID");
			String typeDestName = ResultSetUtils.getValue(relatedTypeSet, "dLinkTypeDestName");
			String typeCheckinDestName
					= ResultSetUtils.getValue(relatedTypeSet, "dLinkTypesCheckinDestName");
			// Some databases return column names in upper case, so the upper-case name is tried
			// when the mixed-case one is absent.
			if (typeCheckinDestName == null)
				typeCheckinDestName = ResultSetUtils.getValue(relatedTypeSet, "DLINKTYPESCHECKINDESTNAME");
			String typeCheckinDestName2
					= ResultSetUtils.getValue(relatedTypeSet, "dLinkTypesCheckinDestName2");
			if (typeCheckinDestName2 == null)
				typeCheckinDestName2 = ResultSetUtils.getValue(relatedTypeSet, "DLINKTYPESCHECKINDESTNAME2");


			// fall back to the destination name, then the type name
			if (!valueExists(typeCheckinDestName)) {
				if (!valueExists(typeDestName)) {
					typeCheckinDestName = typeName;
				} else {
					typeCheckinDestName = typeDestName;
				}
			}

			// Classes CL, CR and PC add a child entry ("typeID:0:name"), plus a parent entry
			// ("typeID:1:name") when a second check-in name exists. All other classes add one
			// entry.
			if (typeClassName != null &&
					(typeClassName.equals("CL") || typeClassName.equals("CR") || typeClassName.equals("PC")))
			{
				m_relatedTypesValue.add(typeID + ":0:" + typeCheckinDestName); //child
				m_relatedTypesDisplay.add(typeCheckinDestName);
				if (typeCheckinDestName2 != null) {
					m_relatedTypesValue.add(typeID + ":1:" + typeCheckinDestName2); //parent
					m_relatedTypesDisplay.add(typeCheckinDestName2);
				}
			}
			else
			{
				typeClassName = (typeClassName == null)? "" : typeClassName;
				m_relatedTypesValue.add(typeID + ":0:" + typeCheckinDestName); //related
				m_relatedTypesDisplay.add(typeCheckinDestName);
			}

			relatedTypeSet.next();
		}
		buildOptionList("LinkTypesCheckinDestNameList", optListCols, m_relatedTypesDisplay, m_relatedTypesValue);
	} // end loadLinkTypesOptionLists method

	/**
	 * build optionlist from given display and values ArrayLists
	 *
	 */
	protected static void buildOptionList(String name, String[] columns, ArrayList display, ArrayList values)
	{
		DataResultSet actions = new DataResultSet(columns);
		// display and values must be the same length. Rows with an empty display are skipped, but
		// dOrder still uses i, so orders can have gaps. Columns are filled in the order dValue,
		// dOption, dKey, dOrder.
		for (int i = 0; i < display.size(); ++i)
		{
			Vector v = new Vector();
			String displayKey = (String) display.get(i);
			String valueKey = (String) values.get(i);
			v.addElement(valueKey);
			v.addElement(displayKey);
			v.addElement(name);
			v.addElement("" + i);
			if (displayKey.length() > 0)
			{
				actions.addRow(v);
			}
		}
		SharedObjects.putTable(name, actions);
	}


	protected static String getSourceDisplayName(String dSource)
	{
		String sourceDisplayName = dSource;

		// Content Server items show IDC_Name. External sources show their sourceDisplayName, or
		// dSource itself when the source is not listed.
		if (dSource.equals("CS"))
		{
			//  CS
			sourceDisplayName = SharedObjects.getEnvironmentValue("IDC_Name");
		}
		else
		{
			//  lookup dSource name in external source table
			DataResultSet externalSourcesRS = SharedObjects.getTable("ExternalSource");

			Vector sourceRow = findRowFromDataResultSet(externalSourcesRS, "sourceName", dSource);
			if (sourceRow != null)
			{
				// getValue reads the current row of the table, so this depends on findRow having
				// positioned it.
				sourceDisplayName = ResultSetUtils.getValue(externalSourcesRS, "sourceDisplayName");
			}
		}
		return sourceDisplayName;
	}

	/**
	 *  find the row whose lookupKey field has lookupValue
	 *
	 * @return
	 *    the matching row, or null if not found
	 */
	public static Vector findRowFromDataResultSet(DataResultSet drset, String lookupKey, String lookupValue)
	{
		// Returns null when the set is null or has no such field.
		if (drset != null) {
			FieldInfo info = new FieldInfo();
			if (drset.getFieldInfo(lookupKey, info) == true)
			{
				return drset.findRow(info.m_index, lookupValue);
			}
		}
		return null;
	}

	/**
	* Returns version information for this class.
	*
	* @return A String with version information.
	*/
	public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 106801 $";
  }

}
