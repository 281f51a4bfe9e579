package io.github.braroren.hmcprometheus.logs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the game's {@code logs/latest.log}, so that the lines logged before
 * HMC-Prometheus started can be pushed to Loki as well.
 */
public final class LatestLog {
    /** e.g. "[12:00:01] [Render thread/WARN]: x", the time and the level. */
    private static final Pattern TIME = Pattern.compile("^\\[(\\d{2}):(\\d{2}):(\\d{2})]");
    /**
     * Takes the letters after the last '/' in the second bracket, e.g. "WARN" from "[Render
     * thread/WARN]".
     */
    private static final Pattern LEVEL = Pattern.compile("^\\[[^\\]]*] \\[[^\\]]*/([A-Za-z]+)]");

    private LatestLog() {
        throw new AssertionError();
    }

    /**
     * @return The length of the file, 0 if it does not exist.
     */
    public static long size(File file) {
        return file.length();
    }

    /**
     * Pushes the entries in the first {@code size} bytes of the file, in order. A line starting
     * with '[' opens an entry, other lines (a stack trace) join the entry before them.
     */
    public static void push(File file, long size, LokiPusher pusher) throws IOException {
        // Lines appended after size was measured are left out, and a file that shrank is read only
        // as far as it goes.
        byte[] bytes = new byte[(int) Math.min(size, file.length())];
        if (bytes.length == 0) {
            return;
        }
        try (InputStream is = Files.newInputStream(file.toPath())) {
            int read = 0;
            // Loops because one read may return fewer bytes than asked, and stops early at the end
            // of the file.
            for (int n; read < bytes.length && (n = is.read(bytes, read, bytes.length - read)) > 0; ) {
                read += n;
            }
        }

        // The game starts the file anew at each start, so its times are on the day it was last
        // modified.
        long modified = file.lastModified();
        ZoneId zone = ZoneId.systemDefault();
        LocalDate day = Instant.ofEpochMilli(modified).atZone(zone).toLocalDate();
        StringBuilder entry = null;
        long time = modified;
        String level = "INFO";
        for (String line : new String(bytes, StandardCharsets.UTF_8).split("\r?\n")) {
            if (entry != null && !line.startsWith("[")) {
                entry.append('\n').append(line);
                continue;
            }
            if (entry != null) {
                // An entry is pushed only once the next one opens, so the lines joined to it are
                // included.
                pusher.add(time, level, entry.toString());
            }
            entry = new StringBuilder(line);
            Matcher timeMatcher = TIME.matcher(line);
            // e.g. "[12:00:01]" becomes 12:00:01 of the modification day in the system zone; a
            // line without a time takes the modification time.
            time = timeMatcher.find()
                    ? LocalTime.of(Integer.parseInt(timeMatcher.group(1)), Integer.parseInt(timeMatcher.group(2)),
                            Integer.parseInt(timeMatcher.group(3))).atDate(day).atZone(zone).toInstant().toEpochMilli()
                    : modified;
            Matcher levelMatcher = LEVEL.matcher(line);
            level = levelMatcher.find() ? levelMatcher.group(1) : "INFO";
        }
        // The last entry has no following line to push it, and a lone empty line is not worth an
        // entry.
        if (entry != null && entry.length() > 0) {
            pusher.add(time, level, entry.toString());
        }
    }
}
