/*
 * Turns the typed text into a QR code image when the create button is clicked. onCreate binds the
 * views and registers the activity as the button's listener. onClick encodes the text with zxing
 * and paints the module matrix into a bitmap.
 */
package com.lannedor.app.myqrcode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Collections;

public class CreateCodeActivity extends Activity implements View.OnClickListener {

	private static final int QR_CODE_SIZE = 400;

	private EditText codeEditText;
	private ImageView codeImageView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_create_code);

		codeEditText = this.findViewById(R.id.et_code_text);
		codeImageView = this.findViewById(R.id.iv_qr_code);
		Button createButton = this.findViewById(R.id.btn_create_code);
		createButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String text = codeEditText.getText().toString();
		// Empty input only shows a toast and leaves any earlier image in place; zxing's encoder
		// rejects empty contents.
		if (text.equals("")) {
			Toast.makeText(this, "请先输入文字", Toast.LENGTH_SHORT).show();
			return;
		}

		try {
			// The UTF-8 hint lets non-Latin text such as Chinese survive a scan. The matrix size
			// is read back afterwards rather than assumed to be 400.
			BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_CODE_SIZE, QR_CODE_SIZE,
					Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));

			int width = matrix.getWidth();
			int height = matrix.getHeight();
			int[] pixels = new int[width * height];
			for (int i = 0; i < pixels.length; i++) {
				// Pixels are in row-major order: index i is column i % width and row i / width, so
				// with width 400, index 401 is pixel (1, 1).
				pixels[i] = matrix.get(i % width, i / width) ? Color.BLACK : Color.WHITE;
			}

			Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
			codeImageView.setImageBitmap(bitmap);
		} catch (WriterException e) {
			// If encoding fails, the trace is printed and the image view keeps what it showed.
			e.printStackTrace();
		}
	}
}
