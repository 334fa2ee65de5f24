/*
 * Reads the now-playing title from a stream that uses ICY in-band metadata. It opens the stream
 * asking for metadata and learns the interval between metadata blocks from icy-metaint. It then
 * skips that many audio bytes, reads one block and parses its key='value' pairs. Finally it splits
 * StreamTitle into song and artist for a Song. setStreamUrl must be called first, and each
 * subscription opens a new connection and reads a single block.
 */
package com.tt.inovanex.data;

import android.util.Log;

import io.reactivex.Observable;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MetadataRepository {
    private String streamUrl;

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    /**
     * The blocking fetch runs on subscription. The three extractors are zipped in the
     * constructor's order: song, artist, streamTitle.
     */
    public Observable<Song> getCurrentSong() {

        return Observable.<Map<String, String>>create((e) -> {
            try {
                final Map<String, String> metadata = fetchAndParseMetadata();
                if (!e.isDisposed()) {
                    e.onNext(metadata);
                    e.onComplete();
                }
            } catch (Exception e1) {
                if (!e.isDisposed())
                    e.onError(e1);
            }
        }).flatMap((Map<String, String> metas) -> {
            return Observable.zip(extractSong(metas), extractArtist(metas), extractStreamTitle(metas), Song::new);
        });
    }

    private Map<String, String> fetchAndParseMetadata() throws Exception {
        URL url = new URL(streamUrl);
        URLConnection connection = url.openConnection();
        // Icy-MetaData: 1 asks the server to interleave metadata blocks with the audio.
        // Connection: close asks it to end the connection after the response.
        connection.setRequestProperty("Icy-MetaData", "1");
        connection.setRequestProperty("Connection", "close");
        connection.setRequestProperty("Accept", null);
        connection.connect();

        Map<String, List<String>> headers = connection.getHeaderFields();
        InputStream inputStream = connection.getInputStream();

        // The stream is closed on every way out, a failed read or parse included.
        try {
            int metaDataOffset = 0;
            // When the header map lacks icy-metaint, the headers are read from the body stream itself
            // up to the blank line (CRLF CRLF) that ends them. The value is then pulled out with a
            // regex, and the audio reading below starts right after those headers.
            if (!headers.containsKey("icy-metaint")) {
                // Header not exposed by the connection: read the raw headers from the stream
                StringBuilder headerBuilder = new StringBuilder();
                int read;
                while ((read = inputStream.read()) != -1) {
                    char c = (char) read;
                    headerBuilder.append(c);

                    if (headerBuilder.length() > 5 && (headerBuilder.substring(headerBuilder.length() - 4, headerBuilder.length()).equals("\r\n\r\n"))) {
                        break;
                    }
                }

                Pattern p = Pattern.compile("\\r\\n(icy-metaint):\\s*(.*)\\r\\n");
                Matcher m = p.matcher(headerBuilder.toString());

                if (m.find()) {
                    metaDataOffset = Integer.parseInt(m.group(2));
                }
            } else {
                metaDataOffset = Integer.parseInt(headers.get("icy-metaint").get(0));
            }
            // icy-metaint counts the audio bytes between metadata blocks. Zero, or a header that was
            // never found, means there is nothing to read.
            if(metaDataOffset == 0) throw new Exception("Metadata Offset is 0");

            StringBuilder metaDataBuilder = new StringBuilder();
            // metaDataLength starts at 4080 (255 × 16), the largest length one byte can encode, so the
            // loop cannot stop before the real length byte is read.
            int next, metaDataLength = 4080, bufferPosition = 0, totalReaded = 0;


            // Skip the audio block; the byte after it gives the metadata length in 16-byte units
            while((next = inputStream.read()) != -1){
                bufferPosition++;
                totalReaded++;

                // Positions count from 1, so the byte right after the metaDataOffset audio bytes is
                // the length byte. Example: with metaint 16000 and a length byte of 3, the block is 48
                // bytes and reading stops once totalReaded passes 16048.
                if(bufferPosition == (metaDataOffset + 1))
                    metaDataLength = (next * 16);

                boolean inData = bufferPosition > (metaDataOffset + 1) && bufferPosition <= (metaDataOffset + 1 + metaDataLength);

                if (inData) {
                    // Zero bytes that pad the block are dropped, and each remaining byte is appended
                    // as one char.
                    if (next != 0) {
                        metaDataBuilder.append((char) next);
                    }
                }


                if(totalReaded > metaDataOffset + metaDataLength) {
                    break;
                }

            }
            Log.d("appdebug", "metadata size: " + ((double) totalReaded)/1024 + " KB");

            return parseMetadata(metaDataBuilder.toString());
        } finally {
            inputStream.close();
        }
    }

    /**
     * The input looks like StreamTitle='A - B';StreamUrl='';. An apostrophe inside a value would
     * end the [^']* match early, so inner apostrophes become _APO_ before matching and are
     * restored afterwards. Example: in StreamTitle='Don't Stop' the middle apostrophe is masked,
     * the part matches, and Don't Stop is stored under StreamTitle.
     */
    private static Map<String, String> parseMetadata(String metaString) {
        Map<String, String> metadata = new HashMap<String, String>();
        String[] metaParts = metaString.split(";");
        List<String> metaParsed = new ArrayList<String>();
        for (int i = 0; i < metaParts.length; i++) {
            String part = metaParts[i];
            int index = part.indexOf('\'');
            // A part without a quoted value, such as the empty text of a zero-length block, is skipped.
            if (index == part.lastIndexOf('\'')) continue;
            String metaValue = part.substring(index + 1, part.lastIndexOf('\''));
            metaValue = metaValue.replaceAll("'", "_APO_");
            part = part.substring(0, index) + "'" + metaValue + "'";
            metaParsed.add(part);
        }

        Pattern p = Pattern.compile("^([a-zA-Z]+)=\\'([^\\']*)\\'$");
        Matcher m;
        for (String part : metaParsed) {
            m = p.matcher(part);
            if (m.find()) {
                String value = m.group(2);
                value = value.replaceAll("_APO_", "'");
                metadata.put(m.group(1), value);
            }

        }
        return metadata;
    }

    /**
     * Takes the text between the first and second hyphen, or the whole title when there is no
     * hyphen. Example: "Song - Artist" gives "Artist", "Name" gives "Name", and a missing
     * StreamTitle gives "".
     */
    private Observable<String> extractArtist(Map<String, String> metadata) {
        return Observable.fromCallable(() -> {
                    if (!metadata.containsKey("StreamTitle")) {
                        return "";
                    }
                    String[] st = metadata.get("StreamTitle").split("-");
                    if (st.length > 1) {
                        return st[1].trim();
                    } else {
                        return st[0];
                    }
                }
        ).map(this::toUtf8).map(String::trim);
    }

    /**
     * The text before the first hyphen is the song. A title without a hyphen yields "", so that
     * case fills only the artist.
     */
    private Observable<String> extractSong(final Map<String, String> metaData) {
        return Observable.fromCallable(() -> {
                    if (!metaData.containsKey("StreamTitle")) {
                        return "";
                    }
                    String[] st = metaData.get("StreamTitle").split("-");
                    if (st.length > 1) {
                        return st[0];
                    } else {
                        return "";
                    }
                }
        ).map(this::toUtf8).map(String::trim);
    }

    /**
     * The unsplit title, returned untrimmed, or "" when the key is absent.
     */
    private Observable<String> extractStreamTitle(final Map<String, String> metaData) {
        return Observable.fromCallable(() -> {
                    if (!metaData.containsKey("StreamTitle")) {
                        return "";
                    }

                    return metaData.get("StreamTitle");
                }
        );
    }

    private String toUtf8(String s) {
        return s;
    }
}
