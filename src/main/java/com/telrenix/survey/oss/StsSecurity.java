/*
 * Holds the three parts of a temporary credential, which fastjson fills from the JSON keys named
 * in the annotations. A key missing from the JSON leaves its field null. The key id, the secret
 * and the security token are used together when a client signs its requests.
 */
package com.telrenix.survey.oss;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * STS临时令牌: the data of the server's /upload/generator-token answer.
 */
public class StsSecurity {
    @JSONField(name = "accessKeyId")
    private String accessKeyId;
    @JSONField(name = "accessKeySecret")
    private String accessKeySecret;
    @JSONField(name = "securityToken")
    private String securityToken;

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    public void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    public void setAccessKeySecret(String accessKeySecret) {
        this.accessKeySecret = accessKeySecret;
    }

    public void setSecurityToken(String securityToken) {
        this.securityToken = securityToken;
    }
}
