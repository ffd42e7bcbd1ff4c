/*
 * Builds the argument list that launches a separate worker JVM, and first prepares the files that
 * list points at. init must run first. It extracts the worker jar and, for a packed web archive,
 * the plugin tree into a fresh versioned temp directory. It also picks up a development classpath
 * when one exists under the working directory and fixes the set of logging jars the worker loads.
 * buildWorkerCommand then combines those prepared paths with a startup snapshot of server system
 * properties, server configuration values and per-worker settings, quoting every argument on
 * Windows. The injected collaborators are read by both methods, so they must be set before either
 * runs.
 */
package com.tordarel.server.worker;

import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.utils.Utils;
import com.tordarel.server.worker.errors.WorkerConnectionException;
import com.tordarel.server.worker.jvm.GcLogManager;
import com.tordarel.server.worker.jvm.JvmOptions;
import com.tordarel.server.worker.jvm.JvmOptionsFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.annotation.Resource;
import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.jetel.data.Defaults;
import org.jetel.util.exec.PlatformUtils;
import org.jetel.util.file.FileUtils;
import org.jetel.util.string.StringUtils;

public class WorkerCommand {

    public static final String WORKER_COMMAND_PROPERTY = "workerCommand";

    private static final Logger LOG = Logger.getLogger(WorkerCommand.class);

    /**
     * Resource path inside the web application; init copies it into the extraction directory, and
     * the copy becomes the first classpath entry in the jar-based launch.
     */
    private static final String WORKER_JAR_PATH = "/WEB-INF/worker/tordarel.server.worker.jar";

    /**
     * Used in place when getRealPath resolves it (exploded war), otherwise copied to disk file by
     * file through copyResourceTree.
     */
    private static final String PLUGINS_PATH = "/WEB-INF/plugins";

    /**
     * Part of the temp directory name, e.g. "tordarel.server.worker_6.5.1", so extractions of
     * different worker versions never share a directory.
     */
    private static final String WORKER_VERSION = String.format("%s.%s.%s", "6", "5", "1");

    /**
     * Used only to build JAVA_EXECUTABLE from java.home.
     */
    private static final String FILE_SEPARATOR = System.getProperty("file.separator");

    /**
     * Joins classpath entries, ';' on Windows and ':' elsewhere, e.g. "/w.jar:/lib/a.jar".
     */
    private static final String PATH_SEPARATOR = System.getProperty("path.separator");

    private static final String FILE_ENCODING_PROPERTY = "file.encoding";

    /**
     * Encoding of the server JVM itself; when the property is absent this is null and UTF-8 is
     * used instead.
     */
    private static final String DEFAULT_FILE_ENCODING = System.getProperty(FILE_ENCODING_PROPERTY);

    private static final String UTF8_ENCODING = "UTF-8";

    private static final String FILE_ENCODING_OPTION_PREFIX = "-D" + FILE_ENCODING_PROPERTY + "=";

    /**
     * Predicate uses find semantics, so it matches the prefix anywhere inside an argument, not
     * only at its start.
     */
    private static final Predicate<String> FILE_ENCODING_OPTION_MATCHER = Pattern.compile(FILE_ENCODING_OPTION_PREFIX).asPredicate();

    /**
     * Java binary of the running server JVM, e.g. java.home /opt/jdk gives /opt/jdk/bin/java; used
     * when the worker configuration names no executable.
     */
    private static final String JAVA_EXECUTABLE = System.getProperty("java.home") + FILE_SEPARATOR + "bin"
            + FILE_SEPARATOR + "java";

    /**
     * Evaluated once at class load: the server's own full MaxMetaspaceSize argument, copied
     * verbatim to the worker, or null when the server was started without it.
     */
    private static final String MAX_METASPACE_OPTION = findJvmArgument("-XX:MaxMetaspaceSize=");

    /**
     * Snapshot taken at class load, in insertion order; only non-empty values are kept, and
     * buildWorkerCommand forwards them as -D arguments only for SSL-enabled workers.
     */
    private static final Map<String, String> SYSTEM_PROPERTIES;

    static {
        SYSTEM_PROPERTIES = new LinkedHashMap<String, String>();
        String[] globalProperties = {
                "java.rmi.server.hostname",
                "javax.net.ssl.keyStore",
                "javax.net.ssl.trustStore",
                "javax.net.ssl.keyAlias",
                "https.protocols",
                "java.library.path",
                "java.io.tmpdir",
                "clover.clover.home",
                "clover.logging.dir",
                "socksProxyHost",
                "socksProxyPort",
                "socksProxyVersion",
                "java.net.socks.username",
                "java.net.socks.password",
                "java.net.useSystemProxies",
                "user.timezone",
                "user.language",
                "user.region",
                "user.country",
                "user.variant",
                "net.jpountz.lz4.LZ4Factory" };

        // Properties that are unset or empty on the server are skipped, so the worker then falls
        // back to its own defaults.
        for (String key: globalProperties) {
            String value = System.getProperty(key);
            if (!StringUtils.isEmpty(value)) {
                SYSTEM_PROPERTIES.put(key, value);
            }
        }

        // Three protocols times five settings give fifteen candidate keys, such as http.proxyHost
        // or ftp.nonProxyHosts.
        String[] protocols = { "http", "https", "ftp" };
        String[] settings = { "proxyHost", "proxyPort", "proxyUser", "proxyPassword", "nonProxyHosts" };

        for (String protocol: protocols) {
            for (String setting: settings) {
                String key = String.format("%s.%s", protocol, setting);
                String value = System.getProperty(key);
                if (!StringUtils.isEmpty(value)) {
                    SYSTEM_PROPERTIES.put(key, value);
                }
            }
        }
    }

    /**
     * Used in the extraction directory name and in the Gradle task named by the
     * development-classpath error message.
     */
    private static final String WORKER_PACKAGE_NAME = "tordarel.server.worker";

    /**
     * Read from the development build directory; its whole content is appended after the bin/main
     * directory to form the development classpath.
     */
    private static final String WORKER_CLASSPATH_FILE = "worker-classpath.txt";

    /**
     * Passed unchanged, with SCAN_COUNT, to createGcLogOptions when building default GC log
     * options.
     */
    private static final int SCAN_DEPTH = 10;

    private static final int SCAN_COUNT = 5;

    /**
     * Retention value handed to deleteObsoleteLogs by cleanUpGcLogs.
     */
    private static final int GC_LOG_RETENTION = 30;

    /**
     * Set by init to the servlet temp directory itself, not to the versioned subdirectory that
     * holds the extracted files.
     */
    private File workerDirectory;

    /**
     * Null when the web application has no worker jar or the copy failed; a null switches
     * buildWorkerCommand to the development launch.
     */
    private File workerJarFile;

    /**
     * Unmodifiable list of logging jars set by init; null before init, which makes
     * buildClasspathString return null.
     */
    private List<File> classpathEntries;

    /**
     * Only set when a worker jar resource exists, so it stays null in the development launch and
     * no plugins argument is added.
     */
    private File pluginsDirectory;
    private File enginePluginsDirectory;

    /**
     * Non-null only when the worker project's bin/main directory exists relative to the process
     * working directory.
     */
    private String developmentClasspath;

    private MultiJvmWorkerModule multiJvmModule;

    private ServletContext servletContext;

    private ServerConfiguration configuration;

    private GcLogManager gcLogManager;

    /**
     * Steps run in a fixed order: clean extraction, optional development classpath,
     * logging-library classpath, then GC log setup. I/O failures in the first three throw
     * WorkerConnectionException; a GC log failure is only logged, and init still completes.
     */
    public void init() throws WorkerConnectionException {
        File servletTempDir = Utils.getServletTempDirectory(servletContext);
        File workerTempDir = new File(servletTempDir, WORKER_PACKAGE_NAME + "_" + WORKER_VERSION);
        try {
            // Removes any earlier extraction so files from a previous run never mix with this one;
            // mkdirs below fails if the directory could not be recreated.
            FileUtils.deleteRecursively(workerTempDir);
            URL workerJarUrl = servletContext.getResource(WORKER_JAR_PATH);
            if (workerJarUrl != null) {
                LOG.info("Initializing worker classpath");
                if (!workerTempDir.mkdirs()) {
                    throw new IOException("Could not create directory " + workerTempDir.getPath());
                }
                LOG.info("Extracting plugins to " + PLUGINS_PATH);
                String pluginsPath = servletContext.getRealPath(PLUGINS_PATH);
                // getRealPath returns null when the war is not unpacked on disk, so the plugin
                // tree must be copied out of the archive.
                if (pluginsPath != null) { // exploded war
                    pluginsDirectory = new File(pluginsPath);
                } else {
                    // packaged war - we have to unpack it
                    File pluginsDir = new File(workerTempDir, "engine-plugins");
                    copyResourceTree(servletContext, PLUGINS_PATH, pluginsDir);
                    pluginsDirectory = pluginsDir;
                }

                // add engine plugins found in the servlet temp directory
                File enginePlugins = new File(servletTempDir, "enginePlugins");
                if (enginePlugins.isDirectory()) {
                    enginePluginsDirectory = enginePlugins;
                }

                LOG.info("Extracting worker jar to " + WORKER_JAR_PATH);
                File targetJarFile = new File(workerTempDir, "tordarel.server.worker.jar");
                // workerJarFile is assigned only after the copy completes, so an exception here
                // leaves it null.
                try (InputStream is = workerJarUrl.openStream()) {
                    Files.copy(is, targetJarFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    workerJarFile = targetJarFile;
                }
            }
        } catch (IOException e) {
            LOG.error("Failed to extract worker jar files.");
            throw new WorkerConnectionException("Failed to extract worker jar files", e);
        }
        try {
            // Relative path resolved against the working directory; if bin/main exists but the
            // classpath file does not, readAllBytes throws and init fails.
            Path workerClasspathDirPath = Paths.get("tordarel.server.worker/bin/main");
            if (Files.exists(workerClasspathDirPath)) {
                LOG.info("Initializing worker classpath from tordarel.server.worker");
                // Bytes are decoded with the platform default charset; the result is bin/main's
                // absolute path, a separator, then the file content.
                developmentClasspath = workerClasspathDirPath.toAbsolutePath().toString()
                        + PATH_SEPARATOR + new String(Files.readAllBytes(Paths.get("tordarel.server.worker/build/" + WORKER_CLASSPATH_FILE)));
            }
        } catch (IOException e) {
            LOG.error("Failed to initialize worker classpath. Did you run './gradlew " + WORKER_PACKAGE_NAME + ":" + "workerClasspath' in tordarel.server module?");
            throw new WorkerConnectionException("Failed to initialize worker development classpath", e);
        }
        workerDirectory = servletTempDir;
        // Exploded war: the jars are referenced where they are. A packaged war gives an empty
        // list, so the same jars are copied into the extraction directory below.
        List<File> classpathFiles = getClasspathFiles();
        if (!classpathFiles.isEmpty()) {
            classpathEntries = Collections.unmodifiableList(classpathFiles);
        } else {
            LOG.info("Initializing worker logging libraries");
            try {
                List<String> libPaths = getLoggingLibraryPaths();
                classpathFiles = new ArrayList<>(libPaths.size());
                for (String resourcePath: libPaths) {
                    String fileName = FileUtils.getFileName(resourcePath);
                    try (InputStream is = servletContext.getResource(resourcePath).openStream()) {
                        File targetFile = new File(workerTempDir, fileName);
                        Files.copy(is, targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        classpathFiles.add(targetFile);
                    }
                }
                classpathEntries = Collections.unmodifiableList(classpathFiles);
            } catch (IOException e) {
                LOG.error("Failed to initialize worker classpath: library copy failed.");
                throw new WorkerConnectionException("Failed to initialize worker logging libraries", e);
            }
        }

        // GC logging is optional: any exception is logged and swallowed, leaving the rest of
        // init's state in place.
        try {
            gcLogManager.init(configuration.getWorkerGCLogsDir());
        } catch (Exception e) {
            LOG.error("Failed to initialize GC logging.", e);
        }
    }

    /**
     * Deletes GC logs for this configuration beyond GC_LOG_RETENTION; any exception is logged and
     * swallowed, so cleanup never propagates a failure to the caller.
     */
    public void cleanUpGcLogs(WorkerConfiguration clusterConfig) {
        try {
            gcLogManager.deleteObsoleteLogs(clusterConfig, GC_LOG_RETENTION);
        } catch (Exception e) {
            LOG.error("Failed to clean up obsolete GC log files.", e);
        }
    }

    /**
     * Order matters: fixed properties, SSL material, encryption settings, user JVM options, then
     * defaults the user options did not set, heap, and classpath with main class. Side effects: it
     * appends encrypted entries to workerConfiguration's secret settings and stores the additional
     * classpath in the shared server configuration. init must have run.
     */
    public List<String> buildWorkerCommand(WorkerConfiguration workerConfiguration, File dynamicProperties, long processSeqId) {
        // block until the multi-JVM module is initialized
        multiJvmModule.waitForInitialization();

        List<String> command = new ArrayList<>();
        command.add(javaExecutableOrDefault(workerConfiguration.getJavaExecutable()));
        command.add("-Djdk.nio.maxCachedBufferSize=262144");
        // redirects jul logging to log4j2
        command.add("-Djava.util.logging.manager=org.apache.logging.log4j.jul.LogManager");

        // Keys ending in "Password" are encrypted and collected rather than added, and are emitted
        // later either as -D arguments or through a password file; other worker.ssl.* values go
        // straight onto the command line.
        if (workerConfiguration.getSslPort() > 0) {
            command.add("-Dworker.ssl.port=" + workerConfiguration.getSslPort());
            String[] sslSettingsKeys = SSL_SETTING_KEYS;
            for (String key: sslSettingsKeys) {
            	String value = configuration.getProperty(key);
                if (value != null) {
                	if (key.endsWith("Password")) {
                		workerConfiguration.getSecretSettings().getEncryptedPasswords().add(String.format("%s=%s", key, configuration.getPropertyDecryptor().encrypt(value)));
                	} else {
                		command.add(String.format("-D%s=%s", key, value));
                	}
                }
            }
        }

        command.add("-Dworker.jmx.port=" + workerConfiguration.getJmxPort());
        command.add("-Dserver.port=" + workerConfiguration.getApiPort());
        // tells the worker that it is child of the server
        command.add("-Dparent.node.id=" + workerConfiguration.getParentNodeId());
        // tells the worker about its process number
        command.add("-Dprocess.seqId=" + processSeqId);
        command.add("-Dparent.node.url=" + workerConfiguration.getParentNodeUrl());
        // layout pattern for the log files
        command.add("-Dworker.log.pattern.layout=" + workerConfiguration.getLogPatternLayout());
        command.add("-Dworker.log.size=" + workerConfiguration.getLogSizeMb());
        command.add("-Dworker.connectTimeout=" + workerConfiguration.getConnectTimeout());
        command.add("-Dworker.readTimeout=" + workerConfiguration.getReadTimeout());
     	command.add("-Dworker.heartbeat.connectTimeout=" + workerConfiguration.getHeartbeatConnectTimeout());
        command.add("-Dworker.heartbeat.readTimeout=" + workerConfiguration.getHeartbeatReadTimeout());

        if (workerConfiguration.getPerfDataFile() != null) {
        	command.add("-Dperf.data.file=" + workerConfiguration.getPerfDataFile());
        }
        // tells the worker shared lock file
        command.add("-Dworker.lockFile=" + dynamicProperties.getAbsolutePath());
        if (!StringUtils.isEmpty(MAX_METASPACE_OPTION)) {
            command.add(MAX_METASPACE_OPTION);
        }

        // The server's JSSE passwords are encrypted and collected, and the system-property
        // snapshot is forwarded only for SSL-enabled workers.
        if (workerConfiguration.isSslEnabled()) {
            String[] passwordProperties = SSL_PASSWORD_KEYS;
            for (String property: passwordProperties) {
                String value = System.getProperty(property);
                if (value != null) {
                	workerConfiguration.getSecretSettings().getEncryptedPasswords().add(String.format("%s=%s", property, configuration.getPropertyDecryptor().encrypt(value)));
                }
            }
        	for (Map.Entry<String, String> entry: SYSTEM_PROPERTIES.entrySet()) {
        		// E.g. a server started with javax.net.ssl.keyStore but no keyStorePassword: the
        		// keystore path is dropped while the other snapshot properties are still passed.
        		if (entry.getKey().equals("javax.net.ssl.keyStore") && StringUtils.isEmpty(System.getProperty("javax.net.ssl.keyStorePassword"))) {
        			// key store is not passed without a key store password
        			continue;
        		}
                command.add(String.format("-D%s=%s", entry.getKey(), entry.getValue()));
        	}
        }

        // Without a password file, each collected "key=encrypted" entry becomes -Dkey=encrypted;
        // with one, only the file's absolute path is passed.
        if (workerConfiguration.getSecretSettings().getPasswordFile() == null) {
        	for (String prop: workerConfiguration.getSecretSettings().getEncryptedPasswords()) {
        		command.add(String.format("-D%s", prop));
        	}
        } else {
        	command.add(String.format("-D%s=%s", "worker.ssl.passwordFile", workerConfiguration.getSecretSettings().getPasswordFile().toAbsolutePath().toString()));
        }

        String providerClass = configuration.getProperty("security.config_properties.encryptor.providerClassName");
        if (!StringUtils.isEmpty(providerClass)) {
        	command.add("-Dsecurity.config_properties.encryptor.providerClassName=" + providerClass);
        }
        String encAlgorithm = configuration.getProperty("security.config_properties.encryptor.algorithm");
        if (!StringUtils.isEmpty(encAlgorithm)) {
        	command.add("-Dsecurity.config_properties.encryptor.algorithm=" + encAlgorithm);
        }

        String engineConfigFile = configuration.getProperty("engine.config.file");
        if (!StringUtils.isEmpty(engineConfigFile)) {
        	command.add("-Dengine.config.file=" + engineConfigFile);
        }

        // add optional additional config file location to worker Spring configuration
        if (!StringUtils.isEmpty(workerConfiguration.getAdditionalSpringConfigLocation())) {
            command.add("-Dspring.config.additional-location=" + workerConfiguration.getAdditionalSpringConfigLocation());
        }
        // disable spring boot logging system initialization
        command.add("-Dorg.springframework.boot.logging.LoggingSystem=none");

        // The classpath step below reads this value back from the shared configuration rather than
        // from workerConfiguration.
        configuration.setAdditionalClasspath(workerConfiguration.getAdditionalClasspath());

        // add JVM options (if any)
        List<String> jvmOptions = splitJvmOptions(workerConfiguration.getJvmOptions());
        if (jvmOptions.size() > 0) {
            command.addAll(jvmOptions);
        }

        // add file encoding (system default or UTF-8) if not set otherwise
        if (!command.stream().filter(FILE_ENCODING_OPTION_MATCHER).findAny().isPresent()) {
            command.add(FILE_ENCODING_OPTION_PREFIX + (DEFAULT_FILE_ENCODING == null ? UTF8_ENCODING : DEFAULT_FILE_ENCODING));
        }

        // create default config options, if no custom java
        if (StringUtils.isEmpty(workerConfiguration.getJavaExecutable())) {
            JvmOptions javaOptions = JvmOptionsFactory.getInstance().createOptions();
            // add debug option if requested
            if (workerConfiguration.getDebugPort() > 0) {
                command.add("-agentlib:jdwp=transport=dt_socket,server=y,address=*:" + workerConfiguration.getDebugPort() + ",suspend=n");
            }
            // add default GC log config if no option was provided with worker config
            if (!javaOptions.hasGcLogOption(jvmOptions)) {
                command.addAll(javaOptions.createGcLogOptions(gcLogManager.getLogFile(workerConfiguration).getAbsolutePath(), SCAN_DEPTH, SCAN_COUNT));
            }
            // add default thread stack size config if no option was provided with worker config
            if (!javaOptions.hasThreadStackOption(jvmOptions)) {
                command.addAll(javaOptions.createStackSizeOptions(THREAD_STACK_SIZE));
            }
            // add default soft reference threshold config if no option was provided with worker config
            if (!javaOptions.hasSoftRefThresholdOption(jvmOptions)) {
                command.addAll(javaOptions.createSoftRefOptions());
            }
            command.addAll(javaOptions.getAddOpensOptions());
        }

        // add heap config if provided with worker config
        if (workerConfiguration.getMinHeapMb() > 0) {
            command.add("-Xms" + workerConfiguration.getMinHeapMb() + "m");
        }
        if (workerConfiguration.getMaxHeapMb() > 0) {
            command.add("-Xmx" + workerConfiguration.getMaxHeapMb() + "m");
        }

        // Jar launch: Spring Boot's PropertiesLauncher runs the class named by loader.main, with
        // the additional classpath after the libraries. Development launch: the main class runs
        // directly, with the additional classpath before the libraries.
        String workerJar = getWorkerJarPath();
        if (workerJar != null) {
            String pluginsDir = getPluginsDirsArgument();
            if (pluginsDir != null) {
                command.add("-Dcloveretl.engine.plugins.dir=" + pluginsDir);
            }
            command.add("-Dloader.main=com.tordarel.server.worker.WorkerApplication");
            command.add("-classpath");
            if (configuration.getAdditionalClasspath() != null) {
                command.add(workerJar + PATH_SEPARATOR + buildClasspathString() + PATH_SEPARATOR + configuration.getAdditionalClasspath());
            } else {
                command.add(workerJar + PATH_SEPARATOR + buildClasspathString());
            }
            command.add("org.springframework.boot.loader.PropertiesLauncher");
        } else { // development
            command.add("-classpath");
            if (configuration.getAdditionalClasspath() != null) {
                command.add(developmentClasspath + PATH_SEPARATOR + configuration.getAdditionalClasspath() + PATH_SEPARATOR + buildClasspathString());
            } else {
                command.add(developmentClasspath + PATH_SEPARATOR + buildClasspathString());
            }
            command.add("com.tordarel.server.worker.WorkerApplication");
        }
        // Quoting runs last so that every argument, including the executable path, is escaped
        // exactly once.
        if (PlatformUtils.isWindowsPlatform()) {
            command = escapeWindowsArguments(command);
        }
        return command;
    }

    /**
     * Each logging jar is mapped to its on-disk file; a packaged war resolves none, so the list
     * comes back empty.
     */
    private List<File> getClasspathFiles() {
        List<File> files = new ArrayList<>();
        for (String path: getLoggingLibraryPaths()) {
            String realPath = servletContext.getRealPath(path);
            if (realPath != null) { // exploded war
                files.add(new File(realPath));
            }
        }
        return files;
    }

    /**
     * Matches /WEB-INF/lib jars by name prefix. log4j-web is rejected first because it would also
     * match "log4j-". The SOAP jars are taken only when PlatformUtils.isIBM() is true.
     */
    private List<String> getLoggingLibraryPaths() {
        boolean isIBM = PlatformUtils.isIBM();
        List<String> paths = new ArrayList<>();
        for (String path: servletContext.getResourcePaths("/WEB-INF/lib/")) {
            // skip log4j web integration
            if (path.startsWith("/WEB-INF/lib/log4j-web")) {
                continue;
            }
            // log4j jars, logging bridges, jackson and (on IBM JVM) SAAJ libraries
            if (path.startsWith("/WEB-INF/lib/log4j-")
                    || path.startsWith("/WEB-INF/lib/commons-logging")
                    || path.startsWith("/WEB-INF/lib/jackson-")
                    || path.startsWith("/WEB-INF/lib/slf4j-api")
                    || (isIBM && (path.startsWith("/WEB-INF/lib/javax.xml.soap") || path.startsWith("/WEB-INF/lib/saaj-impl-")))) {
                paths.add(path);
            }
        }
        return paths;
    }

    /**
     * E.g. /a.jar and /b.jar give "/a.jar:/b.jar" on Unix; an empty list gives "", and null before
     * init.
     */
    private String buildClasspathString() {
        if (classpathEntries == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Iterator<File> i = classpathEntries.iterator(); i.hasNext(); ) {
            File file = i.next();
            sb.append(file.getAbsolutePath());
            if (i.hasNext()) {
                sb.append(PATH_SEPARATOR);
            }
        }
        return sb.toString();
    }

    public File getWorkerDirectory() {
        return workerDirectory;
    }

    /**
     * @return JVM arguments as list of strings or empty list, if null or empty string given
     */
    private List<String> splitJvmOptions(String workerJvmOptions) {
        if (StringUtils.isEmpty(workerJvmOptions)) {
            return Collections.emptyList();
        } else {
            return Arrays.asList(StringUtils.split(workerJvmOptions.trim(), Pattern.compile("\\s+")));
        }
    }

    private String javaExecutableOrDefault(String workerJavaExecutable) {
        if (!StringUtils.isEmpty(workerJavaExecutable)) {
            return workerJavaExecutable;
        }
        return JAVA_EXECUTABLE;
    }

    /**
     * Default -Xss value used only when the user JVM options set no thread stack size.
     */
    private static final String THREAD_STACK_SIZE = PlatformUtils.isArchArchitecture() ? "512k" : "256k";

    private static final String SSL_KEY_ALIAS_PROPERTY = "javax.net.ssl.keyAlias";
    private static final String SSL_KEY_STORE_PROPERTY = "javax.net.ssl.keyStore";
    private static final String SSL_KEY_STORE_PASSWORD_PROPERTY = "javax.net.ssl.keyStorePassword";
    private static final String SSL_TRUST_STORE_PROPERTY = "javax.net.ssl.trustStore";
    private static final String SSL_TRUST_STORE_PASSWORD_PROPERTY = "javax.net.ssl.trustStorePassword";
    private static final String HTTPS_PROTOCOLS_PROPERTY = "https.protocols";

    /**
     * Read from the server configuration when the worker has an SSL port; the two entries ending
     * in "Password" are encrypted rather than passed in plain text.
     */
    private static final String[] SSL_SETTING_KEYS = {
            "worker.ssl.keyStore",
            "worker.ssl.keyStorePassword",
            "worker.ssl.keyAlias",
            "worker.ssl.trustStore",
            "worker.ssl.trustStorePassword"
    };

    /**
     * Read from the server JVM's system properties for SSL-enabled workers and forwarded
     * encrypted.
     */
    private static final String[] SSL_PASSWORD_KEYS = {
    		SSL_TRUST_STORE_PASSWORD_PROPERTY,
            SSL_KEY_STORE_PASSWORD_PROPERTY
    };

    /**
     * Returns the first server JVM input argument starting with the prefix, in full, or null when
     * none matches.
     */
    private static String findJvmArgument(String argumentPrefix) {
        List<String> inputArguments = ManagementFactory.getRuntimeMXBean().getInputArguments();
        String result = null;
        for (String argument: inputArguments) {
            if (argument.startsWith(argumentPrefix)) {
                result = argument;
                break;
            }
        }
        return result;
    }

    private String getWorkerJarPath() {
        return workerJarFile != null ? workerJarFile.getAbsolutePath() : null;
    }

    /**
     * Joins the plugin directory and, when present, the engine plugins directory using
     * Defaults.DEFAULT_PATH_SEPARATOR_REGEX as the separator.
     */
    private String getPluginsDirsArgument() {
        if (pluginsDirectory == null) {
            return null;
        }

        String result = pluginsDirectory.getAbsolutePath();
        if (enginePluginsDirectory != null) {
            StringBuilder sb = new StringBuilder(result);
            sb.append(Defaults.DEFAULT_PATH_SEPARATOR_REGEX).append(enginePluginsDirectory.getAbsolutePath());
            result = sb.toString();
        }
        return result;
    }

    @Resource
    public void setMultiJvmModule(MultiJvmWorkerModule multiJvmModule) {
        this.multiJvmModule = multiJvmModule;
    }

    @Resource
    public void setServletContext(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    @Resource
    public void setConfiguration(ServerConfiguration configuration) {
        this.configuration = configuration;
    }

    @Resource
    public void setGarbageCollectorLogManager(GcLogManager gcLogManager) {
        this.gcLogManager = gcLogManager;
    }

    /**
     * Rewrites the list in place and returns the same instance.
     */
    private List<String> escapeWindowsArguments(List<String> command) {
        for (int i = 0; i < command.size(); i++) {
            command.set(i, quoteWindowsArgument(command.get(i)));
        }
        return command;
    }

    /**
     * Quote the given argument for Windows. Double quotes are escaped with a
     * backslash and backslashes preceding a double quote are doubled.
     *
     * @param arg
     *            the argument as String
     * @return the argument quoted and escaped, if necessary
     */
    private String quoteWindowsArgument(String arg) {
        if (needsWindowsQuoting(arg)) {
            // Backslashes directly before a quote are doubled and the quote escaped, e.g. a"b
            // becomes "a\"b".
            String quotedArg = "\"" + arg.replaceAll("([\\\\]*)\"", "$1$1\\\\\"");

            // double trailing backslashes so that they do not escape the closing quote
            quotedArg = quotedArg.replaceAll("([\\\\]*)\\z", "$1$1");

            return quotedArg + "\"";
        }

        return arg;
    }

    /**
     * Check, if the argument needs to be quoted.
     *
     * Triggers on empty argument, space, tab, double quote and backslash.
     *
     * @param arg
     *            the argument as String
     * @return true, if the argument needs to be quoted, otherwise false
     */
    private boolean needsWindowsQuoting(String arg) {
        // Any backslash triggers quoting, so every Windows path argument is quoted; an empty
        // argument is quoted so it still survives as one argument.
        int len = arg.length();

        if (len == 0) {
            return true;
        }

        for (int i = 0; i < len; ++i) {
            switch (arg.charAt(i)) {
                case ' ' :
                    return true;
                case '\\' :
                    return true;
                case '"' :
                    return true;
                case '\t' :
                    return true;
            }
        }
        return false;
    }

    /**
     * Mirrors a resource directory onto disk recursively. Listing entries ending in '/' are
     * created as subdirectories and descended into; files are copied, except *.src.zip. A null
     * listing copies nothing, and destinationDirectory itself is not created here.
     */
    private static void copyResourceTree(ServletContext context, String resourcePath, File destinationDirectory) throws IOException {
        Set<String> paths = context.getResourcePaths(resourcePath);
        if (paths == null) {
            return;
        }
        for (String path: paths) {
            File file = new File(path);
            String name = file.getName();
            File target = new File(destinationDirectory, name);
            if (path.endsWith("/")) {
                if (!target.mkdirs()) {
                    throw new IOException("Could not create directory " + target.getPath());
                }
                copyResourceTree(context, path, target);
            } else {
                // skip source zips
                if (name.endsWith(".src.zip")) {
                    continue;
                }
                // copy file
                try (InputStream is = context.getResourceAsStream(path)) {
                    Files.copy(is, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
