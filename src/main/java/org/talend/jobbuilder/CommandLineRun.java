package org.talend.jobbuilder;

import java.util.Arrays;
import java.util.List;

import org.apache.maven.plugin.MojoFailureException;
import org.talend.jobbuilder.model.ERuntimeError;

/**
 * Runs the Talend Commandline application, starting it again for as long as it asks to be restarted.
 */
class CommandLineRun extends Run {

    CommandLineRun(JobBuilder mojo) {
        super(mojo);
    }

    @Override
    Result doRun() throws MojoFailureException {
        initLogFile();
        RuntimeExecutor executor = new RuntimeExecutor(this);
        int exitCode;
        do {
            exitCode = executor.exec();
        } while (exitCode == RuntimeExecutor.EXIT_CI_RESTART);
        if (exitCode == -1) {
            throw new MojoFailureException("Failed to start the Talend Commandline.");
        }
        return Result.SUCCESS;
    }

    @Override
    List<ERuntimeError> getErrorsToCheck() {
        return Arrays.asList(ERuntimeError.values());
    }

    @Override
    String getApplication() {
        return "org.talend.commandline.CommandLine";
    }
}
