package org.talend.jobbuilder.model;

import org.apache.maven.artifact.versioning.ComparableVersion;

/**
 * A Talend product version such as 8.0.1, 8.0.1.20211109_1610 or 8.9.0, ordered as Maven orders versions.
 */
public class Version extends ComparableVersion {

    public Version(String version) {
        super(version == null ? "" : version);
    }
}
