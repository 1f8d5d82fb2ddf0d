package dralalio.launcher

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.core.BootManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** Onboarding cards: a card on home shows until it is done, and stays done on the next boot. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OnboardingTest {

    @Test
    fun theBundleCardOpensItsCardsAndStaysDoneAfterABoot() {
        val home = startHome()
        val decor = home.window.decorView
        shownText(decor, "Set up your home screen")

        // A tap on the card's row (its action text is part of the row) opens the cards of the bundle.
        var row: View = shownText(decor, "Show me how")
        while (row.parent !is RecyclerView) row = row.parent as View
        row.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val texts = findShown(decor) { it is TextView }.map { (it as TextView).text.toString() }
        assertFalse(texts.toString(), "Set up your home screen" in texts)
        assertTrue(texts.toString(), texts.containsAll(listOf("Optimize your app list", "Notifications on your home screen")))

        // The next boot reads the stored cards: the bundle stays done, its cards stay pending.
        val next = BootManager(home).boot()
        assertFalse(next.controller.isPending(64L))
        assertTrue(next.controller.isPending(8L))
    }
}
