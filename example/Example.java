/*
 * Does the JDO runtime's part for the metadata classes, with the state manager stand-in from
 * stubs/. Run after the build:
 *   java -cp "target/classes:target/dependency/*" example/Example.java
 */
import com.db4o.drs.versant.metadata.ClassMetadata;
import com.db4o.drs.versant.metadata.CommitTimestamp;
import com.db4o.drs.versant.metadata.DatabaseSignature;
import com.db4o.drs.versant.metadata.ReplicationCommitRecord;
import com.db4o.drs.versant.metadata.ReplicationCommitToken;

import host.MapStateManager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.jdo.JDODetachedFieldAccessException;
import javax.jdo.spi.JDOImplHelper;

/**
 * Class.forName initializes each class before JDOImplHelper is asked for its fields. The names
 * printed are the class's own fields only, without the inherited loid at number 0.
 */
public class Example
{

	public static void main(String[] args) throws Exception
	{
		JDOImplHelper helper = JDOImplHelper.getInstance();
		for (String name : new String[] {"ClassMetadata", "CommitTimestamp", "DatabaseSignature", "ReplicationCommitRecord", "ReplicationCommitToken"})
		{
			Class<?> loaded = Class.forName("com.db4o.drs.versant.metadata." + name);
			System.out.println(name + " fields: " + Arrays.toString(helper.getFieldNames(loaded)));
		}

		MapStateManager host = customerRow();
		ClassMetadata classMetadata = (ClassMetadata) helper.newInstance(ClassMetadata.class, host.stateManager);
		System.out.println("name: " + classMetadata.name() + ", fullyQualifiedName: " + classMetadata.fullyQualifiedName());
		// Field numbers are absolute: 0 loads the loid (42), and 1 and 2 load fullyQualifiedName
		// and name, matching the keys customerRow fills.
		classMetadata.jdoReplaceFields(new int[] {0, 1, 2});
		System.out.println(classMetadata);

		host = new MapStateManager();
		CommitTimestamp timestamp = (CommitTimestamp) helper.newInstance(CommitTimestamp.class, host.stateManager);
		timestamp.value(1024);
		System.out.println("stored timestamp: " + host.row.get(1));

		host = new MapStateManager();
		// The counter is an int field, so the row must hold an Integer, because the proxy's answer
		// is unboxed to the method's int return type. Two increments take it from 5 to 7.
		host.row.put(1, 5);
		ReplicationCommitToken token = (ReplicationCommitToken) helper.newInstance(ReplicationCommitToken.class, host.stateManager);
		token.incrementCounter();
		token.incrementCounter();
		System.out.println("stored counter: " + host.row.get(1));

		host = new MapStateManager();
		// The record is built with no state manager, so timestamp(2048) sets the instance field.
		// Once the state manager is attached, jdoProvideFields writes all five fields into the
		// row, from the loid at 0 to timestamp at 4.
		ReplicationCommitRecord record = new ReplicationCommitRecord(signature("lower"), signature("higher"));
		record.timestamp(2048);
		record.jdoReplaceStateManager(host.stateManager);
		record.jdoProvideFields(new int[] {0, 1, 2, 3, 4});
		System.out.println("stored record: " + host.row);

		host = customerRow();
		ClassMetadata copy = (ClassMetadata) helper.newInstance(ClassMetadata.class, host.stateManager);
		// Only field 2, name, is replaced, so the loaded set copied into the detached state holds
		// just 2. The detached state must be taken before the state manager is set to null,
		// because jdoReplaceDetachedState asks the state manager for it.
		copy.jdoReplaceFields(new int[] {2});
		copy.jdoReplaceDetachedState();
		copy.jdoReplaceStateManager(null);
		System.out.println("detached copy, name: " + copy.name());
		try
		{
			copy.fullyQualifiedName();
		}
		catch (JDODetachedFieldAccessException e)
		{
			System.out.println("detached copy, fullyQualifiedName never loaded: " + e);
		}
	}

	private static MapStateManager customerRow()
	{
		MapStateManager host = new MapStateManager();
		host.row.put(0, 42L);
		host.row.put(1, "com.example.Customer");
		host.row.put(2, "Customer");
		return host;
	}

	private static DatabaseSignature signature(String text)
	{
		return new DatabaseSignature(text.getBytes(StandardCharsets.ISO_8859_1));
	}
}
