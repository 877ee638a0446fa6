/*
 * Stand-in for the object database's own library, which is not available here: only the one
 * member that this project calls, written from its caller.
 */
package com.db4o.internal.encoding;

import java.nio.charset.StandardCharsets;

public class LatinStringIO
{

	/**
	 * Each byte becomes the char of the same code (ISO-8859-1).
	 */
	public String read(byte[] bytes)
	{
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}
}
