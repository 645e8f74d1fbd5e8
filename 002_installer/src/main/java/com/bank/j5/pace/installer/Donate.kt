/*
 * Builds a tappable footer row and a donation dialog around the bundled PromptPay QR image, and
 * writes an enlarged copy of that QR into the device's shared pictures. Tapping the footer calls
 * show. That lays out a scrollable card with the QR upscaled by a whole factor, and stores its
 * save button in the object-wide pending field until the dialog is dismissed. The save button
 * calls saveToPhotos. On releases before Android 10 without storage access, that call only
 * requests the permission and returns; onPermission later resumes the save through pending. The
 * dialog and the export both decode the same resource through source.
 */
package com.bank.j5.pace.installer

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ContentValues
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import kotlin.math.min

/**
 * PromptPay donation: a footer row that opens a dialog showing the bundled
 * PromptPay QR image, with an action to save that QR to the photo gallery.
 */
internal object Donate {

    private const val MODULE_PX = 6
    private const val PLATE_MODULES = 2
    /**
     * Request code passed to requestPermissions in saveToPhotos; it is public, so code outside
     * this object can match the permission result to it.
     */
    const val REQ_STORAGE = 31

    /** One quiet supporting line with the whole row as a single tap target. */
    fun footer(a: Activity, kit: Kit): View {
        val row = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = kit.px(56f)
            setPadding(kit.px(20f), kit.px(12f), kit.px(20f), kit.px(12f))
            background = kit.ripple(null, kit.px(28f).toFloat())
            isClickable = true
            isFocusable = true
            contentDescription = a.getString(R.string.donate_footer_desc)
            setOnClickListener { show(a, kit) }
        }
        row.addView(ImageView(a).apply {
            setImageResource(R.drawable.ic_coffee)
            imageTintList = ColorStateList.valueOf(0xFF8E96A6.toInt())
        }, LinearLayout.LayoutParams(kit.px(20f), kit.px(20f)).apply { marginEnd = kit.px(10f) })
        row.addView(kit.text(a.getString(R.string.donate_footer_lead), 15f, 0xFF8E96A6.toInt()))
        row.addView(kit.text(a.getString(R.string.donate_title), 15f, 0xFF3D8BFF.toInt(), kit.sansMedium),
            LinearLayout.LayoutParams(-2, -2).apply { marginStart = kit.px(6f) })
        // The row is read as one block through its content description.
        for (i in 0 until row.childCount) row.getChildAt(i).importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        return row
    }

    /** Decodes the bundled QR without density scaling so its modules stay exact. */
    private fun source(a: Activity): Bitmap {
        // With inScaled off, the decoded size equals the image's own pixel size, which both the
        // integer scale in show and the 4/3 export in image start from.
        val opts = BitmapFactory.Options().apply { inScaled = false }
        return BitmapFactory.decodeResource(a.resources, R.drawable.promptpay_qr, opts)
    }

    /** Save button waiting on the storage permission result while the dialog is open. */
    private var pending: TextView? = null

    fun show(a: Activity, kit: Kit) {
        val dlg = Dialog(a)
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val dm = a.resources.displayMetrics
        // The smaller of the two wins; this same width is given to the card inside the scroll view
        // and to the dialog window below, so the two line up.
        val modalW = min(kit.px(400f), dm.widthPixels - kit.px(20f) * 2) // 20dp inset each side
        val pad = kit.px(24f)
        val bitmap = source(a)
        val contentW = modalW - pad * 2
        // Integer upscale keeps the QR modules sharp.
        val scale = (min(contentW, kit.px(260f)) / (bitmap.width + 24)).coerceAtLeast(1)
        val scaledQr = Bitmap.createScaledBitmap(
            bitmap, bitmap.width * scale, bitmap.height * scale, false)
        // Matches the 24 reserved in the divisor above, so at factor 3 the white well extends 36
        // pixels beyond the code on every side.
        val quiet = 12 * scale                                           // quiet zone around the QR
        // lateinit lets the button's own click handler refer to it, since the lambda is created
        // before the assignment completes.
        lateinit var save: TextView
        val card = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(pad, kit.px(28f), pad, pad)
            background = GradientDrawable().apply {
                setColor(0xFF1D2026.toInt())
                cornerRadius = kit.px(22f).toFloat()
            }
        }
        fun center() = LinearLayout.LayoutParams(
            -2, -2).apply { gravity = Gravity.CENTER_HORIZONTAL }
        card.addView(ImageView(a).apply {
            setImageResource(R.drawable.ic_coffee)
            imageTintList = ColorStateList.valueOf(0xFF8E96A6.toInt())
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LinearLayout.LayoutParams(kit.px(28f), kit.px(28f)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        })
        card.addView(kit.text(a.getString(R.string.donate_title), 22f, 0xFFF3F5F8.toInt()).apply {
            gravity = Gravity.CENTER
        }, center().apply { topMargin = kit.px(10f) })
        card.addView(kit.body(a.getString(R.string.donate_body)).apply {
            gravity = Gravity.CENTER
        }, center().apply { topMargin = kit.px(6f) })
        // The QR sits on a white rounded well; scanners need light quiet space.
        val qr = ImageView(a).apply {
            setImageBitmap(scaledQr)
            // CENTER draws the bitmap at its own size without resampling, keeping the
            // integer-scaled modules crisp inside the padding.
            scaleType = ImageView.ScaleType.CENTER
            setPadding(quiet, quiet, quiet, quiet)
            background = GradientDrawable().apply {
                setColor(0xFFFFFFFF.toInt())
                cornerRadius = kit.px(16f).toFloat()
            }
            contentDescription = a.getString(R.string.donate_qr_desc)
        }
        // Sized exactly to the scaled bitmap plus the quiet padding on both sides, so the image is
        // neither stretched nor clipped.
        card.addView(qr, LinearLayout.LayoutParams(scaledQr.width + quiet * 2, scaledQr.height + quiet * 2)
            .apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = kit.px(20f) })
        card.addView(kit.text("PromptPay", 17f, 0xFFF3F5F8.toInt(), kit.sansMedium),
            center().apply { topMargin = kit.px(16f) })
        card.addView(kit.body(a.getString(R.string.donate_scan), 14f).apply {
            gravity = Gravity.CENTER
        }, center().apply { topMargin = kit.px(2f) })
        // Clicking passes this same button to saveToPhotos, which on success turns it into a
        // disabled saved label.
        save = kit.button(a.getString(R.string.donate_save), primary = true,
            onClick = { saveToPhotos(a, save) })
        card.addView(save, kit.lp(top = 22f))
        card.addView(kit.button(a.getString(R.string.donate_done), primary = false,
            onClick = { dlg.dismiss() }), kit.lp(top = 10f))

        val scroll = ScrollView(a).apply {
            isVerticalScrollBarEnabled = false
            addView(card, FrameLayout.LayoutParams(modalW, FrameLayout.LayoutParams.WRAP_CONTENT))
        }
        dlg.setContentView(scroll)
        dlg.setCanceledOnTouchOutside(true)
        dlg.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(modalW, WindowManager.LayoutParams.WRAP_CONTENT)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0.72f)
            setWindowAnimations(0)                  // the card animates itself below
        }
        // Published for onPermission, so a save that first had to ask for storage access can
        // finish on this button once the answer arrives.
        pending = save
        // Entrance: fade in while scaling up from 0.96.
        card.alpha = 0f
        card.scaleX = 0.96f
        card.scaleY = 0.96f
        // Starting on show rather than at once ties the 200 ms animation to the window actually
        // appearing.
        dlg.setOnShowListener {
            card.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(200)
                .setInterpolator(DecelerateInterpolator(2f)).start()
        }
        // Clearing on dismiss makes a permission answer that arrives after the dialog closed a
        // no-op in onPermission.
        dlg.setOnDismissListener { pending = null }
        dlg.show()
    }

    /** Result of the storage permission request made by [saveToPhotos]. */
    fun onPermission(a: Activity, granted: Boolean) {
        val b = pending ?: return
        // When granted, saveToPhotos runs again and now passes its permission check; a denial
        // shows the same toast as a failed save.
        if (granted) saveToPhotos(a, b) else Toast.makeText(a, R.string.donate_save_failed, Toast.LENGTH_LONG).show()
    }

    /** Export bitmap: the QR scaled by 4/3 on a white 16px margin. */
    private fun image(a: Activity): Bitmap {
        val qr = source(a)
        // 1.3333334 is 4/3 as a float, and truncation to Int turns a 176-pixel QR into 234 pixels;
        // filtering is off, so pixels are repeated rather than blended.
        val scaled = Bitmap.createScaledBitmap(
            qr, (qr.width * 1.3333334f).toInt(), (qr.height * 1.3333334f).toInt(), false)
        // Adds 32 to each dimension for the 16-pixel margin on both sides, so 234 becomes 266.
        val out = Bitmap.createBitmap(scaled.width + 32, scaled.height + 32, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(0xFFFFFFFF.toInt())
        canvas.drawBitmap(scaled, 16f, 16f, null)
        return out
    }

    private fun kit(a: Activity) = Kit(a)

    /** Saves the QR to the gallery; below Android 10 asks for storage permission first. */
    internal fun saveToPhotos(a: Activity, button: TextView) {
        // ok is true only when the image was written; any exception from the resolver, the stream
        // or encoding becomes false and ends in the failure toast.
        val ok = try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (a.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                    a.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQ_STORAGE)
                    // This leaves the whole method, not just the try, so neither a toast nor a
                    // button change happens until onPermission calls back.
                    return
                }
                // On these releases the legacy insertImage call writes the bitmap and returns null
                // on failure, which counts as not saved.
                MediaStore.Images.Media.insertImage(a.contentResolver, image(a),
                    "Pace PromptPay", null) != null
            } else {
                val cv = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, "Pace-PromptPay.png")
                    put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Pace")
                }
                // From Android 10 on, this insert needs no permission; a missing URI or output
                // stream throws into the catch.
                val uri = a.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv)
                    ?: error("no uri")
                a.contentResolver.openOutputStream(uri)?.use {
                    // PNG is lossless, so the quality value 100 does not change the output and the
                    // QR pixels arrive intact.
                    image(a).compress(Bitmap.CompressFormat.PNG, 100, it)
                } ?: error("no stream")
                true
            }
        } catch (e: Exception) { false }
        if (!ok) { Toast.makeText(a, R.string.donate_save_failed, Toast.LENGTH_LONG).show(); return }
        // The button itself shows the saved state.
        button.text = a.getString(R.string.donate_saved)
        button.setTextColor(0xFF4FDB8E.toInt())
        button.background = kit(a).ripple(
            0xFF2A2E36.toInt(), kit(a).px(26f).toFloat())
        // With clicks turned off, taps on the same button cannot save a second copy.
        button.isClickable = false
    }
}
