package com.evrevel.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the game engine (libclient.so is not in this repository), Java side. The JNI
 * library built from stubs/engine/client.c implements every native method of the app by calling
 * call() here: each call is recorded, as "Class.method" with its arguments, where tests and the
 * start read it, and the engine's queries are answered from answers, plain values that a test may
 * change.
 */
public final class Engine {
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            String list = Arrays.deepToString(args);
            return name + "(" + list.substring(1, list.length() - 1) + ")";
        }
    }

    public static final List<Call> calls = new ArrayList<>();
    public static final Map<String, Object> answers = new ConcurrentHashMap<>();

    static {
        reset();
    }

    /** Forgets the recorded calls and sets the answers back to those of a plain running game. */
    public static synchronized void reset() {
        calls.clear();
        answers.clear();
        answers.put("Application.isFinal", false);
        answers.put("Application.isStaging", false);
        answers.put("Application.isQA", false);
        answers.put("GLSurfaceView.resume", true);
        answers.put("GLSurfaceView.isPortrait", false);
        answers.put("GLSurfaceView.isExtracted", true);
        answers.put("GLSurfaceView.currentExtractedBytes", 0);
        answers.put("GLSurfaceView.totalExtractedBytes", 0);
        answers.put("Loading.isLagging", false);
        answers.put("Helper.getCrashUserId", 0L);
        answers.put("Helper.getCrashRealmId", 0L);
        answers.put("Helper.getCrashMessage", "");
        answers.put("Helper.getLoggerString", "");
    }

    /** Called by every native method; returns the answer for a query, null for the others. */
    static Object call(String name, Object[] args) {
        synchronized (Engine.class) {
            calls.add(new Call(name, args));
        }
        return answers.get(name);
    }

    /** The calls received so far with this name, oldest first. */
    public static synchronized List<Call> calls(String name) {
        List<Call> found = new ArrayList<>();
        for (Call call : calls) {
            if (call.name.equals(name)) {
                found.add(call);
            }
        }
        return found;
    }

    /** The newest call with this name, or null when none came. */
    public static Call last(String name) {
        List<Call> found = calls(name);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }
}
