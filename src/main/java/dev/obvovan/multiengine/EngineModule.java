/*
 * Module contract: the module's bits and canLoad gate onLoad, which may queue shutdown tasks.
 */
package dev.obvovan.multiengine;

import java.util.List;

public interface EngineModule {

    void onLoad(List<Runnable> onShutdownTasks);

    boolean canLoad();

    default void invokeTest() {}

    int getModuleBits();

}
