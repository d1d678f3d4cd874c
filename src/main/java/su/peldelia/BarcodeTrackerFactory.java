/*
 * Supplies a fresh BarcodeGraphic and BarcodeTracker for each new barcode the MultiProcessor
 * reports, all sharing one overlay and one context. That context is handed to every tracker, so it
 * must implement BarcodeUpdateListener.
 */
package su.peldelia;

import android.content.Context;

import com.google.android.gms.vision.barcode.Barcode;
import su.peldelia.ui.camera.GraphicOverlay;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;

class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
    private GraphicOverlay<BarcodeGraphic> overlay;
    private Context context;
    public BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> barcodeGraphicOverlay, Context context) {
        overlay = barcodeGraphicOverlay;
        this.context = context;
    }

    @Override
    public Tracker<Barcode> create(Barcode item) {
        BarcodeGraphic graphic = new BarcodeGraphic(overlay);
        return new BarcodeTracker(overlay, graphic, context);
    }
}
