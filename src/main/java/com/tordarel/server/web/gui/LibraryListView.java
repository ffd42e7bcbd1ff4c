package com.tordarel.server.web.gui;

import com.tordarel.server.library.Library;
import com.tordarel.server.worker.commons.facade.api.Message;

import java.util.List;

import org.primefaces.event.SelectEvent;
import org.primefaces.event.UnselectEvent;

/**
 * View contract for the installed library table. It covers row selection and context menu events
 * from PrimeFaces, the selected library, and the compatibility texts shown per library.
 */
public interface LibraryListView {

	/**
	 * Returns a list of all installed libraries
	 * 
	 * @return
	 */
	public List<Library> getLibraries();
	
	/**
	 * Returns selected library
	 * 
	 * @return
	 */
	public Library getSelectedLibrary();
	
	/**
	 * Returns <code>true</code> if edit form is opened for given library
	 * 
	 * @return
	 */
	public boolean isEditFormOpen();
	
	/**
	 * Handles row select event
	 * 
	 * @param event
	 */
	public void rowSelectListener(SelectEvent<Library> event);

	/**
	 * Handles row unselect event
	 * 
	 * @param event
	 */
	public void rowUnselectListener(UnselectEvent<Library> event);
	
	/**
	 * Handles right mouse click on active row
	 * 
	 * @param event
	 */
	public void onContextMenu(SelectEvent<Library> event);
	
	/**
	 * Sets selected library
	 * 
	 * @param lib
	 */
	public void setSelectedLibrary(Library lib);

	/**
	 * Returns description of potential incompatibility between Clover and given library.
	 * 
	 * @param lib
	 * @return description of potential incompatibility, <code>null</code> when library is compatible
	 */
	public String getIncompatibleMessage(Library lib);
	
	/**
	 * Returns list of {@link Message} shown in the overview
	 * 
	 * @return
	 */
	public List<Message> getOverviewMessages();
	
	/**
	 * Returns message describing library compatibility
	 * 
	 * @param lib
	 * @return
	 */
	public String getCompatibilityInfo(Library lib);

}
