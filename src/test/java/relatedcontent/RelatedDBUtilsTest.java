/*
 * Checks that RelatedDBUtils.createFieldInfo turns each row of m_relatedContentFields into a
 * fixed-length FieldInfo with that row's name and the expected type, in table order. The first
 * field's length must come out as 50, and a length given as the word long yields 30.
 */
package relatedcontent;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import zendatra.data.FieldInfo;

class RelatedDBUtilsTest
{
	@Test
	void tableDefinitionsBecomeFieldInfos()
	{
		int[] expected = { FieldInfo.STRING, FieldInfo.INT, FieldInfo.STRING, FieldInfo.INT, FieldInfo.STRING, FieldInfo.INT,
			FieldInfo.BOOLEAN, FieldInfo.STRING, FieldInfo.INT, FieldInfo.STRING, FieldInfo.BOOLEAN, FieldInfo.INT, FieldInfo.DATE };
		for (int i = 0; i < expected.length; i++)
		{
			FieldInfo fi = RelatedDBUtils.createFieldInfo(RelatedDBUtils.m_relatedContentFields[i]);
			assertEquals(RelatedDBUtils.m_relatedContentFields[i][0], fi.m_name);
			assertEquals(expected[i], fi.m_type, fi.m_name);
			assertTrue(fi.m_isFixedLen);
		}
		assertEquals(50, RelatedDBUtils.createFieldInfo(RelatedDBUtils.m_relatedContentFields[0]).m_maxLen);
		assertEquals(30, RelatedDBUtils.createFieldInfo(new String[] { "dX", "STRING", "long" }).m_maxLen);
	}
}
