/*
 * Runs a 30-second whack-a-mole round on a grid of nine MoleHoleView cells, scoring a point for
 * each tapped mole and deducting one for each tap on an empty hole. A CountDownTimer drives the
 * clock and calls endGame when it runs out. A Handler runnable shows a mole in a random empty hole
 * every 800–1200 ms. Each shown mole gets its own java.util.Timer that hides it again. All of
 * these share isGameRunning, moleHoles and moleTimers. startGame must cancel anything left from a
 * previous round before it starts the clock and spawner.
 */
package site.cyronia.dds

import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.widget.Button
import android.widget.GridLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import java.util.Timer
import java.util.TimerTask

import kotlin.random.Random

class MainActivity : AppCompatActivity() {
    /**
     * Resolved on the first missed tap; the `!!` throws if the system returns no Vibrator.
     */
    private val vibrator: Vibrator by lazy { ContextCompat.getSystemService(this, Vibrator::class.java)!! }

    private var score = 0
    /**
     * Seconds remaining. It seeds the CountDownTimer length and is rewritten on every tick, so
     * onSaveInstanceState stores the latest value.
     */
    private var timeLeft = 30
    /**
     * Gates hole taps and the spawner loop, and decides whether the restart button may start a
     * round.
     */
    private var isGameRunning = false
    private var gameTimer: CountDownTimer? = null
    /**
     * Created without a looper argument during construction, so its runnables run on the thread
     * that built the activity, the same thread that touches the views.
     */
    private var moleSpawnHandler = Handler()
    private var moleSpawnRunnable: Runnable? = null
    
    private lateinit var scoreLabel: TextView
    private lateinit var timeLabel: TextView
    private lateinit var gridLayout: GridLayout
    private lateinit var restartButton: Button

    private val moleHoles = ArrayList<MoleHoleView>()
    /**
     * Keyed by hole index 0–8. It holds at most one pending hide Timer per visible mole, and
     * entries are removed when the mole is tapped or hides itself.
     */
    private val moleTimers = mutableMapOf<Int, Timer>()
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        
        initViews()
        setupGrid()
        setupListeners()

        // A non-null bundle means the activity is being recreated, for example after rotation, and
        // the previous values are read back.
        if (savedInstanceState != null) {
            // 恢复游戏状态
            restoreInstanceState(savedInstanceState)
        } else {
            // 初始化新游戏
            scoreLabel.text = "Score: 0"
            timeLabel.text = "Time: 30"
            moleHoles.forEach { it.setMoleVisible(false) }
        }
    }
    
    private fun initViews() {
        scoreLabel = findViewById(R.id.scoreLabel)
        timeLabel = findViewById(R.id.timeLabel)
        gridLayout = findViewById(R.id.gridLayout)
        restartButton = findViewById(R.id.restartButton)
    }
    
    private fun setupGrid() {
        val displayMetrics = resources.displayMetrics
        // Side length of each square hole in pixels, for three per row with their 16 px margins on
        // both sides. For example, a 1080 px wide screen gives (1080 - 96) / 3 = 328.
        val holeSize = (displayMetrics.widthPixels - 96) / 3
        
        gridLayout.removeAllViews()
        moleHoles.clear()
        
        // Views are added in the same order as the list, so the captured index i in each click
        // listener matches moleHoles[i].
        for (i in 0 until 9) {
            val holeView = MoleHoleView(this)
            val params = GridLayout.LayoutParams()
            params.width = holeSize
            params.height = holeSize
            params.setMargins(16, 16, 16, 16)
            
            holeView.layoutParams = params
            holeView.setOnClickListener {
                onMoleHoleClick(i)
            }
            
            gridLayout.addView(holeView)
            moleHoles.add(holeView)
        }
    }
    
    private fun setupListeners() {
        restartButton.setOnClickListener {
            if (!isGameRunning) {
                startGame()
            }
        }
    }
    
    /**
     * A tap on a visible mole scores +1 and hides it. A tap on an empty hole scores −1 and
     * vibrates, so the score can go negative.
     */
    private fun onMoleHoleClick(index: Int) {
        if (!isGameRunning) return
        
        val holeView = moleHoles[index]
        if (holeView.isMoleVisible()) {
            score++
            scoreLabel.text = "Score: $score"
            holeView.setMoleVisible(false)
            // Cancelling the hide timer keeps it from firing later against a hole that may already
            // hold a new mole.
            moleTimers[index]?.cancel()
            moleTimers.remove(index)
            
            Toast.makeText(this, "+1", Toast.LENGTH_SHORT).show()
        } else {
            score--
            scoreLabel.text = "Score: $score"

            // 添加震动反馈
            // 振动 50ms
            vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
        }
    }
    
    /**
     * Reached from the restart button, the Game Over dialog and restoreInstanceState. Clearing
     * holes and timers first keeps a previous round's hide tasks from acting on the new one.
     */
    private fun startGame() {
        score = 0
        timeLeft = 30
        isGameRunning = true
        
        scoreLabel.text = "Score: $score"
        timeLabel.text = "Time: $timeLeft"
        restartButton.isEnabled = false
        
        moleHoles.forEach { it.setMoleVisible(false) }
        moleTimers.values.forEach { it.cancel() }
        moleTimers.clear()
        
        startGameTimer()
        startMoleSpawner()
    }
    
    private fun startGameTimer() {
        gameTimer?.cancel()
        gameTimer = object : CountDownTimer(timeLeft * 1000L, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Whole seconds are truncated, so a tick at 29,990 ms shows "Time: 29".
                timeLeft = (millisUntilFinished / 1000).toInt()
                timeLabel.text = "Time: $timeLeft"
            }

            override fun onFinish() {
                endGame()
            }
        }.start()
    }
    
    private fun startMoleSpawner() {
        moleSpawnRunnable = object : Runnable {
            override fun run() {
                // endGame clears this flag before removing callbacks, so a run that was already
                // queued stops the chain instead of rescheduling itself.
                if (!isGameRunning) return
                
                spawnMole()
                
                // The upper bound is exclusive, giving a delay from 800 to 1200 ms inclusive.
                val nextSpawnTime = Random.nextLong(800, 1201)
                moleSpawnHandler.postDelayed(this, nextSpawnTime)
            }
        }
        moleSpawnHandler.post(moleSpawnRunnable!!)
    }
    
    private fun spawnMole() {
        val availableHoles = moleHoles.indices.filter { !moleHoles[it].isMoleVisible() }
        // When all nine holes are occupied this round is skipped, but the runnable still
        // reschedules itself.
        if (availableHoles.isEmpty()) return
        
        val holeIndex = availableHoles.random()
        moleHoles[holeIndex].setMoleVisible(true)
        
        // TimerTask runs on the Timer's own background thread, so the hide step is posted back
        // with runOnUiThread before it touches views or the map.
        val timer = Timer()
        moleTimers[holeIndex] = timer
        
        val disappearTime = Random.nextLong(800, 1001)
        timer.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    // If the player already tapped this mole, the hole is empty and the task does
                    // nothing.
                    if (moleHoles[holeIndex].isMoleVisible()) {
                        moleHoles[holeIndex].setMoleVisible(false)
                        moleTimers.remove(holeIndex)?.cancel()
                    }
                }
            }
        }, disappearTime)
    }
    
    /**
     * Stops the clock, the spawner and all hide timers before clearing the holes, so nothing can
     * reshow a mole behind the dialog.
     */
    private fun endGame() {
        isGameRunning = false
        gameTimer?.cancel()
        moleSpawnRunnable?.let { moleSpawnHandler.removeCallbacks(it) }
        moleTimers.values.forEach { it.cancel() }
        moleTimers.clear()
        moleHoles.forEach { it.setMoleVisible(false) }
        restartButton.isEnabled = true
        
        // The dialog can't be cancelled, so Restart is its only way out and it begins a new round
        // immediately.
        AlertDialog.Builder(this)
            .setTitle("Game Over")
            .setMessage("Your final score is: $score")
            .setPositiveButton("Restart") { dialog, _ ->
                dialog.dismiss()
                startGame()
            }
            .setCancelable(false)
            .show()
    }

    // 保存游戏状态
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        
        // 保存游戏状态
        outState.putInt("score", score)
        outState.putInt("timeLeft", timeLeft)
        outState.putBoolean("isGameRunning", isGameRunning)
        
        // 保存地鼠状态
        val moleStates = BooleanArray(9) { index ->
            moleHoles[index].isMoleVisible()
        }
        outState.putBooleanArray("moleStates", moleStates)
    }
    
    // 恢复游戏状态
    private fun restoreInstanceState(savedInstanceState: Bundle) {
        score = savedInstanceState.getInt("score", 0)
        timeLeft = savedInstanceState.getInt("timeLeft", 30)
        val wasGameRunning = savedInstanceState.getBoolean("isGameRunning", false)
        
        // 更新UI
        scoreLabel.text = "Score: $score"
        timeLabel.text = "Time: $timeLeft"
        
        // 恢复地鼠状态
        savedInstanceState.getBooleanArray("moleStates")?.forEachIndexed { index, isVisible ->
            moleHoles[index].setMoleVisible(isVisible)
        }
        
        // 如果游戏之前在运行状态，重新开始游戏
        if (wasGameRunning && timeLeft > 0) {
            startGame()
        }
    }
    
    /**
     * Stops all pending callbacks so none run against a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        gameTimer?.cancel()
        moleSpawnRunnable?.let { moleSpawnHandler.removeCallbacks(it) }
        moleTimers.values.forEach { it.cancel() }
    }
}
