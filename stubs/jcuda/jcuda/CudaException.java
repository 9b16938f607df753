// Stand-in for the NVIDIA driver and device (JCuda), for machines with no NVIDIA GPU; see README.
// mvn -Pcuda builds against the real org.jcuda:jcuda instead.
package jcuda;

public class CudaException extends RuntimeException {

    public CudaException(String message) {
        super(message);
    }
}
