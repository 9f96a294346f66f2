/*
 * follows the app from its launcher intent: Scanner starts CaptureActivity, then either stores the
 * scanned text and opens the menu it describes, or stores nothing and finishes when the scan is
 * cancelled. The menu's scan image leads back to Scanner.
 */
package com.torrolix.vending;

import static com.torrolix.vending.FlavoursMenuTest.drawableOf;
import static com.torrolix.vending.FlavoursMenuTest.openMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.torrolix.vending.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Scanner scanner;

    // starts the app as the launcher does and returns the scan it asked for
    private Intent launch() {
        // the launcher intent must resolve to Scanner, which asks for a scan as soon as setup()
        // has run.
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Scanner.class.getName(), start.getComponent().getClassName());
        scanner = Robolectric.buildActivity(Scanner.class, start).setup().get();
        Intent scan = shadowOf(scanner).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        return scan;
    }

    @Test
    public void aScannedCodeIsStoredAndOpensThatMachinesMenu() {
        Intent scan = launch();
        // the scanned text arrives under Intents.Scan.RESULT; the 2×2 layout of the Flavours built
        // below shows the menu read that text.
        shadowOf(scanner).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, "TX|2|2|B|N1|00:11:22:33:AA:BB"));
        Intent menu = shadowOf(scanner).getNextStartedActivity();
        assertEquals(Flavours.class.getName(), menu.getComponent().getClassName());
        Flavours flavours = Robolectric.buildActivity(Flavours.class, menu).setup().get();
        assertNull(flavours.findViewById(R.id.Flavour5));
        assertEquals(R.drawable.flavour_tea, drawableOf(flavours.findViewById(R.id.Flavour1)));
    }

    @Test
    public void aCancelledScanStoresNothing() {
        Intent scan = launch();
        shadowOf(scanner).receiveResult(scan, Activity.RESULT_CANCELED, null);
        // an empty value means nothing was stored under qrcode, and no menu is opened.
        assertEquals("", new AppUtils(app).getSPString(app.getString(R.string.qrcode), ""));
        assertNull(shadowOf(scanner).getNextStartedActivity());
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void theMenusScanImageOpensScanner() {
        Flavours menu = openMenu("TX|4|3|P|N1|00:11:22:33:AA:BB");
        menu.findViewById(R.id.ImgScan).performClick();
        assertEquals(Scanner.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }
}
