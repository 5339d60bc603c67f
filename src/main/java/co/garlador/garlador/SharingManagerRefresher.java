/*
 * Runnable that loads saved frecency scores into the manager's share targets; loadScores returns
 * early when scores are already loaded.
 */
package co.garlador.garlador;

class SharingManagerRefresher implements Runnable {

    final SharingManager manager;

    SharingManagerRefresher(SharingManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.shareTargets.loadScores();
    }
}
