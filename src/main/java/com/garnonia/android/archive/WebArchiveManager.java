/*
 * Downloads files into a web_archive folder under the app's external archives directory and
 * reports each result to a callback as a JSON string. fetch first answers from a file already on
 * disk with the requested name. Otherwise it queues download on one background thread, so
 * downloads run one at a time in the order they were asked for. Three maps keyed by the URI's
 * ASCII form tie the steps together: callbacks holds who to answer, pendingUrls holds the file
 * name still in flight, and pendingCalls holds the running HTTP call. It also hands out fixed
 * paths for header and OCR pictures in the archives directory.
 */
package com.garnonia.android.archive;

import android.content.Context;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.garnonia.android.MyApplication;
import com.garnonia.android.util.Logger;
import com.garnonia.android.network.HttpClientFactory;

import okio.BufferedSink;
import okio.Okio;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class WebArchiveManager {

    private static WebArchiveManager instance;
    private OkHttpClient httpClient;
    private static File archiveDir;
    private static File webArchiveDir;
    private static File headerPicFile;
    private static File tempHeaderPicFile;
    private static File ocrPicFile;
    /**
     * One thread shared by every instance, so a slow download delays all later ones queued behind
     * it.
     */
    private static Executor executor = Executors.newSingleThreadExecutor();
    private static int maxRetries = 7;

    /**
     * The directories are static and set only on the first construction. If web_archive is missing
     * and cannot be made, construction throws a RuntimeException, so getInstance throws too.
     */
    private WebArchiveManager(Context context) {
        if (archiveDir == null) {
            archiveDir = context.getExternalFilesDir("archives");
        }
        if (webArchiveDir == null) {
            webArchiveDir = new File(archiveDir, "web_archive");
        }
        if (!webArchiveDir.exists() && !webArchiveDir.mkdir()) {
            throw new RuntimeException("cannot create web_archive directory");
        }
    }

    /**
     * Built lazily from the application context under the class lock, so concurrent first calls
     * still create one instance.
     */
    public static synchronized WebArchiveManager getInstance() {
        if (instance == null) {
            instance = new WebArchiveManager(MyApplication.getAppContext());
        }
        return instance;
    }

    // Used from the caller's thread and the download thread.
    private Map<String, JsonCallback> callbacks = Collections.synchronizedMap(new HashMap<>());
    private Map<String, Call> pendingCalls = Collections.synchronizedMap(new HashMap<>());
    private Map<String, String> pendingUrls = Collections.synchronizedMap(new HashMap<>());

    /**
     * Runs the request synchronously on the calling thread, which in fetch is the executor thread.
     * It returns the written file only for a successful status; a non-successful status or any
     * IOException, including a failed write, yields null. The response is closed either way, and
     * an existing file with the same name is overwritten.
     */
    private File download(URI uri, String fileName) {
        if (httpClient == null) {
            httpClient = HttpClientFactory.getHttpClient();
        }

        Request request = new Request.Builder().url(uri.toASCIIString()).build();
        Call call = httpClient.newCall(request);
        // The call is recorded before it runs, keyed by the URI's ASCII form like the other maps,
        // so fetch can tell a download in progress.
        pendingCalls.put(uri.toASCIIString(), call);
        try (Response response = call.execute()) {
            Logger.info("response body content length = " + response.body().contentLength());
            if (response.isSuccessful()) {
                File file = new File(webArchiveDir, fileName);
                try (BufferedSink buffer = Okio.buffer(Okio.sink(file))) {
                    buffer.writeAll(response.body().source());
                } catch (IOException e) {
                    // A partly written file would later be taken for the finished download.
                    file.delete();
                    // Rethrown so the outer catch logs it and the method returns null.
                    throw e;
                }
                return file;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Used by later downloads in place of the shared factory client.
     */
    public void setHttpClient(OkHttpClient httpClient) {
        this.httpClient = httpClient;
    }


    /**
     * Synchronized so the check and the map updates act as one step against other fetch calls. A
     * second fetch for a URI whose callback is still registered is dropped, and its callback is
     * never called. If the callback was removed while a call still runs, for example by
     * clearCallbacks, the new callback is registered and answered when that call ends, without a
     * second download. Callbacks run on the caller's thread for a cached file and on the executor
     * thread otherwise.
     */
    public synchronized void fetch(final URI uri, final String fileName, final JsonCallback callback) {

        if (callbacks.get(uri.toASCIIString()) != null) {
            return;
        }

        callbacks.put(uri.toASCIIString(), callback);
        pendingUrls.put(uri.toASCIIString(), fileName);
        Call call = pendingCalls.get(uri.toASCIIString());
        if (call != null && !call.isCanceled()) {
            Logger.info(" url = " + uri + " call already exist ");
            return;
        }

        final JSONObject object = new JSONObject();
        final File cachedFile = findCachedFile(fileName);
        // A cache hit answers synchronously with success true, the absolute path and the name, and
        // clears its map entries only when a callback was given.
        if (cachedFile != null) {
            if (callback != null) {
                try {
                    object.put("success", true);
                    object.put("file_path", cachedFile.getAbsoluteFile());
                    object.put("file_name", cachedFile.getName());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.getCallbackJson(object.toString());
                callbacks.remove(uri.toASCIIString());
                pendingUrls.remove(uri.toASCIIString());
            }
            return;
        }

        // Reached only when no regular file with this name is in web_archive.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                File file = download(uri, fileName);
                try {
                    if (file == null || !file.exists() || !file.isFile()) {
                        object.put("success", false);
                        object.put("file_name", fileName);
                    } else {
                        object.put("success", true);
                        object.put("file_path", file.getAbsoluteFile());
                        object.put("file_name", file.getName());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The callback is looked up now rather than captured, so the one registered when
                // the download ends gets the result, and none is called if the map was cleared
                // meanwhile.
                final JsonCallback cb = callbacks.get(uri.toASCIIString());
                if (cb != null) {
                    cb.getCallbackJson(object.toString());
                    callbacks.remove(uri.toASCIIString());
                }
                // Removing the pending entries lets a later fetch of the same URI start fresh; if
                // this download succeeded, that fetch finds the file on disk.
                pendingCalls.remove(uri.toASCIIString());
                pendingUrls.remove(uri.toASCIIString());
            }
        });
    }

    /**
     * pendingUrls is keyed by URI and holds file names as values, so this matches a file name
     * whose download has not ended.
     */
    public boolean isDownloading(String fileName) {
        return pendingUrls.containsValue(fileName);
    }



    /**
     * Falls back to the factory's shared client without storing it, so setHttpClient remains the
     * only way to change what download uses.
     */
    public OkHttpClient getHttpClient() {
        if (httpClient == null) {
            return HttpClientFactory.getHttpClient();
        }
        return httpClient;
    }

    /**
     * Matches the exact file name inside web_archive and returns the first match that is a regular
     * file, so a directory with that name does not count as cached.
     */
    public File findCachedFile(final String fileName) {
        File[] files = webArchiveDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return fileName.equals(pathname.getName());
            }
        });
        if (files.length > 0) {
            for (File file : files) {
                if (file.isFile()) {
                    return file;
                }
            }
        }
        return null;
    }

    public String getWebArchivePath() {
        return webArchiveDir.getAbsolutePath();
    }

    /**
     * Only builds the path in the archives directory; nothing is created on disk.
     */
    public File getHeaderPicFile() {
        if (headerPicFile == null) {
            headerPicFile = new File(archiveDir, "headerPic.jpg");
        }
        return headerPicFile;
    }

    public File getOcrPicFile() {
        if (ocrPicFile == null) {
            ocrPicFile = new File(archiveDir, "ocrPic.jpg");
        }
        return ocrPicFile;
    }

    /**
     * Deletes any file at the fixed path and creates an empty one. Failures are swallowed, so the
     * returned path may not exist.
     */
    public File createTempHeaderPicFile() {
        if (tempHeaderPicFile == null) {
            tempHeaderPicFile = new File(archiveDir, "tempHeaderPic.jpg");
        }
        try {
            if (tempHeaderPicFile.exists()) {
                tempHeaderPicFile.delete();
            }
            tempHeaderPicFile.createNewFile();
        } catch (Exception e) {

        }
        return tempHeaderPicFile;
    }

    /**
     * The file the last createTempHeaderPicFile() made, left as the camera wrote it.
     */
    public File getTempHeaderPicFile() {
        if (tempHeaderPicFile == null) {
            tempHeaderPicFile = new File(archiveDir, "tempHeaderPic.jpg");
        }
        return tempHeaderPicFile;
    }

    /**
     * Only the callbacks are dropped; running downloads continue and pendingCalls still holds
     * them.
     */
    public void clearCallbacks() {
        callbacks.clear();
    }

    public interface JsonCallback {
        void getCallbackJson(String jsonString);
    }

}
