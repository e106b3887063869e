/*
 * Holds the details of one call and converts them between intent extras, JSON and a Bundle.
 * fromServerIntent reads the same keys that toBundle writes, so the call screens can pass a call
 * on to the next screen through an Intent. fromFcmIntent reads a different, smaller key set
 * (title, sessionId, userId, name, image) and fills only notifTitle, sessionId and the from-user
 * fields. toBundle does not write notifTitle, so that field does not survive the round trip.
 */
package com.jalnoria.akelbety;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

class CallObject {
    String apiKey;
    String sessionId;
    String token;
    String fromUserId;
    String toUserId;
    String fromUserFullName;
    String toUserFullName;
    String fromUserImage;
    String toUserImage;
    /**
     * True means the "to" user is the party shown on the call screens.
     */
    boolean isDisplayInFromUser;
    String notifTitle;
    /**
     * Keys absent from the extras leave the string fields null and the boolean false.
     */
    static CallObject fromServerIntent(Intent intent){
        Bundle b = intent.getExtras();
        CallObject obj = new CallObject();
        getFromServerIntent(b,obj);
        return obj;
    }
    private static void getFromServerIntent(Bundle b, CallObject obj) {
        obj.apiKey = b.getString("apiKey");
        obj.sessionId = b.getString("sessionId");
        obj.token = b.getString("token");
        obj.fromUserId = b.getString("fromUserId");
        obj.fromUserFullName = b.getString("fromUserFullName");
        obj.toUserFullName = b.getString("toUserFullName");
        obj.toUserId = b.getString("toUserId");
        obj.fromUserImage = b.getString("fromUserImage");
        obj.toUserImage = b.getString("toUserImage");
        obj.isDisplayInFromUser = b.getBoolean("isDisplayInFromUser");
    }
    /**
     * apiKey, token and all to-user fields stay null. HeadsUpNotificationService only checks
     * fromUserFullName before using the result.
     */
    static CallObject fromFcmIntent(Intent intent){
        Bundle b = intent.getExtras();
        CallObject obj = new CallObject();
        obj.notifTitle = b.getString("title");
        obj.sessionId = b.getString("sessionId");
        obj.fromUserId = b.getString("userId");
        obj.fromUserFullName = b.getString("name");
        obj.fromUserImage = b.getString("image");
        return obj;
    }
    /**
     * getString and getBoolean throw on a missing key. The catch stops at the first failure, so
     * the fields after it keep null or false. The method then returns the partly filled object and
     * does not throw.
     */
    static CallObject fromJSON(JSONObject obj){
        CallObject callObj = new CallObject();
        try{
            callObj.apiKey = obj.getString("apiKey");
            callObj.sessionId = obj.getString("sessionId");
            callObj.token = obj.getString("token");
            callObj.fromUserId = obj.getString("fromUserId");
            callObj.fromUserFullName = obj.getString("fromUserFullName");
            callObj.toUserId = obj.getString("toUserId");
            callObj.toUserFullName = obj.getString("toUserFullName");
            callObj.fromUserImage = obj.getString("fromUserImage");
            callObj.toUserImage = obj.getString("toUserImage");
            callObj.isDisplayInFromUser = obj.getBoolean("isDisplayInFromUser");
        }catch (JSONException e){
            e.printStackTrace();
        }
        return callObj;
    }

    /**
     * Keys match those read by getFromServerIntent.
     */
    static Bundle toBundle(CallObject obj){
        Bundle b = new Bundle();
        b.putString("apiKey", obj.apiKey);
        b.putString("sessionId", obj.sessionId);
        b.putString("token", obj.token);
        b.putString("fromUserId", obj.fromUserId);
        b.putString("fromUserFullName", obj.fromUserFullName);
        b.putString("toUserId", obj.toUserId);
        b.putString("toUserFullName", obj.toUserFullName);
        b.putString("fromUserImage", obj.fromUserImage);
        b.putString("toUserImage", obj.toUserImage);
        b.putBoolean("isDisplayInFromUser", obj.isDisplayInFromUser);
        return b;
    }

}
