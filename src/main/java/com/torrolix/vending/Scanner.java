/*
 * Launches the ZXing barcode scanner as soon as the screen is created. When the scan comes back
 * with contents, it saves the scanned text through AppUtils under the qrcode key and opens
 * Flavours.
 */
package com.torrolix.vending;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.torrolix.vending.util.AppUtils;

// reads the machine's QR code and opens its menu
public class Scanner extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new IntentIntegrator(this).initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null && result.getContents() != null) {
            new AppUtils(this).setSPString(getString(R.string.qrcode), result.getContents());
            startActivity(new Intent(this, Flavours.class));
        }
        // Also runs after a cancelled or empty scan, so the user always leaves this screen, which
        // never sets a layout of its own.
        finish();
    }
}
