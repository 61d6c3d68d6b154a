/*
 * The reply of the devops server's app-token request: {"data": {"app_token": "..."}}.
 */
package kd.bos.mservice.form.auditlog;

public class TokenResult {
    private TokenData data;

    public TokenData getData() {
        return data;
    }

    public void setData(TokenData data) {
        this.data = data;
    }

    public static class TokenData {
        private String app_token;

        /**
         * The accessors keep the snake_case key in their names, so a bean-style JSON binder maps
         * app_token to this property. A camel-case rename would leave the token null.
         */
        public String getApp_token() {
            return app_token;
        }

        public void setApp_token(String app_token) {
            this.app_token = app_token;
        }
    }
}
