/*
 * Pins down ResultManager.isOk and its factories: a result is judged by its code alone, never by
 * its HTTP code, null is never ok, and createFailData sets code 100 with the message and no data.
 */
package com.wgf.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wgf.entity.ResultData;

import org.junit.Test;

public class ResultManagerTest
{
	@Test
	public void aNewResultIsOkUntilItsCodeSaysOtherwise()
	{
		ResultData data = new ResultData();
		assertTrue(ResultManager.isOk(data));
		// A 500 HTTP code alone does not make the result fail, but setting code 100 does.
		data.setHttpCode(500);
		assertTrue("only the code decides", ResultManager.isOk(data));
		data.setCode(100);
		assertFalse(ResultManager.isOk(data));
	}

	@Test
	public void noResultIsNotOk()
	{
		assertFalse(ResultManager.isOk(null));
	}

	@Test
	public void factoriesSetCodeMessageAndData()
	{
		ResultData ok = ResultManager.createSuccessData(7);
		assertTrue(ResultManager.isOk(ok));
		assertEquals(7, ok.getData());

		ResultData fail = ResultManager.createFailData("组名不能为空");
		assertFalse(ResultManager.isOk(fail));
		assertEquals(100, fail.getCode());
		assertEquals("组名不能为空", fail.getMessage());
		assertNull(fail.getData());
	}
}
