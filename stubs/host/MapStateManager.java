/*
 * Stand-in for the object database's JDO runtime, which is not available here: a plain
 * javax.jdo.spi.StateManager that keeps the field values of the instances it serves by absolute
 * field number, like a stored row, so that the metadata classes can run under a host.
 */
package host;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

import javax.jdo.spi.StateManager;

public class MapStateManager implements InvocationHandler
{

	/** The stored row: field values by absolute field number. */
	public final Map<Integer, Object> row = new HashMap<>();
	/** The field numbers that replacing has loaded into an instance. */
	public final BitSet loaded = new BitSet();
	/** What getObjectId answers, and slot 0 of a detached state. */
	public Object objectId;
	public final StateManager stateManager = (StateManager) Proxy.newProxyInstance(
			StateManager.class.getClassLoader(), new Class[] {StateManager.class}, this);

	/**
	 * replacing/get answer the stored value, provided/set store one; anything not stored, and
	 * every other method, answers the type's default.
	 */
	public Object invoke(Object proxy, Method method, Object[] args) throws Exception
	{
		String name = method.getName();
		if (method.getDeclaringClass() == Object.class)
		{
			return method.invoke(this, args);
		}
		if (name.endsWith("Field"))
		{
			int field = (Integer) args[1];
			if (name.startsWith("provided") || name.startsWith("set"))
			{
				row.put(field, args[args.length - 1]);
				return null;
			}
			if (name.startsWith("replacing"))
			{
				loaded.set(field);
			}
			Object value = row.get(field);
			return value != null ? value : defaultOf(method.getReturnType());
		}
		switch (name)
		{
			case "isLoaded":
				return loaded.get((Integer) args[1]);
			case "replacingStateManager":
				return args[1];
			case "replacingDetachedState":
				return new Object[] {objectId, null, loaded.clone(), new BitSet()};
			case "getObjectId":
				return objectId;
			default:
				return defaultOf(method.getReturnType());
		}
	}

	private static Object defaultOf(Class type)
	{
		return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
	}
}
