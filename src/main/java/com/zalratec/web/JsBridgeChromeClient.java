/*
 * Exposes static Java methods to page JavaScript by carrying each call through the prompt dialog
 * callback. The constructor indexes the bridge class's eligible methods by name, keeping overloads
 * together, and builds the script that defines the page object. onProgressChanged loads that
 * script into each new page. onJsPrompt recognizes bridge calls by the marker default value and
 * hands the JSON message to call, which tries each overload through convertArguments and wraps the
 * outcome with answer. The injected flag is the only mutable state and ties injection to page
 * progress.
 */
package com.zalratec.web;

import android.util.Log;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Prompt-based Java/JS bridge. The page gets a JS object named injectedName with one function for
 * each public static method of the bridge class whose first parameter is a WebView. Calling such a
 * function sends a prompt() holding the method name, the argument types and the arguments as JSON;
 * onJsPrompt runs the matching Java method (the WebView plus the converted arguments) and answers
 * the prompt with {"code":200,"result":...} (or {"code":500,"result":"error text"}), which the JS
 * function unwraps and returns.
 *
 * Argument types sent by the page: S string, N number, B boolean, O object (a JSONObject on the
 * Java side), null.
 */
public class JsBridgeChromeClient extends WebChromeClient {

    private static final String TAG = "JsBridgeChromeClient";

    private final String injectedName;
    // The prompt's default value marks bridge calls; other prompts stay ordinary dialogs.
    private final String promptMarker;
    /**
     * Keyed by method name, and all overloads of one name share a list. They are tried in the
     * order getDeclaredMethods returned them, which Java does not fix, and the first overload
     * whose parameters fit wins.
     */
    private final Map<String, List<Method>> methods = new LinkedHashMap<String, List<Method>>();
    private final String preloadJs;
    /**
     * Cleared while progress is at or below 25 and set after injecting, so the script is loaded
     * once per page load.
     */
    private boolean injected = false;

    public JsBridgeChromeClient(String injectedName, Class bridge) {
        this.injectedName = injectedName;
        this.promptMarker = "__jsbridge__" + injectedName;
        for (Method method : bridge.getDeclaredMethods()) {
            int modifiers = method.getModifiers();
            Class<?>[] params = method.getParameterTypes();
            // Instance methods, non-public methods and methods without a leading WebView are never
            // registered, so the page cannot call them.
            if (Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers)
                    && params.length > 0 && params[0] == WebView.class) {
                List<Method> list = methods.get(method.getName());
                if (list == null) {
                    list = new ArrayList<Method>();
                    methods.put(method.getName(), list);
                }
                list.add(method);
            }
        }
        // Built only after methods is filled, because the script lists the method names.
        this.preloadJs = buildPreloadJs();
    }

    private String buildPreloadJs() {
        JSONArray names = new JSONArray();
        for (String name : methods.keySet()) {
            names.put(name);
        }
        // Quoting turns the name into a valid JS string literal, even if it holds quotes or
        // backslashes.
        String objectName = JSONObject.quote(injectedName);
        // The script returns early when the object already carries __jsbridge, so a repeated load
        // keeps the existing object. Arrays and objects both go as type O, and undefined goes as
        // null. Each generated function blocks on prompt() until onJsPrompt confirms, then throws
        // a JS Error for any code but 200.
        return "javascript:(function(g){"
                + "var n=" + objectName + ";"
                + "if(g[n]&&g[n].__jsbridge)return;"
                + "var api={__jsbridge:true};"
                + "function call(m,a){var t=[],v=[];"
                + "for(var i=0;i<a.length;i++){var x=a[i],k=typeof x;"
                + "if(x===null||x===undefined){t.push('null');v.push(null);}"
                + "else if(k==='string'){t.push('S');v.push(x);}"
                + "else if(k==='number'){t.push('N');v.push(x);}"
                + "else if(k==='boolean'){t.push('B');v.push(x);}"
                + "else{t.push('O');v.push(x);}}"
                + "var r=JSON.parse(prompt(JSON.stringify({method:m,types:t,args:v})," + JSONObject.quote(promptMarker) + "));"
                + "if(r.code!==200)throw new Error(n+'.'+m+': '+r.result);"
                + "return r.result;}"
                + "var ms=" + names.toString() + ";"
                + "for(var j=0;j<ms.length;j++){(function(m){api[m]=function(){return call(m,arguments);};})(ms[j]);}"
                + "g[n]=api;"
                + "})(window);";
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // A new page starts without the object; it is injected once the page has begun to load.
        if (newProgress <= 25) {
            // On a reload the first reports are low, which clears the flag; the first report above
            // 25 then injects the script.
            injected = false;
        } else if (!injected) {
            // loadUrl with a javascript: URL runs the script in the current page instead of
            // navigating away.
            view.loadUrl(preloadJs);
            injected = true;
        }
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        // Prompts without the marker default value, such as the page's own prompt() calls, get the
        // normal dialog behaviour.
        if (!promptMarker.equals(defaultValue)) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
        // The confirmed string becomes the return value of prompt() in the page, which the script
        // parses as JSON.
        result.confirm(call(view, message));
        return true;
    }

    /** Runs one call sent by the page and gives the JSON answer. */
    public String call(WebView view, String message) {
        // Declared outside the try so the error logs can name the method; it stays null when the
        // message is not valid JSON or has no method field.
        String methodName = null;
        try {
            JSONObject call = new JSONObject(message);
            methodName = call.getString("method");
            JSONArray types = call.optJSONArray("types");
            JSONArray args = call.optJSONArray("args");
            // The argument count comes from types alone; args is read index by index, so a shorter
            // args array throws and ends in a 500 answer.
            int count = types == null ? 0 : types.length();
            List<Method> candidates = methods.get(methodName);
            if (candidates != null) {
                for (Method method : candidates) {
                    // A null result means this overload does not fit, and the next one is tried.
                    // For example, a page call with ('a', 3) matches foo(WebView, String, int) but
                    // not foo(WebView, String).
                    Object[] values = convertArguments(method.getParameterTypes(), types, args, count);
                    if (values != null) {
                        values[0] = view;
                        // A null receiver works because only static methods were registered.
                        Object value = method.invoke(null, values);
                        return answer(200, value);
                    }
                }
            }
            return answer(500, "no method " + methodName + " taking " + count + " argument(s) of these types");
        } catch (InvocationTargetException e) {
            Log.w(TAG, "bridge call failed: " + methodName, e.getCause());
            return answer(500, "call failed: " + e.getCause());
        } catch (Exception e) {
            Log.w(TAG, "bridge call failed: " + methodName, e);
            return answer(500, "call failed: " + e);
        }
    }

    /** The Java arguments (slot 0 left for the WebView), or null when the types do not fit. */
    private static Object[] convertArguments(Class<?>[] params, JSONArray types, JSONArray args, int count)
            throws Exception {
        // Slot 0 is the WebView, so a method taking two page arguments must declare three
        // parameters.
        if (params.length != count + 1) {
            return null;
        }
        Object[] values = new Object[params.length];
        for (int i = 0; i < count; i++) {
            Class<?> param = params[i + 1];
            String type = types.getString(i);
            if ("S".equals(type)) {
                if (param != String.class && param != CharSequence.class && param != Object.class) {
                    return null;
                }
                values[i + 1] = args.getString(i);
            } else if ("N".equals(type)) {
                // One JS number can fill several Java numeric types; getInt truncates a fractional
                // value, so 3.7 arrives as 3.
                if (param == int.class || param == Integer.class) {
                    values[i + 1] = args.getInt(i);
                } else if (param == long.class || param == Long.class) {
                    values[i + 1] = args.getLong(i);
                } else if (param == double.class || param == Double.class) {
                    values[i + 1] = args.getDouble(i);
                } else if (param == float.class || param == Float.class) {
                    // JSONArray has no float getter, so the double is narrowed.
                    values[i + 1] = (float) args.getDouble(i);
                } else if (param == String.class) {
                    values[i + 1] = args.getString(i);
                } else {
                    return null;
                }
            } else if ("B".equals(type)) {
                if (param != boolean.class && param != Boolean.class) {
                    return null;
                }
                values[i + 1] = args.getBoolean(i);
            } else if ("O".equals(type)) {
                // A page object or array arrives as a JSONObject or JSONArray and must match the
                // parameter type; a String parameter gets its JSON text instead.
                Object value = args.get(i);
                if (param == JSONObject.class && value instanceof JSONObject) {
                    values[i + 1] = value;
                } else if (param == JSONArray.class && value instanceof JSONArray) {
                    values[i + 1] = value;
                } else if (param == String.class) {
                    values[i + 1] = value.toString();
                } else if (param == Object.class) {
                    values[i + 1] = value;
                } else {
                    return null;
                }
            } else {
                // null fits any reference parameter
                if (param.isPrimitive()) {
                    // A primitive parameter cannot take null, so this overload is rejected.
                    return null;
                }
                // Any type tag other than S, N, B or O, not only the null tag, ends up here and
                // passes null.
                values[i + 1] = null;
            }
        }
        return values;
    }

    private static String answer(int code, Object value) {
        try {
            JSONObject json = new JSONObject();
            // For example, answer(200, 5) gives {"code":200,"result":5} and answer(500, "x") gives
            // {"code":500,"result":"x"}.
            json.put("code", code);
            if (value == null) {
                // JSONObject.NULL is needed because putting a plain null removes the key, and the
                // answer would then have no result field.
                json.put("result", JSONObject.NULL);
            } else if (value instanceof Number || value instanceof Boolean
                    || value instanceof JSONObject || value instanceof JSONArray) {
                json.put("result", value);
            } else {
                // Strings and any other objects go as their toString text.
                json.put("result", value.toString());
            }
            return json.toString();
        } catch (Exception e) {
            // A fixed literal, so the page still gets parseable JSON when building the answer
            // fails.
            return "{\"code\":500,\"result\":\"answer failed\"}";
        }
    }
}
