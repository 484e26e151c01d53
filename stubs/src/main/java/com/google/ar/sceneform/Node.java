// Stand-in for Sceneform's Node, written from this app's calls; not the library's code. No rendering.
// Java so Kotlin callers can both assign node.parent and call setParent(...).
package com.google.ar.sceneform;

import com.google.ar.sceneform.rendering.Renderable;

/** A scene graph node: a parent link, its children and the renderable it shows. */
public class Node extends NodeParent {
    private NodeParent parent;
    private Renderable renderable;

    public NodeParent getParent() {
        return parent;
    }

    /** Moves this node under newParent (null detaches it). */
    public void setParent(NodeParent newParent) {
        // Unlike Sceneform, no UI-thread or cycle check throws here.
        if (newParent == parent) return;
        if (parent != null) parent.children.remove(this);
        parent = newParent;
        if (newParent != null) newParent.children.add(this);
    }

    public Renderable getRenderable() {
        return renderable;
    }

    public void setRenderable(Renderable renderable) {
        this.renderable = renderable;
    }
}
