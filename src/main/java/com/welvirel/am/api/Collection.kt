/*
 * Generic wrapper whose single collection field holds the list of returned items.
 */
package com.welvirel.am.api

data class Collection<T>(var collection: List<T>)
