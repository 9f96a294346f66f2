/*
 * checks how Flavours lays out its buttons from the stored QR text, whose second, third and fourth
 * fields give columns, rows and orientation, and how a click or reset changes the stored choice.
 * openMenu stores the text and builds the activity, and assertMenu then checks button numbers,
 * drawables, tags and the count of visible buttons. DispenseTest and ScannerTest reuse openMenu
 * and drawableOf.
 */
package com.torrolix.vending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torrolix.vending.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlavoursMenuTest {
    /**
     * index i holds button number i + 1, so assertMenu looks button n up at n - 1.
     */
    static final int[] FLAVOURS = {R.id.Flavour1, R.id.Flavour2, R.id.Flavour3, R.id.Flavour4, R.id.Flavour5, R.id.Flavour6,
            R.id.Flavour7, R.id.Flavour8, R.id.Flavour9, R.id.Flavour10, R.id.Flavour11, R.id.Flavour12};

    // stores the QR text as Scanner does and opens the menu
    static Flavours openMenu(String qrcode) {
        Application app = RuntimeEnvironment.getApplication();
        // the text must be stored before the build, since Flavours reads it while setup() runs
        // onCreate.
        new AppUtils(app).setSPString(app.getString(R.string.qrcode), qrcode);
        return Robolectric.buildActivity(Flavours.class).setup().get();
    }

    static int drawableOf(View view) {
        // the resource id the background was loaded from, which makes it comparable with
        // R.drawable values.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    // pairs of (button number, drawable) that are visible, every other flavour button is hidden
    private static void assertMenu(Flavours menu, String[] tags, int... shown) {
        int visible = 0;
        // shown alternates button number and drawable, so pair i / 2 also picks the tag: with {5,
        // flavour1, 6, flavour2}, i = 2 checks button 6 against flavour2 and tags[1].
        for (int i = 0; i < shown.length; i += 2) {
            ImageButton button = menu.findViewById(FLAVOURS[shown[i] - 1]);
            assertEquals(View.VISIBLE, button.getVisibility());
            assertEquals(shown[i + 1], drawableOf(button));
            assertEquals(tags[i / 2], button.getTag());
        }
        for (int id : FLAVOURS) {
            View button = menu.findViewById(id);
            // buttons a layout lacks come back null, as Flavour5 does in the 2×2 menu, and are
            // skipped; the count must equal the number of pairs, so any extra visible button
            // fails.
            if (button != null && button.getVisibility() == View.VISIBLE) visible++;
        }
        assertEquals(shown.length / 2, visible);
    }

    @Test
    public void oneColumnShowsItsRowsInTheMiddle() {
        Flavours menu = openMenu("TX|1|3|P|N1|00:11:22:33:AA:BB");
        // one column by three rows puts flavours 1 to 3 on buttons 5 to 7.
        assertMenu(menu, new String[]{"1", "2", "3"},
                5, R.drawable.flavour1, 6, R.drawable.flavour2, 7, R.drawable.flavour3);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.linear_col2).getVisibility());
    }

    @Test
    public void fiveRowsWithOrientationFIsTheTeaAndCoffeeMenu() {
        Flavours menu = openMenu("TX|1|5|F|N1|00:11:22:33:AA:BB");
        // orientation F uses buttons 4 to 8 for tea, coffee and hot water, drops the separate hot
        // water and rinse buttons and hides the second column while keeping its space.
        assertMenu(menu, new String[]{"1", "2", "3", "4", "5"},
                4, R.drawable.tea, 5, R.drawable.coffee, 6, R.drawable.teahalf, 7, R.drawable.coffeehalf, 8, R.drawable.hotwaterbtn);
        assertEquals(View.GONE, menu.findViewById(R.id.hotwater).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.rinse).getVisibility());
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.linear_col2).getVisibility());
    }

    @Test
    public void twoByTwoWithOrientationBIsTheFourButtonMenu() {
        Flavours menu = openMenu("TX|2|2|B|N1|00:11:22:33:aa:bb");
        // 2×2 with B has no Flavour5 at all, and the stored address is upper-cased from the
        // lower-case text.
        assertNull(menu.findViewById(R.id.Flavour5));
        assertMenu(menu, new String[]{"1", "2", "3", "4"}, 1, R.drawable.flavour_tea, 2, R.drawable.flavour_teahalf,
                3, R.drawable.flavour_coffee, 4, R.drawable.flavour_coffeehalf);
        assertEquals("00:11:22:33:AA:BB", new AppUtils(menu).getSPString(menu.getString(R.string.qr_macid), ""));
    }

    @Test
    public void orientationBOtherThanTwoByTwoFallsBackToTwoColumns() {
        Flavours menu = openMenu("TX|2|4|B|N1|00:11:22:33:AA:BB");
        // B with any size other than 2×2 is stored as P; buttons 2 to 5 then take the odd flavours
        // facing right and 8 to 11 the even ones, as the tag order 1, 3, 5, 7, 2, 4, 6, 8 shows.
        assertEquals("P", new AppUtils(menu).getSPString(menu.getString(R.string.qr_orientation), ""));
        assertMenu(menu, new String[]{"1", "3", "5", "7", "2", "4", "6", "8"},
                2, R.drawable.flavour1right, 3, R.drawable.flavour3right, 4, R.drawable.flavour5right, 5, R.drawable.flavour7right,
                8, R.drawable.flavour2, 9, R.drawable.flavour4, 10, R.drawable.flavour6, 11, R.drawable.flavour8);
        // the word over a right-facing flavour's image is that flavour's
        TextView word = (TextView) ((ViewGroup) menu.findViewById(R.id.Flavour3).getParent()).getChildAt(1);
        assertEquals("Flavour 3", word.getText().toString());
    }

    @Test
    public void fourColumnsShowTwelveFlavours() {
        Flavours menu = openMenu("TX|4|3|P|N1|00:11:22:33:AA:BB");
        // four columns turn the screen to landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, menu.getRequestedOrientation());
        assertMenu(menu, new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"},
                1, R.drawable.flavour1, 2, R.drawable.flavour2, 3, R.drawable.flavour3, 4, R.drawable.flavour4,
                5, R.drawable.flavour5, 6, R.drawable.flavour6, 7, R.drawable.flavour7, 8, R.drawable.flavour8,
                9, R.drawable.flavour9, 10, R.drawable.flavour10, 11, R.drawable.flavour11, 12, R.drawable.flavour12);
    }

    @Test
    public void aCodeThatIsNoMachinesSetUpOpensTheScannerAgain() {
        // an empty text and a three-column layout both end the menu and open Scanner again.
        for (String qrcode : new String[]{"", "TX|3|4|P|N1|00:11:22:33:AA:BB"}) {
            Flavours menu = openMenu(qrcode);
            assertTrue(menu.isFinishing());
            assertEquals(Scanner.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void selectingAFlavourHighlightsItAndRemembersIt() {
        Flavours menu = openMenu("TX|2|6|P|N1|00:11:22:33:AA:BB");
        View second = menu.findViewById(R.id.Flavour2), ninth = menu.findViewById(R.id.Flavour9);
        second.performClick();
        // a clicked right-facing button shows its rtclick drawable and returns to its right
        // drawable once another is chosen; the stored choice is the button's flavour number, 9.
        assertEquals(R.drawable.flavour2rtclick, drawableOf(second));
        ninth.performClick();
        assertEquals(R.drawable.flavour2right, drawableOf(second));
        assertEquals(R.drawable.flavour9selected, drawableOf(ninth));
        assertEquals("9", new AppUtils(menu).getSPString(menu.getString(R.string.button_clicked), ""));
    }

    @Test
    public void hotWaterOfTheTeaAndCoffeeMenuRemembersCode30() {
        Flavours menu = openMenu("TX|1|5|F|N1|00:11:22:33:AA:BB");
        View hotWater = menu.findViewById(R.id.Flavour8);
        hotWater.performClick();
        assertEquals(R.drawable.hotwaterselectedclick, drawableOf(hotWater));
        // button 8 carries tag 5 in this layout, yet its click stores hot water's code 30.
        assertEquals("30", new AppUtils(menu).getSPString(menu.getString(R.string.button_clicked), ""));
    }

    @Test
    public void resetClearsTheChoiceAndRedrawsTheButtons() {
        Flavours menu = openMenu("TX|1|3|P|N1|00:11:22:33:AA:BB");
        View first = menu.findViewById(R.id.Flavour5);
        first.performClick();
        assertEquals(R.drawable.flavour1selected, drawableOf(first));
        menu.findViewById(R.id.imgreset).performClick();
        assertEquals(R.drawable.flavour1, drawableOf(first));
        // the default of "none" tells an empty stored choice apart from a missing one.
        assertEquals("", new AppUtils(menu).getSPString(menu.getString(R.string.button_clicked), "none"));
    }
}
