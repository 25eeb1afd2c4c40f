// Stand-in for the host's API (zendatra.common.DateUtils): date arithmetic.
package zendatra.common;

import java.util.Calendar;
import java.util.Date;

public class DateUtils
{
	public static Date getDateXDaysAgo(int days)
	{
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -days);
		return cal.getTime();
	}
}
