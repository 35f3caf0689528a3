/*
 * Drives the game screen under Robolectric, whose main looper only runs posted tasks when the test
 * advances simulated time. Each test reads the result back from labels, the nine hole views,
 * dialogs and Robolectric shadows. Mole hiding is checked partly in real time: the test waits with
 * Thread.sleep and compares sets of threads named like java.util.Timer's defaults. Those steps
 * therefore depend on background threads and not only on the looper. Scoring, vibration, game
 * over, restart and recreation are each checked only through what the UI exposes.
 */
package site.cyronia.dds

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Looper
import android.os.Vibrator
import android.widget.GridLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() runs create, start and resume, so the round controls and holes exist before any test
     * body runs.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * These are getters, not stored values, so after controller.recreate() they return the new
     * activity instance and its views.
     */
    private val game get() = controller.get()
    private val button get() = game.findViewById<TextView>(R.id.restartButton)

    private fun label(id: Int) = game.findViewById<TextView>(id).text.toString()

    /**
     * Assumes the grid's first nine children are MoleHoleView instances in order; any other child
     * type makes the cast throw.
     */
    private fun holes() = (0 until 9).map { game.findViewById<GridLayout>(R.id.gridLayout).getChildAt(it) as MoleHoleView }

    private fun shownMoles() = holes().count { it.isMoleVisible() }

    /**
     * Runs the main-looper tasks that fall due within the given simulated span; advance(0) runs
     * only tasks that are already due.
     */
    private fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun startRound() {
        button.performClick()
        // The zero advance runs whatever the click posted, so the first mole is visible before the
        // caller asserts anything.
        advance(0)
    }

    /**
     * java.util.Timer threads are named Timer-N by default; subtracting a snapshot taken before
     * the round leaves only threads the round created.
     */
    private fun timerThreads() = Thread.getAllStackTraces().keys.filter { it.name.startsWith("Timer-") }

    /**
     * Clicks the first empty hole; it throws NoSuchElementException if every hole shows a mole.
     */
    private fun missOnce() = holes().first { !it.isMoleVisible() }.performClick()

    @Test
    fun roundShowsMolesInTimeAndHidesThem() {
        val idle = timerThreads()
        startRound()
        assertFalse(button.isEnabled)
        assertEquals(1, shownMoles())
        // At 799 ms there is still one mole; 401 ms more makes 1200 ms, by which time a second has
        // appeared.
        advance(799)
        assertEquals(1, shownMoles())
        advance(401)
        assertEquals(2, shownMoles())
        // The real sleeps let background hiding run: after 500 ms both moles remain, and after
        // 1500 ms in total both are gone.
        Thread.sleep(500)
        advance(0)
        assertEquals(2, shownMoles())
        Thread.sleep(1000)
        advance(0)
        assertEquals(0, shownMoles())
        // A mole that hid itself leaves no timer thread behind.
        (timerThreads() - idle).forEach { it.join(1000) }
        assertEquals(emptyList<Thread>(), timerThreads() - idle)
    }

    @Test
    fun hitScoresMissCostsAndVibratesOnlyDuringRound() {
        val vibrator = shadowOf(game.getSystemService(Vibrator::class.java))
        // Before any round, a miss changes neither the score nor the vibrator.
        missOnce()
        assertEquals("Score: 0", label(R.id.scoreLabel))
        assertFalse(vibrator.isVibrating)

        startRound()
        val mole = holes().first { it.isMoleVisible() }
        mole.performClick()
        assertEquals("Score: 1", label(R.id.scoreLabel))
        assertEquals("+1", ShadowToast.getTextOfLatestToast())
        assertFalse(mole.isMoleVisible())

        // The hit raised the score to 1, so this miss brings it back to 0 and starts a 50 ms
        // vibration.
        missOnce()
        assertEquals("Score: 0", label(R.id.scoreLabel))
        assertTrue(vibrator.isVibrating)
        assertEquals(50L, vibrator.milliseconds)
    }

    @Test
    fun roundEndsWithGameOverAndRestarts() {
        startRound()
        // One second in, the clock reads 29. The miss makes the score -1, and 29000 ms more
        // reaches 30 s in total and ends the round.
        advance(1000)
        assertEquals("Time: 29", label(R.id.timeLabel))
        missOnce()
        advance(29000)

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Game Over", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals("Your final score is: -1", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        assertEquals(0, shownMoles())
        assertTrue(button.isEnabled)

        // The positive button starts a new round, so the score resets and the restart button is
        // disabled again.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        advance(0)
        assertEquals("Score: 0", label(R.id.scoreLabel))
        // The first tick comes a few ms after the start and truncates to 29.
        assertTrue(label(R.id.timeLabel).matches(Regex("Time: (30|29)")))
        assertFalse(button.isEnabled)
    }

    @Test
    fun recreationKeepsScoreAndTimeAndRestartsRunningRound() {
        startRound()
        missOnce()
        // This round has finished with a score of -1; recreation must restore both labels and
        // leave the button enabled.
        advance(30000)
        val time = label(R.id.timeLabel)
        controller.recreate()
        assertEquals("Score: -1", label(R.id.scoreLabel))
        assertEquals(time, label(R.id.timeLabel))
        assertTrue(button.isEnabled)

        startRound()
        // Recreating mid-round restarts the round: after advance(0) the button is disabled and
        // exactly one mole is shown again.
        controller.recreate()
        advance(0)
        assertFalse(button.isEnabled)
        assertEquals(1, shownMoles())
    }

    @Test
    fun holeDrawsMoleWithFaceOnlyWhileShown() {
        var holes = 0
        val circles = mutableListOf<Int>()
        // This Canvas subclass counts calls instead of drawing. Every round rect must use the hole
        // grey, and circle colours are recorded in call order.
        val canvas = object : Canvas() {
            override fun drawRoundRect(rect: RectF, rx: Float, ry: Float, paint: Paint) {
                assertEquals(Color.parseColor("#808080"), paint.color)
                holes++
            }

            override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) {
                circles += paint.color
            }
        }
        val view = MoleHoleView(game)
        view.layout(0, 0, 100, 100)
        view.draw(canvas)
        // An empty hole draws one round rect and no circles.
        assertEquals(1, holes)
        assertTrue(circles.isEmpty())

        view.setMoleVisible(true)
        view.draw(canvas)
        assertEquals(2, holes)
        // With the mole shown, a second rect and four circles follow. The colour order is asserted
        // exactly, so reordering the draw calls fails the test.
        assertEquals(listOf(Color.parseColor("#8B4513"), Color.BLACK, Color.BLACK, Color.parseColor("#2F4F4F")), circles)
    }
}
