/*
 * Displays the activity_assign_ble layout under a black status bar and holds no logic of its own.
 */
package com.welvirel.am

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class AssignScreenActivity: AppCompatActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_assign_ble)
        setStatusBarColor(this, R.color.black)
    }

}
