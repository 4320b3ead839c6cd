package vc.bjn.catalyst.data.entity;

/**
 * An entity whose password is encrypted with a key taken from one of its own fields.
 */
public interface SelfTwoWayEncryptable extends HasPassword
{
    /**
     * @return the value of the key field
     */
    String getKey();

    /**
     * @return the name of the field the key is taken from
     */
    String getKeyField();
}
