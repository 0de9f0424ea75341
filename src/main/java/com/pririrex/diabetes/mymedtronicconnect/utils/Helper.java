package com.pririrex.diabetes.mymedtronicconnect.utils;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import com.pririrex.diabetes.mymedtronicconnect.App;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Static helpers shared by the whole app. Nothing here takes a Context argument for its own use:
 * the application instance App.self is the context. The conversion helpers never throw (except
 * asInteger on a string that is not a number), so a malformed server reply degrades to empty
 * values instead of failing the whole parse.
 */
public class Helper {
    protected static final String TAG = "App";

    // ============================================================================
    // LOG
    // ============================================================================

    public static void log(String message) {
        try {
            Log.d(TAG, String.valueOf(message));
        } catch (Exception e) {}
    }

    public static void log(Throwable throwable) {
        try {
            Log.e(TAG, String.valueOf(throwable), throwable);
        } catch (Exception e) {}
    }

    public static void log(String message, Throwable throwable) {
        try {
            Log.e(TAG, String.valueOf(message), throwable);
        } catch (Exception e) {}
    }

    // ============================================================================
    // TOAST
    // ============================================================================

    /**
     * Safe from any thread: the toast is posted to the main-thread handler of the application.
     */
    public static void showToast(final int resId) {
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(App.self, App.self.getString(resId), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    log("Helper.showToast: " + e);
                }
            }
        });
    }

    public static void showToast(final String text) {
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(App.self, String.valueOf(text), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    log("Helper.showToast: " + e);
                }
            }
        });
    }

    protected static void post(Runnable runnable) {
        if (App.self == null) {
            log("Helper.showToast: no application");
            return;
        }
        App.self.handler.post(runnable);
    }

    // ============================================================================
    // JSON NODES (net.minidev.json objects are Maps, arrays are Lists)
    // ============================================================================

    protected static Object get(Object node, String key) {
        if (node instanceof Map) {
            try {
                return ((Map<?, ?>) node).get(key);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Missing key, JSON null or a node that is not an object give "", never null.
     */
    public static String asString(Object node, String key) {
        return asString(node, key, "");
    }

    public static String asString(Object node, String key, String def) {
        Object value = get(node, key);
        return value != null ? String.valueOf(value) : def;
    }

    @SuppressWarnings("unchecked")
    public static List<Object> asList(Object node) {
        if (node instanceof List) {
            return (List<Object>) node;
        }
        List<Object> list = new ArrayList<Object>();
        if (node instanceof Iterable) {
            for (Object item : (Iterable<Object>) node) {
                list.add(item);
            }
        }
        return list;
    }

    public static List<Object> asList(Object node, String key) {
        return asList(get(node, key));
    }

    public static int asInt(Object node, String key) {
        Object value = get(node, key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            try {
                return Integer.parseInt(text);
            } catch (Exception e) {
                try {
                    return (int) Double.parseDouble(text);
                } catch (Exception ignored) {}
            }
        }
        return 0;
    }

    /**
     * Number gives its int value; a string is parsed and throws NumberFormatException when it is
     * not a number (callers catch it).
     */
    public static Integer asInteger(Object value) {
        if (value instanceof Integer) {
            return (Integer) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return Integer.valueOf(String.valueOf(value).trim());
    }

    public static double asDouble(Object node, String key) {
        Object value = get(node, key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            return asDouble((String) value, 0);
        }
        return 0;
    }

    public static double asDouble(String value, double def) {
        if (value == null) {
            return def;
        }
        try {
            String text = value.trim();
            return text.length() == 0 ? def : Double.parseDouble(text);
        } catch (Exception e) {
            return def;
        }
    }

    public static boolean asBoolean(Object node, String key) {
        Object value = get(node, key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            return Boolean.parseBoolean(((String) value).trim());
        }
        return false;
    }

    public static <T> T defaultize(T value, T def) {
        return value != null ? value : def;
    }

    // ============================================================================
    // DATES
    // ============================================================================

    /**
     * A null date gives "".
     */
    public static String formatDate(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        try {
            return new SimpleDateFormat(pattern).format(date);
        } catch (Exception e) {
            log("Helper.formatDate: " + e);
            return "";
        }
    }

    /**
     * Relative age of a moment given in milliseconds, e.g. "3 days ago".
     */
    public static String getTimeAgo(long millis, Context context) {
        try {
            return DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(),
                    DateUtils.MINUTE_IN_MILLIS).toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Readable length of the span between two moments in milliseconds, e.g. "2 days 3 hours 5
     * minutes". A negative span counts as zero.
     */
    public static String getPeriod(long fromMillis, long toMillis) {
        long minutes = Math.max(0, toMillis - fromMillis) / DateUtils.MINUTE_IN_MILLIS;
        long days = minutes / (24 * 60);
        long hours = (minutes / 60) % 24;
        minutes = minutes % 60;

        StringBuilder period = new StringBuilder();
        if (days > 0) {
            period.append(days).append(days == 1 ? " day " : " days ");
        }
        if (hours > 0) {
            period.append(hours).append(hours == 1 ? " hour " : " hours ");
        }
        if (minutes > 0 || period.length() == 0) {
            period.append(minutes).append(minutes == 1 ? " minute" : " minutes");
        }
        return period.toString().trim();
    }

    // ============================================================================
    // MISC
    // ============================================================================

    /**
     * UTF-8 form encoding; null gives "".
     */
    public static String urlEncode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    public static boolean isEmailValid(String email) {
        return email != null && email.length() != 0 && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Moves the file at from to to, replacing an existing file there. Never throws.
     */
    public static boolean safeRename(String from, String to) {
        try {
            File source = new File(from);
            File target = new File(to);
            if (target.exists() && !target.delete()) {
                log("Helper.safeRename: cannot delete " + to);
            }
            return source.renameTo(target);
        } catch (Exception e) {
            log("Helper.safeRename: " + e);
            return false;
        }
    }

    /**
     * appcompat has no public switch for stacked action bar tabs; its action bar implementation
     * keeps a private setHasEmbeddedTabs(boolean), called here by reflection.
     */
    public static void setActionbarEmbeddedTabsMode(android.support.v7.app.ActionBar actionBar, boolean embedded) throws Exception {
        Class<?> cls = actionBar.getClass();
        while (cls != null) {
            try {
                Method method = cls.getDeclaredMethod("setHasEmbeddedTabs", boolean.class);
                method.setAccessible(true);
                method.invoke(actionBar, embedded);
                return;
            } catch (NoSuchMethodException e) {
                cls = cls.getSuperclass();
            }
        }
        throw new NoSuchMethodException("setHasEmbeddedTabs");
    }
}
