/*
 * Exposes lookup lists through the server facade: one call returns the available list names as a
 * collection, and another returns one list's entries as label/value suggestions.
 */
package com.tordarel.server.api.datamanager.dataset;

import com.tordarel.server.api.datamanager.datasets.ListResource;
import com.tordarel.server.api.datamanager.generated.v1.model.CellSuggestion;
import com.tordarel.server.api.datamanager.generated.v1.model.ListCollection;
import com.tordarel.server.api.datamanager.generated.v1.model.ListContent;
import com.tordarel.server.api.datamanager.generated.v1.model.ModelList;
import com.tordarel.server.datamanager.ReferenceDataManagerCache;
import com.tordarel.server.facade.api.exceptions.CloverServerException;

import java.util.List;

public class ListService extends AbstractRecordResource {

	/**
	 * Server errors are converted with mapException. Each lookup entry becomes a CellSuggestion in
	 * the table's entry order, with its value formatted by formatValue.
	 */
	public ListContent getListContent(String name) {
		try {
			ReferenceDataManagerCache.LookupTable lookup = getServerFacade().getLookupContent(getSessionToken(), name);
			return toApiContent(lookup);
		} catch (CloverServerException e) {
			throw mapException(e);
		}
	}
	
	/**
	 * Unlike getListContent, failures from the facade here are not passed through mapException.
	 */
	public ListCollection listLookupNames() {
		List<String> names = getServerFacade().findLookupNames(getSessionToken());
		return toListCollection(names);
	}

	private ListContent toApiContent(ReferenceDataManagerCache.LookupTable lookup) {
		ListContent listContent = new ListContent();
		for (ReferenceDataManagerCache.LookupEntry entry : lookup.getEntries()) {
			CellSuggestion cellSuggestion = new CellSuggestion();
			cellSuggestion.setLabel(entry.getLabel());
			cellSuggestion.setValue(formatValue(entry.getValue()));
			listContent.addContentItem(cellSuggestion);
		}
		return listContent;
	}

	/**
	 * The total is the number of names, and the members keep the order the facade returned.
	 */
	private ListCollection toListCollection(List<String> lookupNames) {
		ListResource listsResource = new ListResource();
		ListCollection listCollection = listsResource.buildListCollection();
		listCollection.setAtTotalItems(Long.valueOf(lookupNames.size()));
		for (String name : lookupNames) {
			ModelList modelList = toModelList(name);
			listCollection.addMembersItem(modelList);
		}
		return listCollection;
	}

	/**
	 * Each member starts from the ModelList that ListResource builds for that name.
	 */
	private ModelList toModelList(String name) {
		ListResource listResource = new ListResource(name);
		ModelList modelList = listResource.buildModelList();
		modelList.setName(name);
		return modelList;
	}

}
