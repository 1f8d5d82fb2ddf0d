/*
 * Tilts a view in 3D by combining device rotation from the game rotation vector sensor with finger
 * drags on a touch area, then springs it back flat. Sensor events and touch moves each update
 * their own pitch and roll pair, and applyRotation sums the pairs into the view's rotationX and
 * rotationY. Lifting the finger, or the device staying still for a while after moving, calls
 * reset, which zeroes every angle and starts both springs. Sensor input is ignored until both
 * springs end. Callers pair startListening with stopListening to register and unregister the
 * sensor.
 */
package dralalio.launcher.purchase.ui

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import androidx.dynamicanimation.animation.DynamicAnimation
import app.purchase.LauncherLayoutMetrics
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.sin

public class TiltController(context: Context, private val targetView: View,
        private val touchArea: ViewGroup) : SensorEventListener, DynamicAnimation.OnAnimationEndListener {
    private val rotationSensor: Sensor?
    private val sensorManager: SensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val rotationMatrix: FloatArray = FloatArray(9)
    private val angleChange = FloatArray(3)
    private val referenceMatrix = FloatArray(9)
    private var lastTimestamp = 0L
    /**
     * Time after which stillness triggers a reset. -1 means no motion has been recorded since the
     * last reset, so stillness does nothing.
     */
    private var nextUpdateNanos = -1L
    /**
     * False while a finger is down, so a still device does not yank the view back in the middle of
     * a drag.
     */
    private var resetOnStill = true

    private var velocityTracker = VelocityTracker.obtain()

    private var touchPitch = 0f
    private var sensorPitch = 0f
    private var touchRoll = 0f
    private var sensorRoll = 0f

    private var maxFlingVelocity = 0f
    private val springX: SpringAnimation
    private val springY: SpringAnimation

    private var listening = false
    /**
     * True from reset until both springs finish. While it is set, onSensorChanged returns early so
     * sensor deltas don't fight the spring.
     */
    private var atRest = false

    init {
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)

        // The two springs share one force with rest position 0 degrees. Its damping ratio of 0.5
        // is underdamped, so the view overshoots flat before settling.
        val spring = SpringForce(0f)
        spring.setDampingRatio(0.5f)
        spring.setStiffness(200f)

        val springX = SpringAnimation(targetView, DynamicAnimation.ROTATION_X)
        springX.setSpring(spring)
        springX.addEndListener(this)
        // The limit of 25 degrees sits above applyRotation's largest output of sin(π/2)*0.1*180 =
        // 18 degrees.
        springX.setMinValue(-25.0f)
        springX.setMaxValue(25.0f)
        this.springX = springX

        val springY = SpringAnimation(targetView, DynamicAnimation.ROTATION_Y)
        springY.setSpring(spring)
        springY.addEndListener(this)
        springY.setMinValue(-25.0f)
        springY.setMaxValue(25.0f)
        this.springY = springY

        var startX = 0f
        var startY = 0f
        var startTouchPitch = 0f
        var startTouchRoll = 0f
        val density = LauncherLayoutMetrics.getDensity(context)
        maxFlingVelocity = ViewConfiguration.get(context).scaledMaximumFlingVelocity.toFloat()
        touchArea.setOnTouchListener(object: View.OnTouchListener {
            override fun onTouch(v: View, evt: MotionEvent): Boolean {
                velocityTracker.addMovement(evt)
                when (evt.action) {
                    MotionEvent.ACTION_DOWN -> {
                        startX = evt.x
                        startY = evt.y
                        startTouchPitch = touchPitch
                        startTouchRoll = touchRoll
                        springX.cancel()
                        springY.cancel()
                        resetOnStill = false
                    }
                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL -> {
                        velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity)
                        // Fling velocity gets the same scale as a drag, -0.1/40*5 = -0.0125. For
                        // example, an xVelocity of 800 px/s gives springY a start velocity of -10.
                        // Horizontal speed drives rotationY and vertical speed drives rotationX.
                        reset(velocityTracker.xVelocity * (-0.1f / 40f) * 5f,
                                velocityTracker.yVelocity * (0.1f / 40f) * 5f)
                        resetOnStill = true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // A drag of 80 px right gives dx = -0.2. With density 2, this adds -0.1 to
                        // touchRoll.
                        val dx = (evt.x - startX) * (-0.1f / 40f)
                        val dy = (evt.y - startY) * (0.1f / 40f)
                        touchPitch = startTouchPitch + dy / density
                        touchRoll = startTouchRoll + dx / density
                        applyRotation()
                    }
                }
                return true
            }
        })
    }

    private fun applyRotation() {
        // The summed angle is clamped to ±π/4 and doubled so that sin spans -1..1, then scaled to
        // at most 18 degrees. For example, a total of 0.1 gives sin(0.2) ≈ 0.199, which is about
        // 3.6 degrees.
        targetView.rotationX = (sin((sensorPitch + touchPitch).coerceIn(-.25f * PI.toFloat(),
                .25f * PI.toFloat()) * 2.0) * 0.1 * 180).toFloat()
        targetView.rotationY =  (sin((sensorRoll + touchRoll).coerceIn(-.25f * PI.toFloat(),
                .25f * PI.toFloat()) * 2.0) * 0.1 * 180).toFloat()
    }

    private fun reset(rollVelocity: Float, pitchVelocity: Float) {
        touchPitch = 0f
        touchRoll = 0f

        sensorPitch = 0f
        sensorRoll = 0f
        referenceMatrix.fill(0f)
        springX.setStartVelocity(pitchVelocity)
        springY.setStartVelocity(rollVelocity)
        springX.start()
        springY.start()
        nextUpdateNanos = -1L
        atRest = true
    }

    public fun startListening() {
        if (listening) {
            return
        }
        listening = true
        // Requests one reading every 50,000 µs (20 Hz). Without the sensor, only touch tilts the
        // view.
        rotationSensor?.let { sensor ->
            sensorManager.registerListener(this, sensor, 1000000 / 20)
        }
        // stopListening swaps in a fresh tracker, so a start only needs to clear it.
        velocityTracker.clear()
    }

    public fun stopListening() {
        if (!listening) {
            return
        }
        listening = false
        sensorManager.unregisterListener(this)
        // A fresh tracker replaces the recycled one because the touch listener stays attached and
        // keeps feeding it.
        velocityTracker.recycle()
        velocityTracker = VelocityTracker.obtain()
    }

    public override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    public override fun onSensorChanged(event: SensorEvent?) {
        if (atRest) return
        event?.let { evt ->
            if (evt.sensor.type == Sensor.TYPE_GAME_ROTATION_VECTOR) {
                SensorManager.getRotationMatrixFromVector(rotationMatrix, evt.values)
                SensorManager.getAngleChange(angleChange, rotationMatrix, referenceMatrix)
                rotationMatrix.copyInto(referenceMatrix)
                // Magnitude of the pitch and roll change divided by the elapsed nanoseconds. On
                // the first reading this value is discarded by the branch below.
                val dist = hypot(angleChange[1].toDouble(), angleChange[2].toDouble()) / abs(evt.timestamp - lastTimestamp)
                // The first usable reading only records a baseline timestamp. It keeps waiting
                // while both the first and second components of the change are zero.
                if (lastTimestamp == 0L) {
                    if (angleChange[0] == 0f && angleChange[1] == 0f) {
                        return
                    }
                    lastTimestamp = evt.timestamp
                    return
                }
                lastTimestamp = evt.timestamp
                // Device is almost still: spring back once the settle delay has passed
                if (dist < 2e-10) {
                    // The threshold 2e-10 rad/ns equals 0.2 rad/s. A reset also needs earlier
                    // motion, an expired delay and no finger down.
                    if (nextUpdateNanos != -1L && nextUpdateNanos < evt.timestamp && resetOnStill) {
                        reset(0f, 0f)
                    }
                    return
                }
                // Each movement pushes the settle deadline 100,000,000 ns (100 ms) past the latest
                // moving reading.
                nextUpdateNanos = evt.timestamp + (20 * 5 * 1000000)

                // Subtracting each delta accumulates the device tilt in the opposite sense to the
                // rotation.
                sensorPitch -= angleChange[1]
                sensorRoll -= angleChange[2]
                applyRotation()
            }
        }
    }

    public override fun onAnimationEnd(animation: DynamicAnimation<out DynamicAnimation<*>>?,
            canceled: Boolean, value: Float, velocity: Float) {
        // Each spring reports its own end, so sensor input resumes only once neither spring is
        // still running.
        if (!springY.isRunning() && !springX.isRunning()) {
            atRest = false
        }
    }

    public companion object
}
