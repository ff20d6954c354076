/*
 * Holds constants shared by the raster drivers; the private constructor means it is never
 * instantiated.
 */
package com.torrofen.printservice.cups;

/**
 * Raster helpers shared by the drivers. cluster_template_4x is a 4x4 clustered-dot screen: the
 * order 0..15 in which the cells of a 4x4 block turn dark, growing a dot from the centre out.
 */
public final class RasterFile {
    /**
     * Each entry is a cell's rank. After the first two steps, the cells ranked 0 and 1, at [1][1]
     * and [1][2], are dark.
     */
    public static final int[][] cluster_template_4x = {
        {12, 5, 6, 13},
        {4, 0, 1, 7},
        {11, 3, 2, 8},
        {15, 10, 9, 14},
    };

    private RasterFile() {
    }
}
