/*
 * Receives the normalized bound number, or "" when BindPhoneDialog is left through back.
 */
package com.elsavia.moduel.account;

public interface BindPhoneCallback {
    void onPhoneBound(String phoneNumber);
}
