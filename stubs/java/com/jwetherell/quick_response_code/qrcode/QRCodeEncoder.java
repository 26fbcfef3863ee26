/*
 * A small replacement, on ZXing core, for the QR code encoder of the quick_response_code library
 * (com.jwetherell.quick_response_code.qrcode.QRCodeEncoder), which no registry serves. It hands
 * the text to ZXing's MultiFormatWriter and returns the real code as a black and white Bitmap.
 * Only the text type, which the app uses, and the members the app calls.
 */
package com.jwetherell.quick_response_code.qrcode;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.nio.charset.Charset;
import java.util.EnumMap;
import java.util.Map;

public class QRCodeEncoder {

	/** The plain text type: the data is encoded as it is. */
	private static final String TYPE_TEXT = "TEXT_TYPE";

	private final String contents;
	private final BarcodeFormat format;
	private final int dimension;

	/**
	 * @param bundle
	 *            the fields of the other types; unused for text
	 * @param format
	 *            a ZXing BarcodeFormat name, e.g. "QR_CODE"
	 * @param dimension
	 *            the bitmap's width and height, in pixels
	 * @throws IllegalArgumentException
	 *             for a type other than "TEXT_TYPE" or an unknown format
	 */
	public QRCodeEncoder(String data, Bundle bundle, String type, String format, int dimension) {
		if (!TYPE_TEXT.equals(type))
			throw new IllegalArgumentException("Unsupported type: " + type);
		this.contents = data;
		this.format = BarcodeFormat.valueOf(format);
		this.dimension = dimension;
	}

	public Bitmap encodeAsBitmap() throws WriterException {
		Map<EncodeHintType, Object> hints = null;
		// ZXing's default character set is ISO-8859-1; other text is sent as UTF-8.
		if (!Charset.forName("ISO-8859-1").newEncoder().canEncode(contents)) {
			hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		}
		BitMatrix matrix = new MultiFormatWriter().encode(contents, format, dimension, dimension, hints);
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
