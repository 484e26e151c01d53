// Stand-in for Sceneform's renderables, materials and textures, written from this app's calls; not the library's code. Sources are read from the app's assets; nothing is drawn.
package com.google.ar.sceneform.rendering

import android.content.Context
import android.net.Uri
import java.util.concurrent.CompletableFuture

/**
 * Reads [source] from the app's assets ("file:///android_asset/" prefix optional) and completes
 * the future with [make]'s result, or exceptionally if the source is unset or can't be read.
 */
internal fun <T> loadAsset(context: Context?, source: Uri?, make: (Uri, ByteArray) -> T): CompletableFuture<T> {
    // Completes before returning, on the caller's thread; Sceneform's builders load in the
    // background.
    val future = CompletableFuture<T>()
    try {
        val uri = checkNotNull(source) { "No source set" }
        val path = uri.toString().removePrefix("file:///android_asset/").trimStart('/')
        val data = checkNotNull(context) { "No context set" }.assets.open(path).use { it.readBytes() }
        future.complete(make(uri, data))
    } catch (e: Exception) {
        future.completeExceptionally(e)
    }
    return future
}

/** Builds a [T] from an asset source set with [setSource]. */
open class AssetBuilder<T>(private val make: (Uri, ByteArray) -> T) {
    private var context: Context? = null
    private var source: Uri? = null

    fun setSource(context: Context, source: Uri): AssetBuilder<T> {
        this.context = context
        this.source = source
        return this
    }

    fun build(): CompletableFuture<T> = loadAsset(context, source, make)
}

/** Something a node can show, drawn with [material]. */
abstract class Renderable {
    var material: Material? = null
}

/** A model read from [source]; [data] is the file's bytes. */
class ModelRenderable private constructor(val source: Uri, val data: ByteArray) : Renderable() {
    class Builder : AssetBuilder<ModelRenderable>(::ModelRenderable)

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

/** An image read from [source]; [data] is the file's bytes. */
class Texture private constructor(val source: Uri, val data: ByteArray) {
    class Builder : AssetBuilder<Texture>(::Texture)

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

/** Named material parameters. */
class Material internal constructor() {
    private val params = HashMap<String, Texture>()

    /** The texture parameters set so far, by name. */
    val textures: Map<String, Texture> get() = params

    fun setTexture(name: String, texture: Texture) {
        params[name] = texture
    }
}

object MaterialFactory {
    /** A new material with [texture] as its "texture" parameter. */
    @Suppress("UNUSED_PARAMETER")
    @JvmStatic
    fun makeOpaqueWithTexture(context: Context, texture: Texture): CompletableFuture<Material> =
        CompletableFuture.completedFuture(Material().apply { setTexture("texture", texture) })
}
