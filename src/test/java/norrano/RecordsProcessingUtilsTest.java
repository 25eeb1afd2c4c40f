/*
 * Checks RecordsProcessingUtils period arithmetic: where the last and next period ends fall,
 * counted in whole periods from a start date, and that a count that is not an integer or an absent
 * date is refused.
 */
package norrano;

import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import zendatra.common.ServiceException;

/** The period rules that triggers and disposition schedules rest on. */
class RecordsProcessingUtilsTest
{
	/**
	 * Both expected and computed dates go through this one formatter, so each parses to local
	 * midnight of its day.
	 */
	static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");

	static Date day(String s) throws Exception
	{
		return DAY.parse(s);
	}

	@Test
	void periodsEndOnWholePeriodsFromTheirStart() throws Exception
	{
		Date start = day("2020-01-15");
		// Three-month steps from 2020-01-15 end on 04-15, 07-15 and 10-15. The date 08-20 lies
		// between 07-15 and 10-15, so the last end is 07-15 and the next is 10-15.
		assertEquals(day("2020-07-15"), RecordsProcessingUtils.getLastPeriodEndDate(day("2020-08-20"), start, "custom", "3", "months"));
		assertEquals(day("2020-10-15"), RecordsProcessingUtils.getNextPeriodEndDate(day("2020-08-20"), start, "custom", "3", "months"));
		// Ten-day steps from 01-15 end on 01-25, 02-04 and 02-14. The date 02-10 follows 02-04, so
		// 02-04 is the last end.
		assertEquals(day("2020-02-04"), RecordsProcessingUtils.getLastPeriodEndDate(day("2020-02-10"), start, "custom", "10", "days"));
	}

	@Test
	void periodWithoutCountOrDateIsRefused() throws Exception
	{
		ServiceException e = assertThrows(ServiceException.class,
			() -> RecordsProcessingUtils.getLastPeriodEndDate(day("2020-08-20"), day("2020-01-15"), "custom", "three", "months"));
		// The message is the bare resource key and not formatted text.
		assertEquals("csRmaPrimitiveCountNotInteger", e.getMessage());
		// Null reference and start dates are also refused with a ServiceException.
		assertThrows(ServiceException.class, () -> RecordsProcessingUtils.getLastPeriodEndDate(null, null, "custom", "3", "months"));
	}
}
