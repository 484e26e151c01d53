/*
 * Caches the product catalogue in memory and as JSON in a private app file. The init block loads
 * the file once, when the object is first used, and silently leaves the list empty if the file is
 * missing or unreadable. saveProducts replaces both the in-memory list and the file. Each getter
 * wraps the current list, optionally filtered by type, in an Observable that emits once and
 * completes.
 */
package com.welvirel.am.dao

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welvirel.am.AltecManagerApplication
import com.welvirel.am.api.Collection
import com.welvirel.am.api.Product
import com.welvirel.am.api.ProductResponse
import io.reactivex.Observable

object ProductDalImpl : ProductsDal{
    const val filename = "products.json"
    val gson = Gson()
    val list = mutableListOf<Product>()
    init {
        val ctx = AltecManagerApplication.instance
        try {
            val inputStream = ctx.openFileInput(filename)
            val products = gson.fromJson<List<Product>>(inputStream.use { String(it.readBytes()) }, object : TypeToken<List<Product>>() {}.type)
            list.addAll(products)
        } catch (e: Exception){}
    }
    override fun saveProducts(list: List<Product>) {
        // An empty list is ignored, so the previous cache and file stay intact.
        if (list.isEmpty()) return
        this.list.clear()
        this.list.addAll(list)
        val ctx = AltecManagerApplication.instance
        try {
            // MODE_PRIVATE overwrites any previous file rather than appending.
            val outputStream = ctx.openFileOutput(filename, Context.MODE_PRIVATE)
            val json = gson.toJson(list)
            outputStream.write(json.toByteArray())
            outputStream.close()
        }
        catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun getProducts(): Observable<ProductResponse> {
        return Observable.just(ProductResponse("", "", 0, Collection<Product>(list)))
    }

    override fun getSpeakerProducts(): Observable<ProductResponse> {
        return Observable.just(ProductResponse("", "", 0, Collection<Product>(list.filter { it.type == 0 })))
    }

    override fun getHeadphonesProducts(): Observable<ProductResponse> {
        return Observable.just(ProductResponse("", "", 0, Collection<Product>(list.filter { it.type == 1 })))
    }

}
