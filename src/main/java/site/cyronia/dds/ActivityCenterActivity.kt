/*
 * Inflates one fixed layout when the screen is created. It keeps no state and handles no input.
 */
package site.cyronia.dds

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

/**
 * Activity centre screen, opened from the start screen. It shows its heading.
 */
class ActivityCenterActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_center)
    }
}
