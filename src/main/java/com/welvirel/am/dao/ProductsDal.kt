/*
 * Declares the product cache: save a list, then read all products, or only speakers or headphones,
 * as Observables.
 */
package com.welvirel.am.dao

import com.welvirel.am.api.Product
import com.welvirel.am.api.ProductResponse
import io.reactivex.Observable

interface ProductsDal {
    fun saveProducts(list: List<Product>)
    fun getProducts(): Observable<ProductResponse>
    fun getSpeakerProducts(): Observable<ProductResponse>
    fun getHeadphonesProducts(): Observable<ProductResponse>
}
