// The stand-in server itself: console output, "[HH:mm:ss LEVEL]: " lines, and the loggers of the server and plug-ins.
package standin;

import java.io.PrintStream;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public final class ConsoleOutput {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final Logger SERVER_LOGGER = newLogger("Server", null, null);

    private ConsoleOutput() {
    }

    /** "[HH:mm:ss LEVEL]: " for the current time. */
    public static String timestamp(String level) {
        return "[" + LocalTime.now().format(TIME) + " " + level + "]: ";
    }

    /** Prints one line on the current System.out. */
    public static void print(String line) {
        PrintStream out = System.out;
        synchronized (out) {
            out.println(line);
            out.flush();
        }
    }

    /** The server's own logger: its lines carry no plug-in name and are not collected. */
    public static Logger serverLogger() {
        return SERVER_LOGGER;
    }

    /** A logger printing "[HH:mm:ss LEVEL]: [pluginName] message" and adding each printed line to sink. */
    public static Logger pluginLogger(String pluginName, List<String> sink) {
        return newLogger(pluginName, "[" + pluginName + "] ", sink);
    }

    private static Logger newLogger(String name, String prefix, List<String> sink) {
        // Not registered with the LogManager, so nothing of it outlives the server that made it.
        Logger logger = new Logger(name, null) {
        };
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.ALL);
        Formatter messageFormatter = new SimpleFormatter();
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getLevel().intValue() < Level.INFO.intValue()) {
                    return;
                }
                String line = timestamp(record.getLevel().getName()) + (prefix == null ? "" : prefix)
                        + messageFormatter.formatMessage(record);
                if (sink != null) {
                    sink.add(line);
                }
                PrintStream out = System.out;
                synchronized (out) {
                    out.println(line);
                    if (record.getThrown() != null) {
                        record.getThrown().printStackTrace(out);
                    }
                    out.flush();
                }
            }

            @Override
            public void flush() {
                System.out.flush();
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }
}
