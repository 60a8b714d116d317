package com.mibevia.beep;

import android.telecom.Call;

import com.mibevia.beep.call.MyDetails;

/**
 * A call as the app sees it: a wrapper around the android.telecom.Call that Telecom hands the
 * in-call service, or, with no call (a subclass such as PendingCall), a call that is not placed
 * yet. Java, so that Kotlin subclasses can override getState()/getDetails() while Kotlin callers
 * read them as .state/.details.
 */
public class Call2 {
    private final Call call;

    public Call2(Call call) {
        this.call = call;
    }

    public Call2() {
        this(null);
    }

    /** The wrapped Telecom call, null for a call that is not placed yet. */
    public Call getCall() {
        return call;
    }

    public MyDetails getDetails() {
        return call == null ? null : new MyDetails(call.getDetails());
    }

    @SuppressWarnings("deprecation")
    public int getState() {
        return call == null ? Call.STATE_NEW : call.getState();
    }

    public int getCallState() {
        return getState();
    }

    public void registerCallback(Call.Callback callback) {
        if (call != null) {
            call.registerCallback(callback);
        }
    }

    public void unregisterCallback(Call.Callback callback) {
        if (call != null) {
            call.unregisterCallback(callback);
        }
    }

    /** Hook for a call that is not placed yet; a Telecom call needs nothing here. */
    public void attach() {
    }

    /** Hook for a call that is not placed yet; Telecom sets the state of its own calls. */
    public void requestState(int state) {
    }

    public void answer(int videoState) {
        if (call != null) {
            call.answer(videoState);
        }
    }

    /** Ends the call: a ringing call is rejected, any other call disconnected. */
    public void disconnect(boolean isAborted, String reason) {
        requestDisconnect(isAborted, reason == null ? "" : reason);
    }

    public void abort() {
        requestDisconnect(true, "");
    }

    public void requestDisconnect(boolean isAborted, String reason) {
        if (call == null) {
            return;
        }
        if (getState() == Call.STATE_RINGING) {
            call.reject(false, null);
        } else {
            call.disconnect();
        }
    }

    public void hangUp() {
        if (call != null) {
            call.disconnect();
        }
    }

    public void playDtmfTone(char digit) {
        if (call != null) {
            call.playDtmfTone(digit);
        }
    }

    public void stopDtmfTone() {
        if (call != null) {
            call.stopDtmfTone();
        }
    }

    @Override
    public String toString() {
        return "Call2{" + call + "}";
    }
}
