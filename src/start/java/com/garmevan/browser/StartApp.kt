/*
 * Runs the launch in one method: it prepares the application, finds the launcher activity through
 * the package manager, takes it through Robolectric's whole start-up, then draws its decor view
 * into a bitmap.
 */
package com.garmevan.browser

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app in its host, Robolectric, as a launcher would: the manifest's launcher activity,
 * with libsingbox.so installed from target/native and the control URL of scripts/start.sh; then
 * writes a picture of the window to target/start.png. Not a test: it checks nothing.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Set before the activity is built, so it already holds during launch.
        app.applicationInfo.nativeLibraryDir = File("target/native").absolutePath
        // Without the system property the preferences are left alone; commit writes synchronously,
        // so the value is in place before launch.
        System.getProperty("garmevan.ctrl_url")?.let { url ->
            app.getSharedPreferences(app.packageName + "_preferences", Context.MODE_PRIVATE)
                .edit().putString("ctrl_url", url).commit()
        }
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // The !! stops the run when the manifest has no launcher activity for the package.
        val launcher = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        val activityClass = Class.forName(launcher.name).asSubclass(android.app.Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Quality 100 makes no difference for PNG, which is lossless.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${launcher.name} started; its window is in target/start.png")
    }
}
