// Stand-in for the ETL engine's file operations: result of a list operation: the files found for each listed URL and the errors met.
package org.jetel.component.fileoperation.result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jetel.component.fileoperation.Info;
import org.jetel.component.fileoperation.SingleCloverURI;

public class ListResult implements Iterable<Info> {

	private final List<SingleCloverURI> uris = new ArrayList<>();
	private final List<List<Info>> results = new ArrayList<>();
	private final List<Exception> errors = new ArrayList<>();

	public ListResult() {
	}

	/** Adds the outcome for one URL: its files, or the error met. */
	public void add(SingleCloverURI uri, List<Info> infos, Exception error) {
		uris.add(uri);
		results.add(infos == null ? Collections.<Info>emptyList() : infos);
		errors.add(error);
	}

	public boolean success() {
		for (Exception error : errors) {
			if (error != null) {
				return false;
			}
		}
		return true;
	}

	public Exception getFirstError() {
		for (Exception error : errors) {
			if (error != null) {
				return error;
			}
		}
		return null;
	}

	public int totalCount() {
		int count = 0;
		for (List<Info> infos : results) {
			count += infos.size();
		}
		return count;
	}

	public List<SingleCloverURI> getURIs() {
		return Collections.unmodifiableList(uris);
	}

	@Override
	public Iterator<Info> iterator() {
		List<Info> all = new ArrayList<>();
		for (List<Info> infos : results) {
			all.addAll(infos);
		}
		return all.iterator();
	}
}
