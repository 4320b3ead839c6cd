package vc.bjn.catalyst.data.entity;

/**
 * An entity that carries a (usually encrypted) password.
 */
public interface HasPassword
{
    /**
     * The value may be plain or encrypted; the type does not say which.
     */
    String getPassword();

    void setPassword(String password);
}
