package com.torrofen.printhand.services;

/**
 * The older screens' image service, which Kernel creates. Only the older scan preview
 * (ui/ActivityPreviewScan, left out) asks it for an image.
 */
public class ImageService {
}
