/*
 * Reports fixed version strings and checks that required classes can be loaded. A static
 * initializer reads slimplayer.deps from the working directory once. It keeps each non-comment
 * line with exactly two comma-separated fields as a ClassDef. getUnresolvedDependencies then tries
 * each listed class in file order and returns the jar of the first one that fails to load.
 */
package nl.dalnofen.sage.slimplayer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Version {
	private static final String DEP_FILE_NAME = "slimplayer.deps";

	static List defList = new ArrayList();
	
	static {
		FileReader is = null;
		try {
			is = new FileReader(DEP_FILE_NAME);
			BufferedReader inFile = new BufferedReader(is);
			String line = inFile.readLine();
			if (line != null) {
				do {
					line = line.trim();
					if (!line.startsWith("#")) {
						String[] parts = line.split(",");
						// Blank lines split into one empty field and are skipped, as are lines
						// with three or more fields.
						if (parts != null && parts.length == 2) {
							defList.add(new ClassDef(parts[0].trim(),parts[1].trim()));
						}
					}
					line = inFile.readLine();
				} while (line != null);
			}
		} catch (Exception e) {
			// Any failure, not just a missing file, lands here and keeps only the entries read so
			// far, so an empty list reports every dependency as resolved.
			System.out.println("file not found: " + DEP_FILE_NAME);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static String getVersion() {
		return "1.0";
	}

	public static String getSlimPlayerVersion() {
		// For example, this gives "1.0.1".
		return getVersion() + ".1";
	}
	
	/**
	 * 
	 * @return the file name of the jar with the unresolved dependency, return blank if all are resolved
	 */
	public static String getUnresolvedDependencies() {
		for (int i = 0; i < defList.size(); i++) {
			ClassDef cd = (ClassDef)defList.get(i);
			if (!checkClass(cd.testClassName)) {
				return cd.jar;
			}
		} 
		return "";
	}

	private static boolean checkClass(String className) {
		try {
			Class.forName(className);
			return true;
		} catch (Exception e) {
			return false;
		} catch (LinkageError e) {
			return false;
		}
	}
	public static void main(String[] args) {
		System.out.println("unresolved:"+getUnresolvedDependencies());
	}
}
