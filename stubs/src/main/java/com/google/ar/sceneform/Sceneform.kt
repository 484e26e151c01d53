// Stand-in for Sceneform's AnchorNode, Scene and ArSceneView, written from this app's calls; not the library's code. No rendering.
package com.google.ar.sceneform

import android.content.Context
import android.widget.FrameLayout
import com.google.ar.core.Anchor

/** A node fixed to an ARCore anchor. */
class AnchorNode(val anchor: Anchor?) : Node()

/** The root of the node tree shown in [view]. */
class Scene internal constructor(val view: ArSceneView) : NodeParent()

/** The AR view: a plain FrameLayout holding its [scene]. */
class ArSceneView(context: Context) : FrameLayout(context) {
    val scene = Scene(this)
}
