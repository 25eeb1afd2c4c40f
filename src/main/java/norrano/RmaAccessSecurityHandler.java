package norrano;

import commonutils.cache.CacheHandler;
import commonutils.util.CUCommonUtils;

import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.MutableResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceHandler;
import zendatra.shared.CustomSecurityRightsData;
import zendatra.shared.PluginFilters;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * The RmaAccessSecurityHandler handles the access and security
 * requests for RMA.
 */

public class RmaAccessSecurityHandler extends ServiceHandler
{
  /**
   * Container stored on the service as rmaSessionCachedQueries; it holds the per-type tables below
   * under their own field names, so every handler whose init runs on the same service works with
   * the same table objects.
   */
  public Hashtable m_sessionCachedQueries = null;
  /**
   * Maps a starting folder ID to the Integer privilege produced by the recursive ancestor walk
   * from that folder; filled and read by getRecursiveAclAndSecurityMarkingsPrivilege.
   */
  public Hashtable m_foldersSessionCachedRecursiveACL = null;
  public Hashtable m_foldersSessionCachedACL = null;
  /**
   * Maps a starting category ID to the Integer privilege of its walk up to the series, in the same
   * way as the folder table.
   */
  public Hashtable m_categoriesSessionCachedRecursiveACL = null;
  /**
   * Maps a starting series ID to the Integer privilege of its walk up the parent series chain.
   */
  public Hashtable m_seriesSessionCachedRecursiveACL = null;
  public Hashtable m_categoriesSessionCachedACL = null;

  /**
   * Set in init from the service's handler list; the role-check methods call its rmaAuditFailure
   * before rethrowing, so those methods need that handler to be registered on the service.
   */
  protected RmaCommonHandler m_rmCommonHandler = null;

  /**
   * Initialize the service.  Grab the custom session cached queries.
   * If the queries don't exist, create and set them into the cached object.
   * @param service
   */

  public void init(Service service) throws ServiceException, DataException
  {
    super.init(service);
    // Looked up by class name on the same service; nothing here checks the result for null.
    m_rmCommonHandler = (RmaCommonHandler) m_service.getHandler("norrano.RmaCommonHandler");

    // Reuses tables that another handler on this service has already registered, so recursive
    // privileges computed earlier on this service are returned from cache instead of being
    // recomputed.
    Object paramObj = service.getCachedObject("rmaSessionCachedQueries");
    if (paramObj instanceof Hashtable)
    {
      m_sessionCachedQueries = (Hashtable)paramObj;
      // The inner tables are fetched by the same keys that the else branch stores, so the two
      // branches must keep those key names in step.
      m_foldersSessionCachedRecursiveACL = (Hashtable)m_sessionCachedQueries.get("m_foldersSessionCachedRecursiveACL");
      m_foldersSessionCachedACL = (Hashtable)m_sessionCachedQueries.get("m_foldersSessionCachedACL");
      m_categoriesSessionCachedRecursiveACL = (Hashtable)m_sessionCachedQueries.get("m_categoriesSessionCachedRecursiveACL");
      m_categoriesSessionCachedACL = (Hashtable)m_sessionCachedQueries.get("m_categoriesSessionCachedACL");
      m_seriesSessionCachedRecursiveACL = (Hashtable)m_sessionCachedQueries.get("m_seriesSessionCachedRecursiveACL");
    }
    else
    {
      // Taken by the first handler on this service: it builds empty tables, registers each in the
      // container, and then publishes the container so that later handlers take the branch above.
      m_sessionCachedQueries = new Hashtable();

      m_foldersSessionCachedRecursiveACL = new Hashtable();
      m_foldersSessionCachedACL = new Hashtable();
      m_categoriesSessionCachedRecursiveACL = new Hashtable();
      m_categoriesSessionCachedACL = new Hashtable();
      m_seriesSessionCachedRecursiveACL = new Hashtable();

      m_sessionCachedQueries.put("m_foldersSessionCachedRecursiveACL", m_foldersSessionCachedRecursiveACL);
      m_sessionCachedQueries.put("m_foldersSessionCachedACL", m_foldersSessionCachedACL);
      m_sessionCachedQueries.put("m_categoriesSessionCachedRecursiveACL", m_categoriesSessionCachedRecursiveACL);
      m_sessionCachedQueries.put("m_categoriesSessionCachedACL", m_categoriesSessionCachedACL);
      m_sessionCachedQueries.put("m_seriesSessionCachedRecursiveACL", m_seriesSessionCachedRecursiveACL);
      // The container is published only after all tables are in it, so whoever reads it next finds
      // every key filled.
      service.setCachedObject("rmaSessionCachedQueries", m_sessionCachedQueries);
    }
  }

  /**
   * This method checks the permissions on entries and makes
   * sure the user has access to the entry and also adds
   * access privileges on entries to the result set.  This
   * code does not assume that all entries have the same parent.
   * Once the result set is checked, it is placed into the
   * m_binder under the name of the result set parameter.
   */

  public void rmaGetAccessPrivilegesOnEntries() throws ServiceException, DataException
  {
    // The action's first parameter names the binder result set to filter; with no parameter the
    // method does nothing.
    String strSourceResultSet = m_currentAction.getParamAt(0);
    if(strSourceResultSet != null)
    {
      ResultSet tempResultSet = m_binder.getResultSet(strSourceResultSet);
      DataResultSet destinationResultSet = null;
      // A result set name that is not in the binder is ignored, and the binder is left unchanged.
      if (tempResultSet == null)
      {
        return;
      }

      // Rows are deleted and columns are appended in place, so a result set of any other type is
      // first copied into a DataResultSet, and that copy replaces the original at the end.
      if(tempResultSet instanceof DataResultSet)
      {
         destinationResultSet = (DataResultSet)tempResultSet;
      }
      else
      {
        destinationResultSet = new DataResultSet();
        destinationResultSet.copy(tempResultSet);
      }

      // A set that is empty on entry skips both the check and the exception, and is stored back as
      // is.
      if(!destinationResultSet.isEmpty())
      {
        //now check the result set for the aggregate of the ACL and SecurityMarkings
        rmaGetAccessPrivilegesOnChildEntriesEx(destinationResultSet, false, false, false);

        // If popUpBrowseRma is set, then a new browse column pop-up window
        // is being opened.  In that case, if the entries are all not readable
        // because of security markings and ACL set, don't complain.  Simply
        // display the empty window.
        boolean isRmaConfig = m_service.isConditionVarTrue("IsRmaConfigPage");
        // popUpBrowseRma is optional in the binder; when it is absent or unreadable it counts as
        // false.
        boolean isPopUpBrowseRma = StringUtils.convertToBool(m_binder.getAllowMissing("popUpBrowseRma"), false);

        // The set is empty at this point only if every row was denied and deleted, which happens
        // only when listing of unreadable rows is off, because otherwise denied rows stay in the
        // set.
        if (destinationResultSet.isEmpty())
        // In case of NorraNo Configuration page, do not throw exceptions
        // even if destinationResultSet is empty.
        {
          // don't complain if it is a pop-up browse rma
          // otherwise, cause a service exception by entering the code below
          if (!isRmaConfig && !isPopUpBrowseRma)
          {
            // Reuses the reason text that rmaGetAccessPrivilegesOnChildEntriesEx left in the
            // binder. That text is built only when the set had exactly one row, so after a
            // multi-row check the message is an empty string.
            String privilegeErrorMsg = m_binder.getLocal("PrivilegeErrorMsg");
            if (privilegeErrorMsg == null)
            {
              privilegeErrorMsg = "";
            }
            m_service.createServiceException(null, privilegeErrorMsg);
          }
        }
      }

      // Stores the filtered set under the original name, replacing the source whenever a copy was
      // made.
      m_binder.addResultSet(strSourceResultSet, destinationResultSet);
    }
  }

  /**
   * This method checks the permissions on child entries and makes
   * sure the user has access to the entry and also adds
   * access privileges on entries to the result set.  This
   * code assumes that all entries have the same parent.
   * Once the result set is checked, it is placed into the
   * m_binder under the name of the result set parameter.
   */

  public void rmaGetAccessPrivilegesOnChildEntries() throws ServiceException, DataException
  {
    // Same parameter handling as rmaGetAccessPrivilegesOnEntries: the first action parameter names
    // the binder result set, and a missing name or set leaves the binder untouched.
    String strSourceResultSet = m_currentAction.getParamAt(0);
    if (strSourceResultSet != null)
    {
      ResultSet tempResultSet = m_binder.getResultSet(strSourceResultSet);
      DataResultSet destinationResultSet = null;
      if (tempResultSet == null)
      {
        return;
      }

      // A result set of any other type is copied so that rows can be deleted and flag columns
      // added.
      if (tempResultSet instanceof DataResultSet)
      {
        destinationResultSet = (DataResultSet)tempResultSet;
      }
      else
      {
        destinationResultSet = new DataResultSet();
        destinationResultSet.copy(tempResultSet);
      }

      // Do not complain if destinationResultSet is empty.
      rmaGetAccessPrivilegesOnChildEntriesEx(destinationResultSet, true, true, false);

      // The check ran with haveSameParent true, so the first row's ancestor privilege was applied
      // to every row, and content server group and account checks were enforced; an empty result
      // raises no error here.
      m_binder.addResultSet(strSourceResultSet, destinationResultSet);
    }
  }

  /**
  * This method checks the permissions on each entry in the result
  * set and makes sure the user has access to each entry and also
  * adds the access privileges to the result set.  Entries may have
  * entries with different parents.  The user is not notified if the
  * user does not have access to any of entries in the result set.
  */

  public void rmaGetAccessPrivilegesOnChildEntriesEx(MutableResultSet destinationResultSet, boolean haveSameParent,
    boolean enforceContentServerSecurity, boolean forceCheckWriteAndDelete) throws ServiceException, DataException
  {

    // This condition variable bypasses every check: the set is returned untouched, without the
    // four flag columns, and neither PrivilegeErrorMsg nor totalNoAccess is written.
    if (m_service.isConditionVarTrue("DoNotCheckRmaSecurity"))
    {
     return;
    }

    // A browse asks for the listing mode for its own request through the condition variable,
    // not through the setting shared by all requests.
    boolean isListNoReadAccess = NorraNoHandler.m_isListNoReadAccess || m_service.isConditionVarTrue("rmaListNoReadAccess");
    // A null or empty set does nothing; first() also puts the cursor on the first row, which the
    // single-row message below reads.
    if ((destinationResultSet != null) && (destinationResultSet.first()))
    {
      // Counts rows found with no privilege at all, whether they were deleted or kept with masked
      // values; it is published as totalNoAccess.
      int totalNoAccess = 0;
      int numRows = destinationResultSet.getNumRows();

      String objectID="";
      String objectValue="";
      String privilegeErrorStr = "";
      // Only a single-row request gets a readable reason. It starts with the first column's name
      // and value, for example column dFolderID holding F1 gives dFolderID 'F1' ., and each failed
      // check appends a localized reason to it.
      if(numRows == 1 && destinationResultSet.getNumFields() > 0)
      {
        objectID = destinationResultSet.getFieldName(0);
        objectValue = destinationResultSet.getStringValue(0);
        privilegeErrorStr = objectID + " '" + objectValue + "' .";
      }

      String parentPrevilegeErrorStr = "";

      //add response fields
      String[] fieldNames = {"hasReadAccess", "displayWriteInterface",
        "displayDeleteInterface", "displayAdminInterface"};

      // Each flag column is appended only if it is missing, so repeated calls on the same set do
      // not add duplicates; the array order fixes fieldIndices 0 to 3 as read, write, delete and
      // admin.
      int arrSize = fieldNames.length;
      for(int i=0; i<arrSize; i++)
      {
        if(destinationResultSet.getFieldInfoIndex(fieldNames[i]) < 0)
        {
          Vector<FieldInfo> info = new Vector<FieldInfo>();
          FieldInfo temp = new FieldInfo();
          temp.m_name = fieldNames[i];
          temp.m_type = 6;
          info.addElement(temp);
          destinationResultSet.appendFields(info);
        }
      }

      // Indices are looked up after all appends so that they refer to the final column layout.
      int[] fieldIndices = new int[arrSize];
      for(int i=0; i<arrSize; i++)
      {
        fieldIndices[i] = destinationResultSet.getFieldInfoIndex(fieldNames[i]);
      }

      UserData userData = m_service.getUserData();
      Properties userProperties = userData.getProperties();
      String userMarkings = (String)userProperties.get("uSupplementalMarkings");
      // A user with no supplemental markings gets an empty string, which fails every non-empty
      // document marking in securityMarkingsMatch.
      if(userMarkings == null)
      {
        userMarkings = "";
      }
      String userName = userData.m_name;

      // Holders of admin.noRmaSecurity skip the author, ACL, marking, custom field and script
      // checks below, and the ancestor walk also returns full privilege for them; the closed-entry
      // and group or account checks still apply.
      boolean noRmaSecurityCheck = hasRmaRightsEx(userData, "admin.noRmaSecurity");

      String uClassifiedMarkings = (String)userProperties.get("uClassifiedMarkings");
      if (uClassifiedMarkings == null || uClassifiedMarkings.length() == 0)
      {
        // A blank classified marking is treated as the value No Markings, so it can still be
        // located in the configured marking order.
        uClassifiedMarkings = "No Markings";
      }

      // Wrapping the value as ", X," matches whole entries only; a length above 3 means X is not
      // empty, since ", ," alone is 3 characters.
      String userClassifiedMarkings = ", " + uClassifiedMarkings + ",";

      if(NorraNoHandler.m_useClassifiedMarkings &&
         NorraNoHandler.m_classifiedMarkingOrder != null &&
         NorraNoHandler.m_classifiedMarkingOrder.length() > 0 &&
         userClassifiedMarkings != null && userClassifiedMarkings.length() > 3)
      {
        // The clearance becomes the user's own entry plus every entry after it in the configured
        // order: with order ", A, B, C," and user marking B it becomes ", B, C,", so documents
        // marked B or C match and documents marked A do not. If the marking is not in the order,
        // the wrapped value alone is used.
        int theindex = NorraNoHandler.m_classifiedMarkingOrder.indexOf(userClassifiedMarkings);
        if (theindex >= 0)
        {
         userClassifiedMarkings = NorraNoHandler.m_classifiedMarkingOrder.substring(theindex);
        }
      }
      else
      {
        // An empty clearance fails every document that carries a classified marking, whenever the
        // classified check below is enabled.
        userClassifiedMarkings = "";
      }

      // Users without the folder.openclose right are limited to read-only access on closed
      // entries.
      boolean isCheckclosed = false;
      if ((hasRmaRightsEx(userData, "folder.openclose")) == false)
      {
        isCheckclosed = true;
      }

      // 15 sets all four bits; it stays 15 when none of the three ancestor-related features is
      // enabled, because the ancestor walk is then never run.
      int parentPrivilege=15;
      Workspace ws = m_service.getWorkspace();
      boolean isAlwaysDisplayEditUI = false;

      // When the UI is not access sensitive, or when collaboration security is on but ACLs do not
      // drive the UI, the write, delete and admin flags are shown for every row that is kept,
      // whatever its privilege bits; forceCheckWriteAndDelete turns this off.
      if ( !forceCheckWriteAndDelete &&
           ( !NorraNoHandler.m_isAccessSensitiveUI ||
             ( !NorraNoHandler.m_isACLAccessSensitiveUI &&
               NorraNoHandler.m_useCollaborationSecurity)))
      {
        isAlwaysDisplayEditUI = true;
      }

      if  ( NorraNoHandler.m_useCollaborationSecurity ||
            NorraNoHandler.m_useSupplementalMarkings ||
            NorraNoHandler.m_useClassifiedMarkings )
      {
        // The first row's ancestors are always evaluated here. When haveSameParent is true this
        // single value serves every row; otherwise the loop recomputes it for each row.
        destinationResultSet.first();

        // Get parent's ACL and Security Markings' privelages
        parentPrivilege = getEntityAncestorsAclAndSecurityMarkingsPrivilege(destinationResultSet, ws, 15, userName, userMarkings, userClassifiedMarkings);
        // For a single row, a parent with no privilege adds a reason, and every later check sees
        // privilege 0 and is skipped.
        if (numRows == 1 && parentPrivilege <= 0 )
        {
          parentPrevilegeErrorStr = LocaleResources.getString("wwRmaNoParentPrivilege", m_service);
          privilegeErrorStr = CUCommonUtils.addCommaSeparatedString(privilegeErrorStr, parentPrevilegeErrorStr);
        }
      }

      // Determine privilege on each entry
      destinationResultSet.first();
      while (destinationResultSet.isRowPresent())
      {
        // Rows with different parents each get their own ancestor privilege, paying for one walk
        // per distinct parent; later walks are usually served from the session cache.
        if ( !haveSameParent &&
             ( NorraNoHandler.m_useCollaborationSecurity ||
               NorraNoHandler.m_useSupplementalMarkings ||
               NorraNoHandler.m_useClassifiedMarkings ))
        {
          // Get parent's ACL and Security Markings' privileges
          parentPrivilege = getEntityAncestorsAclAndSecurityMarkingsPrivilege(destinationResultSet, ws, 15, userName, userMarkings, userClassifiedMarkings);
          if (numRows == 1 && parentPrivilege <= 0 )
          {
            parentPrevilegeErrorStr = LocaleResources.getString("wwRmaNoParentPrivilege", m_service);
            privilegeErrorStr = CUCommonUtils.addCommaSeparatedString(privilegeErrorStr, parentPrevilegeErrorStr);
          }
        }

        // Each row starts from its parent's privilege and is only narrowed by ANDing or by being
        // set to 0, so no later check can add a bit.
        int privilege = parentPrivilege;
        if (isCheckclosed)
        {
          String isClosed = ResultSetUtils.getValue(destinationResultSet, "dDerivedIsClosed");
          if(isClosed != null && StringUtils.convertToBool(isClosed, false))
          {
            // Keeps bit 1 only: 15 becomes 1, and 0 stays 0.
            privilege = privilege & 0x1;
          }
        }

        // Check ContentServer security
        if (enforceContentServerSecurity && NorraNoHandler.m_useContentServerSecurity && privilege != 0)
        {
          // Runs only when the caller asks for it (rmaGetAccessPrivilegesOnChildEntries does,
          // rmaGetAccessPrivilegesOnEntries does not) and the setting is on; an empty security
          // group leaves the privilege alone.
          String securityGroup = ResultSetUtils.getValue(destinationResultSet, "dSecurityGroup");
          if (securityGroup != null && securityGroup.length() > 0)
          {
            // ANDs in the user's privilege on the group; for example, if the group yields 3, a
            // privilege of 15 becomes 3.
            privilege = privilege & SecurityUtils.determineGroupPrivilege(userData, securityGroup);
            if (numRows == 1 &&  privilege <= 0 )
            {
              parentPrevilegeErrorStr = LocaleResources.getString("wwRmaNoSecurityGroupPrivilege", m_service);
              privilegeErrorStr = CUCommonUtils.addCommaSeparatedString(privilegeErrorStr, parentPrevilegeErrorStr);
            }
          }

          // The account narrows the privilege only when accounts are enabled and the row has a
          // non-empty account.
          String docAccount = ResultSetUtils.getValue(destinationResultSet, "dDocAccount");
          if (NorraNoHandler.m_useAccounts && privilege != 0 && docAccount != null && docAccount.length() > 0 ) {
            privilege = privilege & SecurityUtils.determineBestAccountPrivilege(userData, docAccount);
            if (numRows == 1 && privilege <= 0) {
              parentPrevilegeErrorStr = LocaleResources.getString("wwRmaNoDocAccountPrivilege", m_service);
              privilegeErrorStr = CUCommonUtils.addCommaSeparatedString(privilegeErrorStr, parentPrevilegeErrorStr);
            }
          }
        }

        String author = ResultSetUtils.getValue(destinationResultSet, "dDocAuthor");
        // The author skips this block unless m_isDenyAuthorFreePass is set, and a row with no
        // author always goes through the checks; names are compared ignoring case.
        if( !noRmaSecurityCheck &&
             ( NorraNoHandler.m_isDenyAuthorFreePass ||
               author == null ||
               !userName.equalsIgnoreCase(author)))
        {
          // outside author, check ACL and Markings

          if (NorraNoHandler.m_useCollaborationSecurity && privilege != 0)
          {
            // The ACL narrows the privilege to one of the cumulative levels that getACLSecurity
            // returns: 0, 1, 3, 7 or 15.
            privilege = privilege & getACLSecurity(m_service, m_binder, destinationResultSet);
            if (numRows == 1 && privilege <= 0)
            {
              parentPrevilegeErrorStr = LocaleResources.getString("wwRmaNoCollaborativeSecurity", m_service);
              privilegeErrorStr = CUCommonUtils.addCommaSeparatedString(privilegeErrorStr, parentPrevilegeErrorStr);
              // When the row has an author who is someone other than the user, the reasons
              // gathered so far are replaced by a single message naming the object value and that
              // author.
              if(author != null && !userName.equalsIgnoreCase(author))
              {
                // user is external, not author.
                parentPrevilegeErrorStr = LocaleResources.getString("wwRmaNoCollaborativeSecurityAccess", m_service, objectValue, author);
                privilegeErrorStr = CUCommonUtils.addCommaSeparatedString("", parentPrevilegeErrorStr);
              }
            }
          }

          if (NorraNoHandler.m_useSupplementalMarkings && privilege != 0)
          {
            // The d-prefixed column is preferred and the x-prefixed one is the fallback. A missing
            // marking column skips the check, while an empty marking passes in
            // securityMarkingsMatch.
            String supplementalMarkings = ResultSetUtils.getValue(destinationResultSet, "dSupplementalMarkings");
            if (supplementalMarkings == null)
            {
              supplementalMarkings = ResultSetUtils.getValue(destinationResultSet, "xSupplementalMarkings");
            }
            if (supplementalMarkings != null)
            {
              // Both sides are trimmed; m_isMatchAllSupplementalMarkings decides whether the user
              // must hold every document marking or just one of them.
              boolean isMatch = securityMarkingsMatch(supplementalMarkings.trim(), userMarkings.trim(), NorraNoHandler.m_isMatchAllSupplementalMarkings);
              if (!isMatch)
              {
                privilege = 0;
                if (numRows == 1 && privilege <= 0)
                {
                  parentPrevilegeErrorStr = LocaleResources.getString("wwRmaNoSupplementaryMarkingMatch", m_service);
                  privilegeErrorStr = CUCommonUtils.addCommaSeparatedString(privilegeErrorStr, parentPrevilegeErrorStr);
                }
              }
            }
          }
          if (NorraNoHandler.m_useClassifiedMarkings && privilege != 0)
          {
            String classifiedMarkings = ResultSetUtils.getValue(destinationResultSet, "dClassifiedMarkings");
            if(classifiedMarkings == null)
            {
              classifiedMarkings = ResultSetUtils.getValue(destinationResultSet, "xClassifiedMarkings");
            }
            if(classifiedMarkings != null)
            {
              // Compares against the expanded clearance built above, using the same match-all
              // setting as supplemental markings.
              boolean isMatch = securityMarkingsMatch(classifiedMarkings, userClassifiedMarkings, NorraNoHandler.m_isMatchAllSupplementalMarkings);
              if(!isMatch)
              {
                privilege = 0;
                if (numRows == 1 &&  privilege <= 0 )
                {
                  parentPrevilegeErrorStr = LocaleResources.getString("wwRmaNoSecurityMarkingMatch", m_service);
                  privilegeErrorStr = CUCommonUtils.addCommaSeparatedString(privilegeErrorStr, parentPrevilegeErrorStr);
                }
              }
            }
          }
          // get list of custom Security Fields and check security.
          // Best of one, all of many for supplemental markings
          if (NorraNoHandler.m_useCustomSupplementalMarkings && privilege != 0)
          {
            // Each row of CustomSupplementalMarkingsFields pairs a document field with a user
            // property and carries its own match-all flag. The first failing row sets the
            // privilege to 0, and the check at the top of the next pass ends the loop.
            ResultSet rsetSpecialFields = SharedObjects.getTable( "CustomSupplementalMarkingsFields" );
            if( rsetSpecialFields != null )
            {
              rsetSpecialFields.first();
              while (rsetSpecialFields.isRowPresent())
              {
                if (privilege == 0 )
                {
                  break;
                }
                String docField = ResultSetUtils.getValue(rsetSpecialFields, "DocMetaField");
                String userField = ResultSetUtils.getValue( rsetSpecialFields, "UserMetaField" );
                String supplementalMarkings = "";
                int dotIndex;
                // A qualified field name keeps only the text after its first dot, for example
                // Docs.xProject becomes xProject; an unqualified name is used whole.
                if (docField != null && ( dotIndex = docField.indexOf(".")) >= 0)
                {
                  docField = docField.substring(dotIndex + 1);
                }
                boolean matchAll = StringUtils.convertToBool(ResultSetUtils.getValue(rsetSpecialFields, "isMatchAll"), false);
                supplementalMarkings = ResultSetUtils.getValue(destinationResultSet, docField);
                // A document with an empty value in the field is not restricted by that field.
                if( supplementalMarkings != null && supplementalMarkings.length() > 0 )
                {
                  String customUserMarkings = (String)userProperties.get(userField);
                  if(customUserMarkings == null)
                  {
                    // A user without the property gets an empty list, so any non-empty document
                    // value fails.
                    customUserMarkings = "";
                  }
                  boolean isMatch = securityMarkingsMatch(supplementalMarkings, customUserMarkings, matchAll);
                  if (!isMatch)
                  {
                    privilege = 0;
                    if (numRows == 1 && privilege <= 0)
                    {
                      parentPrevilegeErrorStr = LocaleResources.getString("wwRmaNoSupplementaryMarkingMatch", m_service);
                      // Match-all rows report their own message.
                      if (matchAll)
                      {
                        // use the respective message here
                        parentPrevilegeErrorStr = LocaleResources.getString("wwRmaNoSupplementaryMarkingMatchForMatchAll", m_service);
                      }
                      privilegeErrorStr = CUCommonUtils.addCommaSeparatedString(privilegeErrorStr, parentPrevilegeErrorStr);
                    }
                  }
                }
                rsetSpecialFields.next();
              }
            }
          }
          // Check Custom Security
          if (NorraNoHandler.m_useCustomSupplementalMarkings && privilege != 0)
          {
            // CustomSecurityAdvancedFields lists fields whose values are option lists with their
            // own ACL, group and account. The full qualified name goes to
            // checkCustomSecurityOptionListSecurity, while only the part after the dot is read
            // from the row.
            ResultSet rsetSpecialFields = SharedObjects.getTable( "CustomSecurityAdvancedFields" );
            if(rsetSpecialFields != null )
            {
              rsetSpecialFields.first();
              while(rsetSpecialFields.isRowPresent())
              {
                if (privilege == 0)
                {
                  break;
                }
                String DocMetaField = ResultSetUtils.getValue(rsetSpecialFields, "DocMetaField");
                String docField = "";
                int dotIndex;
                // Unlike the loop above, a name without a dot leaves docField empty.
                if(DocMetaField != null && ( dotIndex = DocMetaField.indexOf(".")) >= 0)
                {
                  docField = DocMetaField.substring(dotIndex + 1);
                }
                String fieldValue = ResultSetUtils.getValue(destinationResultSet, docField);
                if(fieldValue != null && fieldValue.length() > 0)
                {
                 // Passing 0 requests the service's own access level, or read when that level is
                 // also 0.
                 boolean hasAccess = checkCustomSecurityOptionListSecurity(DocMetaField, fieldValue, m_service,
                  m_binder, 0);
                  if (!hasAccess)
                  {
                    privilege = 0;
                    if (numRows == 1 && privilege <= 0 )
                    {
                      parentPrevilegeErrorStr = LocaleResources.getString("wwRmaNoCustomSecAdvancedPrevilegeError", m_service);
                      privilegeErrorStr = CUCommonUtils.addCommaSeparatedString(privilegeErrorStr, parentPrevilegeErrorStr);
                    }
                  }
                }
                rsetSpecialFields.next();
              }
            }
          }
          // check the custom security scripts
          if(NorraNoHandler.m_isRmaEnableCustomScriptEvaluation && privilege != 0)
          {
            try
            {
              // checkDerived is false, so only the entry's own xSecurityScripts are evaluated, not
              // the scripts inherited from its category or folders. The cast matches what both
              // action methods here pass; any failure, the cast included, lands in the catch below
              // and denies the row.
              boolean hasAccess = isRmaSecurityScriptsAccessAllowed((DataResultSet)destinationResultSet, ws, m_binder, false);
              if (!hasAccess)
              {
                privilege = 0;
                if (numRows == 1 && privilege <= 0)
                {
                  parentPrevilegeErrorStr = LocaleResources.getString("csNorraNoDeniedAccessCustomScript", m_service);
                  privilegeErrorStr = CUCommonUtils.addCommaSeparatedString(privilegeErrorStr, parentPrevilegeErrorStr);
                }
              }
            }
            catch(Exception e)
            {
              //security script error. Do not complain.
              Report.error("rma", "Custom Security Scripts check ", e);
              // Any error, including a failed script query, denies the row after it is logged.
              privilege = 0;
            }
          }
        }

        // Support View user Interface
        if ((privilege & 1) > 0)
        {
          // Flags are only ever written as 1 here; a bit that is denied leaves its cell as it was.
          destinationResultSet.setCurrentValue(fieldIndices[0], "1");
        }
        else
        {
          // When unreadable rows are listed no read-access reason is added, because the row stays
          // visible.
          if (!isListNoReadAccess)
          {
           if (numRows == 1 && privilege <= 0)
           {
              parentPrevilegeErrorStr = LocaleResources.getString("wwRmaNoReadAccess", m_service);
              privilegeErrorStr = CUCommonUtils.addCommaSeparatedString(privilegeErrorStr, parentPrevilegeErrorStr);
           }
          }
        }

        // Support Edit user Interface
        if ((privilege & 2) > 0 ||
	  isAlwaysDisplayEditUI)
        {
          // isAlwaysDisplayEditUI forces the write flag on regardless of bit 2; the delete and
          // admin flags below follow the same rule.
          destinationResultSet.setCurrentValue(fieldIndices[1], "1");
        }
        else
        {
         // Reasons for write, delete and admin are added only when the privilege is 0 overall, so
         // a single row with read but not write adds none.
         if (numRows == 1 &&  privilege <= 0 )
         {
            parentPrevilegeErrorStr = LocaleResources.getString("wwRmaNoWriteAccess", m_service);
            privilegeErrorStr = CUCommonUtils.addCommaSeparatedString(privilegeErrorStr, parentPrevilegeErrorStr);
         }
        }

        // Support Delete user Interface
        if ((privilege & 4) > 0 ||
	    isAlwaysDisplayEditUI)
        {
          destinationResultSet.setCurrentValue(fieldIndices[2], "1");
        }
        else
        {
         if (numRows == 1 &&  privilege <= 0 )
         {
            parentPrevilegeErrorStr = LocaleResources.getString("wwRmaNoDeleteAccess", m_service);
            privilegeErrorStr = CUCommonUtils.addCommaSeparatedString(privilegeErrorStr, parentPrevilegeErrorStr);
         }
        }

        if ((privilege & 8) > 0 ||
	  isAlwaysDisplayEditUI)
        {
          destinationResultSet.setCurrentValue(fieldIndices[3], "1");
        }
        else
        {
         if (numRows == 1 &&  privilege <= 0 )
         {
            parentPrevilegeErrorStr = LocaleResources.getString("wwRmaNoAdminAccess", m_service);
            privilegeErrorStr = CUCommonUtils.addCommaSeparatedString(privilegeErrorStr, parentPrevilegeErrorStr);
         }
        }

        // remove row only if user has no access at all, even READ access

        if (privilege <= 0)
        {
          // Only privilege 0 counts as no access; a read-only row with privilege 1 stays, with
          // just its read flag set.
          totalNoAccess++;
          if (!isListNoReadAccess)
          {
            // No next() follows the delete; the loop continues from the cursor position that
            // deleteCurrentRow leaves.
            destinationResultSet.deleteCurrentRow();
          }
          else
          {
            //Replace the values of the scrambled fields with 'Access Denied'
            int size = destinationResultSet.getNumFields();
            // With listing of unreadable rows on, the row stays, but each column named in
            // m_tblValuesScrambledInPostFilter shows the localized access-denied text instead of
            // its value.
            String strAccessDenied = LocaleResources.getString("wwRmaAccessDenied", m_service);
            for(int i = 0; i < size; i++)
            {
              String fieldName = destinationResultSet.getFieldName(i);
              if(NorraNoHandler.m_tblValuesScrambledInPostFilter.containsKey(fieldName))
              {
                destinationResultSet.setCurrentValue(i, strAccessDenied);
              }
            }

            //setCurrentValue: Read, Write and Delete are false
            destinationResultSet.setCurrentValue(fieldIndices[0], "");
            // The read, write and delete flags are cleared to empty strings, because write and
            // delete may have been set to 1 above through isAlwaysDisplayEditUI.
            destinationResultSet.setCurrentValue(fieldIndices[1], "");
            destinationResultSet.setCurrentValue(fieldIndices[2], "");
            // The row is kept, so the cursor has to advance explicitly.
            destinationResultSet.next();
          }
        }
        else
        {
          destinationResultSet.next();
        }
      }

      // Rewinds the set so that callers reading it start at the first row.
      destinationResultSet.first();

      // rmaGetAccessPrivilegesOnEntries reads this back when the filtered set comes out empty;
      // totalNoAccess is stored as a decimal string.
      m_binder.putLocal("PrivilegeErrorMsg", privilegeErrorStr);
      m_binder.putLocal("totalNoAccess", totalNoAccess + "");
    }
  }

  /**
  * This method checks the permissions on a record by taking the least
  * intersection of the permissions of the entire hierarchy of the attached
  * folders for a record.
  */
  public int rmaGetAccessOnRecord(ResultSet destinationResultSet)
    throws ServiceException, DataException
  {
    // Starts at full privilege; a null set, or one with no current row, returns 15 without any
    // check.
    int privilege = 15;

    // Only the current row is examined; unlike the Ex method, the cursor is not moved to the first
    // row.
    if ((destinationResultSet != null) && (destinationResultSet.isRowPresent()))
    {
      UserData userData = m_service.getUserData();
      Properties userProperties = userData.getProperties();
      // Left null when the property is absent; securityMarkingsMatch then fails any non-empty
      // document marking.
      String userMarkings = (String)userProperties.get("uSupplementalMarkings");
      String userName = userData.m_name;

      // necessary stuff for determining Admin rights
      boolean isInternalUser = StringUtils.convertToBool(userData.getProperty("isInternalSystemUser"), false);
      boolean hasAdminRole = SecurityUtils.isUserOfRole(userData, "admin");
      if(isInternalUser && hasAdminRole)
      {
        // admin has everything
         return 15;
      }

      boolean noRmaSecurityCheck = hasRmaRightsEx(userData, "admin.noRmaSecurity");

      // xIsRecord decides whether the record.delete and record.edit rights are needed.
      boolean isRecord =
        StringUtils.convertToBool(ResultSetUtils.getValue(destinationResultSet, "xIsRecord"), false);

      // The expanded classified clearance, built the same way as in the Ex method.
      String userClassifiedMarkings = getUserClassifiedMarkings(userData);
      Workspace ws = m_service.getWorkspace();

     // Get parent's ACL and Security Markings' privelages
      privilege = getEntityAncestorsAclAndSecurityMarkingsPrivilege(destinationResultSet, ws, 15, userName, userMarkings, userClassifiedMarkings);
      // 0xb is 11, which drops only the delete bit, so 15 becomes 11; this is skipped when the
      // user holds record.delete or DoNotCheckRecordDeleteRight is set.
      if (isRecord && !hasRmaRightsEx(userData, "record.delete") &&
        !m_service.isConditionVarTrue("DoNotCheckRecordDeleteRight"))
      {
        privilege = privilege & 0xb;
      }

      // Records can only be edited if user has record.edit right, or is the
      // author of the folder.
      if (isRecord && !m_service.isConditionVarTrue("DoNotCheckRecordEditRight") &&
        !hasRmaRightsEx(userData, "record.edit"))
      {
        // Without record.edit, editing a record is allowed only through the folder-author
        // exception below.
        boolean allowRecordEdit = false;

        // allow any user who is a folder author to have record editing
        // privilege if this environment variable is set to true
        boolean allowRecordEditIfFolderAuthor = SharedObjects.getEnvValueAsBoolean("RmaAllowRecordEditIfFolderAuthor", false);

        if(allowRecordEditIfFolderAuthor)
        {
          // xFolderID may list several folders; authoring any one of them is enough, and empty
          // entries are skipped.
          String folderID = ResultSetUtils.getValue(destinationResultSet, "xFolderID");
          if (folderID != null && folderID.length() > 0)
          {
            Vector folderV = StringUtils.parseArrayEx(folderID, ',', '^', true);

            for(int i=0; i< folderV.size(); i++)
            {
              String folder = (String)folderV.elementAt(i);
              if(folder == null || folder.length() == 0)
              {
                continue;
              }
              // Folder metadata comes from the query cache, keyed by folder ID.
              DataResultSet resultset = CacheHandler.getCachedQuery(folder, NorraNoHandler.m_folderMetaQuery, m_workspace, m_binder);
              String author = ResultSetUtils.getValue(resultset, "dDocAuthor");
              if(author != null && userName.equalsIgnoreCase(author))
              {
                allowRecordEdit = true;
                break;
              }
            }
          }
        }

        if (!allowRecordEdit)
        {
          // 0xd is 13, which drops only the write bit, so 15 becomes 13 and 11 becomes 9.
          privilege = privilege & 0xd;
        }
      }

      String author = ResultSetUtils.getValue(destinationResultSet, "dDocAuthor");

      // Same author rule as in the Ex method, and admin.noRmaSecurity skips everything below;
      // unlike the Ex method, the ACL check here runs after the marking checks.
      if (!noRmaSecurityCheck &&
        ( NorraNoHandler.m_isDenyAuthorFreePass ||
          author == null ||
          !userName.equalsIgnoreCase(author)))
      {
        // outside author
        if (NorraNoHandler.m_useSupplementalMarkings && privilege != 0)
        {
          String supplementalMarkings = ResultSetUtils.getValue(destinationResultSet, "dSupplementalMarkings");
          if (supplementalMarkings == null)
          {
            supplementalMarkings = ResultSetUtils.getValue(destinationResultSet, "xSupplementalMarkings");
          }
          if (supplementalMarkings != null)
          {
            boolean isMatch = securityMarkingsMatch(supplementalMarkings, userMarkings, NorraNoHandler.m_isMatchAllSupplementalMarkings);
            if (!isMatch)
            {
              privilege = 0;
            }
          }
        }

        if (NorraNoHandler.m_useClassifiedMarkings && privilege != 0)
        {
          String classifiedMarkings = ResultSetUtils.getValue(destinationResultSet, "dClassifiedMarkings");
          if(classifiedMarkings == null)
          {
            classifiedMarkings = ResultSetUtils.getValue(destinationResultSet, "xClassifiedMarkings");
          }
          if(classifiedMarkings != null)
          {
            boolean isMatch = securityMarkingsMatch(classifiedMarkings, userClassifiedMarkings, NorraNoHandler.m_isMatchAllSupplementalMarkings);
            if (!isMatch)
            {
              privilege = 0;
            }
          }
        }

        // get list of custom Security Fields and check security.
        // Best of one, all of many for supplemental markings
        if (NorraNoHandler.m_useCustomSupplementalMarkings && privilege != 0)
        {
          ResultSet rsetSpecialFields = SharedObjects.getTable( "CustomSupplementalMarkingsFields" );
          if( rsetSpecialFields != null )
          {
            rsetSpecialFields.first();
            // The loop stops as soon as one row denies.
            while( rsetSpecialFields.isRowPresent() && privilege != 0 )
            {
              String docField = ResultSetUtils.getValue(rsetSpecialFields, "DocMetaField");
              String userField = ResultSetUtils.getValue(rsetSpecialFields, "UserMetaField");
              boolean matchAll = StringUtils.convertToBool(ResultSetUtils.getValue(rsetSpecialFields, "isMatchAll"), false);
              String supplementalMarkings = "";

              int dotIndex;
              if( docField != null && ( dotIndex = docField.indexOf(".")) >= 0)
              {
                docField = docField.substring(dotIndex + 1);
              }

              supplementalMarkings = ResultSetUtils.getValue(destinationResultSet, docField);

              if( supplementalMarkings != null && supplementalMarkings.length() > 0 )
              {
                String customUserMarkings = (String)userProperties.get(userField);
                // The user's own value is extended with values from the user records of their
                // aliases; for example P0 plus ", P1" gives "P0, P1", so markings held through an
                // alias also match.
                customUserMarkings += getUserAliasCustomFields(m_service, userName, userField);
                boolean isMatch = securityMarkingsMatch(supplementalMarkings, customUserMarkings, matchAll);
                if (!isMatch)
                {
                  privilege = 0;
                }
              }
              rsetSpecialFields.next();
            }
          }

          // Nested inside the supplemental block, so advanced fields are checked only when custom
          // supplemental markings are on, as in the Ex method.
          if (NorraNoHandler.m_useCustomSupplementalMarkings && privilege != 0)
          {
            rsetSpecialFields = SharedObjects.getTable( "CustomSecurityAdvancedFields" );
            if(rsetSpecialFields != null )
            {
              rsetSpecialFields.first();
              while(rsetSpecialFields.isRowPresent() && privilege != 0)
              {
                String DocMetaField = ResultSetUtils.getValue(rsetSpecialFields, "DocMetaField");
                String docField = "";
                int dotIndex;
                if(DocMetaField != null && ( dotIndex = DocMetaField.indexOf(".")) >= 0)
                {
                  docField = DocMetaField.substring(dotIndex + 1);
                }
                String fieldValue = ResultSetUtils.getValue(destinationResultSet, docField);
                if(fieldValue != null && fieldValue.length() > 0)
                {
                  boolean hasAccess = checkCustomSecurityOptionListSecurity(DocMetaField, fieldValue, m_service,
                  m_binder, 0);
                  if (!hasAccess)
                  {
                    privilege = 0;
                    break;
                  }
                }
                rsetSpecialFields.next();
              }
            }
          }
        }

        // The collaboration ACL narrows the privilege last; for example 13 & 7 gives 5, leaving
        // read and delete.
        if (NorraNoHandler.m_useCollaborationSecurity && privilege != 0)
        {
          String privilegeErrorStr = "";
          privilege = privilege & getACLSecurity(m_service, m_binder, destinationResultSet);
        }
      } // admin.noRmaSecurity

      return privilege;
    }

    return privilege;
  }
   /**
   * Gets any remote user project name custom fields from aliases
   * @param service
   * @param userName
   * @param userField
   */
   public static String getUserAliasCustomFields(Service service, String userName, String userField) throws DataException
   {
     // Each value found is appended with a leading comma and space, so the result is either empty
     // or starts with ", " and can be added straight onto an existing marking list.
     String retVal = "";

     Workspace ws = service.getWorkspace();

     DataBinder db = new DataBinder();
     db.putLocal("dUserName", userName);

     DataResultSet drset = new DataResultSet();
     // The user's aliases come from QaliasesForUser; copying them into a DataResultSet supports
     // the cursor walk below.
     drset.copy(ws.createResultSet("QaliasesForUser", db));

     drset.first();
     while(drset.isRowPresent())
     {
        String aliasName = drset.getStringValueByName("dAlias");

        //Load Project Name from Alias UserInfo
        db = new DataBinder();
        // Each alias is looked up as the user record named zz followed by the alias; a fresh
        // binder per alias keeps earlier parameters from carrying over.
        db.putLocal("dName", "zz"+aliasName);
        ResultSet rset = ws.createResultSet("Quser", db);
        if(!rset.isEmpty())
        {
          // Reads the same property name as the user's own custom marking; an empty value adds
          // nothing.
          String aliasProjectName = rset.getStringValueByName(userField);
          if(aliasProjectName != null && aliasProjectName.length() > 0)
          {
            retVal += ", " + aliasProjectName;
          }
        }
        drset.next();
     }
    return retVal;
   }

  /**
   * Returns true when the user has a non-blank classified marking that appears as a whole entry
   * anywhere in the configured marking order, compared ignoring case, and false otherwise. It does
   * not look at where the entry sits in the order, and unlike getUserClassifiedMarkings it does
   * not depend on m_useClassifiedMarkings.
   */
  public static boolean isUserHasHighestClassifiedMarkings(UserData userData)
  {
    Properties userProperties = userData.getProperties();
    if ( userProperties.get("uClassifiedMarkings") == null ||
 	   userProperties.get("uClassifiedMarkings").toString().trim().length() == 0 ) 
    {
	 return false; 
    }
    // Wrapped as ", X," so that only a whole entry of the order matches.
    String userClassifiedMarkings = ", " + (String)userProperties.get("uClassifiedMarkings") + ",";
    if( NorraNoHandler.m_classifiedMarkingOrder != null &&
         NorraNoHandler.m_classifiedMarkingOrder.length() > 0 &&
         userClassifiedMarkings != null && userClassifiedMarkings.length() > 3)
    {
      int theindex = NorraNoHandler.m_classifiedMarkingOrder.toLowerCase().indexOf(userClassifiedMarkings.toLowerCase());
      if(theindex >= 0)
      {
        return true;
      } 
    }
    return false;
  }

  /**
   * Builds the clearance string passed to securityMarkingsMatch. The search is case-sensitive:
   * order ", A, B, C," and marking B give ", B, C,"; a marking that is not in the order gives the
   * wrapped marking alone; classified markings turned off, or no order configured, give an empty
   * string.
   */
  public static String getUserClassifiedMarkings(UserData userData)
  {
    Properties userProperties = userData.getProperties();
  
    String userClassifiedMarkings = ", " + (String)userProperties.get("uClassifiedMarkings") + ",";

    if(NorraNoHandler.m_useClassifiedMarkings &&
       NorraNoHandler.m_classifiedMarkingOrder != null &&
       NorraNoHandler.m_classifiedMarkingOrder.length() > 0 &&
       userClassifiedMarkings != null && userClassifiedMarkings.length() > 3)
    {
      int theindex = NorraNoHandler.m_classifiedMarkingOrder.indexOf(userClassifiedMarkings);
      if (theindex >= 0)
      {
        userClassifiedMarkings = NorraNoHandler.m_classifiedMarkingOrder.substring(theindex);
      } 
    }
    else
    {
      userClassifiedMarkings = "";
    }
    return userClassifiedMarkings;
	}


  /**
   *  Compares the supplemental security markings between two variables;
   *  returns true if they match, false if they don't.
   *  isMatchAll indicates whether or not to match all string segments; 
   *  if this is true and all string segments are not matched, it will
   *  return false.
   */
  public static boolean securityMarkingsMatch(String rawSupplementalMarkings, String rawUserMarkings, boolean isMatchAll)
  {
    // A document with no markings is open to everyone, even to a user with none.
    if (rawSupplementalMarkings == null || rawSupplementalMarkings.length() <= 0)
    {
      return true;
    }
    // A marked document is closed to a user with no markings.
    if (rawUserMarkings == null || rawUserMarkings.length() <= 0)
    {
      return false;
    }
    // Wrapping the user list as ", list," lets each document marking be found as a whole entry
    // bounded by a comma and space before it and a comma after it; the search ignores case.
    String userMarkings = ", " + rawUserMarkings.trim() + ",";
    Vector supplemenentalMarkings = StringUtils.parseArrayEx(rawSupplementalMarkings, ',', '^', true);
    int count = supplemenentalMarkings.size();

    for (int i = 0; i < count; i++) {
      // Example: user "A, B" becomes ", A, B,"; document marking b searches for ", b," in ", a,
      // b," and finds it. In match-any mode the first hit returns true; in match-all mode the
      // first miss returns false.
      if (userMarkings.toLowerCase().indexOf( ", " + ((String)supplemenentalMarkings.elementAt(i)).toLowerCase() + "," ) >= 0) {
        if (isMatchAll) {
          continue;
        } else {
          return true;
        }
      }
      if (isMatchAll) {
        return false;
      }
    }

    // A match-any check that gets here found no hit and fails; a marking string that parses to no
    // entries (count 0) falls through to true.
    if (!isMatchAll && count > 0) {
      return false;
    }
    // it's a match if:
    //		the security markings fields are empty
    // or it's matchall and there were no missed segments
    return true;
  }

  /**
   * Get the entity's ancestors' privilege thats might be less than the current
   * entity.  The entity can be of dFolderID(s) or xFolderID or xCategoryID.
   */
  public int getEntityAncestorsAclAndSecurityMarkingsPrivilege(ResultSet resultSet, Workspace ws,
   int initialPrivilege, String userName, String userMarkings, String userClassifiedMarkings ) throws ServiceException, DataException
  {
    String type = null;
    String seriesID = null;
    String categoryID = null;
    String folderID = null;
    String parentFolderID = null;
    // The result is initialPrivilege ANDed with each ancestor privilege; every caller in this
    // class passes 15.
    int privilege = initialPrivilege;
    // Holders of admin.noRmaSecurity get initialPrivilege back unchanged, and so does every user
    // when collaboration security is off; ancestor folder markings are therefore compared only
    // when collaboration security is on.
    UserData userData = m_service.getUserData();
    // don't enter the privelege checks if the user has the admin.noRmaSecurity right
    if (!hasRmaRightsEx(userData, "admin.noRmaSecurity") && NorraNoHandler.m_useCollaborationSecurity)
    {
      // The ancestor chain to walk is chosen in this order: parent series, series, category,
      // parent folder, then the entry's own folders; only the first one that applies is used.
      String parentSeriesID = ResultSetUtils.getValue(resultSet, "dParentSeriesID");
      seriesID = ResultSetUtils.getValue(resultSet, "dSeriesID");
      categoryID = ResultSetUtils.getValue(resultSet, "dCategoryID");
      if (categoryID == null)
      {
        categoryID = ResultSetUtils.getValue(resultSet, "xCategoryID");
      }

      parentFolderID = ResultSetUtils.getValue(resultSet, "dParentID");
      folderID = ResultSetUtils.getValue(resultSet, "dFolderID");
      if (folderID == null)
      {
        folderID = ResultSetUtils.getValue(resultSet, "xFolderID");
      }

      // Find the lowest entity in the hierarchy and then all its ancestors

      if (parentSeriesID != null)
      {
        // means this *is* a sub-series, get the ancestral privilege
        type = "series";
        // A dParentSeriesID that is present but empty still takes this branch; the walk then stops
        // at once and gives 15. Series and category walks never reach folders, where markings are
        // compared, so no markings are passed to them.
        privilege = privilege & getRecursiveAclAndSecurityMarkingsPrivilege(parentSeriesID, type, ws, userName, null, null);
      }
      else if (seriesID != null && seriesID.length() > 0 )
      {
        // means that this series is top-level in hierarchy, no need to get ancestral privilege
        type = "series";
        privilege = privilege & getRecursiveAclAndSecurityMarkingsPrivilege(seriesID, type, ws, userName, null, null);
      }
      else if (categoryID != null && categoryID.length() > 0)
      {
        type = "category";
        privilege = privilege & getRecursiveAclAndSecurityMarkingsPrivilege(categoryID, type, ws, userName, null, null);
      }
      else if (parentFolderID != null)
      {
        // folderID is for a sub-folder, get the ancestral privilege
        type = "folder";
        // dParentID being present, even when empty, selects this branch; an empty ID makes the
        // walk stop at once with 15.
        privilege = privilege & getRecursiveAclAndSecurityMarkingsPrivilege(parentFolderID, type, ws, userName, userMarkings, userClassifiedMarkings );
      }
      else if (folderID != null)
      {
        type = "folder";
        // A comma-separated xFolderID means the entry is filed in several folders, and it gets the
        // AND of all of them; for example 15 from one and 3 from another give 3.
        if (folderID.indexOf(",") >= 0)
        {
          Vector folderV = StringUtils.parseArrayEx(folderID, ',', '^', true);
          String[] folderA =  StringUtils.convertListToArray(folderV);
          for(int i=0; i < folderA.length; i++)
          {
            if (folderA[i] != null)
            {
              privilege = privilege & getRecursiveAclAndSecurityMarkingsPrivilege(folderA[i], type, ws, userName, userMarkings, userClassifiedMarkings );
            }
          }
        }
        else
        {
          privilege = privilege & getRecursiveAclAndSecurityMarkingsPrivilege(folderID, type, ws, userName, userMarkings, userClassifiedMarkings );
        }
      }
    }
    return privilege;
  }

  /**
  * This method checks whether the person is an author, and if not,
  * gets the ACL privelege of an entity and its ancestors;
  * it also gets the SupplementalSecurityMarking privilege and if
  * any of the security settings have a restrictive rating, it returns
  * no privilege to the entity, else full privilege.
  */
  public int getRecursiveAclAndSecurityMarkingsPrivilege(String id, String type, Workspace ws, String userName, String userMarkings, String userClassifiedMarkings ) throws ServiceException
  {
     Object cachedObject = null;
     // A cached Integer for this starting ID is returned at once; an unknown type returns 15 and
     // is not cached.
     if (type.equals("folder"))
     {
      cachedObject = m_foldersSessionCachedRecursiveACL.get(id);
      if (cachedObject instanceof Integer)
      {
        return ((Integer)cachedObject).intValue();
      }
     }
     else if (type.equals("category"))
     {
      cachedObject = m_categoriesSessionCachedRecursiveACL.get(id);
      if (cachedObject instanceof Integer)
      {
        return ((Integer)cachedObject).intValue();
      }
     }
    else if (type.equals("series"))
    {
      cachedObject = m_seriesSessionCachedRecursiveACL.get(id);
      if (cachedObject instanceof Integer)
      {
        return ((Integer)cachedObject).intValue();
      }
    }
    else
    {
      // no entity type specified
      return 15;
    }

    DataResultSet tempResultSet = new DataResultSet();
    int privilege = 15;
    String currentID = id;
    String currentType = type.toLowerCase();
    // Climbs the hierarchy one level per pass, ANDing each level's ACL into the privilege, and
    // stops at the top or as soon as the privilege reaches 0.
    while (currentID != null && currentID.length() != 0 && currentType != null &&
           currentType.length() != 0 && privilege != 0)
    {
      if (currentType.equalsIgnoreCase("series"))
      {
        try
        {
          if (NorraNoHandler.m_useCollaborationSecurity)
          {
            // Series metadata comes from the query cache. With collaboration security off nothing
            // is loaded, the result set stays empty, and the walk ends after this level.
            tempResultSet = CacheHandler.getCachedQuery(currentID, NorraNoHandler.m_seriesQuery, m_workspace, m_binder);
            if (tempResultSet.first())
            {
              // If the author is a different user then check the ACL
              String author = ResultSetUtils.getValue(tempResultSet, "dDocAuthor");
              // Authors skip the ACL of their own series unless m_isDenyAuthorFreePass is set.
              if (NorraNoHandler.m_isDenyAuthorFreePass ||
                author == null ||
                !userName.equalsIgnoreCase(author))
              {
                privilege = privilege & getACLSecurity(m_service, m_binder, tempResultSet);
              }
            }
          }
        }
        catch (Exception e)
        {
          // A lookup failure is reported through the service and then rethrown, which aborts the
          // whole calculation before anything is cached.
          String msg = LocaleUtils.encodeMessage("csRmaNonExistentSeries", null, currentID);
          m_service.createServiceException(e, msg);
          throw new ServiceException(msg, e);
        }
        currentType = null;
        currentID = null;
        if(tempResultSet.isRowPresent())
        {
          // A series climbs only to its parent series.
          currentID = ResultSetUtils.getValue(tempResultSet, "dParentSeriesID");
          if(currentID != null && currentID.length() != 0)
          {
            currentType = "series";
          }
          else
          {
            currentID = null;
            currentType = null;
          }
        }
      }
      else if (currentType.equalsIgnoreCase("category"))
      {
        try
        {
          if (NorraNoHandler.m_useCollaborationSecurity)
          {
            // Category metadata comes from the query cache under the same author rule.
            tempResultSet = CacheHandler.getCachedQuery(currentID, NorraNoHandler.m_catMetaQuery, m_workspace, m_binder);

            if (tempResultSet.first())
            {
              // If the author is a different user then check the ACL
              String author = ResultSetUtils.getValue(tempResultSet, "dDocAuthor");
              if( NorraNoHandler.m_isDenyAuthorFreePass ||
                author == null ||
                !userName.equalsIgnoreCase(author))
              {
               // outside author, check ACL Markings
               privilege = privilege & getACLSecurity(m_service, m_binder, tempResultSet);
              }
            }
          }
        }
        catch (Exception e)
        {
          String msg = LocaleUtils.encodeMessage("csRmaNonExistentCategory", null, currentID);
          m_service.createServiceException(e, msg);
        }
        currentType = null;
        currentID = null;
        if(tempResultSet.isRowPresent())
        {
          // A category climbs to its series, so a chain that starts at a folder can end at a
          // series.
          currentID = ResultSetUtils.getValue(tempResultSet, "dSeriesID");
          if(currentID != null && currentID.length() != 0)
          {
            currentType = "series";
            continue;
          }
          else
          {
            currentID = null;
            currentType = null;
            continue;
          }
        }
      }
      else if (currentType.equalsIgnoreCase("folder"))
      {
        try
        {
          // Unlike series and categories, folders are loaded regardless of
          // m_useCollaborationSecurity, because their markings are governed by their own settings.
          tempResultSet = CacheHandler.getCachedQuery(currentID, NorraNoHandler.m_folderMetaQuery, m_workspace, m_binder);

          if (tempResultSet.first())
          {
            if ( NorraNoHandler.m_useCollaborationSecurity)
            {
              String author = ResultSetUtils.getValue(tempResultSet, "dDocAuthor");
              if( NorraNoHandler.m_isDenyAuthorFreePass ||
                author == null ||
                !userName.equalsIgnoreCase(author))
              {
                // outside author, check ACL Markings
                privilege = privilege & getACLSecurity(m_service, m_binder, tempResultSet);
              }
            }

            // Folder markings are compared with the markings passed in, so a folder whose markings
            // the user does not match gives 0 to everything filed beneath it.
            if ( NorraNoHandler.m_useSupplementalMarkings && privilege != 0)
            {
              String supplementalMarkings = ResultSetUtils.getValue(tempResultSet, "dSupplementalMarkings");
              if(supplementalMarkings == null)
              {
                supplementalMarkings = ResultSetUtils.getValue(tempResultSet, "xSupplementalMarkings");
              }
              if(supplementalMarkings != null)
              {
                boolean isMatch = securityMarkingsMatch(supplementalMarkings, userMarkings, NorraNoHandler.m_isMatchAllSupplementalMarkings);
                if(!isMatch)
                {
                  privilege = 0;
                }
              }
            }

            if ( NorraNoHandler.m_useClassifiedMarkings && privilege != 0)
            {
              String classifiedMarkings = ResultSetUtils.getValue(tempResultSet, "dClassifiedMarkings");
              if(classifiedMarkings == null)
              {
                classifiedMarkings = ResultSetUtils.getValue(tempResultSet, "xClassifiedMarkings");
              }
              if(classifiedMarkings != null)
              {
                boolean isMatch = securityMarkingsMatch(classifiedMarkings, userClassifiedMarkings, NorraNoHandler.m_isMatchAllSupplementalMarkings);
                if(!isMatch)
                {
                  privilege = 0;
                }
              }
            }
          }
        }
        catch (Exception e)
        {
          String msg = LocaleUtils.encodeMessage("csRmaNonExistentFolder", null, currentID);
          m_service.createServiceException(e, msg);
          throw new ServiceException(msg, e);
        }
        // Find parent folders
        currentType = null;
        currentID = null;

        if(tempResultSet.isRowPresent())
        {
          // A folder climbs to its parent folder; a top-level folder continues to its category,
          // and from there to the series.
          currentID = ResultSetUtils.getValue(tempResultSet, "dParentID");
          if(currentID != null && currentID.length() != 0)
          {
            currentType = "folder";
            continue;
          }
          else
          {
            currentID = ResultSetUtils.getValue(tempResultSet, "dCategoryID");
            if(currentID != null && currentID.length() != 0)
            {
              currentType = "category";
              continue;
            }
        	  else
            {
              currentID = null;
              currentType = null;
              continue;
            }
          }
        }
      }
      else
      {
        // Any other type ends the walk.
        currentID = null;
        currentType = null;
        continue;
      }
    }
    // Store the privilege in the session cache
    if (type.equals("folder"))
    {
      // Cached under the starting ID, so a later lookup of the same ID on this service returns
      // this value without walking again.
      m_foldersSessionCachedRecursiveACL.put(id, new Integer(privilege));
    }
    else if (type.equals("category"))
    {
      m_categoriesSessionCachedRecursiveACL.put(id, new Integer(privilege));
    }
    else if (type.equals("series"))
    {
      m_seriesSessionCachedRecursiveACL.put(id, new Integer(privilege));
    }
    return privilege;
  }

  /**
   * Performs the check to see if the user is a records manager or not.
   */

  public void checkRecordsManager() throws ServiceException, DataException
  {
    try
    {
      // Only the rmaadmin role passes; a failure records audit details in the binder and calls
      // rmaAuditFailure before the exception propagates.
      if (!SecurityUtils.isUserOfRole(m_service.getUserData(), "rmaadmin"))
      {
        throw new ServiceException("Not a records Manager");
      }
    }
    catch (ServiceException e)
    {
      // The thrown exception's text goes to commentDetails, and the localized reason goes to
      // auditDetails.
      m_binder.putLocal("auditDetails", LocaleResources.getString("csNotRecordsManager", null));
      m_binder.putLocal("commentDetails", e.getMessage());
      m_rmCommonHandler.rmaAuditFailure();
      throw e;
    }
  }

  /**
   * Performs the check to see if the user is a privileged user
   * (local records officer or records manager) or not.
   */

  public void checkPrivilegedUser() throws ServiceException, DataException
  {
    try
    {
      UserData userData = m_service.getUserData();
      // Either rmalocalrecordsofficer or rmaadmin passes; anyone else is audited and rejected.
      if (SecurityUtils.isUserOfRole(userData, "rmalocalrecordsofficer"))
      {
        return;
      }
      if (!SecurityUtils.isUserOfRole(userData, "rmaadmin"))
      {
        String msg = "Not a privileged user";
        throw new ServiceException(msg);
      }
    }
    catch (ServiceException e)
    {
      m_binder.putLocal("auditDetails", LocaleResources.getString("csNotPrivilegedUser", null));
      m_binder.putLocal("commentDetails", e.getMessage());
      m_rmCommonHandler.rmaAuditFailure();
      throw e;
    }
  }

  /**
   * Performs the check to see if the user is a records user or not.
   */

  public void checkRecordsUser() throws ServiceException, DataException
  {
    try
    {
      UserData userData = m_service.getUserData();
      // Any of rmalocalrecordsofficer, rmaadmin or rma passes; the audit text reuses
      // csNotPrivilegedUser.
      if (SecurityUtils.isUserOfRole(userData, "rmalocalrecordsofficer"))
      {
        return;
      }
      if (SecurityUtils.isUserOfRole(userData, "rmaadmin"))
      {
        return;
      }
      if (!SecurityUtils.isUserOfRole(userData, "rma"))
      {
        String msg = "Not a records user";
        throw new ServiceException(msg);
      }
    }
    catch (ServiceException e)
    {
      m_binder.putLocal("auditDetails", LocaleResources.getString("csNotPrivilegedUser", null));
      m_binder.putLocal("commentDetails", e.getMessage());
      m_rmCommonHandler.rmaAuditFailure();
      throw e;
    }
  }

  /**
  * Performs no checks.
  */
  public void checkSupplementalSecurity() throws ServiceException, DataException
 {
   return;
 }

  /**
   * Performs the check to see if the user has the correct RM rights in order to be allowed
   * to execute the serice call or not.
   * @exception DataException, ServiceException
   */

  public void hasRmaRights() throws DataException, ServiceException
  {
    // This condition variable skips both the login requirement and the rights test.
    if (m_service.isConditionVarTrue("DoNotCheckRmaRight"))
    {
      return;
    }

    // If 'isForceLogin' is true, require the user to be logged in.
    boolean isForceLogin = StringUtils.convertToBool(m_binder.getLocal("isForceLogin"), false);
    // isForceLogin comes from the request binder; checkForceLogin runs first, so a logged-in user
    // is required before any rights are tested.
    if (isForceLogin)
    {
      m_service.checkForceLogin();
    }
    UserData userData = m_service.getUserData();
    // Each action parameter is a comma-separated rights list; access is granted by the first
    // parameter whose list the user satisfies and that the filter does not veto.
    Vector v = m_currentAction.m_params;
    if (v == null)
    {
      throw new ServiceException("!csActionParamMissing");
    }

    int size = v.size();
    boolean hasRight = false;
    for (int i = 0; i < size; i++)
    {
      String rights = (String)v.elementAt(i);
      if (hasRmaRightsEx(userData, rights))
      {
        // The right and the user reach the hasRmaRights plugin filter through cached objects; a
        // filter can store Boolean false under hasRight to reject, and a missing value counts as
        // accepted.
        m_service.setCachedObject("rights", rights);
        m_service.setCachedObject("UserData", userData);
        PluginFilters.filter("hasRmaRights", m_workspace, m_binder, m_service);
        Boolean hasRightsBool = (Boolean)m_service.getCachedObject("hasRight");
        if((hasRightsBool == null) || hasRightsBool==true)
        {
          hasRight=true;
          break;
        }
      }
    }

    // The error lists every parameter as its subclass name plus localized label, both taken from
    // the rights map entry under rma. followed by the parameter.
    if (!hasRight)
    {
      String rights = "";
      Hashtable rightMap = CustomSecurityRightsData.m_rightMap;
      for (int j = 0; j < size; j++)
      {
        String tmpRights = (String)v.elementAt(j);
        if (tmpRights != null && tmpRights.length() > 0)
        {
          if (rights.length() > 0)
          {
            rights += ", ";
          }
          String rightsLabel = "";
          Properties props = (Properties)rightMap.get("rma." + tmpRights);
          String subClassName = props.getProperty("subClassName");
          String rightLabel = props.getProperty("label");
          rightsLabel = LocaleResources.getString(rightLabel, m_service);
          rights += subClassName + "." + rightsLabel;
        }
      }
      throw new ServiceException(LocaleUtils.encodeMessage("csRMAUserMustHaveRight", null,
        userData.m_name, rights));
    }
  }

  /**
  * If the current user does not have the RM rights specified by the subsequent parameters,
  * return an error if the current user is not the author of the document specified by
  * the first parameter which is the name of the result set.
  */

  public void checkAuthorIfNoRmaRights() throws DataException, ServiceException
  {
    UserData userData = m_service.getUserData();
    Vector v = m_currentAction.m_params;
    int nparams = m_currentAction.getNumParams();

    // Needs the result set name plus at least one rights list.
    if(nparams < 2)
    {
      throw new ServiceException("!cscheckAuthorIfNoRmaRightsRequiresTwoParameters");
    }

    String strResultSetName = (String)v.elementAt(0);
    boolean hasRight = false;

    // Holding any one rights parameter passes without looking at the result set.
    for(int i=1; i<nparams; i++)
    {
      String rights = (String)v.elementAt(i);
      if (hasRmaRightsEx(userData, rights))
      {
        hasRight = true;
        break;
      }
    }

    if(!hasRight)
    {
      // Without such a right, a missing result set or one with no current row passes; otherwise
      // the current row's author must equal the user name exactly, including case, unlike the
      // case-insensitive comparisons elsewhere in this class.
      ResultSet rset = m_binder.getResultSet(strResultSetName);
      if (rset != null && rset.isRowPresent())
      {
        String author = ResultSetUtils.getValue(rset, "dDocAuthor");
        if(author == null || !(author.equals(userData.m_name)))
        {
          throw new ServiceException("!csRmaPermissionDenied");
        }
      }
    }
  }

  /**
   * Returns true if the user has the required RM rights as specified by the rights string
   * @exception DataException, ServiceException
   */
  public static boolean hasRmaRightsEx(UserData userData, String rights) throws DataException, ServiceException
  {   
    // The rights string is lowercased and split on commas; each non-empty entry, trimmed, is
    // checked as rma. followed by that entry, and the first one held returns true. For example
    // "Record.Edit, record.delete" checks rma.record.edit and then rma.record.delete.
    Vector v = StringUtils.parseArray(rights.toLowerCase(), ',', '^');
    boolean hasRight = false;
    if(null != v)
    {
      for (int i = 0; i < v.size(); i++)
      {
        String singleRight = (String)v.elementAt(i);
        if (singleRight==null || singleRight.length()<=0)
        {
          continue;
        }

        singleRight = singleRight.toLowerCase().trim();
        hasRight = CustomSecurityRightsData.hasCustomRights(userData, "rma."+singleRight);
        if (hasRight)
        {
          return hasRight;
        }
      }
    }
    return hasRight;
  }

  /**
   * Performs the check to see if the user has any Rma Admin level rights.
   * @exception DataException, ServiceException
   */
  public boolean hasRmaAdminRights() throws DataException, ServiceException
  {
    UserData userData = m_service.getUserData();
    return hasRmaAdminRightsEx(userData);
  }

  /**
   * Performs the check to see if the user has any Rma Admin level rights.
   * @exception DataException, ServiceException
   */
  public static boolean hasRmaAdminRightsEx(UserData userData) throws DataException, ServiceException
  {
    boolean hasRmaRights = false;
    // Scans every right registered under the rma class and returns true at the first one starting
    // with rma.admin that the user holds; it returns false when the class has no list.
    Vector rightList = (Vector)CustomSecurityRightsData.m_classRightMap.get("rma");
    if (rightList==null)
    {
      return hasRmaRights;
    }
    for (int i=0; i<rightList.size(); i++)
    {
      String fullright = (String)rightList.elementAt(i);
      if (fullright.startsWith("rma.admin"))
      {
        hasRmaRights = CustomSecurityRightsData.hasCustomRights(userData, fullright);
        if (hasRmaRights)
        {
          return hasRmaRights;
        }
      }
    }
    return hasRmaRights;
  }

  /**
   * Return the privilege level of the given result set according to the
   * collaboration security columns.
   * @exception DataException, ServiceException
   */
  public int getACLSecurity(Service service, DataBinder binder, ResultSet rset) throws DataException, ServiceException
  {
    // The levels returned are always cumulative: 15, 7, 3, 1 or 0, each including the bits below
    // it.
    if (rset == null)
    {
      if (SystemUtils.m_verbose)
      {
        Report.trace("rma.security", "getACLSecurity: Result set is empty.  No checks performed", null);
      }
      return 15;
    }

    FieldInfo fi = new FieldInfo();
    // When the row lacks all three collaboration columns, document info merged from the binder is
    // checked instead; if that fails too, full privilege is returned.
    if (!rset.getFieldInfo("xClbraUserList", fi) && !rset.getFieldInfo("xClbraAliasList", fi) && !rset.getFieldInfo("xClbraRoleList", fi))
    {
      rset = RecordsProcessingUtils.mergeDocInfo(binder, service.getWorkspace());
      if (rset == null)
      {
        if (SystemUtils.m_verbose)
        {
          Report.trace("rma.security", "getACLSecurity: No collaboration fields found in result set.  No checks performed", null);
        }
        return 15;
      }
    }

    // If the user is the author, then they get all privileges so check this first

    UserData userData = service.getUserData();
    String userName = userData.m_name;

    String clbraUserList = "";
    String clbraAliasList = "";
    String clbraRoleList = "";
    String author = "";

    int fieldIndex;
    // The author exemption here reads the environment setting directly instead of
    // NorraNoHandler.m_isDenyAuthorFreePass, and compares names case-sensitively.
    boolean isDenyAuthorFreePass = SharedObjects.getEnvValueAsBoolean("NorraNoDenyAuthorFreePassOnRMSecurity", false);

    try
    {
      // A missing dDocAuthor column is swallowed and the checks continue.
      fieldIndex = ResultSetUtils.getIndexMustExist(rset, "dDocAuthor");
      author = rset.getStringValue(fieldIndex);
      if (!isDenyAuthorFreePass && userName.equals(author))
        {
          if (SystemUtils.m_verbose)
          {
            Report.trace("rma.security", "getACLSecurity: Author gets all access privileges.  No checks performed", null);
          }
        return 15;
      }
    } catch (Exception e) {}

    try
    {
      // A missing user or alias column grants full privilege; only the role column is optional.
      fieldIndex = ResultSetUtils.getIndexMustExist(rset, "xClbraUserList");
      clbraUserList = rset.getStringValue(fieldIndex);
      // addEntitySymbols prepares the user and alias lists for hasEntityPrivilege; the role list
      // is used as stored.
      clbraUserList = RecordsProcessingUtils.addEntitySymbols(clbraUserList, "user", false);
      fieldIndex = ResultSetUtils.getIndexMustExist(rset, "xClbraAliasList");
      clbraAliasList = rset.getStringValue(fieldIndex);
      clbraAliasList = RecordsProcessingUtils.addEntitySymbols(clbraAliasList, "alias", false);
      try
      {
        fieldIndex = ResultSetUtils.getIndexMustExist(rset, "xClbraRoleList");
        clbraRoleList = rset.getStringValue(fieldIndex);
      }
      catch(Exception e)
      {
        // roles list may not exist
        clbraRoleList = "";
      }
    }
    catch (Exception e)
    {
      // Collaboration values don't exist in this result set.  Grant all privileges
      return 15;
    }

    // If all collaboration fields are blank, then grant all privileges

    if ((clbraUserList == null || clbraUserList.length() == 0) &&
        (clbraAliasList == null || clbraAliasList.length() == 0) &&
        (clbraRoleList == null || clbraRoleList.length() == 0) &&
        SecurityUtils.m_accessListPrivilegesGrantedWhenEmpty)
    {
      // All-blank lists grant everything only when
      // SecurityUtils.m_accessListPrivilegesGrantedWhenEmpty is set; otherwise they go on to the
      // read test.
      if (SystemUtils.m_verbose)
      {
        Report.trace("rma.security", "getACLSecurity: Collaboration fields were blank.  No checks performed", null);
      }
      return 15;
    }

    // User isn't the author, so start pulling out what privileges the user has

    // User must have at least read access for all future tests to even happen

    boolean hasRead = RecordsProcessingUtils.hasEntityPrivilege(userData, clbraUserList, clbraAliasList, clbraRoleList, 1);
    // Without read access nothing else counts, and the result is 0.
    if (!hasRead)
    {
      if (SystemUtils.m_verbose)
      {
        Report.trace("rma.security", "getACLSecurity: User does not have read access", null);
      }
      return 0;
    }

    // Read access is available, now test for possibly less write access

    boolean isDisplayReadOnlyUI = NorraNoHandler.m_isAccessSensitiveUI &&
      ( NorraNoHandler.m_isACLAccessSensitiveUI || !NorraNoHandler.m_useCollaborationSecurity );

    // This flag is exactly the opposite of isAlwaysDisplayEditUI in the Ex method when write and
    // delete checks are not forced. When it is off, read access alone yields 15. When it is on,
    // the tests stop at the first missing level: no write gives 1, write without delete gives 3,
    // and no admin gives 7.
    if (isDisplayReadOnlyUI)
    {
      boolean hasWrite = RecordsProcessingUtils.hasEntityPrivilege(userData, clbraUserList, clbraAliasList, clbraRoleList, 2);
      if (!hasWrite)
      {
        if (SystemUtils.m_verbose)
        {
          Report.trace("rma.security", "getACLSecurity: User does not have write access", null);
        }
        return 1;
      }

      boolean hasDelete = RecordsProcessingUtils.hasEntityPrivilege(userData, clbraUserList, clbraAliasList, clbraRoleList, 4);
      if (!hasDelete)
      {
        if (SystemUtils.m_verbose)
        {
          Report.trace("rma.security", "getACLSecurity: User does not have delete access", null);
        }
        return 3;
      }

      boolean hasAdmin = RecordsProcessingUtils.hasEntityPrivilege(userData, clbraUserList, clbraAliasList, clbraRoleList, 8);
      if (!hasAdmin)
      {
        if (SystemUtils.m_verbose)
        {
          Report.trace("rma.security", "getACLSecurity: User does not have admin access", null);
        }
        return 7;
      }
      if (SystemUtils.m_verbose)
      {
        Report.trace("rma.security", "getACLSecurity: User has full access", null);
      }
      return 15;
    }
    return 15;
  }

  /**
   * Determine if the current user has the given access to the entity in the
   * given result set.
   * @exception DataException, ServiceException
   */
  public static boolean checkACLSecurity(Service service, DataBinder binder, ResultSet rset, int desiredPriv) throws DataException, ServiceException
  {
    // The boolean form for one desired level. Unlike getACLSecurity it has no author exemption,
    // blank lists always pass, and the user and alias columns are read with getIndexMustExist
    // outside any try.
    if (rset == null)
    {
      if (SystemUtils.m_verbose)
      {
        Report.trace("rma.security", "checkACLSecurity: Result set is empty. No checks performed", null);
      }
      return true;
    }

    FieldInfo fi = new FieldInfo();
    if ((!rset.getFieldInfo("xClbraUserList", fi)) && (!rset.getFieldInfo("xClbraAliasList", fi)) && (!rset.getFieldInfo("xClbraRoleList", fi)))
    {
      rset = RecordsProcessingUtils.mergeDocInfo(binder, service.getWorkspace());
      if (rset == null)
      {
        if (SystemUtils.m_verbose)
        {
          Report.trace("rma.security", "checkACLSecurity: No collaboration fields found in result set. No checks performed", null);
        }
        return true;
      }
    }

    int fieldIndex;
    fieldIndex = ResultSetUtils.getIndexMustExist(rset, "xClbraUserList");
    String clbraUserList = rset.getStringValue(fieldIndex);
    clbraUserList = RecordsProcessingUtils.addEntitySymbols(clbraUserList, "user", false);
    fieldIndex = ResultSetUtils.getIndexMustExist(rset, "xClbraAliasList");
    String clbraAliasList = rset.getStringValue(fieldIndex);
    clbraAliasList = RecordsProcessingUtils.addEntitySymbols(clbraAliasList, "alias", false);
    String clbraRoleList = "";
    try
    {
      fieldIndex = ResultSetUtils.getIndexMustExist(rset, "xClbraRoleList");
      clbraRoleList = rset.getStringValue(fieldIndex);
    }
    catch(Exception e)
    {
      // roles list may not exist
      clbraRoleList = "";
    }
    if ((clbraUserList == null || clbraUserList.length() == 0) &&
        (clbraAliasList == null || clbraAliasList.length() == 0) &&
        (clbraRoleList == null || clbraRoleList.length() == 0))
    {
      if (SystemUtils.m_verbose)
      {
        Report.trace("rma.security", "checkACLSecurity: Collaboration fields were blank. No checks performed", null);
      }
      return true;
    }

    UserData userData = service.getUserData();
    boolean hasRights = RecordsProcessingUtils.hasEntityPrivilege(userData, clbraUserList, clbraAliasList, clbraRoleList, desiredPriv);
    if (SystemUtils.m_verbose)
    {
      Report.trace("rma.security", "checkACLSecurity: User " + (hasRights ? "has" : "does not have") + " access", null);
    }

    return hasRights;
  }

  //CS Security checks on the security Group

  public static boolean checkSecurityGroupSecurity(Service service, ResultSet rset) throws DataException, ServiceException
  {
    // Passes when the row has no group or when the user has any privilege on it; only a group
    // privilege of 0 denies.
    boolean hasRights = true;
    String group = ResultSetUtils.getValue(rset, "dSecurityGroup");
    if (group != null && group.length() > 0)
    {
      UserData userData = service.getUserData();
      if (SecurityUtils.determineGroupPrivilege(userData, group) == 0)
      {
        hasRights = false;
      }
    }
    return hasRights;
  }

  public static boolean checkAccountSecurity( Service service, ResultSet rset, int desiredPriv ) throws DataException, ServiceException
  {
    boolean hasRights = true;
    // Accounts are checked when either accounts or collaboration is enabled and the request does
    // not set IgnoreAccounts; a row with no dDocAccount value passes.
    boolean useAccounts = SecurityUtils.m_useAccounts || SecurityUtils.m_useCollaboration;
    boolean ignoreAccounts = service.isConditionVarTrue( "IgnoreAccounts" );

    if( useAccounts && !ignoreAccounts )
    {
      String account = ResultSetUtils.getValue(rset, "dDocAccount");
      if (account != null)
      {
        UserData userData = service.getUserData();
        if (!SecurityUtils.isAccountAccessible( userData, account, desiredPriv ))
          hasRights = false;
      }
    }

    return hasRights;
  }

  public static boolean checkCustomSecurityOptionListSecurity( String DocMetaField, String fieldValue, Service service, DataBinder binder, int desiredAccessLevel ) throws DataException, ServiceException
  {
    Workspace ws = service.getWorkspace();

    // These properties select the option-list rows for this field and value through
    // QcustomSecurityOptionListsByFieldOption.
    Properties queryProps = new Properties();
    PropParameters args = new PropParameters(queryProps);
    queryProps.put("DocMetaField", DocMetaField);
    queryProps.put("DocMetaFieldOption", fieldValue);

    boolean hasAccess = true;
    UserData userData = service.getUserData();
    // Holders of admin.noRmaSecurity always pass, without the query being run.
    boolean noRmaSecurityCheck = hasRmaRightsEx(userData, "admin.noRmaSecurity");
    if (!noRmaSecurityCheck)
    {
      // 0 means the service's own access level, and read (1) when that level is also 0.
      if (desiredAccessLevel == 0)
      {
        ServiceData serviceData = service.getServiceData();
        desiredAccessLevel = serviceData.m_accessLevel;
        if (desiredAccessLevel == 0)
        {
          desiredAccessLevel = 1;
        }
      }
      ResultSet rset = ws.createResultSet("QcustomSecurityOptionListsByFieldOption", args);
      // A value with no option-list row is unrestricted. Otherwise ACL, security group and account
      // must all pass; they are checked in that order, and each later check is skipped once one
      // fails.
      if (!rset.isEmpty())
      {
        DataResultSet drs = new DataResultSet();
        drs.copy(rset);
        if (!checkACLSecurity( service, binder, drs, desiredAccessLevel))
        {
          hasAccess = false;
        }
        if (hasAccess && !checkSecurityGroupSecurity(service,drs))
        {
          hasAccess = false;
        }
        if (hasAccess && !checkAccountSecurity(service, drs, desiredAccessLevel))
        {
          hasAccess = false;
        }
      }
    }
    return hasAccess;
  }

  public boolean isRmaSecurityScriptsAccessAllowed(DataResultSet destinationResultSet, Workspace ws, DataBinder binder, boolean checkDerived) throws DataException, ServiceException
  {
    boolean hasAccess = true;
    // Script IDs come from the row's xSecurityScripts, plus, when checkDerived is set, those
    // inherited from its category or folders.
    String scripts = ResultSetUtils.getValue(destinationResultSet, "xSecurityScripts");
    String derivedScripts = "";
    if (checkDerived)
    {
      derivedScripts =  rmaGetDerivedSecurityScripts(destinationResultSet, ws, binder);
    }

    if (scripts == null)
    {
      scripts = derivedScripts;
    }
    else if (derivedScripts.length() > 0)
    {
      scripts = scripts + "," + derivedScripts;
    }

    if (scripts != null && scripts.length() > 0)
    {
      // Each non-empty trimmed ID is looked up in QsecurityScript; an ID with no row or no script
      // text is ignored rather than treated as a denial.
      String[] scriptNames = scripts.split(",");
      String scriptEval;
      // One binder is reused for all lookups, with dScriptID overwritten on each pass.
      DataBinder args = new DataBinder();
      for (int i = 0; i < scriptNames.length; i++)
      {
        scriptEval = null;
        String script = scriptNames[i].trim();
        if (script.length() > 0)
        {
          args.putLocal("dScriptID", script);
          ResultSet scriptRS = ws.createResultSet("QsecurityScript", args);
          if (scriptRS.first())
          {
            scriptEval = ResultSetUtils.getValue(scriptRS, "dScriptEval");
          }

          if (scriptEval != null)
          {
            PageMerger pm = m_service.getPageMerger();
            String scriptResult = "1";
            try
            {
              // The script runs in the service's page merger, so it sees the request's data; a
              // runtime error counts as 0, which denies.
              scriptResult = pm.evaluateScript(scriptEval);
            }
            catch(Exception e)
            {
              // Run time script error
              // do not complain
              scriptResult = "0";
            }
            // All scripts run even after one denies; a result that the conversion cannot read
            // counts as true, by the default passed in.
            hasAccess = hasAccess && StringUtils.convertToBool(scriptResult, true);
          }
        }
      }
    }
    return hasAccess;
  }

  public String rmaGetDerivedSecurityScripts(DataResultSet drset, Workspace ws, DataBinder binder) throws ServiceException, DataException
  {
    // Pairs of query name and key column, passed to the query cache.
    String[] catMetaQuery    = new String[]{ "QcatMeta", "dCategoryID" };
    String[] folderMetaQuery = new String[]{ "QfolderMeta", "dFolderID" };

    String scripts = "";
    // A category takes precedence: its own dSecurityScripts is used and the folders are ignored.
    String parentID = ResultSetUtils.getValue(drset, "xCategoryID");
    if ( parentID != null && parentID.length() > 0)
    {
      // parent is category
      DataResultSet parentRset = CacheHandler.getCachedQuery(parentID, catMetaQuery, ws, binder);
      if(parentRset.first())
      {
        scripts = ResultSetUtils.getValue(parentRset, "dSecurityScripts");
      }
    }
    else
    {
      // for folders, get only the derived scripts
      parentID = ResultSetUtils.getValue(drset, "xFolderID");
      if ( parentID != null && parentID.length() > 0)
      {
        // For folders, each filing folder's dDerivedSecurityScripts is appended after a comma, so
        // folders holding s1 and s2 give ",s1,s2"; callers split on commas and skip the empty
        // first piece.
        String[] parentFolders = parentID.split(",");
        for (int i = 0; i < parentFolders.length; i++)
        {
          String folderID = parentFolders[i].trim();
          if (folderID.length() > 0)
          {
            DataResultSet parentRset = CacheHandler.getCachedQuery(folderID, folderMetaQuery, ws, binder);
            if(parentRset.first())
            {
              scripts = scripts + "," + ResultSetUtils.getValue(parentRset, "dDerivedSecurityScripts");
            }
          }
        }
      }
    }
    return scripts;
  }

  /**
   * Returns a fixed release description string and ignores its argument.
   */
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 106801 $";
  }
}
