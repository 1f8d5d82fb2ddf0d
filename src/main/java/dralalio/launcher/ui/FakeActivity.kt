/*
 * Declares an AppCompatActivity that adds no behavior of its own.
 */
package dralalio.launcher.ui

import androidx.appcompat.app.AppCompatActivity

class FakeActivity : AppCompatActivity()
