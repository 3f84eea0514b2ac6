package org.talend.jobbuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;

import org.apache.maven.artifact.repository.ArtifactRepositoryPolicy;
import org.apache.maven.artifact.repository.MavenArtifactRepository;
import org.apache.maven.artifact.repository.layout.DefaultRepositoryLayout;
import org.apache.maven.execution.DefaultMavenExecutionRequest;
import org.apache.maven.execution.DefaultMavenExecutionResult;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.descriptor.PluginDescriptor;
import org.apache.maven.plugin.logging.SystemStreamLog;

/** The mojo as Maven hands it over, with a log that keeps what was written to it. */
public class TestMojos {

    public static class CapturingLog extends SystemStreamLog {

        public final StringBuilder text = new StringBuilder();

        @Override
        public void info(CharSequence content) {
            text.append(content).append('\n');
        }

        @Override
        public void error(CharSequence content) {
            text.append(content).append('\n');
        }
    }

    public static JobBuilder mojo(Path workspace, Path product) {
        DefaultMavenExecutionRequest request = new DefaultMavenExecutionRequest();
        request.setLocalRepository(new MavenArtifactRepository("local", workspace.resolve("m2").toUri().toString(),
                new DefaultRepositoryLayout(), new ArtifactRepositoryPolicy(), new ArtifactRepositoryPolicy()));
        JobBuilder mojo = new JobBuilder();
        mojo.session = new MavenSession(null, null, request, new DefaultMavenExecutionResult());
        mojo.commandlineWorkspace = workspace.toString();
        mojo.productPath = product.toString();
        PluginDescriptor descriptor = new PluginDescriptor();
        descriptor.setVersion("1.0.0-SNAPSHOT");
        mojo.setPluginContext(new HashMap<>(Collections.singletonMap("pluginDescriptor", descriptor)));
        mojo.setLog(new CapturingLog());
        return mojo;
    }

    public static String log(JobBuilder mojo) {
        return ((CapturingLog) mojo.getLog()).text.toString();
    }

    public static Path write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.write(file, text.getBytes("UTF-8"));
    }

    public static Path project(Path workspace, String name, String productVersion) throws IOException {
        return write(workspace.resolve(name).resolve("talend.project"),
                "<xmi:XMI xmlns:xmi=\"http://www.omg.org/XMI\" xmlns:TalendProperties=\"http://www.talend.org/properties\">"
                        + "<TalendProperties:Project label=\"" + name + "\" productVersion=\"" + productVersion
                        + "\"/></xmi:XMI>").getParent();
    }
}
