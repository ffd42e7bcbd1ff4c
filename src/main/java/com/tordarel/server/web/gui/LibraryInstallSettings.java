package com.tordarel.server.web.gui;

import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Building blocks of the forms that configure a library when it is installed or edited
 * (parameters, dependencies, OAuth2 connections, data connector permissions): values edited in
 * the form next to their stored originals, composites of them, and suggestions for typed values.
 * A form changes nothing until {@link Editable#updateOriginalState()} stores its values.
 */
public final class LibraryInstallSettings {

	/**
	 * Only a holder of nested types; never instantiated.
	 */
	private LibraryInstallSettings() {
	}

	/**
	 * Something edited in a form.
	 */
	public interface Editable extends Serializable {

		/**
		 * Returns the form to the stored state.
		 */
		void discardChanges();

		/**
		 * @return whether the form differs from the stored state
		 */
		boolean isChanged();

		/**
		 * Stores the values of the form.
		 */
		void updateOriginalState();

		/**
		 * @return validation messages of the values in the form
		 */
		List<Message> getMessages();

		/**
		 * @return whether no value of the form has an error
		 */
		default boolean isValid() {
			// Only messages of type error make the form invalid; warnings and info do not, and a
			// form with no messages is valid.
			for (Message message : getMessages()) {
				if (message.getType() == Response.MessageType.error) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Suggests values for a field while the user types.
	 *
	 * @param <T> type of the values
	 */
	public interface ValueSuggester<T> {

		/**
		 * @return values matching what the user typed
		 */
		List<T> suggestValues(String inputValue);
	}

	/**
	 * Validated values and composites of them.
	 */
	public static final class Validation {

		private Validation() {
		}

		/**
		 * One value of a form: the working value the form edits and the stored original the
		 * subclass reads and writes.
		 *
		 * @param <V> type of the value
		 */
		public abstract static class AbstractValidatedValue<V> implements Editable {

			private static final long serialVersionUID = 1L;

			/**
			 * Stays null until set. It is independent of the stored value that getOriginalValue
			 * returns.
			 */
			private V workingValue;

			public V getWorkingValue() {
				return workingValue;
			}

			public void setWorkingValue(V workingValue) {
				this.workingValue = workingValue;
			}

			/**
			 * @return the stored value
			 */
			public abstract V getOriginalValue();
		}

		/**
		 * A group of editables that are discarded, stored and validated together.
		 */
		public abstract static class EditableComposite implements Editable {

			private static final long serialVersionUID = 1L;

			/**
			 * Children keep the order they were added in. Every operation visits them in that
			 * order, so messages come out grouped by child.
			 */
			private final List<Editable> editableChildren = new ArrayList<>();

			protected void addEditableChildren(Editable... children) {
				addEditableChildren(Arrays.asList(children));
			}

			protected void addEditableChildren(Collection<? extends Editable> children) {
				for (Editable child : children) {
					// Null children are skipped, so optional parts can be passed without a check.
					// Duplicates are kept, and a child added twice is visited twice.
					if (child != null) {
						editableChildren.add(child);
					}
				}
			}

			public List<Editable> getEditableChildren() {
				return Collections.unmodifiableList(editableChildren);
			}

			@Override
			public void discardChanges() {
				editableChildren.forEach(Editable::discardChanges);
			}

			@Override
			public boolean isChanged() {
				// An empty composite is never changed.
				return editableChildren.stream().anyMatch(Editable::isChanged);
			}

			@Override
			public void updateOriginalState() {
				editableChildren.forEach(Editable::updateOriginalState);
			}

			@Override
			public List<Message> getMessages() {
				// A new list is built on each call, so callers can modify it without touching the
				// children.
				List<Message> messages = new ArrayList<>();
				for (Editable child : editableChildren) {
					messages.addAll(child.getMessages());
				}
				return messages;
			}
		}
	}

}
