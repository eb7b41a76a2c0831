package cn.bingoogolapple.qrcode.zbar;

import android.content.Context;
import android.util.AttributeSet;

import cn.bingoogolapple.qrcode.core.QRCodeView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

/**
 * Stand-in for bga-qrcode-zbar's ZBarView (not served). The camera, preview and scan box are the real
 * bga-qrcodecore QRCodeView; a preview frame (NV21, luminance first) is decoded by ZXing here.
 */
public class ZBarView extends QRCodeView {
    public ZBarView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public ZBarView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    /** Returns the text of the code in the frame, or null when there is none. */
    @Override
    public String processData(byte[] data, int width, int height, boolean isRetry) {
        try {
            // Decodes the whole frame with ZXing and ignores isRetry, while the library's ZBarView
            // decodes with ZBar instead.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (Exception e) {
            return null;
        }
    }
}
