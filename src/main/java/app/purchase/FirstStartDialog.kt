/*
 * Runs a first-start onboarding screen over a host container: it plays a staged intro animation,
 * shows legal text and an accept button, then restarts through the manager and dismisses itself.
 * The model's termsAccepted LiveData and isReady flag decide when setup can finish, and
 * completeSetup is reached either from the button click or from the LiveData observer. init hides
 * the content and hides the status bar, onGlobalLayout runs the intro once, and onShown slides
 * every layer down off-screen and removes it.
 */
package app.purchase

import android.os.Handler
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import dralalio.launcher.R
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.LayoutDialogController
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.AnimationEndListener
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.ViewUtil
import dralalio.launcher.util.ViewUtils
import com.airbnb.lottie.LottieAnimationView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FirstStartDialog(host: DialogHost, model: FirstStartModel) :
    LayoutDialogController<FirstStartModel>(host, model), ViewTreeObserver.OnGlobalLayoutListener,
    View.OnSystemUiVisibilityChangeListener {
    override val layoutResId = R.layout.first_start_dialog

    /**
     * Property initializers run in declaration order, so rootView must be inflated before any
     * findViewById below uses it.
     */
    private val rootView: ViewGroup = inflateContent()
    private val logoView: LottieAnimationView = rootView.findViewById(R.id.logo)
    private val progressBar: ProgressBar = rootView.findViewById(R.id.progress_bar)
    private val termsContainer: View = rootView.findViewById(R.id.terms_container)

    /**
     * Inflated without attaching, then added by init at index 0 so it is drawn behind the dialog
     * content.
     */
    private val backgroundView = inflater.inflate(R.layout.first_start_background, container, false)
    private val positiveButton: TextView = rootView.findViewById(R.id.button_positive)
    private val negativeButton: TextView = rootView.findViewById(R.id.button_negative)

    private val uspText: TextView = rootView.findViewById(R.id.usp_text)
    private val legalText: TextView = rootView.findViewById(R.id.legal_text)

    /**
     * Throws ClassCastException if the host's ui is not a HomeActivity.
     */
    private val activity: HomeActivity = host.ui as HomeActivity

    init {
        ViewUtil.setBackgroundTintCompat(ContextCompat.getColor(
            ui,
            R.color.niagara_dark_blue
        ), backgroundView)
        // Defers the intro sequence until the first layout pass has finished.
        rootView.viewTreeObserver.addOnGlobalLayoutListener(this)
        backgroundView.alpha = 0f
        // INVISIBLE, unlike GONE, keeps the content measured and laid out while it is hidden.
        rootView.visibility = View.INVISIBLE
        container.addView(backgroundView, 0)

        // Setup completes here only when the terms are accepted and the model is ready; a true
        // value that arrives while isReady is false does nothing here.
        model.termsAccepted.observe(host, Observer {
            if (it && model.isReady) {
                completeSetup()
            }
        })

        // The status bar stays hidden until onShown removes this listener and restores it.
        activity.addSystemUiListener(this)
        activity.setStatusBarHidden(true)
    }

    override fun onGlobalLayout() {
        // Removed at once so the intro runs only on the first layout.
        rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)

        // Timeline: wait 600 ms, fade in the dark background and wait for it, reveal the content,
        // play the logo to its end, fade in the USP text, wait 400 ms, show the terms and legal
        // text, wait 400 ms, then fade in the accept button.
        launch {
            delay(600)
            awaitEndAction(ViewUtils.fadeInAnimator(backgroundView).withLayer())
            rootView.visibility = View.VISIBLE
            logoView.playAnimation()
            awaitAnimationFinished(logoView)
            ViewUtils.fadeInDelayed(uspText)
            delay(400)
            termsContainer.visibility = View.VISIBLE
            // Keeps the accept button hidden when its container becomes visible, so it appears
            // only with its own fade 400 ms later.
            positiveButton.visibility = View.INVISIBLE
            ViewUtils.fadeInDelayed(legalText)
            delay(400)
            positiveButton.visibility = View.VISIBLE
            ViewUtils.fadeInDelayed(positiveButton)
        }

        setupTermsText(rootView.findViewById(R.id.legal_text))
        positiveButton.setOnClickListener(object : View.OnClickListener {
            // Only the first tap is handled.
            var clicked = false

            override fun onClick(button: View) {
                if (clicked) return
                clicked = true

                model.confirm()
                // With the new onboarding flag, a spinner shows for 2 s and setup completes
                // without checking termsAccepted.
                if (FeatureFlags.isNewOnboarding()) {
                    launch {
                        showProgressBar()
                        delay(2000)
                        completeSetup()
                    }
                }
                else {
                    // Otherwise setup finishes at once if the terms are already accepted; if not,
                    // the spinner shows and the observer in init finishes setup later.
                    if (model.termsAccepted.value == true) {
                        completeSetup()
                    } else {
                        showProgressBar()
                    }
                }
            }
        })
        negativeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Fading leaves the button clickable, so taps are ignored while it is hidden or at
                // alpha 0.
                if (negativeButton.visibility == View.VISIBLE && negativeButton.alpha != 0f) {
                    LauncherUtil.openHomeSettings(ui, v)
                }
            }
        })
    }

    override fun onShown() {
        super.onShown()

        activity.removeSystemUiListener(this)
        activity.setStatusBarHidden(false)

        // If the activity is already destroyed, the exit animation is skipped and the added views
        // stay in the container.
        if (host.ui.isDestroyed) {
            return
        }

        check(model.isReady)
        val inflater = host.ui.layoutInflater
        val slidingView1 = inflater.inflate(R.layout.first_start_background, container, false)
        val slidingView2 = inflater.inflate(R.layout.first_start_background, container, false)

        ViewUtil.setBackgroundTintCompat(ContextCompat.getColor(
            ui,
            R.color.niagara_light_blue
        ), slidingView1)
        ViewUtil.setBackgroundTintCompat(ContextCompat.getColor(
            ui,
            R.color.niagara_mid_blue
        ), slidingView2)

        // Each insert at index 0 goes to the back, so the final back-to-front order is light blue,
        // mid blue, dark background, then the content.
        container.addView(slidingView2, 0)
        container.addView(slidingView1, 0)

        // Offsets of 0, 0, 100 and 200 ms make the content and dark background leave together,
        // followed by mid blue and then light blue. Each listener removes its view when its slide
        // ends.
        val animation0 = createSlideAnimation(0, true)
        val animation1 = createSlideAnimation(0, true)
        val animation2 = createSlideAnimation(100, true)
        val animation3 = createSlideAnimation(200, true)
        rootView.startAnimation(animation0)
        backgroundView.startAnimation(animation1)
        slidingView2.startAnimation(animation2)
        slidingView1.startAnimation(animation3)
        animation0.setAnimationListener(object : AnimationEndListener() {
            override fun onAnimationEnd(animation: Animation) {
                container.removeView(rootView)
            }
        })
        animation1.setAnimationListener(object : AnimationEndListener() {
            override fun onAnimationEnd(animation: Animation) {
                container.removeView(backgroundView)
            }
        })
        animation2.setAnimationListener(object : AnimationEndListener() {
            override fun onAnimationEnd(animation: Animation) {
                container.removeView(slidingView2)
            }
        })
        animation3.setAnimationListener(object : AnimationEndListener() {
            override fun onAnimationEnd(animation: Animation) {
                container.removeView(slidingView1)
            }
        })
    }

    override fun onAlreadyShown() {
    }

    override fun onSystemUiVisibilityChange(visibility: Int) {
        // The result is true when the fullscreen bit is set. The settings button fades in only
        // while the system UI is visible.
        val isFullscreen = visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == View.SYSTEM_UI_FLAG_FULLSCREEN
        if (!isFullscreen) {
            ViewUtils.fadeInDelayed(negativeButton)
        } else {
            ViewUtils.fadeOutAnimator(negativeButton)
        }
    }

    /**
     * Runs in a coroutine so the click returns at once. The progress bar appears only after the
     * button's fade-out has ended.
     */
    private fun showProgressBar() {
        launch {
            val anim = ViewUtils.fadeOutAnimator(positiveButton)
            awaitEndAction(anim)
            progressBar.visibility = View.VISIBLE
            ViewUtils.fadeInAnimator(progressBar)
        }
    }

    private fun completeSetup() {
        // Throws IllegalStateException if the model is not ready.
        check(model.isReady)

        manager.restartWithFade().navigate(RestartRequest(manager, model), true)
        // Dismissal is posted to the current thread's looper, so it runs after the restart
        // navigation has been requested.
        Handler().post(object : Runnable {
            override fun run() {
                dismissModel()
            }
        })
    }

    /**
     * When shown is true, the view slides from 0 down by the container height. For example, with a
     * height of 1920 it moves from 0 to 1920 px over 1500 ms after the start offset.
     */
    private fun createSlideAnimation(startOffset: Int, shown: Boolean): Animation {
        val height = container.height
        val y0 = if (shown) 0f else -height.toFloat()
        val y1 = if (shown) height.toFloat() else 0f

        val animation = TranslateAnimation(0f, 0f, y0, y1)
        animation.interpolator =
            if (shown) ViewUtils.slideInInterpolator() else ViewUtils.slideOutInterpolator()
        animation.duration = 1500
        animation.startOffset = startOffset.toLong()
        return animation
    }

    /**
     * The formatted string places the positive-button label and the two link texts, whose first
     * occurrences are then located for the spans.
     */
    private fun setupTermsText(view: TextView) {
        val context = manager.context
        val policySpan = PrivacyPolicySpan(context)
        val termsSpan = TermsOfServiceSpan(context)
        val policyText = context.getString(R.string.terms_privacy_policy)
        val termsText = context.getString(R.string.terms_terms_of_service)

        val text = context.getString(
            R.string.terms_text, context.getString(R.string.terms_positive), policyText, termsText
        )

        // If a link text is missing from the formatted string, indexOf returns -1 and setSpan
        // throws.
        val termsOfServiceIndex = text.indexOf(termsText)
        val policyIndex = text.indexOf(policyText)

        val span = SpannableStringBuilder(text)
        span.setSpan(
            policySpan,
            policyIndex,
            policyIndex + policyText.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        span.setSpan(
            termsSpan,
            termsOfServiceIndex,
            termsOfServiceIndex + termsText.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        // The LinkMovementMethod lets the TextView route taps to clickable spans in its text.
        view.movementMethod = LinkMovementMethod.getInstance()
        view.setText(span, TextView.BufferType.SPANNABLE)
    }

    companion object
}
