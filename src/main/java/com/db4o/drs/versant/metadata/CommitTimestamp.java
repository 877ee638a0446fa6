/*
 * Holds one long timestamp as a JDO persistence-capable object and registers it with JDOImplHelper
 * when the class loads. The state manager reads and writes the value through jdoProvideField and
 * jdoReplaceField, using a field number equal to the superclass's managed field count. The value
 * accessors and the constructor go through jdoGettimestamp and jdoSettimestamp, so managed,
 * detached and plain instances are all handled.
 */
package com.db4o.drs.versant.metadata;

import java.util.BitSet;

import javax.jdo.JDODetachedFieldAccessException;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

public class CommitTimestamp extends VodLoidAwareObject implements PersistenceCapable
{

	static final long serialVersionUID = 6899591040188984890L;
	
	private static String[] jdoFieldNames = new String[] {"timestamp"};
	private static byte[] jdoFieldFlags = new byte[] {
		PersistenceCapable.CHECK_READ
		| PersistenceCapable.CHECK_WRITE
	};
	private static Class[] jdoFieldTypes;
	private static int jdoInheritedFieldCount =
		VodLoidAwareObject.jdoGetManagedFieldCount();
	private static Class jdoPersistenceCapableSuperclass;
	static Class commitTimestampClass;
	static Class vodLoidAwareObjectClass;
	/**
	 * Must stay after the static fields above: static initializers run in source order, so moving
	 * this block up would register null names and flags.
	 */
	static
	{
		initJdoMetadata();
	}

	public void jdoCopyFields(final Object	other, final int[] fieldNumbers)
	{
		final CommitTimestamp o = (CommitTimestamp)other;
		if (o.jdoStateManager != this.jdoStateManager) {
			throw new IllegalArgumentException(
			"this.jdoStateManager != other.jdoStateManager");
		}
		if (this.jdoStateManager == null) {
			throw new IllegalArgumentException("this.jdoStateManager == null");
		}
		for (int i = 0; i < fieldNumbers.length; i++) {
			jdoCopyField(o, fieldNumbers[i]);
		}
	}

	protected static int jdoGetManagedFieldCount()
	{
		// Adds the single timestamp field; if the superclass manages 1 field, timestamp is field 1
		// and the total is 2.
		return jdoInheritedFieldCount + 1;
	}

	public void jdoReplaceField(final int fieldNumber)
	{
		final int relative = fieldNumber - jdoInheritedFieldCount;
		switch (relative) {
		    case 0: timestamp = this.jdoStateManager.replacingLongField(this, fieldNumber); break;
			default:
				// Negative relative numbers are superclass fields; 1 and above lie beyond this
				// class and are rejected.
				if (relative < 0)
					super.jdoReplaceField(fieldNumber);
				else {
					throw new IllegalArgumentException("fieldNumber");
				}
		}
	}

	public void jdoProvideField(final int fieldNumber)
	{
		final int relative = fieldNumber - jdoInheritedFieldCount;
		switch (relative) {
            case 0: this.jdoStateManager.providedLongField(this, fieldNumber, timestamp); break;
			default:
				if (relative < 0)
					super.jdoProvideField(fieldNumber);
				else {
					throw new IllegalArgumentException("Class " +
																				 "com.db4o.drs.versant.metadata.CommitTimestamp" +
						" called with invalid fieldNumber = " + fieldNumber);
				}
		}
	}

	public void jdoCopyField(CommitTimestamp other, int fieldNumber)
	{
		switch (fieldNumber - jdoInheritedFieldCount) {
		    case 0: this.timestamp = other.timestamp; break;
			default: super.jdoCopyField(other, fieldNumber);
		}
	}

	public PersistenceCapable jdoNewInstance(StateManager stateManager)
	{
		final CommitTimestamp result = new CommitTimestamp();
		result.jdoStateManager = stateManager;
		// LOAD_REQUIRED is positive, so the first jdoGettimestamp call fetches the value through
		// the state manager.
		result.jdoFlags = PersistenceCapable.LOAD_REQUIRED;
		return result;
	}

	public PersistenceCapable jdoNewInstance(StateManager stateManager, Object id)
	{
		final CommitTimestamp result = new CommitTimestamp();
		result.jdoStateManager = stateManager;
		result.jdoFlags = PersistenceCapable.LOAD_REQUIRED;
		return result;
	}

	private static long jdoGettimestamp(final CommitTimestamp obj)
	{
		// The state manager is asked only when the flags call for checking and the timestamp is
		// not loaded; a detached instance must have the field marked loaded or modified, or the
		// read throws.
		if (obj.jdoFlags > 0 && obj.jdoStateManager != null && !obj.jdoStateManager.isLoaded(obj, 0 + jdoInheritedFieldCount)) {
			return obj.jdoStateManager.getLongField(obj, 0 + jdoInheritedFieldCount, obj.timestamp);
		}
		if ((obj.jdoIsDetached()) && (!((BitSet)obj.jdoDetachedState[2]).get(0 + jdoInheritedFieldCount)) && (obj.jdoIsDetached()) && (!((BitSet)obj.jdoDetachedState[3]).get(0 + jdoInheritedFieldCount))) {
			throw new JDODetachedFieldAccessException("");
		}
		return obj.timestamp;
	}

	private static void jdoSettimestamp(final CommitTimestamp obj, final long val)
	{
		// A managed write is handed to setLongField and returns at once; only the unmanaged or
		// READ_WRITE_OK path sets the field and, on a detached instance, marks it modified.
		if (obj.jdoFlags != PersistenceCapable.READ_WRITE_OK && obj.jdoStateManager != null) {
			obj.jdoStateManager.setLongField(obj, 0 + jdoInheritedFieldCount, obj.timestamp, val);
			return;
		}
			obj.timestamp = val;
			if (obj.jdoIsDetached()) {
				((BitSet) obj.jdoDetachedState[3]).set(0 + jdoInheritedFieldCount);
			}
	}

	private long timestamp;

	public CommitTimestamp()
	{
	}

	public CommitTimestamp(long value)
	{
		jdoSettimestamp(this, value);
	}

	public String toString()
	{
		// Formats the value in parentheses, so 42 gives "(42)"; reading through the getter makes
		// an unloaded managed value get fetched first.
		return "(" + jdoGettimestamp(this) + ")";
	}

	public long value()
	{
		return jdoGettimestamp(this);
	}

	public void value(long modified)
	{
		jdoSettimestamp(this, modified);
	}

	static void initJdoMetadata() {
		jdoPersistenceCapableSuperclass = vodLoidAwareObjectClass == null ? (vodLoidAwareObjectClass = loadClass("com.db4o.drs.versant.metadata.VodLoidAwareObject")) : vodLoidAwareObjectClass;		
		// long is a primitive type, so its Class comes from the literal instead of loadClass.
		jdoFieldTypes = new Class[] {long.class};
		JDOImplHelper.registerClass(commitTimestampClass == null ? (commitTimestampClass = loadClass("com.db4o.drs.versant.metadata.CommitTimestamp")) : commitTimestampClass, jdoFieldNames, jdoFieldTypes, jdoFieldFlags, jdoPersistenceCapableSuperclass, new CommitTimestamp());
	}

	static  Class loadClass(String className) {
    	try {
    	return Class.forName(className);
    	}
    	catch (ClassNotFoundException ex) {
    		throw new NoClassDefFoundError(ex.getMessage());
    	}
    }
}
