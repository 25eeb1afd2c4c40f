package relatedcontent;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleResources;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.shared.SharedObjects;

import java.util.Properties;
import java.util.Vector;

/**
 * Static helpers for related content types and the fixed set of link classes they belong to. Type
 * rows come from the workspace queries, and class names come from the in-memory table below.
 */
public class RelatedTypeUtils
{

    /** Array containing code and name of supported classes */
    public static String [][] m_classValues = new String [][]
                                                          {  {"PP",
                                                              "wwRcPeerToPeer"},
                                                              {"CL",
                                                              "wwRcChainedList"},
                                                              {"PC",
                                                              "wwRcParentChild"},
                                                              {"CR",
                                                              "wwRcCrossReference"}
                                                          };

    /** Result set with the supported classes */
    protected static DataResultSet m_classSet = null;

    /** Properties map of the supported classes <classID, className> */
    protected static Properties m_classIDNameMap = null;


    /**
     * Get the supported classes, building and caching them on first use.
     *
     * @return Result set: dLinkClassID, dLinkClassName
     */
    public static DataResultSet getClasses()
    {
        // Return Cached copy
        if(m_classSet != null)
        {
            // The same instance is returned on every call, so a caller that changes it changes it
            // for every later caller.
            return m_classSet;
        }

        // The map is filled while the rows are added. getClassName() relies on it being non-null
        // after getClasses() returns.
        m_classIDNameMap = new Properties();
        String[] fields = new String[]{"dLinkClassID","dLinkClassName"};
        DataResultSet drset = new DataResultSet(fields);
        int numClasses = m_classValues.length;
        for(int i=0; i<numClasses; ++i)
        {
            String classID = m_classValues[i][0];
            String className = m_classValues[i][1];
            Vector row = new Vector();
            row.addElement(classID);
            row.addElement(className);
            drset.addRow(row);
            m_classIDNameMap.put(classID, className);
        }

        m_classSet = drset;

        return drset;
    }

    /**
     * Returns null for an ID that is not in m_classValues. addType() uses that null to reject
     * unknown classes.
     */
    public static String getClassName(String classID)
    {
        if(m_classIDNameMap == null)
        {
            getClasses();
        }

        String className = m_classIDNameMap.getProperty(classID);
        return className;
    }

    /**
     * Fills dLinkClassName for every row from dLinkClassID, adding that column first if the set
     * lacks it. The set must already have dLinkClassID, or this throws. Rows whose class ID is
     * unknown keep whatever name value they already had.
     */
    public static void mergeClassName(DataResultSet drset)
        throws DataException
    {
        int classIDIndex = ResultSetUtils.getIndexMustExist(drset, "dLinkClassID");
        FieldInfo fi = new FieldInfo();
        if(!drset.getFieldInfo("dLinkClassName", fi))
        {
            fi.m_name = "dLinkClassName";
            fi.m_type = 6;
            Vector fieldList = new Vector();
            fieldList.add(fi);
            drset.mergeFieldsWithFlags(fieldList, 0);
        }

        int classNameIndex = ResultSetUtils.getIndexMustExist(drset, "dLinkClassName");
        // The row cursor is saved and restored, so callers iterating the set are not moved by this
        // method.
        int currentRow = drset.getCurrentRow();
        for(drset.first(); drset.isRowPresent(); drset.next())
        {
            String classID = drset.getStringValue(classIDIndex);
            String className = getClassName(classID);
            if(className != null)
            {
                drset.setCurrentValue(classNameIndex, className);
            }
        }
        drset.setCurrentRow(currentRow);
    }

    /**
     * Check whether the specified class is Peer-To-Peer class.
     *
     * @param classID
     * @return True or False
     */
    public static boolean isPeerToPeerClass(String classID)
    {
        // classID must not be null here or in the other is*Class checks, because equals is called
        // on it.
        return classID.equals("PP");
    }

    /**
     * Check whether the specified class is Chained List class, i.e. Supersedes
     *
     * @param classID
     * @return True or False
     */
    public static boolean isChainedListClass(String classID)
    {
        return classID.equals("CL");
    }

    /**
     * Check whether the specified class is Parent-Child class.
     *
     * @param classID
     * @return True or False
     */
    public static boolean isParentChildClass(String classID)
    {
        return classID.equals("PC");
    }

    /**
     * Check whether the specified class is Parent-Child, or Cross Reference class.
     *
     * @param classID
     * @return True or False
     */
    public static boolean isParentChildOrCRClass(String classID)
    {
        return classID.equals("PC") ||
               classID.equals("CR");
    }

    /**
     * Check whether the specified class is Cross-Reference class.
     *
     * @param classID
     * @return True or False
     */
    public static boolean isCrossReferenceClass(String classID)
    {
        return classID.equals("CR");
    }

    /**
     * Check whether the specified class is parent class, which includes
     * Parent-Child class and CrossReference class
     *
     * @param classID
     * @return True or False
     */
    public static boolean isParentClass(String classID)
    {
        // This gives the same result as isParentChildOrCRClass().
        boolean isParentChild = RelatedTypeUtils.isParentChildClass(classID);
        boolean isCrossRef = RelatedTypeUtils.isCrossReferenceClass(classID);

        return isParentChild || isCrossRef;
    }

    /**
     * Check whether the specified class is Supersede class.
     *
     * @param classID
     * @param isSystem
     * @return True or False
     */
    public static boolean isSupersedeClass(String classID, boolean isSystem)
    {
        // Both Chained List, and IsSystem must TRUE
        boolean isChainedList = RelatedTypeUtils.isChainedListClass(classID);

        // A Chained List type is treated as supersede only when it is also a system type. A
        // user-created CL type is never supersede.
        return isChainedList && isSystem;
    }

    /**
     * Get all related types information without merging class names (reuses the cached result set between calls).
     *
     * @param ws
     * @return Result set with the related types
     * @throws DataException
     */
    public static DataResultSet getTypes(Workspace ws)
        throws DataException
    {
        return getTypesEx(ws, false, true);
    }

    /**
     * Given a type ID and a result set with type IDs (first column) and type names (will presume it to be third column) - will
     * extract type name
     *
     * @param drset Result set cached with all type infos
     * @param linkTypeID ID related to the type for which we need the name
     * @return Name related to linkTypeID if possible, empty string otherwise
     * @throws DataException
     */
    public static String getTypeName(DataResultSet drset, String linkTypeID)
        throws DataException
    {
        String typeName = "";

        // Assumes the type ID is column 0 and the type name is column 2 of the set. A missing ID
        // returns the empty string rather than throwing.
        Vector linkTypeRow = drset.findRow(0/*TypeID column*/, linkTypeID);
        if(linkTypeRow != null)
        {
            typeName = linkTypeRow.get(2/*TypeName column*/).toString();
        }

        return typeName;
    }

    /**
     * Get all related types information.
     *
     * @param ws
     * @param isIncludeClassName Will be merged with the class name if true
     * @return Result set with the related types, with dLinkClassName if requested
     * @throws DataException
     */
    public static DataResultSet getTypes(Workspace ws, boolean isIncludeClassName)
        throws DataException
    {
        return getTypesEx(ws, isIncludeClassName, true);
    }

    /**
     * Get all related types information.
     *
     * @param ws
     * @param isIncludeClassName Will be merged with the class name if true
     * @param useCache Reuse cached result set
     * @return Result set with the related types, with dLinkClassName if requested
     * @throws DataException
     */
    public static DataResultSet getTypesEx(Workspace ws, boolean isIncludeClassName, boolean useCache)
        throws DataException
    {
        DataResultSet drset = null;
        if(useCache)
        {
            // The cached table is shared through SharedObjects. Anything done to it below,
            // including the class-name merge, changes it for all users.
            drset = SharedObjects.getTable("RelatedTypes");
        }

        // On a cache miss, the freshly loaded table always replaces the shared copy, even when
        // useCache is false. A non-cached call therefore refreshes the cache.
        if(drset == null)
        {
            drset = new DataResultSet();
            ResultSet rset = ws.createResultSet("QrelatedTypes", null);
            drset.copy(rset);
            SharedObjects.putTable("RelatedTypes", drset);
        }

        if(isIncludeClassName)
        {
            // The merge works in place, so a cached table gains the dLinkClassName column
            // permanently.
            mergeClassName(drset);
        }

        return drset;
    }

    /**
     * Get information about specified type.
     *
     * @param ws
     * @param typeID
     * @return Result Set with the type information, including dLinkClassName
     * @throws DataException
     * @throws ServiceException
     */
    public static DataResultSet getTypeInfo(Workspace ws, String typeID)
        throws DataException, ServiceException
    {
        // An absent ID is a ServiceException, while an unknown ID is a DataException.
        if(typeID == null || typeID.equals(""))
        {
            String errorMsg = LocaleResources.getString("csRelatedTypeIDMissing", null);
            throw new ServiceException(errorMsg);
        }

        DataBinder binder = new DataBinder();
        binder.putLocal("dLinkTypeID", typeID);
        ResultSet rset = ws.createResultSet("QrelatedTypesByID", binder);
        if(rset.isEmpty())
        {
            String errorMsg = LocaleResources.getString("csRelatedTypeIDNotExists", null, typeID);
            throw new DataException(errorMsg);
        }

        DataResultSet drset = new DataResultSet();
        drset.copy(rset);
        mergeClassName(drset);

        return drset;
    }

    /**
     * Get information about specified type.
     *
     * @param ws
     * @param name
     * @param isAllowMissing Do not throw exception if type doesn't exist
     * @return Result Set with the type information, including dLinkClassName
     * @throws DataException
     * @throws ServiceException
     */
    public static DataResultSet getTypeInfoByName(Workspace ws, String name, boolean isAllowMissing)
        throws DataException, ServiceException
    {
        if(name == null || name.equals(""))
        {
            String errorMsg = LocaleResources.getString("csRelatedTypeNameMissing", null);
            throw new ServiceException(errorMsg);
        }

        DataBinder binder = new DataBinder();
        binder.putLocal("dLinkTypeName", name);
        ResultSet rset = ws.createResultSet("QrelatedTypesByName", binder);
        // With isAllowMissing, an unknown name yields an empty set instead of an exception.
        // checkNameExists() relies on this.
        if(rset.isEmpty() && !isAllowMissing)
        {
            String errorMsg = LocaleResources.getString("csRelatedTypeNameNotExists", null, name);
            throw new DataException(errorMsg);
        }

        DataResultSet drset = new DataResultSet();
        drset.copy(rset);
        mergeClassName(drset);

        return drset;
    }

    /**
     * Create new related type with the specified class, name and destination name.
     *
     * @param ws
     * @param classID
     * @param name
     * @param destName
     * @param isLinkByName use name rather than ID when relating content item
     * @return New related type ID
     * @throws DataException
     * @throws ServiceException
     */
    public static String addType(Workspace ws, String classID, String name, String destName, boolean isLinkByName)
        throws DataException, ServiceException
    {
        if(classID == null || classID.equals(""))
        {
            String errorMsg = LocaleResources.getString("csRelatedTypeClassIDMissing", null);
            throw new ServiceException(errorMsg);
        }

        String className = getClassName(classID);
        if(className == null)
        {
            String errorMsg = LocaleResources.getString("csRelatedTypeClassIDNotExists", null, classID);
            throw new ServiceException(errorMsg);
        }

        // Names must be unique. This check runs before the ID is reserved, so a duplicate name
        // fails without touching the table.
        checkNameExists(ws, name);
        destName = generateDestinationName(classID, name, destName);

        // The new ID is the current maximum plus one. For example, a maximum of "41" gives "42".
        // An empty table or a value that does not parse starts at 0, giving "1".
        ResultSet rset = ws.createResultSet("QrelatedTypesMaxID", null);
        String typeID = ResultSetUtils.getValue(rset, "dLinkTypeID");
        int typeIDInt = NumberUtils.parseInteger(typeID, 0);
        ++typeIDInt;
        typeID = "" + typeIDInt;

        DataBinder binder = new DataBinder();
        binder.putLocal("dLinkTypeID", typeID);
        binder.putLocal("dLinkClassID", classID);
        binder.putLocal("dLinkTypeName", name);
        binder.putLocal("dLinkTypeDestName", destName);
        // The checkin destination columns mirror the type name and the destination name.
        binder.putLocal("dLinkTypesCheckinDestName", name);
        binder.putLocal("dLinkTypesCheckinDestName2", destName);
        RelatedCommonUtils.putBoolValue(binder, "dIsLinkByName", isLinkByName, false);
        // Types created here are never system types. Only system types are protected from edit and
        // delete below.
        binder.putLocal("dIsSystemLink", "0");
        ws.execute("IrelatedType", binder);

        return typeID;
    }

    /**
     * Edit specified type with the new name, and destination name
     *
     * @param ws
     * @param typeID
     * @param name
     * @param destName
     * @param isLinkByName
     * @return Old info result set
     * @throws DataException
     * @throws ServiceException
     */
    public static DataResultSet editType(Workspace ws, String typeID, String name, String destName, boolean isLinkByName)
        throws DataException, ServiceException
    {
        // getTypeInfo() throws if the type does not exist, so everything below has a valid row.
        // The returned set keeps the values from before the edit.
        DataResultSet drset = getTypeInfo(ws, typeID);

        boolean isSystem = RelatedCommonUtils.getBoolValue(drset, "dIsSystemLink", false);
        String classID = ResultSetUtils.getValue(drset, "dLinkClassID");
        // For a supersede type, the link-by-name flag may change only while no content uses the
        // type.
        if(isSupersedeClass(classID, isSystem))
        {
            checkSupersedeTypeEdit(ws, drset, typeID, isLinkByName);
        }

        String oldName = ResultSetUtils.getValue(drset, "dLinkTypeName");
        // System types always keep their name and destination name. A blank name also means keep
        // the old one.
        if(isSystem || name == null || name.trim().equals(""))
        {
            name = oldName;
        }
        else
        {
            // Uniqueness is checked only when the name really changes, so resaving a type under
            // its own name does not fail.
            if(!name.equals(oldName))
            {
                checkNameExists(ws, name);
            }
        }

        String oldDestName = ResultSetUtils.getValue(drset, "dLinkTypeDestName");
        // A blank destination name keeps the old one, even if the type name changed above.
        if(isSystem || destName == null || destName.trim().equals(""))
        {
            destName = oldDestName;
        }
        else
        {
            // For classes other than PC and CR this yields the empty string, whatever destination
            // name was passed.
            destName = generateDestinationName(classID, name, destName);
        }

        DataBinder binder = new DataBinder();
        binder.putLocal("dLinkTypeID", typeID);
        binder.putLocal("dLinkTypeName", name);
        binder.putLocal("dLinkTypeDestName", destName);
        binder.putLocal("dLinkTypesCheckinDestName", name);
        binder.putLocal("dLinkTypesCheckinDestName2", destName);
        RelatedCommonUtils.putBoolValue(binder, "dIsLinkByName", isLinkByName, false);
        ws.execute("UrelatedType", binder);

        // This runs only when the type no longer links by name.
        if (!isLinkByName)
            RelatedContentUtils.removeMarkedForDeletion(ws, typeID);

        return drset;
    }


    /**
     * Delete specified related type - if the type does't exist fail, if the
     * type is in use, or is a system type fail.
     *
     * @param ws
     * @param cxt
     * @param typeID
     * @return Old info result set before delete
     * @throws DataException
     * @throws ServiceException
     */
    public static DataResultSet deleteType(Workspace ws, ExecutionContext cxt, String typeID)
        throws DataException, ServiceException
    {
        // Checks run in order: the type must exist, must not be a system type, and must not be in
        // use.
        DataResultSet drset = getTypeInfo(ws, typeID);
        String name = ResultSetUtils.getValue(drset, "dLinkTypeName");

        boolean isSystem = RelatedCommonUtils.getBoolValue(drset, "dIsSystemLink", false);
        if(isSystem)
        {
            String errorMsg = LocaleResources.getString("csRelatedTypeIsSystemType", cxt, name);
            throw new ServiceException(errorMsg);
        }

        if(isTypeInUse(ws, typeID))
        {
            String errorMsg = LocaleResources.getString("csRelatedTypeInUse", cxt, name);
            throw new ServiceException(errorMsg);
        }

        DataBinder binder = new DataBinder();
        binder.putLocal("dLinkTypeID", typeID);
        ws.execute("DrelatedType", binder);

        return drset;
    }

    /**
     * Check that the specified type name doesn't exist.
     *
     * @param ws
     * @param name
     * @throws DataException
     * @throws ServiceException
     */
    protected static void checkNameExists(Workspace ws, String name)
        throws DataException, ServiceException
    {
        DataResultSet drset = getTypeInfoByName(ws, name, true);
        if(!drset.isEmpty())
        {
            String errorMsg = LocaleResources.getString("csRelatedTypeNameExists", null, name);
            throw new ServiceException(errorMsg);
        }
    }

    /**
     * Generate the type destination name.
     *
     * @param classID
     * @param name
     * @param destName
     * @return destName, a name derived from name for parent classes without destName, or empty for other classes
     */
    protected static String generateDestinationName(String classID, String name, String destName)
    {
        // Only PC and CR types have a destination name. For example, name "Manual" with no
        // destination name gives "Manual (Parents)". All other classes always get "".
        if(RelatedTypeUtils.isParentClass(classID))
        {
            if(destName == null || destName.equals(""))
            {
                destName = name + " (Parents)";
            }
        }
        else
        {
            destName = "";
        }

        return destName;
    }

    /**
     * Check whether any related content uses the specified type.
     *
     * @param ws
     * @param typeID
     * @return True if the type is in use
     * @throws DataException
     */
    protected static boolean isTypeInUse(Workspace ws, String typeID)
        throws DataException
    {
        DataBinder binder = new DataBinder();
        binder.putLocal("dLinkTypeID", typeID);
        // A type counts as in use if this query returns at least one related content row.
        ResultSet rset = ws.createResultSet("QrelatedContentByTypeID", binder);
        if(!rset.isEmpty())
        {
            return true;
        }

        return false;
    }

    /**
     * Check that a supersede type may be edited.
     *
     * @param ws
     * @param oldTypeInfoSet
     * @param typeID
     * @param isLinkByName
     * @throws DataException
     * @throws ServiceException
     */
    protected static void checkSupersedeTypeEdit(Workspace ws, DataResultSet oldTypeInfoSet, String typeID, boolean isLinkByName)
        throws DataException, ServiceException
    {
        // Changing Is Link By Name is only allowed while the type is not in use

        boolean oldIsLinkByName = RelatedCommonUtils.getBoolValue(oldTypeInfoSet, "dIsLinkByName", false);
        // When the link-by-name flag is unchanged, no usage check is needed and the edit is
        // allowed.
        if (isLinkByName == oldIsLinkByName)
            return;

        if(isTypeInUse(ws, typeID))
        {
            String errorMsg = LocaleResources.getString("csRelatedTypeCannotEditSupersede", null);
            throw new ServiceException(errorMsg);
        }
    }

    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 106801 $";
    }
}
