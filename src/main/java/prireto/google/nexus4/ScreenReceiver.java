/*
 * Tracks screen state in the shared DripWidget.screen_on flag from screen-off and screen-on
 * broadcasts. On screen-on it also starts DripWidget.UpdateService through one shared intent.
 */
package prireto.google.nexus4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
        {
            DripWidget.screen_on = false;
        }
        else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
        {
            try {
                DripWidget.screen_on = true;
                // The intent is built once and kept in DripWidget.serviceIntent, so later
                // screen-on events reuse the same object.
                if (DripWidget.serviceIntent == null) {
                    DripWidget.serviceIntent = new Intent(context, DripWidget.UpdateService.class);
                }
                context.startService(DripWidget.serviceIntent);
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("Drip",e.getMessage());
                Log.i("Drip","in in screen reciever");
            }
        }

    }

}
