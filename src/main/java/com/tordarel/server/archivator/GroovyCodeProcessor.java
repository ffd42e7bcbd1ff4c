/*
 * Runs a Groovy script for a task, either inline source or a file read from a sandbox, with the
 * shared task context bound as script variables. Non-empty inline source takes precedence over a
 * file path. Reading a file first requires execute permission on the sandbox for the event's user.
 * The script's return value goes into the task log with status FINISHED_OK, and exceptions from
 * the script or file access propagate to the caller.
 */
package com.tordarel.server.archivator;

import com.tordarel.server.facade.api.misc.IServerEvent;
import com.tordarel.server.persistent.SandboxPermission;
import com.tordarel.server.persistent.TaskExecuteGroovyCode;
import com.tordarel.server.persistent.TaskLog;
import com.tordarel.server.persistent.TaskLog.Status;
import com.tordarel.server.sandbox.SandboxManager2;
import com.tordarel.server.utils.GroovyHelper;

import groovy.lang.Binding;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.io.IOUtils;
import org.jetel.util.string.StringUtils;

public class GroovyCodeProcessor extends TaskProcessor<TaskExecuteGroovyCode> {

	private SandboxManager2 sandboxManager;

	private GroovyHelper groovyHelper;

	@Override
	public void doProcess(IServerEvent event, TaskExecuteGroovyCode task, TaskLog taskLog) throws Exception {
		Binding binding = groovyHelper.prepareBinding(event.getUser());
		
		// Each context entry, including each event property that buildContext copied to the top
		// level, becomes a script variable, so a script reads event, task, now or a property name
		// directly.
		Map<String, Object> context = buildContext(event, task);
		for (Map.Entry<String, Object> entry : context.entrySet()) {
			binding.setVariable(entry.getKey(), entry.getValue());
		}
		
		Object value = null;
		if (!StringUtils.isEmpty(task.getSourceCode())) {
			value = groovyHelper.execute(task.getSourceCode(), binding);
		} else if (task.getFilePath() != null) {
			security.checkSandboxPermission(SandboxPermission.PermissionType.execute, event.getUser(), task.getSandbox());
			InputStream is = null;
			try {
				is = sandboxManager.getFileContent(event.getUser(), task.getSandbox().getCode(), task.getFilePath()).getInputStream();
				InputStreamReader reader = null;
				// Without an encoding the reader uses the platform default charset.
				if (StringUtils.isEmpty(task.getFileEncoding())) {
					reader = new InputStreamReader(is);
				} else {
					reader = new InputStreamReader(is, task.getFileEncoding());
				}
				value = groovyHelper.execute(reader, binding);
			} finally {
				IOUtils.closeQuietly(is);
			}
		} else {
			throw new RuntimeException("Groovy task does not have neither source code, nor script file.");
		}
		
		taskLog.setResult(task.getTaskType() + ": executed; returned value=" + value);
		// Concatenation turns a null return into the text "null" rather than failing.
		taskLog.setResultDescription("" + value);
		taskLog.setStatus(Status.FINISHED_OK);
	}
	
	@Resource
	public void setGroovyHelper(GroovyHelper groovyHelper) {
		this.groovyHelper = groovyHelper;
	}

	@Resource
	public void setSandboxManager(SandboxManager2 sandboxManager) {
		this.sandboxManager = sandboxManager;
	}

}
