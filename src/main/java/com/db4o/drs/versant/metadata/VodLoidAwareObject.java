package com.db4o.drs.versant.metadata;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.Detachable;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * Root of the metadata classes kept in the mirror database. It holds the JDO state that the
 * subclasses read and write, and one managed field of its own, the loid, at absolute field
 * number 0, so each subclass's own fields are numbered after it.
 */
public abstract class VodLoidAwareObject implements PersistenceCapable, Detachable
{

	protected transient StateManager jdoStateManager;
	protected transient byte jdoFlags;
	/**
	 * Set on a detached copy: slot 0 object id, 1 version, 2 loaded-fields BitSet and 3
	 * modified-fields BitSet, both indexed by absolute field number.
	 */
	protected Object[] jdoDetachedState;

	private static String[ ] jdoFieldNames = new String[ ] {"loid"};
	private static byte[ ] jdoFieldFlags = new byte[ ]
								{PersistenceCapable.CHECK_READ|PersistenceCapable.CHECK_WRITE};
	private static Class[ ] jdoFieldTypes = new Class[ ] {long.class};

	private long loid;

	/**
	 * The class is abstract, so no instance is registered to create new ones from.
	 */
	static
	{
		JDOImplHelper.registerClass(VodLoidAwareObject.class, jdoFieldNames, jdoFieldTypes, jdoFieldFlags, null, null);
	}

	protected static int jdoGetManagedFieldCount()
	{
		return 1;
	}

	public void jdoReplaceField(final int fieldNumber)
	{
		if (fieldNumber != 0)
		{
			throw new IllegalArgumentException("fieldNumber");
		}
		loid = this.jdoStateManager.replacingLongField(this, fieldNumber);
	}

	public void jdoProvideField(final int fieldNumber)
	{
		if (fieldNumber != 0)
		{
			throw new IllegalArgumentException("Class com.db4o.drs.versant.metadata.VodLoidAwareObject called with invalid fieldNumber = " + fieldNumber);
		}
		this.jdoStateManager.providedLongField(this, fieldNumber, loid);
	}

	public void jdoCopyField(VodLoidAwareObject other, int fieldNumber)
	{
		if (fieldNumber != 0)
		{
			throw new IllegalArgumentException("fieldNumber");
		}
		this.loid = other.loid;
	}

	public void jdoProvideFields(final int[] fieldNumbers)
	{
		for (int i = 0; i < fieldNumbers.length; i++)
		{
			jdoProvideField(fieldNumbers[i]);
		}
	}

	public void jdoReplaceFields(final int[] fieldNumbers)
	{
		for (int i = 0; i < fieldNumbers.length; i++)
		{
			jdoReplaceField(fieldNumbers[i]);
		}
	}

	/**
	 * An attached state manager decides who replaces it; a new one must be authorized, and the
	 * fields then load through it.
	 */
	public synchronized void jdoReplaceStateManager(final StateManager stateManager)
	{
		if (this.jdoStateManager != null)
		{
			this.jdoStateManager = this.jdoStateManager.replacingStateManager(this, stateManager);
		}
		else
		{
			JDOImplHelper.checkAuthorizedStateManager(stateManager);
			this.jdoStateManager = stateManager;
			this.jdoFlags = PersistenceCapable.LOAD_REQUIRED;
		}
	}

	public void jdoReplaceFlags()
	{
		if (this.jdoStateManager != null)
		{
			this.jdoFlags = this.jdoStateManager.replacingFlags(this);
		}
	}

	public synchronized void jdoReplaceDetachedState()
	{
		this.jdoDetachedState = this.jdoStateManager.replacingDetachedState(this, this.jdoDetachedState);
	}

	public PersistenceManager jdoGetPersistenceManager()
	{
		return this.jdoStateManager == null ? null : this.jdoStateManager.getPersistenceManager(this);
	}

	public void jdoMakeDirty(final String fieldName)
	{
		if (this.jdoStateManager != null)
		{
			this.jdoStateManager.makeDirty(this, fieldName);
		}
	}

	public Object jdoGetObjectId()
	{
		if (this.jdoStateManager != null)
		{
			return this.jdoStateManager.getObjectId(this);
		}
		return jdoIsDetached() ? this.jdoDetachedState[0] : null;
	}

	public Object jdoGetTransactionalObjectId()
	{
		return this.jdoStateManager == null ? null : this.jdoStateManager.getTransactionalObjectId(this);
	}

	public Object jdoGetVersion()
	{
		if (this.jdoStateManager != null)
		{
			return this.jdoStateManager.getVersion(this);
		}
		return jdoIsDetached() ? this.jdoDetachedState[1] : null;
	}

	public boolean jdoIsDirty()
	{
		return this.jdoStateManager != null && this.jdoStateManager.isDirty(this);
	}

	public boolean jdoIsTransactional()
	{
		return this.jdoStateManager != null && this.jdoStateManager.isTransactional(this);
	}

	public boolean jdoIsPersistent()
	{
		return this.jdoStateManager != null && this.jdoStateManager.isPersistent(this);
	}

	public boolean jdoIsNew()
	{
		return this.jdoStateManager != null && this.jdoStateManager.isNew(this);
	}

	public boolean jdoIsDeleted()
	{
		return this.jdoStateManager != null && this.jdoStateManager.isDeleted(this);
	}

	public boolean jdoIsDetached()
	{
		return this.jdoStateManager == null && this.jdoDetachedState != null;
	}

	/**
	 * Datastore identity: there are no key fields, so there is no object id class to fill.
	 */
	public Object jdoNewObjectIdInstance()
	{
		return null;
	}

	public Object jdoNewObjectIdInstance(final Object key)
	{
		return null;
	}

	public void jdoCopyKeyFieldsToObjectId(final Object oid)
	{
	}

	public void jdoCopyKeyFieldsToObjectId(final ObjectIdFieldSupplier supplier, final Object oid)
	{
	}

	public void jdoCopyKeyFieldsFromObjectId(final ObjectIdFieldConsumer consumer, final Object oid)
	{
	}
}
