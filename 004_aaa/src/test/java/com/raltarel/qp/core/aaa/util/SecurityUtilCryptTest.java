/*
 * Checks that SecurityUtil round-trips a string with a non-ASCII character through encrypt and
 * decrypt, and that decrypting text that was never encrypted fails with code E1442.
 */
package com.raltarel.qp.core.aaa.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.raltarel.qp.core.aaa.exception.AAAException;
import com.raltarel.qp.core.aaa.exception.AAAExceptionCode;

public class SecurityUtilCryptTest {

	@Test
	public void encryptThenDecryptGivesTheStringBack() throws Exception {
		String encrypted = SecurityUtil.encrypt("s3cret-päss");
		assertNotEquals("s3cret-päss", encrypted);
		assertEquals("s3cret-päss", SecurityUtil.decrypt(encrypted));
	}

	@Test
	public void decryptOfPlainTextFails() {
		try {
			SecurityUtil.decrypt("not encrypted at all");
			// Reached only if decrypt returns normally; fail() throws an AssertionError, which the
			// AAAException catch does not take.
			fail();
		} catch (AAAException e) {
			assertEquals(AAAExceptionCode.E1442, e.getCode());
		}
	}
}
