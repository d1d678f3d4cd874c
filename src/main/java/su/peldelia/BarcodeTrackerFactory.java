package su.peldelia;

import android.content.Context;

import barcode.Barcode;
import su.peldelia.ui.camera.GraphicOverlay;
import vision.MultiProcessor;
import vision.Tracker;

/**
 * Creates a fresh graphic for every new barcode, so each one draws in the next color.
 */
class BarcodeTrackerFactory implements MultiProcessor.TrackerFactory<Barcode> {
    private GraphicOverlay<BarcodeGraphic> overlay;
    private Context context;
    public BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> barcodeGraphicOverlay, Context context) {
        overlay = barcodeGraphicOverlay;
        this.context = context;
    }

    @Override
    public Tracker<Barcode> createTracker(Barcode item) {
        BarcodeGraphic graphic = new BarcodeGraphic(overlay);
        // The context must implement BarcodeUpdateListener, or BarcodeTracker throws.
        return new BarcodeTracker(overlay, graphic, context);
    }
}
