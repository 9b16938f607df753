/*
 * Gives each module a distinct power-of-two bit; ALL ORs them to 7, the mask that requests every
 * module.
 */
package dev.obvovan.multiengine;

public class ModulesBits {

    public static final int TRACY_PROFILER = 1;
    public static final int NVIDIA_CUDA = 4;
    /**
     * Bit 2, which no other module uses.
     */
    public static final int MULTITHREADING = 2;

    public static final int ALL = NVIDIA_CUDA | MULTITHREADING | TRACY_PROFILER;
}
