package com.zalrebex.zalrebex_app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import unnamed.AppState;
import unnamed.MessageSink;

/**
 * The screen that notification taps open. While resumed it is the service's message sink and keeps
 * the service out of the foreground; it shows the tapped notice's payload and each socket text.
 */
public final class MainActivity extends Activity implements MessageSink {
    private TextView view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = new TextView(this);
        setContentView(view);
        showPayload(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showPayload(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppState.uiAttached = true;
        AppState.messageSink = this;
        sendToService("tide.demote");
    }

    @Override
    protected void onPause() {
        AppState.uiAttached = false;
        AppState.messageSink = null;
        sendToService("tide.promote");
        super.onPause();
    }

    @Override
    public void onText(String text) {
        view.append(text + "\n");
    }

    private void showPayload(Intent intent) {
        String payload = intent.getStringExtra("notice_payload");
        if (payload != null) view.append(payload + "\n");
    }

    private void sendToService(String action) {
        startService(new Intent(this, MessageWatchService.class).setAction(action));
    }
}
