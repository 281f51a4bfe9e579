package io.github.braroren.hmcprometheus.logs;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.impl.Log4jContextFactory;
import org.apache.logging.log4j.spi.LoggerContextFactory;

/**
 * Streams the client's log messages to the {@link LokiPusher} by attaching a Log4j appender
 * to the root logger of every existing logger context.
 */
public final class LogCapture {
    private static final Logger LOGGER = Logger.getLogger(LogCapture.class.getName());

    private static final String APPENDER_NAME = "HmcPrometheusLoki";

    /** Set once a {@link LokiPusher} exists and cleared when Loki is disabled. */
    private static volatile LokiPusher pusher;

    /** Whether the appender was attached. It only needs to happen once per client. */
    private static boolean installed;

    private LogCapture() {
        throw new AssertionError();
    }

    /**
     * Associates the active log messages with the given pusher (or disables the capturing when
     * {@code null} is given). The first non-null pusher attaches the appender to the Log4j loggers,
     * the following ones reuse it.
     *
     * @return whether the active pusher is capturing logs
     */
    public static synchronized boolean setPusher(LokiPusher lokiPusher) {
        pusher = lokiPusher;
        // Only the first non-null pusher installs the appender; later pushers reuse it through the
        // volatile field. A failed install is retried on the next non-null call.
        if (lokiPusher != null && !installed) {
            installed = install();
        }
        return installed;
    }

    private static boolean install() {
        try {
            LoggerContextFactory contextFactory = LogManager.getFactory();
            // Appenders can only be attached to Log4j core contexts; any other backend leaves logs
            // uncaptured.
            if (!(contextFactory instanceof Log4jContextFactory)) {
                LOGGER.warning("Not capturing the log, Log4j uses " + contextFactory);
                return false;
            }

            boolean any = false;
            for (LoggerContext context : ((Log4jContextFactory) contextFactory).getSelector().getLoggerContexts()) {
                // A context counts as installed once its appender is attached, so one success
                // among several contexts is enough.
                any |= install(context);
            }
            return any;
        } catch (Throwable t) {
            // Not fatal
            LOGGER.log(Level.WARNING, "Failed to install the Log4j appender, the log is not pushed to Loki", t);
            return false;
        }
    }

    private static boolean install(LoggerContext context) {
        Configuration config = context.getConfiguration();
        LoggerConfig root;
        try {
            root = config.getRootLogger();
        } catch (Throwable t) {
            // Fallback when getRootLogger() is unavailable
            root = config.getLoggerConfig("");
        }

        // Attached with no level and no filter of its own
        LokiAppender appender = new LokiAppender();
        appender.start();
        // Null level and filter mean every event reaching the root logger gets through, whatever
        // its level.
        root.addAppender(appender, null, null);

        // Propagates the configuration to loggers that were already created
        context.updateLoggers();
        return true;
    }

    /** Formats a Log4j event as the client does (or nearly). */
    static String format(LogEvent event) {
        // e.g. "[net.minecraft.world.entity.npc.VillagerTrades]: message" -> "[VillagerTrades]: message"
        String logger = event.getLoggerName();
        // A name without a dot is kept whole; an empty name gets no bracket part below.
        if (logger != null && logger.lastIndexOf('.') >= 0) {
            logger = logger.substring(logger.lastIndexOf('.') + 1);
        }

        StringBuilder line = new StringBuilder()
                .append('[').append(event.getThreadName()).append('/').append(event.getLevel()).append("] ");
        if (logger != null && !logger.isEmpty()) {
            line.append('[').append(logger).append("]: ");
        }
        line.append(event.getMessage() == null ? "null" : event.getMessage().getFormattedMessage());

        Throwable thrown = event.getThrown();
        if (thrown != null) {
            StringWriter stackTrace = new StringWriter();
            thrown.printStackTrace(new PrintWriter(stackTrace));
            // The stack trace joins the same line, so an error and its trace travel as one Loki
            // entry.
            line.append('\n').append(stackTrace.toString().trim());
        }
        return line.toString();
    }

    private static final class LokiAppender extends AbstractAppender {
        private LokiAppender() {
            // ignoreExceptions = true
            super(LogCapture.APPENDER_NAME, null, null, true);
        }

        @Override
        public void append(LogEvent event) {
            // Read once so a concurrent setPusher(null) cannot null it between the check and the
            // call.
            LokiPusher current = pusher;
            if (current == null) {
                return;
            }
            try {
                current.add(System.currentTimeMillis(), String.valueOf(event.getLevel()), format(event));
            } catch (Throwable ignored) {
                // Never disturb the logging
            }
        }
    }
}
