// Stand-in for the NVIDIA driver and device (JCuda), for machines with no NVIDIA GPU; see README.
// mvn -Pcuda builds against the real org.jcuda:jcuda instead.
package jcuda.driver;

import jcuda.Pointer;

public class CUdeviceptr extends Pointer {

    // Set by cuMemAlloc.
    long address;
}
