/*
 * Pairs a reply's status and error fields with its Product collection.
 */
package com.welvirel.am.api

data class ProductResponse(var status: String,
                           var err: String,
                           var errCode: Int,
                           var data: Collection<Product>) {
}
