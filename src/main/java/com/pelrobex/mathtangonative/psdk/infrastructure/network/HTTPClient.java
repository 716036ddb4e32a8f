/*
 * Sends GET and POST requests, HEAD size probes and file downloads over HttpURLConnection through
 * one shared instance, and caps how many run at once with a pool of ticket objects. get and post
 * open and configure a connection, then hand it to executeRequest. That method takes a ticket,
 * spends what is left of the caller's budget as the connect timeout, writes any body, and collects
 * status, headers and body into a ResponseData. It always disconnects and gives the ticket back.
 * download holds a ticket the same way for its whole transfer, while getRemoteFileSize takes none.
 * Every ticket from waitForTicket must go back through returnTicket, or the pool shrinks for good.
 */
package com.pelrobex.mathtangonative.psdk.infrastructure.network;

import com.pelrobex.mathtangonative.psdk.PlatformSDK;
import com.pelrobex.mathtangonative.psdk.infrastructure.Logger;
import com.pelrobex.mathtangonative.psdk.infrastructure.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A thin layer over HttpURLConnection that limits the number of simultaneous connections.
 */
public class HTTPClient {

    // Upper bound on the number of requests that may be in flight at once.
    private int maxSimultaneousConnections = 4;

    /**
     * Holds the free tickets; a request may run only while it holds one, so the queue's size is
     * the number of idle slots. It starts full with maxSimultaneousConnections plain objects and
     * has that same capacity, so offering back more tickets than were taken is silently refused.
     */
    private ArrayBlockingQueue<Object> ticketPool;

    /**
     * When PSDK receives requests while all the tickets are in use, they will potentially time out
     * if no ticket becomes available within their time budget.
     */
    public static final class RequestTimeoutException extends Exception
    {
        public RequestTimeoutException() {
            super("The HTTP client received more requests than could be sent off, " +
                    "and they began timing out.");
        }
    }

    /**
     * Created as a daemon timer (the true argument), so its thread never keeps the JVM alive on
     * its own.
     */
    private Timer timer;

    private static HTTPClient instance;
    /**
     * Creates the shared client on first use; synchronized so two threads arriving together cannot
     * build two instances with separate ticket pools.
     */
    public static synchronized HTTPClient getInstance()
    {
        if (HTTPClient.instance == null)
        {
            HTTPClient.instance = new HTTPClient();
        }

        return HTTPClient.instance;
    }

    private HTTPClient()
    {
        this.timer = new Timer(true);

        this.ticketPool = new ArrayBlockingQueue<Object>(this.maxSimultaneousConnections);

        for (int ticketCounter = 0; ticketCounter < this.maxSimultaneousConnections; ticketCounter++)
        {
            this.ticketPool.add(new Object());
        }
    }

    /**
     * Waits for a connection ticket to be available. The caller is expected to return the ticket
     * to the pool (via returnTicket()) when the connection is closed.
     */
    private Object waitForTicket(long timeout)
    {
        long begin = System.currentTimeMillis();

        while (true)
        {
            try {
                // Polls in 50 ms slices and checks the budget only after a failed poll, so the
                // wait can run up to about 50 ms past timeout, and even a timeout of 0 waits one
                // full slice. Example with timeout 100: polls end near 50, 100 and 150 ms, and
                // only the third check sees 150 > 100 and gives up.
                Object ticket = this.ticketPool.poll(50, TimeUnit.MILLISECONDS);
                if (ticket != null)
                {
                    return ticket;
                }

                // Time's up!
                long timeTaken = System.currentTimeMillis() - begin;
                if (timeTaken > timeout)
                {
                    Logger.write("Could not get an HTTP ticket after " + timeTaken + " ms.");
                    return null;
                }
            }
            catch (InterruptedException e)
            {
                // Keep the interrupt for the caller, which gets no ticket.
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    /**
     * Must be called exactly once for each ticket from waitForTicket; every caller here does it in
     * a finally block.
     */
    private void returnTicket(Object ticket)
    {
        this.ticketPool.offer(ticket);
    }

    public int getNumCurrentConnections()
    {
        // Counts tickets out of the pool, e.g. 4 minus 3 idle gives 1 active request; the figure
        // is a snapshot that other threads can change at once.
        return this.maxSimultaneousConnections - this.ticketPool.size();
    }

    /**
     * @param body The body to send once a ticket is held and the connect timeout is set, or null.
     * @param timeout How long (ms) the request may spend getting a ticket; what is left of it
     *                becomes the connect timeout.
     */
    private ResponseData executeRequest(HttpURLConnection connection, byte[] body, long timeout)
            throws RequestTimeoutException
    {
        long begin = System.currentTimeMillis();

        // Wait for a free ticket...
        Object ticket = waitForTicket(timeout);
        if (ticket == null)
        {
            throw new RequestTimeoutException();
        }

        try
        {
            BufferedReader responseReader;
            ResponseData response;
            StringBuilder bodyBuilder;
            String line;

            // Time spent waiting for the ticket is charged to the same budget, e.g. a 5000 ms
            // timeout with a 1200 ms wait leaves a 3800 ms connect timeout. A budget used up
            // during the wait throws here, and the finally block still hands the ticket back.
            timeout -= (System.currentTimeMillis() - begin);
            if (timeout <= 0) throw new RequestTimeoutException();
            connection.setConnectTimeout((int)timeout);

            // The body must be written before getInputStream, because asking for the response
            // sends the request; post always passes a non-null array, while get passes null so no
            // output stream is opened.
            if (body != null)
            {
                BufferedOutputStream bodyStream = new BufferedOutputStream(connection.getOutputStream());
                bodyStream.write(body);
                bodyStream.flush();
            }

            // HttpURLConnection.getInputStream throws for a 4xx or 5xx status, so such responses
            // end in the generic catch below instead of being returned here.
            responseReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            response = new ResponseData();
            response.statusCode = connection.getResponseCode();

            // Capture the headers.
            Map<String, List<String>> responseHeaders = connection.getHeaderFields();
            // responseHeaders keeps one value per name: each put overwrites, so for a header sent
            // twice only the last listed value remains. HttpURLConnection lists the status line
            // under a null key, which the HashMap stores too.
            for (String key : responseHeaders.keySet())
            {
                List<String> values = responseHeaders.get(key);
                for (String value : values)
                {
                    response.responseHeaders.put(key, value);
                }
            }

            // Read out the body.
            bodyBuilder = new StringBuilder();
            while ((line = responseReader.readLine()) != null)
            {
                // A separator is added only once something has been appended, so every line ending
                // becomes \n, the final one is dropped, and empty lines before the first non-empty
                // line vanish, e.g. "\n\nok\n" becomes "ok".
                if (bodyBuilder.length() > 0) bodyBuilder.append("\n");
                bodyBuilder.append(line);
            }
            response.responseBody = bodyBuilder.toString();

            return response;
        }
        catch (RequestTimeoutException e)
        {
            // Caught before the generic handler so a budget used up after the wait reaches the
            // caller as the checked exception rather than going to barf.
            throw e;
        }
        catch (Exception e)
        {
            PlatformSDK.barf(e);
            return null;
        }
        finally
        {
            // Runs on success, timeout and failure alike, so the connection is dropped and the
            // ticket goes back to the pool on every path.
            if (connection != null)
            {
                connection.disconnect();
            }
            returnTicket(ticket);
        }
    }

    /**
     * addRequestProperty adds to any value already set under the same name instead of replacing
     * it; a null map adds nothing.
     */
    private void addHeadersToRequest(Map<String, String> headers, HttpURLConnection connection)
    {
        if (headers == null)
        {
            return;
        }

        for (String key : headers.keySet())
        {
            connection.addRequestProperty(key, headers.get(key));
        }
    }

    /**
     * @param timeout How long (ms) the request may spend getting a ticket and connecting.
     */
    public ResponseData get(String url, long timeout) throws RequestTimeoutException {
        return this.get(url, null, timeout);
    }

    public ResponseData get(String url, Map<String, String> headers, long timeout)
            throws RequestTimeoutException
    {
        HttpURLConnection connection = null;
        try
        {
            // openConnection only builds the connection object; nothing goes over the network
            // until executeRequest writes the body or asks for the response.
            connection = (HttpURLConnection) new URL(url).openConnection();
            addHeadersToRequest(headers, connection);
        }
        catch (Exception exception)
        {
            PlatformSDK.barf(exception);
        }

        return executeRequest(connection, null, timeout);
    }

    public ResponseData post(String url, String body, long timeout)
            throws RequestTimeoutException
    {
        return post(url, body, null, timeout);
    }

    public ResponseData post(String url, String body, Map<String, String> headers, long timeout)
            throws RequestTimeoutException
    {
        // Don't send a null body.
        if (StringUtils.isBlank(body))
        {
            body = "";
        }

        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(url).openConnection();
            addHeadersToRequest(headers, connection);
            // setDoOutput lets executeRequest open the output stream, and HttpURLConnection
            // switches the method from GET to POST when that stream is used.
            connection.setDoOutput(true);
        }
        catch (Exception exception)
        {
            PlatformSDK.barf(exception);
        }

        // getBytes encodes the body with the platform default charset.
        return executeRequest(connection, body.getBytes(), timeout);
    }

    /**
     * Returns the size of the file if it can be obtained, otherwise -1.
     */
    public long getRemoteFileSize(String url)
    {
        // Takes no ticket, so this probe is not counted against maxSimultaneousConnections.
        URLConnection connection = null;

        try
        {
            connection = new URL(url).openConnection();
            // HEAD asks the server for headers only; connections that are not HTTP keep their
            // default behaviour.
            if (connection instanceof HttpURLConnection)
            {
                ((HttpURLConnection)connection).setRequestMethod("HEAD");
            }

            connection.getInputStream(); // Only the headers are needed.
            // getContentLength gives -1 when the length is unknown or larger than
            // Integer.MAX_VALUE, the same value returned below after an IOException.
            return connection.getContentLength();

        }
        catch (IOException exception)
        {
            // Do nothing.
        }
        finally
        {
            if (connection instanceof HttpURLConnection)
            {
                ((HttpURLConnection)connection).disconnect();
            }
        }

        return -1;
    }

    /**
     * Downloads the file at the given location to the given destination.
     *
     * @param ticketTimeout How long we should wait for an available connection ticket
     * @param expectedSize The exact file size from the server in bytes, or 0 or less to skip the size check
     *
     * @return False if the download failed with an exception, true otherwise.
     *
     * @throws RequestTimeoutException If we hit the timeout waiting for a connection ticket
     */
    public boolean download(String urlString, String destination, String tag, long ticketTimeout,
                            long expectedSize, DownloadProgressMonitor progressMonitor)
            throws RequestTimeoutException
    {
        URL url;
        BufferedInputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        Object ticket;

        Logger.write("Downloading file from " + urlString + "...");

        // Checked before waitForTicket so a blank URL neither waits nor takes a ticket.
        if (StringUtils.isBlank(urlString))
        {
            Logger.write("Could not open a blank URL.");
            return false;
        }

        ticket = waitForTicket(ticketTimeout);
        if (ticket == null)
        {
            throw new RequestTimeoutException();
        }

        try
        {
            byte[] buffer;
            long downloaded;
            long percentage;
            int bytesRead;

            url = new URL(urlString);
            inputStream = new BufferedInputStream(url.openStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(destination));
            buffer = new byte[1024];
            downloaded = 0;

            // Each read fills at most the 1024-byte buffer, so progress is reported about every
            // 1000 reads, roughly each megabyte, and always after the first read, when loops is 0.
            for (int loops = 0; loops < Integer.MAX_VALUE; loops++)
            {
                bytesRead = inputStream.read(buffer);

                // The end of the file...
                if (bytesRead == -1)
                {
                    Logger.write("Downloading from " + urlString + ": 100%");
                    break;
                }

                outputStream.write(buffer, 0, bytesRead);
                downloaded += bytesRead;

                // Only report progress every 1000 iterations.
                if (loops % 1000 == 0)
                {
                    // Scaling by 1000 before the integer division keeps one decimal place: 512000
                    // of 1024000 bytes gives 512000000 / 1024000 = 500, then 500 / 10.0 = 50.0%.
                    percentage = downloaded * 1000;
                    if (expectedSize > 0)
                    {
                        Logger.write("Downloading from " + urlString + ": " + (percentage / expectedSize / 10.0) + "%");
                    }

                    // The monitor gets the fraction done, 0.5 in that example, and is called only
                    // when a positive expectedSize makes a fraction possible.
                    if (progressMonitor != null && expectedSize > 0)
                    {
                        progressMonitor.downloadProgress((float)downloaded / expectedSize, tag);
                    }
                }
            }

            // The streams are closed before the size check so buffered bytes reach the file and
            // file.length() counts all of them.
            try { inputStream.close(); } catch (Exception e) { }
            try { outputStream.close(); } catch (Exception e) { }

            // Did everything transfer the way we wanted?
            File file = new File(destination);
            // A wrong size deletes the file but still falls through to return true; only an
            // exception makes the method return false.
            if (expectedSize > 0 && file.length() != expectedSize)
            {
                Logger.write("The downloaded file from " + urlString + " was not the right size. Expected: "
                        + expectedSize + "; got: " + file.length() + ". Deleting it.");
                if (!file.delete())
                {
                    Logger.write("Could not delete the file at " + file.getAbsolutePath() + "!");
                }
            }
            else
            {
                Logger.write("The downloaded file from " + urlString + " was " + expectedSize + " bytes as expected.");
            }
        }
        catch (Exception e)
        {
            Logger.write("There was an exception when downloading a file from " + urlString, e);

            // Either stream may still be null if the failure came before it was opened; the empty
            // catches absorb that as well as any close error.
            try { inputStream.close(); } catch (Exception e2) { }
            try { outputStream.close(); } catch (Exception e2) { }

            // If we wrote the file before the exception, it's probably corrupted and should be deleted.
            File file = new File(destination);
            // The destination is deleted even if nothing was written to it; a missing file only
            // makes delete return false and log.
            if (!file.delete())
            {
                Logger.write("Could not delete the file at " + file.getAbsolutePath() + "!");
            }

            return false;
        }
        finally
        {
            // Returns the ticket on every path, including the return false above; errors from
            // closing the streams a second time are swallowed.
            returnTicket(ticket);
            try { inputStream.close(); } catch (Exception e) { }
            try { outputStream.close(); } catch (Exception e) { }
        }

        return true;
    }

    public static final class ResponseData {
        public int statusCode;

        public String responseBody;

        public Map<String, String> responseHeaders = new HashMap<String, String>();
    }

    public interface DownloadProgressMonitor {
        /**
         * proportionDone is downloaded bytes divided by expectedSize, and tag is passed through
         * unchanged from download, so one monitor can tell several downloads apart.
         */
        void downloadProgress(float proportionDone, String tag);
    }
}
