package com.tordarel.server.web.gui;

/**
 * A section whose detail form contains a task editor: besides the form actions it gives the
 * {@link TaskEditController} the context of the edited task.
 */
public interface DetailActionHandler extends FormActions, TaskEditContext {

}
