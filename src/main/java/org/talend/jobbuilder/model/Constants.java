package org.talend.jobbuilder.model;

import java.util.Arrays;
import java.util.List;

public class Constants {

    public static final String LINE = System.lineSeparator();

    /** Opens the JDK internals that an Eclipse product reaches into when it runs on Java 17. */
    public static final List<String> JAVA17_ARGS = Arrays.asList(
            "--add-opens=java.base/java.lang=ALL-UNNAMED",
            "--add-opens=java.base/java.lang.reflect=ALL-UNNAMED",
            "--add-opens=java.base/java.io=ALL-UNNAMED",
            "--add-opens=java.base/java.net=ALL-UNNAMED",
            "--add-opens=java.base/java.util=ALL-UNNAMED",
            "--add-opens=java.base/sun.nio.ch=ALL-UNNAMED");
}
