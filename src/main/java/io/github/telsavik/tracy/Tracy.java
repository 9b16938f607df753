package io.github.telsavik.tracy;

import dev.obvovan.multiengine.MultiEngine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Deque;
import java.util.LinkedList;
import java.util.Objects;

/**
 * Java bindings for the <a href="https://github.com/wolfpld/tracy">Tracy</a> profiler.
 * <p>
 * The profiler is explicitly started using either {@link #startupProfilerSafe()}
 * or {@link #startupProfiler()} and stopped using {@link #shutdownProfilerSafe()}
 * or {@link #shutdownProfiler()}.
 */
@SuppressWarnings({"unused"})
public class Tracy {
    // mapLibraryName adds the platform prefix and suffix, for example "libtracy-jni-amd64.so" on
    // Linux and "tracy-jni-amd64.dll" on Windows.
    public static final String TRACY_LIB_NAME = "tracy-jni-amd64";

    // zoneEndSafe checks for this sentinel by reference (==), so only this exact instance is
    // skipped.
    public static final ZoneContext NULL = new ZoneContext(0, 0);
    public static final long NULL_LONG = 0;

    private static boolean isStarted = false;
    private static boolean isLoaded = false;
    private static boolean isFrameSwitch = false;

    // Per-thread last-in-first-out stack of the contexts opened by zoneSafePush.
    private static final ThreadLocal<Deque<ZoneContext>> LAST_CONTEXT
            = ThreadLocal.withInitial(LinkedList::new);

    protected Tracy() {

    }

    private static void loadLibFromResources()
    {
        // isLoaded is set only after System.load succeeds, so a failed load leaves it false and
        // the next call tries again.
        if (isLoaded)
            return;

        try {
            // Get the library file from resources
            String libName = System.mapLibraryName(TRACY_LIB_NAME);
            final InputStream in = Tracy.class.getResourceAsStream("/native/" + libName);

            // Create a temporary file
            final File tempFile = Files.createTempFile("lib", libName).toFile(); // create an empty temp file

            // Set the file to delete when the JVM exits, whether or not it loads
            tempFile.deleteOnExit();

            // A missing resource raises a NullPointerException, which is not an IOException and
            // leaves this method uncaught.
            try (in) {
                Files.copy(Objects.requireNonNull(in), tempFile.getAbsoluteFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
            }

            // A failure here is an UnsatisfiedLinkError, which startupProfilerSafe catches too.
            System.load(tempFile.getAbsolutePath());
        } catch (IOException e) {
            MultiEngine.getCurrentExecutor().getLogger().error(e.getMessage(), e);

            throw new RuntimeException("Couldn't load library", e);
        }
        isLoaded = true;
    }

    public static void loadLibrary() throws TracyException
    {
        loadLibFromResources();
    }

    /**
     * Allocates and passes the source location data to the profiler.
     *
     * @param line     Line number
     * @param source   Source file
     * @param function Function name
     * @param name     Name of the zone (optional)
     * @param colour   Color for this zone
     *
     * @return An encoded source location
     */
    public static native long allocSourceLocation(int line, String source, String function, String name, int colour);

    /**
     * Mark frame start
     */
    public static void markFrameStart() {
        if(!isFrameSwitch){
            return;
        }
        isFrameSwitch = false;
    }

    /**
     * Mark frame end
     */
    public static void markFrameEnd() {
        // markFrame is emitted only on the first end after a start. Two ends in a row give one
        // frame mark until markFrameStart re-arms it.
        if(!isFrameSwitch){
            if(isStarted()) Tracy.markFrame();
        }
        isFrameSwitch = true;
    }

    /**
     * Mark frame
     */
    public static native void markFrame();


    /**
     * Starts the profiler.
     */
    public static native void startupProfiler();

    /**
     * Shuts the profiler down.
     */
    public static native void shutdownProfiler();

    /**
     * Tells whether there is an active connection
     * to the Tracy GUI application.
     *
     * @return true if connected
     */
    public static native boolean isConnected();

    /**
     * Make a zone start here, using an encoded source location.
     *
     * @param sourceLocation The source location to associate this
     *                       zone begin with, allocated with
     *                       an AllocSourceLocation* method
     * @param active         Whether the zone is active
     * @return The zone context
     */
    public static native ZoneContext zoneBegin(long sourceLocation, int active);

    /**
     * Make a zone end here.
     *
     * @param zoneContext The zone context
     */
    public static native void zoneEnd(ZoneContext zoneContext);

    /**
     * Make a zone begin here, using an encoded source location.
     *
     * @param sourceLocation The source location to associate this
     *                       zone begin with, allocated with
     *                       an AllocSourceLocation* method
     * @param active         Whether the zone is active: if 0 this has no effect
     * @return The zone context (in any case not-null)
     */
    public static ZoneContext zoneBeginSafe(long sourceLocation, int active)
    {
        // Returns the NULL sentinel instead of null, so callers always have a context to pass to
        // zoneEndSafe.
        if (!isStarted() || active == 0)
            return NULL;
        return zoneBegin(sourceLocation, active);
    }

    /**
     * Make a zone end here.
     *
     * @param zoneContext The zone context
     */
    public static void zoneEndSafe(ZoneContext zoneContext)
    {
        // null, the NULL sentinel, and any context while the profiler is stopped are all ignored.
        if(zoneContext == null)
            return;
        if (!isStarted() || zoneContext == NULL)
            return;
        zoneEnd(zoneContext);
    }

    /**
     * An alternate version of {@link #allocSourceLocation(int, String, String, String, int)}
     * for convenience.
     */
    public static long allocSourceLocationSafe(int line, String source, String function, String name, int colour)
    {
        return allocSourceLocationSafe(line, source, function, name, colour, true);
    }

    /**
     * An alternate version of {@link #allocSourceLocation(int, String, String, String, int)}
     * for convenience.
     */
    public static long allocSourceLocationSafe(int line, String source, String function, String name, int colour, boolean isActive)
    {
        // Returns 0 as the source location while the profiler is stopped or the zone is inactive.
        if (!isStarted() || !isActive)
            return NULL_LONG;
        return allocSourceLocation(line, source, function, name, colour);
    }

    /**
     * Checks whether the profiler is loaded.
     *
     * @return true if already loaded
     */
    public static boolean isLoaded()
    {
        return isLoaded;
    }

    /**
     * Checks whether the profiler is still running.
     *
     * @return true if it is currently running
     */
    public static boolean isStarted()
    {
        return isStarted;
    }

    /**
     * An alternate version of {@link #startupProfiler()} for
     * convenience. It will not attempt to start-up the profiler if
     * it is currently running.
     */
    public static void startupProfilerSafe()
    {
        try {
            // Errors are logged, not rethrown, and isStarted stays false, so later safe calls do
            // nothing.
            if(!isLoaded()){
                loadLibrary();
            }
            if (isStarted()) {
                return;
            }

            startupProfiler();
            // Set only after the native startup returns, so an exception there leaves the flag
            // false.
            isStarted = true;
        } catch (Exception | UnsatisfiedLinkError e) {
            MultiEngine.getCurrentExecutor().getLogger().error("Error when try start Profiler: Tracy {}", String.valueOf(e));
        }
    }

    /**
     * An alternate version of {@link #shutdownProfiler()} for
     * convenience. It will not attempt to shut down the profiler if
     * it is not currently running.
     */
    public static void shutdownProfilerSafe()
    {
        if (!isStarted()) {
            return;
        }
        shutdownProfiler();
        isStarted = false;
    }

    public static ZoneContext zoneSafePush(long sourceLocation, int active)
    {
        final ZoneContext context = zoneBeginSafe(sourceLocation, active);
        // The NULL sentinel is queued too, so each push is matched by exactly one pop.
        LAST_CONTEXT.get().push(context);
        return context;
    }

    public static void zoneSafePop()
    {
        // poll removes the newest entry, so the innermost zone ends first. An empty stack does
        // nothing.
        final ZoneContext context = LAST_CONTEXT.get().poll();
        if(context == null)
            return;
        zoneEndSafe(context);
    }

    public record ZoneContext(int id, int active) {
    }


    /**
     * A checked exception thrown by the Tracy profiler.
     */
    public static class TracyException extends Exception {
        public TracyException() {
            super();
        }

        public TracyException(String message) {
            super(message);
        }

        public TracyException(String message, Throwable cause) {
            super(message, cause);
        }

        public TracyException(Throwable cause) {
            super(cause);
        }

        public TracyException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
            super(message, cause, enableSuppression, writableStackTrace);
        }
    }
}
