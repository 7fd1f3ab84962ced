/*
 * Callback interface that receives a single string response.
 */
package fr.welralin.webrtcclient;

public interface MainHelper {


    void onResponse(String data);



}
