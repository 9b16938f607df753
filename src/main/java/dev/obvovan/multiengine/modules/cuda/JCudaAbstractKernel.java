/*
 * Base for CUDA kernels. initialize starts the driver on device 0, creates a context, loads the
 * PTX file that JCudaTestUtils prepares for the .cu file, and returns the named function. The
 * context and module stay in fields for subclasses and for cleanup, which must follow initialize
 * on the same instance.
 */
package dev.obvovan.multiengine.modules.cuda;

import dev.obvovan.multiengine.EngineLogger;
import dev.obvovan.multiengine.MultiEngine;
import dev.obvovan.multiengine.test.JCudaTestUtils;

import java.io.IOException;

import jcuda.CudaException;
import jcuda.driver.CUcontext;
import jcuda.driver.CUdevice;
import jcuda.driver.CUfunction;
import jcuda.driver.CUmodule;
import jcuda.driver.JCudaDriver;

public abstract class JCudaAbstractKernel {

    /**
     * The class can only initialize after MultiEngine has an executor, since the logger comes from
     * it.
     */
    private static final EngineLogger logger =
        MultiEngine.getCurrentExecutor().createLogger(JCudaAbstractKernel.class.getName());

    private CUcontext context;
    private CUmodule module;

    public final CUfunction initialize(String cuFileName, String functionName) throws CudaException, IOException {
        logger.info("Инициализация CUDA для файла {} и функции {}", cuFileName, functionName);

        // With exceptions enabled, any failing driver call throws CudaException instead of
        // returning an error code, so the steps below need no result checks.
        JCudaDriver.setExceptionsEnabled(true);
        JCudaDriver.cuInit(0);

        CUdevice device = new CUdevice();
        JCudaDriver.cuDeviceGet(device, 0);

        context = new CUcontext();
        JCudaDriver.cuCtxCreate(context, 0, device);
        logger.debug("Контекст CUDA создан для устройства {}", device);

        String ptxFileName = JCudaTestUtils.preparePtxFile(cuFileName);
        logger.debug("PTX файл создан: {}", ptxFileName);

        module = new CUmodule();
        JCudaDriver.cuModuleLoad(module, ptxFileName);
        logger.debug("Модуль PTX загружен");

        CUfunction function = new CUfunction();
        JCudaDriver.cuModuleGetFunction(function, module, functionName);
        logger.debug("Функция ядра {} получена", functionName);

        return function;
    }

    /**
     * Unloads the module before destroying its context; each field is nulled once released, so a
     * second call does nothing.
     */
    public void cleanup() {
        try {
            if (module != null) {
                JCudaDriver.cuModuleUnload(module);
                logger.debug("Модуль CUDA освобожден");
                module = null;
            }

            if (context != null) {
                JCudaDriver.cuCtxDestroy(context);
                logger.debug("Контекст CUDA освобожден");
                context = null;
            }
        } catch (CudaException e) {
            // Rethrown after logging; a failed module unload leaves the context in place.
            logger.error("Ошибка при освобождении ресурсов CUDA: {}", e.getMessage(), e);
            throw e;
        }
    }

    protected CUmodule getModule() {
        return module;
    }

    protected CUcontext getContext() {
        return context;
    }
}
