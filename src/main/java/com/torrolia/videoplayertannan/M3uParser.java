/*
 * Turns an extended M3U playlist into a list of entries holding a name, a logo address and a
 * stream URL. Blank lines before the header are skipped, and the first other line must begin with
 * #EXTM3U, a leading byte order mark aside, or an IOException is thrown. Each #EXTINF line fills
 * the pending entry's name and logo, and the next line that is neither empty nor a comment
 * completes it with its URL and starts a new one.
 */
package com.torrolia.videoplayertannan;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class M3uParser {
    /**
     * Captures the tvg-logo value; the attribute must be written with double quotes.
     */
    private static final Pattern LOGO = Pattern.compile("tvg-logo=\"([^\"]*)\"");

    // Reads an extended M3U: #EXTM3U, then #EXTINF:<duration> <attributes>,<name> followed by the stream URL line
    public ArrayList<M3uEntry> parse(InputStream stream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        ArrayList<M3uEntry> entries = new ArrayList<>();
        String line = reader.readLine();
        while (line != null && line.trim().isEmpty()) {
            line = reader.readLine();
        }
        if (line == null || !line.trim().replace("\uFEFF", "").startsWith("#EXTM3U")) {
            throw new IOException("Not an extended M3U playlist");
        }
        // A URL with no #EXTINF before it still becomes an entry with empty name and logo, a
        // second #EXTINF before a URL overwrites the first, and other # lines such as #EXTGRP are
        // skipped.
        M3uEntry entry = new M3uEntry();
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.startsWith("#EXTINF")) {
                Matcher logo = LOGO.matcher(line);
                entry.logo = logo.find() ? logo.group(1) : "";
                // Example: for #EXTINF:-1 tvg-logo="a,b.png",News 24 the comma inside the quotes
                // is passed over and the name is "News 24".
                entry.name = line.substring(nameStart(line)).trim();
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                entry.streamUrl = line;
                entries.add(entry);
                entry = new M3uEntry();
            }
        }
        reader.close();
        return entries;
    }

    // the name follows the first comma outside the quoted attribute values
    private int nameStart(String line) {
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                return i + 1;
            }
        }
        // With no comma outside quotes the line's length is returned, so the name is empty.
        return line.length();
    }

    public static class M3uEntry {
        private String streamUrl;
        private String name = "";
        private String logo = "";

        public String getStreamUrl() {
            return streamUrl;
        }

        public String getName() {
            return name;
        }

        public String getLogo() {
            return logo;
        }
    }
}
