/*
 * Draws one tracked barcode on the camera overlay as a colored outline with text under it, scaled
 * to fit the overlay width. setBarcode stores the latest detection and calls postInvalidate. Each
 * draw pass then reads whatever barcode and text are stored at that moment.
 */
package su.peldelia;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.barcode.Barcode;
import su.peldelia.ui.camera.GraphicOverlay;

public class BarcodeGraphic extends GraphicOverlay.Graphic {

    private static final int[] COLORS = new int[] {
            Color.BLUE,
            Color.CYAN,
            Color.GREEN
    };

    private static int colorIndex = 0;
    private int index;
    private Paint boxPaint;
    private Paint textPaint;
    private volatile Barcode barcode;
    private volatile String text = null;

    BarcodeGraphic(GraphicOverlay overlay) {
        super(overlay);
        // The shared counter advances before use, so successive instances get CYAN, GREEN, BLUE,
        // then CYAN again.
        colorIndex = ++colorIndex % COLORS.length;
        int selectedColor = COLORS[colorIndex];
        boxPaint = new Paint();
        boxPaint.setColor(selectedColor);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(4.0f);

        textPaint = new Paint();
        textPaint.setColor(selectedColor);
        textPaint.setTextSize(36.0f);
    }

    @Override
    public void draw(Canvas canvas) {
        // Reads the field once so the whole frame uses one barcode; nothing is drawn until the
        // first setBarcode.
        Barcode barcode = this.barcode;
        if (barcode == null) {
            return;
        }
        RectF rect = new RectF(barcode.getBoundingBox());
        rect.left = translateX(rect.left);
        rect.top = translateY(rect.top);
        rect.right = translateX(rect.right);
        rect.bottom = translateY(rect.bottom);
        canvas.drawRect(rect, boxPaint);
        if (text != null) {
            float textW = textPaint.measureText(text);
            int overlayWidth = getOverlayWidth();
            if (overlayWidth > 1) {
                float widthRatio = textW / overlayWidth;
                // Rescales the text when its width is off the overlay width by more than 5
                // percent. For example, 540 px of text on a 1080 px overlay gives a ratio of 0.5
                // and a new size of 36 / 0.5 = 72. The new size stays in textPaint for later
                // frames.
                if ((widthRatio > 1.05) || (widthRatio < 0.95)) {
                    textPaint.setTextSize(textPaint.getTextSize() / widthRatio);
                }
            }
            canvas.drawText(text, 0, rect.bottom,  textPaint);
        }
    }

    public void setIndex(int index) {
        this.index = index;
    }

    void setText(String text) {
        this.text = text;
    }

    void setBarcode(Barcode barcode) {
        this.barcode = barcode;
        postInvalidate();
    }
}
