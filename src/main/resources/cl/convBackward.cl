// Backward convolution. info: width, height, depth, out width, out height, filter rows,
// filter cols, x, y, pad, stride, filters per depth, padded width, padded height. Filter rows
// run along the height, as in the forward pass.

// Work item (d, p) walks a grid x+rows wide (= width+2*pad+1) and y+cols tall, which covers
// the input; items outside the unpadded input do nothing. Each other item writes the gradient
// of input cell (iy, ix) of channel d: every filter weight times the output gradient it met.
__kernel void convBackwardInput(__global const int* info, __global const float* filters, __global const float* outGrad, __global float* inGrad)
{
    int width = info[0], height = info[1], depth = info[2], ow = info[3], oh = info[4];
    int rows = info[5], cols = info[6], pad = info[9], stride = info[10], numFilters = info[11];
    int d = get_global_id(0), p = get_global_id(1);
    int ix = p % (info[7] + rows), iy = p / (info[7] + rows);
    if (ix >= width || iy >= height)
        return;
    float sum = 0;
    for (int fr = 0; fr < rows; fr++) {
        int ty = iy + pad - fr;
        if (ty < 0 || ty % stride != 0 || ty / stride >= oh)
            continue;
        for (int fc = 0; fc < cols; fc++) {
            int tx = ix + pad - fc;
            if (tx < 0 || tx % stride != 0 || tx / stride >= ow)
                continue;
            for (int o = 0; o < numFilters; o++)
                sum += filters[((o * depth + d) * rows + fr) * cols + fc] * outGrad[(o * oh + ty / stride) * ow + tx / stride];
        }
    }
    inGrad[(d * height + iy) * width + ix] = sum;
}

// Work item (o, d, k) writes the gradient of cell k = fr*cols+fc of filter o*depth+d.
__kernel void convBackwardFilters(__global const int* info, __global const float* paddedInput, __global const float* filters, __global const float* outGrad, __global float* filterGrad)
{
    int depth = info[2], ow = info[3], oh = info[4], rows = info[5], cols = info[6];
    int stride = info[10], pw = info[12], ph = info[13];
    int o = get_global_id(0), d = get_global_id(1), k = get_global_id(2);
    __global const float* img = paddedInput + (d * ph + k / cols) * pw + k % cols;
    __global const float* g = outGrad + o * oh * ow;
    float sum = 0;
    for (int oy = 0; oy < oh; oy++)
        for (int ox = 0; ox < ow; ox++)
            sum += img[oy * stride * pw + ox * stride] * g[oy * ow + ox];
    filterGrad[(o * depth + d) * rows * cols + k] = sum;
}
