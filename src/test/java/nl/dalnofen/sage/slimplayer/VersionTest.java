/*
 * Checks that Version.main prints "unresolved:" followed by the jar whose class cannot be found;
 * the added ClassDef is removed in finally so that the shared defList stays as other tests expect.
 */
package nl.dalnofen.sage.slimplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class VersionTest {

	@Test
	public void mainNamesTheFirstMissingJar() {
		assertFalse(Version.defList.isEmpty());
		assertEquals("unresolved:", main());
		Version.defList.add(new ClassDef("missing.jar", "no.such.Clazz"));
		try {
			assertEquals("unresolved:missing.jar", main());
		} finally {
			Version.defList.remove(Version.defList.size() - 1);
		}
	}

	/**
	 * System.out is restored even when main throws.
	 */
	private String main() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Version.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		return printed.toString().trim();
	}
}
