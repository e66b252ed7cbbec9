/*
 * Drives a full app launch under Robolectric. The compose rule starts MainActivity. The test waits
 * until the auth session leaves Loading, draws the activity's decor view into a bitmap, writes it
 * out as a PNG and then prints every non-blank text found in the semantics tree. HostRunner
 * prepares the sandbox before the application starts.
 */
package com.fentato.phone.launch

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.fentato.phone.FentatoApp
import com.fentato.phone.MainActivity
import com.fentato.phone.data.auth.AuthState
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as a device would: the real FentatoApp and MainActivity under Robolectric, then
 * saves a PNG of the screen to target/screen.png and prints the texts on it.
 * Run: mvn test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(HostRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class LaunchApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        val app = rule.activity.application as FentatoApp
        // The test fails if the state is still Loading after 20,000 ms. waitForIdle then lets
        // Compose finish drawing whichever screen the resolved state selects.
        rule.waitUntil(20_000) { app.container.authSession.state.value !is AuthState.Loading }
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is resolved against the working directory. The target folder must already
        // exist, or outputStream throws.
        val out = File(System.getProperty("user.dir"), "target/screen.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to $out")
        // The unmerged tree keeps texts that Compose would merge into a parent node as separate
        // nodes, so each one is printed on its own line.
        texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  | $it") }
    }

    /**
     * Walks the tree depth-first, parent before children. Each node contributes its Text entries,
     * then its editable text, then its content descriptions, with blanks dropped.
     */
    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
            ).filter { it.isNotBlank() } + node.children.flatMap(::texts)
}
