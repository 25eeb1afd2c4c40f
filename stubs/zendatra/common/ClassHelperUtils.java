// Stand-in for the host's API (zendatra.common.ClassHelperUtils): calls a method named at run time.
package zendatra.common;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ClassHelperUtils
{
	/**
	 * Calls obj's public method of that name and parameter types with args and returns its
	 * result (null for void). An error the method raises is rethrown as the cause.
	 */
	public static Object executeMethod(Object obj, String methodName, Object[] args, Class[] argTypes) throws ServiceException
	{
		try
		{
			Method m = obj.getClass().getMethod(methodName, argTypes);
			return m.invoke(obj, args);
		}
		catch (InvocationTargetException e)
		{
			Throwable t = e.getCause();
			throw new ServiceException(t, LocaleUtils.encodeMessage("syUnableToExecuteMethod", t.getMessage(), methodName));
		}
		catch (ReflectiveOperationException e)
		{
			throw new ServiceException(e, LocaleUtils.encodeMessage("syUnableToExecuteMethod", e.getMessage(), methodName));
		}
	}
}
