package com.welvirel.am.rt

import android.content.Context
import android.net.Uri
import com.google.ar.sceneform.rendering.Material
import com.google.ar.sceneform.rendering.MaterialFactory
import com.google.ar.sceneform.rendering.Texture
import java.util.concurrent.CompletableFuture

/**
 * The speaker model's material: base colour, metallic, roughness and normal textures read from the
 * app's assets and set on one Sceneform material, [value].
 */
class CustomMaterial private constructor(val value: Material, private val baseColor: Texture) {

    /** Puts the base colour texture on [value]. */
    fun switchBaseColor() {
        // Reuses the texture loaded in build; nothing is reloaded.
        value.setTexture(BASE_COLOR, baseColor)
    }

    class Builder(private val context: Context) {
        /**
         * Setting a slot again replaces its earlier source.
         */
        private val sources = HashMap<String, Uri>()

        fun setBaseColorSource(source: Uri) = apply { sources[BASE_COLOR] = source }
        fun setMetallicSource(source: Uri) = apply { sources[METALLIC] = source }
        fun setRoughnessSource(source: Uri) = apply { sources[ROUGHNESS] = source }
        fun setNormalSource(source: Uri) = apply { sources[NORMAL] = source }

        /**
         * Loads all four textures. The future completes once they have all loaded, with the
         * metallic, roughness and normal maps set on the material, and fails if any source is
         * unset or can't be read. The base colour goes on with [switchBaseColor].
         */
        fun build(): CompletableFuture<CustomMaterial> {
            val textures = listOf(BASE_COLOR, METALLIC, ROUGHNESS, NORMAL).associateWith { name ->
                Texture.builder().apply { sources[name]?.let { setSource(context, it) } }.build()
            }
            val base = textures.getValue(BASE_COLOR)
            // allOf waits for all four textures, so one failed texture fails the result, and the
            // joins after it never block.
            return CompletableFuture.allOf(*textures.values.toTypedArray())
                .thenCompose { MaterialFactory.makeOpaqueWithTexture(context, base.join()) }
                .thenApply { material ->
                    textures.forEach { (name, texture) ->
                        if (name != BASE_COLOR) material.setTexture(name, texture.join())
                    }
                    CustomMaterial(material, base.join())
                }
        }
    }

    /**
     * The parameter names passed to setTexture.
     */
    private companion object {
        const val BASE_COLOR = "baseColor"
        const val METALLIC = "metallic"
        const val ROUGHNESS = "roughness"
        const val NORMAL = "normal"
    }
}
