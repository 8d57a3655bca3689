/*
 * Checks that OptionList reads options from a Java properties XML file, returns the given default
 * for a name that is absent, and yields null for a file that is missing or not XML. A file opened
 * with recoveryMode set starts without its commit and recycle threads.
 */
package org.dorterix.file.low;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;
import java.util.Properties;

import org.dorterix.OptionList;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OptionsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void opensInRecoveryModeWithOptionsFromXml() throws Exception {
		String xml = folder.getRoot().getPath() + "/options.xml";
		Properties p = new Properties();
		p.setProperty("recoveryMode", "yes");
		p.setProperty("collationLevel", "2");
		try (FileOutputStream out = new FileOutputStream(xml)) {
			p.storeToXML(out, null);
		}
		OptionList options = OptionList.load(xml);
		assertEquals("2", options.get("collationLevel", "3"));
		// scaleFactor was never stored, so the default passed in comes back.
		assertEquals("3", options.get("scaleFactor", "3"));

		File f = File.openFile(folder.getRoot().getPath() + "/r.db", true, null, options);
		assertTrue(f.recoveryMode);
		assertNull(f.doCommit);
		assertNull(f.recycle);
		f.close();
	}

	@Test
	public void loadOfMissingOrBadFileGivesNull() throws Exception {
		assertNull(OptionList.load(folder.getRoot().getPath() + "/missing.xml"));
		java.io.File bad = folder.newFile("bad.xml");
		try (FileOutputStream out = new FileOutputStream(bad)) {
			// Plain key=value text is not the XML format that storeToXML writes, so load returns
			// null.
			out.write("recoveryMode=yes".getBytes());
		}
		assertNull(OptionList.load(bad.getPath()));
	}
}
