package dev.obvovan.multiengine.modules.cuda;

import dev.obvovan.multiengine.EngineModule;
import dev.obvovan.multiengine.ModulesBits;

import java.util.List;

public class CudaEngineModule implements EngineModule {

    /**
     * Registers no shutdown tasks.
     */
    @Override
    public void onLoad(List<Runnable> list) {


    }

    @Override
    public boolean canLoad() {
        // Always false, so loadModules never enables this module, whatever the mask.
        return false;
    }

    @Override
    public int getModuleBits() {
        return ModulesBits.NVIDIA_CUDA;
    }
}
