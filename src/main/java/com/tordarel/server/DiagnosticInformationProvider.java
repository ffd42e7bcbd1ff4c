package com.tordarel.server;

import com.tordarel.commons.collections.MapEntry;
import com.tordarel.commons.io.GenericPrintWriter;
import com.tordarel.commons.utils.JVMDumpSupport;
import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.cluster.ClusterProxy;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.resp.InputStreamHandler;
import com.tordarel.server.facade.api.resp.NodeInfo;
import com.tordarel.server.facade.api.resp.SupportPackageOptions;
import com.tordarel.server.license.ServerLicenseManager;
import com.tordarel.server.persistent.User;
import com.tordarel.server.utils.Utils;
import com.tordarel.server.utils.ZipUtils;
import com.tordarel.server.worker.WorkerManager;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;
import java.util.zip.ZipOutputStream;

import javax.annotation.Resource;
import javax.servlet.ServletContext;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.log4j.Logger;
import org.jetel.util.file.ArchiveUtils;
import org.springframework.web.context.ServletContextAware;

public class DiagnosticInformationProvider implements ServletContextAware {

    private static final Logger LOG = Logger.getLogger(DiagnosticInformationProvider.class);

    /**
     * Maximum number of log files added into the support package in one pass over the log groups.
     */
    private static final int MAX_FILES_PER_PASS = 2;

    public static final String BEAN_NAME = "diagnosticInformationProvider";

    public static final String PROPERTY_SUPPORT_PACKAGE_MAX_SIZE = "server.maxSupportPackageSize";

    private static final String NEWLINE = "\r\n";

    private static final String WORKER_DUMP_FAILED_KEY = "MSG_WORKER_THREAD_DUMP_FAILED";

    private static final String COLLECT_FAILED_KEY = "MSG_SUPPORT_PACKAGE_COLLECT_FAILED";

    private static final String ROW_FORMAT = "%s\t\t%s" + NEWLINE;

    /**
     * Files matching these patterns are added to the support package before the other log files.
     */
    private static final List<String> HIGH_PRIORITY_LOG_PATTERNS = Collections.unmodifiableList(
            Arrays.asList("all.*", "worker_*", "node.log*", "jgroups.log*", "performance.*", "job-queue.log*", "monitor.log*"));

    private static final List<String> LOW_PRIORITY_LOG_PATTERNS = Collections.unmodifiableList(
            Arrays.asList("data-service.log*", "server-audit.log*", "server-integration.log*", "user-action.log*",
                    "healthmonitor.log*", "saml.log*", "hibernate.log*"));

    /**
     * Group key for GC logs from the worker. Files of this group are placed into the "gc" folder of the zip.
     */
    private static final String WORKER_GC_GROUP = "worker-gc";

    private ServletContext servletContext;
    private ClusterInfoGatherer clusterInfoGatherer;
    private ClusterProxy clusterProxy;
    private ServerConfiguration configuration;
    private ContainerInfoProvider containerInfoProvider;
    private CloverVersionInfo versionInfo;
    private WorkerManager workerManager;
    private ExecutorService threadPool;
    private ServerLicenseManager licenseBean;
    private ServerConfiguration cloverConfiguration;

    /**
     * Container for intermediate state of support packages collection.
     *
     */
    private static class CollectContext implements AutoCloseable {

        final private Map<String, List<File>> highPriorityLogFiles = new LinkedHashMap<>();
        final private Map<String, List<File>> lowPriorityLogFiles = new LinkedHashMap<>();
        final private Map<String, List<File>> containerLogFiles = new LinkedHashMap<>();

        final private Response<?> response;
        private File workFile;
        final private ZipOutputStream zipStream;
        private ZipOutputStream workZipStream;
        private long sizeLimit;
        /**
         * Starts true and is set to false once and never back, so every addEntry after the first
         * skipped entry is also skipped.
         */
        private boolean lastEntryAdded = true;

        public CollectContext(File fileHandle, Response<?> response, Long sizeLimit) throws IOException {
            super();
            this.response = response;

            zipStream = new ZipOutputStream(new FileOutputStream(fileHandle), StandardCharsets.UTF_8);
            zipStream.setLevel(Deflater.BEST_COMPRESSION);

            // A null, zero or negative limit leaves workFile null, which disables the size check
            // entirely.
            if (sizeLimit != null && sizeLimit > 0) {
                this.sizeLimit = sizeLimit;
                workFile = new File(fileHandle.getAbsolutePath() + ".work");
                workZipStream = new ZipOutputStream(new FileOutputStream(workFile), StandardCharsets.UTF_8);
                workZipStream.setLevel(Deflater.BEST_COMPRESSION);
            }
        }

        public Map<String, List<File>> getHighPriorityLogFiles() {
            return highPriorityLogFiles;
        }

        public Map<String, List<File>> getLowPriorityLogFiles() {
            return lowPriorityLogFiles;
        }

        public Map<String, List<File>> getContainerLogFiles() {
            return containerLogFiles;
        }

        /**
         * Add an entry into the support package. If the size limit was reached, an entry will be added only to the working file.
         *
         * @param data contents of the entry
         * @param name entry name in the zip archive
         * @throws IOException
         */
        public void addEntry(byte[] data, String name) throws IOException {
            // The working zip mirrors every entry and its size on disk serves as the measure of
            // the package size; it only exists when a positive size limit was given.
            if (workZipStream != null) {
                ZipUtils.addZipEntry(workZipStream, data, name);
                workZipStream.flush();
            }

            // The check runs after the entry was written to the working zip, so the entry that
            // pushes the working file over the limit is itself left out of the result. With a
            // limit of 10 MB and a working file of 9 MB, adding a 3 MB entry makes it 12 MB and
            // that entry is skipped.
            if (isSizeLimitReached()) {
                lastEntryAdded = false;
                // size limit reached, skipping zipStream
            } else {
                ZipUtils.addZipEntry(zipStream, data, name);
            }
        }

        /**
         * Add an entry into the support package. If the size limit was reached, an entry will be added only to the working file.
         *
         * @param file file to be added
         * @param name entry name in the zip archive
         * @throws IOException
         */
        public void addEntry(File file, String name) throws IOException {
            if (workZipStream != null) {
                ZipUtils.addZipEntry(workZipStream, file, name);
                workZipStream.flush();
            }

            if (isSizeLimitReached()) {
                lastEntryAdded = false;
                // size limit reached, skipping zipStream
            } else {
                ZipUtils.addZipEntry(zipStream, file, name);
            }
        }

        public boolean isLastEntryAdded() {
            return lastEntryAdded;
        }

        public Response<?> getResponse() {
            return response;
        }

        /**
         * Quietly closes the result and the working zip streams and deletes the working file.
         * Intended use in try-with-resources; {@link #finish()} completes the result zip before that.
         */
        @Override
        public void close() {
            // Closing an already finished stream here is harmless; the working file is always
            // deleted.
            IOUtils.closeQuietly(zipStream);
            if (workZipStream != null) {
                IOUtils.closeQuietly(workZipStream);
            }
            if (workFile != null) {
                FileUtils.deleteQuietly(workFile);
            }
        }

        /**
         * Must be called before close so that the result zip is completed and closed normally;
         * close alone closes it quietly and swallows any error.
         */
        public void finish() throws IOException {
            try {
                zipStream.flush();
            } finally {
                zipStream.close();
            }
        }

        private boolean isSizeLimitReached() {
            if (workFile == null) {
                return false;
            }

            long workFileSize = workFile.length();

            return workFileSize >= sizeLimit;
        }

    }

    /**
     * Collects runtime information about JVM
     * 
     * @return Map<String, String> where key is the name of information and value is its value
     */
    public static Map<String, String> getJvmAttributes() {
        Map<String, String> jvmAttributes = new LinkedHashMap<>();
        RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();

        jvmAttributes.put(Msg.getMsg("monitoring_runtime_name"), runtimeMXBean.getName());
        jvmAttributes.put(Msg.getMsg("monitoring_runtime_arguments"), runtimeMXBean.getInputArguments().toString());
        jvmAttributes.put(Msg.getMsg("monitoring_runtime_classpath"), runtimeMXBean.getClassPath());
        if (runtimeMXBean.isBootClassPathSupported()) {
            jvmAttributes.put(Msg.getMsg("monitoring_runtime_classpath_bootstrap"), runtimeMXBean.getBootClassPath());
        }
        jvmAttributes.put(Msg.getMsg("monitoring_runtime_libs_path"), runtimeMXBean.getLibraryPath());
        jvmAttributes.put(Msg.getMsg("monitoring_runtime_jvm_spec_name"), runtimeMXBean.getSpecName());
        jvmAttributes.put(Msg.getMsg("monitoring_runtime_jvm_spec_vendor"), runtimeMXBean.getSpecVendor());
        jvmAttributes.put(Msg.getMsg("monitoring_runtime_jvm_spec_version"), runtimeMXBean.getSpecVersion());
        jvmAttributes.put(Msg.getMsg("monitoring_runtime_vmname"), runtimeMXBean.getVmName());
        jvmAttributes.put(Msg.getMsg("monitoring_runtime_vmvendor"), runtimeMXBean.getVmVendor());
        jvmAttributes.put(Msg.getMsg("monitoring_runtime_vmversion"), runtimeMXBean.getVmVersion());

        // Uptime in hours with one or two decimals, for example 5400000 ms gives 1.5.
        final String uptimeHoursString =
                new DecimalFormat("0.0#").format((double) runtimeMXBean.getUptime() / TimeUnit.HOURS.toMillis(1));
        jvmAttributes.put(Msg.getMsg("monitoring_runtime_jvm_uptime"), uptimeHoursString);
        jvmAttributes.put(Msg.getMsg("monitoring_runtime_jvm_start_time"), new Date(runtimeMXBean.getStartTime()).toString());

        return jvmAttributes;
    }

    /**
     * Return miscellaneous information about the operating system in the format {@code key -> value}.
     *
     * @param context the servlet context
     */
    public static Map<String, String> getOsInformation(final ServletContext context) {
        Map<String, String> OSAttributes = new LinkedHashMap<>();
        OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();

        OSAttributes.put(Msg.getMsg("monitoring_os_name"), operatingSystemMXBean.getName());
        OSAttributes.put(Msg.getMsg("monitoring_os_architecture"), operatingSystemMXBean.getArch());
        OSAttributes.put(Msg.getMsg("monitoring_os_version"), operatingSystemMXBean.getVersion());

        OSAttributes.put(Msg.getMsg("monitoring_available_processors"), Integer.toString(operatingSystemMXBean.getAvailableProcessors()));

        String serverInfo = context.getServerInfo();
        if (serverInfo != null) {
            String lowerServerInfo = serverInfo.toLowerCase();
            // A Tomcat build whose server info mentions redhat is labelled as JWS, keeping the
            // original text in brackets.
            if (lowerServerInfo.contains("redhat") && lowerServerInfo.contains("tomcat")) {
                serverInfo = "JWS (" + serverInfo + ")";
            }
        }
        OSAttributes.put(Msg.getMsg("label_server_info"), serverInfo);

        return OSAttributes;
    }

    /**
     * @param options determines what details should be included in the package.
     * @return The response will contain the Support package zip as a bean, if call was successful. If not, details 
     * will be in the response messages.
     */
    public Response<File> collectSupportPackage(final SupportPackageOptions options) {
        final File tempDir = Utils.getServletTempDirectory(servletContext);
        final Response<File> response = new Response<>();

        try {
            final File fileHandle = new File(tempDir, supportPackageFileName());
            // createFile fails if the name already exists, for example when two packages are
            // requested in the same second.
            Files.createFile(fileHandle.toPath());

            Long sizeLimit = null;
            if (options.isLimitPackageSize()) {
                sizeLimit = configuration.getLongProperty(PROPERTY_SUPPORT_PACKAGE_MAX_SIZE);
            }

            try (CollectContext context = new CollectContext(fileHandle, response, sizeLimit)) {
                addVersionEntry(context);
                addLicenseNumberEntry(context);
                addSystemPropertiesEntry(context);
                addOsInfoEntry(context);
                addJvmInfoEntry(context);

                addThreadDumpEntry(context);
                addWorkerThreadDump(context);

                if (options.isIncludeServerConfiguration()) {
                    addServerConfigurationEntry(context);
                }

                // do this last
                addLogFiles(context, options);

                context.finish();
                response.setBean(fileHandle);
            } catch (Exception e) {
                response.addMessage(Message.createKeyMsg(Response.MessageType.error, COLLECT_FAILED_KEY, e));
                // The partly written package is deleted so that a failed collection never returns
                // a truncated zip.
                FileUtils.deleteQuietly(fileHandle);
            }
        } catch (Exception e) {
            response.addMessage(Message.createKeyMsg(Response.MessageType.error, COLLECT_FAILED_KEY, e));
        }

        return response;
    }

    /**
     * Create support packages for all nodes of this cluster and bundle them into a single zip file.
     *
     * @param options determines what details should be included in the packages.
     * @param usr request originator
     * @return The response bean will contain the Support package zip, if call was successful. If not, details 
     * will be in the response messages.
     */
    public Response<File> collectClusterSupportPackages(SupportPackageOptions options, User usr) {
        final File tempDir = Utils.getServletTempDirectory(servletContext);
        final File fileHandle = new File(tempDir, clusterPackageFileName());

        // Node packages are fetched one after another; any failure deletes the whole cluster zip
        // and aborts, so no partial bundle is returned.
        try (ZipOutputStream zout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(fileHandle)))) {
            final List<NodeInfo> nodeInfoList = clusterInfoGatherer.getNodesInfoList();

            for (NodeInfo nodeInfo : nodeInfoList) {
                InputStreamHandler streamHandler = clusterProxy.getSupportPackage(nodeInfo.getNodeId(), usr, options);
                // Falls back to "<nodeId>.zip" when the node supplies no file name.
                ZipUtils.addZipEntry(zout, streamHandler, streamHandler.getFileName().orElse(nodeInfo.getNodeId() + ".zip"));
            }
        } catch (IOException | RuntimeException e) {
            FileUtils.deleteQuietly(fileHandle);
            throw new CloverServerException("Cluster support package creation failed", e);
        }

        return new Response<>(fileHandle);
    }

    private String supportPackageFileName() {
        String result = "cloverdx-support-package_";

        if (clusterInfoGatherer.isClusterEnabled()) {
            result += clusterInfoGatherer.getNodeId() + "_";
        }

        result += versionInfo.getVersion() + "_";
        result += new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date());
        result += ".zip";

        return result;
    }

    private String clusterPackageFileName() {
        String result = "cloverdx-support-package_cluster_";
        result += versionInfo.getVersion() + "_";
        result += new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date());
        result += ".zip";

        return result;
    }

    private void addThreadDumpEntry(CollectContext context) throws IOException {
        StringWriter strWriter = new StringWriter();
        GenericPrintWriter gpw = new GenericPrintWriter(strWriter, false, NEWLINE);

        new JVMDumpSupport().writeThreadDump(gpw);

        gpw.flush();
        gpw.close();

        context.addEntry(strWriter.toString().getBytes(StandardCharsets.UTF_8), "server-thread-dump.txt");
    }

    private void addWorkerThreadDump(CollectContext context) throws IOException {
        // the worker writes its thread dump into a temporary file, which is deleted afterwards
        File tmpFileHandle = Files.createTempFile(Utils.getServletTempDirectory(servletContext).toPath(), "wtd-", null).toFile();
        Future<?> dumpTask = threadPool.submit(() -> workerManager.getWorkerState().dumpThreads(tmpFileHandle));

        Response<?> stateResponse;
        try {
            // Waits at most 20 seconds for the worker; a timeout or failure only adds a warning
            // and the package is still produced without the worker dump.
            Response<?> response = (Response<?>) dumpTask.get(20L, TimeUnit.SECONDS);
            stateResponse = response;

            if (stateResponse.isOk()) {
                context.addEntry(tmpFileHandle, "worker-thread-dump.txt");
            } else {
                context.getResponse().addMessages(stateResponse);
            }
        } catch (Exception e) {
            context.getResponse().addMessage(Message.createKeyMsg(Response.MessageType.warn, WORKER_DUMP_FAILED_KEY, e));
        } finally {
            try {
                // The temporary file is deleted whether or not the dump succeeded, after its
                // contents were copied into the zip.
                Files.delete(tmpFileHandle.toPath());
            } catch (IOException e) {
                LOG.warn("Could not delete thread dump file", e);
            }
        }
    }

    private void addLicenseNumberEntry(CollectContext context) throws IOException {
        String registrationCodes = "<unknown>";
        try {
            registrationCodes = licenseBean.getRegistrationCodes();
        } catch (Exception ex) {
            registrationCodes = "error: " + ex.getMessage();
        }
        context.addEntry(registrationCodes.getBytes(StandardCharsets.UTF_8), "license-number.txt");
    }

    private void addSystemPropertiesEntry(CollectContext context) throws IOException {
        Map<String, String> systemProperties =
                ManagementFactory.getRuntimeMXBean().getSystemProperties();
        @SuppressWarnings("unchecked")
        byte[] data = formatEntries(MapEntry.toSortedEntryList(cloverConfiguration.createPropertiesPublic(systemProperties)));
        context.addEntry(data, "system-properties.txt");
    }

    private void addServerConfigurationEntry(CollectContext context) throws IOException {
        @SuppressWarnings("unchecked")
        byte[] data = formatEntries(MapEntry.toSortedEntryList(configuration.getPropertiesPublic()));
        context.addEntry(data, "server-configuration.txt");
    }

    private void addJvmInfoEntry(CollectContext context) throws IOException {
        Map<String, String> jvmAttrs = getJvmAttributes();
        byte[] data = formatEntries(cloverConfiguration.createPropertiesPublic(jvmAttrs).entrySet());
        context.addEntry(data, "jvm-info.txt");
    }

    private void addOsInfoEntry(CollectContext context) throws IOException {
        Map<String, String> osInfo = getOsInformation(servletContext);
        byte[] data = formatEntries(osInfo.entrySet());
        context.addEntry(data, "os-info.txt");
    }

    private void addVersionEntry(CollectContext context) throws IOException {
        byte[] data = formatEntries(versionInfo.getVersionProperties());
        context.addEntry(data, "version.txt");
    }

    private void addLogFiles(CollectContext context, SupportPackageOptions options) throws IOException {
        collectLogFileGroups(context, options);

        // go through the Clover logs and Worker GC logs, and add them to the Support Packages according to the priority
        Map<String, List<File>> highPriorityLogs = addLogFilesUpTo(context, context.getHighPriorityLogFiles(), false, MAX_FILES_PER_PASS);
        // go through the application server logs and add them to the support packages
        Map<String, List<File>> containerLogs = addLogFilesUpTo(context, context.getContainerLogFiles(), true, MAX_FILES_PER_PASS);
        Map<String, List<File>> lowPriorityLogs = addLogFilesUpTo(context, context.getLowPriorityLogFiles(), false, MAX_FILES_PER_PASS);

        highPriorityLogs = addAllLogFiles(context, highPriorityLogs, false);
        containerLogs = addAllLogFiles(context, containerLogs, true);
        lowPriorityLogs = addAllLogFiles(context, lowPriorityLogs, false);

        if (!highPriorityLogs.isEmpty() || !containerLogs.isEmpty() || !lowPriorityLogs.isEmpty()) {
            LOG.info("Support package does not contain all log files.");
        }
    }

    /**
     * Add all log files included in fileGroups to the support package.
     *
     * @param context support package generation context
     * @param fileGroups map from group names to lists of files to be added to the support package
     * @param isLocationOutsideLogDir whether the given files come from outside the server log directory
     * @throws IOException
     * @return map containing yet unadded log files
     */
    private Map<String, List<File>> addAllLogFiles(CollectContext context, Map<String, List<File>> fileGroups, boolean isLocationOutsideLogDir)
            throws IOException {
        return addLogFilesUpTo(context, fileGroups, isLocationOutsideLogDir, Integer.MAX_VALUE);
    }

    /**
     * Add log files included in fileGroups to the support package, at most numFilesLimit files in one pass over the groups.
     * Expects that the files are sorted by date of modification so that the latest modified file of every group comes first.
     *
     * @param context support package generation context
     * @param fileGroups map from group names to lists of files to be added to the support package
     * @param isLocationOutsideLogDir whether the given files come from outside the server log directory
     * @param numFilesLimit maximum number of files added in one pass over the groups
     * @throws IOException
     * @return map containing yet unadded log files
     */
    private Map<String, List<File>> addLogFilesUpTo(CollectContext context, Map<String, List<File>> fileGroups,
            boolean isLocationOutsideLogDir, int numFilesLimit) throws IOException {
        int numFiles = 0;

        // The loop runs passes over the groups until every group is drained or an entry was
        // refused by the size limit; once isLastEntryAdded is false it never resets, so later
        // calls add nothing. Each pass takes at most one file per group and stops after
        // numFilesLimit files, so with a limit of 2 and groups A, B, C only A and B get a file in
        // a pass, and C is reached in a later call or never.
        while (context.isLastEntryAdded() && !fileGroups.isEmpty()) {
            numFiles = 0;

            for (Iterator<Map.Entry<String, List<File>>> iterator = fileGroups.entrySet().iterator(); iterator.hasNext();) {
                File logFile = null;
                try {
                    Map.Entry<String, List<File>> groupEntry = iterator.next();
                    List<File> filesInGroup = groupEntry.getValue();

                    if (filesInGroup == null || filesInGroup.isEmpty()) {
                        iterator.remove();
                        continue;
                    } else if (numFiles >= numFilesLimit)
                        break;

                    // The file is removed from its group before it is written, so a file that
                    // fails to be added is logged and dropped, not retried.
                    logFile = filesInGroup.remove(0);
                    // Container files go to "as", worker GC logs to "gc" and all other server logs
                    // to "cloverlogs".
                    final String targetFolder = isLocationOutsideLogDir ? "as" : (groupEntry.getKey().equals(WORKER_GC_GROUP)) ? "gc" : "cloverlogs";

                    if (logFile.getName().endsWith(".gz")) {
                        // Gzipped logs are stored uncompressed in the zip under the name without
                        // ".gz"; the temporary copy is deleted right after it is added.
                        final File tmpFile = gunzipToTempFile(logFile);
                        context.addEntry(tmpFile, targetFolder + "/" + stripGzExtension(logFile.getName()));
                        if (!tmpFile.delete()) {
                            LOG.warn("Temporary file " + tmpFile.getAbsolutePath() + " was not deleted.");
                        }
                    } else {
                        context.addEntry(logFile, targetFolder + "/" + logFile.getName());
                    }
                    numFiles++;
                } catch (Exception e) {
                    LOG.error("Could not append file " + (logFile != null ? logFile.getAbsolutePath() : "") + " to the Support package.", e);
                }
            }
        }

        return fileGroups;
    }

    /**
     * Unzips a file to a temporary file, and returns the temporary file.
     * If unzipping fails, an {@link IOException} is thrown.
     *
     * @param source GZIPped file to unzip
     * @return temporary file with the unzipped content
     * @throws IOException
     */
    private File gunzipToTempFile(final File source) throws IOException {
        File result = File.createTempFile("cloverdx_support-package_", null);
        try (InputStream unzipStream = ArchiveUtils.getGzipInputStream(new BufferedInputStream(new FileInputStream(source)))) {
            Files.copy(unzipStream, result.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        return result;
    }

    /**
     * Strip GZ extension from a filename.
     *
     * @param name filename
     * @return filename without the GZ extension if it was present, same filename otherwise
     */
    private String stripGzExtension(final String name) {
        if (name.endsWith(".gz")) {
            // Removes the three characters of ".gz", so "node.log.gz" becomes "node.log".
            return name.substring(0, name.length() - 3);
        }

        return name;
    }

    private void collectLogFileGroups(CollectContext context, SupportPackageOptions options) {
        // collect server logs + worker GC logs and classify them by priority
        final File logsDirHandle = configuration.getLogsDir();

        for (final String pattern : HIGH_PRIORITY_LOG_PATTERNS) {
            List<File> files = com.tordarel.commons.utils.FileUtils.listFiles(logsDirHandle, new WildcardFileFilter(pattern));
            if (!files.isEmpty()) {
                // Newest first, as addLogFilesUpTo takes the first file of each group.
                Collections.sort(files, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
                context.getHighPriorityLogFiles().put(pattern, files);
            }
        }

        for (final String pattern : LOW_PRIORITY_LOG_PATTERNS) {
            List<File> files = com.tordarel.commons.utils.FileUtils.listFiles(logsDirHandle, new WildcardFileFilter(pattern));
            if (!files.isEmpty()) {
                Collections.sort(files, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
                context.getLowPriorityLogFiles().put(pattern, files);
            }
        }

        if (workerManager.isWorkerEnabled()) {
            List<File> files = com.tordarel.commons.utils.FileUtils.listFiles(configuration.getWorkerGCLogsDir());
            if (!files.isEmpty()) {
                Collections.sort(files, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
                // Worker GC logs join the high priority logs, after the patterns above, so they
                // come last in each pass.
                context.getHighPriorityLogFiles().put(WORKER_GC_GROUP, files);
            }
        }

        // log dirs of the application server
        for (Map.Entry<File, List<String>> entry : containerInfoProvider.getContainerLogDirs().entrySet()) {
            File dir = entry.getKey();
            for (final String pattern : entry.getValue()) {
                List<File> files = com.tordarel.commons.utils.FileUtils.listFiles(dir, new WildcardFileFilter(pattern));
                if (!files.isEmpty()) {
                    Collections.sort(files, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
                    // Groups are keyed by pattern only, so the same pattern listed for two
                    // directories keeps just the files of the last one.
                    context.getContainerLogFiles().put(pattern, files);
                }
            }
        }
    }

    private <K, V> byte[] formatEntries(Collection<Map.Entry<K, V>> entries) {
        StringBuilder result = new StringBuilder();

        for (Map.Entry<K, V> entry : entries) {
            // Each row is key, two tabs, value and CRLF.
            result.append(String.format(ROW_FORMAT, entry.getKey(), entry.getValue()));
        }

        return result.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void setServletContext(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    @Resource
    public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
        this.clusterInfoGatherer = clusterInfoGatherer;
    }

    @Resource
    public void setClusterProxy(ClusterProxy clusterProxy) {
        this.clusterProxy = clusterProxy;
    }

    @Resource
    public void setConfiguration(ServerConfiguration configuration) {
        this.configuration = configuration;
    }

    @Resource(name = "threadPool")
    public void setThreadPool(ExecutorService threadPool) {
        this.threadPool = threadPool;
    }

    @Resource
    public void setWorkerManager(WorkerManager workerManager) {
        this.workerManager = workerManager;
    }

    @Resource
    public void setVersionInfo(CloverVersionInfo versionInfo) {
        this.versionInfo = versionInfo;
    }

    @Resource
    public void setContainerInfoProvider(ContainerInfoProvider containerInfoProvider) {
        this.containerInfoProvider = containerInfoProvider;
    }

    @Resource
    public void setLicenseBean(ServerLicenseManager licenseBean) {
        this.licenseBean = licenseBean;
    }

    @Resource
    public void setCloverConfiguration(ServerConfiguration cloverConfiguration) {
        this.cloverConfiguration = cloverConfiguration;
    }

}
