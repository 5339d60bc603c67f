/*
 * Runnable that loads saved frecency scores through its owner task's sharing manager's share
 * targets.
 */
package co.garlador.garlador;

class FrecencyRefresher implements Runnable {

    final ShareStartTask owner;

    FrecencyRefresher(ShareStartTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.sharingManager.shareTargets.loadScores();
    }
}
