package app.huma.messenger;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Capacitor-köprüsünü açan ana ekran; HumaNative eklentisini kaydeder.
 */
public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The bundle check runs before the bridge reads its saved server base path in onStart.
        LiveUpdate.start(this);
        registerPlugin(HumaNativePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
