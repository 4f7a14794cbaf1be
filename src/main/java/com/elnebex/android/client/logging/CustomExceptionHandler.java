package com.elnebex.android.client.logging;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes the stack trace of an uncaught exception to a file under localPath, named after the
 * time, then hands the exception on to the handler that was the default before this one.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previousHandler;
    private final String localPath;
    /**
     * Where traces would be uploaded. The address given is a placeholder, so nothing is sent.
     */
    private final String url;

    public CustomExceptionHandler(String localPath, String url) {
        this.localPath = localPath;
        this.url = url;
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StringWriter trace = new StringWriter();
        PrintWriter printWriter = new PrintWriter(trace);
        throwable.printStackTrace(printWriter);
        printWriter.close();

        File dir = new File(localPath);
        dir.mkdirs();
        try {
            FileWriter writer = new FileWriter(new File(dir, System.currentTimeMillis() + ".stacktrace"));
            writer.write(trace.toString());
            writer.close();
        } catch (Exception e) {
            JottaLog.ex(e);
        }

        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
