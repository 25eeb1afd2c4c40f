// Stand-in for the host's API (zendatra.server.InternetFunctions): mail. The stand-in has no mail
// server: each mail it sends (to, subject, template and the request's values) goes into m_outbox.
package zendatra.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import zendatra.common.ServiceException;
import zendatra.shared.UserData;

public class InternetFunctions
{
	/** The mails sent, oldest first. */
	public static List<Properties> m_outbox = Collections.synchronizedList(new ArrayList<Properties>());

	/** The users' names and addresses as "name:address" items, comma separated. */
	public static String createMailUserInfoString(Vector users)
	{
		StringBuilder buf = new StringBuilder();
		for (Object o : users)
		{
			UserData user = (UserData)o;
			String email = user.getProperty("dEmail");
			buf.append(buf.length() > 0 ? "," : "").append(user.m_name).append(':').append(email == null ? "" : email);
		}
		return buf.toString();
	}

	/** Sends the mails queued on the service (its cached "MailQueue"), then empties the queue. */
	public static void sendMailInQueue(Service service)
	{
		Vector queue = (Vector)service.getCachedObject("MailQueue");
		if (queue == null)
		{
			return;
		}
		for (Object o : queue)
		{
			Properties mail = (Properties)((Properties)o).clone();
			StringBuilder to = new StringBuilder();
			for (String info : mail.getProperty("mailUserInfos", "").split(","))
			{
				String address = info.substring(info.indexOf(':') + 1);
				if (address.length() > 0)
				{
					to.append(to.length() > 0 ? "," : "").append(address);
				}
			}
			if (to.length() > 0)
			{
				mail.setProperty("mailTo", to.toString());
				m_outbox.add(mail);
			}
		}
		service.setCachedObject("MailQueue", null);
	}

	/** Sends the mail of template to the comma-separated addresses; false when there are none. */
	public static boolean sendMailToEx(String addresses, String template, String subject, Service service, boolean isHtml) throws ServiceException
	{
		if (addresses == null || addresses.replace(",", "").trim().length() == 0)
		{
			return false;
		}
		Properties mail = (Properties)service.getBinder().getLocalData().clone();
		mail.setProperty("mailTo", addresses);
		mail.setProperty("mailTemplate", template);
		mail.setProperty("mailSubject", subject == null ? "" : subject);
		m_outbox.add(mail);
		return true;
	}
}
