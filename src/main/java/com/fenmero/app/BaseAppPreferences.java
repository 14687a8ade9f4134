/*
 * Singleton over one private preferences file that stores app-wide values and, separately, values
 * scoped to a "contents" id by prefixing each key with that id. The content-scoped methods build
 * the full key with keyFor and then call the key-based get, put and remove inherited from
 * BasePreferences. clearContents and copyContents read every stored entry and pick out one
 * content's keys with a prefix regex. migrateUserSettings copies a legacy "USER_SETTING" file into
 * this one exactly once, guarded by a stored flag.
 */
package com.fenmero.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenmero.app.utilities.BasePreferences;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BaseAppPreferences extends BasePreferences {

  private static final String TAG = "Fenmero_" + BaseAppPreferences.class.getSimpleName();

  /**
   * Holder idiom: the instance is built on the first getInstance call, and class initialization
   * makes that creation thread-safe.
   */
  private static final class InstanceHolder {
    private static final BaseAppPreferences INSTANCE = new BaseAppPreferences();
  }

  public static BaseAppPreferences getInstance() {
    return InstanceHolder.INSTANCE;
  }

  private BaseAppPreferences() {

  }

  private static String prefixFor(String contentsId) {
    // For id "abc" and key "title" the full key is "apc_contents_prefs_abc_title". Ids are not
    // escaped, so id "a" with key "b_c" and id "a_b" with key "c" produce the same full key.
    return "apc_contents_prefs_" + contentsId + "_";
  }

  private static String keyFor(String contentsId, String key) {
    return prefixFor(contentsId) + key;
  }

  @Override
  protected String getPreferencesName() {
    return "fenmero";
  }

  @Override
  protected int getMode() {
    return Context.MODE_PRIVATE;
  }

  public String getString(Context context, String contentsId, String key, String defaultVal) {
    return getString(context, keyFor(contentsId, key), defaultVal);
  }

  public void putString(Context context, String contentsId, String key, String val) {
    putString(context, keyFor(contentsId, key), val);
  }

  public void putInt(Context context, String contentsId, String key, int val) {
    putInt(context, keyFor(contentsId, key), val);
  }

  public void putLong(Context context, String contentsId, String key, long val) {
    putLong(context, keyFor(contentsId, key), val);
  }

  public void putFloat(Context context, String contentsId, String key, float val) {
    putFloat(context, keyFor(contentsId, key), val);
  }

  public void putBoolean(Context context, String contentsId, String key, boolean val) {
    putBoolean(context, keyFor(contentsId, key), val);
  }

  public synchronized void removeValue(Context context, String contentsId, String key) {
    removeKey(context, keyFor(contentsId, key));
  }

  public synchronized void clearContents(Context context, String contentsId) {
    // Opens the file under the same name and mode this class reports, so it sees the entries the
    // inherited methods write.
    Map<String, ?> all = context.getSharedPreferences(getPreferencesName(), getMode()).getAll();
    if (null == all) {
      return;
    }

    // For id "abc" the pattern is ^apc_contents_prefs_abc_(.+)$. The key
    // "apc_contents_prefs_abc_title" yields group "title", which is prefixed again to remove it.
    // (.+) needs at least one character after the prefix.
    Pattern pattern = Pattern.compile("^" + prefixFor(contentsId) + "(.+)$");
    for (Map.Entry<String, ?> item : all.entrySet()) {
      Matcher matcher = pattern.matcher(item.getKey());
      if (!matcher.matches()) {
        continue;
      }
      String key = matcher.group(1);

      removeKey(context, keyFor(contentsId, key));
    }
  }

  public String getCurrentContentsId(Context context) {
    return getString(context, "current_contents_id", null);
  }

  public void setCurrentContentsId(Context context, String contentsId) {
    putString(context, "current_contents_id", contentsId);
  }

  /**
   * Returns true whenever the stored map could be read, even if no key matched. Target keys with
   * the same name are overwritten, and other target keys are left alone.
   */
  public boolean copyContents(Context context, String fromContentsId, String toContentsId) {
    boolean ret = false;

    Map<String, ?> all = context.getSharedPreferences(getPreferencesName(), getMode()).getAll();
    if (null != all) {
      Pattern pattern = Pattern.compile("^" + prefixFor(fromContentsId) + "(.+)$");
      for (Map.Entry<String, ?> entry : all.entrySet()) {
        Matcher matcher = pattern.matcher(entry.getKey());
        if (!matcher.matches()) {
          continue;
        }

        String key = matcher.group(1);
        Object value = entry.getValue();
        // Only the five scalar preference types are copied; any other value type, such as a string
        // set, is skipped.
        if (value instanceof Boolean) {
          putBoolean(context, toContentsId, key, (Boolean) value);
        } else if (value instanceof Float) {
          putFloat(context, toContentsId, key, (Float) value);
        } else if (value instanceof Integer) {
          putInt(context, toContentsId, key, (Integer) value);
        } else if (value instanceof Long) {
          putLong(context, toContentsId, key, (Long) value);
        } else if (value instanceof String) {
          putString(context, toContentsId, key, (String) value);
        }
      }
      ret = true;
    }

    return ret;
  }

  public String getGcmId(Context context) {
      return getString(context, "gcm_id", null);
  }

  /**
   * Prefers "uuid" and falls back to "unique_id", the key setUniqueId writes; returns null if
   * neither exists.
   */
  public String getUuid(Context context) {
    String uuid = getString(context, "uuid", null);
    if (null == uuid) {
      uuid = getString(context, "unique_id", null);
    }

    return uuid;
  }

  public void setUniqueId(Context context, String gcmId) {
      putString(context, "unique_id", gcmId);
  }

  /**
   * Returns true only on the call that actually copies. After the flag is set, each later call
   * returns false at once.
   */
  public boolean migrateUserSettings(Context context) {
    boolean ret = false;
    boolean migrated = getBoolean(context, "user_settings_migrated", false);
    if (migrated) {
      return ret;
    }

    SharedPreferences src = context.getSharedPreferences("USER_SETTING", Context.MODE_PRIVATE);
    if (null == src) {
      return ret;
    }

    Map<String, ?> all = src.getAll();
    if (null != all) {
      ret = true;
      for (Map.Entry<String, ?> entry : all.entrySet()) {
        String key = entry.getKey();
        Object value = entry.getValue();
        if (value instanceof Boolean) {
          // Legacy keys keep their names and are stored without a contents prefix, so they land
          // among the app-wide values.
          putBoolean(context, key, (Boolean) value);
        } else if (value instanceof Float) {
          putFloat(context, key, (Float) value);
        } else if (value instanceof Integer) {
          putInt(context, key, (Integer) value);
        } else if (value instanceof Long) {
          putLong(context, key, (Long) value);
        } else if (value instanceof String) {
          putString(context, key, (String) value);
        }
      }
    }

    // The flag is written after copying, so if the process dies mid-copy the next run copies
    // again, rewriting the same values. It is also set when the source map is null.
    putBoolean(context, "user_settings_migrated", true);

    return ret;
  }

}
