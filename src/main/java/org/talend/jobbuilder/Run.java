/*
 * Launches an Eclipse Equinox application as a separate Java process for a Maven plugin goal and
 * relays what it prints. Subclasses supply the work in doRun, the application id and the known
 * error lines to watch for. getExecutionCommand builds the command line from plugin fields, Maven
 * session properties and the proxy system properties of this JVM. RuntimeExecutor starts that
 * command in getExecDir and pumps stdout and stderr on two threads into the Maven log and the
 * shared logWriter. It ends this whole JVM on a fatal exit code or a matched error line; the file
 * log is written only once initLogFile has opened logWriter, and run closes it afterwards.
 */
package org.talend.jobbuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.model.Profile;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.descriptor.PluginDescriptor;
import org.apache.maven.plugin.logging.Log;
import org.talend.jobbuilder.model.Constants;
import org.talend.jobbuilder.model.ERuntimeError;

abstract class Run {

    enum Result {
        SUCCESS,
        SKIPPED
    }

    JobBuilder mojo;

    FileWriter logWriter;

    volatile boolean commandExit = false;

    Log logger;

    Run(JobBuilder mojo) {
        this.mojo = mojo;
        this.logger = mojo.getLog();
    }

    /**
     * The finally block closes logWriter whether doRun returns or throws; a failure to close is
     * logged and not rethrown, so it never hides the result or exception of doRun.
     */
    Result run() throws MojoFailureException, MojoExecutionException {
        try {
            return doRun();
        } finally {
            try {
                if (logWriter != null) {
                    logWriter.close();
                }
            } catch (IOException e) {
                logger.error(e);
            }
        }
    }

    abstract Result doRun() throws MojoFailureException, MojoExecutionException;

    abstract List<ERuntimeError> getErrorsToCheck();

    abstract String getApplication();

    /**
     * Working directory of the child process; subclasses may override it, and the default is the
     * JVM temp directory.
     */
    File getExecDir() {
        return new File(System.getProperty("java.io.tmpdir"));
    }

    List<String> getExecutionCommand() throws MojoFailureException {
        // The launcher jar is looked up once and cached in mojo.launcherPath, so later calls skip
        // the scan. The first file in productPath/plugins whose name matches is used, and
        // File.listFiles gives no order guarantee.
        if (mojo.launcherPath == null) {
            File pluginsFolder = new File(mojo.productPath, "plugins");
            Pattern pattern = Pattern.compile("org.eclipse.equinox.launcher_.+\\.jar");
            File[] plugins = pluginsFolder.listFiles();
            if(plugins != null) {
                for (File plugin : plugins) {
                    if (pattern.matcher(plugin.getName()).matches()) {
                        mojo.launcherPath = plugin.getAbsolutePath();
                        break;
                    }
                }
            }
            if (mojo.launcherPath == null) {
                throw new MojoFailureException("Can not find equinox launcher!");
            }
        }

        // Order matters here: JVM options must come before -classpath and the main class, and
        // everything after org.eclipse.core.launcher.Main is passed to the application rather than
        // to the JVM.
        List<String> commandList = new ArrayList<String>();
        commandList.add("java");
        initProxyParams(commandList);
        addAdditionalProperties(mojo.jvmArguments, commandList);

        String basedir = mojo.session.getLocalRepository().getBasedir();
        commandList.add("-Dmaven.local.repository=" + basedir);

        commandList.add("-Dtalend.component.manager.m2.repository=" + basedir);

        commandList.add("-Dci.mode=true");
        commandList.add(
                "-Dorg.eclipse.ecf.provider.filetransfer.excludeContributors=org.eclipse.ecf.provider.filetransfer.httpclientjava");
        // The install. and studio. user properties are forwarded with their prefix stripped, while
        // talend. properties keep it.
        addArrangedProperties("install", true, commandList);
        addArrangedProperties("studio", true, commandList);
        addArrangedProperties("talend", false, commandList);

        // Cloud-only publishing is chosen when both cloud.token and service.url are set or the
        // cloud-publisher profile is active, and it is cancelled again by an active docker or
        // nexus profile.
        if (mojo.session.getCurrentProject() != null && mojo.session.getCurrentProject().getActiveProfiles() != null) {
            boolean isCloudPublishOnly = false;
            String serviceUrl = mojo.session.getUserProperties().getProperty("service.url");
            String cloudToken = mojo.session.getUserProperties().getProperty("cloud.token");
            if (!StringUtils.isEmpty(cloudToken) && !StringUtils.isEmpty(serviceUrl)) {
                isCloudPublishOnly = true;
            }

            List<Profile> profiles = mojo.session.getCurrentProject().getActiveProfiles();
            for (Profile p : profiles) {
                if (StringUtils.equals(p.getId(), "cloud-publisher")) {
                    isCloudPublishOnly = true;
                    break;
                }
            }

            if (isCloudPublishOnly) { // only when neither docker nor nexus profile is active
                for (Profile p : profiles) {
                    if (StringUtils.equals(p.getId(), "docker") || StringUtils.equals(p.getId(), "nexus")) {
                        isCloudPublishOnly = false;
                        break;
                    }
                }
            }

            if (isCloudPublishOnly) {
                mojo.getLog().info("publishing to cloud only");
                commandList.add(String.format("-D%s=true", "publish.cloud"));
            }
        }

        // With studio.forceMavenOnline unset or blank, both -DforceMavenOnline=true and the
        // settings file are passed. With "true" (any case, per Boolean.valueOf) only the settings
        // file is passed, and with any other value neither is.
        String forceOnline = mojo.session.getUserProperties().getProperty("studio.forceMavenOnline");
        if (StringUtils.isBlank(forceOnline)) {
            commandList.add("-DforceMavenOnline=true");
        }

        // Add Maven details
        if (StringUtils.isBlank(forceOnline) || Boolean.valueOf(forceOnline)) {
            String mavenSettingFile = getMavenSettingsFile();
            if (mavenSettingFile != null) {
                commandList.add("-Dmaven.settings=" + mavenSettingFile);
            }
        }
        // JDWP with suspend=y makes the child wait on port 9195 until a debugger attaches.
        if (mojo.debug) {
            commandList.add("-Xdebug");
            commandList.add("-Djava.compiler=NONE");
            commandList.add("-agentlib:jdwp=server=y,transport=dt_socket,suspend=y,address=*:9195");
        }
        mojo.appendLiteP2Patch(commandList);
        mojo.appendMavenRepo(commandList);
        commandList.add("-classpath");
        commandList.add(mojo.launcherPath);
        commandList.add("org.eclipse.core.launcher.Main");
        commandList.add("-application");
        commandList.add(getApplication());
        commandList.add("-consolelog");
        if (!StringUtils.isEmpty(mojo.keyRingPath)) {
            commandList.add("-eclipse.keyring");
            commandList.add(mojo.keyRingPath);
        }
        if (!StringUtils.isEmpty(mojo.masterKeyPath)) {
            commandList.add("-eclipse.password");
            commandList.add(mojo.masterKeyPath);
        }
        if (!StringUtils.isEmpty(mojo.eclipseDebug)) {
            commandList.add("-debug");
            commandList.add(mojo.eclipseDebug);
        }
        commandList.add("-data");
        commandList.add(mojo.commandlineWorkspace);

        return commandList;
    }

    /**
     * Scans the whitespace-split MAVEN_CMD_LINE_ARGS for the settings option, so "-s
     * conf/settings.xml" returns "conf/settings.xml" and "--settings=a.xml" returns "a.xml".
     * Otherwise it falls back to the env.MAVEN_SETTINS system property, and returns null when
     * neither is present.
     */
    private String getMavenSettingsFile() {
        String args = mojo.session.getSystemProperties().getProperty("env.MAVEN_CMD_LINE_ARGS");
        if (StringUtils.isNotBlank(args)) {
            List<String> argLines = Arrays.asList(args.split("\\s+"));
            for (int i = 0; i < argLines.size(); i++) {
                String arg = argLines.get(i);
                if (arg.equals("-s") || arg.equals("--settings")) {
                    return argLines.get(i + 1);
                } else if (arg.startsWith("-s=") || arg.startsWith("--settings=")) {
                    return StringUtils.substringAfter(arg, "=");
                }
            }
        }
        String envSettings = mojo.session.getSystemProperties().getProperty("env.MAVEN_SETTINS");
        if (envSettings != null) {
            return envSettings;
        }
        return null;
    }

    /**
     * The enableSystemProxyByDefault flag is always added. The rest runs only when
     * useProxyFromMvnCmd is set, and each proxy type is forwarded only if both its host and port
     * are non-blank.
     */
    protected void initProxyParams(List<String> commandList) {
        commandList.add("-Dtalend.studio.proxy.enableSystemProxyByDefault="
                + mojo.defaultEnableSystemProxy);
        if (!mojo.useProxyFromMvnCmd) {
            return;
        }
        String httpProxyHost = System.getProperty("http.proxyHost");
        String httpProxyPort = System.getProperty("http.proxyPort");
        if (StringUtils.isNotBlank(httpProxyHost) && StringUtils.isNotBlank(httpProxyPort)) {
            String httpUser = System.getProperty("http.proxyUser");
            String httpPassword = System.getProperty("http.proxyPassword");
            String httpNonProxyHosts = System.getProperty("http.nonProxyHosts");

            commandList.add("-Dhttp.proxyHost=" + httpProxyHost);
            commandList.add("-Dhttp.proxyPort=" + httpProxyPort);
            // A password is forwarded only together with a non-blank user.
            if (StringUtils.isNotBlank(httpUser)) {
                commandList.add("-Dhttp.proxyUser=" + httpUser);
                if (StringUtils.isNotBlank(httpPassword)) {
                    commandList.add("-Dhttp.proxyPassword=" + httpPassword);
                }
            }
            if (StringUtils.isNotBlank(httpNonProxyHosts)) {
                commandList.add("-Dhttp.nonProxyHosts=" + httpNonProxyHosts);
            }
        }

        String httpsProxyHost = System.getProperty("https.proxyHost");
        String httpsProxyPort = System.getProperty("https.proxyPort");
        if (StringUtils.isNotBlank(httpsProxyHost) && StringUtils.isNotBlank(httpsProxyPort)) {
            String httpsUser = System.getProperty("https.proxyUser");
            String httpsPassword = System.getProperty("https.proxyPassword");
            String httpsNonProxyHosts = System.getProperty("https.nonProxyHosts");

            commandList.add("-Dhttps.proxyHost=" + httpsProxyHost);
            commandList.add("-Dhttps.proxyPort=" + httpsProxyPort);
            if (StringUtils.isNotBlank(httpsUser)) {
                commandList.add("-Dhttps.proxyUser=" + httpsUser);
                if (StringUtils.isNotBlank(httpsPassword)) {
                    commandList.add("-Dhttps.proxyPassword=" + httpsPassword);
                }
            }
            if (StringUtils.isNotBlank(httpsNonProxyHosts)) {
                commandList.add("-Dhttps.nonProxyHosts=" + httpsNonProxyHosts);
            }
        }

        String socksProxyHost = System.getProperty("socksProxyHost");
        String socksProxyPort = System.getProperty("socksProxyPort");
        if (StringUtils.isNotBlank(socksProxyHost) && StringUtils.isNotBlank(socksProxyPort)) {
            String socksProxyUser = System.getProperty("socksProxyUser");
            // The SOCKS user and password fall back to the java.net.socks.* names only when the
            // socksProxy* property is unset (null), not when it is blank.
            if (socksProxyUser == null) {
                socksProxyUser = System.getProperty("java.net.socks.username");
            }
            String socksProxyPassword = System.getProperty("socksProxyPassword");
            if (socksProxyPassword == null) {
                socksProxyPassword = System.getProperty("java.net.socks.password");
            }
            commandList.add("-DsocksProxyHost=" + socksProxyHost);
            commandList.add("-DsocksProxyPort=" + socksProxyPort);
            if (StringUtils.isNotBlank(socksProxyUser)) {
                commandList.add("-DsocksProxyUser=" + socksProxyUser);
                if (StringUtils.isNotBlank(socksProxyPassword)) {
                    commandList.add("-DsocksProxyPassword=" + socksProxyPassword);
                }
            }
        }

        commandList.add("-Dtalend.studio.proxy.applySystemProps=true");// add Proxy config to command
    }

    private void addCiBuilderVersion(List<String> commandList) {
        // Adds the plugin version from the Maven plugin context, if one is available, so the child
        // can read it as ci.builder.version.
        PluginDescriptor desc = (PluginDescriptor)mojo.getPluginContext().get("pluginDescriptor");
        if(desc !=null && desc.getVersion() !=null) {
            commandList.add("-Dci.builder.version=" + desc.getVersion());
        }
    }

    /**
     * Subclasses can return false to leave Constants.JAVA17_ARGS off the command.
     */
    protected boolean needJavaInternalAccess() {
        return true;
    }

    /**
     * Splits the argument string into tokens, keeping quoted parts whole with their quotes. For
     * example, -Xmx2g "-Dfoo=a b" yields -Xmx2g and "-Dfoo=a b". JAVA17_ARGS and the builder
     * version are added only when the group is non-empty.
     */
    void addAdditionalProperties(String propertyGroup, List<String> commandList) {
        if (propertyGroup != null && propertyGroup.length() > 0) {
            Matcher m = Pattern.compile("([^\"]\\S*|\".+?\")\\s*").matcher(propertyGroup);
            while (m.find()) {
                commandList.add(m.group(1));
            }

            if (needJavaInternalAccess()) {
                commandList.addAll(Constants.JAVA17_ARGS);
            }
            addCiBuilderVersion(commandList);
        }
    }

    /**
     * Each user property starting with prefix plus a dot, and not in EXCLUDE_PROPERTIES, becomes a
     * -D option. For example, studio.foo=bar gives -Dfoo=bar with removePrefix, and talend.x=1
     * gives -Dtalend.x=1 without it.
     */
    void addArrangedProperties(String prefix, boolean removePrefix, List<String> commandList) {
        String prefixField = prefix + ".";
        mojo.session.getUserProperties().entrySet().stream()
                .filter(e -> e.getKey().toString().startsWith(prefixField))
                .filter(e -> !JobBuilder.EXCLUDE_PROPERTIES.contains(e.getKey().toString()))
                .forEach(e -> commandList.add("-D" + (removePrefix?StringUtils.substringAfter(e.getKey().toString(), prefixField):e.getKey().toString()) + "=" + e.getValue()));
    }

    void initLogFile() throws MojoFailureException {
        try {
            File logFile = new File(mojo.commandlineWorkspace + "/ci-builder.log");
            if (!logFile.exists()) {
                logFile.createNewFile();
            }
            // The limit is 10 × 1024 × 1024 = 10485760 bytes; a larger log is deleted and
            // recreated empty, after which the writer appends to it.
            if (logFile.length() > 1024 * 1024 * 10) {
                logFile.delete();
                logFile.createNewFile();
            }
            logWriter = new FileWriter(logFile, true);
        } catch (IOException e) {
            throw new MojoFailureException("Failed to init log file.", e);
        }
    }

    /**
     * Inner class that uses the enclosing Run's logger, logWriter and getExecDir. Exit code 191 is
     * treated as a normal result, like 0, and is returned to the caller.
     */
    class RuntimeExecutor {

        private static final String LOG_ERROR = "ERROR";

        private static final String LOG_OUTPUT = "OUTPUT";

        private static final int EXIT_OK = 0;

        static final int EXIT_CI_RESTART = 191;

        private Process process;

        private List<String> command;

        private Map<String, ERuntimeError> errorsToCheck;

        /**
         * The command is built once, here. Error lines are keyed by their exact original text, and
         * Collectors.toMap throws IllegalStateException if two errors share the same text.
         */
        RuntimeExecutor(Run runner) throws MojoFailureException {
            command = runner.getExecutionCommand();
            errorsToCheck = runner.getErrorsToCheck().stream()
                    .collect(Collectors.toMap(ERuntimeError::getOriginalError, Function.identity()));
        }

        int exec() {
            if (command != null && !command.isEmpty()) {
                try {
                    logger.info("");
                    // Only this logged copy has its password values masked; the real command still
                    // carries them. For example, -Dhttp.proxyPassword=x is logged as
                    // -Dhttp.proxyPassword=***.
                    List<String> logCmd = new ArrayList<>(command);
                    try {
                        for (int i = 0; i < logCmd.size(); i++) {
                            String cmd = logCmd.get(i);
                            if (cmd.contains("-Dhttp.proxyPassword=") ||
                                  cmd.contains("-Dhttps.proxyPassword=") ||
                                    cmd.contains("-DsocksProxyPassword=") ||
                                    cmd.contains("-Djava.net.socks.password=")) {
                                logCmd.set(i, cmd.split("=")[0] + "=***");
                            }
                        }
                    } catch (Throwable e) {
                        logger.error(e); // not blocking running
                    }
                    logger.info("Exec " + String.join(" ", logCmd));

                    process = Runtime.getRuntime().exec(command.toArray(new String[0]), null, getExecDir());

                    // stderr and stdout are drained on separate threads so the child cannot block
                    // on a full pipe while waitFor is waiting.
                    Thread errorReader = new Thread(() -> run(process.getErrorStream(), LOG_ERROR));
                    Thread outputReader = new Thread(() -> run(process.getInputStream(), LOG_OUTPUT));
                    errorReader.start();
                    outputReader.start();
                    int returnValue = process.waitFor();
                    // Joining the readers makes sure all output is logged before the exit code is
                    // acted on.
                    errorReader.join();
                    outputReader.join();
                    if (returnValue != EXIT_OK && returnValue != EXIT_CI_RESTART) {
                        // process is cleared first so exit only logs and calls System.exit(1)
                        // without trying to destroy the finished process.
                        process = null;
                        exit();
                    }
                    return returnValue;
                } catch (Exception e) {
                    logger.error(e);
                }
            }
            // -1 is returned when there is no command or when starting or waiting on the process
            // threw.
            return -1;
        }

        /**
         * Runs on each reader thread, and both threads write to the shared logWriter. The file
         * gets each raw line prefixed by its stream type, such as OUTPUT>text, and is flushed
         * after every line.
         */
        private void run(InputStream in, String type) {
            try {
                Long tick = null;
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                String line = null;
                while ((line = br.readLine()) != null) {
                    tick = checkErrors(line, tick);
                    switch (type) {
                    case LOG_OUTPUT:
                        logger.info(line.replace("[INFO]", ""));
                        break;
                    case LOG_ERROR:
                        logger.error(line.replace("[ERROR]", ""));
                        break;
                    }
                    if (logWriter != null) {
                        logWriter.write(type + ">" + line + Constants.LINE);
                        logWriter.flush();
                    }
                }
            } catch (IOException e) {
                logger.error(e);
            }
        }

        /**
         * Only a whole line that exactly equals a registered original error matches. For a
         * non-delayed error, exit ends the JVM at once, so the timer thread below is started only
         * for delayed errors. That thread spins for about 2000 ms and then calls exit.
         */
        private Long checkErrors(String line, Long tick) {
            if (errorsToCheck != null && !errorsToCheck.isEmpty() && tick == null) {
                ERuntimeError error = errorsToCheck.get(line);
                if (error != null) {
                    if (!error.isDelay()) {
                        logger.error(error.getFriendlyError() != null ? error.getFriendlyError()
                                : error.getOriginalError());
                        exit();
                    }
                    tick = System.currentTimeMillis();
                    Long start = tick;
                    new Thread(() -> {
                        while (System.currentTimeMillis() - start <= 2000) {
                            // wait and check if error exit
                        }
                        exit();
                    }).start();
                    return tick;
                }
            }
            return null;
        }

        List<String> getCommand() {
            return command;
        }

        /**
         * System.exit ends the Maven JVM itself, not just this goal, after destroying the child if
         * it is still alive.
         */
        private void exit() {
            if (process != null && process.isAlive()) {
                logger.info("Terminating sub process...");
                process.destroy();
            }
            logger.info("A fatal error has occured, exiting...");
            System.exit(1);
        }

    }
}
