package com.wellelor.cloudscreensdk.model;

public interface ResultCallback {
    void onResult(Boolean success, String req, String data);
}
