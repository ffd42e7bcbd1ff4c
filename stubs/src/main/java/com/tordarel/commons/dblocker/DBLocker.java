/*
 * Stand-in for the shared commons library's DBLocker: a cluster-wide lock kept as a row of the
 * system database table db_lock (lock_type, locked_by, locked_since). Locking sets locked_by to
 * this node's id when the row is free (or already held by this node, e.g. after a crash);
 * otherwise the locker waits, polling the row. Unlocking frees the row and closes the
 * connection, which the locker owns. The table and the row are created when missing, since the
 * lock has to work before any schema patch ran.
 */
package com.tordarel.commons.dblocker;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

public abstract class DBLocker {

	private static final Logger log = Logger.getLogger(DBLocker.class);

	public static final String TABLE = "db_lock";
	private static final long POLL_INTERVAL_MS = 2000L;

	private final String nodeId;
	private final Connection connection;
	private boolean locked;

	public DBLocker(String nodeId, Connection connection) {
		this.nodeId = nodeId;
		this.connection = connection;
	}

	protected abstract DBLockType getType();

	protected abstract String lockLogMessage();

	protected abstract String unlockLogMessage();

	protected abstract String waitingLogMessage(DBLock lock);

	protected abstract String unableLockLogMessage();

	protected abstract String unableUnlockLogMessage();

	/** Called each time the locker finds the lock held by another node and starts waiting. */
	protected void notifyWaitingForLock(String waitingMessage) {
		log.info(waitingMessage);
	}

	public String getNodeId() {
		return nodeId;
	}

	public boolean isLocked() {
		return locked;
	}

	/**
	 * Blocks until this node holds the lock.
	 */
	public void lock() throws DBLockException {
		try {
			connection.setAutoCommit(true);
			ensureLockRow();
			String lastHolder = null;
			while (true) {
				try (PreparedStatement ps = connection.prepareStatement("UPDATE " + TABLE
						+ " SET locked_by = ?, locked_since = ? WHERE lock_type = ? AND (locked_by IS NULL OR locked_by = ?)")) {
					ps.setString(1, nodeId);
					ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
					ps.setString(3, getType().name());
					ps.setString(4, nodeId);
					if (ps.executeUpdate() > 0) {
						locked = true;
						log.info(lockLogMessage());
						return;
					}
				}
				DBLock current = readLock();
				if (current.isLocked() && !current.getLockedBy().equals(lastHolder)) {
					lastHolder = current.getLockedBy();
					String msg = waitingLogMessage(current);
					log.info(msg);
					notifyWaitingForLock(msg);
				}
				Thread.sleep(POLL_INTERVAL_MS);
			}
		} catch (SQLException e) {
			log.error(unableLockLogMessage(), e);
			throw new DBLockException(unableLockLogMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new DBLockException(unableLockLogMessage() + " Interrupted while waiting.", e);
		}
	}

	/**
	 * Frees the lock held by this node and closes the connection.
	 */
	public void unlock() throws DBLockException {
		try {
			int count;
			try (PreparedStatement ps = connection.prepareStatement("UPDATE " + TABLE
					+ " SET locked_by = NULL, locked_since = NULL WHERE lock_type = ? AND locked_by = ?")) {
				ps.setString(1, getType().name());
				ps.setString(2, nodeId);
				count = ps.executeUpdate();
			}
			if (count == 0) {
				throw new DBLockException(unableUnlockLogMessage() + " The lock is not held by node '" + nodeId + "'.");
			}
			locked = false;
			log.info(unlockLogMessage());
		} catch (SQLException e) {
			log.error(unableUnlockLogMessage(), e);
			throw new DBLockException(unableUnlockLogMessage(), e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Closes the connection without touching the lock row.
	 */
	public void closeConnection() throws DBLockException {
		try {
			if (!connection.isClosed()) {
				connection.close();
			}
		} catch (SQLException e) {
			throw new DBLockException("Unable to close the lock connection.", e);
		}
	}

	/** @return the current state of this locker's row */
	public DBLock readLock() throws SQLException {
		try (PreparedStatement ps = connection.prepareStatement("SELECT locked_by, locked_since FROM " + TABLE + " WHERE lock_type = ?")) {
			ps.setString(1, getType().name());
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					return new DBLock(getType(), rs.getString(1), rs.getTimestamp(2));
				}
				return new DBLock(getType(), null, null);
			}
		}
	}

	private void ensureLockRow() throws SQLException {
		if (!tableExists()) {
			try (Statement st = connection.createStatement()) {
				st.executeUpdate("CREATE TABLE " + TABLE
						+ " (lock_type VARCHAR(64) NOT NULL PRIMARY KEY, locked_by VARCHAR(255), locked_since TIMESTAMP)");
			} catch (SQLException e) {
				if (!tableExists()) { // another node may have created it meanwhile
					throw e;
				}
			}
		}
		try (PreparedStatement ps = connection.prepareStatement("SELECT COUNT(*) FROM " + TABLE + " WHERE lock_type = ?")) {
			ps.setString(1, getType().name());
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next() && rs.getInt(1) > 0) {
					return;
				}
			}
		}
		try (PreparedStatement ps = connection.prepareStatement("INSERT INTO " + TABLE + " (lock_type) VALUES (?)")) {
			ps.setString(1, getType().name());
			ps.executeUpdate();
		} catch (SQLException e) {
			// a concurrent insert of the same row is fine
			if (readLockRowCount() == 0) {
				throw e;
			}
		}
	}

	private int readLockRowCount() throws SQLException {
		try (PreparedStatement ps = connection.prepareStatement("SELECT COUNT(*) FROM " + TABLE + " WHERE lock_type = ?")) {
			ps.setString(1, getType().name());
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getInt(1) : 0;
			}
		}
	}

	private boolean tableExists() {
		try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + TABLE)) {
			return true;
		} catch (SQLException e) {
			return false;
		}
	}
}
