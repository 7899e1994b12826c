package com.raltarel.qp.core.aaa.util;

import java.nio.charset.StandardCharsets;

/**
 * Turns text into its UTF-8 bytes.
 */
public class UTF8Util {

	public byte[] getBytes(String string) {
		// Always UTF-8, whatever the platform default charset. A null string throws
		// NullPointerException.
		return string.getBytes(StandardCharsets.UTF_8);
	}
}
