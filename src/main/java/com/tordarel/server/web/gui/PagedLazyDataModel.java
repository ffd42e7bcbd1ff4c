/*
 * Adapts PrimeFaces lazy loading to a simpler paging contract. Subclasses supply only count and
 * loadPage, which takes an offset, page size, one sort field and a direction. load fixes an
 * out-of-range offset, picks the first sort criterion and caches the loaded page for
 * getCurrentPage.
 */
package com.tordarel.server.web.gui;

import com.tordarel.server.web.gui.helpers.GuiViewHelper;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.primefaces.model.FilterMeta;
import org.primefaces.model.LazyDataModel;
import org.primefaces.model.SortMeta;

public abstract class PagedLazyDataModel<T> extends LazyDataModel<T> {
	
	private static final long serialVersionUID = 1L;
	
	private List<T> currentPage;

	@Override
	public List<T> load(int first, int pageSize, Map<String, SortMeta> sortBy, Map<String, FilterMeta> filters) {
		// An offset past the data restarts at the first page. For example, with count 25 and first
		// 30, loading starts at 0.
		if (count() <= first) {
			first = 0;
		}
		String sortField = null;
		boolean descending = false;
		if (!sortBy.isEmpty()) {
			// Only the first sort entry is passed on, so any further sort criteria are ignored.
			SortMeta meta = sortBy.values().iterator().next();
			sortField = meta.getField();
			descending = meta.getOrder().isDescending();
		}
		currentPage = loadPage(first, pageSize, sortField, descending);
		return currentPage;
	}

	public int getPageCount() {
		return GuiViewHelper.pageCount(this);
	}
	
	@Override
	public int count(Map<String,FilterMeta> filters) {
		return count();
	}

	
	protected abstract List<T> loadPage(int first, int pageSize, String sortField, boolean descending);
	
	protected abstract int count();
	
	protected List<T> getCurrentPage() {
		return currentPage != null ? currentPage : Collections.<T>emptyList();
	}
	
}
