/*
 * Shows an incoming-call screen with the caller's name and picture, built from the call data in
 * the launching intent, and can light the screen over the lock screen. Accept posts AcceptCall to
 * the backend, and a reply that parses as JSON opens InCallActivity with the returned call. Reject
 * posts RejectCall. Both paths start HeadsUpNotificationService.stopForegroundRunnable on a new
 * thread. Both requests send the stored "token" preference as a Bearer header, each on its own
 * Volley queue that is stopped once the request succeeds or fails.
 */
package com.jalnoria.akelbety;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class IncomingCallActivity extends Activity {
    /**
     * Placeholder only: onCreate replaces it with the call read from the intent before any view
     * uses it.
     */
    CallObject callObj = new CallObject();


    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        // Must run before the views are filled, because the label, image and both button handlers
        // read this object.
        callObj = CallObject.fromServerIntent(getIntent());
        // These flags let the screen turn on and show this window above the lock screen when the
        // call arrives.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);


        setContentView(R.layout.activity_incoming_call);
        TextView callerLabel = findViewById(R.id.textView2);
        callerLabel.setText(callObj.fromUserFullName);

        final ImageView imageView = findViewById(R.id.imageView);
        // fromUserImage is a path relative to the backend, so it is appended to BACKEND_URL.
        Picasso.get().load(Constants.BACKEND_URL + callObj.fromUserImage).into(imageView);

        final ImageButton acceptButton = findViewById(R.id.acceptCallButton);
        final ImageButton rejectButton = findViewById(R.id.rejectCallButton);
        rejectButton.setBackgroundColor(Color.parseColor("#DF2F50"));
        final RelativeLayout myLa = findViewById(R.id.myLa);
        myLa.setBackgroundColor(Color.parseColor("#DF2F50"));

        // The screen closes right after the request is queued, so the reply is handled after the
        // user has left it.
        acceptButton.setOnClickListener(v -> {
            answerCall(callObj);
            onBackPressed();
        });

        rejectButton.setOnClickListener(v -> {
            rejectCall(callObj.fromUserId, getApplicationContext());
            onBackPressed();
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

    }


    /**
     * Static and context-driven so it can run without this activity. It first tells the
     * notification service to leave the foreground, then posts the rejection.
     */
    static void rejectCall(String fromUserId, final Context context) {
        new Thread(HeadsUpNotificationService.stopForegroundRunnable).start();

        RequestQueue requestQueue = Volley.newRequestQueue(context);
        String myUrl = Constants.BACKEND_URL + "Api/OpenToks/RejectCall?callWithUserId=" + fromUserId;
        StringRequest myRequest = new StringRequest(Request.Method.POST, myUrl,
                response -> {
                    // Each call makes a new queue, so it is stopped after its one request in both
                    // the success and error paths.
                    requestQueue.stop();
                }, error -> {
                    requestQueue.stop();
        }) {
            @Override
            public Map<String, String> getHeaders() {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                // With no stored token the header is just "Bearer ".
                String token = sharedPreferences.getString("token", "");
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };

        requestQueue.add(myRequest);
    }


    public void answerCall(CallObject callObj) {
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // isVideoCall is always sent as false from this screen.
        String myUrl = Constants.BACKEND_URL + "Api/OpenToks/AcceptCall?callFromUserId=" + callObj.fromUserId + "&sessionId=" + callObj.sessionId + "&isVideoCall=" + false;
        StringRequest myRequest = new StringRequest(Request.Method.POST, myUrl,
                response -> {
                    try {
                        // Any exception here, such as a reply that is not JSON, is swallowed. No
                        // call screen opens, but the queue is still stopped below.
                        JSONObject obj = new JSONObject(response);
                        CallObject call = CallObject.fromJSON(obj);
                        Intent intent = new Intent(getApplicationContext(), InCallActivity.class);
                        intent.putExtras(CallObject.toBundle(call));
                        startActivity(intent);
                    } catch (Exception ignored) {
                    }
                    requestQueue.stop();
                }, error -> {
                    requestQueue.stop();
        }) {
            @Override
            public Map<String, String> getHeaders() {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String token = sharedPreferences.getString("token", "");
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };

        requestQueue.add(myRequest);
        // Runs as soon as the request is queued, not after the backend answers.
        new Thread(HeadsUpNotificationService.stopForegroundRunnable).start();

    }
}
