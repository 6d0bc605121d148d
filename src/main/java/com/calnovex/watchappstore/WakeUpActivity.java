/*
 * Opens the URI it was started with in a viewing activity, but only when the screen is on and the
 * keyguard does not restrict input. Otherwise it waits and tries again on each resume. It finishes
 * itself on pause only after the URI was opened.
 */
package com.calnovex.watchappstore;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;

import java.lang.reflect.Method;

public class WakeUpActivity extends Activity {
    boolean hasTheIntentBeenShown;

    @Override
    protected void onResume() {
        super.onResume();
        final KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        hasTheIntentBeenShown = false;

        boolean screenPowerOn = checkIfScreenIsOn();
        if (screenPowerOn && !km.inKeyguardRestrictedInputMode()) {
            Uri uri = getIntent().getData();
            Intent openPlayStorepage = new Intent(Intent.ACTION_VIEW);
            openPlayStorepage.setData(uri);
            openPlayStorepage.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(openPlayStorepage);
            hasTheIntentBeenShown = true;
        }
    }

    /**
     * Looks up PowerManager.isInteractive by reflection and falls back to isScreenOn when that
     * method is missing. If the reflective call itself fails, the result stays true.
     */
    private boolean checkIfScreenIsOn() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        //replacement method if isInteractive doesn't exist
        boolean screenOn = false;
        Method isScreenOn = null; // check if screen is on
        try {
            isScreenOn = PowerManager.class.getMethod("isInteractive", (Class[]) null);
            screenOn = true;
        } catch (NoSuchMethodException e) {
            return powerManager.isScreenOn();
        }
        try {
            screenOn = (Boolean) isScreenOn.invoke(powerManager, (Object[]) null);
        } catch (Exception ignored) {
        }
        return screenOn;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Waiting for pause keeps the activity alive until the launched activity covers it.
        if (hasTheIntentBeenShown){
            finish();
        }
    }
}
