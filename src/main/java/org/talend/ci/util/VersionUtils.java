/*
 * Checks whether the projects in a workspace were saved by a product version newer than the
 * installed commandline product, and fails the Maven build unless a configured update location
 * reaches that version. Project versions come from the productVersion attribute in each project's
 * talend.project XML file, split into a branding part and an x.y.z version part. The product
 * version comes from a .eclipseproduct properties file found under the product path or the p2
 * update location, and defaults to 8.9.0 when neither provides one. Update locations (remote URLs,
 * local folders or zip files) each supply a patch.properties file that maps a product version to a
 * patch name. Session properties are logged only after masking values that look sensitive.
 * Instances must come from create so that the logger used on every error path is set.
 */
package org.talend.ci.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.logging.Log;
import org.codehaus.plexus.util.StringUtils;
import org.talend.jobbuilder.JobBuilder;
import org.talend.jobbuilder.model.Version;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class VersionUtils {
	/**
	 * Splits comma-separated update locations in a property, and the fields of patch records in
	 * the .eclipseproduct file.
	 */
	private static final String RECORD_SEPERATOR = ",";

	/**
	 * Keys in .eclipseproduct that start with this prefix are read as patch records in
	 * getProductVersion.
	 */
	private static final String PRE_TALEND_PATCH = "talend.patch"; //$NON-NLS-1$

	/**
	 * Frames the incompatibility message so it stands out in the build output.
	 */
	private static final String enclosure = "\n*****************************************************\n"; //$NON-NLS-1$

	private static final String MASKED_VALUE = "******"; //$NON-NLS-1$

	/**
	 * Case-insensitive. Group 1 keeps the delimiter before the key (dash, whitespace, comma,
	 * slash, semicolon or start of text). Group 2 is the key, which may start with -D and contains
	 * a sensitive word. Group 3 is the value, up to whitespace, comma or semicolon. Example: "a
	 * -Ddb.pwd=x1 b" becomes "a -Ddb.pwd=****** b".
	 */
	private static final Pattern EMBEDDED_SENSITIVE_PROPERTY_PATTERN = Pattern.compile(
			"(?i)([\\-\\s,/;]|^)((?:-D)?[^\\s=]*?(?:password|passwd|pwd|secret|token|credential)[^\\s=]*)=([^\\s,;]+)");

	/**
	 * Assigned only by create; the default constructor leaves it null.
	 */
	private Log logger;

	public static VersionUtils create(Log logger) {
		VersionUtils versionUtils = new VersionUtils();
		versionUtils.logger = logger;
		return versionUtils;
	}

	/**
	 * Each immediate subdirectory that holds a talend.project file is mapped from its directory
	 * name to a [branding, version] pair, and the map is then handed to the map-based overload. A
	 * project whose version cannot be read is logged and left out of the map, so it is never
	 * checked.
	 */
	public void checkCompatiable(JobBuilder mojo, String cmdlineWorkspace, String productPath)
			throws MojoExecutionException {
		File workspace = new File(cmdlineWorkspace);
		Map<String, String[]> proj2Versions = Collections.synchronizedMap(new HashMap<String, String[]>());
		Stream.of(workspace.listFiles(File::isDirectory)).forEach(file -> {
			File talendProjectFile = new File(file, "talend.project"); //$NON-NLS-1$
			if (talendProjectFile.isFile() && talendProjectFile.exists()) {
				try {
					proj2Versions.put(file.getName(), getProjectVersion(file));
				} catch (Exception e) {
					logger.error(e.getMessage());
				}
			}
		});

		checkCompatiable(mojo, proj2Versions, productPath);
	}

	/**
	 * Both elements are empty strings when the project file is absent, cannot be parsed, or has no
	 * productVersion attribute.
	 */
	public String[] getProjectVersion(File file) {
		String projectBrandingVersion = getProjectVersionWithBranding(file);
		return splitProductVersionAndBranding(projectBrandingVersion);
	}

	/**
	 * The product path comes from the product.path user property when it is set, otherwise from
	 * the argument. The product version is read from .eclipseproduct there; if that file is
	 * missing, 8.9.0 is used unless p2Update points to a product file. Projects newer than the
	 * product are collected first. Any project that the highest version found at the update
	 * locations still does not cover causes a MojoExecutionException.
	 */
	public void checkCompatiable(JobBuilder mojo, Map<String, String[]> proj2Versions, String productPath)
			throws MojoExecutionException {
		MavenSession session = mojo.session;
		String[] productVersion = null;

		// Both property sets go through maskedProperties so that secrets passed with -D never
		// reach the log.
		logger.info("user props: " + maskedProperties(session.getUserProperties()) + ", sys props: " //$NON-NLS-1$ //$NON-NLS-2$
				+ maskedProperties(session.getSystemProperties()) + ", proj2Versions: " + proj2Versions.toString() //$NON-NLS-1$
				+ ", productPath: " + productPath); //$NON-NLS-1$

		String prop_productPath = productPath;
		if (session.getUserProperties().containsKey("product.path")) { //$NON-NLS-1$
			prop_productPath = session.getUserProperties().getProperty("product.path"); //$NON-NLS-1$
		}

		String ppath = Paths.get(prop_productPath, ".eclipseproduct").toAbsolutePath().toString(); //$NON-NLS-1$

		if (new File(ppath).exists()) {
			try {
				productVersion = getProductVersion(ppath, mojo);
			} catch (IOException e) {
				logger.error(e.getMessage());
			}

		} else {
			// Index 0 (the monthly version) stays null on this path; only index 1 is used below.
			productVersion = new String[2];
			// default product version when no product file is found
			productVersion[1] = "8.9.0"; //$NON-NLS-1$ 
			// the p2 update location may carry its own product file
			String originP2 = mojo.p2Update;
			if (StringUtils.isNotBlank(originP2)) {
				// if has http return the version
				if (originP2.startsWith("http")) { //$NON-NLS-1$
					// URI.resolve replaces the last path segment unless the path ends in a slash.
					// For example, ".../site" would resolve to ".../.eclipseproduct" instead of
					// ".../site/.eclipseproduct".
					if (!originP2.endsWith("/")) { //$NON-NLS-1$
						originP2 += "/"; //$NON-NLS-1$
					}
					try (InputStream openStream = new URL(originP2).toURI().resolve(".eclipseproduct").toURL() //$NON-NLS-1$
							.openStream()) {
						Properties prop = new Properties();
						prop.load(openStream);
						String productFileVersion = prop.getProperty("version"); //$NON-NLS-1$

						// studio should not be blank.
						if (productFileVersion != null && !"".equals(productFileVersion)) { //$NON-NLS-1$
							productVersion[1] = productFileVersion;
						}
					} catch (IOException | URISyntaxException ioe) {
						logger.error(ioe.getMessage());
					}
				} else if (new File(originP2).isDirectory() && new File(originP2, ".eclipseproduct").exists()) { //$NON-NLS-1$
					try {
						productVersion = getProductVersion(new File(originP2, ".eclipseproduct").getAbsolutePath(), mojo); //$NON-NLS-1$
					} catch (IOException e) {
						logger.error(e.getMessage());
					}
				}
			}
		}
		// Only index 1 (the studio version) takes part in the comparison.
		Version prodVersion = new Version(productVersion[1]);

		Map<String, Version> greaterThanStudioMap = new HashMap<String, Version>();
		// Find projects that are greater than commandline
		for (String proj : proj2Versions.keySet()) {
			Version projVersion = new Version(proj2Versions.get(proj)[1]);
			// A positive result means the project was saved by a newer product than the one
			// installed.
			if (projVersion.compareTo(prodVersion) > 0) {
				greaterThanStudioMap.put(proj, projVersion);
			}
		}

		// has projects that are greater than commandline
		if (greaterThanStudioMap.size() > 0) {
			// Precedence for the update location: user talend.studio.p2.update, then user
			// patch.path. The system properties are consulted in the same order only when both
			// user values are empty.
			String prop_p2update = session.getUserProperties().getProperty("patch.path");
			if (session.getUserProperties().containsKey("talend.studio.p2.update")) {
				prop_p2update = session.getUserProperties().getProperty("talend.studio.p2.update");
			}

			if (StringUtils.isEmpty(prop_p2update)) {
				prop_p2update = session.getSystemProperties().getProperty("patch.path");
				if (session.getSystemProperties().containsKey("talend.studio.p2.update")) {
					prop_p2update = session.getSystemProperties().getProperty("talend.studio.p2.update");
				}
			}

			// Only logged here; with no update location, every newer project remains and the
			// exception below is thrown.
			if (StringUtils.isEmpty(prop_p2update)) {
				logger.error("prop_p2update is empty!");
			}

			// properties key is product version, value is monthly version
			// e.g. 8.9.0, BPMP-001.005.05_20211026_1003-patch-SNAPSHOT.zip
			String higestMonthly = ""; //$NON-NLS-1$

			if (StringUtils.isNotBlank(prop_p2update)) {
				// p2.update may list several comma-separated locations
				Map<String, String> p2updateVersions = getP2updateVersions(prop_p2update.split(RECORD_SEPERATOR), mojo);
				logger.info("size of p2updateVersions: " + p2updateVersions.size());
				Version higestInUpdate = null;
				// Keeps the highest product version found across all locations, together with its
				// patch name. Null keys, which come from a patch.properties file without
				// product.version, are skipped.
				for (String p2updateVersion : p2updateVersions.keySet()) {
					if (p2updateVersion != null) {
						Version updateVersion = new Version(p2updateVersion);
						if (higestInUpdate == null || updateVersion.compareTo(higestInUpdate) > 0) {
							higestInUpdate = updateVersion;
							higestMonthly = p2updateVersions.get(p2updateVersion);
						}
					}
				}

				// if has higest version in update
				if (higestInUpdate != null) {
					// A project is dropped when the update's version is at least the project's
					// version. Example: product 8.0.1, update 8.9.0, project 8.9.0 is dropped,
					// while a project at 9.0.0 stays and triggers the exception.
					Iterator<String> iterator = greaterThanStudioMap.keySet().iterator();
					while (iterator.hasNext()) {
						Version version = greaterThanStudioMap.get(iterator.next());
						// check again if update version is greater than project
						// version,
						// if not remove it from greaterThanStudioMap
						if (version.compareTo(higestInUpdate) <= 0) {
							iterator.remove();
						}
					}
				}
			}
			if (greaterThanStudioMap.size() > 0) {
				String talendcmdVersion = productVersion[1];
				// isEmpty also covers null, which getProductVersion can leave at index 1.
				if (StringUtils.isEmpty(talendcmdVersion)) {
					talendcmdVersion = higestMonthly;
				}
				throw new MojoExecutionException(enclosure + "The Talend Commandline version " + talendcmdVersion //$NON-NLS-1$
						+ " is older than project version. Use -Dtalend.studio.p2.update to change the update URL to match or supersede the project version and try again." + enclosure); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Masks into a fresh Properties object, so the session's own properties are left unchanged.
	 */
	private String maskedProperties(Properties properties) {
		if (properties == null || properties.isEmpty()) {
			return "{}"; //$NON-NLS-1$
		}

		Properties masked = new Properties();
		for (String name : properties.stringPropertyNames()) {
			masked.setProperty(name, maskPropertyValue(name, properties.getProperty(name)));
		}
		return masked.toString();
	}

	/**
	 * When the key itself is sensitive the whole value is hidden; otherwise only key=value
	 * assignments embedded in the value are masked. A null key is treated as empty.
	 */
	private String maskPropertyValue(String key, String value) {
		if (value == null) {
			return null;
		}
		String normalizedKey = key == null ? "" : key.toLowerCase(); //$NON-NLS-1$
		if (containsSensitiveKeyword(normalizedKey)) {
			return MASKED_VALUE;
		}
		return maskEmbeddedSensitiveAssignments(value);
	}

	/**
	 * Plain substring checks, so a key such as "accessTokenUrl" (lowercased before the call) also
	 * matches.
	 */
	private boolean containsSensitiveKeyword(String text) {
		return text.contains("password") //$NON-NLS-1$
				|| text.contains("passwd") //$NON-NLS-1$
				|| text.contains("pwd") //$NON-NLS-1$
				|| text.contains("secret") //$NON-NLS-1$
				|| text.contains("token") //$NON-NLS-1$
				|| text.contains("credential"); //$NON-NLS-1$
	}

	/**
	 * appendReplacement and appendTail rebuild the string with every match rewritten.
	 * quoteReplacement stops a $ or \ in the captured key from being read as a group reference.
	 */
	private String maskEmbeddedSensitiveAssignments(String value) {
		Matcher matcher = EMBEDDED_SENSITIVE_PROPERTY_PATTERN.matcher(value);
		StringBuffer maskedValue = new StringBuffer();
		while (matcher.find()) {
			matcher.appendReplacement(maskedValue,
					Matcher.quoteReplacement(matcher.group(1) + matcher.group(2) + "=" + MASKED_VALUE)); //$NON-NLS-1$
		}
		matcher.appendTail(maskedValue);
		return maskedValue.toString();
	}

	/**
	 * Each location contributes one entry, keyed by its product.version with the patch.name as
	 * value. A later location with the same product version overwrites an earlier one. A location
	 * that fails to load is logged and skipped, so the map can be empty.
	 */
	private Map<String, String> getP2updateVersions(String[] p2Uris, JobBuilder mojo) throws MojoExecutionException {
		Map<String, String> p2updateVersions = new HashMap<String, String>();
		for (String p2uri : p2Uris) {
			if (p2uri.startsWith("http")) { //$NON-NLS-1$
				if (!p2uri.endsWith("/")) { //$NON-NLS-1$
					p2uri += "/"; //$NON-NLS-1$
				}
				try {
					URL url = new URL(p2uri).toURI().resolve("patch.properties").toURL(); //$NON-NLS-1$
					URLConnection conn = url.openConnection();
					// Adds Basic authentication only when credentials are found for this location.
					String credentials = Utils.getBasicAuthCredentials(p2uri, mojo.getP2UserAndPwd(p2uri), mojo.getLog());
					if (!StringUtils.isEmpty(credentials)) {
						conn.addRequestProperty("Authorization", "Basic " + credentials); //$NON-NLS-1$ //$NON-NLS-2$
					}
					InputStream openStream = conn.getInputStream();
					Properties prop = new Properties();
					prop.load(openStream);
					p2updateVersions.put(prop.getProperty("product.version"), prop.getProperty("patch.name")); //$NON-NLS-1$//$NON-NLS-2$
				} catch (IOException | URISyntaxException ioe) {
					logger.error(ioe.getMessage());
				}
			} else { // local folder or zip file
				File updatefile = new File(p2uri);
				// An extracted update folder is read directly from its patch.properties file.
				if (updatefile.isDirectory()) {// support using extracted folder
					File patchProps = updatefile.toPath().resolve("patch.properties").toFile(); //$NON-NLS-1$
					try (BufferedReader reader = Files.newBufferedReader(patchProps.toPath(),
							StandardCharsets.UTF_8)) {
						Properties prop = new Properties();
						prop.load(reader);
						p2updateVersions.put(prop.getProperty("product.version"), prop.getProperty("patch.name")); //$NON-NLS-1$//$NON-NLS-2$
					} catch (IOException ioe) {
						logger.error(ioe.getMessage());
					}
				} else if (updatefile.isFile() && p2uri.endsWith("zip")) { //$NON-NLS-1$
					try (ZipFile zipfile = new ZipFile(updatefile);
							InputStream openStream = zipfile.getInputStream(zipfile.getEntry("patch.properties"))) { //$NON-NLS-1$
						Properties prop = new Properties();
						prop.load(openStream);
						p2updateVersions.put(prop.getProperty("product.version"), prop.getProperty("patch.name")); //$NON-NLS-1$//$NON-NLS-2$
					} catch (IOException e) {
						logger.error(e.getMessage());
					}
				}
			}
		}

		return p2updateVersions;
	}

	/**
	 * 
	 * @param projectFile
	 * @return name (branding | monthly | version) format
	 */
	public String buildMessage(File projectFile) {
		// Example: directory "demo", productVersion "Brand-8.0.1.20211109_1610" and last.patch
		// "P1" give "demo (Brand | P1 | 8.0.1.20211109_1610)".
		String monthly = ""; //$NON-NLS-1$
		String branding = ""; //$NON-NLS-1$
		String version = ""; //$NON-NLS-1$

		monthly = getMonthlyVersion(projectFile);

		String brandingVersion = getProjectVersionWithBranding(projectFile);
		String[] bv = splitProductVersionAndBranding(brandingVersion);
		branding = bv[0];
		version = bv[1];

		return buildPatternMsg(projectFile.getName(), branding, monthly, version);
	}

	/**
	 * Reads the last applied patch from the project's settings.
	 * 
	 * @param projFile
	 * @return the monthly version, or an empty string if there is no settings file
	 */
	public String getMonthlyVersion(File projFile) {

		String monthlyPatch = ""; //$NON-NLS-1$
		// Reads .settings/org.talend.core.tis.prefs inside the project directory.
		File preffile = projFile.toPath().resolve(".settings").resolve("org.talend.core.tis.prefs").toFile(); //$NON-NLS-1$ //$NON-NLS-2$

		if (preffile.exists()) {
			try (BufferedReader reader = Files.newBufferedReader(preffile.toPath(), StandardCharsets.UTF_8)) {
				Properties prop = new Properties();
				prop.load(reader);
				// getProperty returns null when the file exists but has no last.patch key.
				monthlyPatch = prop.getProperty("last.patch"); //$NON-NLS-1$
			} catch (Exception e) {
				logger.error(e);
			}
		}
		return monthlyPatch;
	}

	/**
	 * Returns the productVersion attribute of the first TalendProperties:Project element. The
	 * result is an empty string when the file is missing, the parse fails, or the element is
	 * absent.
	 */
	public String getProjectVersionWithBranding(File projFile) {
		String fullProductVersion = ""; //$NON-NLS-1$

		File talendProjectFile = new File(projFile, "talend.project"); //$NON-NLS-1$

		Document document = null;
		if (talendProjectFile.exists()) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// no external entities or DTDs are resolved
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
				factory.setXIncludeAware(false);
				factory.setExpandEntityReferences(false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				document = builder.parse(talendProjectFile);

			} catch (Exception e) {
				logger.error("Failed to parse " + talendProjectFile, e);
			}
		}

		if (document != null) {
			// The factory is not namespace-aware, so the prefixed tag name is matched literally.
			NodeList children = document.getElementsByTagName("TalendProperties:Project"); //$NON-NLS-1$
			if (children.getLength() > 0) {
				Element projItem = (Element) children.item(0);
				fullProductVersion = projItem.getAttribute("productVersion"); //$NON-NLS-1$
			}
		}
		return fullProductVersion;
	}

	/**
	 * Splits on hyphens. The first segment containing an x.y.z run starts the version, and every
	 * later segment is appended with its hyphen. Example: "Brand-7.3.1-SNAPSHOT" gives ["Brand",
	 * "7.3.1-SNAPSHOT"]. If no segment matches, the version is empty and the whole input becomes
	 * the branding.
	 */
	public String[] splitProductVersionAndBranding(String fullProductVersion) {
		StringBuffer versionStr = new StringBuffer();
		if (fullProductVersion != null) {
			String[] splitStr = fullProductVersion.split("-"); //$NON-NLS-1$
			// the version starts at the first segment shaped like x.y.z
			Pattern pattern = Pattern.compile("((\\d+\\.){2}\\d.*)"); //$NON-NLS-1$
			boolean find = false;
			for (String str : splitStr) {
				if (find) {
					versionStr.append("-").append(str); //$NON-NLS-1$
				} else {
					Matcher matcher = pattern.matcher(str);
					if (matcher.find()) {
						find = true;
						versionStr.append(str);
					}
				}
			}

		}
		// the branding is what remains before the version
		String branding = fullProductVersion == null ? "" : fullProductVersion.replace(versionStr.toString(), ""); //$NON-NLS-1$ //$NON-NLS-2$
		// Removes the hyphen that separated the branding from the version.
		if (branding.endsWith("-")) { //$NON-NLS-1$
			branding = branding.substring(0, branding.length() - 1);
		}
		return new String[] { branding, versionStr.toString() };
	}

	/**
	 * Either element of the result may be null: index 1 when the file has no version, and index 0
	 * when no monthly version can be found.
	 */
	public String[] getProductVersion(String eclipseProduct, JobBuilder mojo) throws IOException, MojoExecutionException {
		String[] productVersion = new String[2]; // index 0 for monthly
													// version, 1 for studio
													// version.

		File eclipseProductFile = new File(eclipseProduct);
		if (eclipseProduct != null && eclipseProductFile.exists()) {
			try (FileInputStream in = new FileInputStream(eclipseProductFile)) {
				Properties prop = new Properties();
				prop.load(in);
				String productFileVersion = prop.getProperty("version"); //$NON-NLS-1$

				// studio should not be blank.
				if (productFileVersion != null && !"".equals(productFileVersion)) { //$NON-NLS-1$
					productVersion[1] = productFileVersion;
				}

				Set<Object> keySet = prop.keySet();

				// A patch record whose value contains the studio version is split on commas, and
				// its second field becomes the monthly version. Example: a value "8.0.1,P7,x"
				// gives "P7".
				for (Object key : keySet) {
					String patchKey = key.toString();
					if (patchKey.startsWith(PRE_TALEND_PATCH)) {
						String property = prop.getProperty(patchKey);
						// a patch entry mentioning the product version is a
						// comma-separated record; its second field is taken
						// as the monthly version
						if (property.contains(productFileVersion)) {
							String[] values = property.split(RECORD_SEPERATOR);
							productVersion[0] = values[1];
						}
					}
				}

			}

			// Fallback: next to the .eclipseproduct file, reads talendUpdateSite from
			// configuration/.settings/org.talend.studiolite.p2.core.prefs. The URL's file part is
			// treated as a local update location, and the patch name listed there for the studio
			// version is looked up.
			if (productVersion[0] == null) { // fall back to the update site configured in the installation
				File cmdInstallPathFile = new File(eclipseProduct).getParentFile();
				File file = cmdInstallPathFile.toPath().resolve("configuration").resolve(".settings") //$NON-NLS-1$ //$NON-NLS-2$
						.resolve("org.talend.studiolite.p2.core.prefs").toFile(); //$NON-NLS-1$
				if (file.exists()) {
					try (FileInputStream in = new FileInputStream(file)) {
						Properties prop = new Properties();
						prop.load(in);
						String talendUpdateSite = prop.getProperty("talendUpdateSite"); //$NON-NLS-1$
						if (StringUtils.isNotBlank(talendUpdateSite)) {
							String file2 = new URL(talendUpdateSite).getFile();
							Map<String, String> p2updateVersions = getP2updateVersions(new String[] { file2 }, mojo);
							productVersion[0] = p2updateVersions.get(productVersion[1]);
						}
					}
				}
			}
		}
		return productVersion;
	}

	/**
	 * 
	 * @param projectName
	 * @param branding
	 * @param monthly
	 * @param version
	 * @return build format : projectName (branding | monthly | version)
	 */
	public static String buildPatternMsg(String projectName, String branding, String monthly, String version) {
		// Pure string assembly; null arguments appear as the text "null".
		return projectName + " (" + branding + " | " + monthly + " | " + version + ")"; //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
	}

}
