/*
 * Shows the outgoing-call screen while the other user has not answered yet. It reads the call from
 * the launching intent, shows the other party's name and picture, hides the mute and speaker
 * buttons, and arms a timeout that ends the call after Constants.CANCEL_TIME_MS. It records itself
 * in HeadsUpNotificationService's static fields so the service can finish it when the call is
 * accepted, rejected or ended. The reject button and the timeout both go through endCall.
 */
package com.jalnoria.akelbety;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class CallActivity extends Activity {

    /**
     * Replaced in onCreate by the object read from the launching intent.
     */
    public CallObject callObj = new CallObject();
    /**
     * Static so that HeadsUpNotificationService.endCallActivity can remove the pending timeout.
     * Only the newest screen's runnable is kept here.
     */
    static Runnable callActivityRunnable;
    static Handler callActivityHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These are set before the rest of onCreate so that the service's endCallActivity can
        // finish this instance from then on.
        HeadsUpNotificationService.callActivityRunning = true;
        HeadsUpNotificationService.callActivityCtx = this;
        callObj = CallObject.fromServerIntent(getIntent());
        callActivityRunnable = () -> endCall(callObj,getApplicationContext());
        // Ends the call when nobody answers in time. endCallActivity removes it when the screen
        // closes before then.
        callActivityHandler.postDelayed(callActivityRunnable, Constants.CANCEL_TIME_MS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
        TextView userTextView = findViewById(R.id.textView2);
        ImageButton muteButton = findViewById(R.id.muteCallButton);
        ImageButton speakerButton = findViewById(R.id.speakerButton);
        muteButton.setVisibility(View.INVISIBLE);
        speakerButton.setVisibility(View.INVISIBLE);
        // isDisplayInFromUser picks the other party. True shows the "to" user and false shows the
        // "from" user. The picture and endCall use the same rule.
        userTextView.setText(callObj.isDisplayInFromUser?callObj.toUserFullName:callObj.fromUserFullName);
        ImageView imageView = findViewById(R.id.imageView);
        Picasso.get().load(Constants.GLOBAL_URL+(callObj.isDisplayInFromUser?callObj.toUserImage:callObj.fromUserImage)).resize(300,300).into(imageView);
        TextView callingTextView = findViewById(R.id.textViewCalling);
        ImageButton rejectButton = findViewById(R.id.rejectCallButton);
        int appColor = Color.parseColor("#DF2F50");
        rejectButton.setBackgroundColor(appColor);
        findViewById(R.id.myLa).setBackgroundColor(appColor);
        callingTextView.setVisibility(View.VISIBLE);
        rejectButton.setOnClickListener(v -> endCall(callObj,getApplicationContext()));
    }

    /**
     * The context parameter lets the timeout runnable end the call without holding the activity.
     * endCallInCallActivities finishes this screen and removes the pending timeout, so tapping
     * reject also stops a later second rejection.
     */
    static void endCall(CallObject callObj,Context ctx){
        IncomingCallActivity.rejectCall(callObj.isDisplayInFromUser?callObj.toUserId:callObj.fromUserId,ctx);
        HeadsUpNotificationService.endCallInCallActivities();
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }
}
