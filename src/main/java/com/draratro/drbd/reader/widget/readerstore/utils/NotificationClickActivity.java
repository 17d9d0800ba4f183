package com.draratro.drbd.reader.widget.readerstore.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.draratro.drbd.java.util.logging.Log;
import com.draratro.drbd.reader.widget.readerstore.R;

/**
 * An activity that starts up when a notification is clicked and shows the details passed in its intent.
 */
public class NotificationClickActivity extends Activity {

    /**
     * Missing extras show as "null", and a missing widget id shows as 0. The layout is set again
     * on each call, so a new intent replaces what was shown before.
     */
    private void updateView(Intent queryIntent) {

        // read extras
        int widgetId = queryIntent.getIntExtra("Widget_ID", 0);
        String entryState = queryIntent.getStringExtra("Entry_State");
        String bannerUpdateType = queryIntent.getStringExtra("Banner_Update_Type");
        String exitState = queryIntent.getStringExtra("Exit_State");
        
        // populate the views and set content view
        setContentView(R.layout.notification_activity);

        TextView textWidgetId = (TextView) findViewById(R.id.text_widget_id);
        textWidgetId.setText("ReaderStoreWidget ID: " + widgetId);
        TextView tempView = (TextView) findViewById(R.id.text_start_state);
        tempView.setText("Entry State: " + entryState);
        TextView nxtStateView = (TextView) findViewById(R.id.text_banner_update_type);
        nxtStateView.setText("Banner Update Type: " + bannerUpdateType);
        TextView updateTypeView = (TextView) findViewById(R.id.text_next_state);
        updateTypeView.setText("Exit State: " + exitState);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        Log.d("NotificationClickActivity", "onCreate()");
        super.onCreate(savedInstanceState);
        Intent intent = getIntent(); // this intent can be used to find out how this activity was started
        updateView(intent);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("NotificationClickActivity", "onNewIntent()");
        updateView(intent);
    }
}
