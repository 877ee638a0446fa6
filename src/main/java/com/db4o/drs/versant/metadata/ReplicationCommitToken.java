/*
 * Persistent int counter on top of VodLoidAwareObject, joined to the JDO runtime in the same way
 * as ReplicationCommitRecord. A static initializer registers the single counter field with
 * JDOImplHelper. Reads and writes of counter go through a private jdoGet/jdoSet pair that checks
 * jdoFlags and the StateManager before touching the Java field. Apart from the constructor, the
 * only public operation is incrementCounter, which reads and then writes through that pair.
 */
package com.db4o.drs.versant.metadata;

import javax.jdo.JDODetachedFieldAccessException;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;

public class ReplicationCommitToken extends com.db4o.drs.versant.metadata.VodLoidAwareObject implements javax.jdo.spi.PersistenceCapable {
    private static String[] jdoFieldNames;
    private static byte[] jdoFieldFlags;
    private static java.lang.Class[] jdoFieldTypes;
    private static int jdoInheritedFieldCount;
    private static java.lang.Class jdoPersistenceCapableSuperclass;
    // Lazily resolved class references, filled in by loadClass on first use
    static java.lang.Class replicationCommitTokenClass;
    static java.lang.Class vodLoidAwareObjectClass;

    /**
     * Local field 0; its absolute field number equals jdoInheritedFieldCount.
     */
    private int counter;

    static final long serialVersionUID = 1976765772174397435L;

    static {
        initJdoMetadata();
    }

    /**
     * Fills in the persistent field metadata and registers this class with the JDO implementation.
     */
    static void initJdoMetadata() {
        jdoFieldNames = new String[]{"counter"};
        // Check flags rather than mediate flags: jdoGetcounter and jdoSetcounter test jdoFlags
        // before deciding whether to involve the StateManager.
        jdoFieldFlags = new byte[]{PersistenceCapable.CHECK_READ | PersistenceCapable.CHECK_WRITE};
        jdoInheritedFieldCount = com.db4o.drs.versant.metadata.VodLoidAwareObject.jdoGetManagedFieldCount();
        jdoPersistenceCapableSuperclass = vodLoidAwareObjectClass == null ? (vodLoidAwareObjectClass = loadClass("com.db4o.drs.versant.metadata.VodLoidAwareObject")) : vodLoidAwareObjectClass;
        jdoFieldTypes = new java.lang.Class[]{int.class};
        JDOImplHelper.registerClass(replicationCommitTokenClass == null ? (replicationCommitTokenClass = loadClass("com.db4o.drs.versant.metadata.ReplicationCommitToken")) : replicationCommitTokenClass,
                jdoFieldNames, jdoFieldTypes, jdoFieldFlags, jdoPersistenceCapableSuperclass, new com.db4o.drs.versant.metadata.ReplicationCommitToken());
    }

    static java.lang.Class loadClass(String className) {
        try {
            return java.lang.Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }



    protected static int jdoGetManagedFieldCount() {
        // One local field plus the superclass's managed-field count.
        return 1 + jdoInheritedFieldCount;
    }



    @Override
    public void jdoCopyFields(java.lang.Object source, int[] fieldNumbers) {
        // Requires source to be a ReplicationCommitToken that shares this object's non-null
        // StateManager.
        com.db4o.drs.versant.metadata.ReplicationCommitToken other = (com.db4o.drs.versant.metadata.ReplicationCommitToken) source;
        if (other.jdoStateManager != this.jdoStateManager)
            throw new IllegalArgumentException("this.jdoStateManager != other.jdoStateManager");
        if (this.jdoStateManager == null)
            throw new IllegalArgumentException("this.jdoStateManager == null");
        for (int i = 0; i < fieldNumbers.length; ++i)
            jdoCopyField(other, fieldNumbers[i]);
    }



    @Override
    public void jdoReplaceField(int fieldNumber) {
        // With an inherited count of n, only field n is local; a lower number goes to the
        // superclass and a higher one is rejected.
        int i = fieldNumber - jdoInheritedFieldCount;
        switch (i) {

            case 0:
                this.counter = this.jdoStateManager.replacingIntField(this, fieldNumber);
                return;

        }

        if (i < 0)
            super.jdoReplaceField(fieldNumber);
        else
            throw new IllegalArgumentException("fieldNumber");
    }



    @Override
    public void jdoProvideField(int fieldNumber) {
        int i = fieldNumber - jdoInheritedFieldCount;
        switch (i) {

            case 0:
                this.jdoStateManager.providedIntField(this, fieldNumber, this.counter);
                return;

        }

        if (i < 0)
            super.jdoProvideField(fieldNumber);
        else
            throw new IllegalArgumentException("Class com.db4o.drs.versant.metadata.ReplicationCommitToken called with invalid fieldNumber = " + fieldNumber);
    }



    public void jdoCopyField(com.db4o.drs.versant.metadata.ReplicationCommitToken other, int fieldNumber) {
        // Any number other than the local one, including numbers above it, goes to the
        // superclass's jdoCopyField.
        switch (fieldNumber - jdoInheritedFieldCount) {

            case 0:
                this.counter = other.counter;
                return;

        }

        super.jdoCopyField(other, fieldNumber);
    }



    @Override
    public javax.jdo.spi.PersistenceCapable jdoNewInstance(javax.jdo.spi.StateManager stateManager) {
        com.db4o.drs.versant.metadata.ReplicationCommitToken instance = new com.db4o.drs.versant.metadata.ReplicationCommitToken();
        instance.jdoStateManager = stateManager;
        // LOAD_REQUIRED is positive, so counter reads and writes go through the StateManager until
        // it changes jdoFlags.
        instance.jdoFlags = PersistenceCapable.LOAD_REQUIRED;
        return instance;
    }



    @Override
    public javax.jdo.spi.PersistenceCapable jdoNewInstance(javax.jdo.spi.StateManager stateManager, java.lang.Object oid) {
        com.db4o.drs.versant.metadata.ReplicationCommitToken instance = new com.db4o.drs.versant.metadata.ReplicationCommitToken();
        instance.jdoStateManager = stateManager;
        instance.jdoFlags = PersistenceCapable.LOAD_REQUIRED;
        return instance;
    }



    private static int jdoGetcounter(com.db4o.drs.versant.metadata.ReplicationCommitToken token) {
        // Calls getIntField only when jdoFlags is positive, a StateManager is attached and the
        // field is unloaded. A detached token whose counter is neither loaded nor modified throws
        // JDODetachedFieldAccessException.
        if ((token.jdoFlags > 0)
                && (token.jdoStateManager != null)
                && (!token.jdoStateManager.isLoaded(token, 0 + jdoInheritedFieldCount)))
            return token.jdoStateManager.getIntField(token, 0 + jdoInheritedFieldCount, token.counter);
        if ((token.jdoIsDetached())
                && (!((java.util.BitSet) token.jdoDetachedState[2]).get(0 + jdoInheritedFieldCount))
                && (token.jdoIsDetached())
                && (!((java.util.BitSet) token.jdoDetachedState[3]).get(0 + jdoInheritedFieldCount)))
            throw new JDODetachedFieldAccessException("");
        return token.counter;
    }



    private static void jdoSetcounter(com.db4o.drs.versant.metadata.ReplicationCommitToken token, int counter) {
        // Writes directly when jdoFlags is READ_WRITE_OK or there is no StateManager, and records
        // the change in the modified-field set if the token is detached; otherwise setIntField
        // receives the old and the new value.
        if ((token.jdoFlags == PersistenceCapable.READ_WRITE_OK)
                || (token.jdoStateManager == null)) {
            token.counter = counter;
            if (token.jdoIsDetached())
                ((java.util.BitSet) token.jdoDetachedState[3]).set(0 + jdoInheritedFieldCount);
            return;
        }
        token.jdoStateManager.setIntField(token, 0 + jdoInheritedFieldCount, token.counter, counter);
    }


    public ReplicationCommitToken() {
    }

    public void incrementCounter() {
        // Example: counter 4 is read through jdoGetcounter and 5 is written through jdoSetcounter.
        // At Integer.MAX_VALUE, the int addition wraps to Integer.MIN_VALUE.
        jdoSetcounter(this, jdoGetcounter(this) + 1);
    }
}
