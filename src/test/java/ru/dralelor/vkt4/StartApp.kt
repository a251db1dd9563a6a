/*
 * Launches the app's launcher activity in Robolectric with native graphics, lets it run against
 * the stub server, then draws the window's decor view into a PNG and writes an indented text tree
 * of its visible views. The text tree comes from a recursive walk that prints only views with a
 * resource entry name or non-empty text, yet still descends through every shown container, so
 * unnamed layouts add indentation without adding lines.
 */
package ru.dralelor.vkt4

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (mvn test -Pstart, see README): the stub server, then the manifest's launcher activity with
 * Robolectric as the device. What the screen shows is left in app/target/start/: screen.png and
 * screen.txt, the visible views and their texts.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Both !! fail the test at once if the manifest declares no launcher activity for this
        // package.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcherClass = Class.forName(launcher.component!!.className) as Class<android.app.Activity>
        val activity = Robolectric.buildActivity(launcherClass, launcher).setup().get()
        Thread.sleep(2000)
        waitFor("the screen to settle") { true }
        val root = activity.window.decorView
        val out = File("target/start").apply { mkdirs() }
        // Uses the decor view's laid-out size; createBitmap throws if either side is 0, so the
        // view must have been measured and laid out by setup() first.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val text = StringBuilder("${activity.javaClass.simpleName} (stub server at ${stub.address()})\n")
        dump(root, "", text)
        File(out, "screen.txt").writeText(text.toString())
        println(text)
        println("Screen left in " + out.absolutePath + "/screen.png and screen.txt")
    }

    private fun dump(view: View, indent: String, out: StringBuilder) {
        // Returning before the recursion drops a hidden view's whole subtree, not just its own
        // line.
        if (!view.isShown) return
        // runCatching covers ids with no resource entry, such as generated ones, whose name lookup
        // throws; such a view is then treated as having no id.
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }
        if (id != null || text != null) {
            out.append(indent).append(view.javaClass.simpleName)
            if (id != null) out.append(" #").append(id)
            if (text != null) out.append(" \"").append(text).append('"')
            out.append('\n')
        }
        // Each level adds two spaces, so a TextView inside the decor's direct child is printed
        // with four spaces in front.
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), "$indent  ", out)
    }
}
