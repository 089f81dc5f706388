package io.validate.memberme

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Every screen builds its views in init(), which runs right after the framework's onCreate.
 */
abstract class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    abstract fun init()
}
