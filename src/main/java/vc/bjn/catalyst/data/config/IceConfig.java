package vc.bjn.catalyst.data.config;

/**
 * Where the ICE (API) server is, as configured by api.uri and api.name.
 */
public class IceConfig
{
    public IceConfig()
    {
    }

    //region apiUri

    private String apiUri;

    public String getApiUri()
    {
        return this.apiUri;
    }

    public void setApiUri(String apiUri)
    {
        this.apiUri = apiUri;
    }

    //endregion

    //region apiHostName

    private String apiHostName;

    public String getApiHostName()
    {
        return this.apiHostName;
    }

    public void setApiHostName(String apiHostName)
    {
        this.apiHostName = apiHostName;
    }

    //endregion

    @Override
    public String toString()
    {
        return "IceConfig [apiUri=" + this.apiUri + ", apiHostName=" + this.apiHostName + "]";
    }
}
