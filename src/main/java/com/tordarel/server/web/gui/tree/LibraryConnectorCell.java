/*
 * Models the editable permission settings of one library data connector. Two cells hold the user
 * groups allowed to see the connector in the data catalog and to use it in the wrangler. Each
 * UserGroupCell keeps a working list that starts as a sorted copy of the connector's groups. That
 * list is compared with the saved one to detect changes and is written back through the
 * connector's setter when the original state is updated. The cells also flag groups that lack
 * access and suggest further groups for a partial name.
 */
package com.tordarel.server.web.gui.tree;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.server.Msg;
import com.tordarel.server.facade.api.misc.Operation;
import com.tordarel.server.library.DataConnector;
import com.tordarel.server.persistent.UserGroup;
import com.tordarel.server.security.SecurityService;
import com.tordarel.server.web.gui.LibraryInstallSettings.ValueSuggester;
import com.tordarel.server.web.gui.LibraryInstallSettings.Validation.AbstractValidatedValue;
import com.tordarel.server.web.gui.LibraryInstallSettings.Validation.EditableComposite;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class LibraryConnectorCell extends EditableComposite {
	
	private static final String USE_IN_WRANGLER_LABEL = "library_data_connector_use_in_wrangler";
	private static final String VISIBLE_IN_CATALOG_LABEL = "library_data_connector_visible_in_data_catalog";
	private static final String INVALID_SETTINGS_KEY = "library_permissions_invalid_connector_settings";
	private static final String CAN_READ_LABEL = "priv_can_read_short";
	private static final String CAN_EXECUTE_LABEL = "priv_can_execute_short";
	
	private final String connectorName;
	private final UserGroupCell visibleInDataCatalogCell;
	private final UserGroupCell useInWranglerCell;
	
	/**
	 * The supplier reads the saved list, the consumer stores a new one, and the predicate decides
	 * whether a group can reach the connector.
	 */
	public static class UserGroupCell extends AbstractValidatedValue<List<UserGroup>> implements ValueSuggester<UserGroup> {

		private final String title;
		private final String hint;
		
		private final Supplier<List<UserGroup>> originalValueSupplier;
		private final Consumer<List<UserGroup>> valueSaver;
		
		private final Predicate<UserGroup> accessPredicate;
		
		private final SecurityService securityService;
		
		public UserGroupCell(String titleKey, String hintKey, 
				Supplier<List<UserGroup>> originalValueSupplier, Consumer<List<UserGroup>> valueSaver, 
				Predicate<UserGroup> accessPredicate, SecurityService securityService) {
			// Title and hint are resolved from message keys once here and later fill the warning
			// message.
			this.title = Msg.getMsg(titleKey);
			this.hint = Msg.getMsg(hintKey);
			this.originalValueSupplier = originalValueSupplier;
			this.valueSaver = valueSaver;
			this.accessPredicate = accessPredicate;
			this.securityService = securityService;
			// Must come after the supplier is assigned, because discardChanges reads from it to
			// fill the working value.
			discardChanges();
		}

		@Override
		public void discardChanges() {
			// Copies the supplied list so that sorting never reorders the list the supplier
			// returned.
			final List<UserGroup> discardedValue = new ArrayList<>(originalValueSupplier.get());
			discardedValue.sort(Comparator.comparing(UserGroup::getName, StringUtils.DEFAULT_COMPARATOR));
			setWorkingValue(discardedValue);
		}

		private boolean hasAccess(UserGroup userGroup) {
			// A group with unlimited sandbox access passes regardless of the predicate.
			return userGroup.getPermissionsIncluded().contains(Operation.sandbox_unlimited_access) || accessPredicate.test(userGroup);
		}
		
		public List<String> getInvalidGroupNames() {
			final List<String> result;
			// If the Everyone group exists and has access, no group is reported; an absent
			// Everyone group counts as no access.
			if (securityService.getEveryoneGroup().map(this::hasAccess).orElse(false)) {
				// 'Everyone' group grants global access => all other settings are surely valid
				result = Collections.emptyList();
			} else {
				result = getWorkingValue().stream() 
						.filter(userGroup -> !hasAccess(userGroup)) // only the connector access is important here.
						.map(UserGroup::getName)
						.sorted(StringUtils.DEFAULT_COMPARATOR)
						.collect(Collectors.toList());
			}
			
			return result;
		}

		@Override
		public List<UserGroup> getOriginalValue() {
			return originalValueSupplier.get();
		}

		@Override
		public List<Message> getMessages() {
			final List<Message> messages = new ArrayList<>();
			final List<String> invalidNames = getInvalidGroupNames();
			if (!invalidNames.isEmpty()) {
				// Parameters are the cell title, the invalid names joined by a comma and space in
				// comparator order, and the hint.
				messages.add(Message.createKeyMsg(Response.MessageType.warn, INVALID_SETTINGS_KEY)
						.addParams(new Serializable[] {title, String.join(", ", invalidNames), hint})); 
			}
			
			return messages;
		}

		@Override
		public boolean isChanged() {
			// Compared as sets, so order and duplicates are ignored, and a list only re-sorted by
			// discardChanges still counts as unchanged. Set.copyOf rejects null elements, so
			// neither list may contain null.
			return !Objects.equals(Set.copyOf(getWorkingValue()), Set.copyOf(originalValueSupplier.get()));
		}

		@Override
		public List<UserGroup> suggestValues(String partialValue) {
			// partialValue must not be null. Matching is a case-insensitive substring test, so
			// "adm" matches "Admins", and groups already in the working list are left out.
			final String partialLowerCase = partialValue.toLowerCase();
			return securityService.getUserGroupsList().stream()
					.filter(userGroup -> !getWorkingValue().contains(userGroup)) // exclude already selected groups
					.filter(userGroup -> userGroup.getName().toLowerCase().contains(partialLowerCase)) // ignore case when matching with the partial user input
					.sorted(Comparator.comparing(UserGroup::getName, StringUtils.DEFAULT_COMPARATOR))
					.collect(Collectors.toList());
		}

		@Override
		public void updateOriginalState() {
			// Saves an unmodifiable copy, so later edits to the working list do not reach the
			// connector until this is called again.
			valueSaver.accept(List.copyOf(getWorkingValue()));
		}
		
	}
	
	public LibraryConnectorCell(DataConnector connector, 
			Predicate<UserGroup> visibleInDataCachePredicate, Predicate<UserGroup> useInWranglerPredicate,
			SecurityService securityService) {
		// The connector's read groups back the catalog cell and its execute groups back the
		// wrangler cell, each with its own access predicate.
		connectorName = connector.getName();
		visibleInDataCatalogCell = new UserGroupCell(VISIBLE_IN_CATALOG_LABEL, CAN_READ_LABEL, 
				connector::getReadGroups, connector::setReadGroups, visibleInDataCachePredicate, securityService);
		useInWranglerCell = new UserGroupCell(USE_IN_WRANGLER_LABEL, CAN_EXECUTE_LABEL, 
				connector::getExecuteGroups, connector::setExecuteGroups, useInWranglerPredicate, securityService);
		// Registers both cells with the parent composite so it treats them as its editable
		// children.
		addEditableChildren(visibleInDataCatalogCell, useInWranglerCell);
	}

	public String getName() {
		return connectorName;
	}
	
	public UserGroupCell getVisibleInDataCatalogCell() {
		return visibleInDataCatalogCell;
	}
	
	public UserGroupCell getUseInWranglerCell() {
		return useInWranglerCell;
	}
	
}
