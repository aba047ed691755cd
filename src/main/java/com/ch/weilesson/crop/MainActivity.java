/*
 * Crops a picture file in a landscape screen and writes the cropped result back to disk for the
 * caller. onCreate reads the source path and the save path from the launching intent's extras and
 * shows the image in the crop view. The confirm button's listener crops, saves through saveBitmap
 * and finishes with the save path as the result extra.
 */
package com.ch.weilesson.crop;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import com.ch.weilesson.R;
import com.ch.weilesson.crop.view.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MainActivity extends Activity {

	CropImageView cropImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Orientation is requested before super.onCreate and before the layout is inflated.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		Intent intent = this.getIntent();
		final Bundle bundle = intent.getExtras();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Both extras are read once and captured as finals by the click listener, and the save
		// path is also sent back as the returned url.
		final String url = bundle.getString("url");
		final String finalSavePath = bundle.getString("savePath");
		final File file = new File(url);
		Uri imageUri = Uri.fromFile(file);
		cropImageView = (CropImageView) this.findViewById(R.id.cropImageView);
		cropImageView.setImageURI(imageUri);
		this.findViewById(R.id.cropOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Bitmap cropBitMap = cropImageView.getCroppedImage();
				boolean saved = saveBitmap(cropBitMap, finalSavePath);
				Intent intent = new Intent();
				intent.putExtra("url", finalSavePath);
				// A picture that could not be written is not returned as done.
				setResult(saved ? Activity.RESULT_OK : Activity.RESULT_CANCELED, intent);
				finish(); // 关闭页面

			}
		});
	}

	public static boolean saveBitmap(Bitmap bitmap, String path) {
		// Nothing is written unless external storage is mounted; tells whether the picture was
		// written.
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			FileOutputStream fos = null;
			try {
				File filePic = new File(path);

				fos = new FileOutputStream(filePic);

				// JPEG at quality 100; the success flag from compress becomes the return value,
				// after the stream is flushed and closed.
				boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();
				return written;
			} catch (IOException e) {
			}
		}
		return false;
	}

}
