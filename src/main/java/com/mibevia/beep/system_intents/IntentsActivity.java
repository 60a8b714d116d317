/*
 * Hosts an IntentHandler for the intent that launched it. onCreate shows a layout and gives the
 * handler the intent and this activity. The activity finishes when the handler reports completion.
 */
package com.mibevia.beep.system_intents;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.mibevia.beep.ActivityLogger;
import com.mibevia.beep.IntentHandler;
import com.mibevia.beep.R;

public class IntentsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityLogger.log("onCreate", this);
        setContentView(R.layout.intent_layout);
        new IntentHandler()
                .setIntent(getIntent())
                .setActivity(this)
                .setOnComplete(this::finish)
                .execute();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ActivityLogger.log("onNewInent", this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityLogger.log("onResume", this);
    }
}
