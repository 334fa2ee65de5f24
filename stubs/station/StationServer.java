/*
 * Stand-in station server, for tests and the README's start command (the station's real servers
 * can't be reached from here). One small HTTP server on 127.0.0.1 does the work of the four
 * servers the app talks to, from the data files in a folder given at its start:
 *   GET /api/config/<id>        config/<id>.json, with {server} set to this server's address; 404
 *                               for an unknown id
 *   GET /search?term=<t>        the rows of catalogue.tsv (artist, track, artwork) whose artist
 *                               or track holds the term, as {"results": [...]} with artworkUrl100
 *   GET /art/<NNNxNNN>/<name>,
 *       /image/<name>, /push/<name>   the file images/<name>, at any size; 404 if there is none
 *   GET /stream                 stream.mp3 looped at its bit rate; asked with Icy-MetaData: 1 it
 *                               sends icy-metaint and, after every METAINT audio bytes, a block
 *                               StreamTitle='Song - Artist'; taken from playlist.txt by the time
 * Run alone: java station.StationServer [port] [data folder] (default: 8080, stubs/station/data).
 */
package station;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StationServer {
    /** Audio bytes between two metadata blocks. */
    public static final int METAINT = 4000;
    /** The stream's pace: stream.mp3 is 32 kbit/s. */
    static final int BYTES_PER_SECOND = 4000;
    /** Each playlist title lasts this long. */
    static final long SECONDS_PER_SONG = 30;

    private final ServerSocket serverSocket;
    private final File dataDir;

    public StationServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        startThread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    startThread(() -> serve(socket));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 ? args[1] : "stubs/station/data");
        StationServer server = new StationServer(port, data);
        System.out.println("Station server at " + server.url(""));
        Thread.currentThread().join();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + serverSocket.getLocalPort() + path;
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private static void startThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "station-server");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            if (requestLine == null) return;
            Map<String, String> headers = new HashMap<>();
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
            }
            String target = requestLine.split(" ")[1];
            String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
            String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : "";
            OutputStream out = s.getOutputStream();
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (path.startsWith("/api/config/")) {
                File file = new File(dataDir, "config/" + name + ".json");
                if (!file.isFile()) {
                    respond(out, 404, "text/plain", "unknown station".getBytes(StandardCharsets.UTF_8));
                } else {
                    String config = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                    respond(out, 200, "application/json", config.replace("{server}", url("")).getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.equals("/search")) {
                respond(out, 200, "application/json", search(param(query, "term")).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/art/") || path.startsWith("/image/") || path.startsWith("/push/")) {
                File file = new File(dataDir, "images/" + name);
                if (name.isEmpty() || !file.isFile()) {
                    respond(out, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
                } else {
                    respond(out, 200, name.endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(file.toPath()));
                }
            } else if (path.equals("/stream")) {
                stream(out, "1".equals(headers.get("icy-metadata")));
            } else {
                respond(out, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    private static void respond(OutputStream out, int status, String type, byte[] body) throws IOException {
        String head = "HTTP/1.0 " + status + (status == 200 ? " OK" : " Not Found") + "\r\n"
                + "Content-Type: " + type + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static String param(String query, String key) throws IOException {
        for (String pair : query.split("&")) {
            if (pair.startsWith(key + "=")) {
                return URLDecoder.decode(pair.substring(key.length() + 1), "UTF-8");
            }
        }
        return "";
    }

    private String search(String term) throws IOException {
        String wanted = term.trim().toLowerCase(Locale.ROOT);
        StringBuilder results = new StringBuilder();
        for (String row : Files.readAllLines(new File(dataDir, "catalogue.tsv").toPath(), StandardCharsets.UTF_8)) {
            String[] cells = row.split("\t");
            if (cells.length < 3 || wanted.isEmpty()) continue;
            if (cells[0].toLowerCase(Locale.ROOT).contains(wanted) || cells[1].toLowerCase(Locale.ROOT).contains(wanted)) {
                if (results.length() > 0) results.append(',');
                results.append("{\"artistName\":\"").append(json(cells[0]))
                        .append("\",\"trackName\":\"").append(json(cells[1]))
                        .append("\",\"artworkUrl100\":\"").append(json(url("/art/100x100/" + cells[2]))).append("\"}");
            }
        }
        return "{\"results\":[" + results + "]}";
    }

    private static String json(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /** The title on air now: playlist.txt line by line, SECONDS_PER_SONG each, over and over. */
    String currentTitle() throws IOException {
        List<String> playlist = Files.readAllLines(new File(dataDir, "playlist.txt").toPath(), StandardCharsets.UTF_8);
        playlist.removeIf(String::isEmpty);
        return playlist.get((int) (System.currentTimeMillis() / 1000 / SECONDS_PER_SONG % playlist.size()));
    }

    private void stream(OutputStream out, boolean withMetadata) throws IOException, InterruptedException {
        byte[] audio = Files.readAllBytes(new File(dataDir, "stream.mp3").toPath());
        String head = "HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: Station stand-in\r\n"
                + (withMetadata ? "icy-metaint: " + METAINT + "\r\n" : "") + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        long started = System.currentTimeMillis();
        // The first two seconds go at once, as a station's burst; the rest at the bit rate.
        long sent = 0, burst = 2L * BYTES_PER_SECOND;
        int position = 0, sinceMeta = 0;
        while (true) {
            int chunk = Math.min(1000, audio.length - position);
            if (withMetadata) chunk = Math.min(chunk, METAINT - sinceMeta);
            out.write(audio, position, chunk);
            position = (position + chunk) % audio.length;
            sent += chunk;
            sinceMeta += chunk;
            if (withMetadata && sinceMeta == METAINT) {
                out.write(metadataBlock(currentTitle()));
                sinceMeta = 0;
            }
            out.flush();
            long due = started + (sent - burst) * 1000 / BYTES_PER_SECOND;
            long wait = due - System.currentTimeMillis();
            if (wait > 0) Thread.sleep(wait);
        }
    }

    /**
     * One length byte (in 16-byte units), then StreamTitle='...'; padded with zero bytes to the
     * end of its last unit, so a text that fills whole units has no padding.
     */
    static byte[] metadataBlock(String title) {
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int units = Math.min(255, (text.length + 15) / 16);
        byte[] block = new byte[1 + units * 16];
        block[0] = (byte) units;
        System.arraycopy(text, 0, block, 1, Math.min(text.length, units * 16));
        return block;
    }
}
