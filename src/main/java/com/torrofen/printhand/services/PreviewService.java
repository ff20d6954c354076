package com.torrofen.printhand.services;

/**
 * The older screens' page preview service, which Kernel creates. Only the older scan preview
 * (ui/ActivityPreviewScan, left out) asks it for previews; the current previews draw through
 * app.rendering.
 */
public class PreviewService {
}
