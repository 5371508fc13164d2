/*
 * Decodes a QR code from the first width×height bytes of a luminance plane, returning its text or
 * null.
 */
package cn.melroren.roomassistant;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public final class QrDecoder {
  public static String decode(byte[] data, int width, int height) {
    // Too little data or a non-positive size returns null before any decoding.
    if (width < 1 || height < 1 || data.length < width * height) return null;
    Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
    hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
    hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    var reader = new MultiFormatReader();
    try {
      var source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
      // The full frame is used as the crop, without mirroring, and binarized before the QR-only,
      // harder search.
      return reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
    } catch (ReaderException ignored) {
      return null;
    } finally {
      // Reset runs on success and failure alike.
      reader.reset();
    }
  }
}
