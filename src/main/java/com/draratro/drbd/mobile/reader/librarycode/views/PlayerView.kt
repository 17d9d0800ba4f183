/*
 * Turns vertical drags on a media player view into volume changes. Every touch event reaches
 * gestureDetector first. onDown records the starting volume from the application's
 * mediaPlayerManager. onScroll sets mScrolling and derives a clamped level from the total drag
 * distance. When a drag ends, the superclass gets an ACTION_CANCEL copy instead of the ACTION_UP,
 * and mScrolling is reset for the next gesture.
 */
package com.draratro.drbd.mobile.reader.librarycode.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import com.draratro.drbd.epubreader2.IReaderApplication
import com.draratro.drbd.exomedia.RdkExoPlayerView
import kotlin.math.roundToInt
import logging.LogHolder

class PlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    RdkExoPlayerView(context, attrs, defStyleAttr) {

        @SuppressLint("ClickableViewAccessibility") override fun onTouchEvent(ev: MotionEvent): Boolean {
            var baseOnTouchEvent = ev
            // The detector always sees the original event, before any UP is swapped for a cancel
            // below.
            val scrollGesture: Boolean = gestureDetector.onTouchEvent(baseOnTouchEvent)
            
            LogHolder.logEntry(ev.toString())
            if (baseOnTouchEvent.action == MotionEvent.ACTION_UP && mScrolling) {
                LogHolder.logExit()
                mScrolling = false
                
                // Hand super a cancel instead of the release that ended a scroll.
                val evTmp = MotionEvent.obtain(baseOnTouchEvent)
                evTmp.action = MotionEvent.ACTION_CANCEL
                baseOnTouchEvent = evTmp
            }
            // This short-circuits: when the detector reports the event handled, for example a move
            // that fired onScroll, super.onTouchEvent is not called for it.
            return scrollGesture || super.onTouchEvent(baseOnTouchEvent)
        }

        /**
         * Set by onScroll and cleared only by the next ACTION_UP in onTouchEvent.
         */
        var mScrolling: Boolean = false
        
        @SuppressLint("Recycle")
        val gestureDetector: GestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {

            private var startingVolume = 0
            override fun onDown(e: MotionEvent): Boolean {
                val application = context.applicationContext as? IReaderApplication
                // Falls back to -1 when the application or its manager is missing; onScroll
                // repeats the same lookup and returns early in that case.
                startingVolume = application?.mediaPlayerManager?.volume ?: -1

                return super.onDown(e)
            }

            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                // This is set before the manager check, so even a drag that changes no volume
                // still turns its release into a cancel.
                mScrolling = true
                
                val application = context.applicationContext as? IReaderApplication
                val manager = application?.mediaPlayerManager
                if (manager == null) {  // Ignore scrolling if no manager exists.
                    return true
                }

                val distanceOfStep = 20.0f
                // When e1 is null, 0 stands in for its y, so diff becomes e2's raw y position.
                val diff: Float = e2.y - (e1?.y ?: 0f)
                // One volume step per twentieth of the view height. For example, height 1000 gives
                // dy 50; dragging up 120 px gives diff -120, then 2.4, which rounds to 2, so the
                // level becomes startingVolume + 2.
                val dy: Float = this@PlayerView.height.toFloat() / distanceOfStep
                // The level is measured from the volume recorded at onDown, not added to on each
                // call, so repeated onScroll calls do not compound.
                var soundLevel = startingVolume + (-diff / dy).roundToInt()
                // The result is clamped to the range 0..maxVolume, e.g. startingVolume 14 plus 3
                // with maxVolume 15 gives 15.
                if (manager.maxVolume < soundLevel) {
                    soundLevel = manager.maxVolume
                }
                if (soundLevel < 0) {
                    soundLevel = 0
                }

                manager.setVolume(soundLevel, true)
                return true
            }
        })
    }
