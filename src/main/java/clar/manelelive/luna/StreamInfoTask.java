package clar.manelelive.luna;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status of a stream server: its page 7.html beside the stream's address
 * (scheme://host:port/7.html), whose body text is
 * "current listeners,status,peak,max,unique,bitrate,song title". Executed with the stream's URI.
 */
class StreamInfoTask extends TrackInfoTask<String>
{
    /** Receives the result on the main thread; after onError, onStreamInfo(null) follows. */
    interface Listener
    {
        void onStreamInfo(StreamInfo info);

        void onError(String html, int errorCode);
    }

    /** The server answered with an HTTP error status; the html is its page. */
    static final int ERROR_HTTP_STATUS = -1;
    /** The page could not be fetched; the html is null. */
    static final int ERROR_CONNECTION = -2;
    /** The page is not the status list; the html is the page. */
    static final int ERROR_NOT_STATUS_PAGE = -3;

    private static final String STATUS_PAGE = "/7.html";
    private static final int TIMEOUT_MS = 5000;
    // Status pages are commonly served to browsers only.
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)(?:</body>|$)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final int FIELD_COUNT = 7;

    private final Listener listener;
    private StreamInfo info;
    private int errorCode;
    private String errorHtml;

    StreamInfoTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    void retrieve(String streamUri)
    {
        HttpURLConnection connection = null;
        try
        {
            URL stream = new URL(streamUri);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), STATUS_PAGE);
            connection = (HttpURLConnection)statusPage.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST)
            {
                InputStream errorStream = connection.getErrorStream();
                fail(ERROR_HTTP_STATUS, errorStream != null ? readPage(errorStream) : "");
                return;
            }
            String page = readPage(connection.getInputStream());
            info = parse(page);
            if (info == null)
                fail(ERROR_NOT_STATUS_PAGE, page);
        }
        catch (IOException e)
        {
            fail(ERROR_CONNECTION, null);
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    void deliver()
    {
        if (errorCode != 0)
        {
            listener.onError(errorHtml, errorCode);
            listener.onStreamInfo(null);
        }
        else
        {
            listener.onStreamInfo(info);
        }
    }

    /**
     * Parses a status page; null when its body text is not the list of seven fields. The song
     * title, the last field, may itself contain commas.
     */
    static StreamInfo parse(String page)
    {
        Matcher body = BODY.matcher(page);
        String html = body.find() ? body.group(1) : page;
        String text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim();
        String[] fields = text.split(",", FIELD_COUNT);
        if (fields.length < FIELD_COUNT)
            return null;
        try
        {
            return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
                    fields[6].trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    private void fail(int code, String html)
    {
        info = null;
        errorCode = code;
        errorHtml = html;
    }

    private static String readPage(InputStream in) throws IOException
    {
        try
        {
            return Playlist.readText(in);
        }
        finally
        {
            in.close();
        }
    }
}
