package org.dorterix.file.low;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;

import org.dorterix.LanguageNeutralException;
import org.dorterix.cache.BufferReaderWriter;
import org.dorterix.file.DatabaseException;
import org.dorterix.file.LockTimeoutException;
import org.junit.Test;

public class MessagesTest {

	@Test
	public void fillsParameters() {
		assertEquals("can not update page #7 because it is currently locked. Transaction canceled",
				new LockTimeoutException("startUpdate", new Object[] { Long.valueOf(7) }).getMessage());
	}

	@Test
	public void fillsParametersLookedUpInNestedTables() {
		LanguageNeutralException e = new LanguageNeutralException("containerSub", new Object[] { "x", "VIEW", "GLOBAL_TEMPORARY" }) {
			private static final long serialVersionUID = 1L;
			{
				errorTable = "ParameterException";
			}
		};
		assertEquals("can not create item: x can't contains view of type temporary", e.getMessage());
	}

	@Test
	public void fallsBackForCodeWithoutText() {
		assertEquals("error type DatabaseException.none occurred. no message available for this error",
				new DatabaseException("none").getMessage());
	}

	@Test
	public void damagedFreePageTableGivesItsText() throws Exception {
		try {
			FreePageTable.load(new File(), new BufferReaderWriter(ByteBuffer.allocate(8192)));
			fail();
		} catch (DatabaseFormatException e) {
			assertEquals("invalid free space recording page. file may be corrupt, consider using Recover tool", e.getMessage());
		}
	}
}
