/*
 * Redirects the process's standard output and error into a per-instance log file in a logs folder
 * under the working directory, rotating it once it reaches 5 MB, and logs uncaught exceptions
 * there. install must run first; info and fatal then write through the redirected streams, and
 * fatal also shows an error dialog naming the log file and exits. Standard error passes through a
 * line filter that replaces the socket-closed and end-of-stream exception lines with one info line
 * and drops the stack trace lines after them.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;

/**
 * Client-side crash diagnostics.
 *
 * Redirects standard output and error to a rotating log file and reports
 * fatal startup errors to the player with the log location.
 */
public final class ClientDiagnostics {
    private static final long MAX_LOG_BYTES = 5L * 1024L * 1024L;
    private static final String DISCONNECT_FILTER_MARKER =
            "ANYING_EXPECTED_DISCONNECT_FILTER_V1";
    private static final String MULTI_INSTANCE_MARKER =
            "ANYING_CLIENT_MULTI_INSTANCE_LOGS_V1";
    /**
     * Set by install; fatal falls back to the default client.log path while it is still null.
     */
    private static File logFile;

    private ClientDiagnostics() {
    }

    public static synchronized void install() {
        try {
            // If the folder can't be created, install returns before redirecting anything, leaving
            // the original streams.
            File dir = new File(System.getProperty("user.dir"), "logs");
            if(!dir.isDirectory() && !dir.mkdirs()) {
                return;
            }
            // Different ids write to different files; an id that cleans to nothing uses
            // client.log.
            String instanceId = safeInstanceId(
                    System.getProperty("anying.instanceId"));
            logFile = new File(dir, instanceId.length() == 0 ?
                    "client.log" : "client-" + instanceId + ".log");
            // Rotation happens once per install, before the file is opened for append, so a log
            // can grow past the limit during one run.
            rotate(logFile);

            PrintStream log = new PrintStream(
                    new FileOutputStream(logFile, true), true, "UTF-8");
            // Both streams share one autoflushing UTF-8 writer; only error output goes through the
            // filter.
            System.setOut(log);
            System.setErr(new PrintStream(
                    new ExpectedDisconnectOutputStream(log), true, "UTF-8"));
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable error) {
                    System.err.println(timestamp() + " [UNCAUGHT] " + thread.getName());
                    error.printStackTrace(System.err);
                }
            });
            info("client-start java=" + System.getProperty("java.version")
                    + " os=" + System.getProperty("os.name")
                    + " " + System.getProperty("os.version"));
        } catch(Throwable e) {
            // Setup failures are ignored; the client starts without file logging.
        }
    }

    /**
     * Moves a log of at least 5 MB aside, deleting an older backup first; client-x.log becomes
     * client-x.previous.log. The rename result is not checked.
     */
    private static void rotate(File file) {
        if(!file.isFile() || file.length() < MAX_LOG_BYTES) {
            return;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        File backup = new File(file.getParentFile(),
                (dot < 0 ? name : name.substring(0, dot)) + ".previous.log");
        if(backup.isFile()) {
            backup.delete();
        }
        file.renameTo(backup);
    }

    public static void info(String message) {
        System.out.println(timestamp() + " [INFO] " + message);
    }

    /**
     * Exits with status 1 even if logging or the dialog fails.
     */
    public static void fatal(Throwable error) {
        try {
            System.err.println(timestamp() + " [FATAL]");
            error.printStackTrace(System.err);
        } catch(Throwable ignored) {
        }
        String path = logFile == null ?
                new File(System.getProperty("user.dir"), "logs/client.log").getAbsolutePath() :
                logFile.getAbsolutePath();
        try {
            JOptionPane.showMessageDialog(null,
                    "暗影客户端启动失败。\n错误详情已保存到：\n" + path,
                    "暗影 - 启动失败",
                    JOptionPane.ERROR_MESSAGE);
        } catch(Throwable ignored) {
        }
        System.exit(1);
    }

    private static String timestamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    }

    public static String safeInstanceId(String value) {
        if(value == null) {
            return "";
        }
        StringBuffer result = new StringBuffer();
        // Keeps only ASCII letters, digits, hyphen and underscore, stopping at 48 kept characters;
        // "run 1/x" gives "run1x".
        for(int i = 0; i < value.length() && result.length() < 48; i++) {
            char character = value.charAt(i);
            if((character >= 'a' && character <= 'z')
                    || (character >= 'A' && character <= 'Z')
                    || (character >= '0' && character <= '9')
                    || character == '-' || character == '_') {
                result.append(character);
            }
        }
        return result.toString();
    }

    /**
     * Only exact trimmed matches count, so the same exception with another message is still
     * written.
     */
    private static boolean isExpectedDisconnect(String line) {
        String value = line == null ? "" : line.trim();
        return "java.net.SocketException: socket closed".equals(value)
                || "java.io.IOException: end of inputstream".equals(value)
                || "Caused by: java.net.SocketException: socket closed".equals(value)
                || "Caused by: java.io.IOException: end of inputstream".equals(value);
    }

    private static final class ExpectedDisconnectOutputStream extends OutputStream {
        private final PrintStream sink;
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();
        /**
         * True after a filtered exception line, while its stack trace is being dropped.
         */
        private boolean suppressingTrace;

        ExpectedDisconnectOutputStream(PrintStream sink) {
            this.sink = sink;
        }

        @Override
        public synchronized void write(int value) throws IOException {
            // Carriage returns are discarded and a line is handled only at its newline, so text
            // without one waits in the buffer until close.
            if(value == '\n') {
                writeLine(true);
            } else if(value != '\r') {
                line.write(value);
            }
        }

        @Override
        public synchronized void write(byte[] buffer, int offset, int length)
                throws IOException {
            // Feeds each byte through write(int) so line splitting lives in one place.
            for(int i = 0; i < length; i++) {
                write(buffer[offset + i]);
            }
        }

        @Override
        public synchronized void flush() throws IOException {
            sink.flush();
        }

        @Override
        public synchronized void close() throws IOException {
            if(line.size() > 0) {
                writeLine(false);
            }
            sink.flush();
        }

        private void writeLine(boolean hadLineBreak) throws IOException {
            // Decoding whole lines keeps multi-byte UTF-8 characters from being split.
            String text = new String(line.toByteArray(), "UTF-8");
            line.reset();
            if(isExpectedDisconnect(text)) {
                sink.println(timestamp() + " [INFO] network-connection-closed");
                suppressingTrace = true;
                return;
            }
            String trimmed = text.trim();
            // Suppression continues through blank lines and lines starting with "at " or "... ",
            // and ends at the first other line, such as the next exception message.
            if(suppressingTrace && (trimmed.length() == 0 || trimmed.startsWith("at ")
                    || trimmed.startsWith("... "))) {
                return;
            }
            suppressingTrace = false;
            sink.print(text);
            // The last partial line written on close gets no line break added.
            if(hadLineBreak) {
                sink.println();
            }
        }
    }
}
