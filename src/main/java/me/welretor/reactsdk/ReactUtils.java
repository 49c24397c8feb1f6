package me.welretor.reactsdk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.ContextCompat;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public final class ReactUtils {

  /** "https://host/p/Agenda.bundle" and "Agenda" both give "Agenda". */
  public static String getModuleName(String pluginUrl) {
    return StringUtils.substringBefore(Uri.parse(pluginUrl).getLastPathSegment(), ".");
  }

  /** A plugin is shipped with the host app unless its URL is http(s). */
  public static boolean isLocal(String pluginUrl) {
    return !pluginUrl.matches("(?i)https?://.*");
  }

  public static File getReactFile(String pluginUrl, Context context) {
    return new File(context.getFilesDir(), getModuleName(pluginUrl) + ".bundle");
  }

  /** colorRes stands in for a blank string or no colour. */
  public static int getCustomColor(String color, int colorRes, Context context) {
    if (StringUtils.isNotBlank(color)) {
      try {
        return Color.parseColor(color.trim());
      } catch (IllegalArgumentException e) {
        // not a colour
      }
    }
    return ContextCompat.getColor(context, colorRes);
  }

  public static String configurePluginUrl(Resources resources, String pluginUrl) {
    return pluginUrl.trim();
  }
}
