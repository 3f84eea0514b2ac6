package org.talend.ci.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.talend.jobbuilder.TestMojos.log;
import static org.talend.jobbuilder.TestMojos.mojo;
import static org.talend.jobbuilder.TestMojos.project;
import static org.talend.jobbuilder.TestMojos.write;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.maven.plugin.MojoExecutionException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.jobbuilder.JobBuilder;
import org.talend.jobbuilder.model.Version;

import com.sun.net.httpserver.HttpServer;

class VersionUtilsTest {

	static final String PATCH = "product.version=8.1.0\npatch.name=R2022-01\n";

	@TempDir
	Path dir;

	private void check(String p2Update) throws Exception {
		Path workspace = dir.resolve("ws");
		project(workspace, "P1", "Talend Data Fabric-8.1.0");
		write(dir.resolve("product/.eclipseproduct"), "version=8.0.1\n");
		JobBuilder mojo = mojo(workspace, dir.resolve("product"));
		if (p2Update != null) {
			mojo.session.getUserProperties().setProperty("talend.studio.p2.update", p2Update);
		}
		VersionUtils.create(mojo.getLog()).checkCompatiable(mojo, workspace.toString(), dir.resolve("product").toString());
	}

	@Test
	void projectNewerThanProductFailsUnlessAnUpdateCoversIt() throws Exception {
		assertTrue(assertThrows(MojoExecutionException.class, () -> check(null)).getMessage()
				.contains("The Talend Commandline version 8.0.1 is older than project version."));
		check(write(dir.resolve("update/patch.properties"), PATCH).getParent().toString());
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dir.resolve("update.zip").toFile()))) {
			zip.putNextEntry(new ZipEntry("patch.properties"));
			zip.write(PATCH.getBytes(StandardCharsets.UTF_8));
		}
		check(dir.resolve("update.zip").toString());
	}

	@Test
	void readsAnUpdateOverHttpWithBasicAuth() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String[] authorization = new String[1];
		server.createContext("/update/patch.properties", exchange -> {
			authorization[0] = exchange.getRequestHeaders().getFirst("Authorization");
			exchange.sendResponseHeaders(200, PATCH.length());
			exchange.getResponseBody().write(PATCH.getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		server.start();
		try {
			check("http://user:p%40ss@127.0.0.1:" + server.getAddress().getPort() + "/update");
		} finally {
			server.stop(0);
		}
		assertEquals("Basic " + Base64.getEncoder().encodeToString("user:p@ss".getBytes(StandardCharsets.UTF_8)),
				authorization[0]);
	}

	@Test
	void productVersionComesFromP2BaseWithoutProductFile() throws Exception {
		Path workspace = dir.resolve("ws");
		project(workspace, "P1", "Talend Data Fabric-8.1.0");
		JobBuilder mojo = mojo(workspace, dir.resolve("none"));
		mojo.p2Update = write(dir.resolve("base/.eclipseproduct"), "version=8.0.1\n").getParent().toString();
		assertTrue(assertThrows(MojoExecutionException.class,
				() -> VersionUtils.create(mojo.getLog()).checkCompatiable(mojo, workspace.toString(), dir.resolve("none").toString()))
						.getMessage().contains("version 8.0.1 is older"));
	}

	@Test
	void masksSensitiveUserProperties() throws Exception {
		Path workspace = dir.resolve("ws");
		JobBuilder mojo = mojo(workspace, dir);
		mojo.session.getUserProperties().setProperty("cloud.token", "secret1");
		mojo.session.getUserProperties().setProperty("studio.args", "-Dnexus.password=secret2 -Dx=1");
		project(workspace, "P1", "Talend Data Fabric-8.0.1");
		VersionUtils.create(mojo.getLog()).checkCompatiable(mojo, workspace.toString(), dir.toString());
		assertFalse(log(mojo).contains("secret"));
		assertTrue(log(mojo).contains("cloud.token=******"));
		assertTrue(log(mojo).contains("-Dnexus.password=****** -Dx=1"));
	}

	@Test
	void monthlyVersionComesFromThePatchRecordOrTheUpdateSite() throws Exception {
		JobBuilder mojo = mojo(dir, dir);
		VersionUtils versionUtils = VersionUtils.create(mojo.getLog());
		Path product = write(dir.resolve("a/.eclipseproduct"),
				"version=8.0.1.2021\ntalend.patch.old=8.0.0,R2020-01\ntalend.patch.new=8.0.1.2021,R2021-11\n");
		assertArrayEquals(new String[] { "R2021-11", "8.0.1.2021" }, versionUtils.getProductVersion(product.toString(), mojo));

		product = write(dir.resolve("b/.eclipseproduct"), "version=8.1.0\n");
		Path update = write(dir.resolve("update/patch.properties"), PATCH).getParent();
		write(dir.resolve("b/configuration/.settings/org.talend.studiolite.p2.core.prefs"),
				"talendUpdateSite=" + update.toUri() + "\n");
		assertArrayEquals(new String[] { "R2022-01", "8.1.0" }, versionUtils.getProductVersion(product.toString(), mojo));
	}

	@Test
	void projectVersionSplitsAtTheFirstVersionSegment() throws Exception {
		JobBuilder mojo = mojo(dir, dir);
		Path proj = project(dir, "P1", "Talend-Studio-8.0.1.20211109_1610-SNAPSHOT");
		assertEquals("P1 (Talend-Studio |  | 8.0.1.20211109_1610-SNAPSHOT)",
				VersionUtils.create(mojo.getLog()).buildMessage(proj.toFile()));
	}

	@Test
	void versionsOrderWithQualifiers() {
		assertTrue(new Version("8.0.1.20211109_1610").compareTo(new Version("8.0.1")) > 0);
		assertTrue(new Version("8.0.1.20211109_1610").compareTo(new Version("8.0.1.20220101_0900")) < 0);
		assertTrue(new Version("8.0.1.20211109_1610").compareTo(new Version("8.9.0")) < 0);
		assertEquals(0, new Version(null).compareTo(new Version("")));
	}
}
