/*
 * Bound service that creates an AccountAuthenticator in onCreate and hands that authenticator's
 * binder to every client that binds to it.
 */
package com.beldetor.qnotelistfree.backups;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.drivesync.AccountAuthenticator;

public class NotelistAuthenticatorService extends Service {
    private AccountAuthenticator authenticator;

    @Override
    public IBinder onBind(final Intent intent) {
        return authenticator.getIBinder();
    }

    @Override
    public void onCreate() {
        authenticator = new AccountAuthenticator(this);
    }
}
