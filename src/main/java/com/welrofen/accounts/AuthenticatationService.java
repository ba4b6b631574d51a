/*
 * Android service that creates an Authenticator in onCreate and gives each binding client that
 * object's getIBinder result.
 */
package com.welrofen.accounts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticatationService extends Service {

    private Authenticator auth;

       @Override
       public void onCreate() {
          System.out.println("On Create.");
          auth = new Authenticator(this);
       }

       @Override
       public void onDestroy(){
          System.out.println("On Destroy.");
       }

       @Override
       public IBinder onBind(Intent intent) {
          System.out.println("On Bind.");
          // auth is already set, because onCreate runs before onBind.
          return auth.getIBinder();
       }
}
