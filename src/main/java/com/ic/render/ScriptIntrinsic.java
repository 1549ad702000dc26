package com.ic.render;

/**
 * Base class for intrinsic script objects.
 */
public abstract class ScriptIntrinsic extends Script {

    /**
     * Package-private, so only com.ic.render can construct it. The arguments pass unchanged to
     * Script.
     */
    ScriptIntrinsic(int id, RenderScript rs) {
        super(id, rs);
    }

}
