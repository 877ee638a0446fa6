/*
 * Stores a user class's short name and fully qualified name as a JDO persistence-capable object,
 * with the field hooks that JDO enhancement expects. Loading the class runs initJdoMetadata, which
 * registers the field names, types, flags, superclass and a prototype instance with JDOImplHelper.
 * The state manager then moves values in and out through jdoReplaceField, jdoProvideField and
 * jdoCopyFields, addressing each field by an absolute number: the superclass's managed field count
 * plus the field's index here. The static jdoGet/jdoSet helpers send every read and write either
 * to the state manager or to the plain field, and equality and hashing use only the fully
 * qualified name.
 */
package com.db4o.drs.versant.metadata;

import com.db4o.internal.Reflection4;

import java.util.BitSet;

import javax.jdo.JDODetachedFieldAccessException;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * ClassMetadata is a class that is stored in the versant mirror database
 * representing internal metadata about a user class in db4o. Contains
 * a name and a fully qualified name.
 */
public class ClassMetadata extends VodLoidAwareObject implements PersistenceCapable
{

	static final long        serialVersionUID = -6728558333396364345L;

	/**
	 * The index order here fixes the relative field numbers used by every switch below
	 * (fullyQualifiedName is 0, name is 1), so these arrays and the switches must change together.
	 */
	private static String[ ] jdoFieldNames = new String[ ]
								{"fullyQualifiedName", "name"};
	private static byte[ ] jdoFieldFlags = new byte[ ]
								{PersistenceCapable.CHECK_READ|PersistenceCapable.CHECK_WRITE,PersistenceCapable.CHECK_READ|PersistenceCapable.CHECK_WRITE};
	private static Class[ ] jdoFieldTypes ;
	/**
	 * Offset added to each relative index; if the superclass manages 1 field, fullyQualifiedName
	 * is field 1 and name is field 2.
	 */
	private static int        jdoInheritedFieldCount = VodLoidAwareObject.jdoGetManagedFieldCount();
	private static Class      jdoPersistenceCapableSuperclass;

	static Class classMetadataClass;
	static Class vodLoidAwareObjectClass;
	static Class stringClass;

	private String name;
	private String fullyQualifiedName;

	static void initJdoMetadata()
	{
		// Each Class is looked up once and cached in a static; this relies on jdoFieldNames and
		// jdoFieldFlags being set already, which holds because their initializers come before the
		// static block in source order.
		jdoPersistenceCapableSuperclass = vodLoidAwareObjectClass == null ? (vodLoidAwareObjectClass = loadClass("com.db4o.drs.versant.metadata.VodLoidAwareObject")) : vodLoidAwareObjectClass;		jdoFieldTypes = new Class[ ]
								{stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass,stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass};		JDOImplHelper.registerClass(classMetadataClass == null ? (classMetadataClass = loadClass("com.db4o.drs.versant.metadata.ClassMetadata")) : classMetadataClass,
												jdoFieldNames,
												jdoFieldTypes,
												jdoFieldFlags,
												jdoPersistenceCapableSuperclass,
												new ClassMetadata());
	}

	static
	{
		initJdoMetadata();
	}

	public void jdoCopyFields(final Object	other,
														final int[]	fieldNumbers)
	{
		final ClassMetadata o = (ClassMetadata)other;
		// Copying is only accepted between instances managed by the same non-null state manager;
		// an other of the wrong type fails earlier at the cast with ClassCastException.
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
		// Adds the two own fields to the inherited count, giving the total that numbering
		// continues from.
		return jdoInheritedFieldCount + 2;
	}

	public void jdoReplaceField(final int fieldNumber)
	{
		final int relative = fieldNumber - jdoInheritedFieldCount;
		switch (relative)
		{
			case 0 :
                fullyQualifiedName =
												this.jdoStateManager.replacingStringField(this, fieldNumber);
			    break;

			case 1 :
                name =
												this.jdoStateManager.replacingStringField(this, fieldNumber);
			    break;

			default:
				// Numbers below the offset belong to the superclass; numbers at offset plus 2 or
				// above are rejected.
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
                this.jdoStateManager.providedStringField(this, fieldNumber, fullyQualifiedName);
			    break;

			case 1 :
                this.jdoStateManager.providedStringField(this, fieldNumber, name);
			    break;

			default:
				if (relative < 0)
					super.jdoProvideField(fieldNumber);
				else
				{
					throw new IllegalArgumentException("Class " +
																						 "com.db4o.drs.versant.metadata.ClassMetadata" +
																						 " called with invalid fieldNumber = " + fieldNumber);
		}
		}
	}

	public void jdoCopyField(ClassMetadata other, int fieldNumber)
	{
		switch (fieldNumber - jdoInheritedFieldCount)
		{
			case 0:
				this.fullyQualifiedName = other.fullyQualifiedName;
				break;
			case 1:
				this.name = other.name;
				break;
			default:
				// Any number other than the two own ones is passed to the superclass here, with no
				// range check of its own.
				super.jdoCopyField(other, fieldNumber);
		}
	}

	public PersistenceCapable jdoNewInstance(StateManager stateManager)
	{
		final ClassMetadata result = new ClassMetadata();
		result.jdoStateManager = stateManager;
		// LOAD_REQUIRED makes jdoFlags positive, so the first read through a getter asks the state
		// manager to load the field.
		result.jdoFlags = PersistenceCapable.LOAD_REQUIRED;
		return result;
	}

	public PersistenceCapable jdoNewInstance(StateManager stateManager,
																				   Object		id)
	{
		final ClassMetadata result = new ClassMetadata();
		result.jdoStateManager = stateManager;
		result.jdoFlags = PersistenceCapable.LOAD_REQUIRED;
		return result;
	}

	private static String jdoGetfullyQualifiedName(final ClassMetadata obj)
	{
		// The state manager supplies the value only when the flags ask for checking and the field
		// is not loaded yet; on a detached instance the field must be marked in BitSet 2 (loaded)
		// or BitSet 3 (modified), otherwise the read throws.
		if (obj.jdoFlags > 0 &&
				obj.jdoStateManager != null &&
				!obj.jdoStateManager.isLoaded(obj, 0 + jdoInheritedFieldCount))
		{
			return obj.jdoStateManager.getStringField(obj, 0 + jdoInheritedFieldCount, obj.fullyQualifiedName);
		}
		if ((obj.jdoIsDetached()) &&
				   (!((BitSet)obj.jdoDetachedState[2]).get(0 + jdoInheritedFieldCount)) &&
				   (obj.jdoIsDetached()) &&
				   (!((BitSet)obj.jdoDetachedState[3]).get(0 + jdoInheritedFieldCount)))
		{
			throw new JDODetachedFieldAccessException("");
		}
		return obj.fullyQualifiedName;
	}

	private static void jdoSetfullyQualifiedName(final ClassMetadata obj,
																							  final String        val)
	{
		// With any flags other than READ_WRITE_OK and a state manager present, the write goes
		// through setStringField so the change is tracked; otherwise the field is set directly
		// and, if detached, marked modified in BitSet 3.
		if (obj.jdoFlags != PersistenceCapable.READ_WRITE_OK &&
				obj.jdoStateManager != null)
		{
			obj.jdoStateManager.setStringField(obj,
										   0 +
										   jdoInheritedFieldCount,
										   obj.fullyQualifiedName,
										   val);
		}
		else
		{
			obj.fullyQualifiedName = val;
				if (obj.jdoIsDetached())
				{
					((BitSet)obj.jdoDetachedState[3]).set(0 + jdoInheritedFieldCount);
				}

		}
	}

	private static String jdoGetname(final ClassMetadata obj)
	{
		if (obj.jdoFlags > 0 &&
				obj.jdoStateManager != null &&
				!obj.jdoStateManager.isLoaded(obj, 1 + jdoInheritedFieldCount))
		{
			return obj.jdoStateManager.getStringField(obj, 1 + jdoInheritedFieldCount, obj.name);
		}
		if ((obj.jdoIsDetached()) &&
				   (!((BitSet)obj.jdoDetachedState[2]).get(1 + jdoInheritedFieldCount)) &&
				   (obj.jdoIsDetached()) &&
				   (!((BitSet)obj.jdoDetachedState[3]).get(1 + jdoInheritedFieldCount)))
		{
			throw new JDODetachedFieldAccessException("");
		}
		return obj.name;
	}

	private static void jdoSetname(final ClassMetadata obj,
																final String        val)
	{
		if (obj.jdoFlags != PersistenceCapable.READ_WRITE_OK &&
				obj.jdoStateManager != null)
		{
			obj.jdoStateManager.setStringField(obj,
										   1 +
										   jdoInheritedFieldCount,
										   obj.name,
										   val);
		}
		else
		{
			obj.name = val;
				if (obj.jdoIsDetached())
				{
					((BitSet)obj.jdoDetachedState[3]).set(1 + jdoInheritedFieldCount);
				}

		}
	}

	public ClassMetadata()
	{
	}

	public ClassMetadata(final String name, final String fullyQualifiedName, final boolean monitored)
	{
		// Writing through the helpers rather than the fields lets an attached state manager see
		// the values.
		jdoSetname(this, name);
		jdoSetfullyQualifiedName(this, fullyQualifiedName);
	}

	public ClassMetadata(final String name, final String fullyQualifiedName)
	{
		this(name,fullyQualifiedName,false);
	}

	public String toString()
	{
		return Reflection4.dump(this);
	}

	public boolean equals(Object other)
	{
		if (other == this)
		{
			return true;
		}
		if (!(other instanceof ClassMetadata))
		{
			return false;
		}
		// Two instances are equal when their fully qualified names are equal, whatever their short
		// names; this and hashCode assume that name is non-null.
		return jdoGetfullyQualifiedName(this).equals(jdoGetfullyQualifiedName((ClassMetadata) other));
	}

	public int hashCode()
	{
		return jdoGetfullyQualifiedName(this).hashCode();
	}

	public String name()
	{
		return jdoGetname(this);
	}

	public String fullyQualifiedName()
	{
		return jdoGetfullyQualifiedName(this);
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
