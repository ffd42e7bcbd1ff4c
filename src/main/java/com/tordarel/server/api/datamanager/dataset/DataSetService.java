/*
 * Serves the data-set REST operations by converting between the generated API models and the
 * persistent data-set entities, with every read and write going through the server facade under
 * the caller's session token. Reads load a wrapper with getDataSetWrapper, or the whole list, and
 * map it with toDataSet or toOverview, which also attach stats and the caller's permission level.
 * Writes first build a persistent entity with fromApiDataSet, which rejects missing mandatory
 * fields and resolves usernames to server users, and only then call the facade. The license-seat
 * check runs only on the list and get operations.
 */
package com.tordarel.server.api.datamanager.dataset;

import com.tordarel.server.api.common.rest.exception.MessageException;
import com.tordarel.server.api.common.rest.exception.ResourceException;
import com.tordarel.server.api.datamanager.datasets.DataSetOverviewResource;
import com.tordarel.server.api.datamanager.datasets.DataSetResource;
import com.tordarel.server.api.datamanager.generated.v1.model.CallerPermission;
import com.tordarel.server.api.datamanager.generated.v1.model.DataSet;
import com.tordarel.server.api.datamanager.generated.v1.model.DataSetLayout;
import com.tordarel.server.api.datamanager.generated.v1.model.DataSetLayoutColumn;
import com.tordarel.server.api.datamanager.generated.v1.model.DataSetOverview;
import com.tordarel.server.api.datamanager.generated.v1.model.DataSetOverviewCollection;
import com.tordarel.server.api.datamanager.generated.v1.model.DataSetPermissions;
import com.tordarel.server.api.datamanager.generated.v1.model.DataSetStats;
import com.tordarel.server.datamanager.DataSetLayout.ColumnMetadata;
import com.tordarel.server.datamanager.DataSetLayout.ColumnMetadataType;
import com.tordarel.server.datamanager.DataSetLayout.ColumnVisibility;
import com.tordarel.server.datamanager.DataSetWrapper;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.misc.Operation;
import com.tordarel.server.persistent.DataSetPermission;
import com.tordarel.server.persistent.DataSetPermission.DataSetPermissionType;
import com.tordarel.server.persistent.User;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.jetel.util.string.StringUtils;

public class DataSetService extends AbstractRecordResource {

	/**
	 * Checks license seats before any data is fetched, then maps the facade's data sets into an
	 * overview collection sorted by name.
	 */
	public DataSetOverviewCollection listDataSets() {
		checkLicenseSeats();

		List<DataSetWrapper> dataSets = getServerFacade().getUserDataSets(getSessionToken());

		return toOverviewCollection(dataSets);
	}
	
	/**
	 * No license check here, and id, owner and code are not set by this code. A request missing a
	 * mandatory field or naming an unknown user fails in fromApiDataSet before the facade is
	 * called.
	 */
	public DataSet createDataSet(DataSet entity) {
		com.tordarel.server.persistent.DataSet dataSet = fromApiDataSet(entity);
		DataSetWrapper wrapper = getServerFacade().createDataSet(getSessionToken(), dataSet);
		return toDataSet(wrapper);
	}
	
	public DataSet getDataSet(String code) {
		checkLicenseSeats();

		DataSetWrapper wrapper = getDataSetWrapper(code);
		return toDataSet(wrapper);
	}
	
	/**
	 * Security failures and lookup failures from getDataSetWrapper are rethrown as a
	 * ResourceException with a fixed message and the original as its cause. Other server
	 * exceptions go through mapException.
	 */
	public void deleteDataSet(String code) {
		try {
			DataSetWrapper wrapper = getDataSetWrapper(code);
			getServerFacade().deleteDataSet(getSessionToken(), wrapper.getDataSet());
		} catch (CloverSecurityException | ResourceException e) {
			throw new ResourceException("Could not delete data set", e);
		} catch (CloverServerException e) {
			throw mapException(e);
		}
	}
	
	/**
	 * Replaces the whole data set with the request. Only id, owner and code are copied from the
	 * stored record, so a client cannot change them. Every other field, including layout and
	 * permissions, comes from the request, so a request with no description clears the stored one.
	 */
	public DataSet updateDataSet(String code, DataSet entity) {
		DataSetWrapper old = getDataSetWrapper(code);
		com.tordarel.server.persistent.DataSet ds = old.getDataSet();
		com.tordarel.server.persistent.DataSet dataSet = fromApiDataSet(entity);
		dataSet.setId(ds.getId());
		dataSet.setOwner(ds.getOwner());
		dataSet.setCode(ds.getCode());
		DataSetWrapper wrapper = getServerFacade().updateDataSet(getSessionToken(), dataSet);
		return toDataSet(wrapper);
	}

	/**
	 * Unlike updateDataSet, this changes the loaded entity in place, so all other fields keep
	 * their stored values.
	 */
	public DataSet setDataSetEnabled(String code, boolean enabled) {
		DataSetWrapper old = getDataSetWrapper(code);
		com.tordarel.server.persistent.DataSet dataSet = old.getDataSet();
		dataSet.setEnabled(enabled);
		DataSetWrapper wrapper = getServerFacade().updateDataSet(getSessionToken(), dataSet);
		return toDataSet(wrapper);
	}

	/**
	 * Changes only the name on the loaded entity. The new name is not checked for null here.
	 */
	public DataSet renameDataSet(String code, String name) {
		DataSetWrapper old = getDataSetWrapper(code);
		com.tordarel.server.persistent.DataSet dataSet = old.getDataSet();
		dataSet.setName(name);
		DataSetWrapper wrapper = getServerFacade().updateDataSet(getSessionToken(), dataSet);
		return toDataSet(wrapper);
	}

	private void checkLicenseSeats() {
		getServerFacade().checkDataManagerLicenseSeats();
	}

	/**
	 * Starts from the model that DataSetResource builds for the code, then copies the fields. It
	 * also attaches the stats and a caller permission, which costs one user lookup per call.
	 */
	private DataSet toDataSet(DataSetWrapper wrapper) {
		com.tordarel.server.persistent.DataSet dataSet = wrapper.getDataSet();
		DataSetResource resource = new DataSetResource(dataSet.getCode());
		DataSet apiDataSet = resource.buildDataSet();
		apiDataSet.setName(dataSet.getName());
		apiDataSet.setCode(dataSet.getCode());
		apiDataSet.setDescription(dataSet.getDescription());
		apiDataSet.setCallerPermission(getCallerPermission(dataSet));
		apiDataSet.setPermissions(toApiPermissions(dataSet.getDataSetPermissions()));
		apiDataSet.setDataRetentionDays(dataSet.getRetentionDays());
		apiDataSet.setEnabled(dataSet.isEnabled());
		apiDataSet.setLayout(toApiLayout(dataSet.getLayout()));
		apiDataSet.setStats(toApiStats(wrapper.getStats()));
		return apiDataSet;
	}

	/**
	 * A lighter view than toDataSet: it leaves out description, permissions, layout and retention
	 * days.
	 */
	private DataSetOverview toOverview(DataSetWrapper wrapper) {
		com.tordarel.server.persistent.DataSet dataSet = wrapper.getDataSet();
		DataSetOverviewResource resource = new DataSetOverviewResource(dataSet.getCode());
		DataSetOverview apiOverview = resource.buildOverview();
		apiOverview.setName(dataSet.getName());
		apiOverview.setCode(dataSet.getCode());
		apiOverview.setCallerPermission(getCallerPermission(dataSet));
		apiOverview.setEnabled(dataSet.isEnabled());
		apiOverview.setStats(toApiStats(wrapper.getStats()));
		return apiOverview;
	}

	/**
	 * Members are sorted with String.compareTo, which is case-sensitive, so "Zeta" sorts before
	 * "alpha".
	 */
	private DataSetOverviewCollection toOverviewCollection(List<DataSetWrapper> list) {
		DataSetOverviewResource datasetsResource = new DataSetOverviewResource();
	    DataSetOverviewCollection result = datasetsResource.buildOverviewCollection();
	    ArrayList<DataSetOverview> members = new ArrayList<>();
	    for(DataSetWrapper wrapper : list) {
			DataSetOverview member = toOverview(wrapper);
    		members.add(member);
	    }
	    
	    // sort by name
	    members.sort((ds1, ds2) -> (ds1.getName().compareTo(ds2.getName())));
	    
	    result.setMembers(members);
	    // Equals the member count because exactly one overview is built per wrapper.
	    result.setAtTotalItems(Long.valueOf(list.size()));
	    return result;
	}
	
	/**
	 * Resolves the caller's effective level in this order of precedence: server admin, then the
	 * data-set owner, then explicit ADMIN entries, then APPROVER entries. Any other caller gets
	 * EDITOR. The suppressed warning covers the deliberate fall-through in the switch below.
	 */
	@SuppressFBWarnings("SF_SWITCH_FALLTHROUGH")
	private CallerPermission getCallerPermission(com.tordarel.server.persistent.DataSet dataSet) {
		User user = getServerFacade().getUser(getSessionToken());
		
		// check if user is server admin
		if (user.hasPermission(Operation.data_sets_server_admin)) {
			// server admin has admin permission
			return CallerPermission.ADMIN;
		}
		// Owner and caller are compared with User.equals, and the same comparison is used for
		// permission entries.
		if (dataSet.getOwner().equals(user)) {
			// dataset owner has admin permission
			return CallerPermission.ADMIN;
		}
		
		// The flags collect results across every entry for this user. If both an APPROVER and an
		// ADMIN entry exist, ADMIN wins.
		boolean isAdmin = false;
		boolean isApprover = false;

		for (DataSetPermission permission : dataSet.getDataSetPermissions()) {
			if (user.equals(permission.getUser())) {
				switch (permission.getPermissionType()) {
				// Falls through on purpose: ADMIN also sets isApprover, and APPROVER then stops at
				// EDITOR's break. An EDITOR entry changes neither flag.
				case ADMIN:
					isAdmin = true;
				case APPROVER:
					isApprover = true;
				case EDITOR:
					break;
				default:
					throw new IllegalArgumentException("unknown permission type found: " + permission.getPermissionType().name());
				}
			}
		}
		
		if (isAdmin) {
			return CallerPermission.ADMIN;
		}
		if (isApprover) {
			return CallerPermission.APPROVER;
		}
		return CallerPermission.EDITOR;
	}
	
	/**
	 * Groups usernames into three lists by permission type, keeping the input order within each
	 * list. Types with no case here add nothing.
	 */
	private DataSetPermissions toApiPermissions(List<DataSetPermission> permissionList) {
		DataSetPermissions permissions = new DataSetPermissions();
		
		for (DataSetPermission permission : permissionList) {
			switch (permission.getPermissionType()) {
			case ADMIN:
				permissions.addAdminsItem(permission.getUser().getUsername());
				break;
			case APPROVER:
				permissions.addApproversItem(permission.getUser().getUsername());
				break;
			case EDITOR:
				permissions.addEditorsItem(permission.getUser().getUsername());
				break;
			}
		}
		
		return permissions;
	}
	
	/**
	 * Keeps the stored column order. The list is attached to the layout before it is filled, so
	 * later adds appear in the returned layout.
	 */
	private DataSetLayout toApiLayout(com.tordarel.server.datamanager.DataSetLayout layout) {
		DataSetLayout apiLayout = new DataSetLayout();
		List<DataSetLayoutColumn> apiColumns = new ArrayList<>(layout.getColumns().size());
		apiLayout.setColumns(apiColumns);
		for (ColumnMetadata column : layout.getColumns()) {
			DataSetLayoutColumn apiColumn = new DataSetLayoutColumn();
			apiColumn.setName(column.getName());
			apiColumn.setLabel(column.getLabel());
			apiColumn.setDescription(column.getDescription());
			apiColumn.setType(ColumnMetadataType.toApiType(column.getType()));
			apiColumn.setEditable(column.isEditable());
			apiColumn.setSystem(column.isSystem());
			apiColumn.setVisibility(ColumnVisibility.toApiType((column.getVisibility())));
			apiColumn.setRestrictedToList(column.getListName());
			apiColumns.add(apiColumn);
		}
		return apiLayout;
	}

	/**
	 * Copies the row counters one to one. The last-load timestamp is converted with
	 * toOffsetDateTime.
	 */
	private DataSetStats toApiStats(com.tordarel.server.datamanager.DataSetStats stats) {
		DataSetStats apiStats = new DataSetStats();
		apiStats.setNewRows(stats.getNewRecords());
		apiStats.setEditedRows(stats.getEditedRecords());
		apiStats.setApprovedRows(stats.getApprovedRecords());
		apiStats.setCommittedRows(stats.getCommittedRecords());
		apiStats.setLastLoadTimestamp(toOffsetDateTime(stats.getLastLoadTimestamp()));
		apiStats.setLastLoadRows(stats.getLastLoadRecords());
		return apiStats;
	}
	
	/**
	 * Checks each column in list order and throws on the first missing required field. Label is
	 * checked first because the later messages quote it. Name, description and restrictedToList
	 * may be null.
	 */
	private com.tordarel.server.datamanager.DataSetLayout fromApiLayout(DataSetLayout apiLayout) {
		com.tordarel.server.datamanager.DataSetLayout layout = new com.tordarel.server.datamanager.DataSetLayout();
		List<ColumnMetadata> columnList = new ArrayList<>(apiLayout.getColumns().size());
		layout.setColumns(columnList);
		for (DataSetLayoutColumn column : apiLayout.getColumns()) {
			if (column.getLabel() == null) {
				throw new MessageException("Missing field 'label' in one of the columns");
			}
			if (column.getType() == null) {
				throw new MessageException("Missing field 'type' in column " + StringUtils.apostrophe(column.getLabel()));
			}
			if (column.getEditable() == null) {
				throw new MessageException("Missing field 'editable' in column " + StringUtils.apostrophe(column.getLabel()));
			}
			if (column.getSystem() == null) {
				throw new MessageException("Missing field 'system' in column " + StringUtils.apostrophe(column.getLabel()));
			}
			if (column.getVisibility() == null) {
				throw new MessageException("Missing field 'visibility' in column " + StringUtils.apostrophe(column.getLabel()));
			}
			ColumnMetadata columnMetadata = new ColumnMetadata();
			columnMetadata.setName(column.getName());
			columnMetadata.setLabel(column.getLabel());
			columnMetadata.setType(ColumnMetadataType.fromApiType(column.getType()));
			columnMetadata.setDescription(column.getDescription());
			columnMetadata.setEditable(column.getEditable());
			columnMetadata.setSystem(column.getSystem());
			columnMetadata.setVisibility(ColumnVisibility.fromApiType(column.getVisibility()));
			columnMetadata.setListName(column.getRestrictedToList());
			columnList.add(columnMetadata);
		}
		return layout;
	}
	
	/**
	 * Checks the mandatory fields in this order: enabled, name, dataRetentionDays, layout,
	 * permissions. Only the first one missing is reported. Id, owner and code are left unset for
	 * the caller to fill in.
	 */
	private com.tordarel.server.persistent.DataSet fromApiDataSet(DataSet apiDataSet) {
		com.tordarel.server.persistent.DataSet dataSet = new com.tordarel.server.persistent.DataSet();
		if (apiDataSet.getEnabled() == null) {
			throw new MessageException("Missing mandatory field 'enabled'");
		}
		if (apiDataSet.getName() == null) {
			throw new MessageException("Missing mandatory field 'name'");
		}
		if (apiDataSet.getDataRetentionDays() == null) {
			throw new MessageException("Missing mandatory field 'dataRetentionDays'");
		}
		if (apiDataSet.getLayout() == null) {
			throw new MessageException("Missing mandatory field 'layout'");
		}
		if (apiDataSet.getPermissions() == null) {
			throw new MessageException("Missing mandatory field 'permissions'");
		}
		dataSet.setDescription(apiDataSet.getDescription());
		dataSet.setEnabled(apiDataSet.getEnabled());
		dataSet.setLayout(fromApiLayout(apiDataSet.getLayout()));
		dataSet.setName(apiDataSet.getName());
		dataSet.setRetentionDays(apiDataSet.getDataRetentionDays());
		// Called after the other fields are set, because each permission keeps a reference back to
		// this new entity.
		List<DataSetPermission> permissions = fromApiPermissions(apiDataSet.getPermissions(), dataSet);
		dataSet.setDataSetPermissions(permissions);
		return dataSet;
	}
	
	private List<DataSetPermission> fromApiPermissions(DataSetPermissions apiPermissions, com.tordarel.server.persistent.DataSet dataSet) {
		// Builds a username-to-User index from the server's user list. Collectors.toMap throws
		// IllegalStateException if two users share a username.
		Map<String, User> userMap = getServerFacade().getUsersList(getSessionToken()).stream().collect(Collectors.toMap(User::getUsername, u -> u));
		List<DataSetPermission> permissions = new ArrayList<>();
		// Captures userMap, permissions and dataSet. An unknown username throws a MessageException
		// that aborts the whole conversion, so no partial permission list is returned.
		BiConsumer<DataSetPermissionType, String> addPermission = new BiConsumer<>() {
			@Override
			public void accept(DataSetPermissionType perm, String username) {
				User user = userMap.get(username);
				if (user == null) {
					throw new MessageException("User " + StringUtils.apostrophe(username) + " doesn't exist on server");
				}
				DataSetPermission permission = new DataSetPermission();
				permission.setPermissionType(perm);
				permission.setUser(user);
				permission.setDataSet(dataSet);
				permissions.add(permission);
			}
		};
		// Admins are added first, then approvers, then editors. A user listed in two groups gets
		// two entries, and getCallerPermission then picks the higher level.
		for (String username : apiPermissions.getAdmins()) {
			addPermission.accept(DataSetPermissionType.ADMIN, username);
		}
		for (String username : apiPermissions.getApprovers()) {
			addPermission.accept(DataSetPermissionType.APPROVER, username);
		}
		for (String username : apiPermissions.getEditors()) {
			addPermission.accept(DataSetPermissionType.EDITOR, username);
		}
		return permissions;
	}
	
}
