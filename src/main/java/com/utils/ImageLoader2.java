package com.utils;

/**
 * The loader of {@link ImageLoader} under the name some callers use.
 */
public class ImageLoader2 extends ImageLoader {
}
