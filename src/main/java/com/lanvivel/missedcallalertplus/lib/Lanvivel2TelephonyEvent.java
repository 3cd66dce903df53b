/*
 * Forwards call-state changes to the subclass's onCallStateEvent. create() subscribes the listener
 * to call-state updates, and destroy() unsubscribes it with LISTEN_NONE; destroy() does nothing if
 * create() never ran.
 */
package com.lanvivel.missedcallalertplus.lib;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public abstract class Lanvivel2TelephonyEvent {
    private TelephonyManager mTelephonyManager = null;

    public void create(Context context) {
        this.mTelephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        this.mTelephonyManager.listen(this.mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public void destroy() {
        if (this.mTelephonyManager == null) return;
        this.mTelephonyManager.listen(this.mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // The base handler runs first, then the state and number go to the subclass unchanged.
            super.onCallStateChanged(state, incomingNumber);
            onCallStateEvent(state, incomingNumber);
        }
    };

    public abstract void onCallStateEvent(int state, String incomingNumber);
}
