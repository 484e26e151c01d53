// Stand-in for Sceneform's NodeParent, written from this app's calls; not the library's code. No rendering.
package com.google.ar.sceneform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Something nodes can be attached to: a scene or another node. */
public abstract class NodeParent {
    final List<Node> children = new ArrayList<>();

    /** The attached nodes, in the order they were attached. */
    public final List<Node> getChildren() {
        return Collections.unmodifiableList(children);
    }
}
