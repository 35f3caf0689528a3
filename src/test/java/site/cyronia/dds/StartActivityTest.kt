/*
 * Tests the entry screen: launcher resolution, the consent dialog shown on launch, the privacy
 * link, and the two buttons that open other screens. Consent is read directly from the
 * privacy_prefs shared preferences. Navigation is checked by capturing the intent the start screen
 * fires and then building the target activity from that intent. The target is therefore created
 * with the real intent rather than a hand-made one.
 */
package site.cyronia.dds

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartActivityTest {
    /**
     * Robolectric gives each test a fresh application, so every test starts without has_agreed
     * stored.
     */
    private val prefs = RuntimeEnvironment.getApplication()
        .getSharedPreferences("privacy_prefs", Context.MODE_PRIVATE)

    private fun launch() = Robolectric.buildActivity(StartActivity::class.java).setup().get()

    private fun click(activity: Activity, id: Int) = activity.findViewById<TextView>(id).performClick()

    /**
     * Asserts that the click started exactly the given class, then builds that class from the
     * captured intent.
     */
    private fun <T : Activity> open(id: Int, screen: Class<T>): T {
        val activity = launch()
        click(activity, id)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(screen.name, intent.component?.className)
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    /**
     * Looks views up in the most recently shown dialog, so it must follow the launch that showed
     * it.
     */
    private fun clickInDialog(id: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(id).performClick()

    @Test
    fun launcherIntentOpensStartScreen() {
        val context = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        // Resolves whichever activity this package declares for MAIN with the LAUNCHER category;
        // the !! fails the test if none is declared.
        val info = context.packageManager.resolveActivity(launcher, 0)!!.activityInfo
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>,
            launcher.setClassName(info.packageName, info.name)).setup().get()

        assertTrue(activity is StartActivity)
        assertEquals("Start Game", activity.findViewById<TextView>(R.id.startButton).text)
        assertEquals("Activity Center", activity.findViewById<TextView>(R.id.activityCenterButton).text)
    }

    @Test
    fun agreeIsStoredAndClosesDialogWithoutStartingGame() {
        val activity = launch()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The dialog must not be cancelable, so the user cannot dismiss it without choosing.
        assertFalse(shadowOf(dialog).isCancelable)

        clickInDialog(R.id.agreeButton)
        assertTrue(prefs.getBoolean("has_agreed", false))
        assertFalse(dialog.isShowing)
        assertNull(shadowOf(activity).nextStartedActivity)

        launch()
        // After agreeing, a second launch shows no new dialog, so the shown-dialog count stays at
        // one.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun disagreeFinishesAndAsksAgainNextLaunch() {
        val activity = launch()
        clickInDialog(R.id.disagreeButton)
        assertTrue(activity.isFinishing)
        // Disagreeing stores nothing, so the next launch asks again and the count reaches two.
        assertFalse(prefs.contains("has_agreed"))

        launch()
        assertEquals(2, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun linkOpensPolicy() {
        val activity = launch()
        clickInDialog(R.id.privacyLink)
        // nextStartedActivity removes and returns the captured intent; the link must produce an
        // ACTION_VIEW intent whose data is the policy URI.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("http://www.gamestudio.example/private-dds.html"), intent.data)
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    fun startGameOpensRound() {
        val game = open(R.id.startButton, MainActivity::class.java)

        assertEquals("Score: 0", game.findViewById<TextView>(R.id.scoreLabel).text)
        assertEquals("Time: 30", game.findViewById<TextView>(R.id.timeLabel).text)
        val holes = (0 until 9).map { game.findViewById<android.widget.GridLayout>(R.id.gridLayout).getChildAt(it) as MoleHoleView }
        assertTrue(holes.none { it.isMoleVisible() })
        // Three distinct lefts and three distinct tops mean the nine holes form a 3 by 3 grid.
        assertEquals(3, holes.map { it.left }.distinct().size)
        assertEquals(3, holes.map { it.top }.distinct().size)
        // The last hole must fit inside the grid's width, and the restart button must have height
        // and end within the root view.
        assertTrue(holes.last().right <= game.findViewById<android.widget.GridLayout>(R.id.gridLayout).width)
        val button = game.findViewById<TextView>(R.id.restartButton)
        assertTrue(button.isEnabled && button.height > 0 && button.bottom <= button.rootView.height)
    }

    @Test
    fun activityCenterOpens() {
        val centre = open(R.id.activityCenterButton, ActivityCenterActivity::class.java)
        // isShown is true only if the title and all its ancestors are visible and attached.
        assertTrue(centre.findViewById<TextView>(R.id.activityCenterTitle).isShown)
        assertEquals("Activity Center", centre.findViewById<TextView>(R.id.activityCenterTitle).text)
    }
}
