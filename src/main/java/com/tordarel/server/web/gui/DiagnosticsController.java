/*
 * Backs a diagnostics page that produces downloadable heap dumps, thread dumps and support
 * packages for the core server and its worker. Each action first deletes the previous download of
 * its kind. It then writes a new file into the servlet temp directory (the core thread dump goes
 * to an in-memory buffer instead), adds that file to tempFiles and wraps it as streamed content
 * exposed by a getter. The start actions check the estimated dump size against free temp space and
 * store a warning or confirmation message for the page. When the controller is unbound from the
 * session, every file still listed in tempFiles is deleted.
 */
package com.tordarel.server.web.gui;

import com.tordarel.commons.io.GenericPrintWriter;
import com.tordarel.commons.utils.JVMDumpSupport;
import com.tordarel.server.CloverVersionInfo;
import com.tordarel.server.ContainerInfoProvider;
import com.tordarel.server.facade.api.resp.LocalInternalStatus;
import com.tordarel.server.facade.api.resp.SupportPackageOptions;
import com.tordarel.server.resource.BrandingSupport;
import com.tordarel.server.utils.Utils;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Resource;
import javax.faces.event.ActionEvent;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpSessionBindingEvent;

import org.apache.commons.io.FileUtils;
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;
import org.primefaces.util.SerializableSupplier;
import org.springframework.web.context.ServletContextAware;

public class DiagnosticsController extends BaseController implements ServletContextAware {

	public static final String diagCtrlName = "diagCtrl";

	/**
	 * The constants below are message keys handed to Message.createKeyMsg or formatMessage; they
	 * are resolved to text there, not shown as is.
	 */
	private final static String msgThreadDumpFailed = "MSG_THREAD_DUMP_FAILED"; 
	
	private final static String msgHeapDumpFailed = "MSG_HEAP_DUMP_FAILED";
	
	private final static String msgInformationFromWorkerFailed = "MSG_INFORMATION_FROM_WORKER_FAILED";
	
	private final static String warningCoreServerHeapDumpSize = "WARNING_CORE_SERVER_HEAP_DUMP_SIZE";
	
	private final static String warningWorkerHeapDumpSize	= "WARNING_WORKER_HEAP_DUMP_SIZE";
	
	private final static String confirmDumpHeap		= "CONFIRM_DUMP_HEAP";
		
	/* container information service*/
	private ContainerInfoProvider containerInfo;
	private CloverVersionInfo cloverVersionInfo;
	
	private ServletContext servletContext;

	/**
	 * Lists every temp file this controller creates so valueUnbound can delete whatever is left;
	 * the copy-on-write list iterates over a snapshot while requests add or remove entries.
	 */
	private List<File> tempFiles = new CopyOnWriteArrayList<>();
	
	/**
	 * Passed to both the core and the worker heap dump calls; starts as true.
	 */
	private boolean liveOnly = true;
	
	/**
	 * Set by actionCustomizePackage and cleared by actionPackageDefaults.
	 */
	private boolean showCustomizePackage = false;
	
	private TempFileContent heapFile;
	
	/**
	 * A plain StreamedContent rather than TempFileContent because the core thread dump is held in
	 * memory, so there is no temp file to delete.
	 */
	private StreamedContent threadFile;
	
	private TempFileContent workerHeapFile; 
	
	private TempFileContent workerThreadFile;
	
	private TempFileContent supportPackageFile;
	
	private TempFileContent clusterSupportPackageFile;
	
	/**
	 * Passed to both support package collections; actionPackageDefaults replaces it with a fresh
	 * instance.
	 */
	private SupportPackageOptions supportPackageOptions = new SupportPackageOptions();

	/**
	 * Null until actionStartCoreServerHeapDump runs; an empty list if the size check failed.
	 */
	private List<Message> coreHeapDumpWarnings;

	private List<Message> workerHeapDumpWarnings;
	
	public DiagnosticsController() {
	}
	
	/**
	 * Takes the heap currently used by the local node as the dump size estimate and returns one
	 * message. If the estimate exceeds free temp space, it is a size warning with the size and
	 * directory; otherwise it is a plain confirm prompt. Example: 3 GB used with 1 GB free gives
	 * the warning with "3 GB"; 3 GB used with 10 GB free gives the confirm prompt.
	 */
	private List<Message> createCoreHeapDumpWarnings() {
		try {
			long freeSpace = getTempFreeSpace();
			File directory = getTempDirectory();
			
			LocalInternalStatus internalStatus = getLocalInternalStatus();
			long estimatedSize = internalStatus.getLocalNodeInfo().getHeapMemUsed();

			// A free space of 0 is what getTempFreeSpace returns when there is no temp directory,
			// so that case falls through to the confirm prompt instead of warning.
			if (estimatedSize > freeSpace && freeSpace != 0) {

				String sizeStr = FileUtils.byteCountToDisplaySize(estimatedSize);
				Message msg = Message.createKeyMsg(MessageType.warn, warningCoreServerHeapDumpSize)
							.addParam(sizeStr).addParam(directory.getAbsolutePath());

				return Arrays.asList(msg);
			} else {
				Message msg = Message.createKeyMsg(MessageType.warn, confirmDumpHeap);
				return Arrays.asList(msg);
			}
			
			
		} catch (Exception e) {
			messagesBean.addMessage(e);
			return Collections.emptyList();
		}
	}
	
	/**
	 * Same check as the core variant, but the estimate is the heap used by the workers.
	 */
	private List<Message> createWorkerHeapDumpWarnings() {
		try {
			long freeSpace = getTempFreeSpace();
			File directory = getTempDirectory();
			
			LocalInternalStatus internalStatus = getLocalInternalStatus();			
			long estimatedSize = internalStatus.getLocalNodeInfo().getWorkersHeapMemUsed();
			
			if (estimatedSize > freeSpace && freeSpace != 0) {
				String sizeStr = FileUtils.byteCountToDisplaySize(estimatedSize);
				Message msg = Message.createKeyMsg(MessageType.warn, warningWorkerHeapDumpSize)
							.addParam(sizeStr).addParam(directory.getAbsolutePath());

				return Arrays.asList(msg);				
			} else {
				Message msg = Message.createKeyMsg(MessageType.warn, confirmDumpHeap);
				return Arrays.asList(msg);
			}
		} catch (Exception e) {
			messagesBean.addMessage(e);
			return Collections.emptyList();
		}
	}
	
	/**
	 * Deletes the previous package first so at most one exists. A successful response's file is
	 * tracked and offered as a zip; a non-ok response only shows its messages and leaves
	 * supportPackageFile null.
	 */
	public void actionCreateSupportPackage(ActionEvent event) {
		try {
			deleteSupportPackageFile();
			Response<File> supportPackageResponse = serverFacade.collectSupportPackage(loginController.getSessionToken(), supportPackageOptions);
			if (supportPackageResponse.isOk()) {
				File supportPackage = supportPackageResponse.getBean();
				tempFiles.add(supportPackage);
				supportPackageFile = new TempFileContent(supportPackage, "application/zip");
			} else {
				messagesBean.addMessages(supportPackageResponse);
			}
		} catch (RuntimeException e) {
			// Clears any package content assigned before the exception so a half-built download is
			// not offered.
			deleteSupportPackageFile();
			messagesBean.addMessage(e);
		}
	}
	
	/**
	 * Same flow as actionCreateSupportPackage, but collects packages from the whole cluster into
	 * one file.
	 */
	public void actionCreateClusterSupportPackage(ActionEvent event) {
		try {
			deleteClusterSupportPackageFile();
			Response<File> clusterSupportPackageResponse = serverFacade.collectClusterSupportPackages(loginController.getSessionToken(), supportPackageOptions);
			if (clusterSupportPackageResponse.isOk()) {
				File clusterSupportPackage = clusterSupportPackageResponse.getBean();
				tempFiles.add(clusterSupportPackage);
				clusterSupportPackageFile = new TempFileContent(clusterSupportPackage, "application/zip");
			} else {
				messagesBean.addMessages(clusterSupportPackageResponse);
			}
		} catch (RuntimeException e) {
			deleteClusterSupportPackageFile();
			messagesBean.addMessage(e);
		}
	}
	
	/**
	 * Returns null so JSF stays on the same view, which then reads coreHeapDumpWarnings.
	 */
	public String actionStartCoreServerHeapDump() {
		coreHeapDumpWarnings = createCoreHeapDumpWarnings();
		return null;
	}
	
	public String actionStartWorkerHeapDump() {
		workerHeapDumpWarnings = createWorkerHeapDumpWarnings();
		return null;
	}
	
	/**
	 * Dumps this JVM's own heap into a new temp file and returns the navigation outcome "success"
	 * or "error". The file is tracked before the dump starts, so a partly written file is still
	 * removed when the session ends.
	 */
	public String actionCreateCoreServerHeapDump() {
		deleteHeapFile();
		// construct temporary target heap dump
		File heapTmpFile = createHeapDumpFile(false);
		tempFiles.add(heapTmpFile);
		JVMDumpSupport dumpSupport = new JVMDumpSupport();
		try {
			// save heap dump
			dumpSupport.saveHeapDump(heapTmpFile, liveOnly);
			heapFile = new TempFileContent(heapTmpFile, "application/octet-stream");
			return "success";
		} catch (Exception e) {
			// Removes the partial file and untracks it; heapFile was nulled at the start and is
			// set only after a successful dump, so no stale download stays visible.
			if (heapTmpFile != null) {
				FileUtils.deleteQuietly(heapTmpFile);
				tempFiles.remove(heapTmpFile);
				deleteHeapFile();
			}
			messagesBean.addMessage(Message.createKeyMsg(MessageType.error, msgHeapDumpFailed, e));
			return "error";
		}
	}

	/**
	 * Has the server facade write the worker's heap into a temp file created here, but only when a
	 * worker is enabled and available. A non-ok facade response also returns "success", with its
	 * messages shown and no download. Only missing worker information or an exception returns
	 * "error".
	 */
	public String actionCreateWorkerHeapDump() {
		deleteWorkerHeapFile();

		File heapDumpFile = null;
		try {
			LocalInternalStatus localInternalStatus = getLocalInternalStatus();
			// Each link of the status chain is null-checked, so a status without node info is
			// reported as missing worker information instead of throwing.
			if (localInternalStatus != null && localInternalStatus.getLocalNodeInfo() != null && localInternalStatus.getLocalNodeInfo().isWorkerEnabled() && !localInternalStatus.getLocalNodeInfo().isNoAvailableWorker()) {
				// construct temporary target heap dump
				heapDumpFile = createHeapDumpFile(true);
				tempFiles.add(heapDumpFile);
				Response<?> response = serverFacade.saveWorkerHeapDump(loginController.getSessionToken(), heapDumpFile, liveOnly);
				if (response.isOk()) {
					workerHeapFile = new TempFileContent(heapDumpFile, "application/octet-stream");
					return "success";
				} else {
					FileUtils.deleteQuietly(heapDumpFile);
					tempFiles.remove(heapDumpFile);
					messagesBean.addMessages(response);
					return "success";
				}
			} else {
				messagesBean.addMessage(Message.createKeyMsg(MessageType.error, msgInformationFromWorkerFailed));
			}
		} catch (Exception e) {
			if (heapDumpFile != null) {
				FileUtils.deleteQuietly(heapDumpFile);
				tempFiles.remove(heapDumpFile);
				deleteWorkerHeapFile();
			}
			messagesBean.addMessage(Message.createKeyMsg(MessageType.error, msgHeapDumpFailed, e));
			LOG.error(formatMessage(msgHeapDumpFailed), e);
		}
		return "error";
	}

	/**
	 * Builds the core thread dump in memory: a header, a blank line, then all JVM threads, in
	 * UTF-8 with CRLF line ends. The supplier creates a new input stream over the buffered bytes
	 * on each call, so the file can be downloaded more than once. Closing a ByteArrayOutputStream
	 * has no effect, so the buffer can still be read after the try block.
	 */
	public void actionCoreServerThreadDump() {
		threadFile = null;
		String header = buildThreadDumpHeader(false);
		// Computed before the dump, so the timestamp in the name marks when the request began.
		final String fileName = createThreadDumpFileName(false);
		
		try (final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				final PrintWriter printWriter = new GenericPrintWriter(outputStream, StandardCharsets.UTF_8, false, "\r\n")) {
			printWriter.println(header);
			printWriter.println();
			final JVMDumpSupport dumpSupport = new JVMDumpSupport();
			dumpSupport.writeThreadDump(printWriter);
			
			final SerializableSupplier<InputStream> streamSource = () -> new ByteArrayInputStream(outputStream.toByteArray());
			threadFile = DefaultStreamedContent.builder()
					.stream(streamSource)
					.contentType("text/plain")
					.name(fileName)
					.build();			
		} catch (Exception e) {
			threadFile = null;
			messagesBean.addMessage(Message.createKeyMsg(MessageType.error, msgThreadDumpFailed, e));
			LOG.error(formatMessage(msgThreadDumpFailed), e);
		}
	}

	/**
	 * Writes only the header into a temp file, then passes that file to saveWorkerThreadDump. On a
	 * non-ok response the file is dropped and the response messages are shown.
	 */
	public void actionWorkerThreadDump() {
		deleteWorkerThreadFile();

		File threadDumpFile = null;
		try {
			LocalInternalStatus localInternalStatus = getLocalInternalStatus();
			if (localInternalStatus != null && localInternalStatus.getLocalNodeInfo() != null && localInternalStatus.getLocalNodeInfo().isWorkerEnabled() && !localInternalStatus.getLocalNodeInfo().isNoAvailableWorker()) {
				// construct temporary file with thread dump 
				threadDumpFile = createWorkerThreadDumpFile();
				tempFiles.add(threadDumpFile);
				// This try block closes the writer before the facade call, so the header is on
				// disk when the facade opens the file.
				try (FileWriter fileWriter = new FileWriter(threadDumpFile);
						PrintWriter pw = new GenericPrintWriter(fileWriter, false, "\r\n")) {
					String header = buildThreadDumpHeader(true);
					pw.println(header);
					pw.println();
				}
				Response<?> response = serverFacade.saveWorkerThreadDump(loginController.getSessionToken(), threadDumpFile);
				if (response.isOk()) {
					workerThreadFile = new TempFileContent(threadDumpFile, "text/plain");
				} else {
					FileUtils.deleteQuietly(threadDumpFile);
					tempFiles.remove(threadDumpFile);
					messagesBean.addMessages(response);
				}
			} else {
				messagesBean.addMessage(Message.createKeyMsg(MessageType.error, msgInformationFromWorkerFailed));
			}
		} catch (Exception e) {
			if (threadDumpFile != null) {
				FileUtils.deleteQuietly(threadDumpFile);
				tempFiles.remove(threadDumpFile);
				deleteWorkerThreadFile();
			}
			messagesBean.addMessage(Message.createKeyMsg(MessageType.error, msgThreadDumpFailed, e));
			LOG.error(formatMessage(msgThreadDumpFailed), e);
		}
	}
	
	/**
	 * Returns null so the page re-renders with the customization form shown.
	 */
	public String actionCustomizePackage() {
		showCustomizePackage = true;
		return null;
	}

	/**
	 * Restores default package options and hides the customization form.
	 */
	public String actionPackageDefaults() {
		this.supportPackageOptions = new SupportPackageOptions();
		this.showCustomizePackage = false;
		return null;
	}

	public StreamedContent getHeapFile() {
		return heapFile;
	}
	
	public StreamedContent getThreadFile() {
		return threadFile;
	}
	
	public StreamedContent getWorkerHeapFile() {
		return workerHeapFile;
	}
	
	public StreamedContent getWorkerThreadFile() {
		return workerThreadFile;
	}
	
	public StreamedContent getSupportPackageFile() {
		return supportPackageFile;
	}
	
	public StreamedContent getClusterSupportPackageFile() {
		return clusterSupportPackageFile;
	}

	public boolean isClusterEnabled() {
		return requestScopeController.isClusterEnabled();
	}
	
	public boolean isLiveOnly() {
		return liveOnly;
	}
	
	public void setLiveOnly(boolean liveOnly) {
		this.liveOnly = liveOnly;
	}
	
	public SupportPackageOptions getSupportPackageOptions() {
		return supportPackageOptions;
	}
	
	public List<Message> getCoreHeapDumpWarnings() {
		return coreHeapDumpWarnings;
	}
	
	public List<Message> getWorkerHeapDumpWarnings() {
		return workerHeapDumpWarnings;
	}
	
	public boolean isShowCustomizePackage() {
		return showCustomizePackage;
	}
	
	/**
	 * Reads the package limit in bytes and formats it for display, e.g. "104857600" becomes "100
	 * MB". A missing or non-numeric property makes parseLong throw, which is logged and yields an
	 * empty string.
	 */
	public String getPackageSizeLimit() {
		try {
			String sizeString = serverFacade.getConfigProperties().get("server.maxSupportPackageSize");
			return FileUtils.byteCountToDisplaySize(Long.parseLong(sizeString));
		} catch (Exception e) {
			LOG.error("Could not read property: server.maxSupportPackageSize", e);
			return "";
		}
	}
	
	/**
	 * Called when the controller is removed from the HTTP session; deletes every tracked temp file
	 * left behind.
	 */
	@Override
	public void valueUnbound(HttpSessionBindingEvent event) {
		// Remove temp files.
		for (File file : tempFiles) {
			FileUtils.deleteQuietly(file);
		}
		tempFiles.clear();
	}
	
	/**
	 * Each delete helper does three things: removes the file from disk, untracks it, and nulls the
	 * field so its getter returns null.
	 */
	private void deleteSupportPackageFile() {
		if (supportPackageFile != null) {
			FileUtils.deleteQuietly(supportPackageFile.getTempFile());
			tempFiles.remove(supportPackageFile.getTempFile());
			supportPackageFile = null;
		}
	}
	
	private void deleteClusterSupportPackageFile() {
		if (clusterSupportPackageFile != null) {
			FileUtils.deleteQuietly(clusterSupportPackageFile.getTempFile());
			tempFiles.remove(clusterSupportPackageFile.getTempFile());
			clusterSupportPackageFile = null;		
		}
	}
	
	private void deleteHeapFile() {
		if (heapFile != null) {
			FileUtils.deleteQuietly(heapFile.getTempFile());
			tempFiles.remove(heapFile.getTempFile());
			heapFile = null;	
		}
	}
	
	private void deleteWorkerHeapFile() {
		if (workerHeapFile != null) {
			FileUtils.deleteQuietly(workerHeapFile.getTempFile());
			tempFiles.remove(workerHeapFile.getTempFile());
			workerHeapFile = null;		
		}
	}
	
	private void deleteWorkerThreadFile() {
		if (workerThreadFile != null) {
			FileUtils.deleteQuietly(workerThreadFile.getTempFile());
			tempFiles.remove(workerThreadFile.getTempFile());
			workerThreadFile = null;		
		}
	}
	
	/**
	 * A worker name is the name of the first worker status entry; a core name is "core " plus the
	 * cluster node id. The escaped form is for file names. It strips square brackets and turns "@"
	 * and spaces into underscores, e.g. "worker@host [1]" becomes "worker_host_1".
	 */
	private String getNodeName(boolean asWorker, boolean escaped) {
		String nodeName;
		LocalInternalStatus localInternalStatus = getLocalInternalStatus();
		if (asWorker) {
			nodeName = localInternalStatus.getLocalNodeInfo().getWorkerStatus().get(0).getName();
		} else {
			nodeName = "core "+ localInternalStatus.getClusterNodeId();
		}
		return escaped ? nodeName.replaceAll("[\\[\\]]", "").replaceAll("[@ ]", "_") : nodeName;
	}
	
	/**
	 * Names the file heap_dump_, then the escaped node name, a timestamp and the JVMDumpSupport
	 * heap dump extension, placed in the servlet temp directory.
	 */
	private File createHeapDumpFile(boolean asWorker) {
		File directory = getTempDirectory();
		return new File(directory.getAbsolutePath(), "heap_dump_" + getNodeName(asWorker, true) + "_" + createFileNameDateFormat().format(new Date()) + JVMDumpSupport.getHeapDumpFileExtension());
	}
	
	private File getTempDirectory() {
		return Utils.getServletTempDirectory(servletContext);
	}
	
	/**
	 * Returns 0 when there is no temp directory; the warning checks treat 0 as unknown.
	 */
	private long getTempFreeSpace() {
		long freeSpace = 0;

		File directory = getTempDirectory();
		if (directory != null)
			freeSpace = directory.getFreeSpace();

		return freeSpace;
	}
	
	private File createWorkerThreadDumpFile() {
		File threadDumpDir = Utils.getServletTempDirectory(servletContext);
		return new File(threadDumpDir.getAbsolutePath(), createThreadDumpFileName(true));
	}
	
	/**
	 * Produces "Thread dump from <node> <container>, time: <timestamp with zone offset>,
	 * <product>: <version>"; for a worker the container part is the fixed text "Apache Tomcat".
	 */
	private String buildThreadDumpHeader(boolean asWorker) {
		StringBuilder builder = new StringBuilder();
		builder.append("Thread dump from ").
				append(getNodeName(asWorker, false)).
				append(" ").
				append(asWorker ? "Apache Tomcat" : containerInfo.getContainerInfo()).
				append(", time: ").
				append(createHeaderDateFormat().format(new Date())).
				append(", ").
				append(BrandingSupport.getShortProductName()).
				append(": ").
				append(getCloverVersion());
		return builder.toString();
	}

	private String createThreadDumpFileName(boolean asWorker) {
		return "thread_dump_" + getNodeName(asWorker, true) + "_" + createFileNameDateFormat().format(new Date()) + ".log";
	}
	
	/**
	 * A new formatter is built on each call because SimpleDateFormat is not thread-safe; Locale.US
	 * keeps the output independent of the server locale.
	 */
	private DateFormat createFileNameDateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
	}
	
	private DateFormat createHeaderDateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US);
	}
	
	/**
	 * Returns an empty string when no version is known, so the header never shows "null".
	 */
	private String getCloverVersion() {	
		String versionLabel = "";
		
		if (cloverVersionInfo.getVersion() != null) {
			versionLabel += cloverVersionInfo.getVersion();
		}
		
		return versionLabel;
	}
	
	@Resource
	public void setContainerInfo(ContainerInfoProvider instance) {
		this.containerInfo = instance;
	}
	
	@Resource
	public void setCloverVersionInfo(CloverVersionInfo cloverVersionInfo) {
		this.cloverVersionInfo = cloverVersionInfo;
	}
	
	@Override
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}
	
	@Resource
	public void setLoginController(LoginController loginController) {
		this.loginController = loginController;
	}
	
}
