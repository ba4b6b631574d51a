/*
 * Exposes Android's AccountManager to JavaScript as a Cordova plugin, with operations to add, list
 * and remove accounts and to read and write auth tokens and per-account user data. Cordova calls
 * execute with an action name, and execute hands the positional JSON arguments to one handler.
 * Each handler checks its arguments and finds the account by type and name through
 * getAccountByUserName, then reports through the callback context. The lazily cached manager field
 * is shared by all handlers, and the static ACCOUNT_TYPE, set in initialize from the application
 * label, is the fixed type for the actions ending in WA. Among those, saveUserWA must create the
 * account before saveUserDataWA, fetchWA or the db key actions can find it.
 */
package com.welrofen.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;

import java.io.IOException;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Accounts extends CordovaPlugin  {
    public static final String TAG = "Accounts";
    private static final String ANDROID_PLATFORM = "Android";
    /**
     * Token type under which saveUserWA stores the OAuth token and fetchWA reads it back, so the
     * two always refer to the same slot.
     */
    private static final String TOKEN_TYPE = "oauth";



    public static String platform;                            // Device OS
    public static String uuid;                                // Device UUID
    public static String cordovaVersion = "dev";              // Cordova version
    /**
     * Static and shared by every instance; initialize fills it from getAppName, so it is null
     * until then, or if the package lookup there fails.
     */
    private static String ACCOUNT_TYPE;

    /**
     * Filled on first use by getAccountManager; peekAuthToken reads this field directly and relies
     * on an earlier call having set it.
     */
    private AccountManager manager = null;

    /**
     * Initializes the plugin; the account type is the application name.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // The WA actions take their account type from the application label rather than from an
        // argument.
        ACCOUNT_TYPE = getAppName();
        super.initialize(cordova, webView);

        // get the UUID
        uuid = getUuid();
    }



    /**
     * Executes the request.
     *
     * @param action            The action to execute.
     * @param args              JSONArry of arguments for the plugin.
     * @param callbackContext   The callback context used when calling back into JavaScript.
     * @return                  True if the action was valid, false otherwise.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {


        // Every incoming action name is printed to standard output.
        System.out.println("[debug]: AccountManager Plugin action: " + action);

        boolean response = false;
        
        // JSONException from a handler is not caught here and propagates to Cordova.
        // AccountManager throws SecurityException when this app may not manage accounts of the
        // requested type, and that case is reported to JavaScript instead.
        try {
            if (action.equals("add")) {
                response = addAccountExplicitly(args, callbackContext);
            } else if (action.equals("getByType")) {
                response = getAccountsByType(args, callbackContext);
            } else if (action.equals("remove")) {
            	response = remove(args, callbackContext);
            } else if (action.equals("setAuthToken")) {
                response = setAuthToken(args, callbackContext);
            } else if (action.equals("peekAuthToken")) {
                response = peekAuthToken(args, callbackContext);
            } else if (action.equals("getAuthToken")) {
                response = getAuthToken(args, callbackContext);
            } else if (action.equals("setUserData")) {
                response = setUserData(args, callbackContext);
            } else if (action.equals("getUserData")) {
                response = getUserData(args, callbackContext);
            } else if (action.equals("fetchWA")) {
                response = fetchWA(args, callbackContext);
            } else if (action.equals("saveUserWA")) {
                response = saveUserWA(args, callbackContext);
            } else if (action.equals("saveUserDataWA")) {
                response = saveUserDataWA(args, callbackContext);
            } else if (action.equals("getUserDbKeyWA")) {
                response = getUserDbKeyWA(args, callbackContext);
            } else if (action.equals("saveUserDbKeyWA")) {
                response = saveUserDbKeyWA(args, callbackContext);
            } else {
                // Returning false for an unknown action lets Cordova report it as an invalid
                // action; no callback is sent here.
                System.out.println("Invoke AccountManager plugin with wrong argument "+ action);
                return false;
            }
        } catch (SecurityException e) {
            callbackContext.error("Access denied.");
            // Returns true because the error callback has already been sent.
            response = true;
        }

        
        // Every handler returns true, even after an error callback, so false only comes from an
        // unknown action.
        return response;
    }

    //--------------------------------------------------------------------------
    // LOCAL METHODS
    //--------------------------------------------------------------------------

    /**
    * @param String type
    * @param String name
    * @param String password
    *
    * @result JSONObject result
    *
    * Add an account explicitly to its AccountManager.
    *
    */
    public boolean addAccountExplicitly(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Arguments are positional: 0 is the account type, 1 the name, 2 the password. getString
        // throws JSONException when an index is missing.
        String accountType = args.getString(0);
        String username = args.getString(1);
        String password = args.getString(2);
        Account account = new Account(username, accountType);

        Bundle userdata = new Bundle();
        // addAccountExplicitly returns false when the account already exists or cannot be added,
        // and both cases get the same "already exists" message.
        boolean created = getAccountManager().addAccountExplicitly(account, password, userdata);

        if(!created) {
            System.out.println("Account already exists. username ="+ username);
            callbackContext.error("Account with username already exists!");
        } else {
            System.out.println("Account was created");
            // Example: args ["t", "user1", "pw"] on success give {"name":"user1","type":"t"}.
            JSONObject result = new JSONObject();
            result.put("name", account.name);
            result.put("type", account.type);
            callbackContext.success(result);
        }
        return true;
    }

    /**
    * @param String type
    *
    * @result JSONObject result
    *
    * Gets all accounts running on device with given type.
    *
    */
    public boolean getAccountsByType(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // A JSON null at index 0 becomes a Java null type, which AccountManager treats as a
        // request for all accounts the caller may see.
        String type = args.isNull(0) ? null : args.getString(0);
        Account[] account_list = getAccountManager().getAccountsByType(type);
        JSONArray result = new JSONArray();

        // No matching accounts give an empty JSON array, still reported as success.
        for (Account account : account_list) {
            JSONObject account_object = new JSONObject();
            account_object.put("name", account.name);
            account_object.put("type", account.type);
            result.put(account_object);
        }
        callbackContext.success(result);
        return true;
    }

    /**
     * 
     * @param String type
     * @param String name
     * 
     * Removes an account from the AccountManager. Reports an error if the account does not exist.
     * 
     */
    public boolean remove(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Type and name must not be JSON null; empty strings pass and then simply match no
        // account.
        if(args.isNull(0)) {
            callbackContext.error("Account Type can not be null");
            return true;
        }
        if(args.isNull(1)) {
            callbackContext.error("Account can not be null");
            return true;
        }
        String accountType = args.getString(0);
        String username = args.getString(1);

        Account account = getAccountByUserName(accountType, username);

        if (account == null) {
            callbackContext.error("Invalid account");
            return true;   
        }
        
        // The null callback and handler make the call return only a future; getResult below blocks
        // this thread until the removal completes.
        AccountManagerFuture<Boolean> future = getAccountManager().removeAccount(account, null, null);
        
        try {
              // The future's Boolean is false when the authenticator refuses the removal.
              if (future.getResult()) {
                  callbackContext.success();
              } else {
                  callbackContext.error("Failed to remove account");
              }
            
        } catch (OperationCanceledException ex) { 
                callbackContext.error("Operation canceled: " + ex.getLocalizedMessage());
        } catch (AuthenticatorException ex) { 
                callbackContext.error( "Authenticator error: " + ex.getLocalizedMessage());
        } catch (IOException ex) { 
                callbackContext.error("IO error: " + ex.getLocalizedMessage()); 
        } 
        return true; 
    }
    

    /**
     * @param String type
     * @param String name
     * @param String - authTokenType
     * @param String - authToken
     *
     * Sets the authentication token for the specified account and type.
     *
     */
    public boolean setAuthToken(JSONArray args, CallbackContext callbackContext) throws JSONException {

        // Checks run in order and only the first failing one is reported; for example [t, null,
        // "", x] yields "Account can not be null", not the authTokenType message.
        if(args.isNull(0)) {
            callbackContext.error("Account Type can not be null");
            return true;
        } else if(args.isNull(1)) {
            callbackContext.error("Account can not be null");
            return true;
        } else if(args.isNull(2) || args.getString(2).length() == 0) {
            callbackContext.error("authTokenType can not be null or empty");
            return true;
        } else if(args.isNull(3) || args.getString(3).length() == 0) {
            callbackContext.error("authToken can not be null or empty");
            return true;
        } else {
            // Lookup matches the name exactly within the given type; a missing account is an
            // error, never created here.
            Account account = getAccountByUserName(args.getString(0),args.getString(1));

            if(account == null) {
                callbackContext.error("Invalid account "+ args.getString(0));
            } else {
                System.out.println("Set Token "+account+", "+args.getString(2));
                // Stores the token in AccountManager's token cache under the given token type,
                // replacing any earlier token of that type.
                getAccountManager().setAuthToken(account, args.getString(2), args.getString(3));
                callbackContext.success();
            }
        }
        return true;
    }

    /**
     * @param String type
     * @param String name
     * @param String - authTokenType
     *
     * Gets the stored authentication token for the specified account and type.
     *
     */
    public boolean peekAuthToken(JSONArray args, CallbackContext callbackContext) throws JSONException {

        if(args.isNull(0)) {
            callbackContext.error("Account Type can not be null.");
            return true;
        } else if(args.isNull(1)) {
            callbackContext.error("Account can not be null.");
            return true;
        } else if(args.isNull(2) || args.getString(2).length() == 0) {
            callbackContext.error("AuthTokenType can not be null or empty.");
            return true;
        } else {
            // getAccountByUserName has already initialized the manager
            Account account = getAccountByUserName(args.getString(0),args.getString(1));
            if(account == null) {
                callbackContext.error("Invalid account");
            } else {
                String authTokenType = args.getString(2);
                JSONObject result = new JSONObject();
                // A missing token makes peekAuthToken return null, and JSONObject.put with a null
                // value removes the key, so the result is then {} rather than {"value": null}.
                result.put("value", manager.peekAuthToken(account, authTokenType));
                callbackContext.success(result);
            }
        }
        return true;
    }

    /**
     * @param String type
     * @param String name
     *
     * Not implemented; always succeeds with an empty result.
     *
     */
    public boolean getAuthToken(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Arguments are ignored and the result is always an empty object.
        JSONObject result = new JSONObject();
        callbackContext.success(result);
        return true;
    }

    /**
     * @param String type
     * @param String name
     * @param String key
     * @param String value
     *
     * Sets a user data value for the specified account and key.
     *
     */
    public boolean setUserData(JSONArray args, CallbackContext callbackContext) throws JSONException {

        if(args.isNull(0)) {
            callbackContext.error("Account Type can not be null");
            return true;
        } else if(args.isNull(1)) {
            callbackContext.error("Account can not be null");
            return true;
        } else if(args.isNull(2) || args.getString(2).length() == 0) {
            callbackContext.error("Key cannot be null or empty.");
            return true;
        } else if(args.isNull(3) || args.getString(3).length() == 0) {
            // Unlike the account name, the value must be non-empty, so an empty string cannot be
            // stored through this action.
            callbackContext.error("Value cannot be null or empty.");
            return true;
        } else {
            Account account = getAccountByUserName(args.getString(0),args.getString(1));

            if(account == null) {
                callbackContext.error("Invalid account.");
            } else {
                // Overwrites any earlier value under the same key.
                getAccountManager().setUserData(account, args.getString(2), args.getString(3));
                callbackContext.success();
            }
        }
        return true;
    }

    /**
     * @param String type
     * @param String name
     * @param String key
     *
     * Gets the user data value for the specified account and key.
     *
     */
    public boolean getUserData(JSONArray args, CallbackContext callbackContext) throws JSONException {

        if(args.isNull(0)) {
            callbackContext.error("Account Type can not be null");
            return true;
        } else if(args.isNull(1)) {
            callbackContext.error("Account can not be null");
            return true;
        } else if(args.isNull(2) || args.getString(2).length() == 0) {
            callbackContext.error("Key cannot be null or empty.");
            return true;
        } else {
            Account account = getAccountByUserName(args.getString(0),args.getString(1));

            if(account == null) {
                callbackContext.error("Invalid account.");
            } else {
                JSONObject result = new JSONObject();
                // An unset key gives null from getUserData, so "value" is left out and the result
                // is {}.
                result.put("value", getAccountManager().getUserData(account, args.getString(2)));
                callbackContext.success(result);
            }
        }
        return true;
    }

    /**
     * @param String login
     *
     * Gets the authentication token and user data for world application user.
     *
     */
    public boolean fetchWA(JSONArray args, CallbackContext callbackContext) throws JSONException {

        // Only JSON null is rejected here; an empty login passes and then finds no account.
        if(args.isNull(0)) {
            callbackContext.error("Login cannot be null");
            return true;
        } else {
            // The type is always ACCOUNT_TYPE, so only accounts created by saveUserWA, or others
            // of the same type, are found.
            Account account = getAccountByUserName(ACCOUNT_TYPE,args.getString(0));

            if(account == null) {
                callbackContext.error("Account doesn't exists.");
            } else {
                JSONObject result = new JSONObject();
                // Any value that was never stored comes back null and its key is left out of the
                // result.
                result.put("oauthToken", getAccountManager().peekAuthToken(account, TOKEN_TYPE));
                result.put("userId", getAccountManager().getUserData(account, "userId"));
                result.put("loggedUserId", getAccountManager().getUserData(account, "loggedUserId"));
                result.put("contactId", getAccountManager().getUserData(account, "contactId"));
                // parseBoolean gives true only for "true" in any letter case; a missing value or
                // any other text, such as "yes", gives false.
                result.put("rightTasks", Boolean.parseBoolean(getAccountManager().getUserData(account, "rightTasks")));
                callbackContext.success(result);
            }
        }
        return true;
    }

    /**
     * @param String login
     * @param String oauthToken
     * @param String refreshToken
     *
     * Add explicitly user with world application account type and store its tokens.
     *
     */
    public boolean saveUserWA(JSONArray args, CallbackContext callbackContext) throws JSONException {

        // All three arguments must be present and non-empty before the manager is touched.
        if(args.isNull(0) || args.getString(0).length() == 0) {
            callbackContext.error("Login cannot be null");
            return true;
        } else if(args.isNull(1) || args.getString(1).length() == 0) {
            callbackContext.error("OAuthToken cannot be null or empty.");
            return true;
        } else if(args.isNull(2) || args.getString(2).length() == 0) {
            callbackContext.error("RefreshToken cannot be null or empty.");
            return true;
        } else {

            String login = args.getString(0);
            String oauthToken = args.getString(1);
            String refreshToken = args.getString(2);
            // An existing account of ACCOUNT_TYPE with this login is reused, and only its tokens
            // are overwritten below.
            Account account = getAccountByUserName(ACCOUNT_TYPE,login);

            
            if (account == null) {
                // Add new account explicitly if doesn't exists
                account = new Account(login, ACCOUNT_TYPE);


                Bundle bundle = new Bundle();
                // random db Key
                String dbKey = UUID.randomUUID().toString();
                bundle.putString("dbKey", dbKey);


                // The account is created with an empty password and the dbKey already in its user
                // data.
                boolean created = getAccountManager().addAccountExplicitly(account, "", bundle);

                if(!created) {
                    callbackContext.error("Failed add new user to AccountManager");
                    // Returns before any token is stored, so a failed creation leaves nothing
                    // behind for this login.
                    return true;
                }
            }

            
            // Stored under TOKEN_TYPE so fetchWA can read it back with peekAuthToken.
            getAccountManager().setAuthToken(account, TOKEN_TYPE, oauthToken);
            // The refresh token is kept as user data, not as an auth token, and fetchWA does not
            // return it.
            getAccountManager().setUserData(account, "refreshToken", refreshToken);

            JSONObject result = new JSONObject();
            result.put("name", account.name);
            result.put("type", account.type);
            callbackContext.success(result);
        }

        return true;
    }

    /**
     * @param String login
     * @param String userId
     * @param String loggedUserId
     * @param String contactId
     * @param String rightTasks
     *
     * Set world application user data.
     *
     */
    public boolean saveUserDataWA(JSONArray args, CallbackContext callbackContext) throws JSONException {

        // All five arguments must be non-empty: login, userId, loggedUserId, contactId and the
        // rightTasks flag, in that order.
        if(args.isNull(0) || args.getString(0).length() == 0) {
            callbackContext.error("Login cannot be null");
            return true;
        } else if(args.isNull(1) || args.getString(1).length() == 0) {
            callbackContext.error("userId cannot be null or empty.");
            return true;
        } else if(args.isNull(2) || args.getString(2).length() == 0) {
            callbackContext.error("logged UserId cannot be null or empty.");
            return true;
        } else if(args.isNull(3) || args.getString(3).length() == 0) {
            callbackContext.error("contactId cannot be null or empty.");
            return true;
        } else if(args.isNull(4) || args.getString(4).length() == 0) {
            callbackContext.error("hasRightContact cannot be null or empty.");
            return true;
        } else {


            // The account must already exist; this action never creates one, so saveUserWA has to
            // run first.
            Account account = getAccountByUserName(ACCOUNT_TYPE,args.getString(0));

            if(account == null) {
                callbackContext.error("Account doesn't exists.");
            } else {


                getAccountManager().setUserData(account, "userId", args.getString(1));
                getAccountManager().setUserData(account, "loggedUserId", args.getString(2));
                getAccountManager().setUserData(account, "contactId", args.getString(3));

                // Stored as the raw string given; fetchWA turns it into a boolean when reading it
                // back.
                getAccountManager().setUserData(account, "rightTasks", args.getString(4));
                

                JSONObject result = new JSONObject();
                result.put("name", account.name);
                result.put("type", account.type);
                callbackContext.success(result);
            }
        }
        return true;
    }

    /**
     * @param String login
     *
     * Get db key for world application user.
     *
     */
    public boolean getUserDbKeyWA(JSONArray args, CallbackContext callbackContext) throws JSONException {

        if(args.isNull(0) || args.getString(0).length() == 0) {
            callbackContext.error("Login cannot be null");
            return true;
        } else {
            Account account = getAccountByUserName(ACCOUNT_TYPE,args.getString(0));

            if(account == null) {
                callbackContext.error("Account doesn't exists.");
            } else {
                JSONObject result = new JSONObject();
                // The dbKey written by saveUserWA or saveUserDbKeyWA is returned as a string; if
                // none was ever stored the result is {}.
                result.put("value", getAccountManager().getUserData(account, "dbKey"));
                callbackContext.success(result);
            }
        }
        return true;
    }

    /**
     * @param String login
     * @param String dbKey
     *
     * Set db key for world application user.
     *
     */
    public boolean saveUserDbKeyWA(JSONArray args, CallbackContext callbackContext) throws JSONException {

        if(args.isNull(0) || args.getString(0).length() == 0) {
            callbackContext.error("Login cannot be null");
            return true;
        } else if(args.isNull(1) || args.getString(1).length() == 0) {
            callbackContext.error("dbKey cannot be null or empty.");
            return true;
        } else {
            Account account = getAccountByUserName(ACCOUNT_TYPE,args.getString(0));

            if(account == null) {
                callbackContext.error("Account doesn't exists.");
            } else {

                // Replaces the random key set when saveUserWA created the account.
                getAccountManager().setUserData(account, "dbKey", args.getString(1));

                JSONObject result = new JSONObject();
                // Success carries an empty object rather than the account fields.
                callbackContext.success(result);
            }
        }

        return true;
    }


    /**
     * Returns the first account of the given type whose name equals username exactly, with case
     * counted, or null when none matches. Every caller has already rejected a JSON null name, so
     * username is never null here.
     */
    private Account getAccountByUserName(String accountType, String username) {
        Account account = null;
        Account[] account_list = getAccountManager().getAccountsByType(accountType);
        // An empty list skips the loop and falls through to return null.
        if(account_list.length != 0) {
            for(int i=0;i<account_list.length;i++) {
                if(username.equals(account_list[i].name)) {
                    account = account_list[i];
                    return account_list[i];
                }
            }
        }
        
        return account;
    }

    /**
     * Fetches AccountManager for the Cordova activity on first use and caches it in manager, so
     * later calls reuse the same instance.
     */
    private AccountManager getAccountManager() {
        if(manager == null) {
            manager = AccountManager.get(cordova.getActivity());
        }
        return manager;
    }

    //--------------------------------------------------------------------------
    public String getUuid() {
        // Reads the ANDROID_ID secure setting through the activity's content resolver.
        String uuid = Settings.Secure.getString(this.cordova.getActivity().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID); 
        return uuid;
    }


    /**
     * Returns the application label of the running package, or null if the package manager cannot
     * find that package.
     */
    String getAppName() {
        String appName = null;
        PackageManager pm = this.cordova.getActivity().getPackageManager();


        try {
            ApplicationInfo ai = pm.getApplicationInfo(this.cordova.getActivity().getPackageName(), 0);
           // The label from getApplicationLabel is cast to String before it is returned.
           appName = (String)pm.getApplicationLabel(ai);
        }  catch (PackageManager.NameNotFoundException e) {
            // On this path appName stays null, and so ACCOUNT_TYPE becomes null.
            System.out.println("Failed fetch application name.");
        }

        return appName;
    }
}
