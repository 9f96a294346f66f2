/*
 * Runs a drink-selection screen. It lays out flavour buttons to match a machine configuration read
 * from a scanned QR code, and it sends the chosen drink to the machine. GetContentView splits the
 * stored QR text into columns, rows, orientation, numbering and the qr_macid value, stores them
 * back through appUtils and picks one of four layouts. ResetButtons then reads those stored values
 * to decide which of up to twelve buttons are shown, with which flavour number as tag and which
 * picture. A tap goes to ButtonClicked, which redraws all buttons, stores the tapped button's tag
 * as the selection and swaps its picture for a highlighted one. The start, rinse and hot-water
 * buttons turn a code into a DISPENSE_PRODUCT command through DispenseDrink, which needs the
 * BLUETOOTH_ADMIN permission and an enabled adapter before it opens the dispensing screen.
 */
package com.torrolix.vending;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.torrolix.vending.communication.CommandDirect;
import com.torrolix.vending.util.AppUtils;

/**
 * Screen state is kept in appUtils rather than in fields. The QR configuration and the current
 * selection are written and re-read by key, so every handler sees whatever the last
 * GetContentView, ResetButtons or ButtonClicked stored.
 */
public class Flavours extends AppCompatActivity {
    private static final String DATABASE_NAME = "torrolixVM";
    /**
     * enableBTRequestCode tags the system request to switch Bluetooth on, which
     * checkBluetoothEnable starts.
     */
    private final int requestCodeOperation = 1, requestCodeSearch = 2, enableBTRequestCode = 5324,
            settingsActivityRequestCode = 3628, requestDateTime = 37562, mainRoot = 92100, datetimeRoot = 38480;
    /**
     * Created first in onCreate, because GetContentView and every click handler read and write
     * their values through it.
     */
    private AppUtils appUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ImageButton start, reset, rinse, hotwater;
        super.onCreate(savedInstanceState);
        appUtils = new AppUtils(this);
        // GetContentView must run before setContentView, because it stores the QR fields and also
        // picks the layout id. It returns 0 for QR text it cannot use, for example fewer than six
        // '|'-separated fields or a column count other than 1, 2 or 4.
        int layoutId = GetContentView();
        if (layoutId == 0) { // the scanned code is no machine's set-up: scan again
            Toast.makeText(this, "Invalid QR code", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, Scanner.class));
            // The return stops onCreate here, so none of the findViewById calls below run against
            // a screen that has no content view.
            finish();
            return;
        }
        setContentView(layoutId);
        // Read after GetContentView, so it already holds "P" in place of a "B" that came with any
        // grid other than two by two.
        String orientation = appUtils.getSPString(getString(R.string.qr_orientation), "");
        // One variable is reused for every lookup. Each listener captures only its own constant
        // string, so reassigning btn does not change earlier listeners.
        ImageButton btn;
        btn = findViewById(R.id.Flavour1);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ButtonClicked takes the selection from the view's tag, which ChangeButton sets,
                // not from this string. The tag can differ from the button's position: in a
                // one-column, one-row grid, Flavour6 carries tag "1".
                ButtonClicked("1", view);
            }
        });
        btn = findViewById(R.id.Flavour2);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ButtonClicked("2", view);
            }
        });
        btn = findViewById(R.id.Flavour3);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ButtonClicked("3", view);
            }
        });
        btn = findViewById(R.id.Flavour4);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ButtonClicked("4", view);
            }
        });
        // Flavour5 to Flavour12 are looked up only when the orientation is not "B". ResetButtons
        // also leaves them null in that case, and GetContentView stores "B" only for the
        // two-by-two grid, which uses Flavour1 to Flavour4.
        if (!orientation.equalsIgnoreCase("B")) {
            btn = findViewById(R.id.Flavour5);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ButtonClicked("5", view);
                }
            });
            btn = findViewById(R.id.Flavour6);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ButtonClicked("6", view);
                }
            });
            btn = findViewById(R.id.Flavour7);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ButtonClicked("7", view);
                }
            });
            btn = findViewById(R.id.Flavour8);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ButtonClicked("8", view);
                }
            });
            btn = findViewById(R.id.Flavour9);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ButtonClicked("9", view);
                }
            });
            btn = findViewById(R.id.Flavour10);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ButtonClicked("10", view);
                }
            });
            btn = findViewById(R.id.Flavour11);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ButtonClicked("11", view);
                }
            });
            btn = findViewById(R.id.Flavour12);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ButtonClicked("12", view);
                }
            });
        }

        ImageView img = findViewById(R.id.ImgScan);

        // Tapping the scan picture opens Scanner again without finishing this screen. A new scan
        // only affects the layout when GetContentView runs, which happens in onCreate.
        img.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Flavours.this, Scanner.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        rinse = findViewById(R.id.rinse);
        rinse.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty string means nothing is selected; ResetButtons clears the selection to
                // this value.
                String flavour_code = appUtils.getSPString(getString(R.string.button_clicked), "");
                if (flavour_code.equalsIgnoreCase("")) {
                    Toast.makeText(Flavours.this, "Please select drink", Toast.LENGTH_SHORT).show();
                    return;
                }


                // Builds a rinse code from the selection. A one-digit selection gets "10" in front
                // and a two-digit one gets "1", so "3" becomes "103" and "12" becomes "112". The
                // stored value is read again here and equals flavour_code.
                if (Integer.parseInt(flavour_code) > 9) {
                    flavour_code = "1" + appUtils.getSPString(getString(R.string.button_clicked), "");
                } else {
                    flavour_code = "10" + appUtils.getSPString(getString(R.string.button_clicked), "");
                }

                DispenseDrink(flavour_code);
            }
        });
        hotwater = findViewById(R.id.hotwater);
        hotwater.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Hot water needs no selection and always sends "30". ButtonClicked stores the
                // same code when the fifth button is tapped in the single-column, five-row "F"
                // grid.
                DispenseDrink("30");
            }
        });

        start = findViewById(R.id.imgstart);
        start.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String flavour_code = appUtils.getSPString(getString(R.string.button_clicked), "");
                if (flavour_code.equalsIgnoreCase("")) {
                    Toast.makeText(Flavours.this, "Please select drink", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Start sends the selection unchanged: tag "4" becomes the command text
                // DISPENSE_PRODUCT|4.
                DispenseDrink(flavour_code);
            }
        });
        reset = findViewById(R.id.imgreset);
        reset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clears the selection and redraws every button in its unselected picture.
                ResetButtons();
            }
        });
        // Runs once, after all listeners are set, so the screen opens with no selection and with
        // only the buttons the stored grid uses visible.
        ResetButtons();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }



    // stores the machine configuration from the scanned QR code and returns the matching layout
    private int GetContentView() {
        // Stays 0 unless a column case below matches, which tells onCreate to send the user back
        // to the scanner.
        int layoutId = 0;
        try {
            String qrcode = appUtils.getSPString(getString(R.string.qrcode), "");
            // The '|' is escaped because split takes a regular expression. Field 0 is not read;
            // fields 1 to 5 are columns, rows, orientation, numbering and the qr_macid value.
            String[] aConfig = qrcode.split("\\|");
            // Each field is stored as soon as it is read. A code with too few fields can therefore
            // leave the earlier ones stored before the index error is swallowed below and 0 is
            // returned.
            appUtils.setSPString(getString(R.string.qr_cols), aConfig[1]);
            appUtils.setSPString(getString(R.string.qr_rows), aConfig[2]);
            appUtils.setSPString(getString(R.string.qr_orientation), aConfig[3]);
            appUtils.setSPString(getString(R.string.qr_numbering), aConfig[4]);
            // Upper-cased before storing, so later readers see a single case whatever the QR code
            // used.
            appUtils.setSPString(getString(R.string.qr_macid), aConfig[5].toUpperCase());

            // Orientation "B" is kept only for exactly two columns and two rows. For any other
            // grid it becomes "P", both in storage and in aConfig[3], so the layout picked below
            // agrees with what ResetButtons and ButtonClicked later read. For example,
            // "x|2|3|B|N1|ab" stores "P" and picks layout2.
            if (aConfig[3].equalsIgnoreCase("B")) {
                if (aConfig[1].equalsIgnoreCase("2") && aConfig[2].equalsIgnoreCase("2")) {
                    appUtils.setSPString(getString(R.string.qr_orientation), "B");
                } else {
                    appUtils.setSPString(getString(R.string.qr_orientation), "P");
                    aConfig[3] = "P";
                }
            }
            // Matching is on the exact column string. "1", "2" and "4" pick a layout and a screen
            // orientation; anything else, such as "3" or " 2", leaves layoutId at 0.
            switch (aConfig[1]) {
                case "1":
                    layoutId = R.layout.layout1;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case "2":
                    // aConfig[3] may still be a lower-case "b" here, because only the stored copy
                    // was rewritten to "B". The case-insensitive test covers that.
                    if (aConfig[3].equalsIgnoreCase("B")) {
                        layoutId = R.layout.layout3;
                    } else {
                        layoutId = R.layout.layout2;
                    }
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case "4":
                    // Four columns get landscape; one and two columns get portrait.
                    layoutId = R.layout.layout4;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
            }
        } catch (Exception ex) {
        }
        // Any exception, including one from too few fields, ends up here with whatever layoutId
        // holds, which is 0 when the split came up short.
        return layoutId;
    }

    /**
     * Clears the selection, hides every flavour button, then shows and labels only the buttons the
     * stored grid needs, placing flavour numbers by column count, row count and orientation. It
     * runs at start, on reset, and before each highlight in ButtonClicked, so it is also what
     * removes the previous highlight.
     */
    private void ResetButtons() {
        // With an empty selection, start and rinse show "Please select drink".
        appUtils.setSPString(getString(R.string.button_clicked), "");
        // The defaults give a one-column, one-row portrait grid when nothing has been stored.
        int col = Integer.parseInt(appUtils.getSPString(getString(R.string.qr_cols), "1"));
        int row = Integer.parseInt(appUtils.getSPString(getString(R.string.qr_rows), "1"));
        String orientation = appUtils.getSPString(getString(R.string.qr_orientation), "P");
        String numbering = appUtils.getSPString(getString(R.string.qr_numbering), "N1");
        ImageButton btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8, btn9, btn10, btn11, btn12;
        // In "B" the higher buttons are never looked up and stay null. Only the two-by-two branch
        // below can run with "B", and it touches Flavour1 to Flavour4 only.
        if (orientation.equalsIgnoreCase("B")) {
            btn5 = null;
            btn6 = null;
            btn7 = null;
            btn8 = null;
            btn9 = null;
            btn10 = null;
            btn11 = null;
            btn12 = null;
        } else {
            btn5 = findViewById(R.id.Flavour5);
            btn6 = findViewById(R.id.Flavour6);
            btn7 = findViewById(R.id.Flavour7);
            btn8 = findViewById(R.id.Flavour8);
            btn9 = findViewById(R.id.Flavour9);
            btn10 = findViewById(R.id.Flavour10);
            btn11 = findViewById(R.id.Flavour11);
            btn12 = findViewById(R.id.Flavour12);
        }
        // clear all buttons
        btn1 = findViewById(R.id.Flavour1);
        btn2 = findViewById(R.id.Flavour2);
        btn3 = findViewById(R.id.Flavour3);
        btn4 = findViewById(R.id.Flavour4);
        // INVISIBLE keeps each hidden button's space in the layout, so the buttons that are shown
        // stay at fixed grid positions.
        btn1.setVisibility(View.INVISIBLE);
        btn2.setVisibility(View.INVISIBLE);
        btn3.setVisibility(View.INVISIBLE);
        btn4.setVisibility(View.INVISIBLE);

        if (!orientation.equalsIgnoreCase("B")) {
            btn5.setVisibility(View.INVISIBLE);
            btn6.setVisibility(View.INVISIBLE);
            btn7.setVisibility(View.INVISIBLE);
            btn8.setVisibility(View.INVISIBLE);
            btn9.setVisibility(View.INVISIBLE);
            btn10.setVisibility(View.INVISIBLE);
            btn11.setVisibility(View.INVISIBLE);
            btn12.setVisibility(View.INVISIBLE);

        }

        // In one column, flavours go on a run of consecutive buttons, and the run starts higher up
        // as the row count grows: one or two rows start at Flavour6, three or four at Flavour5,
        // five or six at Flavour4, seven or eight at Flavour3, nine or ten at Flavour2, and eleven
        // or twelve at Flavour1. A row count outside 1 to 12 shows nothing.
        if (col == 1) {
            switch (row) {
                case 1: // col1 row1 top=f1
                    ChangeButton(btn6, "1", R.drawable.flavour1);
                    break;
                case 2:
                    // col1 row2 top=f1 bottom=f2
                    ChangeButton(btn6, "1", R.drawable.flavour1);
                    ChangeButton(btn7, "2", R.drawable.flavour2);

                    break;
                case 3:
                    ChangeButton(btn5, "1", R.drawable.flavour1);
                    ChangeButton(btn6, "2", R.drawable.flavour2);
                    ChangeButton(btn7, "3", R.drawable.flavour3);

                    break;
                case 4:
                    ChangeButton(btn5, "1", R.drawable.flavour1);
                    ChangeButton(btn6, "2", R.drawable.flavour2);
                    ChangeButton(btn7, "3", R.drawable.flavour3);
                    ChangeButton(btn8, "4", R.drawable.flavour4);

                    break;
                case 5:
                    // Five rows is the only one-column grid whose look depends on "F".
                    ImageButton hotwater = findViewById(R.id.hotwater);
                    ImageButton rinse = findViewById(R.id.rinse);

                    LinearLayout linear_col1 = findViewById(R.id.linear_col1);
                    LinearLayout linear_col2 = findViewById(R.id.linear_col2);

                    // With "F", the five buttons get tea, coffee, half and hot-water pictures, the
                    // separate hot-water and rinse buttons are removed (GONE), the first column's
                    // weight becomes 1.4 and the second column is hidden. ButtonClicked then
                    // treats the fifth button as hot water.
                    if (orientation.equalsIgnoreCase("F")) {
                        ChangeButton(btn4, "1", R.drawable.tea);
                        ChangeButton(btn5, "2", R.drawable.coffee);
                        ChangeButton(btn6, "3", R.drawable.teahalf);
                        ChangeButton(btn7, "4", R.drawable.coffeehalf);
                        ChangeButton(btn8, "5", R.drawable.hotwaterbtn);
                        hotwater.setVisibility(View.GONE);
                        rinse.setVisibility(View.GONE);
                        linear_col1.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.4f));
                        linear_col2.setVisibility(View.INVISIBLE);

                    } else {
                        ChangeButton(btn4, "1", R.drawable.flavour1);
                        ChangeButton(btn5, "2", R.drawable.flavour2);
                        ChangeButton(btn6, "3", R.drawable.flavour3);
                        ChangeButton(btn7, "4", R.drawable.flavour4);
                        ChangeButton(btn8, "5", R.drawable.flavour5);
                        // Any orientation other than "F" shows the separate hot-water and rinse
                        // buttons.
                        hotwater.setVisibility(View.VISIBLE);
                        rinse.setVisibility(View.VISIBLE);

                    }

                    break;

                case 6:
                    ChangeButton(btn4, "1", R.drawable.flavour1);
                    ChangeButton(btn5, "2", R.drawable.flavour2);
                    ChangeButton(btn6, "3", R.drawable.flavour3);
                    ChangeButton(btn7, "4", R.drawable.flavour4);
                    ChangeButton(btn8, "5", R.drawable.flavour5);
                    ChangeButton(btn9, "6", R.drawable.flavour6);
                    break;
                case 7:

                    ChangeButton(btn3, "1", R.drawable.flavour1);
                    ChangeButton(btn4, "2", R.drawable.flavour2);
                    ChangeButton(btn5, "3", R.drawable.flavour3);
                    ChangeButton(btn6, "4", R.drawable.flavour4);
                    ChangeButton(btn7, "5", R.drawable.flavour5);
                    ChangeButton(btn8, "6", R.drawable.flavour6);
                    ChangeButton(btn9, "7", R.drawable.flavour7);
                    break;
                case 8:
                    ChangeButton(btn3, "1", R.drawable.flavour1);
                    ChangeButton(btn4, "2", R.drawable.flavour2);
                    ChangeButton(btn5, "3", R.drawable.flavour3);
                    ChangeButton(btn6, "4", R.drawable.flavour4);
                    ChangeButton(btn7, "5", R.drawable.flavour5);
                    ChangeButton(btn8, "6", R.drawable.flavour6);
                    ChangeButton(btn9, "7", R.drawable.flavour7);
                    ChangeButton(btn10, "8", R.drawable.flavour8);
                    break;
                case 9:
                    ChangeButton(btn2, "1", R.drawable.flavour1);
                    ChangeButton(btn3, "2", R.drawable.flavour2);
                    ChangeButton(btn4, "3", R.drawable.flavour3);
                    ChangeButton(btn5, "4", R.drawable.flavour4);
                    ChangeButton(btn6, "5", R.drawable.flavour5);
                    ChangeButton(btn7, "6", R.drawable.flavour6);
                    ChangeButton(btn8, "7", R.drawable.flavour7);
                    ChangeButton(btn9, "8", R.drawable.flavour8);
                    ChangeButton(btn10, "9", R.drawable.flavour9);
                    break;
                case 10:
                    ChangeButton(btn2, "1", R.drawable.flavour1);
                    ChangeButton(btn3, "2", R.drawable.flavour2);
                    ChangeButton(btn4, "3", R.drawable.flavour3);
                    ChangeButton(btn5, "4", R.drawable.flavour4);
                    ChangeButton(btn6, "5", R.drawable.flavour5);
                    ChangeButton(btn7, "6", R.drawable.flavour6);
                    ChangeButton(btn8, "7", R.drawable.flavour7);
                    ChangeButton(btn9, "8", R.drawable.flavour8);
                    ChangeButton(btn10, "9", R.drawable.flavour9);
                    ChangeButton(btn11, "10", R.drawable.flavour10);
                    break;
                case 11:
                    ChangeButton(btn1, "1", R.drawable.flavour1);
                    ChangeButton(btn2, "2", R.drawable.flavour2);
                    ChangeButton(btn3, "3", R.drawable.flavour3);
                    ChangeButton(btn4, "4", R.drawable.flavour4);
                    ChangeButton(btn5, "5", R.drawable.flavour5);
                    ChangeButton(btn6, "6", R.drawable.flavour6);
                    ChangeButton(btn7, "7", R.drawable.flavour7);
                    ChangeButton(btn8, "8", R.drawable.flavour8);
                    ChangeButton(btn9, "9", R.drawable.flavour9);
                    ChangeButton(btn10, "10", R.drawable.flavour10);
                    ChangeButton(btn11, "11", R.drawable.flavour11);
                    break;
                case 12:
                    ChangeButton(btn1, "1", R.drawable.flavour1);
                    ChangeButton(btn2, "2", R.drawable.flavour2);
                    ChangeButton(btn3, "3", R.drawable.flavour3);
                    ChangeButton(btn4, "4", R.drawable.flavour4);
                    ChangeButton(btn5, "5", R.drawable.flavour5);
                    ChangeButton(btn6, "6", R.drawable.flavour6);
                    ChangeButton(btn7, "7", R.drawable.flavour7);
                    ChangeButton(btn8, "8", R.drawable.flavour8);
                    ChangeButton(btn9, "9", R.drawable.flavour9);
                    ChangeButton(btn10, "10", R.drawable.flavour10);
                    ChangeButton(btn11, "11", R.drawable.flavour11);
                    ChangeButton(btn12, "12", R.drawable.flavour12);
                    break;
                default:
                    break;
            }

        } else if (col == 2) {
            switch (row) {
                case 1:
                    ChangeButton(btn3, "1", R.drawable.flavour1right);
                    ChangeButton(btn9, "2", R.drawable.flavour2);
                    break;
                case 2:
                    // The two-by-two "B" grid uses tea and coffee pictures on Flavour1 to
                    // Flavour4, the only buttons looked up in that case.
                    if (orientation.equalsIgnoreCase("B")) {
                        ChangeButton(btn1, "1", R.drawable.flavour_tea);
                        ChangeButton(btn2, "2", R.drawable.flavour_teahalf);
                        ChangeButton(btn3, "3", R.drawable.flavour_coffee);
                        ChangeButton(btn4, "4", R.drawable.flavour_coffeehalf);

                    } else {
                        ChangeButton(btn3, "1", R.drawable.flavour1right);
                        ChangeButton(btn4, "2", R.drawable.flavour2right);
                        ChangeButton(btn9, "3", R.drawable.flavour3);
                        ChangeButton(btn10, "4", R.drawable.flavour4);
                    }
                    break;
                case 3:
                    ChangeButton(btn2, "1", R.drawable.flavour1right);
                    ChangeButton(btn3, "2", R.drawable.flavour2right);
                    ChangeButton(btn4, "3", R.drawable.flavour3right);

                    ChangeButton(btn8, "4", R.drawable.flavour4);
                    ChangeButton(btn9, "5", R.drawable.flavour5);
                    ChangeButton(btn10, "6", R.drawable.flavour6);

                    break;
                case 4:
                    // odd numbers on the first column, even numbers on the second
                    ChangeButton(btn2, "1", R.drawable.flavour1right);
                    // Tags follow the flavour number, not the button order, so Flavour3 carries
                    // "3" and Flavour8 carries "2".
                    ChangeButton(btn3, "3", R.drawable.flavour3right);
                    ChangeButton(btn4, "5", R.drawable.flavour5right);
                    ChangeButton(btn5, "7", R.drawable.flavour7right);
                    ChangeButton(btn8, "2", R.drawable.flavour2);
                    ChangeButton(btn9, "4", R.drawable.flavour4);
                    ChangeButton(btn10, "6", R.drawable.flavour6);
                    ChangeButton(btn11, "8", R.drawable.flavour8);

                    break;
                case 5:
                    ChangeButton(btn1, "1", R.drawable.flavour1right);
                    ChangeButton(btn2, "2", R.drawable.flavour2right);
                    ChangeButton(btn3, "3", R.drawable.flavour3right);
                    ChangeButton(btn4, "4", R.drawable.flavour4right);
                    ChangeButton(btn5, "5", R.drawable.flavour5right);
                    ChangeButton(btn7, "6", R.drawable.flavour6);
                    ChangeButton(btn8, "7", R.drawable.flavour7);
                    ChangeButton(btn9, "8", R.drawable.flavour8);
                    ChangeButton(btn10, "9", R.drawable.flavour9);
                    ChangeButton(btn11, "10", R.drawable.flavour10);

                    break;
                case 6:
                    ChangeButton(btn1, "1", R.drawable.flavour1right);
                    ChangeButton(btn2, "2", R.drawable.flavour2right);
                    ChangeButton(btn3, "3", R.drawable.flavour3right);
                    ChangeButton(btn4, "4", R.drawable.flavour4right);
                    ChangeButton(btn5, "5", R.drawable.flavour5right);
                    ChangeButton(btn6, "6", R.drawable.flavour6right);
                    ChangeButton(btn7, "7", R.drawable.flavour7);
                    ChangeButton(btn8, "8", R.drawable.flavour8);
                    ChangeButton(btn9, "9", R.drawable.flavour9);
                    ChangeButton(btn10, "10", R.drawable.flavour10);
                    ChangeButton(btn11, "11", R.drawable.flavour11);
                    ChangeButton(btn12, "12", R.drawable.flavour12);

                    break;
                default:
                    break;
            }
        } else if (col == 4) {
            ChangeButton(btn1, "1", R.drawable.flavour1);
            ChangeButton(btn2, "2", R.drawable.flavour2);
            ChangeButton(btn3, "3", R.drawable.flavour3);
            ChangeButton(btn4, "4", R.drawable.flavour4);
            ChangeButton(btn5, "5", R.drawable.flavour5);
            ChangeButton(btn6, "6", R.drawable.flavour6);
            ChangeButton(btn7, "7", R.drawable.flavour7);
            ChangeButton(btn8, "8", R.drawable.flavour8);
            ChangeButton(btn9, "9", R.drawable.flavour9);
            ChangeButton(btn10, "10", R.drawable.flavour10);
            ChangeButton(btn11, "11", R.drawable.flavour11);
            ChangeButton(btn12, "12", R.drawable.flavour12);
        }

    }

    /**
     * Shows one button as flavour flavourCode. The tag is what ButtonClicked stores as the
     * selection, and the picture is the unselected look. btn must not be null, and its parent must
     * have a TextView at child index 1, which receives the label.
     */
    private void ChangeButton(ImageButton btn, String flavourCode, int imgflavour) {
        btn.setVisibility(View.VISIBLE);
        btn.setTag(flavourCode);
        btn.setBackground(getDrawable(imgflavour));
        // the word over the button: the string named as its drawable, less the side that it faces
        String word = getResources().getResourceEntryName(imgflavour).replace("right", "");
        ((TextView) ((ViewGroup) btn.getParent()).getChildAt(1)).setText(getResources().getIdentifier(word, "string", getPackageName()));
    }

    /**
     * Handles a tap on any flavour button, and the order of steps matters. ResetButtons first
     * clears the stored selection and restores every unselected picture. Then the tapped view's
     * tag is stored as the new selection and only its picture is swapped, so a single button looks
     * selected.
     */
    public void ButtonClicked(String Flavour, View view) {
        ResetButtons();

        int col = Integer.parseInt(appUtils.getSPString(getString(R.string.qr_cols), "1"));
        int row = Integer.parseInt(appUtils.getSPString(getString(R.string.qr_rows), "1"));
        String orientation = appUtils.getSPString(getString(R.string.qr_orientation), "P");

        // "F" changes pictures only for the five-row grid; for any other row count it is handled
        // as "P".
        if (row != 5 && orientation.equalsIgnoreCase("F"))
            orientation = "P";

        // Stored before the switch so that the one case that replaces it, hot water in the "F"
        // grid, can overwrite it.
        appUtils.setSPString(getString(R.string.button_clicked), view.getTag().toString());

        // Each case swaps in the selected twin of the picture ResetButtons gave that tag. In the
        // "F" grid, for example, tag "2" showed coffee and becomes coffeeselected.
        if (col == 1) {
            switch (view.getTag().toString()) {
                case "1":
                    if (orientation.equalsIgnoreCase("F"))
                        view.setBackground(getDrawable(R.drawable.teaselected));
                    else
                        view.setBackground(getDrawable(R.drawable.flavour1selected));
                    break;
                case "2":
                    if (orientation.equalsIgnoreCase("F"))
                        view.setBackground(getDrawable(R.drawable.coffeeselected));
                    else
                        view.setBackground(getDrawable(R.drawable.flavour2selected));
                    break;
                case "3":
                    if (orientation.equalsIgnoreCase("F"))
                        view.setBackground(getDrawable(R.drawable.teahalfselected));
                    else
                        view.setBackground(getDrawable(R.drawable.flavour3selected));
                    break;
                case "4":
                    if (orientation.equalsIgnoreCase("F"))
                        view.setBackground(getDrawable(R.drawable.coffeehalfselected));
                    else
                        view.setBackground(getDrawable(R.drawable.flavour4selected));
                    break;
                case "5":
                    // In the "F" grid the fifth button shows the hot-water picture, so the
                    // selection becomes "30", the code the separate hot-water button sends; start
                    // then dispenses that code.
                    if (orientation.equalsIgnoreCase("F")) {
                        view.setBackground(getDrawable(R.drawable.hotwaterselectedclick));
                        appUtils.setSPString(getString(R.string.button_clicked), "30");
                    } else
                        view.setBackground(getDrawable(R.drawable.flavour5selected));
                    break;
                case "6":
                    view.setBackground(getDrawable(R.drawable.flavour6selected));
                    break;
                case "7":
                    view.setBackground(getDrawable(R.drawable.flavour7selected));
                    break;
                case "8":
                    view.setBackground(getDrawable(R.drawable.flavour8selected));
                    break;
                case "9":
                    view.setBackground(getDrawable(R.drawable.flavour9selected));
                    break;
                case "10":
                    view.setBackground(getDrawable(R.drawable.flavour10selected));
                    break;
                case "11":
                    view.setBackground(getDrawable(R.drawable.flavour11selected));
                    break;
                case "12":

                    view.setBackground(getDrawable(R.drawable.flavour12selected));
                    break;
                default:
                    break;
            }

        }
        // For two columns, the highlighted picture must match whether ResetButtons gave that tag a
        // "right" picture for this row count. Tag "5" showed flavour5right with four rows and gets
        // flavour5rtclick, but with three rows it showed flavour5 and gets flavour5selected.
        if (col == 2) {
            switch (view.getTag().toString()) {
                case "1":
                    if (orientation.equalsIgnoreCase("B"))
                        view.setBackground(getDrawable(R.drawable.flavour_teaclick));
                    else
                        view.setBackground(getDrawable(R.drawable.flavour1rtclick));
                    break;
                case "2":
                    if (orientation.equalsIgnoreCase("B"))
                        view.setBackground(getDrawable(R.drawable.flavour_teahalfclick));
                    else if (row == 1 || row == 4)
                        view.setBackground(getDrawable(R.drawable.flavour2selected));
                    else
                        view.setBackground(getDrawable(R.drawable.flavour2rtclick));
                    break;
                case "3":
                    if (orientation.equalsIgnoreCase("B"))
                        view.setBackground(getDrawable(R.drawable.flavour_coffeeclick));
                    else if (row == 2)
                        view.setBackground(getDrawable(R.drawable.flavour3selected));
                    else
                        view.setBackground(getDrawable(R.drawable.flavour3rtclick));
                    break;
                case "4":
                    if (orientation.equalsIgnoreCase("B"))
                        view.setBackground(getDrawable(R.drawable.flavour_coffeehalfclick));
                    else if (row == 2 || row == 3 || row == 4)
                        view.setBackground(getDrawable(R.drawable.flavour4selected));
                    else
                        view.setBackground(getDrawable(R.drawable.flavour4rtclick));
                    break;
                // Tags "5" and above never occur with "B", whose grid has four buttons, so these
                // cases have no "B" test.
                case "5":
                    if (row == 3)
                        view.setBackground(getDrawable(R.drawable.flavour5selected));
                    else
                        view.setBackground(getDrawable(R.drawable.flavour5rtclick));
                    break;
                case "6":
                    if (row == 3 || row == 4 || row == 5)
                        view.setBackground(getDrawable(R.drawable.flavour6selected));
                    else
                        view.setBackground(getDrawable(R.drawable.flavour6rtclick));
                    break;
                case "7":
                    if (row == 5 || row == 6)
                        view.setBackground(getDrawable(R.drawable.flavour7selected));
                    else
                        view.setBackground(getDrawable(R.drawable.flavour7rtclick));
                    break;
                case "8":

                    if (row == 4 || row == 5 || row == 6)
                        view.setBackground(getDrawable(R.drawable.flavour8selected));
                    else
                        view.setBackground(getDrawable(R.drawable.flavour8rtclick));
                    break;
                case "9":

                    if (row == 5 || row == 6)
                        view.setBackground(getDrawable(R.drawable.flavour9selected));
                    else
                        view.setBackground(getDrawable(R.drawable.flavour9rtclick));
                    break;
                case "10":

                    if (row == 5 || row == 6)
                        view.setBackground(getDrawable(R.drawable.flavour10selected));
                    else
                        view.setBackground(getDrawable(R.drawable.flavour10rtclick));
                    break;
                case "11":

                    if (row == 6)
                        view.setBackground(getDrawable(R.drawable.flavour11selected));
                    else
                        view.setBackground(getDrawable(R.drawable.flavour11rtclick));
                    break;
                case "12":
                    if (row == 6)
                        view.setBackground(getDrawable(R.drawable.flavour12selected));
                    else
                        view.setBackground(getDrawable(R.drawable.flavour12rtclick));
                    break;
                default:
                    break;
            }
        }
        // Four columns use only plain pictures, so each tag maps straight to its selected twin.
        if (col == 4) {
            switch (view.getTag().toString()) {
                case "1":

                    view.setBackground(getDrawable(R.drawable.flavour1selected));
                    break;
                case "2":

                    view.setBackground(getDrawable(R.drawable.flavour2selected));
                    break;
                case "3":

                    view.setBackground(getDrawable(R.drawable.flavour3selected));
                    break;
                case "4":

                    view.setBackground(getDrawable(R.drawable.flavour4selected));
                    break;
                case "5":


                    view.setBackground(getDrawable(R.drawable.flavour5selected));
                    break;
                case "6":


                    view.setBackground(getDrawable(R.drawable.flavour6selected));
                    break;
                case "7":


                    view.setBackground(getDrawable(R.drawable.flavour7selected));
                    break;
                case "8":


                    view.setBackground(getDrawable(R.drawable.flavour8selected));
                    break;
                case "9":

                    view.setBackground(getDrawable(R.drawable.flavour9selected));
                    break;
                case "10":


                    view.setBackground(getDrawable(R.drawable.flavour10selected));
                    break;
                case "11":

                    view.setBackground(getDrawable(R.drawable.flavour11selected));
                    break;
                case "12":

                    view.setBackground(getDrawable(R.drawable.flavour12selected));
                    break;
                default:
                    break;
            }
        }
    }


    // dispense drink
    private void DispenseDrink(String FlavourId) {
        // If either check fails, nothing is sent. The stored selection is kept, so the user can
        // press again once permission is granted or Bluetooth is on.
        if (checkPermissions()) {
            if (checkBluetoothEnable()) {

                String response = "";
                // A new CommandDirect is made for each press. BuildCommand receives text such as
                // DISPENSE_PRODUCT|103 for a rinse of flavour 3.
                CommandDirect cmd = new CommandDirect(this);
                try {
                    response = cmd.BuildCommand("DISPENSE_PRODUCT|" + FlavourId);
                } catch (Exception ex) {

                }
                // An exception from BuildCommand leaves response empty, so it is reported the same
                // way as an empty reply.
                if (response.equalsIgnoreCase("")) {
                    Toast.makeText(this, "Unable to dispense. Please retry", Toast.LENGTH_SHORT).show();
                } else {
                    // The third character of the reply is read as the machine status; "E" in
                    // either case takes the error branch.
                    String machineStatus = response.substring(2, 3);
                    if (machineStatus.equalsIgnoreCase("E")) // Error
                    {
                        // On error, the fifth comma-separated field of the reply is shown,
                        // followed by " Please wait".
                        String errno = response.split(",")[4];
                        Toast.makeText(this, errno + " Please wait", Toast.LENGTH_SHORT).show();
                    } else {
                        // Any other status counts as accepted and opens Dispensing with
                        // FLAG_ACTIVITY_NEW_TASK; this screen is not finished.
                        Intent intent = new Intent(this, Dispensing.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            } else {
                Toast.makeText(this, "Enable Bluetooth", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Asks for BLUETOOTH_ADMIN with request code 1. The toast appears at once, before the
            // user answers.
            requestPermissions(1);
            Toast.makeText(this, "Enable Bluetooth", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true without checking below API 23, where permissions are granted at install. From
     * API 23 only BLUETOOTH_ADMIN is checked, and any exception counts as not granted.
     */
    public boolean checkPermissions() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if ((ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED)) {
                    return false;
                }
            }
        } catch (Exception ex) {
            return false;
        }

        return true;
    }


    /**
     * Returns true only when a default adapter exists and is switched on. When it is off, the
     * system enable request starts under enableBTRequestCode and false is returned, so this press
     * sends nothing even if the user then turns Bluetooth on.
     */
    public boolean checkBluetoothEnable() {
        try {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Check for Bluetooth support in the first place
            if (mBluetoothAdapter == null) {
                return false;
            }
            // Check for Bluetooth enabled status and request to turn it on
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, enableBTRequestCode);
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * Overloads Activity's requestPermissions with a single request code and asks for
     * BLUETOOTH_ADMIN. The inner call exists only from API 23, hence the version guard; below that
     * it does nothing, and exceptions are swallowed.
     */
    public void requestPermissions(final int requestCode) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{android.Manifest.permission.BLUETOOTH_ADMIN}, requestCode);
            }
        } catch (Exception ex) {

        }
    }
}
