/*
 * Runs the engine's one-time startup from static state. initialize fixes the executor, falling
 * back to a DefaultExecutor, and reads its requested module mask. It then builds the three default
 * modules and enables each one whose bits overlap the mask and whose canLoad is true. After that
 * the mask holds only the bits of enabled modules, which isTracyProfileLoaded reads. Shutdown
 * tasks collected from onLoad run in one JVM shutdown hook.
 */
package dev.obvovan.multiengine;

import dev.obvovan.multiengine.basic.DefaultExecutor;
import dev.obvovan.multiengine.modules.cuda.CudaEngineModule;
import dev.obvovan.multiengine.modules.multithreading.MultiThreadingEngineModule;
import dev.obvovan.multiengine.modules.tracy.TracyEngineModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class MultiEngine {

    private static EngineExecutor currentExecutor;
    private static boolean initialized = false;

    private static int loadedModules = 0;

    private static Queue<EngineModule> enabledModules = new LinkedList<>();

    public static void initialize() {
        initialize(null);
    }

    public static void initialize(EngineExecutor currentExecutor) {
        if(initialized) {
            return;
        }

        // setExecutor ignores this argument when an executor was set earlier, so an earlier
        // setExecutor call wins; later initialize calls do nothing at all.
        if(currentExecutor != null) {
            setExecutor(currentExecutor);
        }

        if(MultiEngine.currentExecutor == null) {
            setExecutor(new DefaultExecutor());
            getCurrentExecutor().getLogger().warn("More than one 'EngineExecutor' has not been load, and therefore the default 'EngineExecutor' will be loaded.");
        }

        loadedModules = getCurrentExecutor().getActiveModules();

        loadModules();

        initialized = true;
    }

    /**
     * Tests run on fresh instances of all three default modules, enabled or not, so the CUDA test
     * runs even though its canLoad is false.
     */
    public static void initializeWithTest(EngineExecutor currentExecutor) {
        initialize(currentExecutor);

        for (EngineModule engineModule : loadDefaultsModulesConstructs()) {
            engineModule.invokeTest();
        }
    }

    /**
     * Each call makes new instances, in the load order Tracy, CUDA, multithreading.
     */
    private static Collection<EngineModule> loadDefaultsModulesConstructs() {
        var moduleList = new ArrayList<EngineModule>();
        moduleList.add(new TracyEngineModule());
        moduleList.add(new CudaEngineModule());
        moduleList.add(new MultiThreadingEngineModule());
        return moduleList;
    }

    private static void loadModules() {
        var shutdownTasks = new ArrayList<Runnable>();

        Collection<EngineModule> engineModules = loadDefaultsModulesConstructs();

        int finalLoadedModules = 0;

        for (EngineModule engineModule : engineModules) {
            // Skipped if it shares no bit with the mask or refuses to load. Example: mask 7 and
            // module bits 4 share bit 4, so canLoad decides.
            if((loadedModules & engineModule.getModuleBits()) == 0 || !engineModule.canLoad()) {
                getCurrentExecutor().getLogger().info("Disabled MultiEngine Module: " + engineModule.getClass().getName());
                continue;
            }

            engineModule.onLoad(shutdownTasks);
            enabledModules.add(engineModule);
            finalLoadedModules |= engineModule.getModuleBits();
            getCurrentExecutor().getLogger().info("Enabled MultiEngine Module: " + engineModule.getClass().getName());

        }

        // Example with DefaultExecutor's mask 2: Tracy (1) and CUDA (4) are skipped, so the mask
        // ends as 2 if multithreading loads, otherwise 0.
        loadedModules = finalLoadedModules;

        // No hook is registered when nothing was added; otherwise one thread runs the tasks in the
        // order the modules added them.
        if(shutdownTasks.isEmpty()) return;
        Runtime.getRuntime().addShutdownHook(new Thread(() -> shutdownTasks.forEach(Runnable::run), "MultiEngine Shutdown"));
    }

    public static void setExecutor(EngineExecutor engineExecutor) {
        if(MultiEngine.currentExecutor != null) {
            return;
        }
        MultiEngine.currentExecutor = engineExecutor;
    }

    public static EngineExecutor getCurrentExecutor() {
        return currentExecutor;
    }

    /**
     * False before initialize, and false unless the Tracy module actually loaded.
     */
    public static boolean isTracyProfileLoaded() {
        return (loadedModules & ModulesBits.TRACY_PROFILER) != 0;
    }
}
