// Stand-in for the native driver runtime of the driver packs (com.torrofen.drv), which can't be had:
// one running pack library, here the Debian program DrvRuntime started for it. Only the members the
// drivers call.
package com.torrofen.drv;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A driver program run by {@link DrvRuntime}: its standard input takes the driver's data, its
 * standard output (or, for an IJS server told OutputFD=2, its standard error) carries the printer
 * data, which {@link #redirectOutput} sends on. Whatever else the program writes to its standard
 * error is its log; the lines a CUPS filter starts with "ERROR:" are its error, and so is the log
 * of a program that ended with a status other than 0.
 */
public class DrvProcess {
    private final Process process;
    /** The program's log; DrvRuntime's own IJS server writes into it too. */
    private final StringBuffer log;
    /** Takes in the standard error: into the log, or, once it is the printer data, to the output. */
    private final Pump errors;
    private Pump output;

    DrvProcess(Process process, StringBuffer log) {
        this.process = process;
        this.log = log;
        this.errors = new Pump(process.getErrorStream(), null);
    }

    /**
     * Sends the printer data the program writes, from its standard error when {@code errorStream}
     * is set, else from its standard output, to {@code out} as it comes. The last argument (the
     * request's mirror flag, false in every driver) changes nothing here.
     */
    public void redirectOutput(OutputStream out, boolean errorStream, boolean mirror) {
        if (errorStream) {
            errors.sendTo(out);
        } else {
            output = new Pump(process.getInputStream(), out);
        }
    }

    public void setOutput(OutputStream out, boolean errorStream, boolean mirror) {
        redirectOutput(out, errorStream, mirror);
    }

    /** The program's standard input. */
    public OutputStream getInput() {
        return process.getOutputStream();
    }

    public OutputStream getOutputStream() {
        return getInput();
    }

    /** The program's standard output, for a program that answers its driver there (IJS). */
    public InputStream getInputStream() {
        return process.getInputStream();
    }

    /** The program's log so far. */
    public String getLog() {
        return log.toString();
    }

    /**
     * The program's error, or null: its "ERROR:" lines, a failure to send its printer data on, or
     * once it has ended with a status other than 0, its log (or that status).
     */
    public String getError() {
        StringBuilder error = new StringBuilder();
        for (String line : log.toString().split("\n")) {
            if (line.startsWith("ERROR:")) {
                error.append(error.length() > 0 ? "\n" : "").append(line.substring(6).trim());
            }
        }
        if (error.length() > 0) {
            return error.toString();
        }
        if (output != null && output.failure != null) {
            return output.failure.toString();
        }
        if (errors.failure != null) {
            return errors.failure.toString();
        }
        if (!process.isAlive() && process.exitValue() != 0) {
            return log.length() > 0 ? log.toString().trim() : "exit status " + process.exitValue();
        }
        return null;
    }

    /** The error, or else the log, for a message. */
    public String getErrorText() {
        String error = getError();
        return error != null ? error : getLog();
    }

    /** Waits until the log holds what the program has written to its standard error so far. */
    public void readErrors() {
        errors.drain();
    }

    /** Waits until the program has closed its standard error, and the log holds all of it. */
    public void readAllErrors() {
        errors.finish();
    }

    /**
     * Waits for the program to end and for its printer data to be sent on, and gives its exit
     * status.
     */
    public int waitFor() throws IOException {
        try {
            int status = process.waitFor();
            if (output != null) {
                output.join();
            }
            errors.join();
            return status;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("driver program: " + e.getMessage());
        }
    }

    /** Ends the program if it still runs, and waits for it. */
    public void stop() {
        process.destroy();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void destroy() {
        stop();
    }

    public void release() {
        stop();
    }

    /** Copies a stream of the program, as it comes, to an output or (with none) into the log. */
    private final class Pump extends Thread {
        private final InputStream in;
        private volatile OutputStream out;
        volatile IOException failure;

        Pump(InputStream in, OutputStream out) {
            super("driver program stream");
            this.in = in;
            this.out = out;
            setDaemon(true);
            start();
        }

        void sendTo(OutputStream out) {
            this.out = out;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[16384];
            try {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    OutputStream target = out;
                    if (target == null) {
                        log.append(new String(buffer, 0, n, StandardCharsets.ISO_8859_1));
                    } else if (failure == null) {
                        try {
                            target.write(buffer, 0, n);
                            target.flush();
                        } catch (IOException e) {
                            // the rest is read and dropped, so that the program does not stop on a
                            // full pipe; the failure is the program's error
                            failure = e;
                        }
                    }
                }
            } catch (IOException e) {
                // the stream ended with the program
            }
        }

        /** Waits while what the program has written is still there to read. */
        void drain() {
            try {
                while (isAlive() && in.available() > 0) {
                    Thread.sleep(1);
                }
            } catch (IOException | InterruptedException e) {
                // the stream is closed: nothing is left to read
            }
        }

        void finish() {
            try {
                join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
