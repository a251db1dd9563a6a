// What the kotlin-android-extensions plugin generated for this layout (it has no compiler plugin for
// Kotlin 1.8+): an extension property on Activity for each view id the screen uses.
package kotlinx.android.synthetic.main.activity_creation_networks_new

import android.app.Activity
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import ru.dralelor.vkt4.R

val Activity.creation_toolbar: Toolbar get() = findViewById(R.id.creation_toolbar)
val Activity.toolbarBackbutton: ImageView get() = findViewById(R.id.toolbarBackbutton)
val Activity.recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)
val Activity.progressBar: ProgressBar get() = findViewById(R.id.progressBar)
