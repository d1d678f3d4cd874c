/*
 * Follows one barcode across detector frames and keeps its BarcodeGraphic in step with it. The
 * label text is fetched once, when the barcode first appears. On each update the graphic is added
 * to the overlay and given the new barcode. It is removed when the barcode goes missing or
 * tracking ends, and the next update adds it back.
 */
package su.peldelia;

import android.content.Context;

import com.google.android.gms.vision.barcode.Barcode;
import su.peldelia.ui.camera.GraphicOverlay;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;

public class BarcodeTracker extends Tracker<Barcode> {
    public interface BarcodeUpdateListener {
        String getBarcodeText(Barcode barcode);
    }
    private GraphicOverlay<BarcodeGraphic> overlay;
    private BarcodeGraphic graphic;
    private BarcodeUpdateListener barcodeUpdateListener;

    BarcodeTracker(GraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic graphic, Context ownerCtx) {
        this.overlay = overlay;
        this.graphic = graphic;
        // The context must also implement BarcodeUpdateListener, or construction throws.
        if (!(ownerCtx instanceof BarcodeUpdateListener))
            throw new RuntimeException("Hosting activity must implement BarcodeUpdateListener");
        barcodeUpdateListener = (BarcodeUpdateListener) ownerCtx;
    }

    @Override
    public void onDone() {
        overlay.remove(graphic);
    }

    @Override
    public void onMissing(Detector.Detections<Barcode> detections) {
        overlay.remove(graphic);
    }

    @Override
    public void onNewItem(int index, Barcode item) {
        graphic.setIndex(index);
        graphic.setText(barcodeUpdateListener.getBarcodeText(item));
    }
    @Override
    public void onUpdate(Detector.Detections<Barcode> detections, Barcode item) {
        overlay.add(graphic);
        graphic.setBarcode(item);
    }
}
