// Stand-in for the host's API (zendatra.common.ClassHelper): makes an object of a class named at run time.
package zendatra.common;

import java.lang.reflect.Constructor;

public class ClassHelper
{
	protected Object m_instance;

	/**
	 * Loads the named class and makes an instance with the first public constructor that takes
	 * the given arguments (null arguments fit any object parameter).
	 */
	public void init(String className, Object[] args) throws ServiceException
	{
		try
		{
			Class<?> cl = Class.forName(className);
			for (Constructor<?> c : cl.getConstructors())
			{
				Class<?>[] types = c.getParameterTypes();
				boolean fits = types.length == args.length;
				for (int i = 0; fits && i < types.length; i++)
				{
					fits = args[i] == null ? !types[i].isPrimitive() : types[i].isInstance(args[i]);
				}
				if (fits)
				{
					m_instance = c.newInstance(args);
					return;
				}
			}
			throw new ServiceException(LocaleUtils.encodeMessage("syNoMatchingConstructor", null, className));
		}
		catch (ReflectiveOperationException e)
		{
			throw new ServiceException(e, LocaleUtils.encodeMessage("syUnableToCreateClass", e.getMessage(), className));
		}
	}

	public Object getClassInstance()
	{
		return m_instance;
	}
}
