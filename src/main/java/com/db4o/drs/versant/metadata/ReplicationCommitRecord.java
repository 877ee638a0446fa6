/*
 * Persistent replication metadata record that holds a lower and a higher peer DatabaseSignature, a
 * commit timestamp and an array of concurrent timestamps, and takes part in JDO persistence
 * through the javax.jdo.spi.PersistenceCapable contract. A static initializer registers the field
 * names, types and flags with JDOImplHelper. Every public accessor goes through a private static
 * jdoGet/jdoSet pair, which either uses the Java field directly or hands the access to the
 * attached StateManager. Field numbers are local indexes offset by the superclass's managed-field
 * count. jdoReplaceField, jdoProvideField and jdoCopyField dispatch on that offset and pass lower
 * numbers to VodLoidAwareObject.
 */
package com.db4o.drs.versant.metadata;

import javax.jdo.JDODetachedFieldAccessException;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;

public class ReplicationCommitRecord extends com.db4o.drs.versant.metadata.VodLoidAwareObject implements javax.jdo.spi.PersistenceCapable {
    /**
     * Position k in jdoFieldNames, jdoFieldFlags and jdoFieldTypes describes the same local field
     * k. This order must match the switch cases below: 0 _concurrentTimestamps, 1 higherPeer, 2
     * lowerPeer, 3 timestamp.
     */
    private static String[] jdoFieldNames;
    private static byte[] jdoFieldFlags;
    private static java.lang.Class[] jdoFieldTypes;
    /**
     * Count of fields managed by VodLoidAwareObject, set once in initJdoMetadata; it is added to
     * each local index to give the absolute field number the StateManager works with.
     */
    private static int jdoInheritedFieldCount;
    private static java.lang.Class jdoPersistenceCapableSuperclass;
    // Lazily resolved class references, filled in by loadClass on first use
    static java.lang.Class replicationCommitRecordClass;
    static java.lang.Class vodLoidAwareObjectClass;
    static java.lang.Class longArrayClass;
    static java.lang.Class databaseSignatureClass;

    private com.db4o.drs.versant.metadata.DatabaseSignature higherPeer;
    private com.db4o.drs.versant.metadata.DatabaseSignature lowerPeer;

    private long timestamp;
    private long[] _concurrentTimestamps;

    static final long serialVersionUID = -3698174401117846313L;

    static {
        // Runs once at class initialization, so the metadata and the JDOImplHelper registration
        // exist before any other code can use the class.
        initJdoMetadata();
    }

    /**
     * Fills in the persistent field metadata and registers this class with the JDO implementation.
     */
    static void initJdoMetadata() {
        jdoFieldNames = new String[]{"_concurrentTimestamps", "higherPeer", "lowerPeer", "timestamp"};
        // The three object fields are mediated, so their getters consult an attached StateManager
        // whenever the field is not loaded. timestamp uses check flags, so its getter and setter
        // first test jdoFlags and can skip the StateManager entirely.
        jdoFieldFlags = new byte[]{
                PersistenceCapable.MEDIATE_READ | PersistenceCapable.MEDIATE_WRITE,
                PersistenceCapable.MEDIATE_READ | PersistenceCapable.MEDIATE_WRITE,
                PersistenceCapable.MEDIATE_READ | PersistenceCapable.MEDIATE_WRITE,
                PersistenceCapable.CHECK_READ | PersistenceCapable.CHECK_WRITE};
        // Example: if the superclass reports 2 managed fields, this class's fields are numbered 2
        // to 5, with _concurrentTimestamps at 2 and timestamp at 5.
        jdoInheritedFieldCount = com.db4o.drs.versant.metadata.VodLoidAwareObject.jdoGetManagedFieldCount();
        jdoPersistenceCapableSuperclass = vodLoidAwareObjectClass == null ? (vodLoidAwareObjectClass = loadClass("com.db4o.drs.versant.metadata.VodLoidAwareObject")) : vodLoidAwareObjectClass;
        // "[J" is the JVM binary name of long[]. The two DatabaseSignature entries share one
        // cached Class, so the second lookup hits the cache.
        jdoFieldTypes = new java.lang.Class[]{
                longArrayClass == null ? (longArrayClass = loadClass("[J")) : longArrayClass,
                databaseSignatureClass == null ? (databaseSignatureClass = loadClass("com.db4o.drs.versant.metadata.DatabaseSignature")) : databaseSignatureClass,
                databaseSignatureClass == null ? (databaseSignatureClass = loadClass("com.db4o.drs.versant.metadata.DatabaseSignature")) : databaseSignatureClass,
                long.class};
        // Passes a prototype built with the public no-arg constructor; JDOImplHelper can use it to
        // create further instances through jdoNewInstance.
        JDOImplHelper.registerClass(replicationCommitRecordClass == null ? (replicationCommitRecordClass = loadClass("com.db4o.drs.versant.metadata.ReplicationCommitRecord")) : replicationCommitRecordClass,
                jdoFieldNames, jdoFieldTypes, jdoFieldFlags, jdoPersistenceCapableSuperclass, new com.db4o.drs.versant.metadata.ReplicationCommitRecord());
    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError with the same message,
     * so the static initializer can call it without a throws clause.
     */
    static java.lang.Class loadClass(String className) {
        try {
            return java.lang.Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }



    /**
     * Four local fields plus the inherited count. A persistence-capable subclass would read this
     * as its own inherited count, the same way initJdoMetadata reads VodLoidAwareObject's.
     */
    protected static int jdoGetManagedFieldCount() {
        return 4 + jdoInheritedFieldCount;
    }



    @Override
    public void jdoCopyFields(java.lang.Object source, int[] fieldNumbers) {
        // Preconditions: source must be a ReplicationCommitRecord, or a ClassCastException
        // follows, and it must share this object's non-null StateManager. jdoCopyField assigns
        // references, so the arrays and signatures end up shared rather than cloned.
        com.db4o.drs.versant.metadata.ReplicationCommitRecord other = (com.db4o.drs.versant.metadata.ReplicationCommitRecord) source;
        if (other.jdoStateManager != this.jdoStateManager)
            throw new IllegalArgumentException("this.jdoStateManager != other.jdoStateManager");
        if (this.jdoStateManager == null)
            throw new IllegalArgumentException("this.jdoStateManager == null");
        for (int i = 0; i < fieldNumbers.length; ++i)
            jdoCopyField(other, fieldNumbers[i]);
    }



    @Override
    public void jdoReplaceField(int fieldNumber) {
        // Converts the absolute field number into a local index; a negative index means an
        // inherited field. Example: with an inherited count of 2, field 3 gives i = 1, and
        // higherPeer is replaced with the value from the StateManager.
        int i = fieldNumber - jdoInheritedFieldCount;
        switch (i) {

            case 0:
                this._concurrentTimestamps = ((long[]) this.jdoStateManager.replacingObjectField(this, fieldNumber));
                return;

            case 1:
                this.higherPeer = ((com.db4o.drs.versant.metadata.DatabaseSignature) this.jdoStateManager.replacingObjectField(this, fieldNumber));
                return;

            case 2:
                this.lowerPeer = ((com.db4o.drs.versant.metadata.DatabaseSignature) this.jdoStateManager.replacingObjectField(this, fieldNumber));
                return;

            case 3:
                this.timestamp = this.jdoStateManager.replacingLongField(this, fieldNumber);
                return;

        }

        // Only numbers below this class's range go to the superclass; numbers past the last local
        // field are rejected.
        if (i < 0)
            super.jdoReplaceField(fieldNumber);
        else
            throw new IllegalArgumentException("fieldNumber");
    }



    @Override
    public void jdoProvideField(int fieldNumber) {
        // Mirror of jdoReplaceField: pushes the current Java value of the requested field to the
        // StateManager, using the long callback for timestamp and the object callback for the
        // others.
        int i = fieldNumber - jdoInheritedFieldCount;
        switch (i) {

            case 0:
                this.jdoStateManager.providedObjectField(this, fieldNumber, this._concurrentTimestamps);
                return;

            case 1:
                this.jdoStateManager.providedObjectField(this, fieldNumber, this.higherPeer);
                return;

            case 2:
                this.jdoStateManager.providedObjectField(this, fieldNumber, this.lowerPeer);
                return;

            case 3:
                this.jdoStateManager.providedLongField(this, fieldNumber, this.timestamp);
                return;

        }

        if (i < 0)
            super.jdoProvideField(fieldNumber);
        else
            throw new IllegalArgumentException("Class com.db4o.drs.versant.metadata.ReplicationCommitRecord called with invalid fieldNumber = " + fieldNumber);
    }



    public void jdoCopyField(com.db4o.drs.versant.metadata.ReplicationCommitRecord other, int fieldNumber) {
        // Unlike jdoReplaceField, any number that matches no local case goes to the superclass's
        // jdoCopyField, including numbers above the local range.
        switch (fieldNumber - jdoInheritedFieldCount) {

            case 0:
                this._concurrentTimestamps = other._concurrentTimestamps;
                return;

            case 1:
                this.higherPeer = other.higherPeer;
                return;

            case 2:
                this.lowerPeer = other.lowerPeer;
                return;

            case 3:
                this.timestamp = other.timestamp;
                return;

        }

        super.jdoCopyField(other, fieldNumber);
    }



    @Override
    public javax.jdo.spi.PersistenceCapable jdoNewInstance(javax.jdo.spi.StateManager stateManager) {
        com.db4o.drs.versant.metadata.ReplicationCommitRecord instance = new com.db4o.drs.versant.metadata.ReplicationCommitRecord();
        instance.jdoStateManager = stateManager;
        // LOAD_REQUIRED is positive, so jdoGettimestamp and jdoSettimestamp route through the
        // StateManager until it changes jdoFlags.
        instance.jdoFlags = PersistenceCapable.LOAD_REQUIRED;
        return instance;
    }



    @Override
    public javax.jdo.spi.PersistenceCapable jdoNewInstance(javax.jdo.spi.StateManager stateManager, java.lang.Object oid) {
        com.db4o.drs.versant.metadata.ReplicationCommitRecord instance = new com.db4o.drs.versant.metadata.ReplicationCommitRecord();
        instance.jdoStateManager = stateManager;
        instance.jdoFlags = PersistenceCapable.LOAD_REQUIRED;
        return instance;
    }



    /**
     * Reads through the StateManager when one is attached and reports the field as unloaded;
     * otherwise it returns the Java field. For a detached object, element 2 of jdoDetachedState is
     * the loaded-field set and element 3 is the modified-field set. Reading a field found in
     * neither set throws JDODetachedFieldAccessException.
     */
    private static long[] jdoGet_concurrentTimestamps(com.db4o.drs.versant.metadata.ReplicationCommitRecord record) {
        if (record.jdoStateManager != null)
            if (!record.jdoStateManager.isLoaded(record, 0 + jdoInheritedFieldCount))
                return ((long[]) record.jdoStateManager.getObjectField(record, 0 + jdoInheritedFieldCount, record._concurrentTimestamps));
        if ((record.jdoIsDetached())
                && (!((java.util.BitSet) record.jdoDetachedState[2]).get(0 + jdoInheritedFieldCount))
                && (record.jdoIsDetached())
                && (!((java.util.BitSet) record.jdoDetachedState[3]).get(0 + jdoInheritedFieldCount)))
            throw new JDODetachedFieldAccessException("");
        return record._concurrentTimestamps;
    }



    /**
     * With a StateManager attached, the write goes to it with both the old and the new value.
     * Otherwise the field is assigned directly and, if the object is detached, marked in the
     * modified-field set so a later read of it does not throw.
     */
    private static void jdoSet_concurrentTimestamps(com.db4o.drs.versant.metadata.ReplicationCommitRecord record, long[] timestamps) {
        if (record.jdoStateManager != null) {
            record.jdoStateManager.setObjectField(record, 0 + jdoInheritedFieldCount, record._concurrentTimestamps, timestamps);
            return;
        }
        record._concurrentTimestamps = timestamps;
        if (record.jdoIsDetached())
            ((java.util.BitSet) record.jdoDetachedState[3]).set(0 + jdoInheritedFieldCount);
    }



    /**
     * Same mediated read as jdoGet_concurrentTimestamps, for local index 1.
     */
    private static com.db4o.drs.versant.metadata.DatabaseSignature jdoGethigherPeer(com.db4o.drs.versant.metadata.ReplicationCommitRecord record) {
        if (record.jdoStateManager != null)
            if (!record.jdoStateManager.isLoaded(record, 1 + jdoInheritedFieldCount))
                return ((com.db4o.drs.versant.metadata.DatabaseSignature) record.jdoStateManager.getObjectField(record, 1 + jdoInheritedFieldCount, record.higherPeer));
        if ((record.jdoIsDetached())
                && (!((java.util.BitSet) record.jdoDetachedState[2]).get(1 + jdoInheritedFieldCount))
                && (record.jdoIsDetached())
                && (!((java.util.BitSet) record.jdoDetachedState[3]).get(1 + jdoInheritedFieldCount)))
            throw new JDODetachedFieldAccessException("");
        return record.higherPeer;
    }



    /**
     * Same mediated write as jdoSet_concurrentTimestamps, for local index 1.
     */
    private static void jdoSethigherPeer(com.db4o.drs.versant.metadata.ReplicationCommitRecord record
            , com.db4o.drs.versant.metadata.DatabaseSignature peer) {
        if (record.jdoStateManager != null) {
            record.jdoStateManager.setObjectField(record, 1 + jdoInheritedFieldCount, record.higherPeer, peer);
            return;
        }
        record.higherPeer = peer;
        if (record.jdoIsDetached())
            ((java.util.BitSet) record.jdoDetachedState[3]).set(1 + jdoInheritedFieldCount);
    }



    /**
     * Same mediated read, for local index 2.
     */
    private static com.db4o.drs.versant.metadata.DatabaseSignature jdoGetlowerPeer(com.db4o.drs.versant.metadata.ReplicationCommitRecord record) {
        if (record.jdoStateManager != null)
            if (!record.jdoStateManager.isLoaded(record, 2 + jdoInheritedFieldCount))
                return ((com.db4o.drs.versant.metadata.DatabaseSignature) record.jdoStateManager.getObjectField(record, 2 + jdoInheritedFieldCount, record.lowerPeer));
        if ((record.jdoIsDetached())
                && (!((java.util.BitSet) record.jdoDetachedState[2]).get(2 + jdoInheritedFieldCount))
                && (record.jdoIsDetached())
                && (!((java.util.BitSet) record.jdoDetachedState[3]).get(2 + jdoInheritedFieldCount)))
            throw new JDODetachedFieldAccessException("");
        return record.lowerPeer;
    }



    /**
     * Same mediated write, for local index 2.
     */
    private static void jdoSetlowerPeer(com.db4o.drs.versant.metadata.ReplicationCommitRecord record
            , com.db4o.drs.versant.metadata.DatabaseSignature peer) {
        if (record.jdoStateManager != null) {
            record.jdoStateManager.setObjectField(record, 2 + jdoInheritedFieldCount, record.lowerPeer, peer);
            return;
        }
        record.lowerPeer = peer;
        if (record.jdoIsDetached())
            ((java.util.BitSet) record.jdoDetachedState[3]).set(2 + jdoInheritedFieldCount);
    }



    /**
     * timestamp is checked rather than mediated. The StateManager is consulted only when jdoFlags
     * is positive (for example LOAD_REQUIRED from jdoNewInstance), a StateManager is attached and
     * the field is unloaded. With READ_OK or READ_WRITE_OK flags, the Java field is read directly.
     */
    private static long jdoGettimestamp(com.db4o.drs.versant.metadata.ReplicationCommitRecord record) {
        if ((record.jdoFlags > 0)
                && (record.jdoStateManager != null)
                && (!record.jdoStateManager.isLoaded(record, 3 + jdoInheritedFieldCount)))
            return record.jdoStateManager.getLongField(record, 3 + jdoInheritedFieldCount, record.timestamp);
        if ((record.jdoIsDetached())
                && (!((java.util.BitSet) record.jdoDetachedState[2]).get(3 + jdoInheritedFieldCount))
                && (record.jdoIsDetached())
                && (!((java.util.BitSet) record.jdoDetachedState[3]).get(3 + jdoInheritedFieldCount)))
            throw new JDODetachedFieldAccessException("");
        return record.timestamp;
    }



    private static void jdoSettimestamp(com.db4o.drs.versant.metadata.ReplicationCommitRecord record, long timestamp) {
        // Writes directly only when jdoFlags is READ_WRITE_OK or no StateManager is attached. In
        // any other state, such as LOAD_REQUIRED or READ_OK, setLongField receives the old and the
        // new value.
        if ((record.jdoFlags == PersistenceCapable.READ_WRITE_OK)
                || (record.jdoStateManager == null)) {
            record.timestamp = timestamp;
            if (record.jdoIsDetached())
                ((java.util.BitSet) record.jdoDetachedState[3]).set(3 + jdoInheritedFieldCount);
            return;
        }
        record.jdoStateManager.setLongField(record, 3 + jdoInheritedFieldCount, record.timestamp, timestamp);
    }

    public ReplicationCommitRecord() {
    }

    /**
     * Uses the jdoSet helpers; on a new object with no StateManager they simply assign the fields.
     * timestamp stays 0 and the concurrent timestamps stay null until they are set.
     */
    public ReplicationCommitRecord(DatabaseSignature lower, DatabaseSignature higher) {
        jdoSetlowerPeer(this, lower);
        jdoSethigherPeer(this, higher);
    }

    public long timestamp() {
        return jdoGettimestamp(this);
    }
    
    public void timestamp(long timestamp) {
        jdoSettimestamp(this, timestamp);
    }

    public DatabaseSignature higherPeer() {
        return jdoGethigherPeer(this);
    }
    
    public DatabaseSignature lowerPeer() {
        return jdoGetlowerPeer(this);
    }
    
    public void concurrentTimestamps(long[] timeStamps) {
        jdoSet_concurrentTimestamps(this, timeStamps);
    }
    
    /**
     * On a detached instance this throws JDODetachedFieldAccessException if the array was neither
     * loaded nor set while detached.
     */
    public long[] concurrentTimestamps() {
        return jdoGet_concurrentTimestamps(this);
    }
}
