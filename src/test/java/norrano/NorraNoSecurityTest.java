/*
 * Checks records security services through StandInHost, using its own in-memory database and
 * temporary DataDir. The areas covered are refusals for rights and roles, Related Content links
 * and freezes, classified and supplemental markings, custom security fields, security scripts and
 * encryption key rotation. start gives sysadmin the role rmaadmin and bob the role rma, then
 * checks in SEC1 and SEC2, which the tests address as dID 1 and 2. The helpers run a service as a
 * given user: ok runs it as sysadmin and asserts StatusCode 0, refused asserts -1 and returns
 * StatusMessage, and viewValues and column read values from a result set. restore removes every
 * key in ENV and reloads the handler's shared variables before putting DataDir back.
 */
package norrano;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.StandInHost;
import zendatra.server.StandInScheduler;
import zendatra.shared.SharedObjects;

/** The records security jobs through the stand-in host: rights, Related Content, markings, custom security, keys. */
class NorraNoSecurityTest
{
	/**
	 * Every environment key the tests here may put, directly or through a service. restore removes
	 * each one.
	 */
	static final String[] ENV = { "NorraNoUseSupplementalMarkings", "NorraNoMatchAllSupplementalMarkings", "NorraNoUseCustomSupplementalMarkings",
		"NorraNoUseClassifiedMarkings", "NorraNoClassifiedMarkingOrder", "RmaNoClassifiedMarkings", "RmaRotateEncryptionKeyIn" };
	/**
	 * DataDir as it was before start switched it.
	 */
	static String s_dataDir;
	/**
	 * Workspace of this class's database, used for direct SQL on audit rows and security scripts
	 * and for the scheduler passes.
	 */
	static Workspace s_ws;

	@BeforeAll
	static void start() throws Exception
	{
		// a data directory of its own: the saved environment, schema views and keys stay out of the other tests
		s_dataDir = SharedObjects.getEnvironmentValue("DataDir");
		SharedObjects.putEnvironmentValue("DataDir", Files.createTempDirectory("security").toString() + "/");
		s_ws = StandInHost.start("jdbc:h2:mem:security;DB_CLOSE_DELAY=-1");
		// sysadmin gets rmaadmin, and bob gets only rma. carl has no role put here, and cleo and
		// dora are created later with markings only.
		ok("EDIT_USER", "dName", "sysadmin", "roles", "rmaadmin");
		ok("EDIT_USER", "dName", "bob", "roles", "rma");
		// The first two check-ins, which later tests address as dID 1 and 2.
		ok("CHECKIN_NEW", "dDocName", "SEC1", "dDocTitle", "first");
		ok("CHECKIN_NEW", "dDocName", "SEC2", "dDocTitle", "second");
	}

	@AfterAll
	static void restore() throws Exception
	{
		for (String key : ENV)
		{
			SharedObjects.removeEnvironmentValue(key);
		}
		new NorraNoHandler().reloadSharedEnvironmentVariables(null);
		SharedObjects.putEnvironmentValue("DataDir", s_dataDir);
	}

	/**
	 * Runs service as user with alternating name and value pairs. An odd count throws on the last
	 * name.
	 */
	static DataBinder run(String user, String service, String... nameValues)
	{
		Properties args = new Properties();
		for (int i = 0; i < nameValues.length; i += 2)
		{
			args.put(nameValues[i], nameValues[i + 1]);
		}
		return StandInHost.runService(service, args, user);
	}

	static DataBinder ok(String service, String... nameValues)
	{
		DataBinder binder = run("sysadmin", service, nameValues);
		// The service name is added to the failure message, since this helper runs many different
		// services.
		assertEquals("0", binder.getLocal("StatusCode"), service + ": " + binder.getLocal("StatusMessage"));
		return binder;
	}

	/**
	 * Asserts that the service failed with StatusCode -1 and returns StatusMessage. Tests compare
	 * that message whole, often a message key followed by comma-separated arguments.
	 */
	static String refused(String user, String service, String... nameValues)
	{
		DataBinder binder = run(user, service, nameValues);
		assertEquals("-1", binder.getLocal("StatusCode"), service);
		return binder.getLocal("StatusMessage");
	}

	/**
	 * Reads name from every row, starting at first. This leaves the cursor past the last row, so
	 * callers that read a single row call first() again.
	 */
	static List<String> column(ResultSet rset, String name)
	{
		List<String> values = new ArrayList<String>();
		for (rset.first(); rset.isRowPresent(); rset.next())
		{
			values.add(ResultSetUtils.getValue(rset, name));
		}
		return values;
	}

	/**
	 * Prepends schViewName and view to more and runs GET_SCHEMA_VIEW_VALUES as user. It returns
	 * the first column of SchemaViewValues, whatever that column's name.
	 */
	static List<String> viewValues(String user, String view, String... more)
	{
		String[] args = new String[more.length + 2];
		args[0] = "schViewName";
		args[1] = view;
		System.arraycopy(more, 0, args, 2, more.length);
		DataBinder binder = run(user, "GET_SCHEMA_VIEW_VALUES", args);
		assertEquals("0", binder.getLocal("StatusCode"), binder.getLocal("StatusMessage"));
		DataResultSet drset = (DataResultSet)binder.getResultSet("SchemaViewValues");
		return column(drset, drset.getFieldName(0));
	}

	@Test
	void rightsAndRolesAreCheckedWithTheCodesMessages() throws Exception
	{
		// A missing right names the user and the right. The other checks return fixed text, and
		// carl, who has no records role, fails the plainest of them.
		assertEquals("!csRMAUserMustHaveRight,bob,Admin.wwRmaRightAdminRm",
			refused("bob", "ADD_SUPPLEMENTAL_MARKING", "dSupplementalMarking", "X", "dSupplementalTooltip", "x"));
		assertEquals("Not a records Manager", refused("bob", "RMA_FORCE_KEY_ROTATION"));
		assertEquals("Not a privileged user", refused("bob", "GET_RMA_USER_ROLES"));
		assertEquals("Not a records user", refused("carl", "GET_CLASSIFIED_MARKINGS"));

		// The report holds one row per user and role, in order: bob with rma, then sysadmin with
		// rmaadmin.
		DataBinder roles = ok("GET_RMA_USER_ROLES");
		assertEquals(List.of("bob", "sysadmin"), column(roles.getResultSet("ReportData"), "dUserName"));
		assertEquals(List.of("rma", "rmaadmin"), column(roles.getResultSet("ReportData"), "dRoleName"));

		// the Public group grants the role rma read alone (its install): bob sees both items, without admin
		DataBinder items = ok("GET_RMA_ITEMS_ACCESS_PRIVILEGES");
		assertTrue(column(items.getResultSet("RmaItems"), "dDocName").containsAll(List.of("SEC1", "SEC2")));
		items.getResultSet("RmaItems").first();
		// sysadmin's first row has displayAdminInterface 1, which bob's rows are not checked for.
		assertEquals("1", ResultSetUtils.getValue(items.getResultSet("RmaItems"), "displayAdminInterface"));
		DataBinder bobs = run("bob", "GET_RMA_ITEMS_ACCESS_PRIVILEGES");
		assertEquals("0", bobs.getLocal("StatusCode"), bobs.getLocal("StatusMessage"));
		assertTrue(column(bobs.getResultSet("RmaItems"), "dDocName").containsAll(List.of("SEC1", "SEC2")));
		// dID 1 is SEC1, the first item checked in by start.
		DataBinder one = ok("GET_RMA_ITEM_ACCESS_PRIVILEGES", "dID", "1");
		assertEquals("1", ResultSetUtils.getValue(one.getResultSet("DOC_INFO"), "hasReadAccess"));
	}

	@Test
	void relatedContentChecksRightsAuditsAndSeesFrozenItems() throws Exception
	{
		// Added by sysadmin. The audit check below expects exactly one successful row for this
		// name, while bob's refused add uses another name.
		ok("ADD_RELATED_LINK_TYPE", "dLinkClassID", "PP", "dLinkTypeName", "SecSeeAlso");
		assertEquals("!csRMAUserMustHaveRight,bob,RelatedContent.wwRelatedRightAdminRelatedTypes",
			refused("bob", "ADD_RELATED_LINK_TYPE", "dLinkClassID", "PP", "dLinkTypeName", "Other"));
		assertEquals(1, ((DataResultSet)s_ws.createResultSetSQL("SELECT * FROM RecordsAuditTrail WHERE dObjectName = 'SecSeeAlso' AND dIsSuccess = '1'"))
			.getNumRows());

		// Links item 1 to item 2, written as source prefix and dID, CS:2.
		ok("ADD_RELATED_CONTENT", "dSource", "CS", "dID", "1", "dLinkTypeName", "SecSeeAlso", "addLinkID", "CS:2");
		// frozen and processed, SEC2 keeps its link; unfrozen and processed again, it can lose it
		ok("CREATE_FREEZE_REASON", "dFreezeID", "SecHold", "dFreezeDescription", "", "dFreezeTooltip", "", "dIsNotify", "0", "dIsPeriodicNotify", "0",
			"dEmailTo", "", "dEmailFrom", "", "dEmailText", "", "dEndDate", "");
		// The freeze holds only after the process state change and the pass that follow it.
		ok("FREEZE_RECORD", "dID", "2", "auditComments", "SecHold", "dFreezeReason", "Case");
		// Asking for process state O and then running a pass applies the freeze. The unlink is
		// then refused with SEC2's name in the message.
		ok("EDIT_RECORD_PROCESS_STATE", "dID", "2", "dRmaProcessState", "O");
		StandInScheduler.runPass(s_ws);
		assertEquals("!csRelatedContentCannotUnlinkFrozenContent,SEC2", refused("sysadmin", "DELETE_RELATED_CONTENT", "dSource", "CS", "dID", "1",
			"dLinkTypeName", "SecSeeAlso", "deleteLinkID", "CS:2"));
		// Unfreezing also needs the state change and a pass before the same delete succeeds.
		ok("UNFREEZE_RECORD", "dID", "2", "dFreezeID", "SecHold");
		ok("EDIT_RECORD_PROCESS_STATE", "dID", "2", "dRmaProcessState", "O");
		StandInScheduler.runPass(s_ws);
		ok("DELETE_RELATED_CONTENT", "dSource", "CS", "dID", "1", "dLinkTypeName", "SecSeeAlso", "deleteLinkID", "CS:2");

		// bob's role rma writes on RecordsGroup (the install's privileges), reads alone on Public
		String third = ok("CHECKIN_NEW", "dDocName", "SEC3", "dDocTitle", "third", "dSecurityGroup", "RecordsGroup").getLocal("dID");
		// SEC3 and SEC4 are both in RecordsGroup, where bob's role may write, so his link between
		// them succeeds.
		String fourth = ok("CHECKIN_NEW", "dDocName", "SEC4", "dDocTitle", "fourth", "dSecurityGroup", "RecordsGroup").getLocal("dID");
		DataBinder linked = run("bob", "ADD_RELATED_CONTENT", "dSource", "CS", "dID", third, "dLinkTypeName", "SecSeeAlso", "addLinkID", "CS:" + fourth);
		assertEquals("0", linked.getLocal("StatusCode"), linked.getLocal("StatusMessage"));
		// Item 1 is in Public, where bob only reads, so the same link from item 1 is refused.
		assertEquals("!csUserInsufficientAccess,bob", refused("bob", "ADD_RELATED_CONTENT", "dSource", "CS", "dID", "1", "dLinkTypeName", "SecSeeAlso",
			"addLinkID", "CS:" + fourth));
		// a reciprocal link writes on its target too: bob, who only reads item 1, may not link to it both ways
		assertEquals("!csUserInsufficientAccess,bob", refused("bob", "ADD_RELATED_CONTENT", "dSource", "CS", "dID", third, "dLinkTypeName", "SecSeeAlso",
			"addLinkID", "CS:1", "isReciprocal", "1"));
	}

	@Test
	void classifiedMarkingsInTheirOrderLimitWhatAUserSees() throws Exception
	{
		// The markings are added in this order, but the option lists checked below come back
		// sorted by name.
		for (String m : new String[] { "TopSecret", "Secret", "Open" })
		{
			ok("ADD_CLASSIFIED_MARKING", "dClassifiedMarking", m, "dClassifiedTooltip", "t" + m);
		}
		// Without dClassifiedMarking, the service names the required field in its message.
		assertEquals("!csUieFieldRequired,wwRmaClassifiedMarking", refused("sysadmin", "ADD_CLASSIFIED_MARKING", "dClassifiedTooltip", "x"));
		ok("EDIT_USER", "dName", "cleo", "uClassifiedMarkings", "Secret");
		// With no order saved yet, cleo's view holds only her own marking.
		assertEquals(List.of("Secret"), viewValues("cleo", "xClassifiedMarkingsList"));

		// With the order TopSecret, Secret, Open saved and markings on, cleo sees her marking and
		// those after it in the order: Secret, then Open. OptionListString is sorted by name
		// instead.
		DataBinder order = ok("EDIT_CLASSIFIED_MARKINGS_ORDER", "NorraNoClassifiedMarkingOrder", "TopSecret, Secret, Open",
			"NorraNoUseClassifiedMarkings", "1");
		assertEquals("Open\nSecret\nTopSecret", order.getLocal("OptionListString"));
		assertEquals(List.of("Open", "Secret", "TopSecret"), SharedObjects.getOptList("Users_ClassifiedMarkingsList"));
		assertEquals(List.of("Secret", "Open"), viewValues("cleo", "xClassifiedMarkingsList"));

		// Deleting Open removes it from both the saved order and the sorted option list, and cleo
		// is back to Secret alone.
		DataBinder deleted = ok("DELETE_CLASSIFIED_MARKING", "dClassifiedMarking", "Open");
		assertEquals("TopSecret, Secret", deleted.getLocal("NorraNoClassifiedMarkingOrder"));
		assertEquals("Secret\nTopSecret", deleted.getLocal("OptionListString"));
		assertEquals(List.of("Secret"), viewValues("cleo", "xClassifiedMarkingsList"));
		ok("EDIT_CLASSIFIED_MARKING", "dClassifiedMarking", "Secret", "dClassifiedTooltip", "changed");
		// Tooltips come back for Secret, now changed, then for TopSecret.
		assertEquals(List.of("changed", "tTopSecret"), column(ok("GET_CLASSIFIED_MARKINGS").getResultSet("ClassifiedMarkings"), "dClassifiedTooltip"));

		// with every marking of the saved order deleted, a new marking still joins the order and the list
		ok("DELETE_CLASSIFIED_MARKING", "dClassifiedMarking", "Secret");
		// Both markings of the saved order are now gone, which leaves the order with no entries.
		ok("DELETE_CLASSIFIED_MARKING", "dClassifiedMarking", "TopSecret");
		// Restricted becomes the only option and the whole saved order.
		DataBinder added = ok("ADD_CLASSIFIED_MARKING", "dClassifiedMarking", "Restricted", "dClassifiedTooltip", "r");
		assertEquals("Restricted", added.getLocal("OptionListString"));
		assertEquals("Restricted", SharedObjects.getEnvironmentValue("NorraNoClassifiedMarkingOrder"));
	}

	@Test
	void supplementalMarkingsLimitWhatAUserSees() throws Exception
	{
		// Added before Army, yet the sorted list puts Army first.
		ok("ADD_SUPPLEMENTAL_MARKING", "dSupplementalMarking", "Navy", "dSupplementalTooltip", "n");
		DataBinder added = ok("ADD_SUPPLEMENTAL_MARKING", "dSupplementalMarking", "Army", "dSupplementalTooltip", "a");
		assertEquals("Army\nNavy", added.getLocal("OptionListString"));
		// A missing marking name is refused with the required-field message.
		assertEquals("!csUieFieldRequired,wwRmaSupplementalMarking", refused("sysadmin", "ADD_SUPPLEMENTAL_MARKING", "dSupplementalTooltip", "x"));
		ok("EDIT_USER", "dName", "dora", "uSupplementalMarkings", "Navy");
		// dora's view holds only the marking she is cleared for.
		assertEquals(List.of("Navy"), viewValues("dora", "xSupplementalMarkingsList"));

		// After this edit, deleting Army leaves Navy as the whole option list, with the tooltip
		// navy.
		ok("EDIT_SUPPLEMENTAL_MARKING", "dSupplementalMarking", "Navy", "dSupplementalTooltip", "navy");
		assertEquals("Navy", ok("DELETE_SUPPLEMENTAL_MARKING", "dSupplementalMarking", "Army").getLocal("OptionListString"));
		assertEquals(List.of("navy"), column(ok("GET_SUPPLEMENTAL_MARKINGS").getResultSet("SupplementalMarkings"), "dSupplementalTooltip"));
	}

	@Test
	void customSecurityFieldsLimitTheirOptions() throws Exception
	{
		// Schema view over DocTypes with dDocType as its internal column and dDescription as its
		// label. The option list of xSecKind is read from it.
		ok("ADD_SCHEMA_VIEW", "schViewName", "SecKindView", "schTableName", "DocTypes", "schInternalColumn", "dDocType", "schLabelColumn",
			"dDescription");
		ok("ADD_METADEF", "dName", "xSecKind", "dCaption", "Kind", "dIsOptionList", "1", "dOptionListKey", "view://SecKindView");
		// The handler reload that follows makes it read the new setting before any view is
		// fetched.
		SharedObjects.putEnvironmentValue("NorraNoUseCustomSupplementalMarkings", "true");
		new NorraNoHandler().reloadSharedEnvironmentVariables(null);
		List<String> all = viewValues("bob", "SecKindView");
		assertTrue(all.containsAll(List.of("SYSTEM", "RetentionCategory")), all.toString());

		// advanced: the option SYSTEM only for sysadmin, then its security copied to RetentionCategory
		ok("ADD_CUSTOM_SECURITY_FIELD", "DocMetaField", "DocMeta.xSecKind");
		// SYSTEM is limited to the user list sysadmin(RW), and bob's view then no longer holds it.
		ok("UPDATE_CUSTOM_SECURITY_FIELD_OPTION", "DocMetaField", "DocMeta.xSecKind", "DocMetaFieldOption", "SYSTEM", "xClbraUserList",
			"sysadmin(RW)", "xClbraAliasList", "", "dSecurityGroup", "", "dDocAccount", "");
		assertFalse(viewValues("bob", "SecKindView").contains("SYSTEM"));
		// An unknown field is refused, and the message holds the name without the DocMeta prefix.
		assertEquals("!wwRmaMetadataFieldDoesNotExist,xNone", refused("sysadmin", "UPDATE_CUSTOM_SECURITY_FIELD_OPTION", "DocMetaField",
			"DocMeta.xNone", "DocMetaFieldOption", "SYSTEM", "xClbraUserList", "", "xClbraAliasList", "", "dSecurityGroup", "", "dDocAccount", ""));
		// Copies SYSTEM's security onto RetentionCategory. A list holding only the source value is
		// refused with the select-item message.
		ok("COPY_CUSTOM_SECURITY_OPTION_VALUE_SECURITY", "DocMetaField", "DocMeta.xSecKind", "DocMetaFieldValue", "SYSTEM", "selectedList",
			"RetentionCategory");
		assertEquals("!csRmaSelectItemToPerformAction", refused("sysadmin", "COPY_CUSTOM_SECURITY_OPTION_VALUE_SECURITY", "DocMetaField",
			"DocMeta.xSecKind", "DocMetaFieldValue", "SYSTEM", "selectedList", "SYSTEM"));
		assertFalse(viewValues("bob", "SecKindView").contains("RetentionCategory"));
		DataBinder options = ok("GET_CUSTOM_FIELD_SECURITY_OPTIONS", "DocMetaField", "DocMeta.xSecKind");
		// SYSTEM and RetentionCategory now both carry sysadmin(RW).
		assertEquals(List.of("sysadmin(RW)", "sysadmin(RW)"), column(options.getResultSet("CustomFieldSecurityOptions"), "xClbraUserList"));
		assertEquals(List.of("DocMeta.xSecKind"),
			column(ok("GET_CUSTOM_FIELD_SECURITY_LIST").getResultSet("CustomFieldSecurityList"), "DocMetaField"));
		// Removing SYSTEM's option gives it back to bob. Removing the field clears the view's
		// schSecurityImplementor to empty.
		ok("REMOVE_CUSTOM_SECURITY_FIELD_OPTION", "DocMetaField", "DocMeta.xSecKind", "DocMetaFieldOption", "SYSTEM");
		assertTrue(viewValues("bob", "SecKindView").contains("SYSTEM"));
		ok("REMOVE_CUSTOM_SECURITY_FIELD", "DocMetaField", "DocMeta.xSecKind");
		assertEquals("", ((zendatra.shared.schema.SchemaViewConfig)SharedObjects.getTable("SchemaViewConfig")).getData("SecKindView")
			.get("schSecurityImplementor"));

		// simple: the options a user sees are those of its user metadata field
		ok("UPDATE_USER_META_TABLE", "umdName", "uSecKinds");
		// bob's user field allows only SYSTEM, the value the simple mode below filters by.
		ok("EDIT_USER", "dName", "bob", "uSecKinds", "SYSTEM");
		// Without DocMetaField the custom supplemental field is refused as a missing required
		// field.
		assertEquals("!csUieFieldRequired,wwRmaDocMetaField", refused("sysadmin", "ADD_CUSTOM_SUPPLEMENTAL_FIELD", "MarkingName", "Kinds",
			"UserMetaField", "uSecKinds"));
		// Ties marking Kinds to xSecKind and uSecKinds. Asked for field xSecKind, bob's view then
		// holds only SYSTEM.
		ok("ADD_CUSTOM_SUPPLEMENTAL_FIELD", "MarkingName", "Kinds", "DocMetaField", "DocMeta.xSecKind", "UserMetaField", "uSecKinds");
		assertEquals(List.of("SYSTEM"), viewValues("bob", "SecKindView", "dName", "xSecKind"));
		assertEquals(List.of("Kinds"), column(ok("GET_CUSTOM_SUPPLEMENTAL_FIELDS").getResultSet("CustomSupplementalFields"), "MarkingName"));
		// After removal, the same request gives bob the full values again, RetentionCategory among
		// them.
		ok("REMOVE_CUSTOM_SUPPLEMENTAL_FIELD", "MarkingName", "Kinds");
		assertTrue(viewValues("bob", "SecKindView", "dName", "xSecKind").contains("RetentionCategory"));
	}

	@Test
	void aSecurityScriptThatDeniesIsNotOverruledByALaterOne() throws Exception
	{
		// no service of the component writes security scripts: they are put by SQL
		s_ws.executeSQL("INSERT INTO SecurityScripts (dScriptID, dScriptEval) VALUES ('SecDeny', '0'), ('SecAllow', '1')");
		// The content field in which the item lists its security script ids.
		ok("ADD_METADEF", "dName", "xSecurityScripts", "dCaption", "Security scripts");
		// SecDeny comes before SecAllow. The denial must stand even though the later script
		// evaluates to 1.
		String id = ok("CHECKIN_NEW", "dDocName", "SCRIPTED", "dDocTitle", "scripted", "xSecurityScripts", "SecDeny,SecAllow").getLocal("dID");
		// Evaluation is switched on and the handler statics reloaded. The finally block removes
		// the setting and reloads again, so other tests run with evaluation off.
		SharedObjects.putEnvironmentValue("RmaEnableCustomScriptEvaluation", "true");
		new NorraNoHandler().rmaReloadHandlerStaticVariables();
		try
		{
			assertTrue(refused("bob", "GET_RMA_ITEM_ACCESS_PRIVILEGES", "dID", id).contains("csNorraNoDeniedAccessCustomScript"));
		}
		finally
		{
			SharedObjects.removeEnvironmentValue("RmaEnableCustomScriptEvaluation");
			new NorraNoHandler().rmaReloadHandlerStaticVariables();
		}
	}

	@Test
	void rotatedKeysStillDecryptOlderValues() throws Exception
	{
		// Encrypts under the RMA master key as it is before any rotation in this test.
		RmaEncryption enc = new RmaEncryption();
		enc.init("a stored password");
		String encrypted = enc.encrypt();
		// Master key saved for category RMA, read from its scMasterKey entry.
		String key = (String)zendatra.conversion.CryptoPasswordUtils.loadMasterKeyForCategory("RMA").get("scMasterKey");

		StandInScheduler.runPass(s_ws); // the scheduled check: a new key is not due
		assertEquals(key, zendatra.conversion.CryptoPasswordUtils.loadMasterKeyForCategory("RMA").get("scMasterKey"));
		// A forced rotation replaces the key at once, without a pass.
		ok("RMA_FORCE_KEY_ROTATION");
		String forced = (String)zendatra.conversion.CryptoPasswordUtils.loadMasterKeyForCategory("RMA").get("scMasterKey");
		assertNotEquals(key, forced);
		// With this setting, bob's direct call of the scheduled check is refused because he is not
		// a records manager, and the forced key stays in place.
		SharedObjects.putEnvironmentValue("RmaRotateEncryptionKeyIn", "-1");
		assertEquals("Not a records Manager", refused("bob", "RMA_CHECK_SCHEDULED_KEY_ROTATION"));
		assertEquals(forced, zendatra.conversion.CryptoPasswordUtils.loadMasterKeyForCategory("RMA").get("scMasterKey"));
		StandInScheduler.runPass(s_ws); // the pass, as sysadmin with the install's rmaadmin, rotates the expired key
		assertNotEquals(forced, zendatra.conversion.CryptoPasswordUtils.loadMasterKeyForCategory("RMA").get("scMasterKey"));

		// A fresh instance decrypts the value encrypted two keys ago, so values encrypted before
		// each rotation stay readable.
		RmaEncryption dec = new RmaEncryption();
		dec.init(encrypted);
		assertEquals("a stored password", dec.decrypt());
	}
}
