/*
 * Edits the archivator task: new tasks start as delete, the form offers each archive type by its
 * message label, and saving adds an error when archiving has no output path.
 */
package com.tordarel.server.web.gui.task.editor;

import com.tordarel.server.persistent.Task;
import com.tordarel.server.persistent.TaskArchivator;
import com.tordarel.server.web.gui.task.TaskEditor;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.ArrayList;
import java.util.List;

import javax.faces.model.SelectItem;

/**
 * Editor of the archivator task: archives or deletes run records, task logs and temp files older
 * than the given age.
 */
public class ArchivatorTaskEditor extends TaskEditor<TaskArchivator> {

	private static final long serialVersionUID = 1L;

	/**
	 * The message key of a type is this prefix plus the enum constant's name, e.g. archive gives
	 * "archivator_type_archive".
	 */
	private static final String ARCHIVE_TYPE_KEY_PREFIX = "archivator_type_";
	private static final String MSG_OUTPUT_PATH_MISSING = "Output path is required when the records are archived.";

	@Override
	protected Task createTask() {
		TaskArchivator task = new TaskArchivator();
		// With delete as the default, a new task needs no output path to pass the save check.
		task.setArchiveType(TaskArchivator.ArchiveType.delete);
		return task;
	}

	/**
	 * @return the archive types to choose from
	 */
	public List<SelectItem> getArchiveTypes() {
		List<SelectItem> items = new ArrayList<>();
		for (TaskArchivator.ArchiveType type : TaskArchivator.ArchiveType.values()) {
			// The item's value is the enum constant itself; only its label is looked up.
			items.add(new SelectItem(type, formatMessage(ARCHIVE_TYPE_KEY_PREFIX + type.name())));
		}
		return items;
	}

	public boolean isArchive() {
		// False with no task, which lets the save check read currentTask only after this returns
		// true.
		return currentTask != null && currentTask.getArchiveType() == TaskArchivator.ArchiveType.archive;
	}

	@Override
	public Response<Void> prepareTaskDataForPersistence() {
		Response<Void> response = super.prepareTaskDataForPersistence();
		// Runs after the base checks, so its error joins their messages; a path of only spaces
		// counts as missing.
		if (isArchive() && (currentTask.getOutputPath() == null || currentTask.getOutputPath().trim().isEmpty())) {
			response.addMessage(Message.createTextMsg(Response.MessageType.error, MSG_OUTPUT_PATH_MISSING));
		}
		return response;
	}

}
