package com.tallezo.visualmodeling.application.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Reads flat property files from SOURCE_RESOURCES and rewrites each entry under a directory tree
 * built from the dotted key, one target file per key prefix.
 */
public class SplitResources {

	private static String SOURCE_RESOURCES = "c:/sandbox/MSimMain/java/src/com/tallezo/visualmodeling/components/resources/modelica2_2_1/";

	private static String TARGET_RESOURCES = "c:/sandbox/MSimMain/BuildResources/Modelica3.1/AnnotatedModels/resources/";

	private static final String NEWLINE = System.getProperty("line.separator");

	/**
	 * Name and description maps hold the targets of "#key" references; collect fills them before
	 * any split runs.
	 */
	private static Map<String, String> _nameMap = new HashMap<String, String>();

	private static Map<String, String> _descrMap = new HashMap<String, String>();

	/**
	 * Absolute paths of target files already created in this run; the first write truncates a
	 * file, later writes append.
	 */
	private static Set<String> _filenames = new HashSet<String>();

	public static void main(String[] args) {
		// set up maps for cross-referenced entries

		collect("Parameter_Localized_en.properties", _descrMap);
		collect("Parameter.properties", _descrMap);
		collect("parameterNames_Localized_en.properties", _nameMap);
		collect("ParameterNames.properties", _nameMap);

		split("Modelname_Localized_en.properties", "model_name_en.properties", false, null);
		split("Model_description_Localized_en.properties",
				"model_description_en.properties", false, null);
		// Two source files write to the same target name, so their entries are appended into one
		// file per directory.
		split("Parameter_Localized_en.properties", "parameter_description_en.properties",
				true, _descrMap);
		split("Parameter.properties", "parameter_description_en.properties", true, _descrMap);
		split("ParameterNames_Localized_en.properties", "parameter_name_en.properties", true,
				_nameMap);
		split("ParameterNames.properties", "parameter_name_en.properties", true, _nameMap);

		// A null map here means "#" values in this file are not resolved inside
		// processEntry.
		split("Parameter_Localized_ja.properties", "parameter_description_ja.properties", true,
				null);
	}

	/**
	 * Loads key=value pairs into map; lines starting with "#" or "_", blank lines and lines with
	 * no key before "=" are ignored.
	 */
	private static void collect(String filename, Map<String, String> map) {
		try {
			FileInputStream fis = new FileInputStream(SOURCE_RESOURCES + filename);
			InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
			BufferedReader br = new BufferedReader(isr);

			String line = br.readLine();
			while (line != null) {
				line = line.trim();

				// skip comment lines and lines starting with an underscore

				if (line.startsWith("#") || line.startsWith("_")) {
					line = br.readLine();
				}

				else {
					if (line.length() > 0) {
						int i = line.indexOf("=");
						// i > 0 rejects lines with no "=" and lines starting with "=", which would
						// give an empty key.
						if (i > 0) {
							// capture the fully qualified name and the reference
							// key

							String key = line.substring(0, i);
							String value = line.substring(i + 1);
							map.put(trim(key), trim(value));
						}
					}
					line = br.readLine();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Read the entries of the source file and write each one to its target
	 * resource file. Format: addr = description || addr = #key where key is
	 * the key to be used to resolve to the descriptor
	 * 
	 * @param sourceFilename
	 * @param targetFilename
	 * @param isNested
	 * @param map
	 */
	private static void split(String sourceFilename, String targetFilename, boolean isNested,
			Map<String, String> map) {
		try {
			FileInputStream fis = new FileInputStream(SOURCE_RESOURCES + sourceFilename);
			InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
			BufferedReader br = new BufferedReader(isr);

			String line = br.readLine();
			while (line != null) {
				line = line.trim();

				// skip comment lines and lines starting with an underscore

				if (line.startsWith("#") || line.startsWith("_")) {
					line = br.readLine();
				}

				else {
					if (line.length() > 0) {
						processEntry(targetFilename, line, isNested, map);
					}
					line = br.readLine();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Trims whitespace, then drops leading control characters and BOM markers; a string made only
	 * of such characters is returned only trimmed.
	 */
	private static String trim(String s) {
		String result = s != null ? s.trim() : null;
		if (result != null) {
			// drop leading control characters and BOM markers
			int n = result.length();
			for (int i = 0; i < n; i++) {
				char c = result.charAt(i);
				if (c > 0x20 && c != 0x7f && c != 0xFEFF) {
					if (i > 0) {
						result = result.substring(i);
					}
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Split a line into representative elements, screen and resolve values (if
	 * needed) write to the appropriate resource file
	 * 
	 * @param targetFilename
	 * @param line
	 * @param isNested
	 * @param map
	 */
	private static void processEntry(String targetFilename, String line,
			boolean isNested, Map<String, String> map) {
		int i = line.indexOf("=");
		if (i > 0) {
			// capture the fully qualified name and the reference key

			String key = line.substring(0, i);
			String value = line.substring(i + 1);

			key = trim(key);
			value = trim(value);

			// check to see if the value is a symbolic key
			// resolve via the assigned map if it is

			if (value.startsWith("#")) {
				String resolved = map != null ? map.get(value.substring(1)) : null;
				if (resolved == null && !value.startsWith("#DFP")) {
					System.out.println("Warning: Missing entry for " + value);
				} else {
					value = resolved;
				}
			}

			// now strip off the parameter name, we've captured its
			// value above

			String name = null;
			int j = key.lastIndexOf(".");
			if (isNested && j > 0) {
				j = key.substring(0, j).lastIndexOf(".");
			}
			// A key with no dot beyond position 0 leaves name null, so the entry still creates
			// directories but writes nothing.
			if (j > 0) {
				name = key.substring(j + 1);
				key = key.substring(0, j);
			}

			// create the equivalent directory path structure
			// for the target resource file

			File dir = new File(TARGET_RESOURCES);
			String nestedKey = key;
			j = nestedKey.indexOf(".");
			while (j > 0) {
				String s = nestedKey.substring(0, j);
				nestedKey = nestedKey.substring(j + 1);
				dir = new File(dir, s);
				if (!dir.exists()) {
					System.out.println("creating directory \"" + dir.getAbsolutePath()
							+ "\"");
					dir.mkdir();
				}
				j = nestedKey.indexOf(".");
			}

			dir = new File(dir, nestedKey);
			if (!dir.exists()) {
				System.out.println("creating directory \"" + dir.getAbsolutePath() + "\"");
				dir.mkdir();
			}

			File file = new File(dir, targetFilename);

			// save the line to the equivalent path

			if (name != null && value != null) {
				try {
					FileWriter fw = null;

					if (_filenames.contains(file.getAbsolutePath())) {
						// Append mode keeps entries written earlier in this run; plain mode clears
						// content left by a previous run.
						fw = new FileWriter(file, StandardCharsets.UTF_8, true);
					} else {
						fw = new FileWriter(file, StandardCharsets.UTF_8);
						_filenames.add(file.getAbsolutePath());
					}

					String outline = name + " = " + value + NEWLINE;
					fw.write(outline);
					fw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
