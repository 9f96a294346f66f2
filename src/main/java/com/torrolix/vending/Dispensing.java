package com.torrolix.vending;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.appcompat.app.AppCompatActivity;

import com.torrolix.vending.communication.CommandDirect;

// shown while the drink pours: asks the machine's state every second, away from the main thread, and goes back to the menu once it is ready
public class Dispensing extends AppCompatActivity {
    private final HandlerThread statusThread = new HandlerThread("machine status");
    private Handler handler;
    private final Runnable pollStatus = new Runnable() {
        @Override
        public void run() {
            String response = new CommandDirect(Dispensing.this).BuildCommand("MACHINE_STATUS|1");
            // An empty reply ends the wait as well; otherwise index 2 is the state letter, as in
            // "1,R,E,1,Ready,B4", where it is R, so only B keeps polling.
            if (!response.equalsIgnoreCase("") && response.substring(2, 3).equalsIgnoreCase("B")) // Busy
            {
                // Reposting on the same handler keeps every poll on the status thread, one second
                // apart.
                handler.postDelayed(this, 1000);
            } else {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dispensing);
        statusThread.start();
        handler = new Handler(statusThread.getLooper());
        handler.postDelayed(pollStatus, 1000);
    }

    @Override
    protected void onDestroy() {
        // Quitting drops any poll still queued, so no status request starts after the screen is
        // gone.
        statusThread.quit();
        super.onDestroy();
    }
}
