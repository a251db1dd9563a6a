/*
 * Kotlin extension helpers used across the UI: circle-cropped image loading, visibility shortcuts,
 * inflating a layout into a parent, a text-change callback, vertical slide animations and unsigned
 * byte conversion. None of them keeps state. Each acts only on the receiver it is called on.
 */
package ru.dralelor.vkt4.utils

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.TranslateAnimation
import android.widget.EditText
import android.widget.ImageView

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import jp.wasabeef.picasso.transformations.CropCircleTransformation

import ru.dralelor.vkt4.R

/**
 * The view is made visible only after a successful load. On failure, errorImage is set, and
 * visibility is left as it was.
 */
fun ImageView.loadCropImage(url: String, context: Context, errorImage: Int) {
    Picasso.with(context)
            .load(url)
            .transform(CropCircleTransformation())
            .error(R.drawable.ic_nav_menu_avatar)
            .into(this, object: Callback {
                override fun onSuccess() {
                    this@loadCropImage.visibility = View.VISIBLE
                }
                override fun onError() {
                    this@loadCropImage.setImageResource(errorImage)
                }
            })
}

fun View.setVisible() {
    this.visibility = View.VISIBLE
}

fun View.setInvisible() {
    this.visibility = View.INVISIBLE
}

fun View.setGone() {
    this.visibility = View.GONE
}

/**
 * With the default attachToRoot false, the inflated row itself is returned, carrying this parent's
 * layout params, as RecyclerView adapters need.
 */
fun ViewGroup.inflate(layoutRes: Int, attachToRoot: Boolean = false): View {
    return LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)
}

fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit) {
    this.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            // Only the after-change event is forwarded, with the whole current text. A null
            // Editable arrives as the string "null".
            afterTextChanged.invoke(editable.toString())
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })
}

/**
 * Shows the view. The animation then moves it from one view height below back to its place, and
 * fillAfter keeps the end state.
 */
fun View.slideUp(duration: Int = 500) {
    visibility = View.VISIBLE
    val animate = TranslateAnimation(
            0f,
            0f,
            height.toFloat(),
            0f
    )
    animate.duration = duration.toLong()
    animate.fillAfter = true
    startAnimation(animate)
}

/**
 * Moves the view from its place to one height below, and fillAfter holds it there. It stays
 * VISIBLE, so it still takes up layout space. A view not yet measured has height 0 and does not
 * move.
 */
fun View.slideDown(duration: Int = 500) {
    visibility = View.VISIBLE
    val animate = TranslateAnimation(
            0f,
            0f,
            0f,
            height.toFloat()
    )
    animate.duration = duration.toLong()
    animate.fillAfter = true
    startAnimation(animate)
}

/**
 * Maps a signed byte to 0..255, e.g. -1 gives 255, -128 gives 128 and 127 stays 127.
 */
fun Byte.toUnsigned(): Int {
    val b = this.toInt()
    return if (b < 0) b + 256 else b
}
