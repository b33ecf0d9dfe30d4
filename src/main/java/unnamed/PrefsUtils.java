/*
 * Stores and reads typed values, string sets and maps of JSON objects in SharedPreferences,
 * encoding sets and maps as single strings. Sets are written as "a;b;" and maps as
 * "key=json;key=json;", and each getter parses that same format back, so set items must not
 * contain ';' and map JSON must not contain ';' or '=' to round-trip. putValue dispatches on the
 * value's runtime type and commits; putJsonMap also commits on its own.
 */
package unnamed;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PrefsUtils {

    public static Set<String> getStringSet(SharedPreferences preferences, String key, Set<String> defaultReturn) {
        // When defaultReturn is non-null the parsed items are added into that same set, and it is
        // returned untouched when nothing is stored.
        Set set = defaultReturn;

        try {
            String str = preferences.getString(key, "");
            if (str.length() != 0) {
                // Empty pieces are skipped, so the trailing ';' written by putStringSet adds
                // nothing: "a;;b;" gives {a, b}.
                String[] arr = str.split(";");
                if (set == null) {
                    set = new HashSet();
                }

                int length = arr.length;

                for(int i = 0; i < length; ++i) {
                    String tmp = arr[i];
                    if (tmp.length() != 0) {
                        set.add(tmp);
                    }
                }
            }
        } catch (RuntimeException e) {
            // getString throws when the key holds a HashSet rather than a string; only when the
            // message matches this text is the key removed, so later reads find nothing and return
            // defaultReturn.
            if (e.getMessage().equals("java.util.HashSet cannot be cast to java.lang.String")) {
                preferences.edit().remove(key).commit();
            }
        }

        return set;
    }

    public static boolean putValue(Editor editor, String key, Object value) {
        if (editor != null && key != null && value != null) {
            try {
                if (value instanceof Boolean) {
                    editor.putBoolean(key, ((Boolean)value).booleanValue());
                } else if (value instanceof Integer) {
                    editor.putInt(key, ((Integer)value).intValue());
                } else if (value instanceof Long) {
                    editor.putLong(key, ((Long)value).longValue());
                } else if (value instanceof Float) {
                    editor.putFloat(key, ((Float)value).floatValue());
                } else if (value instanceof String) {
                    editor.putString(key, (String)value);
                } else if (value instanceof Set) {
                    // An empty set writes nothing, so the key is removed instead of keeping an
                    // older value.
                    if (!putStringSet(editor, key, (Set)value)) {
                        editor.remove(key);
                    }
                } else {
                    // Any other type, such as Double, returns false without committing.
                    if (!(value instanceof Map)) {
                        return false;
                    }

                    // Map values must be JSONObject; any other value throws inside putJsonMap and
                    // the catch below reports false.
                    putJsonMap(editor, key, (Map)value);
                }

                // For a Map this is a second commit, since putJsonMap has already committed.
                editor.commit();
                return true;
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    public static boolean putStringSet(Editor editor, String key, Set<?> set) {
        if (editor != null && key != null && set != null) {
            String arrStr = "";
            if (set.isEmpty()) {
                // Returns false with nothing written; putValue then removes the key.
                return false;
            } else {
                Object[] arr = set.toArray();
                int length = arr.length;

                // Null elements are skipped and every kept element is followed by ';', so {x, y}
                // becomes "x;y;" in the set's iteration order; the editor is not committed here.
                for(int i = 0; i < length; ++i) {
                    Object str = arr[i];
                    if (str != null) {
                        arrStr = arrStr + str.toString() + ";";
                    }
                }

                editor.putString(key, arrStr);
                return true;
            }
        } else {
            return false;
        }
    }

    public static Map<String, Object> getJsonMap(SharedPreferences preferences, String key, Map<String, Object> defaultReturn) {
        Map retMap = new LinkedHashMap();
        // A missing key yields "", which splits into one empty piece and so stops the loop on its
        // first pass.
        String[] arr = preferences.getString(key, "").split(";");
        int length = arr.length;

        for (int i = 0; i < length; ++i) {
            String tmp = arr[i];
            String[] keyValue = tmp.split("=");
            // The first empty key ends parsing and any later pieces are ignored.
            if (keyValue[0].equals("")) {
                break;
            }

            JSONObject obj = new JSONObject();
            // A piece with no '=' or with text that is not valid JSON maps to an empty JSONObject,
            // and only the text between the first and second '=' is parsed: "a={"n":1};b;" gives a
            // -> {"n":1} and b -> {}.
            if (keyValue.length > 1) {
                try {
                    obj = new JSONObject(keyValue[1]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            retMap.put(keyValue[0], obj);
        }

        // An empty result returns defaultReturn rather than an empty map.
        if (retMap.size() > 0) {
            return retMap;
        } else {
            return defaultReturn;
        }
    }

    public static boolean putJsonMap(Editor editor, String dest, Map map) {
        if (editor != null && dest != null && map != null) {
            StringBuilder str = new StringBuilder();
            Iterator iterator = map.keySet().iterator();

            while (iterator.hasNext()) {
                Object obj = iterator.next();
                String key = obj.toString();
                // The value is looked up by the key's string form and cast to JSONObject, so any
                // other value type throws ClassCastException.
                String valueStr = ((JSONObject) map.get(key)).toString();

                // Empty keys are dropped because getJsonMap stops reading at an empty key.
                if (!key.equals("")) {
                    str.append(key).append("=").append(valueStr).append(";");
                }
            }

            editor.putString(dest, str.toString());
            editor.commit();
            return true;
        } else {
            return false;
        }
    }
}
