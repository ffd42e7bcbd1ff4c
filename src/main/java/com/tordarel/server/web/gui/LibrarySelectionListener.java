package com.tordarel.server.web.gui;

import com.tordarel.server.web.gui.tree.LibraryItem;

import java.util.List;

/**
 * Contract for choosing libraries to install. The overwrite flag is applied when the checked
 * libraries are installed.
 */
public interface LibrarySelectionListener {

	/**
	 * Returns the overwrite flag
	 *
	 * @return
	 */
	public boolean getOverwrite();

	/**
	 * Sets true/false to overwrite field of item
	 *
	 * @param val
	 */
	public void setOverwrite(boolean val);

	/**
	 * Returns selected libraries to be install
	 *
	 * @return
	 */
	public List<LibraryItem> getLibraryInstallationSettings();

	/**
	 * Installs selected libraries to repository
	 *
	 */
	public void actionInstallLibraries();

	/**
	 * Discard selected rows to install
	 */
	public void actionDiscardCheckedLibraries();

}
