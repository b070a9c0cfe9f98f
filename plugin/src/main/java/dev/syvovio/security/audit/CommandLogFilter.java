package dev.syvovio.security.audit;

import java.util.regex.Pattern;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.filter.AbstractFilter;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.message.ParameterizedMessage;

/** Suppress login, registration and password change command echoes from logs. */
public final class CommandLogFilter extends AbstractFilter {
    /**
     * Matches the console echo of a player command. The optional colon and slash allow "/l" or
     * "l", the optional namespace "/syvovio:login", and the word boundary keeps "/list" from
     * matching.
     */
    private static final Pattern AUTH_COMMAND = Pattern.compile(
            "issued server command:?\\s*/?(?:syvovio:)?(login|log|register|reg|changepassword|changepass|cp|l)\\b",
            Pattern.CASE_INSENSITIVE);

    /**
     * DENY drops the event. NEUTRAL leaves the decision to later filters, so null and non-matching
     * messages pass.
     */
    private static Result evaluate(String message) {
        return message != null && AUTH_COMMAND.matcher(message).find()
                ? Result.DENY : Result.NEUTRAL;
    }

    @Override public Result filter(LogEvent e) {
        return e == null || e.getMessage() == null ? Result.NEUTRAL
                : evaluate(e.getMessage().getFormattedMessage());
    }
    @Override public Result filter(Logger l, Level lv, Marker m, Message msg, Throwable t) {
        return msg == null ? Result.NEUTRAL : evaluate(msg.getFormattedMessage());
    }
    @Override public Result filter(Logger l, Level lv, Marker m, Object msg, Throwable t) {
        return msg == null ? Result.NEUTRAL : evaluate(msg.toString());
    }
    /**
     * Parameters are formatted in first, so a command supplied only through a placeholder is still
     * caught.
     */
    @Override public Result filter(Logger l, Level lv, Marker m, String msg, Object... p) {
        return msg == null ? Result.NEUTRAL
                : evaluate(ParameterizedMessage.format(msg, p));
    }
}
