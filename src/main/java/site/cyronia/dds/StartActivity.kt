/*
 * Shows the start screen with buttons to open the game and the activity center. On every launch it
 * checks a stored agreement flag and, until the user has agreed, shows a non-cancellable privacy
 * dialog. Agreeing saves the flag and only closes the dialog. Declining closes the screen, and the
 * link opens the policy page in an outside viewer.
 */
package site.cyronia.dds

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class StartActivity : AppCompatActivity() {
    private lateinit var startButton: Button
    private lateinit var activityCenterButton: Button
    private lateinit var sharedPreferences: SharedPreferences
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start)

        // A private preferences file that holds only the agreement flag used here.
        sharedPreferences = getSharedPreferences("privacy_prefs", MODE_PRIVATE)

        startButton = findViewById(R.id.startButton)
        activityCenterButton = findViewById(R.id.activityCenterButton)

        startButton.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
        }

        activityCenterButton.setOnClickListener {
            startActivity(Intent(this, ActivityCenterActivity::class.java))
        }

        // Called after the listeners are attached, so the buttons already work once the dialog is
        // dismissed.
        checkPrivacyPolicy()
    }
    
    private fun checkPrivacyPolicy() {
        // Defaults to false, so a first launch or cleared data always shows the dialog.
        val hasAgreed = sharedPreferences.getBoolean("has_agreed", false)
        if (!hasAgreed) {
            showPrivacyDialog()
        }
    }
    
    private fun showPrivacyDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_privacy, null)
        
        // Not cancellable, so back presses and outside taps can't close it. Only the agree or
        // disagree button ends it.
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(false)
            .create()
        
        val agreeButton = dialogView.findViewById<Button>(R.id.agreeButton)
        val disagreeButton = dialogView.findViewById<Button>(R.id.disagreeButton)
        val privacyLink = dialogView.findViewById<TextView>(R.id.privacyLink)
        
        agreeButton.setOnClickListener {
            // apply() writes in the background. Later launches read true and skip the dialog.
            sharedPreferences.edit().putBoolean("has_agreed", true).apply()
            dialog.dismiss()
            // 隐私政策同意后不自动进入游戏，需要手动点击开始游戏按钮
        }
        
        disagreeButton.setOnClickListener {
            // Closes the start screen without saving the flag, so the dialog appears again on the
            // next launch.
            finish()
        }
        
        privacyLink.setOnClickListener {
            // ACTION_VIEW hands the address to whatever app on the device handles web links.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.gamestudio.example/private-dds.html"))
            startActivity(intent)
        }
        
        dialog.show()
    }
}
