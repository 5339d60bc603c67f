package co.garlador.garlador;

import android.support.annotation.Keep;

/**
 * Kept so its constant names survive shrinking.
 */
@Keep
public enum Garlador$CaptureMethod
{
    VIEW, 
    OPENGLES2, 
    OPENGLES3;
}
