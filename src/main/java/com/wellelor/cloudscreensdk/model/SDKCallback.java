package com.wellelor.cloudscreensdk.model;

public interface SDKCallback {
    /**
     * 获取返回结果
     *
     * @param code    结果码
     * @param info    成功或失败的文字描述
     */
    public void onResult(int code, String info);
}
