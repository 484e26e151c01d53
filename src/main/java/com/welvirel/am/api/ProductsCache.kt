/*
 * Holds fetched lists in shared mutable fields; setting products rebuilds headphones from type 1
 * and speakers from type 0, each sorted by model.
 */
package com.welvirel.am.api

object ProductsCache {
    var products: List<Product>? = null
        set(value) {
            field = value

            // Null products leaves both derived lists null, and other types appear in neither.
            headphones = field?.filter { product -> product.type == 1 }?.sortedBy { product -> product.model }
            speakers = field?.filter { product -> product.type == 0 }?.sortedBy { product -> product.model }
        }
    var headphones: List<Product>? = null
    var speakers: List<Product>? = null
    var promos: List<PromoVideo>? = null
    var deals: List<Deals>? = null
    var sbg: List<Buying>? = null
    var tips: List<Tip>? = null
    var tutorials: List<Tutorial>? = null
}
