// Stand-in server logging: java.util.logging (the plug-ins' loggers) goes into Log4j, and the server keeps what was logged.
package org.bukkit.standin;

import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Property;

final class StandinLogging {
    private static final String MEMORY = "StandinMemory";

    private StandinLogging() {
    }

    static void install(List<String> sink) {
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(new Bridge());

        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        Configuration config = context.getConfiguration();
        config.getRootLogger().removeAppender(MEMORY);
        AbstractAppender memory = new AbstractAppender(MEMORY, null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                sink.add(event.getMessage().getFormattedMessage());
            }
        };
        memory.start();
        config.getRootLogger().addAppender(memory, null, null);
        context.updateLoggers();
    }

    private static final class Bridge extends Handler {
        private final SimpleFormatter formatter = new SimpleFormatter();

        @Override
        public void publish(LogRecord record) {
            if (!isLoggable(record)) {
                return;
            }
            int level = record.getLevel().intValue();
            org.apache.logging.log4j.Level target = level >= Level.SEVERE.intValue() ? org.apache.logging.log4j.Level.ERROR
                    : level >= Level.WARNING.intValue() ? org.apache.logging.log4j.Level.WARN
                    : level >= Level.INFO.intValue() ? org.apache.logging.log4j.Level.INFO
                    : org.apache.logging.log4j.Level.DEBUG;
            String name = record.getLoggerName() == null ? "" : record.getLoggerName();
            LogManager.getLogger(name).log(target, formatter.formatMessage(record), record.getThrown());
        }

        @Override public void flush() { }
        @Override public void close() { }
    }
}
