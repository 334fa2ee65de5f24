package com.tt.inovanex.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Allows to retreive SHOUTcast metadata of Android steam.
 *
 */
public class IcyStreamMeta {
    /**
     * Stream url.
     */
    protected URL streamUrl;
    private Map<String, String> metadata;
    private Map<String, String> data;
    private boolean isError = false;

    /**
     * Text before the first "-" of StreamTitle, untrimmed; "Artist - Song" gives "Artist ".
     * Without a dash the result is empty.
     */
    public String getArtist() throws IOException {
        data = getMetadata();
        if (!data.containsKey("StreamTitle")) {
            return "";
        } else {
            String[] track = data.get("StreamTitle").split("-");
            if (track.length > 1)
                return track[0];
            else
                return "";
        }
    }

    public String getStreamTitle() throws IOException {
        data = getMetadata();
        if (!data.containsKey("StreamTitle")) {
            return "";
        } else {
            return data.get("StreamTitle");
        }
    }

    /**
     * Text after the first "-", trimmed; without a dash the whole title is returned, so getArtist
     * and getTitle never both come back empty.
     */
    public String getTitle() throws IOException {
        data = getMetadata();
        if (!data.containsKey("StreamTitle")) {
            return "";
        } else {
            String[] track = data.get("StreamTitle").split("-");
            if (track.length > 1)
                return track[1].trim();
            else
                return track[0];
        }
    }


    /**
     * Get metadata of the stream.
     *
     * @return Metadata of the stream.
     */
    public Map<String, String> getMetadata() throws IOException {
        // Metadata is cached after the first fetch; setStreamUrl clears it. With no stream URL, or
        // none read, this returns an empty map.
        if (metadata == null) refreshMeta();

        return metadata == null ? new HashMap<String, String>() : metadata;
    }

    /**
     * Refreshes metadata.
     *
     * @throws IOException
     */
    public synchronized void refreshMeta() throws IOException {
        retreiveMetadata();
    }

    /**
     * Retreives metadata from the current stream url.
     *
     * @throws IOException
     */
    private synchronized void retreiveMetadata() throws IOException {
        if (streamUrl == null) return;

        URLConnection conn = streamUrl.openConnection();
        conn.setRequestProperty("Icy-MetaData", "1");
        conn.setRequestProperty("Connection", "close");
        // Asks for the icy-metaint header, which tells how many audio bytes come before each
        // metadata block.
        conn.setRequestProperty("Accept", null);
        conn.connect();

        Map<String, List<String>> headers = conn.getHeaderFields();

        InputStream is = conn.getInputStream();
        // The stream is closed on every way out, a failed read or parse included.
        try {
            int metaDataOffset = 0;

            // When the header is not exposed, the raw response headers are read byte by byte up to the
            // blank line and searched for icy-metaint.
            if (!headers.containsKey("icy-metaint")) {
                // Try to parse from stream
                StringBuilder metaString = new StringBuilder();
                int c;

                while ((c = is.read()) != -1) {
                    metaString.append((char) c);
                    if (metaString.length() > 5 && (metaString.substring(metaString.length() - 4, metaString.length()).equals("\r\n\r\n"))) {
                        break;
                    }
                }

                Pattern p = Pattern.compile("\\r\\n(icy-metaint):\\s*(.*)\\r\\n");
                Matcher m = p.matcher(metaString.toString());

                if (m.find())
                    metaDataOffset = Integer.parseInt(m.group(2));
            } else {
                metaDataOffset = Integer.parseInt(headers.get(
                        "icy-metaint").get(0));
            }

            // An offset of 0 means the server sent no interval, so there is no metadata to read.
            if (metaDataOffset == 0) {
                isError = true;
                return;
            }

            int b;
            // 4080 is 255 times 16, the largest length the one-byte length field can give.
            int count = 0, metaDataLength = 4080; // 4080 is the max length

            StringBuilder metaData = new StringBuilder();
            // Stream position should be either at the beginning or right after
            // headers

            while ((b = is.read()) != -1) {
                count++;
                // Length of the metadata
                if (count == metaDataOffset + 1) {
                    metaDataLength = b * 16;
                }

                // The block runs from the byte after the length byte to the block's last byte; zero
                // padding is skipped.
                boolean readData = count > metaDataOffset + 1
                        && count <= (metaDataOffset + 1 + metaDataLength);

                if (readData) {
                    if (b != 0) metaData.append((char) b);
                }

                if (count > (metaDataOffset + metaDataLength)) {
                    break;
                }
            }

            // Set the data
            metadata = parseMetadata(metaData.toString());
        } finally {
            is.close();
        }
    }

    public boolean isError() {
        return isError;
    }

    /**
     * Get stream url.
     *
     * @return Stream url.
     */
    public URL getStreamUrl() {
        return streamUrl;
    }

    /**
     * Set stream url.
     *
     * @param streamUrl Sets current stream url.
     */
    public void setStreamUrl(URL streamUrl) {
        metadata = null;
        this.streamUrl = streamUrl;
        isError = false;
    }

    /**
     * Parses entries like StreamTitle='Song'; a value holding ";" or a quote is split or dropped.
     */
    private static Map<String, String> parseMetadata(String metaString) {
        Map<String, String> metaData = new HashMap<String, String>();

        String[] metaParts = metaString.split(";");
        Pattern p = Pattern.compile("^([a-zA-Z]+)=\\'([^\\']*)\\'$");
        Matcher m;
        for (int i = 0; i < metaParts.length; i++) {
            m = p.matcher(metaParts[i]);

            if (m.find()) {
                String internalData = m.group(2);
                metaData.put(m.group(1), internalData);
            }
        }

        return metaData;
    }

    /**
     * @return true if metadata was retrieved. For metadata retrieval use getMetadata().
     */
    public boolean isMetadataGot() {
        return metadata != null;
    }
}
