/*
 * Acts as a licence agreement gate: tapping agree records acceptance through PreferencesDal, then
 * opens MainActivity.
 */
package com.welvirel.am

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.welvirel.am.dao.PreferencesDal
import com.welvirel.am.dao.SharedPreferencesDal

class LicenceAgreementActivity : AppCompatActivity() {

    lateinit var preferencesDal: PreferencesDal

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_license_agreement)
        setStatusBarColor(this, R.color.black)

        preferencesDal = SharedPreferencesDal(this)

        bindViews()
    }



    fun bindViews() {
        // preferencesDal is assigned in onCreate before this listener can run. finish() drops this
        // screen, so Back from MainActivity does not return to it.
        findViewById<TextView>(R.id.agree_and_continue).setOnClickListener {
            preferencesDal.accept()
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }


}
