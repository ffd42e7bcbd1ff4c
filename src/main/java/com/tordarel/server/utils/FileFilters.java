package com.tordarel.server.utils;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.Arrays;

/**
 * Utility for creating filters and composing them into more complex filters using logical connectives.
 * 
 * @see java.io.FileFilter
 * @see java.io.FilenameFilter
 *
 */
public class FileFilters {

	/**
	 * A marker interface for serializable filters 
	 *
	 */ 
	public interface SerializableFilter extends FileFilter, Serializable {
		
	}
	
	/**
	 * A {@link FileFilter} that accepts directories 
	 *
	 */
	public static class DirectoryFilter implements SerializableFilter {

		@Override
		public boolean accept(File f) {
			return f.isDirectory();
		}
	}
	
	/**
	 * A file filter that filters files by their extension.
	 * The extension list can define files to be included(i.e. excluded) using {@code include} flag.
	 * 
	 * @see FilenameFilter
	 *
	 */
	public static class ExtensionFilter implements SerializableFilter, FilenameFilter {
		private String[] extensions;
		private boolean include;
		
		/**
		 * @param extensions	compared with the end of the lower-cased file name
		 */
		public ExtensionFilter(String... extensions) {
			this(true, extensions);
		}
		
		/**
		 * @param include	{@code true} if chosen extensions should be included in filter, {@code false} if they shouldn't
		 * @param extensions	compared with the end of the lower-cased file name
		 */
		public ExtensionFilter(boolean include, String... extensions) {
			if (extensions == null) {
				throw new NullPointerException("extensions are null");
			}
			this.extensions = extensions;
			this.include = include;
		}
		
		@Override
		public boolean accept(File f) {
			return matchesName(f.getName());
		}
		
		@Override
		public boolean accept(File dir, String name) {
			return matchesName(name);
		}
		
		private boolean matchesName(String name) {
			// Only the name is lower-cased, so an extension given in upper case never matches.
			name = name.toLowerCase();
			for (String e : extensions) {
				// Null entries are skipped, not rejected.
				if (e == null) {
					continue;
				}
				
				if (name.endsWith(e)) {
					// The first matching extension decides; a name matching none gets the opposite
					// of include.
					return include;
				}
			}
			
			return !include;
		}
	}
	
	/**
	 * A file filter that filters files by their names (watch out for file extensions).
	 * 
	 * @see FilenameFilter
	 *
	 */
	public static class NameFilter implements SerializableFilter, FilenameFilter {
		private String[] names;
		
		public NameFilter(String... names) {
			if (names == null) {
				throw new NullPointerException("names is null");
			}
			this.names = names;
			// Sorts the caller's array in place, since it is not copied. The sort is required by
			// the binary search below.
			Arrays.sort(this.names);
		}

		@Override
		public boolean accept(File f) {
			return matchesName(f.getName());
		}

		@Override
		public boolean accept(File dir, String name) {
			return matchesName(name);
		}
		
		private boolean matchesName(String name) {
			// The match is exact and case-sensitive against the whole name, extension included.
			return Arrays.binarySearch(names, name) >= 0;
		}
	}
	
	/** Logical disjunction of given filters. */
	public static FileFilter or(final FileFilter... filters) {
		return new FileFilter() {

			@Override
			public boolean accept(File f) {
				for (FileFilter ff : filters) {
					// A null filter accepts everything, so one null makes the whole disjunction
					// true.
					if (ff == null || ff.accept(f)) {
						return true;
					}
				}
				// With no filters nothing is accepted.
				return false;
			}
			
		};
	}
	
	/** Logical conjunction of given filters. */
	public static FileFilter and(final FileFilter... filters) {
		return new FileFilter() {

			@Override
			public boolean accept(File f) {
				for (FileFilter ff : filters) {
					// Null filters are ignored, and an empty conjunction accepts every file.
					if (ff != null && !ff.accept(f)) {
						return false;
					}
				}
				return true;
			}
			
		};
	}

}
