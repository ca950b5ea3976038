/*
 * Runs as an Android service that hands each start command's "vid" and "page" extras to a Resolver
 * and logs its answer under the tag r1. onCreate sets the shared static instance and the Fx byte
 * counter before any start command uses them.
 */
package app.radioone.player;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/** The app's start. Each start command resolves the intent's "vid" on its "page". */
public class PlaybackService extends Service {

    static PlaybackService instance;
    Fx fx;
    private Resolver r;

    @Override public void onCreate() {
        super.onCreate();
        instance = this; fx = new Fx(); r = new Resolver(this);
    }

    @Override public int onStartCommand(Intent i, int flags, int id) {
        if (i != null) r.fetch(i.getStringExtra("vid"), i.getStringExtra("page"),
            (url, note) -> Log.i("r1", note + " url=" + url));
        // START_NOT_STICKY means the system does not restart the service to redeliver this intent
        // if its process is killed.
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() { r.cancel(); instance = null; super.onDestroy(); }

    @Override public IBinder onBind(Intent i) { return null; }
}
