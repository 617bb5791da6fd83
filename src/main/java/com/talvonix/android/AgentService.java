/*
 * Runs the agent's background actions through one handler thread. handleAction turns an action
 * string into a task stored in a field, then posts a message whose handler executes that task.
 * Upload messages reschedule themselves every 15 minutes. Registration waits for ready, which
 * markReady sets, either from outside or from InstallReferrerWaiter after its delay. A single
 * instance is created lazily and shared by every caller.
 */
package com.talvonix.android;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

class AgentService {
    String tag = AgentService.class.getName();
    /**
     * Gates registration; it also decides whether an immediate upload sets immediateFlag.
     */
    boolean ready = false;
    /**
     * Set when an immediate upload is requested before ready. LogUploadRetryTask, started by each
     * registration, runs its retries only if this is true when it starts.
     */
    boolean immediateFlag = false;
    private Context context;
    private MessageHandler handler;
    private Looper looper;
    private BaseTask registerTask;
    private BaseTask uploadSender;
    private BaseTask immediateSender;
    public static BaseTask sessionTracker;
    private static AgentService instance;
    /**
     * Loop counter owned and reset by LogUploadRetryTask.
     */
    int retryCount;
    /**
     * Shared doubling delay used by LogUploadRetryTask, which puts it back to 10 when its loop
     * ends.
     */
    static int backoffSeconds = 10;

    /**
     * referrerWaitSeconds is how long to wait for an install referrer before registering anyway.
     */
    private AgentService(Context context, int referrerWaitSeconds) {
        try {
            this.context = context;
            // Messages are handled on this thread one at a time, in the order they are posted.
            HandlerThread handlerThread = new HandlerThread("TransactionService");
            handlerThread.start();
            this.looper = handlerThread.getLooper();
            this.handler = this.new MessageHandler(this.looper);
            (new Thread(new InstallReferrerWaiter(this, referrerWaitSeconds))).start();
        } catch (Exception ex) {
            Logger.error(this.tag, "AgentService - Exception = ", ex);
        }

    }

    /**
     * Only the first call creates the service. Later calls ignore ctx and referrerWaitSeconds.
     */
    static AgentService getInstance(Context ctx, int referrerWaitSeconds) {
        initInstance(ctx, referrerWaitSeconds);
        return instance;
    }

    static void initInstance(Context ctx, int referrerWaitSeconds) {
        if (instance == null) {
            instance = new AgentService(ctx, referrerWaitSeconds);
        }

    }

    public void markReady() {
        this.ready = true;
    }

    void handleAction(String action) {
        try {
            // Both conditions must hold. Config starts advertisingId as "", so nothing registers
            // until an ID has been stored. If either condition fails, the register action matches
            // no other branch and does nothing.
            if ("com.pepper.android.ACTION_REGISTER_USER".equals(action) && this.ready && !TextUtils.isEmpty(Config.getInstance().advertisingId)) {
                this.registerTask = new RegisterUserTask(this.context);
                // The handler reads registerTask when the message is processed, not when it is
                // sent, so it executes whichever task was stored last.
                this.handler.sendEmptyMessage(1);
                (new Thread(new LogUploadRetryTask(this))).start();
            } else if ("com.pepper.android.ACTION_UPLOAD_LOG".equals(action)) {
                this.uploadSender = new UploadLogTask(this.context);
                // Starts the periodic cycle: handling message 2 runs the upload and then posts the
                // next message 2.
                this.handler.sendEmptyMessage(2);
            } else if ("com.pepper.android.ACTION_UPLOAD_LOG_IMMEDIATE".equals(action)) {
                if (!this.ready) {
                    this.immediateFlag = true;
                }

                this.immediateSender = new UploadLogTask(this.context);
                this.handler.sendEmptyMessage(3);
            } else if ("com.pepper.android.ACTION_REGISTER_LIFECYCLE".equals(action)) {
                // Runs directly on the caller's thread without going through the handler.
                sessionTracker = new SessionTracker(this.context);
                sessionTracker.execute();
            }

        } catch (Exception ex) {
            Logger.error(this.tag, "Failed to do action - Exception = ", ex);
        }
    }

    public boolean isReady() {
        return this.ready;
    }

    /**
     * Message codes: 1 register, 2 periodic upload, 3 immediate upload, 100 quit the looper.
     */
    private final class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        void scheduleLogUpload() {
            try {
                // Drops any pending upload so that at most one is queued. Without this, each extra
                // upload action would start another 15-minute chain.
                removeMessages(2);
                // 900000 ms is 15 minutes.
                sendEmptyMessageDelayed(2, 900000L);
            } catch (Exception ex) {
                Logger.error(AgentService.this.tag, "sendHandleNextUploadLogTransactionMessage - Exception = ", ex);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                switch(msg.what) {
                    case 1:
                        if (registerTask != null) {
                            registerTask.execute();
                        }
                        break;
                    case 2:
                        if (uploadSender != null) {
                            uploadSender.execute();
                        }

                        scheduleLogUpload();
                        break;
                    case 3:
                        if (immediateSender != null) {
                            immediateSender.execute();
                        }
                        break;
                    case 100:
                        // Ends the handler thread; messages posted after this are not handled.
                        this.getLooper().quit();
                        break;
                    default:
                        break;
                }
            } catch (Exception ex) {
                Logger.error(AgentService.this.tag, "handleMessage - Exception = ", ex);
            }
        }
    }
}
