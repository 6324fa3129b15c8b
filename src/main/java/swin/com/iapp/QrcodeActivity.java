/*
 * Screen that shows an invite link as text and as a QR code image. start passes the link in the
 * intent, and onCreate reads it back, sets up the toolbar's up arrow and renders the code into a
 * fixed-size bitmap.
 */
package swin.com.iapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import swin.com.iapp.base.BaseActivity;

/**
 * The invite card: the QR code of the invite link.
 */
public class QrcodeActivity extends BaseActivity {

    private static final String URL_KEY = "qrcode_url";
    /**
     * Width and height of the QR bitmap in pixels.
     */
    private static final int SIZE = 480;

    public static void start(Context context, String url) {
        Intent intent = new Intent(context, QrcodeActivity.class);
        intent.putExtra(URL_KEY, url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The up arrow just closes this screen.
                finish();
            }
        });
        // Null when the screen is opened without start; the text view then shows nothing.
        String url = getIntent().getStringExtra(URL_KEY);
        ((TextView) findViewById(R.id.tv_qrcode_link)).setText(url);
        try {
            ((ImageView) findViewById(R.id.iv_qrcode)).setImageBitmap(createQrcode(url));
        } catch (WriterException e) {
            // If encoding fails, the link text still shows and the image stays empty.
            e.printStackTrace();
        }
    }

    static Bitmap createQrcode(String text) throws WriterException {
        // The matrix is requested at 480 × 480, so one matrix bit maps to one pixel.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
        int[] pixels = new int[SIZE * SIZE];
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                // Row-major pixel index: x=3, y=2 gives 2 × 480 + 3 = 963; set bits become black
                // and the rest white.
                pixels[y * SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, SIZE, SIZE, Bitmap.Config.ARGB_8888);
    }
}
