package nl.calteria.Declaree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import nl.calteria.Declaree.model.data.Credentials;
import nl.calteria.Declaree.service.SyncDataService;
import nl.calteria.Declaree.utils.NetworkUtils;
import nl.calteria.Declaree.utils.log.L;

/**
 * Class that is called when connectivity is changing; starts a data sync when the network is on.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    public NetworkChangeReceiver() {
        super();
    }

    /**
     * Runs on every connectivity broadcast. While offline nothing happens; when online with valid stored
     * credentials (a logged-in user), a data sync is started.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {

        boolean isOn = NetworkUtils.isOn(context);
        if (isOn) {
            Credentials credentials = Preferences.getCredentials(context);
            if (!credentials.isEmpty() && credentials.isValid()) {
                syncData(context);
                L.v("Network is ON, launching sync data service");
            }
        }
    }

    private void syncData(final Context context) {
        SyncDataService.startSync(context);
    }
}
