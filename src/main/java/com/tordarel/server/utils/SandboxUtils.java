/*
 * Supplies shared comparators that order sandboxes by name ignoring case, and sandbox items in a
 * tree-like listing order.
 */
package com.tordarel.server.utils;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.server.facade.api.resp.SandboxItem;
import com.tordarel.server.persistent.Sandbox;

import java.util.Comparator;

public class SandboxUtils {

	public static final Comparator<Sandbox> SANDBOX_COMPARATOR = new SandboxComparator();
	
	public static final Comparator<SandboxItem> SANDBOX_ITEM_COMPARATOR = new SandboxItemComparator();

	private static class SandboxComparator implements Comparator<Sandbox> {

		@Override
		public int compare(Sandbox o1, Sandbox o2) {
			return StringUtils.compareIgnoreCaseNullCheck(o1.getName(), o2.getName());
		}
	}
		
	private static class SandboxItemComparator implements Comparator<SandboxItem> {

		private final static String PATH_SEPARATOR = "/";
		
		/**
		 * Paths are first compared up to the shorter last-slash position. Then directories come
		 * before files, and then the deeper path comes first. For files "a/b" and "a/c/d", both
		 * prefixes are "a", and 3-1 is positive, so "a/c/d" sorts first. An empty path on o1 sorts
		 * first.
		 */
		@Override
		public int compare(SandboxItem o1, SandboxItem o2) {
			String commonDirPath1 = o1.getPath();
			String commonDirPath2 = o2.getPath();
			
			if (StringUtils.isEmpty(commonDirPath1)) {
				return (StringUtils.isEmpty(commonDirPath2)) ? 0 : -1;
			}
			
			int i1 = commonDirPath1.lastIndexOf(PATH_SEPARATOR);
			int i2 = commonDirPath2.lastIndexOf(PATH_SEPARATOR);
			
			// When either path has no slash, i is -1 and whole paths are compared.
			int i = (i1 < i2) ? i1 : i2;
			
			if (i >= 0) {
				commonDirPath1 = commonDirPath1.substring(0, i);
				commonDirPath2 = commonDirPath2.substring(0, i);
			}
			
			int cmp = StringUtils.compareIgnoreCaseNullCheck(commonDirPath1, commonDirPath2);
			if (cmp != 0)
				return cmp;
				
			if (o1.isDirectory()) {
				if (!o2.isDirectory()) return -1;
			} else {
				if (o2.isDirectory()) return 1;
			}
			
			if (i1 != i2)
				return i2 - i1;
			
			return StringUtils.compareIgnoreCaseNullCheck(o1.getPath(), o2.getPath());
		}

	}

}
