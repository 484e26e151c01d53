/*
 * Builds a material from four texture paths named after the lowercased "model" extra and loads one
 * fixed GLB model, both asynchronously, then puts the material on the model once both have loaded.
 * Tapping a detected AR plane places that model at the hit point inside a transformable node, and
 * this happens only for the first tap after loading. Taps that come before loading has finished
 * are ignored. Between onStart and onStop, a connectivity receiver closes the screen when
 * isNetworkAvailable reports false.
 */
package com.welvirel.am

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.ar.core.Anchor
import com.google.ar.core.HitResult
import com.google.ar.core.Plane
import com.google.ar.sceneform.AnchorNode
import com.google.ar.sceneform.rendering.ModelRenderable
import com.google.ar.sceneform.ux.ArFragment
import com.google.ar.sceneform.ux.BaseArFragment
import com.google.ar.sceneform.ux.TransformableNode
import com.welvirel.am.rt.CustomMaterial
import java.util.concurrent.CompletableFuture

class RTActivity : AppCompatActivity() {

    private lateinit var renderableFuture : CompletableFuture<ModelRenderable>
    private lateinit var materialFuture : CompletableFuture<CustomMaterial>
    private var arFragment: ArFragment? = null
    private lateinit var customMaterial: CustomMaterial
    private var speakerRenderable: ModelRenderable? = null
    private var anchor: Anchor? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_rt)
        setStatusBarColor(this, R.color.black)

        // Lowercased because it becomes part of each texture file name, e.g. "X1" gives
        // textures/x1_Base_Color.jpg.
        var modelName = intent.getStringExtra("model")?.lowercase()


        materialFuture = CustomMaterial.Builder(this).apply {
            setBaseColorSource(Uri.parse("textures/${modelName}_Base_Color.jpg"))
            setMetallicSource(Uri.parse("textures/${modelName}_Mixed_AO.jpg"))
            setRoughnessSource(Uri.parse("textures/${modelName}_Roughness.jpg"))
            setNormalSource(Uri.parse("textures/${modelName}_Normal.jpg"))
        }.build()

        // The model path is fixed, so every "model" extra gets the same mesh and only the textures
        // change.
        renderableFuture = ModelRenderable
            .builder()
            .let {
                it.setSource(this,
                    Uri.parse("textures/imw258.glb"))
            }.build()



        // Runs only when both futures succeed. A failure in either future, or an exception thrown
        // in this callback, goes to exceptionally below.
        renderableFuture.thenAcceptBoth(materialFuture) { renderable, customMaterial ->
            this.customMaterial = customMaterial
            this.speakerRenderable = renderable

            renderable?.apply {
                this.material = customMaterial.value
            }

            // Called only after the material has been assigned to the renderable.
            this.customMaterial.switchBaseColor()

        }.exceptionally {
            val toast = Toast.makeText(this,"Unable to load renderable",Toast.LENGTH_LONG)
            toast.setGravity(Gravity.CENTER,0,0)
            toast.show()
            // The callback must return a value of the future's Void result type, so null is the
            // only option.
            return@exceptionally null
        }


        arFragment = supportFragmentManager.findFragmentById(R.id.ux_fragment) as ArFragment

        arFragment?.setOnTapArPlaneListener(object: BaseArFragment.OnTapArPlaneListener {
            override fun onTapPlane(hitResult: HitResult?, plane: Plane?, motionEvent: MotionEvent?) {
                // speakerRenderable is set only in the success callback, so taps made before both
                // loads finish do nothing.
                if(speakerRenderable != null) {
                    // The anchor is kept after the first placement, so only one model is ever
                    // placed and later taps are ignored.
                    if(anchor == null){
                        anchor = hitResult?.createAnchor()

                        var node = AnchorNode(anchor)
                        node.parent = arFragment?.arSceneView?.scene

                        var tn = TransformableNode(arFragment?.transformationSystem).apply {
                            // The scale can only move between 0.08 and 0.09, which keeps pinch
                            // resizing within a narrow band.
                            scaleController.maxScale = 0.09f
                            scaleController.minScale = 0.08f

                        }

                        tn.setParent(node)
                        tn.renderable = speakerRenderable
                        // Selecting the node makes the fragment's gestures apply to it right away.
                        tn.select()

                    }


                }
            }
        })

    }

    private var receiver: BroadcastReceiver? = null

    override fun onStart() {
        super.onStart()
        val intentFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        // The receiver is stored so that onStop can unregister this same instance.
        this.registerReceiver(object: BroadcastReceiver(){
            override fun onReceive(context: Context?, intent: Intent) {
                if (!connectivityAction(intent)) return
                // CONNECTIVITY_ACTION is sticky, so registering delivers the last state
                // immediately. Skipping that first broadcast means only changes that happen while
                // the screen is started can close it.
                if (!isInitialStickyBroadcast)
                    if(!isNetworkAvailable(this@RTActivity)) {
                        this@RTActivity.finish()
                    }
            }
            private fun connectivityAction(intent: Intent): Boolean {
                return ConnectivityManager.CONNECTIVITY_ACTION == intent.action
            }
        }.also { receiver = it }, intentFilter)
    }

    override fun onStop() {
        super.onStop()
        // Registered again by the next onStart.
        unregisterReceiver(receiver)
    }

    companion object

}
