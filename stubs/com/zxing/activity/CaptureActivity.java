package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.Player.Source.LogOut;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stand-in for the QR scanner screen. The camera is a device here, so the picture it would see is
 * the file scan.png in the app's files directory: its QR code is decoded with ZXing and the text
 * broadcast as com.zxing.activity.ACTION_SCAN_RESULT with the extra "result"; then it closes.
 */
public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bitmap picture = null;
        // A stream, not decodeFile: the latter reaches JDK internals that a JVM host keeps closed.
        try (FileInputStream in = new FileInputStream(new File(getFilesDir(), "scan.png"))) {
            picture = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            LogOut.log("no scan.png: " + e);
        }
        if (picture != null) {
            int[] pixels = new int[picture.getWidth() * picture.getHeight()];
            picture.getPixels(pixels, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
            try {
                String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(picture.getWidth(), picture.getHeight(), pixels)))).getText();
                sendBroadcast(new Intent("com.zxing.activity.ACTION_SCAN_RESULT")
                        .putExtra("result", text).setPackage(getPackageName()));
            } catch (ReaderException e) {
                LogOut.log("no QR code in scan.png: " + e);
            }
        }
        finish();
    }
}
