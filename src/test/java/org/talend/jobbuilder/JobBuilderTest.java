package org.talend.jobbuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.talend.jobbuilder.TestMojos.log;
import static org.talend.jobbuilder.TestMojos.mojo;
import static org.talend.jobbuilder.TestMojos.project;
import static org.talend.jobbuilder.TestMojos.write;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.maven.model.Profile;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.project.MavenProject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.jobbuilder.model.Constants;

class JobBuilderTest {

    static final Path PRODUCT = Paths.get("stubs/product").toAbsolutePath();

    @TempDir
    Path dir;

    @Test
    void buildsTheWorkspaceWithTheCommandlineAndRestartsItForAnUpdate() throws Exception {
        Path workspace = dir.resolve("ws");
        Path proj = project(workspace, "P1", "Talend Cloud Data Integration-8.0.1.20211109_1610");
        write(proj.resolve(".settings/org.talend.core.tis.prefs"), "last.patch=R2021-11\n");
        JobBuilder mojo = mojo(workspace, PRODUCT);
        mojo.execute();
        assertTrue(log(mojo).contains("P1 (Talend Cloud Data Integration | R2021-11 | 8.0.1.20211109_1610)"));
        String ciLog = new String(Files.readAllBytes(workspace.resolve("ci-builder.log")), "UTF-8");
        assertTrue(ciLog.contains("OUTPUT>Workspace: " + workspace));
        assertTrue(ciLog.endsWith("OUTPUT>Building project P1" + Constants.LINE));

        mojo = mojo(workspace, PRODUCT);
        mojo.session.getUserProperties().setProperty("talend.studio.p2.update", dir.toString());
        mojo.execute();
        assertTrue(log(mojo).contains("Installing update " + dir + ", restart required\n"));
        assertTrue(log(mojo).endsWith("Building project P1\n"));
    }

    @Test
    void failsWithoutLauncher() throws Exception {
        JobBuilder mojo = mojo(dir, dir);
        assertEquals("Can not find equinox launcher!", assertThrows(MojoFailureException.class, mojo::execute).getMessage());
    }

    private List<String> command(JobBuilder mojo) throws MojoFailureException {
        mojo.launcherPath = "launcher.jar";
        return new CommandLineRun(mojo).getExecutionCommand();
    }

    @Test
    void forwardsProxyPropertiesOnlyWhenAsked() throws Exception {
        System.setProperty("http.proxyHost", "proxy");
        System.setProperty("http.proxyPort", "3128");
        try {
            JobBuilder mojo = mojo(dir, dir);
            assertFalse(command(mojo).contains("-Dhttp.proxyHost=proxy"));
            mojo.useProxyFromMvnCmd = true;
            assertTrue(command(mojo).contains("-Dhttp.proxyHost=proxy"));
            assertTrue(command(mojo).contains("-Dhttp.proxyPort=3128"));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    void forwardsUserProperties() throws Exception {
        JobBuilder mojo = mojo(dir, dir);
        mojo.session.getUserProperties().setProperty("install.a", "1");
        mojo.session.getUserProperties().setProperty("studio.b", "2");
        mojo.session.getUserProperties().setProperty("talend.c", "3");
        mojo.session.getUserProperties().setProperty("talend.studio.p2.base", "base");
        mojo.session.getUserProperties().setProperty("talend.studio.p2.update", "update");
        List<String> command = command(mojo);
        assertTrue(command.containsAll(Arrays.asList("-Da=1", "-Db=2", "-Dtalend.c=3")));
        assertFalse(command.contains("-Dtalend.studio.p2.base=base"));
        assertEquals(1, Collections.frequency(command, "-Dtalend.studio.p2.update=update"));
    }

    private boolean publishesToCloud(boolean cloudToken, String... profileIds) throws Exception {
        JobBuilder mojo = mojo(dir, dir);
        MavenProject project = new MavenProject();
        for (String id : profileIds) {
            Profile profile = new Profile();
            profile.setId(id);
            project.getActiveProfiles().add(profile);
        }
        mojo.session.setCurrentProject(project);
        if (cloudToken) {
            mojo.session.getUserProperties().setProperty("service.url", "https://cloud");
            mojo.session.getUserProperties().setProperty("cloud.token", "token");
        }
        return command(mojo).contains("-Dpublish.cloud=true");
    }

    @Test
    void publishesToCloudOnlyWithoutDockerOrNexus() throws Exception {
        assertTrue(publishesToCloud(true));
        assertTrue(publishesToCloud(false, "cloud-publisher"));
        assertFalse(publishesToCloud(true, "docker"));
        assertFalse(publishesToCloud(false, "cloud-publisher", "nexus"));
        assertFalse(publishesToCloud(false, "other"));
    }

    @Test
    void takesMavenSettingsFromTheCommandLine() throws Exception {
        JobBuilder mojo = mojo(dir, dir);
        mojo.session.getSystemProperties().setProperty("env.MAVEN_CMD_LINE_ARGS", "-B -s /a/settings.xml install");
        assertTrue(command(mojo).contains("-Dmaven.settings=/a/settings.xml"));
        mojo.session.getSystemProperties().setProperty("env.MAVEN_CMD_LINE_ARGS", "--settings=/b.xml install");
        assertTrue(command(mojo).contains("-Dmaven.settings=/b.xml"));
    }

    @Test
    void addsJava17OptionsAndVersionOnlyWithJvmArguments() throws Exception {
        JobBuilder mojo = mojo(dir, dir);
        List<String> command = command(mojo);
        assertFalse(command.contains(Constants.JAVA17_ARGS.get(0)));
        assertFalse(command.contains("-Dci.builder.version=1.0.0-SNAPSHOT"));
        mojo.jvmArguments = "-Xmx1g \"-Dx=a b\"";
        command = command(mojo);
        assertTrue(command.containsAll(Arrays.asList("-Xmx1g", "\"-Dx=a b\"", "-Dci.builder.version=1.0.0-SNAPSHOT")));
        assertTrue(command.containsAll(Constants.JAVA17_ARGS));
    }
}
