/*
 * Callback that receives a success flag, a message and a data string.
 */
package com.wellelor.cloudscreensdk.model;

public interface ResultCallback {
    void onResult(Boolean success, String msg, String data);
}
