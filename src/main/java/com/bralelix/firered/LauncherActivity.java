/*
 * Opens a fixed web address as a Trusted Web Activity through the Custom Tabs provider picked by
 * CustomTabsClient.getPackageName, or as a plain ACTION_VIEW intent otherwise. onCreate binds that
 * service and starts a 2.5-second timeout; the connect callback, the disconnect callback and the
 * timeout all call launch, which acts only the first time and then finishes the activity.
 */
package com.bralelix.firered;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

/**
 * 启动 Activity：优先把游戏作为 TWA 打开，否则回退到普通浏览器视图。
 */
public final class LauncherActivity extends Activity {
    private static final Uri GAME = Uri.parse("https://play.example/");

    /**
     * Main-looper handler, so the timeout runs on the UI thread alongside the service callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean bound;
    /**
     * Set by the first launch call; later calls return at once.
     */
    private boolean finishedLaunching;

    private final CustomTabsServiceConnection connection = new CustomTabsServiceConnection() {
        @Override
        public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
            client.warmup(0);
            // If newSession returns null, launch falls back to a plain browser view.
            launch(client.newSession(null));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            launch(null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String servicePackage = CustomTabsClient.getPackageName(this, null);
        if (servicePackage != null) {
            // bound stays false when binding fails, so onDestroy skips unbinding.
            bound = CustomTabsClient.bindCustomTabsService(this, servicePackage, connection);
        }

        // 已绑定时等待服务连接，超时后回退普通浏览器视图。
        if (bound) {
            handler.postDelayed(() -> launch(null), 2500L);
        } else {
            launch(null);
        }
    }

    private void launch(CustomTabsSession session) {
        if (finishedLaunching || isFinishing()) return;
        finishedLaunching = true;
        // Drops the pending timeout so it cannot fire after a launch.
        handler.removeCallbacksAndMessages(null);

        try {
            if (session == null) {
                startActivity(new Intent(Intent.ACTION_VIEW, GAME));
            } else {
                new TrustedWebActivityIntentBuilder(GAME)
                        .build(session)
                        .launchTrustedWebActivity(this);
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "需要浏览器才能打开 Pokémon FireRed BRALELIX", Toast.LENGTH_LONG).show();
        }
        // Runs even after the toast, so no empty screen is left behind.
        finish();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (bound) unbindService(connection);
        super.onDestroy();
    }
}
