/*
 * Binds a support ticket's messages to a RecyclerView, choosing a user or admin row layout from
 * each message's admin flag. getItemViewType turns the flag into a view type, onCreateViewHolder
 * inflates the matching layout into a MyViewHolder, and onBindViewHolder fills in the name,
 * plain-text message, date and an optional attached image loaded by Picasso. The list and the item
 * count are both fixed at construction, and binding writes trimmed message text back into the list
 * items.
 */
package ru.dralelor.vkt4

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import java.net.URL
import java.util.ArrayList

import ru.dralelor.vkt4.data_classes.SupportTicketMessagesMessageItem

class SupportTicketMessagesAdapter(private val itemsCount: Int,
                                   private val messagesList: ArrayList<SupportTicketMessagesMessageItem>,
                                   private val context: Context): RecyclerView.Adapter<SupportTicketMessagesAdapter.MyViewHolder>() {

    /**
     * Maps the admin flag to a view type: 0 gives 0 (user) and 1 gives 1 (admin). Any other value,
     * such as 2, gives -1, which onCreateViewHolder inflates with the user layout.
     */
    override fun getItemViewType(position: Int): Int {
        return when (messagesList[position].admin){
            0->0
            1->1
            else->-1
        }
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        holder.username.text = messagesList[position].username
        // The stripped text is written back into the item, so a later rebind of the same position
        // finds no prefix and leaves the text as it is.
        if (messagesList[position].message.startsWith("Ticket из Android: ")) {
            // All the text after the prefix is kept.
            messagesList[position].message = messagesList[position].message.removePrefix("Ticket из Android: ")
        }

        // Message text is parsed as HTML. API 24 and later pass FROM_HTML_MODE_LEGACY explicitly,
        // and older versions use the single-argument form.
        val questionMessage = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(
                    messagesList[position].message,
                    Html.FROM_HTML_MODE_LEGACY
                )
            } else {
                Html.fromHtml(messagesList[position].message)
            }

        // toString drops the spans, so only plain text is shown: "<b>Hi</b> &amp; bye" displays as
        // "Hi & bye".
        holder.message.text = questionMessage.toString()
        holder.date.text = messagesList[position].date
        if (messagesList[position].file.isNotEmpty()) {
            val imgURL = messagesList[position].file.replace("www.dropbox.com", "www.dl.dropboxusercontent.com")

            // Picasso loads the image asynchronously into attached_image and shows the error
            // drawable if the load fails.
            Picasso.with(context)
                .load(imgURL)
                .error(R.drawable.startcamp_campedit_drawable)
                .into(holder.attached_image, object:Callback{
                    override fun onSuccess() {
                        holder.attached_image.visibility = View.VISIBLE
                    }

                    override fun onError() {

                    }
                })
            holder.attached_image.visibility = View.VISIBLE
        } else {
            // A reused row may still show, or still be loading, an earlier message's image.
            Picasso.with(context).cancelRequest(holder.attached_image)
            holder.attached_image.visibility = View.GONE
        }
    }

    /**
     * Returns the count given at construction, not messagesList.size. Positions 0 to itemsCount -
     * 1 are indexed into messagesList, so itemsCount must not exceed the list size or binding
     * throws IndexOutOfBoundsException.
     */
    override fun getItemCount(): Int {
        return itemsCount
    }

    /**
     * Inflates the layout for the type from getItemViewType. attachToRoot is false because
     * RecyclerView adds the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return when (viewType){
            0->{
                //0->Юзер
                val view = LayoutInflater
                    .from(parent.context)
                    .inflate(
                        R.layout.support_ticket_messages_user_message_item,
                        parent, false)
                MyViewHolder(view)
            }
            1->{
                //1->Админ
                val view = LayoutInflater
                    .from(parent.context)
                    .inflate(
                        R.layout.support_ticket_messages_admin_message_item,
                        parent, false)
                MyViewHolder(view)
            }
            else -> {
                val view = LayoutInflater
                    .from(parent.context)
                    .inflate(
                        R.layout.support_ticket_messages_user_message_item,
                        parent, false)
                MyViewHolder(view)
            }
        }
    }


    /**
     * Downloads one bitmap off the main thread and shows it in bmImage.
     */
    private inner class DownloadImageTask(var bmImage: ImageView) : AsyncTask<String, Void, Bitmap?>() {

        /**
         * Only the first URL is used. Any failure to open or decode is printed, and the task then
         * returns null.
         */
        override fun doInBackground(vararg urls: String): Bitmap? {
            val urlDisplay = urls[0]
            var icon: Bitmap? = null
            try {
                val `in` = URL(urlDisplay).openStream()
                icon = BitmapFactory.decodeStream(`in`)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return icon
        }

        /**
         * Runs on the main thread. A null result clears the image, but the view is still made
         * visible.
         */
        override fun onPostExecute(result: Bitmap?) {
            bmImage.setImageBitmap(result)
            bmImage.visibility = View.VISIBLE
        }
    }

    /**
     * Looks up a row's views once, when the row is inflated. The same five ids are searched in
     * whichever user or admin layout was inflated.
     */
    class MyViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        var username: TextView = itemView.findViewById(R.id.user_name)
        var message: TextView = itemView.findViewById(R.id.user_question_message)
        var date: TextView = itemView.findViewById(R.id.user_question_date)
        var attached_image_link: TextView = itemView.findViewById(R.id.image_file_link)
        var attached_image: ImageView = itemView.findViewById(R.id.image_file)

    }
}
