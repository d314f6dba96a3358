/*
 * History screen: when the activity is created, it reads every stored push message once with
 * getFcmData and lists the messages through NotificationAdapter with the notification_item row
 * layout.
 */
package com.talrolix;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.talrolix.Adapters.NotificationAdapter;
import com.talrolix.databases.TalroLixDatabase;

public class NotificationActvity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        ListView notificationList = findViewById(R.id.notificationList);
        notificationList.setAdapter(new NotificationAdapter(this, R.layout.notification_item, new TalroLixDatabase(this).getFcmData()));
    }
}
