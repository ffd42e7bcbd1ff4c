/*
 * Runs a task's command line as a temporary script in an external process and records the exit
 * code and output in the task log. The command line is first expanded as a template against the
 * shared task context. An optional working directory has its placeholders resolved and must exist.
 * The script is written as .bat on Windows or .sh elsewhere, into a local temp space or the server
 * temp directory. Exit code 0 gives FINISHED_OK; any other code or a timeout gives ERROR.
 */
package com.tordarel.server.archivator;

import com.tordarel.server.facade.api.misc.IServerEvent;
import com.tordarel.server.persistent.ServerTempSpace;
import com.tordarel.server.persistent.TaskExecuteShellCommand;
import com.tordarel.server.persistent.TaskLog;
import com.tordarel.server.persistent.TaskLog.Status;
import com.tordarel.server.tempmgr.TempSpaceDirectories;
import com.tordarel.server.utils.ExternalProcess;
import com.tordarel.server.utils.PropertyResolverHelper;
import com.tordarel.server.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.jetel.util.string.StringUtils;
import org.jetel.util.string.UnicodeBlanks;

public class ShellCommandProcessor extends TaskProcessor<TaskExecuteShellCommand> {

	private static Logger log = Logger.getLogger(ShellCommandProcessor.class);

	/**
	 * Queried on each run for the OS name that picks the script type; it is protected, so it can
	 * be replaced.
	 */
	protected OperatingSystemMXBean operatingSystemBean = ManagementFactory.getOperatingSystemMXBean();
	
	/**
	 * Declared again here, which hides the inherited field of the same name; the overriding setter
	 * assigns only this one, and this class reads only this one.
	 */
	private PropertyResolverHelper propertyResolverHelper;
	
	@Override
	public void doProcess(IServerEvent event, TaskExecuteShellCommand task, TaskLog taskLog) throws Exception {
		String content = task.getCommandLine();
		// The template can reference event, task, now, user, parameters and each event property,
		// as built by buildContext.
		content = Utils.evaluateTemplate(buildContext(event, task), "commandLine", content);
		
		File workingDirectory = null;
		String dir = task.getWorkingDirectory();
		if (!UnicodeBlanks.isBlank(dir)) {
			String resolved = propertyResolverHelper.resolvePlaceholders(dir);
			workingDirectory = new File(resolved);
			// The message includes the original setting only when placeholder resolution changed
			// it.
			if (!workingDirectory.exists()) {
				throw new IOException("Working directory " + workingDirectory.toString() 
						+ (resolved.equals(dir) ? "" : " resolved from " + dir)  + " does not exist");
			}
		}
		
		String commandWithPath = null;
		String os = operatingSystemBean.getName();
		// The OS name is matched case-insensitively; a null name falls back to .sh.
		if (os != null && os.toLowerCase().contains("windows")) {
			commandWithPath = writeTempScript(content, ".bat", Charset.forName("ISO-8859-1"));
		} else {
			commandWithPath = writeTempScript(content, ".sh", Charset.forName("ISO-8859-1"));
		}
		log.debug("Executing script " + commandWithPath + ":");
		String command = commandWithPath;
		// quoted form is used only for execution, the plain path is kept for deletion
		if (commandWithPath.contains(" ")) {
			command = StringUtils.quote(commandWithPath);
		}
		
		taskLog.setResult(task.getTaskType() + ": " + content);
		log.info("execute shell command:" + content + " workDir: " + workingDirectory
				+ " temp command: " + command);
		
		// The script path alone is the command; the script file carries the actual command line.
		String[] cmd = new String[] { command };
		StringBuilder outMessage = new StringBuilder();
		StringBuilder errMessage = new StringBuilder();
		
		try {
			// The output builders are filled during execution, so both the normal path and the
			// timeout path can write them to the log.
			int returnCode = ExternalProcess.execute(cmd, workingDirectory, outMessage, errMessage, task.getTimeout(), true, null);
		
			log.info("shell command result:" + returnCode);
			taskLog.setResult(taskLog.getResult() + " " + (returnCode == 0 ? "OK" : "ERR")
					+ " (code=" + returnCode + ")");
			taskLog.setResultDescription(errMessage.toString() + "\n\n" + outMessage.toString());
			taskLog.setStatus(returnCode == 0 ? Status.FINISHED_OK : Status.ERROR);
			try {
				Files.delete(new File(commandWithPath).toPath());
			} catch (Exception e) {
				// don't care if this fails
				log.warn("Failed to delete temp command script: " + commandWithPath);
			}
		} catch (ExternalProcess.ExternalProcessTimeoutException e) {
			taskLog.setResult(taskLog.getResult() + " ERR-timeout");
			taskLog.setResultDescription(errMessage.toString() + "\n\n" + outMessage.toString());
			taskLog.setStatus(Status.ERROR);
		}
	}
	
	private String writeTempScript(String content, String suffix, Charset charset)
			throws IOException {
		File dir = null;
		List<ServerTempSpace> tempSpaces = tempSpaceManager.activeLocalTempSpaces();
		// The first active local temp space is used; the server temp directory serves only when
		// none is active.
		if (tempSpaces.size() > 0) {
			dir = TempSpaceDirectories.resolveDirectory(tempSpaces.get(0));
		} else {
			String tempFolder = Utils.getTempDirectory();
			dir = new File(tempFolder);
		}
		// createTempFile gives each run a unique name starting with "command" and ending in the
		// suffix, so concurrent tasks don't overwrite each other's scripts.
		File tmp = File.createTempFile("command", suffix, dir);
		try (Writer fos = new OutputStreamWriter(
				new FileOutputStream(tmp), charset)) {
			fos.write(content);
		}
		
		// Failure to mark the file executable is only logged; execution is still attempted.
		if (!tmp.setExecutable(true)) {
			log.warn("Can't set executable to " + tmp.getAbsolutePath());
		}
		
		// The canonical path is absolute, so the same string works for execution regardless of the
		// working directory and for deletion afterwards.
		return tmp.getCanonicalPath();
	}
	
	@Resource
	@Override
	public void setPropertyResolverHelper(PropertyResolverHelper propertyResolverHelper) {
		this.propertyResolverHelper = propertyResolverHelper;
	}
	
}
