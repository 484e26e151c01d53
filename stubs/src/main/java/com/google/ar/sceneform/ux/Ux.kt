// Stand-in for Sceneform UX's ArFragment and transformable nodes, written from this app's calls; not the library's code. No camera or rendering: a tap on the view is a tap on a plane.
package com.google.ar.sceneform.ux

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.ar.core.HitResult
import com.google.ar.core.Plane
import com.google.ar.sceneform.ArSceneView
import com.google.ar.sceneform.Node

abstract class BaseArFragment : Fragment() {
    interface OnTapArPlaneListener {
        fun onTapPlane(hitResult: HitResult?, plane: Plane?, motionEvent: MotionEvent?)
    }

    private var tapListener: OnTapArPlaneListener? = null

    val transformationSystem = TransformationSystem()

    /** The fragment's view, once created. */
    val arSceneView: ArSceneView? get() = view as? ArSceneView

    fun setOnTapArPlaneListener(listener: OnTapArPlaneListener?) {
        tapListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ArSceneView(inflater.context).apply {
            // A touch that ends is a tap; performClick() counts as one too, with no event.
            setOnTouchListener { _, event ->
                if (event.actionMasked == MotionEvent.ACTION_UP) tapPlane(event)
                true
            }
            setOnClickListener { tapPlane(null) }
        }

    private fun tapPlane(event: MotionEvent?) {
        tapListener?.onTapPlane(HitResult(), Plane(), event)
    }
}

open class ArFragment : BaseArFragment()

/** Which transformable node is selected. */
class TransformationSystem {
    var selectedNode: TransformableNode? = null
        private set

    fun selectNode(node: TransformableNode?): Boolean {
        selectedNode = node
        return true
    }
}

/** The scale range pinching may give a node. */
class ScaleController {
    var minScale = 0.75f
    var maxScale = 1.75f
}

class TransformableNode(val transformationSystem: TransformationSystem?) : Node() {
    val scaleController = ScaleController()

    /** Makes this the system's selected node; false without a system. */
    fun select() = transformationSystem?.selectNode(this) ?: false
}
