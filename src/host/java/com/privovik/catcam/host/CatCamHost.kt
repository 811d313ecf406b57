package com.privovik.catcam.host

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.work.WorkManager
import com.privovik.catcam.R
import com.privovik.catcam.network.YouTubeStreamChecker
import com.privovik.catcam.widget.CatCamWidgetProvider
import java.io.File
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start: plays the host's part inside Robolectric. It launches the app's launcher activity as a
 * launcher would, places one Cat Cam widget as a home screen would, lets their checks finish,
 * prints what the main screen and the widget show and writes target/main-screen.png and
 * target/widget.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CatCamHost {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        startProcess(app)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().visible().get()
        val widgetId = placeWidget(app)
        val widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId)
        settle { activity.findViewById<View>(R.id.btn_manual_refresh)!!.isEnabled && subtitle(widget).contains("•") }
        awaitChecks() // the update checks run beside the stream checks

        val screen = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0)
        println("Main screen:")
        describe(screen, app)
        println("Widget:")
        describe(widget, app)
        png(screen, 0, "main-screen.png")
        png(widget, (220 * app.resources.displayMetrics.density).toInt(), "widget.png")
    }

    private fun subtitle(widget: View) = widget.findViewById<TextView>(R.id.widget_subtitle)?.text?.toString() ?: ""

    /** Prints the visible texts and pictures of a view tree. */
    private fun describe(view: View, context: Context, indent: String = "  ") {
        if (view.visibility != View.VISIBLE) return
        val name = if (view.id > 0) context.resources.getResourceEntryName(view.id) else view.javaClass.simpleName
        when (view) {
            is TextView -> if (view.text.isNotEmpty()) println("$indent$name: ${view.text}")
            is ImageView -> println("$indent$name: ${picture(view, context)}")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) describe(view.getChildAt(i), context, indent)
    }

    private fun picture(view: ImageView, context: Context): String {
        val bitmap = (view.drawable as? BitmapDrawable)?.bitmap ?: return "drawable"
        val offline = YouTubeStreamChecker.getOfflineCatsBitmap(context)
        return if (offline != null && bitmap.sameAs(offline)) "offline_cats picture" else "picture ${bitmap.width}x${bitmap.height}"
    }

    private fun png(view: View, size: Int, name: String) {
        val width = if (size > 0) size else 411 * view.resources.displayMetrics.density.toInt()
        val heightSpec = if (size > 0) View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
        else View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), heightSpec)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(view.resources.getColor(R.color.background_dark, null))
        view.draw(Canvas(bitmap))
        FileOutputStream(File("target", name)).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote target/$name")
    }

    companion object {
        /**
         * Starts the app's process as Android does: the manifest's content providers (androidx.startup's
         * initialises WorkManager) are created first. WorkManager outlives one test, so this runs once.
         */
        fun startProcess(app: Application) {
            if (WorkManager.isInitialized()) return
            for (provider in app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers!!) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildContentProvider(Class.forName(provider.name) as Class<ContentProvider>).create(provider)
            }
        }

        /** Places one widget as a home screen does: allocates an id, binds the provider, and sends the system's broadcasts. */
        fun placeWidget(app: Application): Int {
            val manager = AppWidgetManager.getInstance(app)
            shadowOf(manager).setAllowedToBindAppWidgets(true) // a home screen holds BIND_APPWIDGET
            val id = AppWidgetHost(app, 1024).allocateAppWidgetId()
            val provider = ComponentName(app, CatCamWidgetProvider::class.java)
            manager.bindAppWidgetIdIfAllowed(id, provider)
            if (manager.getAppWidgetIds(provider).size == 1) {
                app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider))
            }
            app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
            shadowOf(Looper.getMainLooper()).idle()
            return id
        }

        /** Waits until no app code has run on another thread for a while: the checks in flight have finished. */
        fun awaitChecks() {
            var quietSince = System.currentTimeMillis()
            settle {
                val busy = Thread.getAllStackTraces().any { (thread, stack) ->
                    thread != Thread.currentThread() && stack.any { it.className.startsWith("com.privovik.catcam.") }
                }
                if (busy) quietSince = System.currentTimeMillis()
                System.currentTimeMillis() - quietSince > 300
            }
        }

        /** Runs the main looper until [done] holds or [timeoutMs] passes, while the app's IO coroutines work. */
        fun settle(timeoutMs: Long = 30_000, done: () -> Boolean): Boolean {
            val end = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                if (done()) return true
                Thread.sleep(20)
            }
            return false
        }
    }
}
