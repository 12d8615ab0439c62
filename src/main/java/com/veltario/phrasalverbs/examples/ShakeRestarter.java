/*
 * Runnable that restarts the shake by calling the panel's shakeView on the listener's view.
 */
package com.veltario.phrasalverbs.examples;

class ShakeRestarter implements Runnable {
    final ShakeListener listener;
    ShakeRestarter(ShakeListener listener) {
        this.listener = listener;
    }
    public void run() {
        listener.panel.shakeView(listener.view);
    }
}
