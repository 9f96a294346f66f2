/*
 * drives the flavour menu's buttons against ShadowVendingMachine, whose Machine records each drink
 * code it accepts and answers status frames as busy until POUR_MILLIS of the emulated clock have
 * passed since the last pour. Each test opens the twelve-flavour menu in bluetoothOnAndAllowed,
 * then checks what reached the machine, the toast shown and which activity was started. The later
 * tests drive Dispensing's status thread and call CommandDirect, Commands and ConnectedThread
 * directly on sockets.
 */
package com.torrolix.vending;

import static com.torrolix.vending.FlavoursMenuTest.openMenu;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.torrolix.vending.communication.CommandDirect;
import com.torrolix.vending.communication.Commands;
import com.torrolix.vending.communication.ConnectedThread;
import com.torrolix.vending.stubs.ShadowVendingMachine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class DispenseTest {
    /**
     * the same address ends the QR text opened in bluetoothOnAndAllowed, so the menu's dispenses
     * reach this machine.
     */
    static final String MAC = "00:11:22:33:AA:BB";
    /**
     * machine() clears its map when the application changes, so each test starts with an empty
     * dispensed list and switchedOn and answering both true.
     */
    private final ShadowVendingMachine.Machine machine = ShadowVendingMachine.machine(MAC);
    private Flavours menu;

    @Before
    public void bluetoothOnAndAllowed() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_ADMIN);
        // four columns by three rows shows all twelve flavour buttons, so any R.id.FlavourN
        // clicked below is on screen.
        menu = openMenu("TX|4|3|P|N1|" + MAC);
    }

    private void click(int id) {
        menu.findViewById(id).performClick();
    }

    // lets the clock run on and waits until every looper, Dispensing's status thread too, has done what fell due
    private static void idleFor(Duration duration) {
        // moves the emulated clock and runs what fell due on the main thread; the other loopers
        // are idled afterwards, so Dispensing's poll, posted 1000 ms ahead, runs at the advanced
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    private static void waitForTheDrink() {
        // only the clock moves and no looper runs, which is enough for the machine: it compares
        // SystemClock.uptimeMillis() with the end of the last pour, so the next dispense is not
        // answered Busy.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ShadowVendingMachine.POUR_MILLIS));
    }

    @Test
    public void startDispensesTheChosenFlavourAndOpensDispensing() {
        click(R.id.Flavour5);
        click(R.id.imgstart);
        assertEquals(List.of("5"), machine.dispensed);
        assertEquals(Dispensing.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rinseAndHotWaterDispenseTheirCodes() {
        // rinse sends 100 plus the chosen flavour and hot water sends 30 with no choice needed, so
        // Flavour3 gives 103 and Flavour11 gives 111; without waitForTheDrink between them the
        // later two would be refused as Busy and not recorded.
        click(R.id.Flavour3);
        click(R.id.rinse);
        waitForTheDrink();
        click(R.id.Flavour11);
        click(R.id.rinse);
        waitForTheDrink();
        click(R.id.hotwater);
        assertEquals(List.of("103", "111", "30"), machine.dispensed);
    }

    @Test
    public void anErrorAnswerIsShownAndDispensingIsNotOpened() {
        click(R.id.Flavour1);
        click(R.id.imgstart);
        // drops the Dispensing opened by the first start, so the null check below sees only the
        // second start; the clock has not moved, so the machine is still within its 3000 ms pour
        // and answers with an error.
        shadowOf(menu).clearNextStartedActivities();
        click(R.id.imgstart);
        assertEquals("Busy Please wait", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(menu).getNextStartedActivity());
        assertEquals(List.of("1"), machine.dispensed);
    }

    @Test
    public void aMachineThatDoesNotAnswerAsksForARetry() {
        // switched off, the machine hands back a closed socket with a connect exception set, so
        // connect() throws.
        machine.switchedOn = false;
        click(R.id.hotwater);
        assertEquals("Unable to dispense. Please retry", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startWithoutAChoiceAsksForOne() {
        click(R.id.imgstart);
        click(R.id.rinse);
        assertEquals("Please select drink", ShadowToast.getTextOfLatestToast());
        // two toasts means each click asked for a choice, not only the last one.
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(machine.dispensed.isEmpty());
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        click(R.id.hotwater);
        assertEquals("Enable Bluetooth", ShadowToast.getTextOfLatestToast());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(menu).getNextStartedActivity().getAction());
        assertTrue(machine.dispensed.isEmpty());
    }

    @Test
    public void aMissingPermissionIsAskedFor() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_ADMIN);
        click(R.id.hotwater);
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_ADMIN},
                shadowOf(menu).getLastRequestedPermission().requestedPermissions);
        assertTrue(machine.dispensed.isEmpty());
    }

    @Test
    public void dispensingWaitsForTheMachineThenGoesBackToTheMenu() {
        click(R.id.Flavour2);
        click(R.id.imgstart);
        // setup() runs onCreate, which starts the status thread and posts the first poll 1000 ms
        // ahead; at 1 s the pour has 2 s left, so the poll reads B and posts again, and after 3
        // more seconds the due poll reads R and Dispensing finishes.
        Dispensing dispensing = Robolectric.buildActivity(Dispensing.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        idleFor(Duration.ofSeconds(1));
        assertFalse(dispensing.isFinishing());
        idleFor(Duration.ofMillis(ShadowVendingMachine.POUR_MILLIS));
        assertTrue(dispensing.isFinishing());
    }

    @Test
    public void aMachineThatNeverRepliesHoldsNeitherTheScreenNorDispensing() throws Exception {
        click(R.id.Flavour2);
        click(R.id.imgstart);
        Dispensing dispensing = Robolectric.buildActivity(Dispensing.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        machine.answering = false;
        // one second makes the first poll due; the status thread then waits on a reply that never
        // comes, and the loop gives it up to 150 × 100 ms = 15 s of real time to finish Dispensing
        // while the test thread stays free.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(dispensing.isFinishing());
        for (int wait = 0; wait < 150 && !dispensing.isFinishing(); wait++) {
            Thread.sleep(100);
        }
        assertTrue(dispensing.isFinishing());
    }

    @Test
    public void machineStatusAnswersTheMachinesState() {
        CommandDirect command = new CommandDirect(menu);
        // BuildCommand returns the reply without its leading '*' and closing CR, so character 2 is
        // the state letter: R here, B once a pour has started.
        assertEquals("1,R,E,1,Ready,B4", command.BuildCommand("MACHINE_STATUS|1"));
        command.BuildCommand("DISPENSE_PRODUCT|2");
        assertEquals("B", command.BuildCommand("MACHINE_STATUS|1").substring(2, 3));
    }

    @Test
    public void aReplyThatComesInPiecesIsReadWhole() throws Exception {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket line = Shadow.extract(socket);
        // no machine serves this socket, so the test feeds the reply itself, the first part now
        // and the rest with its CR 300 ms later, and MachineStatus must keep reading past the
        // first part.
        line.getInputStreamFeeder().write("*1,R,E,".getBytes());
        new Thread(() -> {
            try {
                Thread.sleep(300);
                line.getInputStreamFeeder().write("1,Ready,B4\r".getBytes());
            } catch (Exception ignored) {
            }
        }).start();
        Commands commands = new Commands();
        assertEquals(Commands.ErrorType.SUCCESS.getValue(), commands.MachineStatus("1", 10, null, socket, MAC));
        // the stored reply keeps its '*' and ends in '>' where the frame had its CR.
        assertEquals("*1,R,E,1,Ready,B4>", commands.ResponseData);
    }

    @Test
    public void connectedThreadHoldsTheMachinesLatestReply() throws Exception {
        // the serial port UUID makes the shadow start the machine's serving thread; any other UUID
        // gives a socket whose connect() throws.
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        socket.connect();
        ConnectedThread link = new ConnectedThread(socket);
        link.start();
        link.write("*1,E,1,9D\r");
        // ConnectedThread reads on its own thread, so the test polls up to 50 × 100 ms = 5 s;
        // unlike Commands, the reply is kept with its CR.
        for (int wait = 0; wait < 50 && link.ResponseData.isEmpty(); wait++) {
            Thread.sleep(100);
        }
        assertEquals("*1,R,E,1,Ready,B4\r", link.ResponseData);
        socket.close();
    }
}
