package com.welvirel.am

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.welvirel.am.fragments.TestDialogFragment
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class MainActivity {
    class RtMenuAction(private val activity: MainActivity) : () -> Unit {
        override fun invoke() {
            activity.rtClick()
        }
    }

    class RtMenuActionAlt(private val activity: MainActivity) : () -> Unit {
        override fun invoke() {
            activity.rtClick()
        }
    }

    class AddSpeakerMenuAction(private val activity: MainActivity) : () -> Unit {
        override fun invoke() {
            activity.onAddSpeaker()
        }
    }

    class AltecMenuAction(private val activity: MainActivity) : () -> Unit {
        override fun invoke() {
            activity.altecClick()
        }
    }

    class HeadphonesMenuAction(private val activity: MainActivity) : () -> Unit {
        override fun invoke() {
            activity.headphonesClick()
        }
    }

    /**
     * Permission callbacks that ignore every outcome, including the rationale request, whose token
     * is never continued or cancelled.
     */
    class PermissionNoOpListener : PermissionListener {
        override fun onPermissionDenied(response: PermissionDeniedResponse?) {
        }

        override fun onPermissionGranted(response: PermissionGrantedResponse?) {
        }

        override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest?, token: PermissionToken?) {
        }
    }

    class ShowHeaderListener(private val activity: MainActivity) : (String, Bundle) -> Unit {
        override fun invoke(s: String, b: Bundle) {
            val shadow = activity.findViewById<View>(R.id.toolbar_shadow)
            // Delayed by 100 ms and posted on the shadow view, so the header, shadow and bottom
            // bar appear together on a later frame rather than inside this result callback.
            shadow.postDelayedSafe(ShowHeaderAction(activity), 100)
        }

        private class ShowHeaderAction(private val activity: MainActivity) : () -> Unit {
            override fun invoke() {
                activity.findViewById<LinearLayout>(R.id.local_header).show()
                activity.findViewById<View>(R.id.toolbar_shadow).show()
                activity.findViewById<CardView>(R.id.bottom_bar).show()
            }
        }
    }

    class EmptyReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
        }
    }

    /**
     * Alert builder body that adds a single OK button which only dismisses the dialog.
     */
    object AboutClickAlert : (AlertBuilder<out DialogInterface>) -> Unit {
        override fun invoke(alert: AlertBuilder<out DialogInterface>) {
            alert.positiveButton(android.R.string.ok, DismissButton)
        }

        private object DismissButton : (DialogInterface) -> Unit {
            override fun invoke(it: DialogInterface) {
                it.dismiss()
            }
        }
    }

    /**
     * Same as BleTintAction except it never touches the more menu button tint.
     */
    class BleTintPressedAction(private val activity: MainActivity) : () -> Unit {
        override fun invoke() {
            if (activity.findViewById<LinearLayout>(R.id.ble_controls).visibility == View.VISIBLE) {
                activity.findViewById<ImageView>(R.id.ble_button).apply {
                    tint(R.color.m_altec_b_pressed)
                }
            } else {
                activity.findViewById<ImageView>(R.id.ble_button).apply {
                    tint(activity.bleColor)
                }
            }
        }
    }

    class BleTintAction(private val activity: MainActivity) : () -> Unit {
        override fun invoke() {
            // Pressed tint while the BLE control row is showing, otherwise the activity's current
            // bleColor.
            if (activity.findViewById<LinearLayout>(R.id.ble_controls).visibility == View.VISIBLE) {
                activity.findViewById<ImageView>(R.id.ble_button).apply {
                    tint(R.color.m_altec_b_pressed)
                }
                // Safe call because the more menu button may be absent from the current layout;
                // the other lookups here assume their views exist.
                activity.findViewById<ImageView>(R.id.more_menu_button)?.apply {
                    tint(R.color.black)
                }
            } else {
                activity.findViewById<ImageView>(R.id.ble_button).apply {
                    tint(activity.bleColor)
                }
            }
        }
    }

    // Opens the test dialog when the view is held down for longClickDuration ms
    class TouchLongPressListener(private val activity: MainActivity) : View.OnTouchListener {
        /**
         * Hold time in milliseconds: 8000 means the finger must stay down eight seconds before the
         * dialog opens.
         */
        private var longClickDuration = 8000L
        var handler = Handler(Looper.getMainLooper())
        val run = LongPressRunnable(this, activity)
        var isLongPress: Boolean = false

        /**
         * Returns false so the touch is never consumed; the view's own click and scroll handling
         * still runs alongside the long-press timer.
         */
        override fun onTouch(v: View, event: MotionEvent?): Boolean {
            when(event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    isLongPress=true;
                    // A second ACTION_DOWN before ACTION_UP posts another copy of the same
                    // runnable; removeCallbacks on ACTION_UP clears every queued copy at once.
                    handler.postDelayed(run, longClickDuration);
                }
                // Only ACTION_UP cancels the pending callback; ACTION_CANCEL and ACTION_MOVE leave
                // it posted, so a gesture cancelled by a parent still opens the dialog after
                // longClickDuration.
                MotionEvent.ACTION_UP -> {
                    isLongPress=false;
                    handler.removeCallbacks(run);
                }
            }
            return false
        }

        class LongPressRunnable(
            private val listener: TouchLongPressListener,
            private val activity: MainActivity
        ) :
            Runnable {
            override fun run() {
                // Re-checked here because removeCallbacks and this flag are both cleared on
                // ACTION_UP; the flag guards a run that was already dequeued when the finger
                // lifted.
                if(listener.isLongPress) {
                    TestDialogFragment().show(activity.supportFragmentManager, "Test")
                }
            }
        }
    }

    class SpeakersMenuAction(private val activity: MainActivity) : () -> Unit {
        override fun invoke() {
            activity.speakersClick()
        }
    }

    class SupportMenuAction(private val activity: MainActivity) : () -> Unit {
        override fun invoke() {
            activity.supportClick()
        }
    }

    /**
     * Hands the UI thread an empty block, so the async work ends with no result applied to the
     * activity.
     */
    object StopAsyncTask : (AnkoAsyncContext<MainActivity>) -> Unit {
        override fun invoke(ctx: AnkoAsyncContext<MainActivity>) {
            ctx.uiThread { }
        }
    }
}
