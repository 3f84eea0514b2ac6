/*
 * Stand-in for the Talend Commandline's Equinox launcher: the real product can not be had here.
 * It prints the -application and -data it was given; when it was given -Dtalend.studio.p2.update that this
 * workspace has not installed yet, it records it there and exits 191 so that it is restarted; else it prints
 * each project of the workspace that it builds and exits 0.
 */
package org.eclipse.core.launcher;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

public class Main {

    private static final int EXIT_RESTART = 191;

    public static void main(String[] args) throws IOException {
        List<String> argList = Arrays.asList(args);
        String application = argList.get(argList.indexOf("-application") + 1);
        String data = argList.get(argList.indexOf("-data") + 1);
        System.out.println("Application: " + application);
        System.out.println("Workspace: " + data);

        String update = System.getProperty("talend.studio.p2.update");
        Path installed = new File(data, ".installed-update").toPath();
        if (update != null && !(Files.exists(installed)
                && update.equals(new String(Files.readAllBytes(installed), StandardCharsets.UTF_8)))) {
            System.out.println("Installing update " + update + ", restart required");
            Files.write(installed, update.getBytes(StandardCharsets.UTF_8));
            System.exit(EXIT_RESTART);
        }
        File[] projects = new File(data).listFiles(f -> new File(f, "talend.project").isFile());
        for (File project : projects) {
            System.out.println("Building project " + project.getName());
        }
        System.exit(0);
    }
}
