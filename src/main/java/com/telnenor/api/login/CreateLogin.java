/*
 * Builds and sets up a LoginFragment for the caller. The constructor creates the fragment and
 * gives it the context, the icon and background setters pass drawable ids through, and set()
 * forwards the titles, URLs, finish listener and request settings. The fragment keeps URLs,
 * listeners and the request in static fields, so the latest set() call applies to every login
 * screen.
 */
package com.telnenor.api.login;

import android.content.Context;

import com.telnenor.api.request.RequestConfig;
import com.telnenor.api.request.RequestHelper;
import com.telnenor.api.request.interfaces.Listener;

import java.util.Map;

public class CreateLogin {


    private   Context context ;

    public CreateLogin(Context context) {
        this.context = context;
        loginFragment = LoginFragment.newInstance();
        loginFragment.setContext(this.context);
    }
    public void setShowIcon(int showIcon) {
        loginFragment.setShowIcon(showIcon);
    }

    public void setBackground(int background) {
        loginFragment.setBackground(background);
    }
    private   LoginFragment loginFragment   ;

    public LoginFragment getLoginFragment() {
        return loginFragment;
    }

    public  void set(String loginUrl,String registerUrl,String loginTitle,String registerTitle
            ,RequestConfig config,Map<String, Object> map
            ,RequestHelper.FinishListener fl
            ,Class responseClass
            ,Listener listener ){

        loginFragment.setLoginTitle(loginTitle);
    loginFragment.setRegisterTitle(registerTitle);
        loginFragment.setFinishListener(fl);
        // setListener builds the shared Request, so it must run before either form is submitted.
        loginFragment.setListener(responseClass,listener,config,map);
        loginFragment.setLoginUrl(loginUrl);
        loginFragment.setRegisterUrl(registerUrl);
    }
    
    
}
