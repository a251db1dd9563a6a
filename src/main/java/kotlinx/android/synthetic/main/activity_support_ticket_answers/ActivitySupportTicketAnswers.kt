// What the kotlin-android-extensions plugin generated for this layout (it has no compiler plugin for
// Kotlin 1.8+): an extension property on Activity for each view id the screen uses.
package kotlinx.android.synthetic.main.activity_support_ticket_answers

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import ru.dralelor.vkt4.R

/**
 * Each property runs findViewById on every access, so nothing is cached and each read walks the
 * view tree again. Because the declared type is non-null, a lookup on an activity whose content
 * view lacks the id throws instead of giving null.
 */
val Activity.support_toolbar: Toolbar get() = findViewById(R.id.support_toolbar)
val Activity.backButton: ImageView get() = findViewById(R.id.backButton)
val Activity.refreshLayout: SwipeRefreshLayout get() = findViewById(R.id.refreshLayout)
/**
 * The name progressBar also exists as an extension in other layouts' packages. An activity file
 * that imports two of them must tell them apart by alias or by qualified name.
 */
val Activity.progressBar: ProgressBar get() = findViewById(R.id.progressBar)
val Activity.ticketNumber: TextView get() = findViewById(R.id.ticketNumber)
val Activity.ticketDate: TextView get() = findViewById(R.id.ticketDate)
val Activity.ticketCategory1: TextView get() = findViewById(R.id.ticketCategory1)
val Activity.ticketCategory2: TextView get() = findViewById(R.id.ticketCategory2)
val Activity.userQuestionDate: TextView get() = findViewById(R.id.userQuestionDate)
val Activity.userQuestionMessage: TextView get() = findViewById(R.id.userQuestionMessage)
val Activity.userQuestionImage: ImageView get() = findViewById(R.id.userQuestionImage)
/**
 * The result is cast to LinearLayout at the call, so the access fails with a ClassCastException if
 * the layout declares another view class under this id.
 */
val Activity.adminMessageTemplate: LinearLayout get() = findViewById(R.id.adminMessageTemplate)
val Activity.lastAdminAnswerName: TextView get() = findViewById(R.id.lastAdminAnswerName)
val Activity.lastAdminAnswerDate: TextView get() = findViewById(R.id.lastAdminAnswerDate)
val Activity.lastAdminAnswerMessage: TextView get() = findViewById(R.id.lastAdminAnswerMessage)
val Activity.lastAdminAnswerFile: ImageView get() = findViewById(R.id.lastAdminAnswerFile)
/**
 * Only the view is returned. Its adapter and layout manager must be set by the caller before it
 * shows any rows.
 */
val Activity.messagesRecyclerView: RecyclerView get() = findViewById(R.id.messagesRecyclerView)
val Activity.newMessageEditText: EditText get() = findViewById(R.id.newMessageEditText)
val Activity.addImageButton: Button get() = findViewById(R.id.addImageButton)
val Activity.selectedImageTv: TextView get() = findViewById(R.id.selectedImageTv)
val Activity.sendTicketButton: Button get() = findViewById(R.id.sendTicketButton)
val Activity.closeTicketButton: Button get() = findViewById(R.id.closeTicketButton)
