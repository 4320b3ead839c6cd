/*
 * Mutable bean for one controlled room system: where to reach it, which control and signaling
 * protocols to use, its credentials and its calendar id. As a SelfTwoWayEncryptable, it gives its
 * own username as the key for its password and names the property that key comes from. Both of
 * those getters are kept out of JSON.
 */
package vc.bjn.catalyst.data.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.net.InetAddress;

import vc.bjn.catalyst.common.enums.AddressStyle;
import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.SignalingProtocol;

/**
 * A room system the Listener Service controls, and the room's calendar.
 * Its password is encrypted with its username as the key (see SelfKeyProvider).
 */
public class Endpoint implements SelfTwoWayEncryptable
{
    public Endpoint()
    {
    }

    //region id

    private String id;

    public String getId()
    {
        return this.id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    //endregion

    //region name

    private String name;

    public String getName()
    {
        return this.name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    //endregion

    //region ipAddress

    private InetAddress ipAddress;

    /**
     * May be null; RemoteCommandException then describes the endpoint with "no address".
     */
    public InetAddress getIpAddress()
    {
        return this.ipAddress;
    }

    public void setIpAddress(InetAddress ipAddress)
    {
        this.ipAddress = ipAddress;
    }

    //endregion

    //region port

    private Integer port;

    /**
     * Null when the endpoint names no port; ControlProtocol.getDefaultControlPort gives the port
     * for that case, 80 or 22 depending on the protocol.
     */
    public Integer getPort()
    {
        return this.port;
    }

    public void setPort(Integer port)
    {
        this.port = port;
    }

    //endregion

    //region controlProtocol

    private ControlProtocol controlProtocol;

    public ControlProtocol getControlProtocol()
    {
        return this.controlProtocol;
    }

    public void setControlProtocol(ControlProtocol controlProtocol)
    {
        this.controlProtocol = controlProtocol;
    }

    //endregion

    //region signalingProtocol

    private SignalingProtocol signalingProtocol;

    /**
     * Null means no preference; SignalingProtocol.getForEndpoint then returns its auto value.
     */
    public SignalingProtocol getSignalingProtocol()
    {
        return this.signalingProtocol;
    }

    public void setSignalingProtocol(SignalingProtocol signalingProtocol)
    {
        this.signalingProtocol = signalingProtocol;
    }

    //endregion

    //region addressStyle

    private AddressStyle addressStyle;

    public AddressStyle getAddressStyle()
    {
        return this.addressStyle;
    }

    public void setAddressStyle(AddressStyle addressStyle)
    {
        this.addressStyle = addressStyle;
    }

    //endregion

    //region username

    private String username;

    public String getUsername()
    {
        return this.username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    //endregion

    //region password

    private String password;

    public String getPassword()
    {
        return this.password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    //endregion

    //region calendarId

    private String calendarId;

    public String getCalendarId()
    {
        return this.calendarId;
    }

    public void setCalendarId(String calendarId)
    {
        this.calendarId = calendarId;
    }

    //endregion

    //region self key

    @Override
    @JsonIgnore
    public String getKey()
    {
        // Returns the username itself, so the key changes whenever setUsername does, and it is
        // null while no username is set.
        return this.username;
    }

    @Override
    @JsonIgnore
    public String getKeyField()
    {
        // Must name the property getKey reads; renaming the username field without updating this
        // string breaks the match.
        return "username";
    }

    //endregion

    @Override
    public String toString()
    {
        // Lists every field except the password; ipAddress prints in InetAddress's host
        // name/address form.
        return "Endpoint [id=" + this.id + ", name=" + this.name + ", ipAddress=" + this.ipAddress + ", port=" + this.port + ", controlProtocol=" + this.controlProtocol + ", signalingProtocol=" + this.signalingProtocol + ", addressStyle=" + this.addressStyle + ", username=" + this.username + ", calendarId=" + this.calendarId + "]";
    }
}
