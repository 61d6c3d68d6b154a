/*
 * The reply of the devops server's login: {"data": {"access_token": "..."}}.
 */
package kd.bos.mservice.form.auditlog;

public class LoginResult {
    private LoginData data;

    public LoginData getData() {
        return data;
    }

    public void setData(LoginData data) {
        this.data = data;
    }

    public static class LoginData {
        private String access_token;

        /**
         * The accessors keep the snake_case key in their names, so a bean-style JSON binder maps
         * access_token to this property. A camel-case rename would leave the token null.
         */
        public String getAccess_token() {
            return access_token;
        }

        public void setAccess_token(String access_token) {
            this.access_token = access_token;
        }
    }
}
