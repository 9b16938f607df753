/*
 * Tests the Tracy bindings with the profiler started. startEngine initializes MultiEngine with
 * ALL_MODULES and allocates one source location that the zone tests share. Two tests use runMain
 * to run main in a JVM of its own, to see what happens at exit and when the native library fails
 * to link. The others check zone nesting and TracyImpl's server and client side filter.
 */
package io.github.telsavik.tracy;

import dev.obvovan.multiengine.EngineExecutor;
import dev.obvovan.multiengine.ModulesBits;
import dev.obvovan.multiengine.MultiEngine;
import dev.obvovan.multiengine.basic.DefaultExecutor;
import dev.obvovan.multiengine.modules.tracy.TracyEngineModule;
import io.github.telsavik.tracy.TracyImpl.Side;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TracyTest {

    /**
     * Turns on every module bit, Tracy's included, which the default executor leaves off.
     */
    private static final EngineExecutor ALL_MODULES = new DefaultExecutor() {
        @Override
        public int getActiveModules() {
            return ModulesBits.ALL;
        }
    };

    /**
     * Set once in startEngine and read by the zone tests.
     */
    private static long location;

    /**
     * The program that profilerStartsWithTheEngineAndStopsAtExit runs in a JVM of its own.
     */
    public static void main(String[] args) {
        MultiEngine.initialize(ALL_MODULES);
        // The frames marked here make up the count in the child's shutdown line.
        Tracy.markFrameEnd();
        Tracy.markFrameEnd();
        Tracy.markFrameStart();
        Tracy.markFrameEnd();
    }

    @BeforeAll
    static void startEngine() {
        MultiEngine.initialize(ALL_MODULES);
        location = Tracy.allocSourceLocationSafe(42, "TracyTest.java", "zones", "zone", 0xff0000);
    }

    @Test
    void profilerStartsWithTheEngineAndStopsAtExit() throws Exception {
        assertTrue(Tracy.isStarted());
        assertTrue(MultiEngine.isTracyProfileLoaded());

        // The child gets this JVM's temporary folder and classpath, so it sees the same classes
        // and library.
        String output = runMain(System.getProperty("java.io.tmpdir"), System.getProperty("java.class.path"));
        assertTrue(output.contains("Enabled MultiEngine Module: " + TracyEngineModule.class.getName()), output);
        // Two ends in a row mark one frame until markFrameStart re-arms it.
        assertTrue(output.contains("profiler shut down: 0 zones, 2 frames"), output);
    }

    @Test
    void aLibraryThatFailsToLinkIsLoggedAndItsTemporaryCopyDeleted(@TempDir Path folder) throws Exception {
        // Put first on the child's classpath below, so a search for native/<library name> there
        // finds this file before any other.
        var library = folder.resolve("classes/native/" + System.mapLibraryName(Tracy.TRACY_LIB_NAME));
        Files.createDirectories(library.getParent());
        // Plain text, so loading it fails with UnsatisfiedLinkError.
        Files.writeString(library, "not a shared library");
        // An empty temporary folder of the child's own, so any copy it leaves behind is counted at
        // the end.
        var temporary = Files.createDirectory(folder.resolve("tmp"));

        // getParent twice gives folder/classes, the root above native.
        String output = runMain(temporary.toString(), library.getParent().getParent() + File.pathSeparator + System.getProperty("java.class.path"));
        assertTrue(output.contains("[ERROR]: Error when try start Profiler: Tracy java.lang.UnsatisfiedLinkError"), output);
        assertFalse(output.contains("profiler shut down"), output);
        try (var left = Files.list(temporary)) {
            assertEquals(0, left.count());
        }
    }

    /**
     * Runs main in a JVM of its own and returns its output once it has exited with 0.
     */
    private static String runMain(String temporaryFolder, String classPath) throws Exception {
        var java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // A JVM of its own, because the shutdown line appears only when that JVM exits and
        // java.io.tmpdir is read at its start.
        var child = new ProcessBuilder(java, "-Djava.io.tmpdir=" + temporaryFolder, "-cp", classPath, TracyTest.class.getName())
                .redirectErrorStream(true)
                .start();
        // stderr is merged into stdout and read in full before waitFor, so the child cannot block
        // on a full pipe.
        String output = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, child.waitFor(), output);
        return output;
    }

    @Test
    void zonesNestAndPopInnermostFirst() {
        assertNotEquals(0, location);
        var zone = Tracy.zoneBeginSafe(location, 1);
        assertNotSame(Tracy.NULL, zone);
        Tracy.zoneEndSafe(zone);

        var outer = Tracy.zoneSafePush(location, 1);
        var inner = Tracy.zoneSafePush(location, 1);
        assertNotEquals(outer.id(), inner.id());
        // The profiler refuses to end a zone while one opened inside it is still open.
        assertDoesNotThrow(Tracy::zoneSafePop);
        assertDoesNotThrow(Tracy::zoneSafePop);
    }

    @Test
    void onTheServerSideClientZonesAreSkipped() {
        // The side mode is static, so the test restores it with setAll before finishing.
        TracyImpl.setServer();
        assertSame(Tracy.NULL, TracyImpl.zonePush(Side.CLIENT, location, 1));
        var server = TracyImpl.zonePush(Side.SERVER, location, 1);
        assertNotSame(Tracy.NULL, server);

        var inside = Tracy.zoneBeginSafe(location, 1);
        // Were this pop not skipped, it would end the server zone while inside is still open.
        assertDoesNotThrow(() -> TracyImpl.zonePop(Side.CLIENT));
        // inside ends before the server zone is popped, so zones still close innermost first.
        Tracy.zoneEndSafe(inside);
        assertDoesNotThrow(() -> TracyImpl.zonePop(Side.SERVER));
        TracyImpl.setAll();
    }
}
