/*
 * Runs the five metadata classes under MapStateManager, doing the JDO runtime's part by hand. Each
 * test creates instances through the shared JDOImplHelper, each with its own MapStateManager whose
 * row map acts as the stored data, and then checks how field values move between the instance and
 * the row. Field numbers are absolute: 0 is VodLoidAwareObject's loid, and the class's own fields
 * follow from 1 in the order getFieldNames reports them. A row value must have the boxed type of
 * its field, Long for long and Integer for int, because the proxy's answer is unboxed to the
 * accessor's return type.
 */
package com.db4o.drs.versant.metadata;

import static org.junit.Assert.*;

import host.MapStateManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.IntStream;

import javax.jdo.JDODetachedFieldAccessException;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;

import org.junit.Test;

/**
 * The metadata classes under a host: the JDO runtime's part is done here, through the state
 * manager stand-in.
 */
public class HostedMetadataTest
{

	private static final String[] CLASSES = {"ClassMetadata", "CommitTimestamp", "DatabaseSignature", "ReplicationCommitRecord", "ReplicationCommitToken"};
	private static final JDOImplHelper HELPER = JDOImplHelper.getInstance();

	@Test
	public void runtimeLoadsEachClassByNameAndCreatesManagedInstances() throws Exception
	{
		// Only each class's own fields are listed, here in alphabetical order. The loid is
		// registered by VodLoidAwareObject, so it is absent.
		Map<String, String> ownFields = Map.of("ClassMetadata", "[fullyQualifiedName, name]", "CommitTimestamp", "[timestamp]", "DatabaseSignature", "[signature]",
				"ReplicationCommitRecord", "[_concurrentTimestamps, higherPeer, lowerPeer, timestamp]", "ReplicationCommitToken", "[counter]");
		for (String name : CLASSES)
		{
			Class<?> loaded = Class.forName("com.db4o.drs.versant.metadata." + name);
			assertEquals(ownFields.get(name), Arrays.toString(HELPER.getFieldNames(loaded)));
			MapStateManager host = new MapStateManager();
			PersistenceCapable instance = HELPER.newInstance(loaded, host.stateManager);
			assertSame(loaded, instance.getClass());
			// The row is empty and nothing has been replaced, so the instance's loid is still 0
			// and providing it stores 0L.
			instance.jdoProvideField(0);
			assertEquals(0L, host.row.get(0));
		}
	}

	@Test
	public void fieldsMoveByAbsoluteNumberAfterTheLoid() throws Exception
	{
		for (String name : CLASSES)
		{
			Class<?> loaded = Class.forName("com.db4o.drs.versant.metadata." + name);
			MapStateManager host = sampleRow(loaded);
			PersistenceCapable instance = HELPER.newInstance(loaded, host.stateManager);
			int[] all = allFields(loaded);
			instance.jdoReplaceFields(all);
			String[] names = HELPER.getFieldNames(loaded);
			for (int i = 0; i < names.length; i++)
			{
				Field field = loaded.getDeclaredField(names[i]);
				field.setAccessible(true);
				// Own field i sits at absolute number i + 1. For ReplicationCommitRecord,
				// timestamp is index 3 and must equal the row value at 4, which is 40L.
				assertEquals(name + "." + names[i], host.row.get(i + 1), field.get(instance));
			}
			MapStateManager other = new MapStateManager();
			// An attached instance asks its current state manager for the replacement, and
			// MapStateManager returns the new one. Providing every field must then rebuild the
			// first row exactly, loid 42L included.
			instance.jdoReplaceStateManager(other.stateManager);
			instance.jdoProvideFields(all);
			assertEquals(name, host.row, other.row);
			// all.length is one past the last field number, for example 3 for ClassMetadata.
			assertThrows(IllegalArgumentException.class, () -> instance.jdoReplaceField(all.length));
			assertThrows(IllegalArgumentException.class, () -> instance.jdoProvideField(all.length));
		}
	}

	@Test
	public void checkFieldsAskTheStateManagerUnlessReadWriteOkAndMediateFieldsAlways()
	{
		MapStateManager host = new MapStateManager();
		host.row.put(1, 5L);
		CommitTimestamp timestamp = (CommitTimestamp) HELPER.newInstance(CommitTimestamp.class, host.stateManager);
		assertEquals(5, timestamp.value());
		timestamp.value(6);
		assertEquals(6L, host.row.get(1));
		// MapStateManager answers replacingFlags with byte 0, READ_WRITE_OK. From then on value
		// uses the instance field, which was never loaded, so it reads 0, and writing 7 leaves the
		// row at 6.
		timestamp.jdoReplaceFlags();
		assertEquals(0, timestamp.value());
		timestamp.value(7);
		assertEquals(7, timestamp.value());
		assertEquals(6L, host.row.get(1));

		host = new MapStateManager();
		host.row.put(1, "com.example.Foo");
		host.row.put(2, "Foo");
		ClassMetadata metadata = (ClassMetadata) HELPER.newInstance(ClassMetadata.class, host.stateManager);
		assertEquals("com.example.Foo", metadata.fullyQualifiedName());
		assertEquals("Foo", metadata.name());
		metadata.jdoReplaceFlags();
		assertNull(metadata.fullyQualifiedName());
		assertNull(metadata.name());

		host = new MapStateManager();
		host.row.put(1, 3);
		ReplicationCommitToken token = (ReplicationCommitToken) HELPER.newInstance(ReplicationCommitToken.class, host.stateManager);
		token.jdoReplaceFlags();
		token.incrementCounter();
		// With the flags at 0, the increment stays in the instance and the Integer 3 in the row is
		// untouched.
		assertEquals(3, host.row.get(1));

		host = new MapStateManager();
		byte[] bytes = {1, 2};
		host.row.put(1, bytes);
		DatabaseSignature signature = (DatabaseSignature) HELPER.newInstance(DatabaseSignature.class, host.stateManager);
		signature.jdoReplaceFlags();
		// Even after the flags change, the signature is read through the state manager, and the
		// very same array comes back.
		assertSame(bytes, signature.signature());

		host = new MapStateManager();
		ReplicationCommitRecord record = (ReplicationCommitRecord) HELPER.newInstance(ReplicationCommitRecord.class, host.stateManager);
		record.timestamp(8);
		assertEquals(8L, host.row.get(4));
		// After the flags change, field 1 (_concurrentTimestamps) still goes to the row, while
		// timestamp at 4 switches to the instance: the row keeps 8 and the instance reads 9.
		record.jdoReplaceFlags();
		long[] concurrent = {1};
		record.concurrentTimestamps(concurrent);
		record.timestamp(9);
		assertSame(concurrent, host.row.get(1));
		assertEquals(8L, host.row.get(4));
		assertSame(concurrent, record.concurrentTimestamps());
		assertEquals(9, record.timestamp());
	}

	@Test
	public void incrementCounterReadsAndWritesThroughTheStateManager()
	{
		MapStateManager host = new MapStateManager();
		host.row.put(1, 5);
		ReplicationCommitToken token = (ReplicationCommitToken) HELPER.newInstance(ReplicationCommitToken.class, host.stateManager);
		token.incrementCounter();
		token.incrementCounter();
		assertEquals(7, host.row.get(1));
	}

	@Test
	public void copyFieldsNeedsOneStateManager() throws Exception
	{
		for (String name : CLASSES)
		{
			Class<?> loaded = Class.forName("com.db4o.drs.versant.metadata." + name);
			MapStateManager host = sampleRow(loaded);
			Map<Integer, Object> stored = new HashMap<>(host.row);
			PersistenceCapable source = HELPER.newInstance(loaded, host.stateManager);
			PersistenceCapable target = HELPER.newInstance(loaded, host.stateManager);
			int[] all = allFields(loaded);
			source.jdoReplaceFields(all);
			// Clearing the row means anything target provides afterwards can only have come from
			// source through jdoCopyFields.
			host.row.clear();
			target.jdoCopyFields(source, all);
			target.jdoProvideFields(all);
			assertEquals(name, stored, host.row);
			assertThrows(IllegalArgumentException.class, () -> target.jdoCopyFields(source, new int[] {all.length}));

			PersistenceCapable elsewhere = HELPER.newInstance(loaded, new MapStateManager().stateManager);
			// Both instances must share one state manager. A source under another host, or two
			// unmanaged instances, must be rejected.
			assertThrows(IllegalArgumentException.class, () -> target.jdoCopyFields(elsewhere, all));
			PersistenceCapable unmanaged = (PersistenceCapable) loaded.getConstructor().newInstance();
			assertThrows(IllegalArgumentException.class, () -> unmanaged.jdoCopyFields(loaded.getConstructor().newInstance(), all));
		}
	}

	@Test
	public void detachedCopyReadsOnlyLoadedOrModifiedFields()
	{
		MapStateManager host = new MapStateManager();
		host.objectId = "oid";
		DatabaseSignature higher = new DatabaseSignature(new byte[] {2});
		host.row.put(2, higher);
		ReplicationCommitRecord record = (ReplicationCommitRecord) HELPER.newInstance(ReplicationCommitRecord.class, host.stateManager);
		record.jdoReplaceFields(new int[] {2});
		// The detached state holds object id "oid", loaded fields {2} and no modified fields. It
		// is taken while the state manager is still attached.
		record.jdoReplaceDetachedState();
		record.jdoReplaceStateManager(null);

		assertTrue(record.jdoIsDetached());
		// With no state manager, jdoGetObjectId falls back to slot 0 of the detached state.
		assertEquals("oid", record.jdoGetObjectId());
		assertSame(higher, record.higherPeer());
		assertThrows(JDODetachedFieldAccessException.class, record::lowerPeer);
		assertThrows(JDODetachedFieldAccessException.class, record::timestamp);
		// An unloaded field can still be written while detached, and it is expected to read back
		// afterwards.
		record.timestamp(11);
		assertEquals(11, record.timestamp());
		assertThrows(JDODetachedFieldAccessException.class, record::concurrentTimestamps);
		long[] concurrent = {1};
		record.concurrentTimestamps(concurrent);
		assertSame(concurrent, record.concurrentTimestamps());
	}

	/**
	 * A stand-in whose row holds, for every field of the class, a value of its registered type
	 * that no other field holds.
	 */
	private static MapStateManager sampleRow(Class<?> loaded)
	{
		MapStateManager host = new MapStateManager();
		// The loid is 42L, and each field k gets a value of its type derived from k. For
		// ReplicationCommitRecord that gives 1 → long[]{1}, 2 and 3 → signatures of {2} and {3},
		// and 4 → 40L.
		host.row.put(0, 42L);
		Class<?>[] types = HELPER.getFieldTypes(loaded);
		for (int field = 1; field <= types.length; field++)
		{
			Class<?> type = types[field - 1];
			host.row.put(field, type == long.class ? (Object) (field * 10L) : type == int.class ? (Object) (field * 10)
					: type == String.class ? "field " + field : type == byte[].class ? new byte[] {(byte) field}
					: type == long[].class ? new long[] {field} : new DatabaseSignature(new byte[] {(byte) field}));
		}
		return host;
	}

	private static int[] allFields(Class<?> loaded)
	{
		// rangeClosed includes its upper end, so n own fields plus the loid give n + 1 numbers.
		return IntStream.rangeClosed(0, HELPER.getFieldNames(loaded).length).toArray();
	}
}
