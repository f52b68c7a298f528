/*
 * Plain stand-in for the RenderScript runtime's script loading under Robolectric, the host here:
 * no compiled colorProc script can be had or loaded, so a ScriptC gets an object id without
 * loading any code, and its setVar and forEach calls reach RenderScript's native calls, which
 * Robolectric leaves as no-ops. It computes no pixels. It is in force for every Robolectric run
 * through the shadows entry of robolectric.properties.
 */
package br.com.zalsavio.lupaterra.host;

import android.content.res.Resources;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicLong;

@Implements(ScriptC.class)
public class ShadowScriptC {

    private static final AtomicLong sNextId = new AtomicLong(0x5c000000L);

    @RealObject
    private ScriptC realScriptC;

    @Implementation
    protected void __constructor__(RenderScript rs, Resources resources, int resourceID) {
        ReflectionHelpers.setField(realScriptC, "mID", sNextId.incrementAndGet());
    }
}
