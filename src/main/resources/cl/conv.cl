// Forward convolution. info: padded width, padded height, depth, out width, out height,
// filter rows, filter cols, stride. Work item (o, p) computes output channel o at cell p of
// its out height x out width grid: bias plus the sum over input channels d of filter
// o*depth+d laid over the padded input. Filter rows run along the height.
float conv_sum(__global const int* info, __global const float* in, __global const float* filters, __global const float* bias)
{
    int pw = info[0], ph = info[1], depth = info[2], ow = info[3], rows = info[5], cols = info[6], stride = info[7];
    int o = get_global_id(0), p = get_global_id(1);
    int top = (p / ow) * stride, left = (p % ow) * stride;
    float sum = bias[o];
    for (int d = 0; d < depth; d++) {
        __global const float* img = in + (d * ph + top) * pw + left;
        __global const float* f = filters + (o * depth + d) * rows * cols;
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++)
                sum += f[r * cols + c] * img[r * pw + c];
    }
    return sum;
}

// The activation kernels also store the derivative at each pre-activation value in muls.
#define OUT_INDEX (get_global_id(0) * info[3] * info[4] + get_global_id(1))

__kernel void conv_linear(__global const int* info, __global const float* in, __global const float* filters, __global const float* bias, __global float* out)
{
    out[OUT_INDEX] = conv_sum(info, in, filters, bias);
}

__kernel void conv_ReLU(__global const int* info, __global const float* in, __global const float* filters, __global const float* bias, __global float* out, __global float* muls, __global const float* slope)
{
    float v = conv_sum(info, in, filters, bias);
    out[OUT_INDEX] = v > 0 ? v : slope[0] * v;
    muls[OUT_INDEX] = v > 0 ? 1.0f : slope[0];
}

__kernel void conv_ELU(__global const int* info, __global const float* in, __global const float* filters, __global const float* bias, __global float* out, __global float* muls, __global const float* slope)
{
    float v = conv_sum(info, in, filters, bias);
    out[OUT_INDEX] = v > 0 ? v : slope[0] * (exp(v) - 1.0f);
    muls[OUT_INDEX] = v > 0 ? 1.0f : slope[0] * exp(v);
}

__kernel void conv_sigmoid(__global const int* info, __global const float* in, __global const float* filters, __global const float* bias, __global float* out, __global float* muls)
{
    float s = 1.0f / (1.0f + exp(-conv_sum(info, in, filters, bias)));
    out[OUT_INDEX] = s;
    muls[OUT_INDEX] = s * (1.0f - s);
}

__kernel void conv_sine(__global const int* info, __global const float* in, __global const float* filters, __global const float* bias, __global float* out, __global float* muls)
{
    float v = conv_sum(info, in, filters, bias);
    out[OUT_INDEX] = sin(v);
    muls[OUT_INDEX] = cos(v);
}

__kernel void conv_tanh(__global const int* info, __global const float* in, __global const float* filters, __global const float* bias, __global float* out, __global float* muls)
{
    float t = tanh(conv_sum(info, in, filters, bias));
    out[OUT_INDEX] = t;
    muls[OUT_INDEX] = 1.0f - t * t;
}
