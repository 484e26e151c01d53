/*
 * Shows a splash screen and, when the network is available, sends the Firebase messaging token to
 * the API and fetches the product list into ProductsCache. It also prefetches each product picture
 * into Picasso's cache. goNext runs when the product stream completes or fails, or at once when
 * there is no network. goNext waits two seconds, increments the run counter, and opens either
 * MainActivity or LicenceAgreementActivity as a fresh task. onDestroy cancels both the fetch and
 * that pending start.
 */
package com.welvirel.am

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.messaging.FirebaseMessaging
import com.welvirel.am.api.AltecManagerApi
import com.welvirel.am.api.ProductsCache
import com.welvirel.am.api.Token
import com.welvirel.am.dao.SharedPreferencesDal
import com.welvirel.am.firebase.FirebaseMessageService
import com.squareup.picasso.Picasso
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class SplashActivity : AppCompatActivity() {

    private val handler = Handler()
    private var request: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_splash)
        setStatusBarColor(this, R.color.black)

        if(isNetworkAvailable(this)) {
            // The token upload runs on its own and its outcome is only logged, so moving to the
            // next screen never waits on it.
            FirebaseMessaging.getInstance().token.addOnCompleteListener {
                        if (it.isSuccessful) {
                            val token = it.result
                            token?.let {
                                Log.d(FirebaseMessageService.TAG, "Token: $token")
                                AltecManagerApi.instance.sendToken(Token(token, "D"))
                                        .subscribe(
                                                {
                                                    Log.d(FirebaseMessageService.TAG, "Token sent ${it.data}")
                                                },
                                                {
                                                    Log.e(FirebaseMessageService.TAG, "Could not send the token $it")
                                                })
                            }
                        }
                    }


            // The request runs on the io scheduler while results arrive on the main thread, so
            // ProductsCache and Picasso are touched there.
            request = AltecManagerApi.instance.products
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                            {
                                // The cache is overwritten even when the response has no
                                // collection, in which case it is set to null.
                                ProductsCache.products = it?.data?.collection
                                it?.data?.collection?.forEach {
                                    // Pictures with an empty URL are skipped rather than passed to
                                    // Picasso.
                                    if (it.picture.url.isNotEmpty()) {
                                        // fetch() loads the resized image into Picasso's cache
                                        // without displaying it anywhere.
                                        Picasso.get().load(it.picture.url).resize(300, 200).fetch()
                                    }
                                }
                            },
                            {
                                Log.e("SplashActivity", it.message ?: "")
                                goNext()
                            },
                            {
                                // Navigation happens on completion, after the products have been
                                // handled, not in the onNext callback.
                                goNext()
                            }
                    )
        }else {
            goNext()
        }

    }

    fun goNext() {
        // The two-second delay keeps the splash visible even when there is no network and goNext
        // is called immediately.
        handler.postDelayed({
            val dal = SharedPreferencesDal(this)
            dal.incrementRunCounter()

            // A false result from needAgreement goes to MainActivity, and a true result goes to
            // the licence agreement screen.
            val nextActivity = if(!dal.needAgreement()) MainActivity::class.java else LicenceAgreementActivity::class.java
            val i = Intent(baseContext, nextActivity).apply {
                // Clearing the task removes the splash from the back stack, so Back does not
                // return to it.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            }
            startActivity(i)
        }, 2000)

    }

    override fun onDestroy() {
        super.onDestroy()
        // Leaving the splash screen ends the fetch and the pending move to the next screen.
        request?.dispose()
        // Passing null removes every pending callback, including the delayed start queued by
        // goNext.
        handler.removeCallbacksAndMessages(null)
    }
}
