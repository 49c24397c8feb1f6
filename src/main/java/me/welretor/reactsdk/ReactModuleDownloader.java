/*
 * Downloads a plugin bundle on a new thread into the app's files directory. It then posts
 * "status_done" or "status_error" to the main thread, for the listener registered under the random
 * ticket id that downloadModule returns. A result can arrive before any listener is registered
 * under its ticket. Such a result is parked in mUndelivered until safelyAddListener collects it.
 * The posted runnable reads both maps on the main thread, and the maps are plain HashMaps with no
 * locking.
 */
package me.welretor.reactsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Downloads plugin bundles; each result goes on the main thread to its ticket's listener. */
public enum ReactModuleDownloader {
  /**
   * The single instance holds both maps, so tickets and parked results outlive any one fragment
   * that asked for a download.
   */
  INST;

  public interface ReactModuleDownloadListener {
    void onModuleDownloaded(String downloadStatus);
  }

  private final Map<String, ReactModuleDownloadListener> mListeners = new HashMap<>();
  /**
   * Results that found no listener when they arrived; each is handed out once and then removed.
   */
  private final Map<String, String> mUndelivered = new HashMap<>();

  public String downloadModule(Context context, final String pluginUrl) {
    final String ticketId = UUID.randomUUID().toString();
    final File jsFile = ReactUtils.getReactFile(pluginUrl, context);
    new Thread(new Runnable() {
      @Override
      public void run() {
        final String status = download(pluginUrl, jsFile) ? "status_done" : "status_error";
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            // Removing the listener as it is used means a ticket reports to a listener at most
            // once.
            ReactModuleDownloadListener listener = mListeners.remove(ticketId);
            if (listener != null) {
              listener.onModuleDownloaded(status);
            } else {
              mUndelivered.put(ticketId, status);
            }
          }
        });
      }
    }).start();
    return ticketId;
  }

  /**
   * Registers without looking in mUndelivered, so a result already parked for this ticket is not
   * passed to this listener.
   */
  public void addListener(ReactModuleDownloadListener listener, String ticketId) {
    mListeners.put(ticketId, listener);
  }

  public void removeListener(String ticketId) {
    mListeners.remove(ticketId);
  }

  public void safelyAddListener(ReactModuleDownloadListener listener, String ticketId) {
    if (ticketId == null) {
      return;
    }
    // A parked result is delivered at once and removed; otherwise the listener waits for the
    // posted runnable.
    String status = mUndelivered.remove(ticketId);
    if (status != null) {
      listener.onModuleDownloaded(status);
    } else {
      addListener(listener, ticketId);
    }
  }

  // A failed download leaves the earlier jsFile as it was.
  private static boolean download(String pluginUrl, File jsFile) {
    // Writing to a sibling ".tmp" file and renaming it only after a full copy keeps the earlier
    // bundle on failure; for example, Agenda.bundle downloads into Agenda.bundle.tmp.
    File tmpFile = new File(jsFile.getPath() + ".tmp");
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(pluginUrl).openConnection();
      // Integer division keeps the hundreds digit: 204 / 100 is 2 and passes, while 500 / 100 is 5
      // and throws.
      if (connection.getResponseCode() / 100 != 2) {
        throw new IOException("HTTP " + connection.getResponseCode());
      }
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmpFile)) {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
          out.write(buffer, 0, n);
        }
      }
      // A failed rename returns false, which reports "status_error" even though the body was read.
      return tmpFile.renameTo(jsFile);
    } catch (IOException e) {
      Log.e("ReactModuleDownloader", pluginUrl, e);
      tmpFile.delete();
      return false;
    }
  }
}
