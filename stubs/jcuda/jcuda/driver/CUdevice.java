// Stand-in for the NVIDIA driver and device (JCuda), for machines with no NVIDIA GPU; see README.
// mvn -Pcuda builds against the real org.jcuda:jcuda instead.
package jcuda.driver;

/**
 * The stand-in has one device, device 0.
 */
public class CUdevice {

    @Override
    public String toString() {
        return "CUdevice[stand-in 0]";
    }
}
