/*
 * Stand-in for the object database's own library, which is not available here: only the one
 * member that this project calls, written from its caller.
 */
package com.db4o.internal;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class Reflection4
{

	/**
	 * The object's class name, then each non-static field of its class and its superclasses with
	 * the value it holds, read by reflection.
	 */
	public static String dump(Object obj)
	{
		StringBuilder result = new StringBuilder(obj.getClass().getName());
		for (Class clazz = obj.getClass(); clazz != null; clazz = clazz.getSuperclass())
		{
			for (Field field : clazz.getDeclaredFields())
			{
				if (Modifier.isStatic(field.getModifiers()))
				{
					continue;
				}
				field.setAccessible(true);
				try
				{
					result.append(' ').append(field.getName()).append(": ").append(field.get(obj));
				}
				catch (IllegalAccessException e)
				{
					throw new IllegalStateException(e);
				}
			}
		}
		return result.toString();
	}
}
