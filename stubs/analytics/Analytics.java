// Stand-in for an analytics service: user properties and events are written to the log.
package analytics;

import android.os.Bundle;
import android.util.Log;

public final class Analytics {
    public void setUserProperty(String name, String value) {
        Log.i("Analytics", "property " + name + "=" + value);
    }

    public void logEvent(String name, Bundle params) {
        Log.i("Analytics", "event " + name + " " + params);
    }
}
