/*
 * Inflates the locked "Pro" layout and plays a staggered spring entrance on its logo, title,
 * description and article link. Every animator is built once in init, and startAnimation and
 * destroyAndWaitForAnimation share them. startAnimation runs the base entrance first, then starts
 * the logo springs and starts the title, description and article springs after growing delays. It
 * suspends until the article spring rests. On teardown the whole view's translation spring must
 * settle before the base destroy runs.
 */
package dralalio.launcher.purchase.ui

import android.view.View
import android.widget.TextView

import app.purchase.SpringAnimator
import app.purchase.PurchaseView
import app.purchase.ThemeUtils
import app.purchase.ViewProperties
import app.purchase.applySpringAnimation
import app.purchase.awaitSpringAtRest

import dralalio.launcher.R
import dralalio.launcher.util.UrlOpener

import kotlinx.coroutines.delay

class ProLockedBackgroundOld(purchaseView: PurchaseView) : PurchaseBackground(purchaseView, R.layout.purchase_activity_locked_old) {
  private val logo = view.findViewById<View>(R.id.logo)
  private val proTitle = view.findViewById<TextView>(R.id.pro_title)
  private val proDescription = view.findViewById<TextView>(R.id.pro_description)
  private val proArticle = view.findViewById<TextView>(R.id.pro_article)

  /**
   * Each animator is tied to one view and one property, so the logo has separate springs for
   * translation and alpha.
   */
  private val backgroundAnimator: SpringAnimator
  private val logoAnimator: SpringAnimator
  private val logoFadeAnimator: SpringAnimator
  private val titleAnimator: SpringAnimator
  private val descriptionAnimator: SpringAnimator
  private val articleAnimator: SpringAnimator

  init {
    val translationY = ViewProperties.TRANSLATION_Y
    val alpha = ViewProperties.ALPHA

    backgroundAnimator = SpringAnimator(view, translationY)
    backgroundAnimator.applySpringAnimation(80f)

    logoAnimator = SpringAnimator(logo, translationY)
    logoAnimator.applySpringAnimation(60f)

    logoFadeAnimator = SpringAnimator(logo, alpha)
    logoFadeAnimator.applySpringAnimation(10f)

    titleAnimator = SpringAnimator(proTitle, translationY)
    titleAnimator.applySpringAnimation(10f)

    descriptionAnimator = SpringAnimator(proDescription, translationY)
    descriptionAnimator.applySpringAnimation(20f)

    articleAnimator = SpringAnimator(proArticle, translationY)
    articleAnimator.applySpringAnimation(80f)

    // The underline flag is OR-ed in so that flags already set on the article text are kept; the
    // click opens the article in a custom tab from the host activity.
    proArticle.paintFlags = proArticle.paintFlags or android.graphics.Paint.UNDERLINE_TEXT_FLAG
    proArticle.setOnClickListener {
      UrlOpener.openCustomTab(activity, "https://news.example/launcher/announcing-pro")
    }
  }

  override suspend fun startAnimation() {
    super.startAnimation()
    // The logo is moved down before its springs start, so the translation spring animates it from
    // that offset.
    logo.translationY = ThemeUtils.getDimension(activity, R.dimen.material24)
    logoFadeAnimator.animateToFinalPosition(0f)
    logoAnimator.animateToFinalPosition(1f)

    // The delays add up: the title starts about 400 ms after the logo, the description about 800
    // ms after, and the article about 1400 ms after.
    delay(400)
    titleAnimator.animateToFinalPosition(1f)

    delay(400)
    descriptionAnimator.animateToFinalPosition(1f)

    delay(600)
    articleAnimator.animateToFinalPosition(1f)

    // The caller resumes only once the article spring is at rest.
    articleAnimator.awaitSpringAtRest()
  }

  override suspend fun destroyAndWaitForAnimation() {
    // The background spring is awaited before the base destroy, so that motion finishes first.
    backgroundAnimator.animateToFinalPosition(0f)
    backgroundAnimator.awaitSpringAtRest()
    super.destroyAndWaitForAnimation()
  }
}
