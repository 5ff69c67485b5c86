/*
 * Stand-in for the gallery library's ScrollViewFragment, which no registry serves. It holds only
 * the printer mode that the collage screen reads.
 */
package com.binaryveda.gallery;

public class ScrollViewFragment {
    /** True while the gallery is set up for the square printer. */
    public static boolean squarePrinterMode = false;
}
