// Stand-in for the host's API (zendatra.common.CommonLocalizationHandler): formats numbers for display.
package zendatra.common;

public class CommonLocalizationHandler
{
	/** val with the given number of decimals ("." before them, as the stand-in has no locales). */
	public String formatDecimal(double val, int decimals, ExecutionContext cxt)
	{
		return String.format(java.util.Locale.US, "%." + decimals + "f", val);
	}
}
