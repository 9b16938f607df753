// Stand-in for the NVIDIA driver and device (JCuda), for machines with no NVIDIA GPU; see README.
// mvn -Pcuda builds against the real org.jcuda:jcuda instead.
package jcuda.driver;

public class CUmodule {

    // The PTX text, set by cuModuleLoad and cleared by cuModuleUnload.
    String ptx;
}
