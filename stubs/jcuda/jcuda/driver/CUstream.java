// Stand-in for the NVIDIA driver and device (JCuda), for machines with no NVIDIA GPU; see README.
// mvn -Pcuda builds against the real org.jcuda:jcuda instead.
package jcuda.driver;

/**
 * Launches run to completion at once, so the stand-in has only the default stream.
 */
public class CUstream {
}
