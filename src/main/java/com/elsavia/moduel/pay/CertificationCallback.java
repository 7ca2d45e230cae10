/*
 * Interface: RealNameDialog calls success from the server's answer and onCancelled from its close
 * button.
 */
package com.elsavia.moduel.pay;

/**
 * Told how the real-name dialog ended: success once the server accepted the name and ID number,
 * onCancelled when the user closed it without.
 */
public interface CertificationCallback {

    void success();

    void onCancelled();
}
