/*
 * Handles each download request on the single worker thread of an IntentService, so requests run
 * strictly one after another. A request is checked against the cancel map and skipped when its
 * target exists and overwriting is off. Otherwise it is streamed from FROM_URI into a temp file,
 * which is renamed over TO_PATH only after the whole body has been read. Cancels bypass the queue:
 * onStartCommand records them on the main thread at once, and the worker checks that map before
 * starting, after each buffer and after the stream ends.
 */
package com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, through the item's temp path.
 * It answers with local broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR, each
 * carrying the request's extras. CANCEL stops the download of FROM_URI requested before its
 * TIMESTAMP, queued or running, and removes its partial file.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    /**
     * Minimum gap between PROGRESS broadcasts, so a fast download sends at most about two a
     * second.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * The time of the latest cancel of each URI. Set on the main thread, read by the worker.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancels.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE));
        // The cancel intent still enters the queue; onHandleIntent drops it there.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancels.get(request.getStringExtra(EXTRA_FROM_URI));
        // Example: a cancel stamped 1000 stops requests stamped 900 or 1000 but not one stamped
        // 1100; a request without TIMESTAMP counts as 0, so any recorded cancel of its URI stops
        // it.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    private void broadcast(Intent request, String result, String name, Object value) {
        Intent intent = new Intent(BROADCAST + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every broadcast carries all of the request's extras, so a receiver can tell which
        // download it belongs to.
        intent.putExtras(request);
        // A Long value becomes a long extra and any other value a String extra; with a null name
        // no result extra is added.
        if (value instanceof Long)
            intent.putExtra(PREFIX + "extra." + name, (Long) value);
        else if (name != null)
            intent.putExtra(PREFIX + "extra." + name, (String) value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction()))
            return;
        String uri = request.getStringExtra(EXTRA_FROM_URI);
        File target = new File(request.getStringExtra(PREFIX + "extra.TO_PATH"));
        AudioCacheMap map = AudioCacheService.getCache(request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));
        // With no cache registered under the request's cache file name, the temp path comes from
        // AudioCacheMap.EMPTY instead.
        File temp = new File((map != null ? map : AudioCacheMap.EMPTY).getTempPath(uri));
        // Checked before the existing-file test, so a cancelled request reports CANCELLED even
        // when its target is already on disk.
        if (isCancelled(request)) {
            broadcast(request, "CANCELLED", null, null);
            return;
        }
        if (target.exists() && !request.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
            broadcast(request, "DOWNLOADED", null, null);
            return;
        }
        broadcast(request, "DOWNLOADING", null, null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status other than 200 becomes an ERROR broadcast whose message holds the code
            // and the server's reason text.
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameter is compared, in lower case: "Audio/MPEG;
            // charset=x" is checked as "audio/mpeg", so list entries match only when written in
            // lower case.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
                throw new IOException("Unacceptable content type " + type);
            // getContentLength returns -1 when the server sends no length, and that -1 is what
            // goes out as TOTAL_BYTES.
            long total = connection.getContentLength();
            temp.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            long done = 0;
            // Starting at 0 means the first buffer always sends a PROGRESS broadcast.
            long lastProgress = 0;
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    // Checked after each read, so a cancel takes effect within one buffer; the
                    // loop ends and the check after the streams close deletes the partial temp
                    // file.
                    if (isCancelled(request))
                        break;
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        // A copy of the request, so TOTAL_BYTES is not added to the request used
                        // by the final DOWNLOADED, CANCELLED or ERROR broadcast.
                        Intent progress = new Intent(request);
                        progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                        broadcast(progress, "PROGRESS", "PROGRESS_BYTES", done);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (isCancelled(request)) {
                temp.delete();
                broadcast(request, "CANCELLED", null, null);
            } else if ((target.delete() || !target.exists()) && temp.renameTo(target)) {
                broadcast(request, "DOWNLOADED", null, null);
            } else {
                throw new IOException("Unable to move " + temp + " to " + target);
            }
        } catch (IOException | RuntimeException e) {
            // Any failure, whether from HTTP, content type, streaming or the rename, ends here and
            // deletes the temp file.
            temp.delete();
            // Some exceptions carry no message; toString then still gives the exception class.
            broadcast(request, "ERROR", "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
