// Stand-in for the NVIDIA driver and device (JCuda), for machines with no NVIDIA GPU; see README.
// mvn -Pcuda builds against the real org.jcuda:jcuda instead.
package jcuda;

/**
 * Points at a host array, or, as a CUdeviceptr, at device memory.
 */
public class Pointer {

    private final Object target;

    protected Pointer() {
        this(null);
    }

    private Pointer(Object target) {
        this.target = target;
    }

    /**
     * Real JCuda also has to() for other arrays and buffers; this stub doesn't.
     */
    public static Pointer to(float[] values) {
        return new Pointer(values);
    }

    public static Pointer to(int[] values) {
        return new Pointer(values);
    }

    public static Pointer to(Pointer... pointers) {
        return new Pointer(pointers);
    }

    /**
     * For the stand-in driver: the float[], int[] or Pointer[] this points at; null for device
     * memory.
     */
    public Object target() {
        return target;
    }
}
