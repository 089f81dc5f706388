/*
 * Shows the about screen's layout, and its click handler leaves the screen just as the back key
 * would.
 */
package io.validate.memberme.activities

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import io.validate.memberme.R

class AboutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
    }

    /**
     * The view is ignored, so any view, or null, may be passed.
     */
    fun onClick(view: View?) {
        this.onBackPressed()
    }
}
