/*
 * Shows the device-details layout and hands the fragment declared in that layout the Product
 * passed under the "product" extra.
 */
package com.welvirel.am

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.welvirel.am.api.Product
import com.welvirel.am.fragments.AddDeviceDetailsFragment

class AddDeviceDetailsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_device_details)
        setStatusBarColor(this, R.color.black)
        val fragment = supportFragmentManager.findFragmentById(R.id.container) as AddDeviceDetailsFragment
        // A missing extra makes this cast throw, since null cannot be cast to Product.
        val product: Product = intent.getSerializableExtra("product") as Product
        fragment.product = product
    }
}
