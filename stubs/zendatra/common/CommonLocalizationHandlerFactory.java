// Stand-in for the host's API (zendatra.common.CommonLocalizationHandlerFactory): makes localization handlers.
package zendatra.common;

public class CommonLocalizationHandlerFactory
{
	public static CommonLocalizationHandler createInstance()
	{
		return new CommonLocalizationHandler();
	}
}
