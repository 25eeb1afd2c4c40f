// Stand-in for the host's API (zendatra.shared.ViewFields): builds the list of the standard
// content item fields (name and caption key) that a page or report shows.
package zendatra.shared;

import java.util.Vector;

import zendatra.common.ExecutionContext;

public class ViewFields
{
	public Vector<FieldDef> m_viewFields = new Vector<FieldDef>();
	protected ExecutionContext m_context;

	public ViewFields(ExecutionContext cxt)
	{
		m_context = cxt;
	}

	protected void add(String name, String caption)
	{
		m_viewFields.addElement(new FieldDef(name, caption));
	}

	public void addStandardDocFields()
	{
		add("dDocName", "apTitleContentID");
		add("dDocType", "apTitleType");
		add("dDocTitle", "apTitleTitle");
		add("dDocAuthor", "apTitleAuthor");
		add("dRevLabel", "apTitleRevision");
		add("dSecurityGroup", "apTitleSecurityGroup");
		if (SecurityUtils.m_useAccounts)
		{
			add("dDocAccount", "apTitleAccount");
		}
	}

	/** The release date when withInDate, the expiration date when withOutDate; the creation date always. */
	public void addDocDateFields(boolean withInDate, boolean withOutDate)
	{
		add("dCreateDate", "apTitleCreateDate");
		if (withInDate)
		{
			add("dInDate", "apTitleReleaseDate");
		}
		if (withOutDate)
		{
			add("dOutDate", "apTitleExpirationDate");
		}
	}

	/** The status fields; the checkout fields too when withCheckout. */
	public void addDocFlags(boolean withCheckout)
	{
		add("dStatus", "apTitleStatus");
		add("dReleaseState", "apTitleReleaseState");
		if (withCheckout)
		{
			add("dIsCheckedOut", "apTitleCheckedOut");
			add("dCheckoutUser", "apTitleCheckedOutBy");
		}
	}
}
