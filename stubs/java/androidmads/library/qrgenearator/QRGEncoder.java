/*
 * Stand-in for the QR generator library's QRGEncoder (not served): the members the app calls,
 * drawing the QR code through the served ZXing, via the QRCode stand-in.
 */
package androidmads.library.qrgenearator;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.zxing.WriterException;

import net.glxn.qrgen.android.QRCode;

public class QRGEncoder {
    private final String data;
    private final int dimension;

    /** Only text is encoded here; bundle and type are kept for the callers' form. */
    public QRGEncoder(String data, Bundle bundle, String type, int dimension) {
        this.data = data;
        this.dimension = dimension;
    }

    public Bitmap encodeAsBitmap() throws WriterException {
        return QRCode.from(data).withSize(dimension, dimension).bitmap();
    }
}
