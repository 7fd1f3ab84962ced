/*
 * Holds header names as constant strings, grouped by the inline comments into user, application
 * and optional values; each field's value is exactly its own name, so AppId is "AppId".
 */
package com.telnenor.api.manra;

public class Headers {

    public final String ClientVersionId    ;
    public final String AppId              ;
    public final String AppVersionId       ;
    public final String DeviceType         ;
    public final String DeviceId           ;
    public final String UserId             ;
    public final String UserSessionToken   ;
    public final String PostId             ;
    public final String WorkArea           ;
    public final String Language           ;
    public final String AppPackage         ;
    public final String AppVersionToken   ;
    public final String ProfilId           ;

    /**
     * The fields are final instance fields, so each is set once here, and reading them needs a
     * Headers instance.
     */
    public Headers() {
        //Manra
        this. UserId             = "UserId";
        this. ProfilId           = "ProfilId";
        this. UserSessionToken   = "UserSessionToken";
        //Application
        this. AppId              = "AppId";
        this. AppPackage         = "AppPackage";
        this. AppVersionId       = "AppVersionId";
        this. AppVersionToken    = "AppVersionToken";
        this. ClientVersionId    = "ClientVersionId";
        this. Language           = "Language";
        //Optional
        this. DeviceId           = "DeviceId";
        this. DeviceType         = "DeviceType";
        this. WorkArea           = "WorkArea";
        this. PostId             = "PostId"    ;
    }

}
