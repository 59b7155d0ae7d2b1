package com.evnotix.videoplayer.core

import android.content.Context
import android.content.Intent
import com.evnotix.videoplayer.R
import java.util.Timer
import java.util.TimerTask

/**
 * When this fires, it clears both timestamps, shows a toast, sends three broadcasts and drops the
 * shared instance and its timer.
 */
class SleepTimer(var context: Context?) : TimerTask() {

    override fun run() {
        willRunOn = -1
        scheduledOn = -1
        NixonUtils.showToast(context, context?.getString(R.string.exiting_due_to_sleep_timer))
        context?.sendBroadcast(Intent("11"))
        context?.sendBroadcast(Intent("12"))
        context?.sendBroadcast(Intent("17"))
        instance = null
        timer?.cancel()
    }
    companion object {
        var instance: SleepTimer? = null
        /**
         * -1 means no timer is pending. Otherwise these are epoch milliseconds: scheduled at 1000
         * with time 60000 gives willRunOn 61000.
         */
        var scheduledOn: Long = -1
        var willRunOn: Long = -1
        var timer: Timer? = null
        fun getInstance(context: Context?): SleepTimer {
            instance = SleepTimer(context)
            return instance!!
        }

        val isInstanceEmpty: Boolean
            get() = instance == null

        fun cancel() {
            if (instance != null) instance!!.cancel()
            timer?.cancel()
            instance = null
            scheduledOn = -1
            willRunOn = -1
        }

        fun scheduleNow(context: Context?, time: Long) {
            try {
                // Any earlier task is cancelled first, so only the latest schedule fires.
                if (instance != null) instance!!.cancel()
            } catch (ignored: Exception) {
            }
            scheduledOn = System.currentTimeMillis()
            willRunOn = scheduledOn + time
            // getInstance builds a fresh task because a TimerTask can be scheduled only once. Each
            // call also starts a new Timer, after ending the last one's thread.
            timer?.cancel()
            timer = Timer()
            timer?.schedule(getInstance(context), time)
        }
    }
}
