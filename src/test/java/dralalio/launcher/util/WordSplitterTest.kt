package dralalio.launcher.util

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A custom font or icon is named from its file name: separators become spaces and words are capitalised. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WordSplitterTest {

    @Test
    fun fileNameBecomesWords() {
        assertEquals("Foo Bar Baz 2", WordSplitter.toWords("fooBar_baz2", true).toString())
        assertEquals("Foobar Baz", WordSplitter.toWords("--fooBar..baz", false).toString().trimEnd())
    }
}
