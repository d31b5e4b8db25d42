/*
 * Lists the names of the subdirectories, or of the regular files ending in a given suffix,
 * directly inside a directory. It returns an empty array in place of null.
 */
package com.evrevel;

import java.io.File;
import java.io.FilenameFilter;

public class Utility {
		static final String TAG = Utility.class.getSimpleName();
		
		/**
		 * A single zero-length array is shared by all callers, since it has no elements to change.
		 */
		final static String[] emptyStringArray = new String[0];

		public static String[] getDirectories(File root) {	
			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					File file = new File(dir, filename);
					return file.isDirectory();
				}

			};		
			String[] names = root.list(filter);
			// File.list returns null when root is not a readable directory.
			return names == null ? emptyStringArray : names;
		}

		public static String[] getFiles(File root, final String fileType) {	
			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					File file = new File(dir, filename);
					// A plain case-sensitive suffix test: .png matches a.png but not a.PNG.
					return filename.endsWith(fileType) && file.isFile();
				}

			};		
			String[] names = root.list(filter);
			return names == null ? emptyStringArray : names;
		}

	

}
