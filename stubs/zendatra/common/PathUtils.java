// Stand-in for the host's API (zendatra.common.PathUtils): paths with ${name} variables.
package zendatra.common;

import java.util.Map;
import java.util.Properties;

public class PathUtils
{
	/** Flag: a variable with no value is kept as written instead of being an error. */
	public static final int F_KEEP_UNKNOWN_VARS = 1;

	/**
	 * path with each ${name} replaced by its value in extraVars (when given), else in props. The
	 * context is not used by the stand-in.
	 */
	public static String substitutePathVariables(String path, Properties props, Map<String, String> extraVars, int flags, ExecutionContext cxt) throws ServiceException
	{
		StringBuilder buf = new StringBuilder();
		int pos = 0;
		int start;
		while ((start = path.indexOf("${", pos)) >= 0)
		{
			int end = path.indexOf('}', start + 2);
			if (end < 0)
			{
				break;
			}
			String name = path.substring(start + 2, end);
			String value = (extraVars == null) ? null : extraVars.get(name);
			if (value == null && props != null)
			{
				value = props.getProperty(name);
			}
			if (value == null)
			{
				if ((flags & F_KEEP_UNKNOWN_VARS) == 0)
				{
					throw new ServiceException("unknown path variable " + name + " in " + path);
				}
				value = path.substring(start, end + 1);
			}
			buf.append(path, pos, start).append(value);
			pos = end + 1;
		}
		return buf.append(path.substring(pos)).toString();
	}
}
