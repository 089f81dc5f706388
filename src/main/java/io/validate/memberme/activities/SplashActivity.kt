/*
 * Shows a splash screen that flips the app icon. After 3 seconds it opens `MainActivity` if the
 * "logged_in" preference is true, otherwise `LoginActivity`, and finishes itself either way so the
 * splash is not left on the back stack.
 */
package io.validate.memberme.activities

import android.animation.AnimatorInflater
import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager

import androidx.databinding.DataBindingUtil

import io.validate.memberme.BaseActivity
import io.validate.memberme.R
import io.validate.memberme.databinding.ActivitySplashBinding

class SplashActivity : BaseActivity() {

    lateinit var binding: ActivitySplashBinding
    private var route: Runnable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Setup happens here rather than in `onCreate`.
     */
    override fun init() {
        binding = DataBindingUtil.setContentView(this, R.layout.activity_splash)
        val anim = AnimatorInflater.loadAnimator(this, R.animator.flip) as ObjectAnimator
        anim.setTarget(binding.ivIcon)
        anim.repeatMode = ObjectAnimator.RESTART
        // A repeat count of 2 gives three runs of 3000 ms each. The routing below fires at 3 s,
        // during the first run.
        anim.repeatCount = 2
        anim.duration = 3000
        anim.start()

        route = Runnable {
            // A missing flag reads as false and routes to login.
            if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("logged_in", false)) {
                startActivity(Intent (this@SplashActivity, MainActivity::class.java))
                finish()
            } else {
                startActivity(Intent (this@SplashActivity, LoginActivity::class.java))
                finish()
            }
        }
        // The route is posted on the icon view so that `onDestroy` can cancel it through the same
        // view.
        binding.ivIcon.postDelayed(route, 3000)


    }

    // Leaving before the delay ends cancels the route, so no screen opens after the user left.
    override fun onDestroy() {
        binding.ivIcon.removeCallbacks(route)
        super.onDestroy()
    }

}
