/*
 * Holds one page of record search results: the total matching count, the layout, the records and
 * the last modification per record and column. The constructor resolves each modification's
 * username to a full name, so the object is complete once built. Records are matched to their
 * modifications through the ID system column.
 */
package com.tordarel.server.datamanager;

import com.tordarel.server.persistent.User;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetel.datamanager.DataSetRecord;
import org.jetel.util.string.UnicodeBlanks;

public class DataSetSearchResult {
	
	/**
	 * The username stays internal; callers see only the resolved full name and timestamp.
	 */
	public static class Modification {
		private String username;
		private String fullName;
		private Instant timestamp;
		
		public String getFullName() {
			return fullName;
		}

		public Instant getTimestamp() {
			return timestamp;
		}
	}
	
	public static class ColumnModifications {
		private Map<String, Modification> modificationsByColumn = new HashMap<>();
		
		public Modification getModification(String columnName) {
			return modificationsByColumn.get(columnName);
		}

		/**
		 * At most one Modification is kept per column: a later call overwrites the timestamp and
		 * username of the earlier one.
		 */
		public void setModification(String columnName, Instant timestamp, String username) {
			Modification modification = modificationsByColumn.get(columnName);
			if (modification == null) {
				modification = new Modification();
				modificationsByColumn.put(columnName, modification);
			}
			modification.timestamp = timestamp;
			modification.username = username;
		}
	}
	
	public static class RecordModifications {
		private Map<Long, ColumnModifications> modificationsByRecord = new HashMap<>();
		
		public ColumnModifications getColumnModifications(Long recordId) {
			return modificationsByRecord.get(recordId);
		}

		/**
		 * The per-record column map is created on the first modification of that row.
		 */
		public void addModification(long rowId, String columnName, Instant timestamp, String username) {
			ColumnModifications recordModifications = modificationsByRecord.get(rowId);
			if (recordModifications == null) {
				recordModifications = new ColumnModifications();
				modificationsByRecord.put(rowId, recordModifications);
			}
			recordModifications.setModification(columnName, timestamp, username);
		}
	}

	private long totalCount;
	
	private List<DataSetRecord> records;
	private RecordModifications recordModifications;
	
	private DataSetLayout layout;

	public DataSetSearchResult(long totalCount, DataSetLayout layout, List<DataSetRecord> records, RecordModifications recordModifications, List<User> users) {
		this.totalCount = totalCount;
		this.layout = layout;
		this.records = records;
		this.recordModifications = recordModifications;
		fillFullNames(users);
	}
	
	/**
	 * Users with blank full names are left out of the map, so their modifications, like those of
	 * unknown usernames, show the username instead. Must run after recordModifications is
	 * assigned.
	 */
	private void fillFullNames(List<User> users) {
		Map<String, String> fullNamesByUsername = new HashMap<>();
		for (User user : users) {
			String fullName = user.getFullName();
			if (!UnicodeBlanks.isBlank(fullName)) {
				fullNamesByUsername.put(user.getUsername(), fullName);
			}
		}
		for (ColumnModifications columnModifications : recordModifications.modificationsByRecord.values()) {
			for (Modification modification : columnModifications.modificationsByColumn.values()) {
				String fullName = fullNamesByUsername.get(modification.username);
				if (fullName == null) {
					fullName = modification.username;
				}
				modification.fullName = fullName;
			}
		}
	}


	public long getTotalCount() {
		return totalCount;
	}
	
	public List<DataSetRecord> getRecords() {
		return records;
	}

	public DataSetLayout getLayout() {
		return layout;
	}
	
	/**
	 * Returns null when the record has no modifications.
	 */
	public ColumnModifications getModification(DataSetRecord record) {
		return recordModifications.getColumnModifications(SystemColumnValues.getId(record));
	}
}
