package relatedcontent;

import zendatra.common.LocaleResources;
import zendatra.common.NumberUtils;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;

import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

/**
 * This class contains utility methods that are commonly used.
 *
 */
public class RelatedCommonUtils
{
	/**
	 * Get the boolean value.
	 */
	public static boolean getBoolValue(Properties props, String key, boolean defaultValue)
	{
		String tempStr = props.getProperty(key);
		boolean value = StringUtils.convertToBool(tempStr, defaultValue);

		return value;
	}

	/**
	 * Get the boolean value.
	 */
	public static boolean getBoolValue(DataBinder binder, String key, boolean defaultValue)
	{
		String tempStr = binder.getLocal(key);
		boolean value = StringUtils.convertToBool(tempStr, defaultValue);

		return value;
	}

	/**
	 * Get the boolean value.
	 */
	public static boolean getBoolValue(ResultSet rset, String key, boolean defaultValue)
	{
		String tempStr = ResultSetUtils.getValue(rset, key);
		boolean value = StringUtils.convertToBool(tempStr, defaultValue);

		return value;
	}

	/**
	 * Put the boolean value.
	 */
	public static void putBoolValue(DataBinder binder, String key, boolean value, boolean isEmptyIfFalse)
	{
		String valueStr = convertBoolToStr(value, isEmptyIfFalse);
		binder.putLocal(key, valueStr);
	}

	/**
	 * Put the boolean value.
	 */
	public static void putBoolValue(DataResultSet drset, String key, boolean value, boolean isEmptyIfFalse) throws DataException
	{
		String valueStr = convertBoolToStr(value, isEmptyIfFalse);
		// The key must be a column of drset, and only the current row is changed.
		int index = ResultSetUtils.getIndexMustExist(drset, key);
		drset.setCurrentValue(index, valueStr);
	}

	/**
	 * Convert the boolean to string value.
	 */
	protected static String convertBoolToStr(boolean value, boolean isEmptyIfFalse)
	{
		// True gives "1"; false gives "" when isEmptyIfFalse is set, and "0" otherwise.
		String valueStr = null;
		if (value)
		{
			valueStr = "1";
		}
		else if (isEmptyIfFalse)
		{
			valueStr = "";
		}
		else
		{
			valueStr = "0";
		}

		return valueStr;
	}

	/**
	 * Get the integer value.
	 */
	public static int getIntValue(Properties props, String key, int defaultValue)
	{
		String tempStr = props.getProperty(key);
		int value = NumberUtils.parseInteger(tempStr, defaultValue);

		return value;
	}

	/**
	 * Get the integer value.
	 */
	public static int getIntValue(DataBinder binder, String key, int defaultValue)
	{
		String tempStr = binder.getLocal(key);
		int value = NumberUtils.parseInteger(tempStr, defaultValue);

		return value;
	}

	/**
	 * Get the integer value.
	 */
	public static int getIntValue(ResultSet rset, String key, int defaultValue)
	{
		String tempStr = ResultSetUtils.getValue(rset, key);
		int value = NumberUtils.parseInteger(tempStr, defaultValue);

		return value;
	}

	/**
	 * Trims a data value.
	 */
	public static String trimValue(String str, boolean isEmptyIfNull)
	{
		// Null stays null unless isEmptyIfNull is set, in which case it becomes "". "  a b "
		// becomes "a b".
		if (str == null)
		{
			if (isEmptyIfNull)
			{
				str = "";
			}
		}
		else
		{
			str = str.trim();
		}

		return str;
	}

	/**
	 * Trims values for the specified list of data keys.
	 */
	public static void trimValues(DataBinder binder, String fieldListStr)
	{
		Vector fieldList = StringUtils.parseArrayEx(fieldListStr, ',', '^', true);

		int numFields = fieldList.size();

		for (int i = 0; i < numFields; i++)
		{
			String field = (String)fieldList.elementAt(i);
			String value = binder.getLocal(field);
			// Keys missing from local data come back null and are not written back, so trimming
			// never adds an empty entry.
			value = RelatedCommonUtils.trimValue(value, false);
			if (value != null)
			{
				binder.putLocal(field, value);
			}
		}
	}

	/**
	 * Extracts a single value pair from the specified string.
	 */
	public static String[] parseValuePair(String value, char separator, String firstDefault, String secondDefault)
	{
		// With ':' and defaults "x" and "y": "a:b" gives [a, b], "a:b:c" gives [a, b:c], ":b" and
		// "b" give [x, b], "a:" gives [a, ""], and "" or null gives [x, y]. Only the outer string
		// is trimmed, so "a : b" gives ["a ", " b"].
		String[] values = new String[2];

		// After this call value is never null, so the equals check below cannot throw.
		value = RelatedCommonUtils.trimValue(value, true);

		// Handle the empty string case right away
		if (value.equals(""))
		{
			values[0] = firstDefault;
			values[1] = secondDefault;
		}
		else
		{
			int index = value.indexOf(separator);
			if (index == 0)
			{
				values[0] = firstDefault;
				values[1] = value.substring(1);
			}
			else if (index < 0)
			{
				// No separator; the whole value is the second value and the first is the default
				values[0] = firstDefault;
				values[1] = value;
			}
			else
			{
				// The first and second values.
				values[0] = value.substring(0, index);
				values[1] = value.substring(index + 1);
			}
		}

		return values;
	}

	/**
	 * Extracts multiple value pairs from the specified string.
	 */
	public static String[][] parseValuePairs(String value, char delimiter, char separator, String firstDefault, String secondDefault)
	{
		// Produces one row per delimited element, each split by parseValuePair into a pair of two
		// strings.
		Vector valuePairList = StringUtils.parseArrayEx(value, delimiter, delimiter, true);
		int numPairs = valuePairList.size();

		String[][] values = new String[numPairs][2];
		for (int i = 0; i < numPairs; i++)
		{
			String valuePair = (String)valuePairList.elementAt(i);
			values[i] = parseValuePair(valuePair, separator, firstDefault, secondDefault);
		}
		return values;
	}

	/**
	 * Creates the properties (map) from the specified set (list).  The values
	 * of each row make up the key for that row.  They will be delimited by
	 * ":" in the key value.
	 */
	public static Properties createMapFromSet(DataResultSet drset)
	{
		// Each row becomes one key of its column values joined by ":", mapped to "1"; for example,
		// row (A, 1) gives "A:1". Identical rows collapse into one key, and values containing ":"
		// can make different rows collide. The cursor of drset is left past the last row.
		Properties props = new Properties();

		int numFields = drset.getNumFields();
		drset.first();
		while (drset.isRowPresent())
		{
			String key = "";
			for (int i = 0; i < numFields; i++)
			{
				String curValue = drset.getStringValue(i);

				if (i > 0)
				{
					key += ":";
				}

				key += curValue;
			}

			// Add key to map.
			props.put(key, "1");

			drset.next();
		}

		return props;
	}

	/**
	 * Merge the multiple result sets into one.
	 */
	public static DataResultSet mergeResultSets(DataResultSet[] drsets) throws DataException
	{
		// Zero sets gives null, and a single set is returned as is, not copied. A null entry in
		// drsets throws NullPointerException.
		int numSets = drsets.length;

		if (numSets == 0)
		{
			return null;
		}

		// If only one set is passed in, then just return it.
		if (numSets == 1)
		{
			return drsets[0];
		}

		// Determine the list of fields to add.
		Vector fieldList = new Vector();
		Properties fieldMap = new Properties();
		for (int i = 0; i < numSets; i++)
		{
			DataResultSet drset = drsets[i];

			// Add fields for non-empty result sets.
			if (!drset.isEmpty())
			{
				// Columns come only from non-empty sets, in first-seen order. When a name repeats,
				// the first set's FieldInfo wins.
				int numFields = drset.getNumFields();
				for (int j = 0; j < numFields; j++)
				{
					FieldInfo fi = new FieldInfo();
					drset.getIndexFieldInfo(j, fi);
					if (fieldMap.getProperty(fi.m_name) == null)
					{
						fieldList.addElement(fi);
						fieldMap.put(fi.m_name, "1");
					}
				}
			}
		}

		// Initialize the merged set
		DataResultSet mergedSet = new DataResultSet();
		mergedSet.mergeFieldsWithFlags(fieldList, 0);

		// Loop through and populate the merged set
		for (int i = 0; i < numSets; i++)
		{
			DataResultSet drset = drsets[i];
			int numFields = drset.getNumFields();
			// Empty sets have no rows, so their unregistered columns are never looked up below.
			// Every source cursor ends past its last row.
			drset.first();
			while (drset.isRowPresent())
			{
				Vector mergedRow = mergedSet.createEmptyRow();

				// Copy the row's values.
				for (int j = 0; j < numFields; j++)
				{
					String fieldName = drset.getFieldName(j);
					String fieldValue = drset.getStringValue(j);

					// Only copy non-empty values!
					if (!fieldValue.equals(""))
					{
						// Every column of a set that has rows was registered above, so this lookup
						// finds it.
						int index = ResultSetUtils.getIndexMustExist(mergedSet, fieldName);
						mergedRow.setElementAt(fieldValue, index);
					}
				}

				mergedSet.addRow(mergedRow);
				drset.next();
			}
		}

		return mergedSet;
	}

	/**
	 * Checks if a value has a value.
	 */
	public static void checkRequiredValue(String field, String value) throws DataException
	{
		// A non empty value is found.
		if (value != null && !value.trim().equals(""))
		{
			// Only non-blank values return here; null, "" and whitespace-only values all fall
			// through to the error.
			return;
		}

		// Create exception.
		String errorMsg = LocaleResources.getString("csRelatedContentValueMissing", null, field);
		throw new DataException(errorMsg);
	}

	public static String[] mergeStringArray(String[] array1, String[] array2)
	{
		// The items of array1 come first, then those of array2; [a] and [b, c] give [a, b, c].
		// Neither array may be null.
		final int array1Length = array1.length;
		final int array2Length = array2.length;
		String[] combinedArray = new String[array1Length + array2Length];
		System.arraycopy(array1, 0, combinedArray, 0, array1Length);
		System.arraycopy(array2, 0, combinedArray, array1Length, array2Length);
		return combinedArray;
	}

	public static String[] sortStringArray(String[] array1)
	{
		// Works in place: nulls in the caller's array become "", and the same array is returned
		// sorted with the "" entries first.
		for( int i = 0; i < array1.length; i++ )
		{
			if (array1[i] == null)
			{
				array1[i] = "";
			}
		}
		Arrays.sort(array1);
		return array1;
	}

	/*
	 * Tests if the p-th parameter (0 start) of a :-separated list is 1, 
	 * i.e. the link source is the parent.
	 */
	public static boolean IsLinkStrParent(String linkStr, int indexOfParent) {
		// Fields are split on ":". With "0:1:0", index 1 gives true and index 0 gives false. An
		// index past the end gives false, but a negative index throws
		// ArrayIndexOutOfBoundsException. Trailing empty fields are dropped by split.
		boolean isParent = false;
		if (linkStr != null) {
			String[] linkElems = linkStr.split(":");
			if (linkElems.length > indexOfParent) {
				if (linkElems[indexOfParent].equals("1")) {
					isParent = true;
				}
			}
		}		
		return isParent;
	}
    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 106801 $";
    }
}
