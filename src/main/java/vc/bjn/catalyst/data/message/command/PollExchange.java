/*
 * Command that sends an enterprise id and the full Endpoint objects whose calendars are to be
 * read. It is answered with a PollExchangeResult that maps endpoint ids to download results.
 */
package vc.bjn.catalyst.data.message.command;

import java.util.List;

import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.message.result.PollExchangeResult;

/**
 * Asks for the Exchange calendar events of an enterprise's endpoints.
 */
public class PollExchange implements RemoteCommand<PollExchangeResult>
{
    public PollExchange()
    {
    }

    //region enterpriseId

    private String enterpriseId;

    public String getEnterpriseId()
    {
        return this.enterpriseId;
    }

    public void setEnterpriseId(String enterpriseId)
    {
        this.enterpriseId = enterpriseId;
    }

    //endregion

    //region endpoints

    private List<Endpoint> endpoints;

    /**
     * Returns the stored list itself; it is null until set, since the field has no initial value.
     */
    public List<Endpoint> getEndpoints()
    {
        return this.endpoints;
    }

    public void setEndpoints(List<Endpoint> endpoints)
    {
        this.endpoints = endpoints;
    }

    //endregion

    @Override
    public Class<PollExchangeResult> getResultClass()
    {
        return PollExchangeResult.class;
    }

    @Override
    public String getName()
    {
        // Yields "PollExchange", the runtime simple class name.
        return this.getClass().getSimpleName();
    }

    @Override
    public String toString()
    {
        // Each endpoint prints through Endpoint.toString, which leaves out its password.
        return "PollExchange [enterpriseId=" + this.enterpriseId + ", endpoints=" + this.endpoints + "]";
    }
}
