/*
 * The launcher Activity is looked up through the package manager instead of being named, so the
 * test also fails if the manifest declares none; setup takes it through create, start and resume,
 * and requireViewById throws if one of the three text views is missing.
 */
package cloud.fenvoza.app

import android.app.Activity
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's start under Robolectric (README): runs the manifest's launcher Activity and prints its texts. */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, intent).setup().get()
        listOf(R.id.recipients, R.id.stats, R.id.wallet).forEach { println(activity.requireViewById<TextView>(it).text) }
    }
}
