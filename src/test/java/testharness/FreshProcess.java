/*
 * Resets a Robolectric sandbox between tests so each test's app starts without the previous test's
 * threads and static state. The first reset call only records the live threads and the default
 * uncaught-exception handler. Every later call restores that handler, builds the per-class plans
 * once by reading class files with ASM, stops leftover app threads and pools, and then resets
 * static fields. A plan sorts each static field into a constant, a computed value, a final
 * collection to empty or a final object to refill; computed and refilled fields come from an
 * edited copy of the class initializer run in a hidden nestmate class. Initializers that throw
 * wait in the pending map until afterAppCreated runs them again, and both public entry points
 * synchronize on the class because they share the plans, baseline and pending state.
 */
package testharness;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Makes every test start the app as a fresh process would. Robolectric gives each test a new
 * Application and data dirs, but the app's static state (singletons holding the old Context, data
 * dir, Novel.db helper, cookies ...) and its threads (WorkerThread, writer pools, AsyncTasks) live as
 * long as the sandbox, i.e. across all the test classes of the JVM.
 *
 * Registered as a Robolectric TestEnvironmentLifecyclePlugin (META-INF/services), so it runs before
 * each test's Application is created. From the second test of a sandbox on, it
 * 1. stops what the previous test's app left running (see stopAppThreads; the server's threads and
 *    the framework's pools stay), and
 * 2. sets back the default uncaught-exception handler the sandbox had before the first test, and
 * 3. gives the static fields of the app's classes (and of the libraries listed in LIBRARY_CLASSES)
 *    that are already initialized the values their class initializer gives: constants and defaults
 *    directly; values the initializer computes (new WorkerThread(), new Hashtable() ...) by running
 *    a copy of the initializer that assigns only those fields. Static final fields keep their
 *    object (the JIT may have folded them): a collection is emptied, an object of the app's classes
 *    takes over the fields of a newly built one (refill). An initializer that needs the new
 *    Application (its Context) runs again once AppRun.app() is called.
 * -Dfreshprocess.debug=true prints what it stops.
 */
public final class FreshProcess implements TestEnvironmentLifecyclePlugin {
    /** Library classes with process-wide state the app relies on (old Novel.db helper, DAOs, image loader). */
    private static final String[] LIBRARY_CLASSES = {
            "com.j256.ormlite.android.apptools.OpenHelperManager",
            "com.j256.ormlite.dao.DaoManager",
            "com.nostra13.universalimageloader.core.ImageLoader",
    };
    /** Packages of the classes dir not reset: the stand-in server lives for the whole sandbox. */
    private static final String[] KEEP_PACKAGES = {"stubs/server/", "testharness/", "android/", "androidx/"};

    /**
     * Read once, when the class initializes, from the JVM's system properties.
     */
    private static final boolean DEBUG = Boolean.getBoolean("freshprocess.debug");
    /**
     * False only until the first reset of this class loader; that call records state and stops
     * nothing.
     */
    private static boolean started;
    /**
     * Threads alive before the first app ran; they are never stopped, whatever they run.
     */
    private static Set<Thread> baseline;
    /** The JVM-wide default handler before the first app ran: each app's CrashHandler chains onto it. */
    private static Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Built lazily on the second reset and kept for the life of this class's loader, since reading
     * every class file again per test is not needed.
     */
    private static List<ClassPlan> plans;

    @Override
    public void onSetupApplicationState() {
        // Robolectric calls this before it creates each test's Application, so the reset runs
        // before any of the new app's code.
        reset();
    }

    /** Called before each test's Application exists; the first call in a sandbox only takes note. */
    public static synchronized void reset() {
        // The first call has no previous app to clean up, so it only takes the snapshot that later
        // calls compare against.
        if (!started) {
            started = true;
            baseline = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            return;
        }
        // Restored before anything else, so the next app's handler chains onto the sandbox's own
        // handler and not onto the previous app's CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        if (plans == null) {
            plans = planAll(FreshProcess.class.getClassLoader());
        }
        // Threads go first so that no thread of the previous app runs while the static fields are
        // being reset under it.
        stopAppThreads();
        resetStatics();
    }

    // ---------------------------------------------------------------- threads

    /**
     * Stops what the previous test's app left running: its executors (shutdownNow), its HandlerThreads
     * (quit) and its other threads (interrupt, then Thread.stop). Pools of the framework (AsyncTask,
     * SharedPreferences) are left alone: they are sandbox-wide, and a thread stopped inside their
     * queue's lock would leave it locked for good.
     */
    @SuppressWarnings("deprecation")
    private static void stopAppThreads() {
        // A new thread inherits its creator's context class loader, so threads started inside the
        // sandbox carry this loader and others are skipped.
        ClassLoader sandbox = FreshProcess.class.getClassLoader();
        List<Thread> stopped = new ArrayList<Thread>();
        Set<java.util.concurrent.ExecutorService> pools = new LinkedHashSet<java.util.concurrent.ExecutorService>();
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            // Skipped: this thread, threads from before the first app, dead threads, threads from
            // outside the sandbox and the server's threads.
            if (t == Thread.currentThread() || baseline.contains(t) || !t.isAlive()
                    || t.getContextClassLoader() != sandbox || isServerThread(t, e.getValue())) {
                continue;
            }
            // The Runnable a Thread was built with; null when a Thread subclass runs its own run
            // method.
            Object target = Unsafes.get(t, THREAD_TARGET);
            if (target != null && target.getClass().getName().equals("java.util.concurrent.ThreadPoolExecutor$Worker")) {
                Object pool = poolOf(target);
                // A pool counts as the app's when its thread factory's class is not framework
                // code; for example a pool built with Executors' default factory has a JDK factory
                // class and is handled as a framework pool.
                if (pool instanceof java.util.concurrent.ThreadPoolExecutor
                        && !isFramework(((java.util.concurrent.ThreadPoolExecutor) pool).getThreadFactory().getClass())) {
                    // Silenced so the interrupt or ThreadDeath that ends its work is not reported
                    // as a crash of the next test.
                    t.setUncaughtExceptionHandler((thread, error) -> { });
                    // The pool itself is shut down or emptied after the loop, once it is known
                    // whether a static final field holds it.
                    pools.add((java.util.concurrent.ExecutorService) pool);
                    stopped.add(t);
                    continue;
                }
                // A framework pool thread not running any of the app's code is left alone; one
                // that is falls through and gets stopped below.
                if (!runsAppCode(e.getValue())) {
                    continue;
                }
                // a framework pool (AsyncTask) still running the old app's work: AsyncTask.execute runs
                // one task at a time, so a task left hanging would hold up every later test's tasks.
                // The task's FutureTask takes the ThreadDeath; the pool's thread goes on.
            }
            // Only the app's own HandlerThread subclasses are quit this way; quitting lets the
            // looper end instead of being killed mid-message.
            if (t instanceof android.os.HandlerThread && !isFramework(t.getClass())) {
                ((android.os.HandlerThread) t).quit();
                stopped.add(t);
                continue;
            }
            // The class whose code the thread runs: its Runnable's class if it has one, otherwise
            // its own class.
            Class<?> code = target != null ? target.getClass() : t.getClass();
            // Framework threads are spared, except the JDK Timer's thread and the framework pool
            // workers that reached this point because they run app code.
            if (isFramework(code) && !t.getClass().getName().equals("java.util.TimerThread") && !isPoolWorker(target)) {
                continue;
            }
            if (DEBUG) {
                System.err.println("FreshProcess: stopping " + t + " (" + code.getName() + ")");
            }
            t.setUncaughtExceptionHandler((thread, error) -> { });
            // The interrupt wakes a thread blocked in sleep, wait or I/O; stop then throws
            // ThreadDeath into it wherever it is.
            t.interrupt();
            try {
                t.stop();
            } catch (UnsupportedOperationException ignored) {
                // newer JDKs: the interrupt has to do
            }
            // A pool worker is not joined: its pool keeps the thread and only the task dies.
            if (!isPoolWorker(target)) {
                stopped.add(t);
            }
        }
        // Taken after the loop, so a pool held by a static final field is emptied rather than shut
        // down and the field keeps a working pool.
        Set<Object> kept = finalStaticValues();
        for (java.util.concurrent.ExecutorService pool : pools) {
            if (DEBUG) {
                System.err.println("FreshProcess: " + (kept.contains(pool) ? "emptying " : "shutting down ") + pool);
            }
            if (kept.contains(pool)) {
                // held by a static final field: it stays, as the class does; only its work goes
                ((java.util.concurrent.ThreadPoolExecutor) pool).getQueue().clear();
                // Interrupting its worker threads ends the task each is running, while the threads
                // stay in the pool for the next app.
                for (Thread t : stopped) {
                    if (poolOf(Unsafes.get(t, THREAD_TARGET)) == pool) {
                        t.interrupt();
                    }
                }
            } else {
                // A pool no static final field holds is not reachable from fresh state, so it is
                // shut down entirely.
                pool.shutdownNow();
            }
        }
        for (Thread t : stopped) {
            Object target = Unsafes.get(t, THREAD_TARGET);
            // Workers of a kept pool stay alive by design; joining them would only wait out the
            // full second.
            if (isPoolWorker(target) && kept.contains(poolOf(target))) {
                continue;
            }
            try {
                // Waits at most one second per thread, so a thread that ignores both interrupt and
                // stop delays the reset but never hangs it.
                t.join(1000);
                if (DEBUG && t.isAlive()) {
                    System.err.println("FreshProcess: still alive " + t);
                }
            } catch (InterruptedException e) {
                // The interrupt flag is set again so the caller still sees that this thread was
                // interrupted.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The objects the already-initialized classes hold in static final fields (identity). */
    private static Set<Object> finalStaticValues() {
        // Identity, not equals: two distinct empty lists are equal, and only the very object a
        // final field holds may be kept.
        Set<Object> out = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<Object, Boolean>());
        ClassLoader loader = FreshProcess.class.getClassLoader();
        for (ClassPlan plan : plans) {
            for (String name : plan.finals) {
                try {
                    Class<?> c = Class.forName(plan.name, false, loader);
                    // Reading a static field would run the class's initializer; checking first
                    // keeps classes the app never touched uninitialized.
                    if (Unsafes.initialized(c)) {
                        Field f = c.getDeclaredField(name);
                        f.setAccessible(true);
                        Object v = f.get(null);
                        if (v != null) {
                            out.add(v);
                        }
                    }
                } catch (Throwable ignored) {
                    // not loadable: nothing held
                }
            }
        }
        return out;
    }

    /**
     * Offsets are looked up once; if a field is missing the offset is -1 and Unsafes.get returns
     * null for it.
     */
    private static final long THREAD_TARGET = Unsafes.offset(Thread.class, "target");
    private static final long WORKER_POOL = Unsafes.offset("java.util.concurrent.ThreadPoolExecutor$Worker", "this$0");

    /** Code of the JDK, the Android framework or Robolectric (not started by the app's own classes). */
    private static boolean isFramework(Class<?> c) {
        return isFrameworkName(c.getName());
    }

    private static boolean isFrameworkName(String n) {
        // Accepts internal names too, for example "android/os/Handler" becomes
        // "android.os.Handler" and counts as framework.
        n = n.replace('/', '.');
        return n.startsWith("java.") || n.startsWith("javax.") || n.startsWith("jdk.") || n.startsWith("sun.")
                || n.startsWith("android.") || n.startsWith("com.android.") || n.startsWith("org.robolectric.")
                || n.startsWith("dalvik.") || n.startsWith("libcore.");
    }

    /** The pool of a ThreadPoolExecutor$Worker (null for anything else). */
    private static Object poolOf(Object target) {
        // Reads the Worker's enclosing ThreadPoolExecutor, i.e. the pool the worker belongs to.
        return isPoolWorker(target) ? Unsafes.get(target, WORKER_POOL) : null;
    }

    private static boolean isPoolWorker(Object target) {
        return target != null && target.getClass().getName().equals("java.util.concurrent.ThreadPoolExecutor$Worker");
    }

    private static boolean runsAppCode(StackTraceElement[] stack) {
        for (StackTraceElement el : stack) {
            String c = el.getClassName();
            // A thread counts as running app code when any frame of its stack belongs to one of
            // these package prefixes.
            if (c.startsWith("com.zalratec.") || c.startsWith("unnamed.") || c.startsWith("com.login.") || c.startsWith("com.utils.")) {
                return true;
            }
        }
        return false;
    }

    private static boolean isServerThread(Thread t, StackTraceElement[] stack) {
        String name = t.getName();
        // Matched by thread name first, then by any stack frame in the JDK's built-in HTTP server
        // or in stubs.server.
        if (name.startsWith("stub-server") || name.startsWith("HTTP-Dispatcher") || name.contains("idle-timeout")) {
            return true;
        }
        for (StackTraceElement el : stack) {
            String c = el.getClassName();
            if (c.startsWith("sun.net.httpserver.") || c.startsWith("stubs.server.")) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- statics

    /** What to do with one class's static fields. */
    private static final class ClassPlan {
        /**
         * The binary name with dots, as Class.forName takes it.
         */
        final String name;
        /** field -> constant value from the initializer (null: the type's default). */
        final Map<String, Object> constants = new LinkedHashMap<String, Object>();
        /** non-final fields whose value the initializer computes. */
        final Set<String> computed = new LinkedHashSet<String>();
        /** final fields holding objects of the app's classes, refilled in place from a new one. */
        final Set<String> refill = new LinkedHashSet<String>();
        /** all final non-constant fields. */
        final Set<String> finals = new LinkedHashSet<String>();
        /** final fields holding collections/maps, emptied. */
        final Set<String> finalCollections = new LinkedHashSet<String>();
        /** classes (of the plans) the initializer reads from. */
        final Set<String> uses = new HashSet<String>();
        /**
         * The parsed class file; rerunInitializer uses its internal name and its initializer.
         */
        ClassNode node;
        /**
         * The static initializer, or null if the class has none; then no field can be computed or
         * refilled.
         */
        MethodNode clinit;

        ClassPlan(String name) {
            this.name = name;
        }
    }

    private static void resetStatics() {
        ClassLoader loader = FreshProcess.class.getClassLoader();
        if (plans == null) {
            plans = planAll(loader);
        }
        List<Class<?>> rerun = new ArrayList<Class<?>>();
        List<ClassPlan> rerunPlans = new ArrayList<ClassPlan>();
        for (ClassPlan plan : plans) {
            Class<?> c;
            try {
                c = Class.forName(plan.name, false, loader);
            } catch (Throwable e) {
                continue;
            }
            // A class not yet initialized still holds no state; the JVM runs its real initializer
            // on first use, which gives fresh values anyway.
            if (!Unsafes.initialized(c)) {
                continue;
            }
            for (Map.Entry<String, Object> f : plan.constants.entrySet()) {
                try {
                    Field field = c.getDeclaredField(f.getKey());
                    field.setAccessible(true);
                    // A constant found in the initializer is an Integer for every int-like type,
                    // so it is converted to the field's type; for example 1 becomes true for a
                    // boolean field. A null entry gets the type's default.
                    field.set(null, f.getValue() != null ? convert(f.getValue(), field.getType()) : defaultOf(field.getType()));
                } catch (Throwable e) {
                    System.err.println("FreshProcess: cannot reset " + plan.name + "." + f.getKey() + ": " + e);
                }
            }
            for (String name : plan.finalCollections) {
                try {
                    Field field = c.getDeclaredField(name);
                    field.setAccessible(true);
                    Object v = field.get(null);
                    // Emptied in place because the field is final and its object stays; a value of
                    // another type is left as it is.
                    if (v instanceof java.util.Collection) {
                        ((java.util.Collection<?>) v).clear();
                    } else if (v instanceof Map) {
                        ((Map<?, ?>) v).clear();
                    }
                } catch (Throwable e) {
                    System.err.println("FreshProcess: cannot empty " + plan.name + "." + name + ": " + e);
                }
            }
            // Only classes with computed or refill fields need their initializer run again;
            // constants and collections are done above.
            if (!plan.computed.isEmpty() || !plan.refill.isEmpty()) {
                rerun.add(c);
                rerunPlans.add(plan);
            }
        }
        // initializers that read other re-run classes come after them
        List<Integer> order = new ArrayList<Integer>();
        Set<Integer> done = new HashSet<Integer>();
        for (int i = 0; i < rerunPlans.size(); i++) {
            // Each call adds the class and, before it, every re-run class it uses that is not yet
            // ordered.
            visit(i, rerunPlans, done, order, new HashSet<Integer>());
        }
        // Classes still pending from the previous test are dropped; this test's failures replace
        // them.
        pending.clear();
        for (int i : order) {
            try {
                // Runs in dependency order, so a class reading another re-run class's field sees
                // that field's new value.
                rerunInitializer(rerun.get(i), rerunPlans.get(i));
            } catch (Throwable e) {
                // e.g. a singleton built from the app's Context, which does not exist yet
                pending.put(rerun.get(i), rerunPlans.get(i));
            }
        }
    }

    /** Initializers that failed before the Application existed, run again once it does (AppRun.app()). */
    private static final Map<Class<?>, ClassPlan> pending = new LinkedHashMap<Class<?>, ClassPlan>();

    /** Re-runs the initializers that needed the new Application; AppRun calls this once the app exists. */
    public static synchronized void afterAppCreated() {
        // Nothing failed before the Application existed, so there is nothing to run.
        if (pending.isEmpty()) {
            return;
        }
        for (Map.Entry<Class<?>, ClassPlan> e : pending.entrySet()) {
            try {
                rerunInitializer(e.getKey(), e.getValue());
            } catch (Throwable error) {
                System.err.println("FreshProcess: cannot re-run the initializer of " + e.getValue().name + ": " + error);
            }
        }
        // Each pending initializer gets one retry; a second failure is logged and not tried again.
        pending.clear();
    }

    /**
     * Depth-first ordering: a class's used classes are appended to order before it. For example,
     * if A's initializer uses B, visiting A visits B first and order becomes B, A. A class already
     * on path returns at once, so a cycle such as A uses B and B uses A ends instead of recursing
     * forever.
     */
    private static void visit(int i, List<ClassPlan> list, Set<Integer> done, List<Integer> order, Set<Integer> path) {
        if (done.contains(i) || !path.add(i)) {
            return;
        }
        for (int j = 0; j < list.size(); j++) {
            if (j != i && list.get(i).uses.contains(list.get(j).name)) {
                visit(j, list, done, order, path);
            }
        }
        done.add(i);
        order.add(i);
    }

    /**
     * Lists the class files of the app's classes dir plus the named library classes and plans
     * each; classes with nothing to reset are dropped.
     */
    private static List<ClassPlan> planAll(ClassLoader loader) {
        List<String> names = new ArrayList<String>();
        // The marker class is found as a file three directory levels below the classes dir; from a
        // jar or any non-file URL the app's classes are not scanned, only the libraries.
        URL marker = loader.getResource("com/zalratec/ReaderApplication.class");
        if (marker != null && "file".equals(marker.getProtocol())) {
            File root = new File(marker.getPath()).getParentFile().getParentFile().getParentFile();
            collect(root, "", names);
        }
        for (String lib : LIBRARY_CLASSES) {
            names.add(lib);
        }
        List<ClassPlan> out = new ArrayList<ClassPlan>();
        for (String name : names) {
            // The class file is read as a resource, not loaded, so no class is initialized by
            // planning.
            try (InputStream in = loader.getResourceAsStream(name.replace('.', '/') + ".class")) {
                if (in == null) {
                    continue;
                }
                ClassPlan plan = plan(name, in.readAllBytes());
                if (plan != null) {
                    out.add(plan);
                }
            } catch (IOException e) {
                System.err.println("FreshProcess: cannot read " + name + ": " + e);
            }
        }
        Set<String> planned = new HashSet<String>();
        for (ClassPlan p : out) {
            planned.add(p.name);
        }
        for (ClassPlan p : out) {
            // Dependencies are only tracked among planned classes, since only those can be re-run.
            p.uses.retainAll(planned);
        }
        return out;
    }

    /**
     * Walks the directory tree, turning each path relative to the classes dir into a class name.
     */
    private static void collect(File dir, String prefix, List<String> out) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            String rel = prefix + f.getName();
            if (f.isDirectory()) {
                boolean keep = false;
                for (String k : KEEP_PACKAGES) {
                    // Only exact top-level matches are kept out: "android/" matches the directory
                    // android and not a nested one.
                    keep |= (rel + "/").equals(k);
                }
                if (!keep) {
                    collect(f, rel + "/", out);
                }
            } else if (rel.endsWith(".class") && !f.getName().equals("R.class") && !f.getName().startsWith("R$")) {
                // Strips ".class" (6 characters) and turns slashes to dots, so "a/b/C.class"
                // becomes "a.b.C".
                out.add(rel.substring(0, rel.length() - 6).replace('/', '.'));
            }
        }
    }

    /**
     * Sorts the class's static fields into the plan's sets by reading the initializer's bytecode;
     * returns null when the class has no static field to reset.
     */
    private static ClassPlan plan(String name, byte[] bytes) {
        ClassNode cn = new ClassNode();
        new ClassReader(bytes).accept(cn, 0);
        // Enums and protobuf messages are never planned.
        if ((cn.access & Opcodes.ACC_ENUM) != 0 || "com/google/protobuf/GeneratedMessage".equals(cn.superName)) {
            return null;
        }
        MethodNode clinit = null;
        for (MethodNode m : cn.methods) {
            if (m.name.equals("<clinit>")) {
                clinit = m;
            }
        }
        ClassPlan plan = new ClassPlan(name);
        plan.node = cn;
        plan.clinit = clinit;
        for (FieldNode f : cn.fields) {
            // Instance fields and synthetic fields such as $assertionsDisabled or switch tables
            // are left as they are.
            if ((f.access & Opcodes.ACC_STATIC) == 0 || (f.access & Opcodes.ACC_SYNTHETIC) != 0) {
                continue;
            }
            boolean isFinal = (f.access & Opcodes.ACC_FINAL) != 0;
            if (isFinal) {
                // A final field with a ConstantValue attribute is set by the JVM itself and never
                // changes, so it needs no reset.
                if (f.value != null) {
                    continue;
                }
                plan.finals.add(f.name);
                // For example static final Map m = new HashMap() is emptied; static final Map m =
                // Collections.synchronizedMap(new HashMap()) ends in a static call, not a
                // constructor, so it is neither emptied nor refilled.
                if (isCollectionType(f.desc) && assignedByNew(clinit, cn.name, f.name)) {
                    plan.finalCollections.add(f.name);
                } else if (assignedByNew(clinit, cn.name, f.name)
                        && !isFrameworkName(((MethodInsnNode) assignedValue(clinit, cn.name, f.name)).owner)) {
                    // Refilled only when the constructor belongs to a class that is not framework
                    // code; any other final object just stays.
                    plan.refill.add(f.name);
                }
                continue;
            }
            // Protobuf's generated parser and descriptor fields are left untouched.
            if (f.name.equals("PARSER") || f.name.equals("descriptor") || f.name.endsWith("FieldAccessorTable")) {
                continue;
            }
            // No store at all means the field starts at its type's default, recorded as null; a
            // literal store is recorded as its constant; anything else has to be computed by
            // re-running the initializer.
            AbstractInsnNode value = assignedValue(clinit, cn.name, f.name);
            if (value == null) {
                plan.constants.put(f.name, null);
            } else if (constantOf(value) != NOT_CONSTANT) {
                plan.constants.put(f.name, constantOf(value));
            } else {
                plan.computed.add(f.name);
            }
        }
        if (plan.constants.isEmpty() && plan.computed.isEmpty() && plan.finals.isEmpty()) {
            return null;
        }
        // Collects every class the initializer reads a field of, calls or instantiates; clinit is
        // non-null here, since computed and refill fields need a store in it.
        if (!plan.computed.isEmpty() || !plan.refill.isEmpty()) {
            for (AbstractInsnNode in : clinit.instructions) {
                if (in instanceof FieldInsnNode) {
                    plan.uses.add(((FieldInsnNode) in).owner.replace('/', '.'));
                } else if (in instanceof MethodInsnNode) {
                    plan.uses.add(((MethodInsnNode) in).owner.replace('/', '.'));
                } else if (in instanceof TypeInsnNode) {
                    plan.uses.add(((TypeInsnNode) in).desc.replace('/', '.'));
                }
            }
            // The class's own name is removed so it never appears to depend on itself.
            plan.uses.remove(name);
        }
        return plan;
    }

    private static boolean isCollectionType(String desc) {
        // For example "Ljava/util/HashMap;" matches \w*Map and
        // "Ljava/util/concurrent/ConcurrentLinkedQueue;" matches concurrent/\w*Queue;
        // "Ljava/util/Date;" matches nothing.
        return desc.matches("Ljava/util/(\\w*Map|\\w*List|\\w*Set|Hashtable|Vector|concurrent/\\w*(Map|Queue|Set|List));");
    }

    /**
     * True when the stored value comes straight from a constructor: NEW, DUP, INVOKESPECIAL
     * <init>, PUTSTATIC leaves INVOKESPECIAL right before the store.
     */
    private static boolean assignedByNew(MethodNode clinit, String owner, String field) {
        AbstractInsnNode v = assignedValue(clinit, owner, field);
        return v instanceof MethodInsnNode && ((MethodInsnNode) v).name.equals("<init>");
    }

    /** The instruction right before the initializer's last store into the field, null if none. */
    private static AbstractInsnNode assignedValue(MethodNode clinit, String owner, String field) {
        if (clinit == null) {
            return null;
        }
        AbstractInsnNode found = null;
        // The last store wins, matching the value the field holds once the initializer ends.
        for (AbstractInsnNode in : clinit.instructions) {
            if (in.getOpcode() == Opcodes.PUTSTATIC && ((FieldInsnNode) in).owner.equals(owner)
                    && ((FieldInsnNode) in).name.equals(field)) {
                AbstractInsnNode prev = in.getPrevious();
                // Labels, line numbers and frames have opcode -1 and are stepped over to reach the
                // real instruction.
                while (prev != null && prev.getOpcode() < 0) {
                    prev = prev.getPrevious();
                }
                // With no real instruction before it, the store itself is returned; constantOf
                // treats that as not constant.
                found = prev == null ? in : prev;
            }
        }
        return found;
    }

    /**
     * A private marker, because null is itself a valid constant (ACONST_NULL).
     */
    private static final Object NOT_CONSTANT = new Object();

    private static Object constantOf(AbstractInsnNode in) {
        int op = in.getOpcode();
        if (in instanceof LdcInsnNode) {
            Object c = ((LdcInsnNode) in).cst;
            // A class literal is a Class object of this loader, not a value to store back, so it
            // counts as computed.
            return c instanceof Type ? NOT_CONSTANT : c;
        }
        if (op == Opcodes.ACONST_NULL) {
            return null;
        }
        if (op >= Opcodes.ICONST_M1 && op <= Opcodes.ICONST_5) {
            // The ICONST opcodes are consecutive, so the value is the distance from ICONST_0; for
            // example ICONST_M1 gives -1 and ICONST_5 gives 5.
            return op - Opcodes.ICONST_0;
        }
        if (op == Opcodes.LCONST_0 || op == Opcodes.LCONST_1) {
            return (long) (op - Opcodes.LCONST_0);
        }
        if (op >= Opcodes.FCONST_0 && op <= Opcodes.FCONST_2) {
            return (float) (op - Opcodes.FCONST_0);
        }
        if (op == Opcodes.DCONST_0 || op == Opcodes.DCONST_1) {
            return (double) (op - Opcodes.DCONST_0);
        }
        if (op == Opcodes.BIPUSH || op == Opcodes.SIPUSH) {
            // BIPUSH and SIPUSH carry the value as their operand.
            return ((IntInsnNode) in).operand;
        }
        return NOT_CONSTANT;
    }

    /**
     * Integer constants are widened or narrowed to the field's primitive type so Field.set accepts
     * them; for example 65 becomes (char) 65 for a char field. Other values, and Integer for an
     * int field, are returned unchanged.
     */
    private static Object convert(Object v, Class<?> type) {
        if (v instanceof Integer) {
            int i = (Integer) v;
            if (type == boolean.class) {
                return i != 0;
            } else if (type == char.class) {
                return (char) i;
            } else if (type == byte.class) {
                return (byte) i;
            } else if (type == short.class) {
                return (short) i;
            } else if (type == long.class) {
                return (long) i;
            } else if (type == float.class) {
                return (float) i;
            } else if (type == double.class) {
                return (double) i;
            }
        }
        return v;
    }

    private static Object defaultOf(Class<?> type) {
        // Zero converted to the primitive type (false, 0, 0L, 0.0f ...); null for references.
        return type.isPrimitive() ? convert(0, type) : null;
    }

    /**
     * Runs a copy of the class's static initializer (as a hidden nestmate, so it reaches the private
     * members) that stores only the computed non-final fields; its other stores are dropped.
     */
    private static void rerunInitializer(Class<?> c, ClassPlan plan) throws Throwable {
        ClassNode h = new ClassNode();
        h.version = Opcodes.V11;
        h.access = Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER;
        // A hidden class must be in the lookup class's package; appending to the class's internal
        // name keeps it there.
        h.name = plan.node.name + "$$FreshInit";
        h.superName = "java/lang/Object";
        MethodNode run = new MethodNode(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "run", "()V", null, null);
        // The copy keeps the original's field and method references, so its stores still target
        // the original class's fields.
        plan.clinit.accept(run);
        // Two more stack slots for the Class and String pushed by the refill call in place of a
        // store.
        run.maxStack = plan.clinit.maxStack + 2;
        run.maxLocals = plan.clinit.maxLocals;
        run.localVariables = null;
        for (AbstractInsnNode in : run.instructions.toArray()) {
            if (in.getOpcode() == Opcodes.PUTSTATIC) {
                FieldInsnNode f = (FieldInsnNode) in;
                // The value already on the stack becomes refill's first argument, followed by the
                // class and field name, replacing the store into the final field.
                if (f.owner.equals(plan.node.name) && plan.refill.contains(f.name)) {
                    org.objectweb.asm.tree.InsnList call = new org.objectweb.asm.tree.InsnList();
                    call.add(new LdcInsnNode(Type.getObjectType(f.owner)));
                    call.add(new LdcInsnNode(f.name));
                    call.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "testharness/FreshProcess", "refill",
                            "(Ljava/lang/Object;Ljava/lang/Class;Ljava/lang/String;)V", false));
                    run.instructions.insertBefore(in, call);
                    run.instructions.remove(in);
                } else if (!(f.owner.equals(plan.node.name) && plan.computed.contains(f.name))) {
                    int size = Type.getType(f.desc).getSize();
                    run.instructions.set(in, new InsnNode(size == 2 ? Opcodes.POP2 : Opcodes.POP));
                }
            }
        }
        h.methods.add(run);
        ClassWriter w = new ClassWriter(0);
        h.accept(w);
        // NESTMATE makes the hidden class a nestmate of c, so its copied code may reach c's
        // private static fields and methods; true initializes it at once.
        MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(c, MethodHandles.lookup())
                .defineHiddenClass(w.toByteArray(), true, MethodHandles.Lookup.ClassOption.NESTMATE);
        // Throws whatever the copied initializer throws, which resetStatics and afterAppCreated
        // catch.
        lookup.findStatic(lookup.lookupClass(), "run", MethodType.methodType(void.class)).invoke();
    }

    /**
     * Called by a re-run initializer instead of storing a new object into a static final field: the
     * object the field holds takes over the new one's state (fields declared by the app's classes),
     * so code that folded the final field still sees the fresh state.
     */
    public static void refill(Object fresh, Class<?> owner, String name) throws ReflectiveOperationException {
        // Reads the object the final field holds now; the fresh object is discarded after its
        // state is copied.
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        Object held = f.get(null);
        // Nothing is copied when either object is missing or their classes differ, since
        // field-by-field copying needs matching layouts.
        if (held == null || fresh == null || held.getClass() != fresh.getClass()) {
            return;
        }
        // Copies declared instance fields class by class up the hierarchy, stopping at the first
        // framework superclass, whose fields are left as they are.
        for (Class<?> c = held.getClass(); c != null && !isFramework(c); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(held, field.get(fresh));
                }
            }
        }
    }

    /** sun.misc.Unsafe's class-initialized check. */
    private static final class Unsafes {
        /**
         * Reached only through reflection, so no compile-time reference to sun.misc.Unsafe is
         * needed.
         */
        private static final Object UNSAFE;
        private static final java.lang.reflect.Method SHOULD_BE_INITIALIZED;

        static {
            try {
                Class<?> u = Class.forName("sun.misc.Unsafe");
                Field f = u.getDeclaredField("theUnsafe");
                f.setAccessible(true);
                UNSAFE = f.get(null);
                // shouldBeInitialized is true while a class's initializer has not run yet.
                SHOULD_BE_INITIALIZED = u.getMethod("shouldBeInitialized", Class.class);
            } catch (ReflectiveOperationException e) {
                throw new ExceptionInInitializerError(e);
            }
        }

        /**
         * Takes a Class or a class name; returns -1 when the class or field cannot be found.
         */
        static long offset(Object owner, String field) {
            try {
                Class<?> c = owner instanceof Class ? (Class<?>) owner : Class.forName((String) owner);
                return (Long) UNSAFE.getClass().getMethod("objectFieldOffset", Field.class)
                        .invoke(UNSAFE, c.getDeclaredField(field));
            } catch (ReflectiveOperationException e) {
                return -1;
            }
        }

        /** Field value by offset; o must be an instance of the field's class (Unsafe checks nothing). */
        static Object get(Object o, long offset) {
            // A null object or an offset of -1 gives null without touching memory.
            if (o == null || offset < 0) {
                return null;
            }
            try {
                return UNSAFE.getClass().getMethod("getObject", Object.class, long.class).invoke(UNSAFE, o, offset);
            } catch (ReflectiveOperationException e) {
                return null;
            }
        }

        static boolean initialized(Class<?> c) {
            try {
                return !(Boolean) SHOULD_BE_INITIALIZED.invoke(UNSAFE, c);
            } catch (ReflectiveOperationException e) {
                // A failing check counts the class as initialized.
                return true;
            }
        }
    }
}
