/*
 * Applies the V3 theme before creation, then sets DocBottomNav as this activity's Compose content.
 */
package com.zenribex

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity

class BottomNavActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_Guardian_V3)
        super.onCreate(savedInstanceState)
        setContent { DocBottomNav() }
    }
}
