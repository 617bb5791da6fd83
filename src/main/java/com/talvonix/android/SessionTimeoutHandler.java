/*
 * Handler on which SessionTracker posts two timers: message 1 writes a session update after the
 * background timeout, and message 2 writes an update every 10 seconds and posts itself again.
 */
package com.talvonix.android;

import android.os.Handler;
import android.os.Message;

class SessionTimeoutHandler extends Handler {
    final SessionTracker session;

    SessionTimeoutHandler(SessionTracker session) {
        this.session = session;
    }

    @Override
    public void handleMessage(Message message) {
        // Acts only if the app is still in the background; a resume clears the flag and also
        // removes the message.
        if (message.what == 1 && this.session.inBackground) {
            Logger.debug(this.session.tag, "Session Timeout after push to background");
            AgentDatabase.getInstance().updateSession(System.currentTimeMillis());
        } else if (message.what == 2 && !this.session.pendingTimeout) {
            // periodic session update while in foreground
            AgentDatabase.getInstance().updateSession(System.currentTimeMillis());
            // The chain ends at the first delivery that finds pendingTimeout true, and
            // onActivityCreated restarts it only on a cold start.
            this.sendEmptyMessageDelayed(2, 10000L);
        }

    }
}
