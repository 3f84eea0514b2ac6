package org.talend.jobbuilder;

import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.talend.ci.util.VersionUtils;

/**
 * Builds the projects of a workspace with the Talend Commandline.
 */
@Mojo(name = "build", requiresProject = false)
public class JobBuilder extends AbstractMojo {

    /** Written by {@link #appendLiteP2Patch(List)}, so not forwarded as user properties. */
    static final List<String> EXCLUDE_PROPERTIES = Arrays.asList("talend.studio.p2.base", "talend.studio.p2.update");

    @Parameter(defaultValue = "${session}", readonly = true)
    public MavenSession session;

    @Parameter(property = "talend.studio.p2.base")
    public String p2Update;

    @Parameter(property = "product.path", required = true)
    String productPath;

    @Parameter(property = "commandlineWorkspace", required = true)
    String commandlineWorkspace;

    @Parameter(property = "launcherPath")
    String launcherPath;

    @Parameter(property = "jvmArguments")
    String jvmArguments;

    @Parameter(property = "debug", defaultValue = "false")
    boolean debug;

    @Parameter(property = "keyRingPath")
    String keyRingPath;

    @Parameter(property = "masterKeyPath")
    String masterKeyPath;

    @Parameter(property = "eclipseDebug")
    String eclipseDebug;

    @Parameter(property = "defaultEnableSystemProxy", defaultValue = "false")
    boolean defaultEnableSystemProxy;

    @Parameter(property = "useProxyFromMvnCmd", defaultValue = "false")
    boolean useProxyFromMvnCmd;

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        VersionUtils versionUtils = VersionUtils.create(getLog());
        Stream.of(new File(commandlineWorkspace).listFiles(f -> new File(f, "talend.project").isFile()))
                .forEach(project -> getLog().info(versionUtils.buildMessage(project)));
        versionUtils.checkCompatiable(this, commandlineWorkspace, productPath);
        new CommandLineRun(this).run();
    }

    /**
     * @return the decoded user:password of the url's user info, null when it has none
     */
    public String getP2UserAndPwd(String url) {
        return URI.create(url).getUserInfo();
    }

    void appendLiteP2Patch(List<String> commandList) {
        if (StringUtils.isNotBlank(p2Update)) {
            commandList.add("-Dtalend.studio.p2.base=" + p2Update);
        }
        String p2Patch = session.getUserProperties().getProperty("talend.studio.p2.update",
                session.getUserProperties().getProperty("patch.path"));
        if (StringUtils.isNotBlank(p2Patch)) {
            commandList.add("-Dtalend.studio.p2.update=" + p2Patch);
        }
    }

    void appendMavenRepo(List<String> commandList) {
        commandList.add("-Dmaven.repository=global");
    }
}
