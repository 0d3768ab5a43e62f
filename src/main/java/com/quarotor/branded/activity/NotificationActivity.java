package com.quarotor.branded.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.parse.ParsePushBroadcastReceiver;
import com.quarotor.branded.parsepush.ParseReceiver;

/**
 * Opened by a tap on a push notification: hands the tap, with the push's extras, to ParseReceiver
 * as Parse's open broadcast, and closes.
 */
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent openIntent = new Intent(ParsePushBroadcastReceiver.ACTION_PUSH_OPEN);
        openIntent.setClass(this, ParseReceiver.class);
        if (getIntent().getExtras() != null) {
            openIntent.putExtras(getIntent().getExtras());
        }
        sendBroadcast(openIntent);
        finish();
    }
}
