/*
 * Checks CommonUtil.isBlank, which also treats the text "null" as blank, and isHigherVersion,
 * which compares dotted versions part by part as numbers.
 */
package com.wgf.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CommonUtilTest
{
	@Test
	public void blankIsNullEmptySpaceOrTheTextNull()
	{
		assertTrue(CommonUtil.isBlank(null));
		assertTrue(CommonUtil.isBlank(""));
		assertTrue(CommonUtil.isBlank("  "));
		assertTrue(CommonUtil.isBlank("null"));
		assertFalse(CommonUtil.isBlank("0"));
		assertFalse(CommonUtil.isBlank("nullable"));
	}

	@Test
	public void higherVersionComparesPartsAsNumbers()
	{
		// As numbers, 10 is above 9, even though as text "10" sorts before "9".
		assertTrue(CommonUtil.isHigherVersion("1.0.10", "1.0.9"));
		assertFalse(CommonUtil.isHigherVersion("1.0.9", "1.0.10"));
		assertTrue(CommonUtil.isHigherVersion("2.0", "1.9.9.9"));
		assertTrue(CommonUtil.isHigherVersion("1.0.0", "0.0.0.0"));
	}

	@Test
	public void equalVersionsAreNotHigherWhateverTheirLength()
	{
		assertFalse(CommonUtil.isHigherVersion("1.0", "1.0.0.0"));
		assertFalse(CommonUtil.isHigherVersion("1.0.0.0", "1.0"));
		assertTrue(CommonUtil.isHigherVersion("1.0.0.1", "1.0"));
	}
}
