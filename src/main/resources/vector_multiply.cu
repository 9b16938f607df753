// Doubles each of the n inputs: output[i] = input[i] * 2, one thread an element.
extern "C" __global__ void runKernel(float *input, float *output, int n)
{
    int i = blockIdx.x * blockDim.x + threadIdx.x;
    if (i < n) {
        output[i] = input[i] * 2;
    }
}
