/*
 * Shared helpers for views, text, coroutines, files and fragments. Most are independent extension
 * functions, but a few build on each other: lazyFragment creates its fragment through
 * FragmentManager.instantiate, and zipFrom writes into the stream that zipOutputStream opens. The
 * size conversions read the system display metrics rather than a view's own resources. The
 * coroutine helpers tie their work either to a lifecycle or to a timeout.
 */
package com.renbevia.smartplus.ext

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.AbsoluteSizeSpan
import android.text.style.ClickableSpan
import android.util.TypedValue
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.annotation.DimenRes
import androidx.annotation.StringRes
import androidx.core.content.FileProvider
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.renbevia.smartplus.R
import com.renbevia.smartplus.data.repository.ApiResponse
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.ToastUtil
import com.renbevia.smartplus.utils.Utility
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.regex.Matcher
import java.util.regex.Pattern
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Returns the dimension in pixels as a float, scaled by the view's resources, so the same id gives
 * a larger value on a denser screen.
 */
fun View.getDimension(@DimenRes id: Int): Float {
    return resources.getDimension(id)
}

/**
 * Writes visibility only when it changes; hide and gone below assign it every time.
 */
fun View.show() {
    if (visibility != View.VISIBLE) visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.INVISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

/**
 * Uses system display metrics and truncates, so at density 1.5, 3.dp gives 4, not 5.
 */
val Int.dp: Int
    get() = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        this.toFloat(),
        Resources.getSystem().displayMetrics
    ).toInt()

/**
 * Same conversion as dp but in sp units, truncated the same way.
 */
val Int.sp: Int
    get() = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP,
        this.toFloat(),
        Resources.getSystem().displayMetrics
    ).toInt()

/**
 * The job runs at once on the caller's thread. Its value or its thrown exception is wrapped in an
 * ApiResponse, so callers branch on the response instead of catching.
 */
fun <T> Any.call(job: () -> T): ApiResponse<T> {
    return try {
        // Every Exception becomes an error response, including coroutine cancellation; Errors
        // still propagate.
        ApiResponse(job())
    } catch (e: Exception) {
        ApiResponse(e)
    }
}

/**
 * Creating the fragment through the manager's FragmentFactory means a custom factory set on the
 * manager is used. The class is loaded with the class loader of FragmentManager itself, and args
 * are attached before the fragment is added anywhere.
 */
fun FragmentManager.instantiate(
    className: String,
    args: Bundle,
): Fragment {
    val fragment = fragmentFactory.instantiate(
        javaClass.classLoader!!,
        className
    )

    fragment.arguments = args
    return fragment
}

/**
 * Opens an email composer with the given recipients, a fixed subject, an optional title and body,
 * and an optional attachment. When no app can take the intent, a toast is shown instead.
 */
fun Activity.sendEmail(file: File? = null, title: String? = null, text: String? = null, vararg email: String) {
    val emailSelectorIntent = Intent(Intent.ACTION_SENDTO).apply {
        data = Uri.parse("mailto:")
    }

    val emailIntent = Intent(Intent.ACTION_SEND).apply {
        putExtra(Intent.EXTRA_TITLE, title)
        putExtra(Intent.EXTRA_EMAIL, email)
        putExtra(Intent.EXTRA_SUBJECT, "Android Feedback")
        putExtra(Intent.EXTRA_TEXT, text)
        // The mailto selector limits the chooser to email apps while ACTION_SEND still carries the
        // attachment.
        selector = emailSelectorIntent
        if (file != null) {
            // The file is shared as a content URI under the app's FileProvider authority. It must
            // lie in a path that provider declares, or getUriForFile throws, and the read grant
            // lets the receiving app open it.
            putExtra(
                Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(
                    this@sendEmail,
                    "com.renbevia.smartplus.fileprovider",
                    file
                )
            )
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    // Resolution is checked first because startActivity throws when no activity matches the
    // intent.
    if (emailIntent.resolveActivity(packageManager) != null) {
        startActivity(emailIntent)
    } else {
        ToastUtil.showToast(this@sendEmail, getString(R.string.not_found_any_email_app))
    }
}

/**
 * Only leading and trailing whitespace is removed; inner spaces stay.
 */
fun TextView.trimString(): String {
    return text.toString().trim()
}

/**
 * Replaces the view's text with a spannable copy of the text argument, not of its current text.
 * The range must lie inside that text, or setSpan throws.
 */
fun TextView.toChangedTextSize(text: String, changedSize: Int, intRange: IntRange) {
    val str = SpannableString(text).apply {
        // The range's last index is passed as the exclusive end, so 0..3 resizes characters 0 to
        // 2; the size is in pixels.
        setSpan(AbsoluteSizeSpan(changedSize), intRange.first, intRange.last, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    this.text = str
}

fun String.removeWhitespace(): String {
    // The pattern also matches empty runs, and every whitespace character is removed, so "a b\tc"
    // becomes "abc".
    val p: Pattern = Pattern.compile("\\s*")
    val m: Matcher = p.matcher(this)
    return m.replaceAll("")
}

fun Context.setBackgroundAlpha(alpha: Float) {
    if (this is Activity) {
        val window: Window = this.window
        val params: WindowManager.LayoutParams = window.attributes
        // The attributes must be assigned back for the new alpha to take effect; non-Activity
        // contexts are ignored.
        params.alpha = alpha
        window.attributes = params
    }
}

// A value that overflows into a negative int falls back to 1.
fun Long.safeToInt(): Int {
    // toInt keeps only the low 32 bits, so 3_000_000_000L wraps to -1_294_967_296 and the result
    // is 1.
    return this.toInt().takeIf {
        // Zero passes the check, so 0L gives 0 and 5L gives 5.
        it >= 0
    } ?: 1
}

/**
 * Formats the string resource with formatArg and makes the argument's text clickable, drawn in
 * formatColor and optionally underlined. The TextView showing the result needs a movement method
 * such as LinkMovementMethod before clicks reach clickAction.
 */
fun Context.getStringSpanned(
    @StringRes resId: Int,
    formatArg: Any,
    formatColor: Int = 0xFFFF0000.toInt(),
    isFormatUnderline: Boolean = false,
    clickAction: () -> Unit,
): Spanned {

    val sb = SpannableStringBuilder(getString(resId, formatArg))
    val argText = formatArg.toString()
    // Only the first occurrence of the argument gets the span, and only when the argument is a
    // CharSequence, so numbers stay plain and unclickable.
    val start = sb.indexOf(argText)
    if (start != -1 && formatArg is CharSequence) {
        val what = object : ClickableSpan() {
            override fun onClick(widget: View) {
                clickAction()
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = formatColor
                ds.isUnderlineText = isFormatUnderline
            }
        }

        // For a formatted string "Tap Here" with argument "Here", start is 4 and the span covers 4
        // to 8. With INCLUSIVE_EXCLUSIVE, text inserted at index 4 joins the span and text
        // inserted at 8 does not.
        sb.setSpan(what, start, start + argText.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    }
    return sb
}

/**
 * Runs block and returns its result only when every argument is non-null, so notNull(a, null) {
 * true } gives false without running the block.
 */
fun notNull(vararg args: Any?, block: () -> Boolean): Boolean {
    // With no arguments the block still runs, since zero of zero is non-null.
    return if (args.filterNotNull().size == args.size) block() else false
}

/**
 * Bridges a callback API to a suspend call: block receives the continuation and resumes it when
 * its callback fires. With a timeout of 5000, a callback at 2000 gives its value, and no callback
 * gives null after 5000.
 */
suspend fun <T : Any> Any.suspendCoroutineReturnWithTimeout(
    timeout: Long,
    block: (Continuation<T>) -> Unit,
): T? {
    var finalValue: T? = null
    // On timeout finalValue stays null and the pending continuation is cancelled; block must
    // resume it at most once.
    withTimeoutOrNull(timeout) {
        finalValue = suspendCancellableCoroutine<T> { continuation ->
            block(continuation)
        }
        // The lambda's own result is discarded; the value reaches the caller only through
        // finalValue.
        return@withTimeoutOrNull
    }
    return finalValue
}

suspend fun <T : Any> Any.suspendCoroutineWithTimeout(
    timeout: Long,
    block: (Continuation<T>) -> Unit,
): T {
    // Unlike the variant above, a timeout throws TimeoutCancellationException instead of returning
    // null.
    return withTimeout(timeout) {
        suspendCancellableCoroutine<T> { continuation ->
            block(continuation)
        }
    }
}

/**
 * Inline and reified so that T's class is known at run time. Each element goes through its own
 * Gson conversion, so a JSON null element becomes a null entry in the list.
 */
inline fun <reified T> String.toBeanList(): List<T?>? {
    return try {
        val result = mutableListOf<T?>()
        val gson = Gson()
        val json = JsonParser.parseString(this)
        val array = json.asJsonArray
        // Any element that fails to parse discards the whole list and yields null; input that is
        // not a JSON array does the same.
        array.forEach {
            result.add(gson.fromJson(it, T::class.java))
        }
        result
    } catch (e: Exception) {
        LogUtil.e(e)
        null
    }
}

/**
 * Launching in the activity's lifecycleScope means the outer coroutine, and with it the repeating,
 * ends when the activity is destroyed.
 */
fun ComponentActivity.launchAndRepeatOnLifecycle(
    minActiveState: Lifecycle.State = Lifecycle.State.STARTED,
    block: suspend CoroutineScope.() -> Unit,
) {
    lifecycleScope.launch {
        // The block is cancelled below minActiveState and started again each time the state is
        // reached.
        repeatOnLifecycle(minActiveState) {
            block()
        }
    }
}

fun Fragment.launchAndRepeatWithViewLifecycle(
    minActiveState: Lifecycle.State = Lifecycle.State.STARTED,
    block: suspend CoroutineScope.() -> Unit,
) {
    // Must be called while the fragment's view exists, or viewLifecycleOwner throws.
    viewLifecycleOwner.lifecycleScope.launch {
        // Both the scope and the repeat follow the view lifecycle, so the block stops at the
        // view's destruction and never outlives the view.
        viewLifecycleOwner.lifecycle.repeatOnLifecycle(minActiveState) {
            block()
        }
    }
}

/**
 * Returns a Lazy that builds the fragment once, on first access, through instantiate with pairs as
 * its arguments; the fragment is not added to any manager. Each pair value must be a type bundleOf
 * accepts, or bundleOf throws.
 */
inline fun <reified F : Fragment> Context.lazyFragment(
    fragmentManager: FragmentManager,
    vararg pairs: Pair<String, Any?>,
): Lazy<F> {
    return lazy {
        fragmentManager.instantiate(F::class.java.name, bundleOf(*pairs)) as F
    }
}

/**
 * Parent folders are created first because FileOutputStream fails when the folder is missing; an
 * existing file is overwritten.
 */
fun File.zipOutputStream(): ZipOutputStream {
    parentFile?.mkdirs()
    return ZipOutputStream(FileOutputStream(this))
}

/** Writes every file under the folder into the zip, named by its path inside the folder, and closes the zip. */
fun ZipOutputStream.zipFrom(folderPath: String) = use { zip ->
    val folder = File(folderPath)
    // Only files are walked, so empty folders leave no entry, and folder/logs/a.txt becomes the
    // entry logs/a.txt.
    folder.walkTopDown().filter { it.isFile }.forEach { file ->
        zip.putNextEntry(ZipEntry(file.relativeTo(folder).path))
        FileInputStream(file).use { it.copyTo(zip) }
        zip.closeEntry()
    }
}

/** The room icon for a group named like one of the default rooms, else the default room icon. */
fun ImageView.setImageByGroupName(name: String) = setImageResource(
    when (name) {
        // Each name is compared with the string for the current locale, so a room saved under
        // another language's name gets the default icon.
        context.getString(R.string.room_name_baby_room) -> R.drawable.ic_baby_room
        context.getString(R.string.room_name_bathroom) -> R.drawable.ic_bathroom
        context.getString(R.string.room_name_dining_room) -> R.drawable.ic_dining_room
        context.getString(R.string.room_name_kitchen) -> R.drawable.ic_kitchen_02
        context.getString(R.string.room_name_living_room) -> R.drawable.ic_living_room
        context.getString(R.string.room_name_bedroom) -> R.drawable.ic_bedroom
        context.getString(R.string.room_name_office) -> R.drawable.ic_study_room
        else -> R.drawable.ic_default_room
    }
)

/**
 * The choice of icon for a device name is made entirely by Utility.getIconForDevice.
 */
fun ImageView.setImageByDeviceName(name: String) = setImageResource(Utility.getIconForDevice(name))
