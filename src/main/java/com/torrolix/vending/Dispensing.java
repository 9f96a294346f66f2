package com.torrolix.vending;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.torrolix.vending.communication.CommandDirect;

// shown while the drink pours: asks the machine's state every second and goes back to the menu once it is ready
public class Dispensing extends AppCompatActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable pollStatus = new Runnable() {
        @Override
        public void run() {
            String response = new CommandDirect(Dispensing.this).BuildCommand("MACHINE_STATUS|1");
            if (!response.equalsIgnoreCase("") && response.substring(2, 3).equalsIgnoreCase("B")) // Busy
            {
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
        handler.postDelayed(pollStatus, 1000);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(pollStatus);
        super.onDestroy();
    }
}
