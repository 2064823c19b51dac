// Stand-in for the internet radio station (no internet here): serves its playlist, live stream and status page on localhost.
package radio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * /station.pls lists the stream, /stream sends the audio file over and over at the configured
 * bitrate until the listener hangs up, /7.html gives "current,status,peak,max,unique,bitrate,song
 * title" counted from the real /stream connections.
 */
public class RadioStation
{
    private static final int DEFAULT_PORT = 8765;
    private static final String DEFAULT_AUDIO = "src/main/assets/Audio54331/morning.ogg";
    private static final int MAX_LISTENERS = 32;
    private static final int BITRATE_KBPS = 64;
    private static final int CHUNK = 1024;

    private final HttpServer server;
    private final ExecutorService executor;
    private final byte[] audio;
    private final String contentType;
    private final String title;
    private final Set<String> listenerAddresses = ConcurrentHashMap.newKeySet();
    private int current;
    private int peak;

    private RadioStation(int port, File audioFile) throws IOException
    {
        audio = Files.readAllBytes(audioFile.toPath());
        String name = audioFile.getName();
        int dot = name.lastIndexOf('.');
        String extension = (dot >= 0? name.substring(dot + 1).toLowerCase() : "");
        contentType = (extension.equals("ogg")? "audio/ogg" : extension.equals("wav")? "audio/wav" : "audio/mpeg");
        title = "Localhost Radio - " + (dot >= 0? name.substring(0, dot) : name);
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "radio-station");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        int actualPort = server.getAddress().getPort();
        server.createContext("/station.pls", ex -> send(ex, "audio/x-scpls",
                "[playlist]\nNumberOfEntries=1\nFile1=http://localhost:" + actualPort + "/stream\nTitle1="
                        + title + "\nLength1=-1\nVersion=2\n"));
        server.createContext("/7.html", ex -> send(ex, "text/html", "<html><body>" + status() + "</body></html>"));
        server.createContext("/stream", this::stream);
    }

    public static RadioStation start(int port, File audioFile) throws IOException
    {
        RadioStation station = new RadioStation(port, audioFile);
        station.server.start();
        return station;
    }

    public void stop()
    {
        server.stop(0);
        executor.shutdownNow();
    }

    private synchronized String status()
    {
        // The status field is fixed at 1 and the maximum and bitrate are constants, while a live
        // station reports its own values; the title stays the file's name on every loop instead of
        // naming each song.
        return current + ",1," + peak + "," + MAX_LISTENERS + "," + listenerAddresses.size() + ","
                + BITRATE_KBPS + "," + title;
    }

    private synchronized void listenerChange(int delta)
    {
        current += delta;
        peak = Math.max(peak, current);
    }

    private static void send(HttpExchange ex, String type, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.length);
        try (OutputStream out = ex.getResponseBody())
        {
            out.write(bytes);
        }
    }

    /**
     * Sends the audio file again and again, paced at the bitrate, until the listener leaves or the
     * station stops.
     */
    private void stream(HttpExchange ex) throws IOException
    {
        listenerAddresses.add(ex.getRemoteAddress().getAddress().getHostAddress());
        listenerChange(1);
        try (OutputStream out = ex.getResponseBody())
        {
            ex.getResponseHeaders().set("Content-Type", contentType);
            ex.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
            ex.getResponseHeaders().set("icy-name", title);
            ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
            while (true)
            {
                for (int offset = 0; offset < audio.length; offset += CHUNK)
                {
                    int length = Math.min(CHUNK, audio.length - offset);
                    out.write(audio, offset, length);
                    out.flush();
                    // The pacing follows the fixed bitrate, not the file's own encoding. A full
                    // 1024-byte chunk waits 1024*8/64 = 128 ms, so about 8000 bytes a second go
                    // out whatever the audio's real rate.
                    Thread.sleep(length * 8L / BITRATE_KBPS);
                }
            }
        }
        catch (IOException | InterruptedException e)
        {
            // The listener hung up, or the station is stopping
        }
        finally
        {
            listenerChange(-1);
            ex.close();
        }
    }

    public static void main(String[] args) throws IOException
    {
        int port = (args.length > 0? Integer.parseInt(args[0]) : DEFAULT_PORT);
        File audioFile = new File(args.length > 1? args[1] : DEFAULT_AUDIO);
        start(port, audioFile);
        System.out.println("Radio station on http://localhost:" + port + "/ playing " + audioFile);
    }
}
