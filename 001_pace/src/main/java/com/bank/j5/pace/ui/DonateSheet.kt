/*
 * Builds and shows a modal donation dialog: a rounded card with a coffee icon, title, body text,
 * the PromptPay QR on a white plate, a label, a scan hint and a Done button. show sizes the card
 * from the screen width, then sizes the QR from the card. It stacks the views in a vertical
 * LinearLayout inside a ScrollView, which becomes the dialog's content. The dialog window is
 * transparent, as wide as the card and dims what lies behind it. The card fades and grows in once
 * the dialog shows, and the HUD overlay steps aside while the sheet's window is visible.
 */
package com.bank.j5.pace.ui

import android.app.Activity
import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import com.bank.j5.pace.R
import com.bank.j5.pace.service.HudOverlayService

/**
 * Donation sheet: the PromptPay QR image on a rounded card, floating over a
 * dimmed backdrop.
 */
object DonateSheet {

    private const val PLATE_MODULES = 2
    private const val MODULE_PX = 6

    fun show(activity: Activity) {
        val kit = ScreenKit(activity)
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // Card width: capped, and kept clear of the screen edges.
        val screenWidth = activity.resources.displayMetrics.widthPixels
        // Width is the smaller of 440 and the screen width less 28 on each side, both converted by
        // kit.px, so on narrow screens the card keeps a margin on both edges.
        val cardW = minOf(kit.px(440f), screenWidth - kit.px(28f) * 2)
        val pad = kit.px(32f)

        // The PromptPay QR raster, scaled up by a whole factor without filtering
        // so its module grid stays crisp and, with its plate, fits the card's width.
        val src = BitmapFactory.Options().apply { inScaled = false }
            .let { BitmapFactory.decodeResource(activity.resources, R.drawable.promptpay_qr, it) }
        // Room for the QR is the card's inner width, capped at kit.px(380f).
        val qrWidth = minOf(cardW - pad * 2, kit.px(380f))
        // Integer division picks the largest whole factor at which the raster plus 12 pixels on
        // each side fits. If qrWidth is 750 and the raster is 100 px wide, scale is 750 / 124 = 6,
        // giving a 600 px image plus a 72 px plate on each side: 744 px. coerceAtLeast(1) keeps
        // the factor at 1 when even the unscaled raster does not fit.
        val scale = (qrWidth / (src.width + 24)).coerceAtLeast(1)
        // Filtering is off, so each source pixel becomes a hard-edged scale×scale block.
        val qrBitmap = Bitmap.createScaledBitmap(
            src, src.width * scale, src.height * scale, false,
        )
        // The plate grows with the same factor as the image, which is why the divisor above adds
        // 24 (12 per side).
        val plate = 12 * scale   // small quiet zone around the image

        val col = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(pad, pad, pad, pad)
            background = GradientDrawable().apply {          // card face
                setColor(PaceStyle.CARD)
                cornerRadius = kit.px(22f).toFloat()
            }
        }

        // Coffee glyph above the title.
        col.addView(ImageView(activity).apply {
            setImageResource(R.drawable.ic_coffee)
            imageTintList = ColorStateList.valueOf(PaceStyle.MUTED)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LinearLayout.LayoutParams(kit.px(32f), kit.px(32f)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        })

        val title = kit.text(activity.getString(R.string.donate_title), 22f, PaceStyle.TEXT).apply {
            gravity = Gravity.CENTER
        }
        col.addView(title, wrapParams().apply { topMargin = kit.px(12f) })

        val body = kit.text(activity.getString(R.string.donate_body), 15f, PaceStyle.MUTED).apply {
            gravity = Gravity.CENTER
            setLineSpacing(0f, 1.25f)
        }
        col.addView(body, wrapParams().apply { topMargin = kit.px(8f) })

        // The QR image on a white plate.
        val qrView = ImageView(activity).apply {
            setImageBitmap(qrBitmap)
            // CENTER draws the bitmap at its own pixel size with no scaling. The view is sized to
            // the bitmap plus the plate padding below, so the image fills it exactly.
            scaleType = ImageView.ScaleType.CENTER
            setPadding(plate, plate, plate, plate)
            background = GradientDrawable().apply {
                setColor(0xFFFFFFFF.toInt())
                cornerRadius = kit.px(16f).toFloat()
            }
            contentDescription = activity.getString(R.string.donate_qr_desc)
        }
        col.addView(
            qrView,
            LinearLayout.LayoutParams(
                qrBitmap.width + plate * 2, qrBitmap.height + plate * 2,
            ).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                topMargin = kit.px(24f)
            },
        )

        col.addView(
            kit.text("PromptPay", 17f, PaceStyle.TEXT).apply { typeface = kit.sansMedium },
            wrapParams().apply { topMargin = kit.px(20f) },
        )
        val scanHint = kit.text(activity.getString(R.string.donate_scan), 15f, PaceStyle.MUTED).apply {
            gravity = Gravity.CENTER
        }
        col.addView(scanHint, wrapParams().apply { topMargin = kit.px(4f) })

        // Done button closes the sheet.
        val close = kit.button(activity.getString(R.string.donate_done)) {
            // Dismissing here also fires the dismiss listener set below, which restores the HUD.
            dialog.dismiss()
        }
        col.addView(close, wrapParams().apply { topMargin = kit.px(24f) })

        // Step the overlay HUD aside while the sheet is visible; restore it on dismiss.
        val sheetRoot = object : ScrollView(activity) {
            override fun onWindowVisibilityChanged(visibility: Int) {
                super.onWindowVisibilityChanged(visibility)
                // The HUD steps aside whenever this window becomes visible and comes back when it
                // stops being visible.
                HudOverlayService.stepAside(visibility == VISIBLE)
            }
        }.apply {
            isVerticalScrollBarEnabled = false
            addView(col, FrameLayout.LayoutParams(cardW, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        dialog.setContentView(sheetRoot)
        dialog.setCanceledOnTouchOutside(true)
        // The HUD is restored on every dismissal, whether from Done or an outside tap.
        dialog.setOnDismissListener { HudOverlayService.stepAside(false) }
        // Transparent window sized to the card, dimming what lies behind it.
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The window gets the same width as the card's layout params, so the card fills it
            // with no transparent margin.
            setLayout(cardW, WindowManager.LayoutParams.WRAP_CONTENT)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0.72f)
            // Window animations are turned off, which leaves the fade and scale on the card as the
            // only entrance effect.
            setWindowAnimations(0)
        }

        // The card starts transparent at 96% scale. The show listener then animates it to full
        // opacity and size over 200ms.
        col.alpha = 0f
        col.scaleX = 0.96f
        col.scaleY = 0.96f
        dialog.setOnShowListener {
            col.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(200L)
                .setInterpolator(DecelerateInterpolator(2f)).start()
        }
        dialog.show()
    }

    /**
     * This returns a fresh LayoutParams on each call, because each child sets its own top margin
     * on the instance it receives.
     */
    private fun wrapParams() =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { gravity = Gravity.CENTER_HORIZONTAL }
}
