package norrano;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataException;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.InternetFunctions;
import zendatra.server.PageMerger;
import zendatra.server.ServiceHandler;
import zendatra.server.UserStorage;
import zendatra.server.workflow.WorkflowUtils;
import zendatra.shared.AliasData;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import zendatra.util.IdcVector;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * Service handler filters for retention processing: choosing disposition reviewers, queuing
 * pending vital records or folders, and queuing notification mail for overdue items, pending
 * reviews and failed freezes.
 */
public class RmaProcessingHandler extends ServiceHandler
{
	/**
	 *  Filter to get disposition reviewers.
	 */
	public void computeDispositionReviewers() throws ServiceException, DataException {
		//Should the review task go to author and reviewer?
		boolean notifyBoth = SharedObjects.getEnvValueAsBoolean(
               "RmaNotifyDispReviewerAndCatAuthor",true);

		ArrayList reviewerArr = new ArrayList();
		String reviewers = "";
		boolean isExtProcessDispAction = false;
		String dispReviewer = m_binder.getAllowMissing("dDispReviewer");
		isExtProcessDispAction = StringUtils.convertToBool(
                    (String) m_binder.getAllowMissing("dIsExtApprovalProcess"), false);

		if (!isExtProcessDispAction && dispReviewer != null && dispReviewer.length() > 0)
		{
			boolean isAliasUser = false;
			// A prefix is honoured only when the colon is past position 0, e.g. "alias:Managers"
			// gives type "alias" and name "Managers". With no colon, or a leading one, the whole
			// value is taken as a single user. An unrecognised prefix is dropped and the rest is
			// treated as a plain user.
			int index = dispReviewer.indexOf(":");
			if (index > 0)
			{
				String type = dispReviewer.substring(0, index);
				String tmpDispReviewer = dispReviewer.substring(index + 1);
				if (type != null && type.length() > 0)
				{
					dispReviewer = tmpDispReviewer;
					if (type.equalsIgnoreCase("alias"))
					{
						isAliasUser = true;
						//expand the alias into users
						expandUserListFromAlias(dispReviewer, reviewerArr);
					}
					else if (type.equalsIgnoreCase("script"))
					{
						PageMerger pm = m_service.getPageMerger();
						try
						{
							// The included script is expected to set RmaReviewer, IsReviewerAlias
							// and IsReviewerExternal in local data. Any failure clears
							// dispReviewer, so reviewers stays empty and the category author is
							// added below whatever notifyBoth says.
							pm.evaluateScript("<$include " +
                                      tmpDispReviewer + "$>");
							dispReviewer = (String) m_binder.getLocal("RmaReviewer");
							boolean isReviwerAlias = StringUtils.convertToBool(
                              (String) m_binder.getLocal("IsReviewerAlias"),
                              false);
							boolean isReviewerExternal = StringUtils.convertToBool(
                              (String) m_binder.getLocal("IsReviewerExternal"),
                              false);
						  if (isReviewerExternal) {
                isExtProcessDispAction = true;
              } else if(isReviwerAlias) {
    							isAliasUser = true;
    							//expand the alias into users
    							expandUserListFromAlias(dispReviewer, reviewerArr);
						  }
						} catch (Exception e) {
							Report.trace("rma.disposition",
                               "Unable to evaluate custom retention reviewer script:" , e);
							dispReviewer = null;
						}
					}
				}
			}

			if (dispReviewer != null && dispReviewer.length() > 0)
			{
				// Names are kept wrapped in commas, e.g. ",jsmith,", so the author can be appended
				// as "jsmith,"; the result is ",jsmith,author,".
				reviewers = "," + dispReviewer + ",";
				if (!isAliasUser)
				  reviewerArr.add(dispReviewer);
			}
		}

//Send notification as well to category author, if configured so
if (!isExtProcessDispAction && (notifyBoth || reviewers.length() == 0))
{
  //get assignee
  String author = m_binder.getAllowMissing("dCatAuthor");
  if (author != null)
  {
    if (reviewers.length() > 0)
    {
      reviewers = reviewers + author + ",";
    }
    else
    {
      // reviewers is empty on this branch, so this yields ",author,".
      reviewers = "," + reviewers +  author + ",";
    }
		reviewerArr.add(author);
  }
}

		Properties props = new Properties();
		PropParameters args = new PropParameters(props);

		//Get the approving and the mark complete reviewers.
		ArrayList markCompletUserList = new ArrayList();
	  if (isExtProcessDispAction) {
        // The "EAP-" prefix marks an external approval process. notifyPendingReviews hands such
        // entries to the NotifyExternalApprovalProcess filter instead of mailing them. Any user
        // names collected earlier are discarded.
        reviewers = "EAP-" + dispReviewer;
        reviewerArr.clear();
		    reviewerArr.add("EAP-" + dispReviewer);
    } else {
      getApproveingAndMarkCompleteReviewers(reviewers, reviewerArr, markCompletUserList);
    }
		props.put("dReviewers", reviewers);
		m_binder.putLocal("dReviewers", reviewers);
		ResultSet rset = null;

		// props is reused, so dUser is overwritten on every pass while dReviewers stays set. The
		// existence check keeps a name that appears twice, such as an author who is also the
		// reviewer, from getting a second row.
		for(int i=0; i<reviewerArr.size(); i++)
		{
			props.put("dUser", reviewerArr.get(i));
			//check to see if usre exit or not
			//if user already exists, don't insert it to the dispReviewer table
			rset = m_workspace.createResultSet("QdispReviewer", args);

			if (rset == null || rset.isEmpty())
			  m_workspace.execute("IdispReviewer", args);
		}

		for(int i=0; i<markCompletUserList.size(); i++)
		{
			props.put("dUser", markCompletUserList.get(i));
			// dIsMarkCompUser stays in props from here on, so every later insert in this loop
			// carries it.
			props.put("dIsMarkCompUser", "1");

			//check to see if user exist or not
			//If user already exist, don't insert it to the dispReviewer table
			rset = m_workspace.createResultSet("QdispCompleteReviewer", args);

			if (rset == null || rset.isEmpty())
			  m_workspace.execute("IdispReviewer", args);
		}
	}


    /**
     * Process filter to evaluate the pending vital records and folder.
     */
	public void processPendingVitalRecordsOrFolders() throws ServiceException, DataException {
		// "externalRecord" is handled as "record", but each row's dSource is prefixed to the query
		// names.
		String type = m_currentAction.getParamAt(0);
		boolean isExternalSource = false;
		if (type.equalsIgnoreCase("externalRecord")) {
			type = "record";
			isExternalSource = true;
		}
		String rsetName =  m_binder.getLocal("resultName");

		// Without resultName there is no row set to read, so the action fails instead of doing
		// nothing.
		if (rsetName == null)
		{
		  //Please set value for "resultName" parameter in DataSourceResultSet
  	  String dataSource = m_binder.getLocal("dataSource");
			String msg = LocaleUtils.encodeMessage(
                     "csDataSourceResultSetError", null, dataSource);
			throw new ServiceException(msg);
		}

    ResultSet rset = m_binder.getResultSet(rsetName);
    if (rset == null || rset.isEmpty())
    {
			return;
    }
		// Folders have no document, so dID is fixed at 0 for every row.
		if (type.equals("folder"))
			m_binder.putLocal("dID", "0");
		m_binder.putLocal("dObjectType", type);
    String sourceName = "";
    int numItemsProcessed = 0;
		rset.first();
		while(rset.isRowPresent())
		{
			// The lock is extended per row because this loop can run long over large result sets.
			RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);
			// Leaving this block skips the row but still moves on to the next one
			processRow:
			{
			if (type.equals("record")) {
				//First we need to get the dDocName, dID and dDocTitle
				String recordQuery = "QdocInfo";
				if (isExternalSource) {
					sourceName = ResultSetUtils.getValue(rset, "dSource");
					recordQuery = sourceName + "QexternalDocInfo";
				}
				Properties props = new Properties();
				String vitalType = ResultSetUtils.getValue(rset, "dType");
				String vitalReviewID = ResultSetUtils.getValue(rset, "dVitalReviewID");
				// Any row without enough data to name its document is skipped. dObjectID,
				// dObjectName and dID are only set once all of them are present.
				if (vitalReviewID == null || vitalReviewID.length() == 0)
					break processRow;
				props.put("dID", vitalReviewID);

				if (vitalType != null && vitalType.equalsIgnoreCase("category"))
				{
					String vitalID = ResultSetUtils.getValue(rset, "dVitalID");
					if (vitalID != null && vitalID.length() == 0)
						break processRow;
					props.put("dVitalID", vitalID);

					recordQuery = "QcategoryVitalRecord";
					if (isExternalSource) {
						recordQuery = sourceName + "QcategoryVitalRecord";
					}
				}

				PropParameters args = new PropParameters(props);
		 		ResultSet docInfo
		 			= m_workspace.createResultSet(recordQuery, args);
				if (docInfo == null || docInfo.isEmpty())
					break processRow;

				String docName = ResultSetUtils.getValue(docInfo, "dDocName");
				if (docName == null || docName.length() == 0)
					break processRow;

				String dID = ResultSetUtils.getValue(docInfo, "dID");
				if (dID == null || dID.length() == 0)
					break processRow;

				String docTitle = ResultSetUtils.getValue(docInfo, "dDocTitle");
				if (docTitle == null || docTitle.length() == 0)
					break processRow;

				//reset m_binder with above info
				m_binder.putLocal("dObjectID", docName);
				m_binder.putLocal("dObjectName", docTitle);
				m_binder.putLocal("dID", dID);
			}

			// Rows with no reviewer are assigned to "RmaReviewer".
			String reviewer = ResultSetUtils.getValue(rset, "dVitalReviewer");
			if (reviewer == null || reviewer.length() == 0)
				reviewer = "RmaReviewer";

			m_binder.putLocal("dVitalReviewer", reviewer);

			//See if this vital folder or record already exist in pendingVital table or not
			String existsQuery = "QexistPendingVital";
			if (isExternalSource) {
				existsQuery = sourceName + "QexistPendingVital";
			}
			// The check runs against the binder, so it sees the dObjectID, dID, dObjectType and
			// dVitalReviewer set for this row.
			ResultSet existVitalPending
				 = m_workspace.createResultSet(existsQuery, m_binder);

			if (existVitalPending == null || existVitalPending.isEmpty())
			{
				// The due date is the current time.
				String dateStr = LocaleUtils.formatODBC(new Date());
				if (dateStr == null)
					dateStr = "";
				m_binder.putLocal("dDueDate", dateStr);

				//if it has not been in pendingVital table yet, add it to pendingVital table
				String insertQuery = "IpendingVital";
				if (isExternalSource) {
					insertQuery = sourceName + "IpendingVital";
				}
				m_workspace.execute(insertQuery, m_binder);
        // Only new inserts are counted; rows already pending or skipped are not.
        numItemsProcessed++;
			}
			}

			rset.next();
		}
    // The count is reported only when a performance monitor has been cached on the service.
    HashMap timerHash = (HashMap)  m_service.getCachedObject("rmaPerformanceMonitor");
    if (null != timerHash)
    {
      timerHash.put("numItemsProcessed", new Long(numItemsProcessed));
    }
	}

	/**
	 * Filter to loop through the result set to find the user and send
	 * mail to reviewer and reviewer's delegate.
	 */
	public void notifyOverdueUsers() throws ServiceException, DataException
	{
		// The PcmDoNotNotifyOverdueUsers setting turns off all overdue mail.
		boolean isNotNotifyAuthors = SharedObjects.getEnvValueAsBoolean(
               "PcmDoNotNotifyOverdueUsers", false);
		if (isNotNotifyAuthors)
			return;

		String resultSetName = m_currentAction.getParamAt(0);
		String userField = m_currentAction.getParamAt(1);
		String subject = m_currentAction.getParamAt(2);
		String altSubject = m_currentAction.getParamAt(3);

		subject = LocaleResources.getString(subject, m_service);

		ResultSet rset = m_binder.getResultSet(resultSetName);

		Hashtable usersList = new Hashtable();
		// Always false here, so a user with an alternate reviewer gets no copy; only the alternate
		// is mailed.
		boolean notifyBoth = false;
		if (rset != null && !rset.isEmpty())
		{
			//Send mail to the configured PCM reviewers first
			String pcmReviewers = SharedObjects.getEnvironmentValue("PcmReviewer");

			// A comma-separated list with '^' as escape. These reviewers are mailed first, and
			// recording them in usersList stops a second mail when they also appear in a row.
			Vector reviewers = StringUtils.parseArrayEx(pcmReviewers, ',', '^', true);
			if (reviewers != null)
			{
				for (int i=0; i<reviewers.size(); i++)
				{
					RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);
					String pcmReviewer = (String) reviewers.elementAt(i);
					if (pcmReviewer != null && pcmReviewer.length() > 0)
					{
						// dRequestor must be set before queuing, because the queued mail takes a
						// copy of local data.
						m_binder.putLocal("dRequestor", pcmReviewer);
						addToMailQueue(pcmReviewer, subject, altSubject,
							notifyBoth, true, "OVERDUE_NOTIFY_MAIL");
						usersList.put(pcmReviewer, pcmReviewer);
					}
				}
			}

			rset.first();
			while(rset.isRowPresent())
			{
				RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);
				String users = ResultSetUtils.getValue(rset, userField);
				if (users  != null && users.length() > 0)
				{
					Vector usersV = StringUtils.parseArrayEx(users, ',', '^', true);
					if (usersV != null)
					{
						for (int i=0; i<usersV.size(); i++)
						{
							String user = (String) usersV.elementAt(i);
							if (user != null && user.length() > 0 &&
								usersList.get(user) == null)
							{
								m_binder.putLocal("dRequestor", user);
								addToMailQueue(user, subject, altSubject,
									notifyBoth, false, "OVERDUE_NOTIFY_MAIL");
								usersList.put(user, user);
							}
						}
					}
				}
				rset.next();
			}

			// Send the mails in the mail queue.
			InternetFunctions.sendMailInQueue(m_service);
		}
 	}

   /**
    * Filter to loop through the result set to find the user and send
    * mail to reviewer.
    */
   public void notifyPendingReviews() throws ServiceException, DataException {
       boolean isNotNotifyAuthors = SharedObjects.getEnvValueAsBoolean(
           "RmaDoNotNotifyAuthors", false);
       if (isNotNotifyAuthors) {
           return;
       }

       String resultSetName = m_currentAction.getParamAt(0);
       String userField = m_currentAction.getParamAt (1);
       String subject = m_currentAction.getParamAt (2);
       String altSubject = m_currentAction.getParamAt(3);

       subject = LocaleResources.getString(subject, m_service);

		ResultSet rset = m_binder.getResultSet(resultSetName);

		// usersList removes duplicates across all rows, so each name is mailed at most once.
		Hashtable<String,String> usersList = new Hashtable<String, String>();
		HashSet<String> extProcessList = new HashSet<String>();
		//Should the mail go to both the reviewer and the alternate reviewer?
		boolean notifyBoth = SharedObjects.getEnvValueAsBoolean(
               "RmaNotifyReviewerAndAlternateReviewer",false);

		Vector<UserData> userList = new IdcVector<UserData>();
		Vector<String> users = new IdcVector<String>();
		Vector<String> aliases = new IdcVector<String>();
		AliasData aliasData = (AliasData) SharedObjects.getTable("Alias");

		// An empty result set returns before any external approval process is notified.
		if (rset == null || rset.isEmpty())
           return;

    // buildUsersList takes pairs of name and "0". The RmaReviewers alias is always expanded, even
    // when no row names it.
    aliases.addElement("RmaReviewers");
		aliases.addElement("0");

		rset.first();
		while (rset.isRowPresent()) {
			RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);
			String tempUsers = ResultSetUtils.getValue(rset, userField);
			if (tempUsers != null && tempUsers.length() > 0)
			{
				Vector usersV = StringUtils.parseArrayEx(tempUsers, ',', '^', true);
				if (usersV != null)
				{
					for (int i=0; i<usersV.size(); i++)
					{
						String user = (String) usersV.elementAt(i);
						if (user != null && user.length() > 0)
						{
							if (user.startsWith("EAP-")) {
								// This is an external approval process reviewer. Do not add to mail queue.
								extProcessList.add(user);
							} else {
								if (usersList.get(user) == null) {
									usersList.put(user, user);
									aliasData.first();
									// A name found in column 0 of the Alias table goes into
									// aliases for expansion; any other name is treated as a single
									// user.
									if (aliasData.findRow(0, user) != null)
									{
										aliases.addElement(user);
										aliases.addElement("0");
									}
									else
									{
										users.addElement(user);
										users.addElement("0");
									}
								}
							}
						}
					}
				}
			}
			rset.next();
		}

      //Let the external approval processes be notified through the filter
      Iterator it = extProcessList.iterator();
      while (it.hasNext()) {
        RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);
        String dExtProcessName = (String) it.next();
        m_binder.putLocal("dExtProcessName", dExtProcessName);
        PluginFilters.filter("NotifyExternalApprovalProcess", m_workspace, m_binder, m_service);
        // Removed after each filter call so the value does not leak into local data copied into
        // queued mail.
        m_binder.removeLocal("dExtProcessName");
      }

      WorkflowUtils.buildUsersList(users, aliases, userList, m_workspace, m_service, 0);
      // Users who are members of RmaReviewers are flagged so the template gets
      // isDefaultReviewer=1.
      String[][] rmaReviewerList = aliasData.getUsers("RmaReviewers");

      //Add to mail queue
      if (userList.size() > 0) {
        for (int i=0; i<userList.size(); i++) {
				  RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);
          UserData userData = (UserData) userList.elementAt(i);
          boolean isRmaReviewer = false;
          for (int j=0; j<rmaReviewerList.length; j++) {
            if (userData.m_name.equals(rmaReviewerList[j][0])) {
              isRmaReviewer = true;
              break;
            }
          }
          addToMailQueue(userData.m_name, subject, altSubject, notifyBoth,
                         isRmaReviewer, "PENDING_REVIEW_MAIL");
        }

        //Set SysAdminAddress as the from of the email
        String sysadminAddress = SharedObjects.getEnvironmentValue("SysAdminAddress");
        if (sysadminAddress != null && sysadminAddress.length() > 0)
          m_binder.putLocal("emailFromAddress", sysadminAddress);

        // Send the mails in the mail queue.
        InternetFunctions.sendMailInQueue(m_service);
      }
}


    /**
    * Filter to loop through the result set to find the user and send
    * mail to reviewer.
    */
    public void notifyFailedFreezes() throws ServiceException, DataException {
        boolean isNotNotifyAuthors = SharedObjects.getEnvValueAsBoolean(
               "RmaDoNotNotifyAuthors", false);
        if (isNotNotifyAuthors)
           return;

        String resultSetName = m_currentAction.getParamAt(0);
        String userField = m_currentAction.getParamAt (1);
        String subject = m_currentAction.getParamAt (2);
        String altSubject = m_currentAction.getParamAt(3);

        subject = LocaleResources.getString(subject, m_service);

        ResultSet rset = m_binder.getResultSet(resultSetName);

        Hashtable usersList = new Hashtable();
        //Should the mail go to both the reviewer and the alternate reviewer?
        boolean notifyBoth = SharedObjects.getEnvValueAsBoolean(
               "RmaNotifyReviewerAndAlternateReviewer",false);

        if (rset != null && !rset.isEmpty()) {
            //Send mail to the configured RMA reviewers first
            String rmaReviewers = SharedObjects.getEnvironmentValue("RmaReviewer");
            // Configured RmaReviewer users are mailed first, and usersList keeps them from being
            // mailed again for a row.
            Vector reviewers = StringUtils.parseArrayEx(rmaReviewers, ',', '^', true);
            if (reviewers != null) {
                for (int i=0; i<reviewers.size(); i++) {
					RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);
                    String rmaReviewer = (String) reviewers.elementAt(i);
                    if (rmaReviewer != null && rmaReviewer.length() > 0) {
                        addToMailQueue(rmaReviewer, subject, altSubject,
                            notifyBoth, true, "FAILED_FREEZE_MAIL");
                        usersList.put(rmaReviewer, rmaReviewer);
                    }
                }
            }

            rset.first();
            while(rset.isRowPresent()) {
				RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);
                String users = ResultSetUtils.getValue(rset, userField);
                if (users  != null && users.length() > 0) {
                    Vector usersV = StringUtils.parseArrayEx(users, ',', '^', true);
                    if (usersV != null) {
                        for (int i=0; i<usersV.size(); i++) {
                            String user = (String) usersV.elementAt(i);
                            if (user != null && user.length() > 0 &&
                                usersList.get(user) == null) {
                                addToMailQueue(user, subject, altSubject,
                                    notifyBoth, false, "FAILED_FREEZE_MAIL");
                                usersList.put(user, user);
                            }
                        }
                    }
                }
                rset.next();
            }

            // Send the mails in the mail queue.
            InternetFunctions.sendMailInQueue(m_service);
        }
   }

 	/**
 	 * A user without a profile gets no mail, and neither does that user's alternate.
 	 * isDefaultReviewer is set only around the queuing, so it appears only in this user's queued
 	 * copies.
 	 */
 	protected void addToMailQueue(String user, String subject,
					  String altSubject, boolean notifyBoth,
                      boolean isRmaReviewer, String mailTemplate)
    throws ServiceException, DataException {
        UserData userData = null;
         UserData altUserData = null;
         userData = UserStorage.retrieveUserDatabaseProfileData(user,
             m_workspace, m_service);
         if (userData == null)
            return;

        if (isRmaReviewer)
            m_binder.putLocal("isDefaultReviewer", "1");

         String altReviewer = userData.getProperty("RmaAlternateReviewer");
         if (altReviewer  != null && altReviewer.length() > 0) {
            altUserData =
                  UserStorage.retrieveUserDatabaseProfileData(
                      altReviewer, m_workspace, m_service);
         }

//Alt user first if exists
        if (altUserData != null)
          addToMailQueueEx(altUserData, subject, mailTemplate);

      // If an alternate with a profile exists, the user is mailed only when notifyBoth is set;
      // otherwise the user is always mailed.
      if (notifyBoth || altUserData == null)
        addToMailQueueEx(userData, subject, mailTemplate);

        if (isRmaReviewer)
            m_binder.putLocal("isDefaultReviewer", "0");
 	}

  /**
   * Profiles without dEmail are skipped silently. The queue is cached on the service and shared by
   * every call until sendMailInQueue runs.
   */
  protected void addToMailQueueEx(UserData userData, String subject,
                                  String mailTemplate) {
			String email = userData.getProperty("dEmail");
      if (email == null || email.length() == 0)
        return;
      //Clone local data so each queued mail keeps its own copy
         Vector mailQueue = (Vector) m_service.getCachedObject("MailQueue");
         if (mailQueue == null)
         {
            mailQueue = new Vector();
            m_service.setCachedObject("MailQueue", (Object) mailQueue);
         }
         Vector users = new Vector();
         users.addElement(userData);
         // A snapshot of local data as it is now; later binder changes do not reach this mail.
         Properties props = (Properties) m_binder.getLocalData().clone();
         props.put("mailTemplate", mailTemplate);
         props.put("mailSubject", subject);
         props.put("mailUserInfos",
          InternetFunctions.createMailUserInfoString(users));
         mailQueue.addElement(props);
  }

  /**
   * Convenience overload that passes null for the last argument.
   */
  public Date getActionDueDate(ResultSet inputRset, String derivedTriggerType, String derivedEventTrigger, boolean isRecord)
                               throws ServiceException, DataException {
		return getActionDueDate(inputRset, derivedTriggerType, derivedEventTrigger, isRecord, null);
	}

}
