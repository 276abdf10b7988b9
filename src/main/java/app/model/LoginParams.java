package app.model;

/**
 * What a login or a registration sends: the account, this install's unique id, the SDK's config
 * path and, to register, an e-mail address.
 */
public class LoginParams {
    private String username;
    private String pwd;
    private String uniqueId;
    private String configPath;
    private String email;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setConfigPath(String configPath) {
        this.configPath = configPath;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
