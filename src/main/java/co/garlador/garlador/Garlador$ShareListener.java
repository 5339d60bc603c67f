package co.garlador.garlador;

import android.support.annotation.Keep;

/**
 * Deprecated share-outcome callback; setShareListener wraps it in a ShareListenerAdapter.
 */
@Keep
@Deprecated
public interface Garlador$ShareListener extends EventCallback
{
    void didPossiblyCompleteShare();
    
    void didCompleteShare();
    
    void didDismissShare();
}
