// Stand-in for the NVIDIA driver and device (JCuda), for machines with no NVIDIA GPU; see README.
// mvn -Pcuda builds against the real org.jcuda:jcuda instead.
package jcuda.driver;

public class CUfunction {

    // Set by cuModuleGetFunction.
    PtxKernel kernel;
}
