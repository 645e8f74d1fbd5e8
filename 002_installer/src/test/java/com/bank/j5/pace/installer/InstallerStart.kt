package com.bank.j5.pace.installer

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The installer's start command (README): the head-unit stand-in on 127.0.0.2, the phone on
 * 127.0.0.1/24 with it, MainActivity opened as the launcher opens it and the car found; the
 * screen is saved as target/installer.png and its path printed. Left out of `mvn test`.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi") // a phone's screen
class InstallerStart : InstallerCase() {

    @Test fun start() {
        unit("127.0.0.2")
        networks("127.0.0.1/24")
        val a = open()
        a.tap(a.getString(R.string.btn_find))
        a.await<MainActivity.Ui.Connected>()
        val screen = a.window.decorView
        val shot = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(shot))
        val file = File("target/installer.png").absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Installer screenshot: $file")
    }
}
