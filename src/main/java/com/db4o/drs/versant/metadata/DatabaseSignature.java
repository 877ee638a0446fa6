/*
 * Holds a database signature as a byte array in a JDO persistence-capable object and registers it
 * with JDOImplHelper when the class loads. The state manager moves the array through
 * jdoProvideField and jdoReplaceField, using a field number equal to the superclass's managed
 * field count. Unlike the checked fields of the other metadata classes, the signature is flagged
 * for mediated read and write, so its getter and setter go to the state manager whenever one is
 * attached, whatever jdoFlags holds. toString turns the bytes into a string with LatinStringIO.
 */
package com.db4o.drs.versant.metadata;

import com.db4o.internal.encoding.LatinStringIO;

import java.util.BitSet;

import javax.jdo.JDODetachedFieldAccessException;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

public class DatabaseSignature extends VodLoidAwareObject implements PersistenceCapable
{

	static final long        serialVersionUID = 1199488301599989532L;

	private static String[ ] jdoFieldNames = new String[ ]
								{"signature"};
	/**
	 * Mediated access is why jdoGetsignature and jdoSetsignature test only for a state manager and
	 * never read jdoFlags.
	 */
	private static byte[ ] jdoFieldFlags = new byte[ ]
								{PersistenceCapable.MEDIATE_READ|PersistenceCapable.MEDIATE_WRITE};
	private static Class[ ] jdoFieldTypes ;
	private static int        jdoInheritedFieldCount = VodLoidAwareObject.jdoGetManagedFieldCount();
	private static Class      jdoPersistenceCapableSuperclass;

	static Class databaseSignatureClass;
	static Class vodLoidAwareObjectClass;
	static Class byteArrayClass;

	static void initJdoMetadata()
	{
		// "[B" is the JVM binary name of byte[], which Class.forName accepts.
		jdoPersistenceCapableSuperclass = vodLoidAwareObjectClass == null ? (vodLoidAwareObjectClass = loadClass("com.db4o.drs.versant.metadata.VodLoidAwareObject")) : vodLoidAwareObjectClass;		jdoFieldTypes = new Class[ ]
								{byteArrayClass == null ? (byteArrayClass = loadClass("[B")) : byteArrayClass};		JDOImplHelper.registerClass(databaseSignatureClass == null ? (databaseSignatureClass = loadClass("com.db4o.drs.versant.metadata.DatabaseSignature")) : databaseSignatureClass,
												jdoFieldNames,
												jdoFieldTypes,
												jdoFieldFlags,
												jdoPersistenceCapableSuperclass,
												new DatabaseSignature());
	}

	/**
	 * Has to follow the static fields above, because static initializers run in source order and
	 * registration reads them.
	 */
	static
	{
		initJdoMetadata();
	}

	public void jdoCopyFields(final Object	other,
														final int[]	fieldNumbers)
	{
		final DatabaseSignature o = (DatabaseSignature)other;
		if (o.jdoStateManager != this.jdoStateManager)
			throw new IllegalArgumentException("this.jdoStateManager != other.jdoStateManager");
		if (this.jdoStateManager == null)
		{
			throw new IllegalArgumentException("this.jdoStateManager == null");
		}
		for (int i = 0; i < fieldNumbers.length; i++)
		{
			jdoCopyField(o, fieldNumbers[i]);
		}
	}

	protected static int jdoGetManagedFieldCount()
	{
		return jdoInheritedFieldCount + 1;
	}

	public void jdoReplaceField(final int fieldNumber)
	{
		final int relative = fieldNumber - jdoInheritedFieldCount;
		switch (relative)
		{
			case 0 :
                // The state manager returns object fields as Object, so a cast to byte[] is
                // needed.
                signature =
												(byte[]) this.jdoStateManager.replacingObjectField(this, fieldNumber);
			    break;

			default:
				if (relative < 0)
					super.jdoReplaceField(fieldNumber);
				else
				{
					throw new IllegalArgumentException("fieldNumber");
				}
		}
	}

	public void jdoProvideField(final int fieldNumber)
	{
		final int relative = fieldNumber - jdoInheritedFieldCount;
		switch (relative)
		{
			case 0 :
                this.jdoStateManager.providedObjectField(this, fieldNumber, signature);
			    break;

			default:
				if (relative < 0)
					super.jdoProvideField(fieldNumber);
				else
				{
					throw new IllegalArgumentException("Class " +
																						 "com.db4o.drs.versant.metadata.DatabaseSignature" +
																						 " called with invalid fieldNumber = " + fieldNumber);
		}
		}
	}

	public void jdoCopyField(DatabaseSignature other, int fieldNumber)
	{
		switch (fieldNumber - jdoInheritedFieldCount)
		{
			case 0:
				this.signature = other.signature;
				break;
			default:
				// Every number other than the own field's is passed to the superclass.
				super.jdoCopyField(other, fieldNumber);
		}
	}

	public PersistenceCapable jdoNewInstance(StateManager stateManager)
	{
		final DatabaseSignature result = new DatabaseSignature();
		result.jdoStateManager = stateManager;
		result.jdoFlags = PersistenceCapable.LOAD_REQUIRED;
		// LOAD_REQUIRED marks the fresh instance as needing its fields loaded by the state
		// manager.
		return result;
	}

	public PersistenceCapable jdoNewInstance(StateManager stateManager,
																				   Object		id)
	{
		final DatabaseSignature result = new DatabaseSignature();
		result.jdoStateManager = stateManager;
		result.jdoFlags = PersistenceCapable.LOAD_REQUIRED;
		return result;
	}

	private static byte[] jdoGetsignature(final DatabaseSignature obj)
	{
		// With a state manager attached, an unloaded signature is fetched through getObjectField;
		// on a detached instance the field must be marked loaded in BitSet 2 or modified in BitSet
		// 3, or the read throws.
		if (obj.jdoStateManager != null &&
				!obj.jdoStateManager.isLoaded(obj, 0 +
																				 jdoInheritedFieldCount))
		{
			return (byte[]) obj.jdoStateManager.getObjectField(obj,
																														0 +
																														jdoInheritedFieldCount,
																														obj.signature);
		}
		if ((obj.jdoIsDetached()) &&
				   (!((BitSet)obj.jdoDetachedState[2]).get(0 + jdoInheritedFieldCount)) &&
				   (obj.jdoIsDetached()) &&
				   (!((BitSet)obj.jdoDetachedState[3]).get(0 + jdoInheritedFieldCount)))
		{
			throw new JDODetachedFieldAccessException("");
		}
		return obj.signature;
	}

	private static void jdoSetsignature(final DatabaseSignature obj, final byte[] val)
	{
		// Any attached state manager receives the write; without one the field is set directly
		// and, if detached, marked modified in BitSet 3.
		if (obj.jdoStateManager != null)
		{
			obj.jdoStateManager.setObjectField(obj,
																				0 +
																				jdoInheritedFieldCount,
																				obj.signature,
																				val);
		}
		else
		{
			// On this path the caller's array reference itself is stored.
			obj.signature = val;
			if (obj.jdoIsDetached())
			{
				((BitSet)obj.jdoDetachedState[3]).set(0 + jdoInheritedFieldCount);
			}

		}
	}

	private byte[] signature;

	public DatabaseSignature()
	{
	}

	public DatabaseSignature(byte[] newDatabaseSignature)
	{
		jdoSetsignature(this, newDatabaseSignature);
	}

	public byte[] signature()
	{
		return jdoGetsignature(this);
	}

	public String toString()
	{
		// Reads the signature through the getter, so a managed instance loads it before
		// LatinStringIO converts the bytes.
		return "DatabaseSignature " + " signature:" + new LatinStringIO().read(jdoGetsignature(this));
	}

    
    /**
     * A missing class becomes NoClassDefFoundError, so a failed lookup during static
     * initialization surfaces as an unchecked error.
     */
    static  Class loadClass(String className) {
    	try {
    	return Class.forName(className);
    	}
    	catch (ClassNotFoundException ex) {
    		throw new NoClassDefFoundError(ex.getMessage());
    	}
    }
}
