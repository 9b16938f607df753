/*
 * Turns a CUDA source on the classpath into PTX: it copies the source to a temporary .cu file,
 * runs nvcc -ptx on it into a .ptx file beside it, and returns that path. Both files are deleted
 * when the JVM exits, so the path holds only for this run.
 */
package dev.obvovan.multiengine.test;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class JCudaTestUtils {

    /**
     * Copies the .cu file from the classpath to a temporary file and compiles it to PTX with
     * nvcc, which needs no GPU. Returns the path of the PTX file.
     */
    public static String preparePtxFile(String cuFileName) throws IOException {
        final File cuFile;
        // The leading slash looks the name up from the classpath root, not from the class's
        // package.
        try (InputStream in = JCudaTestUtils.class.getResourceAsStream("/" + cuFileName)) {
            if (in == null) {
                throw new IOException("CUDA source not found on the classpath: " + cuFileName);
            }
            cuFile = Files.createTempFile("kernel", ".cu").toFile();
            cuFile.deleteOnExit();
            Files.copy(in, cuFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        // Only a final .cu is replaced, e.g. kernel123.cu becomes kernel123.ptx in the same
        // folder.
        File ptxFile = new File(cuFile.getPath().replaceAll("\\.cu$", ".ptx"));
        ptxFile.deleteOnExit();
        Process nvcc = new ProcessBuilder("nvcc", "-ptx", cuFile.getPath(), "-o", ptxFile.getPath())
                .redirectErrorStream(true)
                .start();
        // Read before waitFor so that nvcc cannot stall on a full output pipe.
        String output = new String(nvcc.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (nvcc.waitFor() != 0) {
                throw new IOException("nvcc failed for " + cuFileName + ":\n" + output);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while nvcc compiled " + cuFileName, e);
        }
        return ptxFile.getPath();
    }
}
