/*
 * Builds the metadata classes through their constructors with no state manager attached, then
 * checks their accessors, equality, hash codes and text forms.
 */
package com.db4o.drs.versant.metadata;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The jobs of the metadata classes on instances that no state manager holds yet.
 */
public class MetadataTest
{

	@Test
	public void classMetadataIsIdentifiedByItsFullyQualifiedName()
	{
		ClassMetadata metadata = new ClassMetadata("Foo", "com.example.Foo");
		assertEquals("Foo", metadata.name());
		assertEquals("com.example.Foo", metadata.fullyQualifiedName());

		ClassMetadata renamed = new ClassMetadata("Bar", "com.example.Foo");
		// Equality and hash code follow fullyQualifiedName alone: a different name still compares
		// equal.
		assertEquals(metadata, renamed);
		assertEquals(metadata.hashCode(), renamed.hashCode());
		// A different package makes the objects unequal, and so does comparing with a String
		// holding the same text.
		assertNotEquals(metadata, new ClassMetadata("Foo", "org.example.Foo"));
		assertNotEquals(metadata, "com.example.Foo");

		String text = renamed.toString();
		assertTrue(text, text.contains("Bar") && text.contains("com.example.Foo"));
	}

	@Test
	public void commitTimestampKeepsItsValue()
	{
		CommitTimestamp timestamp = new CommitTimestamp(1024);
		assertEquals(1024, timestamp.value());
		assertEquals("(1024)", timestamp.toString());
		timestamp.value(2048);
		assertEquals(2048, timestamp.value());
	}

	@Test
	public void databaseSignatureReadsAsLatin1()
	{
		// Each byte becomes one ISO-8859-1 char: 0x41 is 'A' and 0xE9 is 'é'. The assertSame shows
		// the array is not copied.
		byte[] bytes = {0x41, (byte) 0xE9};
		DatabaseSignature signature = new DatabaseSignature(bytes);
		assertSame(bytes, signature.signature());
		assertTrue(signature.toString(), signature.toString().endsWith("signature:A\u00e9"));
	}

	@Test
	public void replicationCommitRecordKeepsPeersAndTimestamps()
	{
		DatabaseSignature lower = new DatabaseSignature(new byte[] {1});
		DatabaseSignature higher = new DatabaseSignature(new byte[] {2});
		ReplicationCommitRecord record = new ReplicationCommitRecord(lower, higher);
		assertSame(lower, record.lowerPeer());
		assertSame(higher, record.higherPeer());

		// Before they are set, timestamp reads 0 and concurrentTimestamps reads null.
		assertEquals(0, record.timestamp());
		record.timestamp(77);
		assertEquals(77, record.timestamp());

		assertNull(record.concurrentTimestamps());
		long[] concurrent = {3, 4};
		record.concurrentTimestamps(concurrent);
		assertSame(concurrent, record.concurrentTimestamps());
	}
}
