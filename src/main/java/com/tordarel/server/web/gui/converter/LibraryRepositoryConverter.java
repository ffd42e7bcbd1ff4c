/*
 * Renders a LibraryRepository as its id string and turns that string back into a repository. The
 * typed Converter methods call the public helpers repositoryToString and toRepository. On the way
 * back it loads every repository from the persistence service and picks the first one whose id
 * equals the parsed number.
 */
package com.tordarel.server.web.gui.converter;

import com.tordarel.server.persistent.LibraryRepository;
import com.tordarel.server.web.gui.GuiUtils;

import java.util.List;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;

import org.jetel.util.string.UnicodeBlanks;

public class LibraryRepositoryConverter implements Converter<LibraryRepository> {

	/**
	 * Null maps to "", which toRepository treats as blank and turns back into null.
	 */
	public String repositoryToString(FacesContext context, UIComponent component, LibraryRepository value) {
		if (value == null) {
			return "";
		}
		return String.valueOf(value.getId());
	}

	public LibraryRepository toRepository(FacesContext context, UIComponent component, String string) throws ConverterException {
		if (UnicodeBlanks.isBlank(string)) {
			return null;
		}
		long id = GuiUtils.getNumericId(string);
		// Every conversion fetches the full list and scans it; no cache is consulted.
		List<LibraryRepository> list = GuiUtils.getPersistenceService().getLibraryRepositories();
		// Returns null when no repository has the id.
		return list.stream().filter(repo -> repo.getId() == id).findFirst().orElse(null);
	}

	@Override
	public String getAsString(FacesContext ctx, UIComponent component, LibraryRepository value) {
		return repositoryToString(ctx, component, value);
	}

	@Override
	public LibraryRepository getAsObject(FacesContext ctx, UIComponent component, String value) {
		return toRepository(ctx, component, value);
	}
}
