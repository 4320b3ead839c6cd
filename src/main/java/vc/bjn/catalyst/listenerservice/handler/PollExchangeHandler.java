/*
 * Handles a PollExchange command by passing its endpoints to
 * ExchangeCalendarPollingService.pollForUpdates. The map of CalendarDownloadResult values it
 * returns, keyed by String, is stored unchanged in the result. The command's enterprise id is
 * copied onto the result as well.
 */
package vc.bjn.catalyst.listenerservice.handler;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.exceptions.ListenerException;
import vc.bjn.catalyst.data.message.command.PollExchange;
import vc.bjn.catalyst.data.message.result.CalendarDownloadResult;
import vc.bjn.catalyst.data.message.result.PollExchangeResult;
import vc.bjn.catalyst.listenerservice.remote.calendar.exchange.ExchangeCalendarPollingService;

@Component
public class PollExchangeHandler implements Handler<PollExchange, PollExchangeResult> {
    @Autowired
    private ExchangeCalendarPollingService exchangeCalendarPollingService;

    @Override
    public PollExchangeResult handle(PollExchange command) throws ListenerException.RemoteCommandException {
        PollExchangeResult result = new PollExchangeResult();
        // The enterprise id is copied straight from the command, so the result carries the same id
        // as the request.
        result.setEnterpriseId(command.getEnterpriseId());
        Map<String, CalendarDownloadResult> calendarEvents = exchangeCalendarPollingService
                .pollForUpdates(command.getEndpoints());
        result.setCalendarDownloadResults(calendarEvents);

        return result;
    }

    @Override
    public Class<PollExchange> getCommandClass() {
        return PollExchange.class;
    }
}
