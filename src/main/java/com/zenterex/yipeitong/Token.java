/*
 * Holds the six fields of a token reply as strings, and toString prints each one quoted for
 * logging.
 */
package com.zenterex.yipeitong;

public class Token {

    public String access_token;
    public String token_type;
    public String refresh_token;
    /**
     * Kept as text, so any arithmetic on the lifetime needs parsing first.
     */
    public String expires_in;
    public String scope;
    public String jti;

    @Override
    public String toString() {
        return "Token{" +
                "access_token='" + access_token + '\'' +
                ", token_type='" + token_type + '\'' +
                ", refresh_token='" + refresh_token + '\'' +
                ", expires_in='" + expires_in + '\'' +
                ", scope='" + scope + '\'' +
                ", jti='" + jti + '\'' +
                '}';
    }
}
