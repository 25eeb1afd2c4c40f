/*
 * Moves automated profiles and their rules out of the old profiles folder layout into a separate
 * simpleprofiles layout during an install upgrade. doUpgrade stores the migration environment in
 * the static m_env, then runs a system pass over data/ and a pass over each user directory found
 * two levels below data/users/profiles/. For each metadata set folder, the profile and rule list
 * files are split first. Then every profile_ and rule_ file marked dpIsAutomatedProfile is
 * converted into a new binder with simple-profile keys, written under simpleprofiles, and deleted
 * from the old folder. The document set keeps its old folder and lists for the non-automated
 * entries, while the old folder of any other set is deleted.
 */
package norrano;

import zendatra.apputilities.installer.MigrateItem;
import zendatra.apputilities.installer.MigrationEnvironment;
import zendatra.common.FileUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.resource.ResourceUtils;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

public class RmaSimpleProfilesUpgradeHandler
{
	/**
	 * Column layout for the empty profile list that upgradeProfileList uses when dpprofiles.hda
	 * has no result set named after the metadata set.
	 */
	public static String [] m_profileListFields =
		{ "dpName", "dpDescription", "dpTriggerValue", "dpDisplayLabel" };

	/**
	 * Column layout for the empty rule list that upgradeRuleList uses in the same fallback case.
	 */
	public static String [] m_ruleListFields =
		{ "dpRuleName", "dpRuleDescription" };
	
	/**
	 * Static state shared by all upgrade methods. doUpgrade sets it, and the two passes read paths
	 * from it, so calling upgradeSystemProfiles or upgradeUserProfiles before doUpgrade
	 * dereferences null.
	 */
	public static MigrationEnvironment m_env = null;


	/** 
	* Performs the upgrade operation.  
	* @throws DataException
	* @throws ServiceException
	*/
	public static void doUpgrade( MigrateItem upgrader_ ) throws DataException, ServiceException
	{
		// Must be assigned before the two passes below, since both build their root paths from
		// m_targetZendatraDir.
		m_env = upgrader_.m_environment ;

		upgradeSystemProfiles();
		upgradeUserProfiles();
	}


	protected static void upgradeSystemProfiles() throws DataException, ServiceException
	{
		// The system pass uses data/ as the parent, so it reads data/profiles/ and writes
		// data/simpleprofiles/.
		String dataDir = m_env.m_targetZendatraDir + "data/";
		upgradeProfiles( dataDir );
	}

	public static void upgradeUserProfiles() throws DataException, ServiceException
	{
		// The layout is data/users/profiles/<group>/<user>/. Each user directory is treated like
		// data/ and gets its own profiles and simpleprofiles subfolders.
		String usersProfilesDir = m_env.m_targetZendatraDir + "data/users/profiles/";
		File usersProfilesFile = new File( usersProfilesDir );
		// With no user profiles folder there is nothing to migrate, and the system pass has
		// already run.
		if( !usersProfilesFile.exists() )
		{
			return;
		}

		File [] subUserGroupFiles = usersProfilesFile.listFiles();
		int numSubGroups = subUserGroupFiles.length;
		for( int i = 0; i < numSubGroups; ++i )
		{
			File subGroupFile = subUserGroupFiles[ i ];
			// Plain files at group level are skipped; the code descends only into directories,
			// both here and at user level.
			if( subGroupFile.isDirectory() == true )
			{
				File [] userFiles = subGroupFile.listFiles();
				int numUsers = userFiles.length;
				for( int j = 0; j < numUsers; ++j )
				{
					File userFile = userFiles[ j ];
					if( userFile.isDirectory() == true )
					{
						String userDir = userFile.getAbsolutePath();
						// upgradeProfiles appends "profiles/" directly to this string, so the
						// absolute path needs a trailing separator before it is passed on.
						userDir = FileUtils.directorySlashesEx( userDir, true );
						upgradeProfiles( userDir );
					}
				}
			}
		}
	}

	protected static void upgradeProfiles( String parentDir ) throws DataException, ServiceException
	{
		// parentDir must end with a separator, as both the system path and the user paths do.
		String profilesDir = parentDir + "profiles/";
		File profilesFile = new File( profilesDir );
		// Without an old profiles folder there is nothing to convert, and no simpleprofiles folder
		// is created.
		if( !profilesFile.exists() )
		{
			return;
		}

		String simpleProfilesDir = parentDir + "simpleprofiles/";
		// The target root is created before any metadata set writes into it.
		FileUtils.checkOrCreateDirectoryPrepareForLocks( simpleProfilesDir, 2, true );

		// Upgrade each metadata set profiles.
		File [] metadataSetFiles = profilesFile.listFiles();
		int numMetadataSets = metadataSetFiles.length;
		for( int i = 0; i < numMetadataSets; ++i )
		{
			File metadataSetFile = metadataSetFiles[ i ];
			// Each subdirectory is one metadata set, named by its folder, for example "document".
			// Files lying directly in profiles/ are not touched.
			if( metadataSetFile.isDirectory() == true )
			{
				String metadataSetName = metadataSetFile.getName();
				upgradeMetadataSets( metadataSetName, profilesDir, simpleProfilesDir );
			}
		}
	}

	protected static void upgradeMetadataSets( String metadataSetName, String profilesDir,
		String simpleProfilesDir ) throws DataException, ServiceException
	{
		// From here on both paths point at the per-set folders, for example .../profiles/document/
		// and .../simpleprofiles/document/.
		profilesDir = profilesDir + metadataSetName + "/";
		simpleProfilesDir = simpleProfilesDir + metadataSetName + "/";
		FileUtils.checkOrCreateDirectoryPrepareForLocks( simpleProfilesDir, 3, true );

		// The list files are handled before the per-file loop. For the document set,
		// upgradeProfileList and upgradeRuleList open each profile_ and rule_ file to read
		// dpIsAutomatedProfile, and the loop below deletes migrated files, so those files must
		// still be present when the lists are split.
		upgradeProfileList( metadataSetName, profilesDir, simpleProfilesDir );
		upgradeRuleList( metadataSetName, profilesDir, simpleProfilesDir );

		// Migrate profiles and rules.
		File profileFile = new File( profilesDir );
		// The listing is taken after the list files were handled. Neither dpprofiles.hda nor
		// dprules.hda matches the prefixes checked below.
		File [] files = profileFile.listFiles();
		int numFiles = files.length;
		for( int i = 0; i < numFiles; ++i )
		{
			File file = files[ i ];
			String filename = file.getName();
			// The prefix match is case-sensitive, and files with any other name stay where they
			// are.
			if( filename.startsWith( "profile_" ) == true )
			{
				upgradeProfile( filename, profilesDir, simpleProfilesDir );
			}
			else if( filename.startsWith( "rule_" ) == true )
			{
				upgradeRule( filename, profilesDir, simpleProfilesDir );
			}
		}

		// Delete the old <metadataSet> profile folder.
		// Keep default document profiles folder intact.
		if( metadataSetName.equals("document") == false )
		{
			// This deletion runs only after every file in the folder has gone through the loop
			// above.
			File profilesFile = new File( profilesDir );
			FileUtils.deleteDirectory( profilesFile, true );
		}
	}

	protected static void upgradeProfileList( String metadataSetName, String profilesDir,
		String simpleProfilesDir ) throws ServiceException
	{
		// First see if there is a profile list file in the metadata set folder.
		String profileListFilePath = profilesDir + "dpprofiles.hda";
		File profileListFile = new File( profileListFilePath );
		// With no list file for this set, no simple dpprofiles.hda is written and nothing is
		// deleted.
		if( !profileListFile.exists() )
		{
			return;
		}

		DataBinder profilesBinder = new DataBinder();
		ResourceUtils.serializeDataBinder( profilesDir, "dpprofiles.hda", profilesBinder, false, false );

		DataResultSet profileSet = null;
		String profileSetName = null;
		Enumeration en = profilesBinder.getResultSetList();
		while( en.hasMoreElements() == true )
		{
			String rsetName = (String)en.nextElement();
			// The set is found by the case-insensitive name metadataSetName + "Profiles", so
			// "document" matches "documentProfiles" or "DocumentProfiles". The matched name is
			// kept so the rewrite below puts the filtered set back under that same name.
			if( rsetName.equalsIgnoreCase( metadataSetName + "Profiles" ) == true ) {
			    profileSet = (DataResultSet)profilesBinder.getResultSet( rsetName );
			    profileSetName = rsetName;
				break;
			}
		}
		// profileSetName stays null only in this fallback case. The fallback set has no rows, so
		// the simple set is empty and the null name is never used in addResultSet.
		if( profileSet == null ) {
		    profileSet = new DataResultSet( m_profileListFields );
		}

		DataResultSet simpleProfileSet = null;
		DataBinder simpleProfilesBinder = new DataBinder();

		// Migrate the document profile list and filter out simple profiles.
		if( metadataSetName.equals( "document" ) == true ) {
			simpleProfileSet = new DataResultSet();
			// Both outputs copy the source columns so rows can be added unchanged.
			simpleProfileSet.copyFieldInfo( profileSet );
			
			DataResultSet filteredProfileSet = new DataResultSet();
			filteredProfileSet.copyFieldInfo( profileSet );
			profileSet.first();
			while( profileSet.isRowPresent() == true )
			{
				Vector profileRow = profileSet.getCurrentRowValues();
				String profileName = ResultSetUtils.getValue( profileSet, "dpName" );
				// Each row's profile file is named from the lower-cased dpName; for example dpName
				// "Invoice" reads profile_invoice.hda from the same folder.
				String profileFilename = "profile_" + profileName.toLowerCase() + ".hda";

				DataBinder profileBinder = new DataBinder();
				ResourceUtils.serializeDataBinder( profilesDir, profileFilename, profileBinder,
					false, false );
				// A missing flag counts as false, so such a profile stays in the document list.
				boolean isSimpleProfile = DataBinderUtils.getLocalBoolean( profileBinder, "dpIsAutomatedProfile", false );
				if( isSimpleProfile == true ) {
				    simpleProfileSet.addRow( profileRow );
				}
				else
				{
				    // This is a document profile. Add it to filtered profile set.
				    filteredProfileSet.addRow( profileRow );
				}
				profileSet.next();
			}

			// The original list is rewritten only when something was moved out. For rows A
			// (automated) and B (not), B stays in the document list and A goes to the simple list;
			// a list with no automated rows is left as it was.
			if( simpleProfileSet.getNumRows() > 0 )
			{
				profilesBinder.addResultSet( profileSetName, filteredProfileSet );
				ResourceUtils.serializeDataBinder( profilesDir, "dpprofiles.hda", profilesBinder, true, false );
			}
		}
		else {
			// Since all existing profiles in the non-document metadata set folder are simple profiles,
			// take the whole list and also copy its local data to the simple profile list file.
	    	simpleProfileSet = profileSet;
			// The local values of the old list file travel with the list; the document branch does
			// not copy them.
			DataBinder.mergeHashTables( simpleProfilesBinder.m_localData, profilesBinder.m_localData );
		}

		// The list is always written under the fixed name SimpleProfiles, even with no rows. A
		// document list with no automated profiles still produces an empty
		// simpleprofiles/document/dpprofiles.hda.
		simpleProfilesBinder.addResultSet( "SimpleProfiles", simpleProfileSet );
		ResourceUtils.serializeDataBinder( simpleProfilesDir, "dpprofiles.hda", simpleProfilesBinder, true, false );

		// Delete the original profile list file. No longer needed.
		// Document profile metadata set keep the document profile list.
		if( metadataSetName.equals( "document" ) == false )
		{
			FileUtils.deleteFile( profilesDir + "dpprofiles.hda" );
		}
	}

	protected static void upgradeRuleList( String metadataSetName, String profilesDir,
		String simpleProfilesDir ) throws ServiceException
	{
		// First see if there is a rule list file in the metadata set folder.
		String ruleListFilePath = profilesDir + "dprules.hda";
		File ruleListFile = new File( ruleListFilePath );
		// With no rule list there is no simple dprules.hda and no deletion.
		if( !ruleListFile.exists() )
		{
			return;
		}

		DataBinder rulesBinder = new DataBinder();
		ResourceUtils.serializeDataBinder( profilesDir, "dprules.hda", rulesBinder, false, false );

		DataResultSet ruleSet = null;
		String ruleSetName = null;
		Enumeration en = rulesBinder.getResultSetList();
		while( en.hasMoreElements() == true )
		{
			String rsetName = (String)en.nextElement();
			// Matched the same way as the profile list, with a case-insensitive metadataSetName +
			// "Rules", for example "documentRules".
			if( rsetName.equalsIgnoreCase( metadataSetName + "Rules" ) == true ) {
			    ruleSet = (DataResultSet)rulesBinder.getResultSet( rsetName );
		    	ruleSetName = rsetName;
				break;
			}
		}
		// As with profiles, ruleSetName is null only for this empty fallback, so the simple set is
		// empty and the branch that uses it is never reached.
		if( ruleSet == null ) {
		    ruleSet = new DataResultSet( m_ruleListFields );
		}

		DataResultSet simpleRuleSet = null;
		DataBinder simpleRulesBinder = new DataBinder();

		// Migrate the document rule list and filter out simple profile rules.
		if( metadataSetName.equals( "document" ) == true ) {
			simpleRuleSet = new DataResultSet();
			simpleRuleSet.copyFieldInfo( ruleSet );

			DataResultSet filteredRuleSet = new DataResultSet();
			filteredRuleSet.copyFieldInfo( ruleSet );
			ruleSet.first();
			while( ruleSet.isRowPresent() == true )
			{
				Vector ruleRow = ruleSet.getCurrentRowValues();
				String ruleName = ResultSetUtils.getValue( ruleSet, "dpRuleName" );
				// Rule files are named like profile files; for example dpRuleName "Layout" reads
				// rule_layout.hda.
				String ruleFilename = "rule_" + ruleName.toLowerCase() + ".hda";

				DataBinder ruleBinder = new DataBinder();
				ResourceUtils.serializeDataBinder( profilesDir, ruleFilename, ruleBinder, false, false );
				boolean isSimpleProfile = DataBinderUtils.getLocalBoolean( ruleBinder, "dpIsAutomatedProfile", false );
				if( isSimpleProfile == true ) {
				    simpleRuleSet.addRow( ruleRow );
				}
				else
				{
				    // This is a document profile rule. Add it to filtered rule set.
				    filteredRuleSet.addRow( ruleRow );
				}
				ruleSet.next();
			}

			// Same rule as for profiles: dprules.hda changes only if at least one automated rule
			// was moved out.
			if( simpleRuleSet.getNumRows() > 0 )
			{
				rulesBinder.addResultSet( ruleSetName, filteredRuleSet );
				ResourceUtils.serializeDataBinder( profilesDir, "dprules.hda", rulesBinder, true, false );
			}
		}
		else {
			// Since all existing rules in the non-document metadata set folder are simple profile rules,
			// take the whole list and also copy its local data to the simple rule list file.
			simpleRuleSet = ruleSet;
			DataBinder.mergeHashTables( simpleRulesBinder.m_localData, rulesBinder.m_localData );
		}

		// SimpleRules is written whenever a rule list existed, even when it is empty.
		simpleRulesBinder.addResultSet( "SimpleRules", simpleRuleSet );
		ResourceUtils.serializeDataBinder( simpleProfilesDir, "dprules.hda", simpleRulesBinder, true, false );

		// Delete the original rule list file. No longer needed.
		// Document profile metadata set keeps the document rule list.
		if( metadataSetName.equals( "document" ) == false )
		{
			FileUtils.deleteFile( profilesDir + "dprules.hda" );
		}
	}


	protected static void upgradeProfile(String filename, String profilesDir, String simpleProfilesDir) throws ServiceException
	{
	    DataBinder profileBinder = new DataBinder();
	    // filename comes from the folder listing with its prefix and .hda suffix, and the same
	    // name is reused for the output file.
	    ResourceUtils.serializeDataBinder(profilesDir, filename, profileBinder, false, false);

	    // Is this a simple profile? Only upgrade simple profiles.
	    boolean isSimpleProfile = DataBinderUtils.getLocalBoolean(profileBinder, "dpIsAutomatedProfile", false);
	    // Non-automated profiles are left untouched in the old folder; for the document set they
	    // remain next to the kept list.
	    if (isSimpleProfile == false)
	    {
		return;
	    }

	    DataBinder simpleProfileBinder = new DataBinder();

	    // Order matters here. upgradeProfileLinkScripts runs after upgradeProfileLimitAccessValues
	    // and can replace the link scripts and summaries that method wrote.
	    upgradeProfileValues(profileBinder, simpleProfileBinder);
	    upgradeProfileLimitAccessValues(profileBinder, simpleProfileBinder);
	    upgradeProfileSearchOrderValues(profileBinder, simpleProfileBinder);
	    upgradeProfileLinkScripts(profileBinder, simpleProfileBinder);

	    // The new file is written before the old one is removed, so the delete is reached only if
	    // the write call returns normally.
	    ResourceUtils.serializeDataBinder(simpleProfilesDir, filename, simpleProfileBinder, true, false);

	    // Delete the profile definition file from the old profiles folder.
	    File profileFile = new File(profilesDir + filename);
	    if (profileFile.exists() == true)
	    {
		profileFile.delete();
	    }
	}
		
	/**
	 * Copies eight basic profile values, marks all eleven dpWizardPage entries complete with "1",
	 * and carries over the ProfileRules set unchanged when the old profile has one.
	 */
	protected static void upgradeProfileValues(DataBinder profileBinder, DataBinder simpleProfileBinder)
	{
	    // Missing values become empty strings rather than being left out, so each of these eight
	    // keys exists in the new file.
	    String [] profileFields = { "dpName", "dpDisplayLabel", "dpDescription", "dpTriggerValue", "dpIsClearSearchTriggerValue", "dpIsGlobal", "dpGlobalPriority", "dMetadataSet" };
            for (String field : profileFields)
            {
	    	String value = profileBinder.getLocal(field);
	    	if (value == null)
	    	{
		    value = "";
	    	}
	    	simpleProfileBinder.putLocal(field, value);
	    }

	    // Set appropriate values for wizard page completion values.
	    simpleProfileBinder.putLocal("dpWizardPage:Configurations", "1");
	    simpleProfileBinder.putLocal("dpWizardPage:Formats", "1");
	    simpleProfileBinder.putLocal("dpWizardPage:Defaults", "1");
	    simpleProfileBinder.putLocal("dpWizardPage:Derived", "1");
	    simpleProfileBinder.putLocal("dpWizardPage:Groups", "1");
	    simpleProfileBinder.putLocal("dpWizardPage:Labels", "1");
	    simpleProfileBinder.putLocal("dpWizardPage:Descriptions", "1");
	    simpleProfileBinder.putLocal("dpWizardPage:RestrictedOptions", "1");
	    simpleProfileBinder.putLocal("dpWizardPage:ActivationConditions", "1");
	    simpleProfileBinder.putLocal("dpWizardPage:LimitAccess", "1");	
	    simpleProfileBinder.putLocal("dpWizardPage:SearchOrder", "1");	

	    // Add profile rule result set.
	    DataResultSet ruleSet = (DataResultSet)profileBinder.getResultSet("ProfileRules");
	    // Without ProfileRules the new file simply has no such set.
	    if (ruleSet != null)
	    {
		simpleProfileBinder.addResultSet("ProfileRules", ruleSet);
	    }
	}

	/**
	 * Turns the old check-in and search access fields into link scripts. Each non-empty field is
	 * copied and adds one condition, the conditions are joined with "\nand ", and the result is
	 * wrapped as <$if ...$>\n<$isLinkActive=1$>\n<$endif$>. For example, dSecurityGroupCheckin
	 * "Public" plus dRoleCheckin "admin" gives userHasGroupPrivilege("Public", "W")\nand
	 * userHasRole("admin") inside the wrapper. Check-in conditions use "W" and search conditions
	 * use "R".
	 */
	protected static void upgradeProfileLimitAccessValues(DataBinder profileBinder, DataBinder simpleProfileBinder)
	{
	    // Building user checkin access function.
	    String checkinScript = "";
	    String securityGroupCheckin = profileBinder.getLocal("dSecurityGroupCheckin");
	    if ( (securityGroupCheckin != null) && (securityGroupCheckin.length() > 0) )
	    {
		simpleProfileBinder.putLocal("dSecurityGroupCheckin", securityGroupCheckin);
		checkinScript += "userHasGroupPrivilege(\"" + securityGroupCheckin + "\", \"W\")";
	    }
	    String docAccountCheckin = profileBinder.getLocal("dDocAccountCheckin");
	    if ( (docAccountCheckin != null) && (docAccountCheckin.length() > 0) )
	    {
		simpleProfileBinder.putLocal("dDocAccountCheckin", docAccountCheckin);
		// The separator is added only before the second and later conditions, so a single
		// condition has no leading "and".
		if (checkinScript.length() > 0)
		{
		    checkinScript += "\nand ";
		}
		checkinScript += "userHasAccessToAccount(\"" + docAccountCheckin + "\", \"W\")";
	    }
	    String roleCheckin = profileBinder.getLocal("dRoleCheckin");
	    if ( (roleCheckin != null) && (roleCheckin.length() > 0) )
	    {
		simpleProfileBinder.putLocal("dRoleCheckin", roleCheckin);
		if (checkinScript.length() > 0)
		{
		    checkinScript += "\nand ";
		}
		checkinScript += "userHasRole(\"" + roleCheckin + "\")";
	    }

	    // These two flags are set even when no condition was found; only the script and its
	    // summary depend on a condition existing.
	    simpleProfileBinder.putLocal("dpHasCheckinLinkScript", "1");
	    simpleProfileBinder.putLocal("dpCheckinLinkScriptIsCustom", "1");
	    if (checkinScript.length() > 0)
	    {
		checkinScript = "<$if " + checkinScript + "$>\n<$isLinkActive=1$>\n<$endif$>";
		// The summary is given the same full text as the script.
		simpleProfileBinder.putLocal("dpCheckinLinkCustomScript", checkinScript);
		simpleProfileBinder.putLocal("dpCheckinLinkScriptSummary", checkinScript);
	    }

	    // Building user search access function.
	    String searchScript = "";
	    String securityGroupSearch = profileBinder.getLocal("dSecurityGroupSearch");
	    if ( (securityGroupSearch != null) && (securityGroupSearch.length() > 0) )
	    {
		simpleProfileBinder.putLocal("dSecurityGroupSearch", securityGroupSearch);
		searchScript += "userHasGroupPrivilege(\"" + securityGroupSearch + "\", \"R\")";
	    }
	    String docAccountSearch = profileBinder.getLocal("dDocAccountSearch");
	    if ( (docAccountSearch != null) && (docAccountSearch.length() > 0) )
	    {
		simpleProfileBinder.putLocal("dDocAccountSearch", docAccountSearch);
		if (searchScript.length() > 0)
		{
		    searchScript += "\nand ";
		}
		searchScript += "userHasAccessToAccount(\"" + docAccountSearch + "\", \"R\")";
	    }
	    String roleSearch = profileBinder.getLocal("dRoleSearch");
	    if ( (roleSearch != null) && (roleSearch.length() > 0) )
	    {
		simpleProfileBinder.putLocal("dRoleSearch", roleSearch);
		if (searchScript.length() > 0)
		{
		    searchScript += "\nand ";
		}
		searchScript += "userHasRole(\"" + roleSearch + "\")";
	    }

	    // As with check-in, these flags are set unconditionally.
	    simpleProfileBinder.putLocal("dpHasSearchLinkScript", "1");
	    simpleProfileBinder.putLocal("dpSearchLinkScriptIsCustom", "1");
	    if (searchScript.length() > 0)
	    {
		searchScript = "<$if " + searchScript + "$>\n<$isLinkActive=1$>\n<$endif$>";
		simpleProfileBinder.putLocal("dpSearchLinkCustomScript", searchScript);
		simpleProfileBinder.putLocal("dpSearchLinkScriptSummary", searchScript);
	    }

	    // Set link enabled flag.
	    if ( (checkinScript.length() > 0) || (searchScript.length() > 0) )
	    {
		// This is set only when at least one script was built here, but upgradeProfileLinkScripts
		// may set it later anyway.
		simpleProfileBinder.putLocal("dpHasLinkScripts", "1");
	    }
	}

	protected static void upgradeProfileSearchOrderValues(DataBinder profileBinder, DataBinder simpleProfileBinder)
	{
	    // Without SortFields, no DpSearchFields set is added at all.
	    DataResultSet sortFieldSet = (DataResultSet)profileBinder.getResultSet("SortFields");
	    if (sortFieldSet == null)
	    {
		return;
	    }

	    String [] simpleProfileSortFields = { "dField", "dIsAscending" };
	    DataResultSet simpleProfileFieldSet = new DataResultSet(simpleProfileSortFields);
	    // The set is registered first and then filled in the loop below.
	    simpleProfileBinder.addResultSet("DpSearchFields", simpleProfileFieldSet);

	    sortFieldSet.first();
	    while (sortFieldSet.isRowPresent() == true)
	    {
		String field = ResultSetUtils.getValue(sortFieldSet, "name");
		String isAscendingStr = "";
		// The direction is read from a local named <field>_sort. Only "ASC" in any case gives "1";
		// "DESC", a missing value or anything else gives "". For example, dDocTitle with
		// dDocTitle_sort "asc" becomes the row {dDocTitle, "1"}.
		String sortOrder = profileBinder.getLocal(field + "_sort");
		if ( (sortOrder != null) && (sortOrder.equalsIgnoreCase("ASC") == true) )
		{
		    isAscendingStr = "1";
		}
		Vector row = new Vector();
		row.addElement(field);
		row.addElement(isAscendingStr);
		simpleProfileFieldSet.addRow(row);
		sortFieldSet.next();
	    }
	}

	protected static void upgradeProfileLinkScripts(DataBinder profileBinder, DataBinder simpleProfileBinder)
	{
	    // Both links start enabled and can only be switched off below.
	    boolean isCheckinLink = true;
	    boolean isSearchLink = true;

	    boolean isGlobal = DataBinderUtils.getBoolean(profileBinder, "dpIsGlobal", false);
	    // A global profile loses both links, whatever its Search and CheckinNew values are.
	    if (isGlobal == true)
	    {
		isCheckinLink = false;
		isSearchLink = false;
	    }
	    else
	    {
		// Enable search link only when it is search enabled and check-in link when it
		// is check-in new enabled.
		boolean isSearch = DataBinderUtils.getBoolean(profileBinder, "Search", false);
		// A missing Search or CheckinNew value counts as false, so a non-global profile with
		// neither value gets both links disabled.
		if (isSearch == false)
		{
		    isSearchLink = false;
		}
		boolean isCheckinNew = DataBinderUtils.getBoolean(profileBinder, "CheckinNew", false);
		if (isCheckinNew == false)
		{
		    isCheckinLink = false;
		}
	    }

	    // A link is disabled by forcing a custom script of "0". This overwrites any script built
	    // for the same link; for example, a profile with dSecurityGroupSearch set but Search off
	    // ends with dpSearchLinkCustomScript "0".
	    if (isSearchLink == false)
	    {
		simpleProfileBinder.putLocal("dpHasLinkScripts", "1");
		simpleProfileBinder.putLocal("dpSearchLinkScriptIsCustom", "1");
		simpleProfileBinder.putLocal("dpHasSearchLinkScript", "1");
		simpleProfileBinder.putLocal("dpSearchLinkCustomScript", "0");
		simpleProfileBinder.putLocal("dpSearchLinkScriptSummary", "0");
	    }

	    // The check-in link is handled the same way, overwriting any check-in script built
	    // earlier.
	    if (isCheckinLink == false)
	    {
		simpleProfileBinder.putLocal("dpHasLinkScripts", "1");
		simpleProfileBinder.putLocal("dpCheckinLinkScriptIsCustom", "1");
		simpleProfileBinder.putLocal("dpHasCheckinLinkScript", "1");
		simpleProfileBinder.putLocal("dpCheckinLinkCustomScript", "0");
		simpleProfileBinder.putLocal("dpCheckinLinkScriptSummary", "0");
	    }
	}


	protected static void upgradeRule(String filename, String profilesDir,
		String simpleProfilesDir) throws ServiceException
	{
		DataBinder ruleBinder = new DataBinder();
		ResourceUtils.serializeDataBinder( profilesDir, filename, ruleBinder, false, false );

		// Is this a simple profile rule? Only upgrade simple profile rules.
		boolean isSimpleProfile = DataBinderUtils.getLocalBoolean( ruleBinder, "dpIsAutomatedProfile", false );
		// As with profiles, non-automated rules stay in the old folder unchanged.
		if( isSimpleProfile == false )
		{
			return;
		}

		// Check if this is a field group rule. 
		// Auto-generated simple profile field groups have 'FieldGroup' as suffix for their names.
		String ruleName = ruleBinder.getLocal( "dpRuleName" );
		// A name ending in "FieldGroup", such as "AddressFieldGroup", takes the group path; any
		// other name takes the per-field path.
		boolean isRuleGroup = ruleName.endsWith( "FieldGroup" );

		DataBinder simpleRuleBinder = new DataBinder();

		// First upgrade auto-generated values and activation clause. Then field related values.
		upgradeRuleValues( ruleBinder, simpleRuleBinder );
		upgradeActivationConditions( ruleBinder, simpleRuleBinder );

		if( isRuleGroup == true ) {
		    // For group rules, the old rule's own RuleFields set is added when it exists;
		    // otherwise the empty set from upgradeRuleValues stays.
		    upgradeFieldGroup( ruleBinder, simpleRuleBinder );
		}
		else
		{
		    upgradeFieldConfigurations( ruleBinder, simpleRuleBinder );
		    upgradeFieldDefaults( ruleBinder, simpleRuleBinder );
		    upgradeFieldLabels( ruleBinder, simpleRuleBinder );
		    upgradeFieldDescriptions( ruleBinder, simpleRuleBinder );
		    upgradeFieldRestrictedOptions( ruleBinder, simpleRuleBinder );
		}

		// As with profiles, the write comes before the old file is removed.
		ResourceUtils.serializeDataBinder( simpleProfilesDir, filename, simpleRuleBinder, true, false );

		// Delete the rule definition file from the old profiles folder.
		File ruleFile = new File( profilesDir + filename );
		if( ruleFile.exists() == true )
		{
			ruleFile.delete();
		}
	}

	protected static void upgradeRuleValues( DataBinder ruleBinder, DataBinder simpleRuleBinder )
	{
		// The profile name is used only to build the description text.
		String profileName = ruleBinder.getLocal( "dpName" );

		// Add is simple profile flag.
		simpleRuleBinder.putLocal( "dpIsSimpleProfile", "1" );

		// Add auto-generated rule name, description, is global flag
		// and empty field list result set.
		String ruleName = ruleBinder.getLocal( "dpRuleName" );
		simpleRuleBinder.putLocal( "dpRuleName", ruleName );

		String ruleDesc = "Auto-generated rule for the profile '" + profileName + "'.";
		simpleRuleBinder.putLocal( "dpRuleDescription", ruleDesc );

		// A missing flag is written as "0", and any present value is copied as it is.
		String ruleIsGlobalStr = ruleBinder.getLocal( "dpRuleIsGlobal" );
		if( ruleIsGlobalStr == null ) {
			ruleIsGlobalStr = "0";
		}
		simpleRuleBinder.putLocal( "dpRuleIsGlobal", ruleIsGlobalStr );

		// The columns hold name, type and position. The per-field steps append rows of the form
		// {field, type, "top"}.
		String [] ruleFieldColumns = { "dpRuleFieldName", "dpRuleFieldType", "dpRuleFieldPosition" };
		DataResultSet ruleFieldSet = new DataResultSet( ruleFieldColumns );
		simpleRuleBinder.addResultSet( "RuleFields", ruleFieldSet );
	}

	protected static void upgradeFieldConfigurations( DataBinder ruleBinder,
		DataBinder simpleRuleBinder )
	{
		// This is the set created by upgradeRuleValues, so it exists as long as that method ran
		// first.
		DataResultSet fieldSet = (DataResultSet)simpleRuleBinder.getResultSet( "RuleFields" );

		// Upgrade excluded fields.
		ResultSet excludedSet = ruleBinder.getResultSet( "ExcludedFields" );
		if( excludedSet != null )
		{
			excludedSet.first();
			while( excludedSet.isRowPresent() == true )
			{
				String field = ResultSetUtils.getValue( excludedSet, "name" );

				Vector row = new Vector();
				row.addElement( field );
				row.addElement( "excluded" );
				row.addElement( "top" );
				fieldSet.addRow( row );

				excludedSet.next();
			}
		}

		// Upgrade hidden fields.
		ResultSet hiddenSet = ruleBinder.getResultSet( "HiddenFields" );
		if( hiddenSet != null )
		{
			hiddenSet.first();
			while( hiddenSet.isRowPresent() == true )
			{
				String field = ResultSetUtils.getValue( hiddenSet, "name" );

				Vector row = new Vector();
				row.addElement( field );
				row.addElement( "hidden" );
				row.addElement( "top" );
				fieldSet.addRow( row );

				hiddenSet.next();
			}
		}

		// Upgrade Info Only fields.
		ResultSet infoOnlySet = ruleBinder.getResultSet( "LabelFields" );
		if( infoOnlySet != null )
		{
			infoOnlySet.first();
			while( infoOnlySet.isRowPresent() == true )
			{
				String field = ResultSetUtils.getValue( infoOnlySet, "name" );

				Vector row = new Vector();
				row.addElement( field );
				row.addElement( "infoOnly" );
				row.addElement( "top" );
				fieldSet.addRow( row );

				infoOnlySet.next();
			}
		}

		// Upgrade required fields.
		ResultSet requiredSet = ruleBinder.getResultSet( "RequiredFields" );
		if( requiredSet != null )
		{
			requiredSet.first();
			while( requiredSet.isRowPresent() == true )
			{
				String field = ResultSetUtils.getValue( requiredSet, "name" );

				Vector row = new Vector();
				row.addElement( field );
				row.addElement( "required" );
				row.addElement( "top" );
				fieldSet.addRow( row );

				// Get custom required message if any.
				String requiredMsg = ruleBinder.getLocal( field + "_requiredMessage" );
				// Only messages that are present are copied, under the new key form; for example
				// dDocTitle_requiredMessage becomes dDocTitle.dprFieldRequiredMsg.
				if( requiredMsg != null ) {
					simpleRuleBinder.putLocal( field + ".dprFieldRequiredMsg", requiredMsg );
				}
				requiredSet.next();
			}
		}
	}

	protected static void upgradeFieldDefaults( DataBinder ruleBinder,
		DataBinder simpleRuleBinder )
	{
		DataResultSet fieldSet = (DataResultSet)simpleRuleBinder.getResultSet( "RuleFields" );

		String defaultedFieldsStr = ruleBinder.getLocal( "defaultedFields" );
		// The comma-separated defaultedFields names the fields that have defaults; empty entries
		// are skipped below.
		Vector defaultFieldList = StringUtils.parseArrayEx( defaultedFieldsStr, ',', '^', true );
		int numFields = defaultFieldList.size();
		for( int i = 0; i < numFields; ++i )
		{
			String field = (String)defaultFieldList.elementAt( i );
			if( field.length() == 0 )
			{
				continue;
			}

			String defaultValue = ruleBinder.getLocal( field + "_default" );
			// A listed field without a <field>_default value gets nothing.
			if( defaultValue != null )
			{
				simpleRuleBinder.putLocal( field + ".dprFieldHasDefault", "1" );

				// The default becomes a derived script, for example "Draft" gives
				// <$dprDefaultValue="Draft"$>. A one-row DefaultRuleClauses set holding the raw
				// value is added as well.
				String scriptSummary = "<$dprDefaultValue=\"" + defaultValue + "\"$>";
				simpleRuleBinder.putLocal( field + ".dprFieldDerivedScriptSummary",
					scriptSummary );

				String [] clausesFields = { "dpRuleConditionName", "dpRuleClauses",
					"dpRuleValue" };
				DataResultSet clausesSet = new DataResultSet( clausesFields );
				Vector clausesRow = new Vector();
				clausesRow.addElement( "RuleCondition" );
				clausesRow.addElement( "" );
				clausesRow.addElement( defaultValue );
				clausesSet.addRow( clausesRow );
				simpleRuleBinder.addResultSet( field + ".DefaultRuleClauses", clausesSet );

				// Add field to the rule field list if the field was not already included.
				Vector row = fieldSet.findRow( 0, field );
				if( row == null )
				{
					row = new Vector();
					row.addElement( field );
					row.addElement( "edit" );
					row.addElement( "top" );
					fieldSet.addRow( row );
				}
			}
		}
	}

	protected static void upgradeFieldLabels( DataBinder ruleBinder,
		DataBinder simpleRuleBinder )
	{
		DataResultSet fieldSet = (DataResultSet)simpleRuleBinder.getResultSet( "RuleFields" );

		String labeledFieldsStr = ruleBinder.getLocal( "labeledFields" );
		Vector labelFieldList = StringUtils.parseArrayEx( labeledFieldsStr, ',', '^', true );
		int numFields = labelFieldList.size();
		for( int i = 0; i < numFields; ++i )
		{
			String field = (String)labelFieldList.elementAt( i );
			if( field.length() == 0 )
			{
				continue;
			}

			// Get field label.
			String label = ruleBinder.getLocal( field + "_label" );
			// Labels follow the same pattern as defaults: only a field that is listed and has a
			// <field>_label value gets a custom caption and, if new, an "edit" row.
			if( label != null )
			{
				simpleRuleBinder.putLocal( field + ".dprFieldUseCustomCaption", "1");
				simpleRuleBinder.putLocal( field + ".dprFieldCaption", label );

				// Add field to the rule field list if the field was not already included.
				Vector row = fieldSet.findRow( 0, field );
				if( row == null )
				{
					row = new Vector();
					row.addElement( field );
					row.addElement( "edit" );
					row.addElement( "top" );
					fieldSet.addRow( row );
				}
			}
		}
	}

	protected static void upgradeFieldDescriptions( DataBinder ruleBinder,
		DataBinder simpleRuleBinder )
	{
		DataResultSet fieldSet = (DataResultSet)simpleRuleBinder.getResultSet( "RuleFields" );

		String descriptedFieldsStr = ruleBinder.getLocal( "descriptedFields" );
		Vector descriptedFieldList = StringUtils.parseArrayEx( descriptedFieldsStr, ',', '^', true );
		int numFields = descriptedFieldList.size();
		for( int i = 0; i < numFields; ++i )
		{
			String field = (String)descriptedFieldList.elementAt( i );
			if( field.length() == 0 )
			{
				continue;
			}

			// Get field description and long description.
			String description = ruleBinder.getLocal( field + "_description" );
			if( description != null )
			{
				String longDescription = ruleBinder.getLocal( field + "_longdescription" );
				// An absent or empty long description falls back to the short one; description
				// "Title" with no _longdescription stores "Title" in both keys.
				if( (longDescription == null) || (longDescription.length() == 0) )
				{
					longDescription = description;
				}

				simpleRuleBinder.putLocal( field + ".dprFieldUseDescription", "1" );
				simpleRuleBinder.putLocal( field + ".dprFieldDescription", description );
				simpleRuleBinder.putLocal( field + ".dprFieldLongDescription", longDescription );

				// Add field to the rule field list if the field was not already included.
				Vector row = fieldSet.findRow( 0, field );
				if( row == null )
				{
					row = new Vector();
					row.addElement( field );
					row.addElement( "edit" );
					row.addElement( "top" );
					fieldSet.addRow( row );
				}
			}
		}
	}

	protected static void upgradeFieldRestrictedOptions( DataBinder ruleBinder,
		DataBinder simpleRuleBinder )
	{
		DataResultSet fieldSet = (DataResultSet)simpleRuleBinder.getResultSet( "RuleFields" );

		String restrictedFieldsStr = ruleBinder.getLocal( "restrictedFields" );
		Vector restrictedList = StringUtils.parseArrayEx( restrictedFieldsStr, ',', '^', true );
		int numRestricted = restrictedList.size();
		for( int i = 0; i < numRestricted; ++i )
		{
			String field = (String)restrictedList.elementAt( i );
			if( field.length() == 0 )
			{
				continue;
			}

			// The restricted flags are set for every listed field. The option list, summary and
			// RuleFields row are added only when a <field>_options set exists.
			simpleRuleBinder.putLocal( field + ".dprFieldIsRestricted", "1" );
			simpleRuleBinder.putLocal( field + ".dprFieldListType", "strict" );

			// Get actually restricted option values and create a list summary
			// by adding each option value to the summary.
			DataResultSet optionSet = (DataResultSet)ruleBinder.getResultSet( field + "_options" );
			if( optionSet != null )
			{
				// The old options set is reused unchanged under the new name
				// <field>.RestrictedList.
				simpleRuleBinder.addResultSet( field + ".RestrictedList", optionSet );
				String listSummary = "";
				optionSet.first();
				while( optionSet.isRowPresent() == true )
				{
					String option = ResultSetUtils.getValue( optionSet, "dpRuleListValue" );
					// The summary joins dpRuleListValue entries with newlines, so options "A",
					// "B", "C" give "A\nB\nC".
					if( listSummary.length() > 0 )
					{
						listSummary += '\n';
					}
					listSummary += option;
					optionSet.next();
				}
				simpleRuleBinder.putLocal( field + ".dprFieldRestrictedListSummary", listSummary );

				// Add field to the rule field list if the field was not already included.
				Vector row = fieldSet.findRow( 0, field );
				if( row == null )
				{
					row = new Vector();
					row.addElement( field );
					row.addElement( "edit" );
					row.addElement( "top" );
					fieldSet.addRow( row );
				}
			}
		}
	}

	protected static void upgradeFieldGroup( DataBinder ruleBinder,
		DataBinder simpleRuleBinder )
	{
		// These three values are set for every group rule, even when GroupFields is missing and
		// the method returns early.
		simpleRuleBinder.putLocal( "dpRuleIsGroup", "1" );
		simpleRuleBinder.putLocal( "dpRuleStartInclude", "std_namevalue_separator" );
		simpleRuleBinder.putLocal( "dpRuleEndInclude", "std_namevalue_separator" );

		// Get the field group details.
		DataResultSet groupFieldSet = (DataResultSet)ruleBinder.getResultSet( "GroupFields" );
		if( groupFieldSet == null )
		{
			return;
		}

		// Get group name, header, description and detail.
		String groupID = ResultSetUtils.getValue( groupFieldSet, "id" );
		// The group's id, label, description and longDescription each map to one dpRuleGroup key.
		simpleRuleBinder.putLocal( "dpRuleGroupName", groupID );
		String groupHeader = ResultSetUtils.getValue( groupFieldSet, "label" );
		simpleRuleBinder.putLocal( "dpRuleGroupHeader", groupHeader );
		String groupDesc = ResultSetUtils.getValue( groupFieldSet, "description" );
		simpleRuleBinder.putLocal( "dpRuleGroupDescription", groupDesc );
		String groupDetail = ResultSetUtils.getValue( groupFieldSet, "longDescription" );
		simpleRuleBinder.putLocal( "dpRuleGroupLongDescription", groupDetail );

		// Add group collapsible/collapsed flag.
		DataResultSet isCollapseSet = (DataResultSet)ruleBinder.getResultSet( "GroupFieldsIsCollapsibles" );
		// Only the first row is read, and only when the set has rows; otherwise dpIsGroupCanHide
		// is not written.
		if( (isCollapseSet != null) && (isCollapseSet.getNumRows() > 0) )
		{
			isCollapseSet.first();
			String isCollapseStr = ResultSetUtils.getValue( isCollapseSet, "isCollapsible" );
			simpleRuleBinder.putLocal( "dpIsGroupCanHide", isCollapseStr );
		}
		DataResultSet isCollapsedSet = (DataResultSet)ruleBinder.getResultSet( "GroupFieldsIsCollapseds" );
		// Same for the default-collapsed flag, which becomes dpIsGroupDefaultHide.
		if( (isCollapsedSet != null) && (isCollapsedSet.getNumRows() > 0) )
		{
			isCollapsedSet.first();
			String isCollapsedStr = ResultSetUtils.getValue( isCollapsedSet, "isCollapsed" );
			simpleRuleBinder.putLocal( "dpIsGroupDefaultHide", isCollapsedStr );
		}

		// Add rule field list result set.
		DataResultSet ruleFieldSet = (DataResultSet)ruleBinder.getResultSet( "RuleFields" );
		if( ruleFieldSet != null )
		{
			// Added under the same name as the empty set from upgradeRuleValues, so the group
			// carries its own field list.
			simpleRuleBinder.addResultSet( "RuleFields", ruleFieldSet );
		}
	}

	protected static void upgradeActivationConditions( DataBinder ruleBinder,
		DataBinder simpleRuleBinder )
	{
		// Collect event, action and flag activation conditions.
		String [] eventFields = { "OnRequest", "OnSubmit", "OnImport" };
		String [] actionFields = { "CheckinNew", "CheckinSel", "Info", "Update", "Search" };
		String [] flagFields = { "IsWorkflow:1", "IsWorkflow:0" };
		// Each group becomes a comma-separated list of the flags whose value is exactly "1";
		// OnRequest "1" and OnImport "1" give "OnRequest,OnImport".
		String eventConditions = getConditionValues( ruleBinder, eventFields );
		String actionConditions = getConditionValues( ruleBinder, actionFields );
		String flagConditions = getConditionValues( ruleBinder, flagFields );

		// Build result set containing one activation condition row.
		String [] clausesFields = { "dpRuleConditionName", "dpRuleClauses", "dpEvent", "dpAction", "dpFlag" };
		DataResultSet clausesSet = new DataResultSet( clausesFields );
		Vector clausesRow = new Vector();
		clausesRow.addElement( "RuleCondition" );
		clausesRow.addElement( "" );
		clausesRow.addElement( eventConditions );
		clausesRow.addElement( actionConditions );
		clausesRow.addElement( flagConditions );
		clausesSet.addRow( clausesRow );
		// The single row is always added, even when all three lists are empty.
		simpleRuleBinder.addResultSet( "ActivationRuleClauses", clausesSet );

		if( (eventConditions.length() > 0) || (actionConditions.length() > 0) || (flagConditions.length() > 0) ) 
		{
			// The activation flag is written only when at least one list is non-empty.
			simpleRuleBinder.putLocal( "dpRuleHasActivationCondition", "1" );
		}
	}

	/**
	 * Keeps the order of the fields array and skips any value other than "1", so "true" or "0" are
	 * ignored. The two workflow keys are renamed: IsWorkflow:1 becomes IsWorkflow and IsWorkflow:0
	 * becomes IsNotWorkflow, so with both set the result is "IsWorkflow,IsNotWorkflow".
	 */
	protected static String getConditionValues( DataBinder ruleBinder, String [] fields )
	{
		String conditions = "";
		int numFields = fields.length;
		for( int i = 0; i < numFields; ++i )
		{
			String field = fields[ i ];
			String value = ruleBinder.getLocal( field );
			if( (value != null) && (value.equals( "1" ) == true) ) 
			{
				if( field.equals( "IsWorkflow:1" ) == true ) {
				    field = "IsWorkflow";
				}
				else if( field.equals( "IsWorkflow:0" ) == true ) {
				    field = "IsNotWorkflow";
				}
	
				if( conditions.length() > 0 )
				{
					conditions += ",";
				}
				conditions += field;
			}
		}
		return conditions;
	}


    /**
     * Ignores its argument and returns a fixed comma-separated string of key=value build fields.
     */
    public static Object idcVersionInfo(Object oVerInfoRef)
    {
        String versionInfo = "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 89550 $";
        return versionInfo;
    }
}
