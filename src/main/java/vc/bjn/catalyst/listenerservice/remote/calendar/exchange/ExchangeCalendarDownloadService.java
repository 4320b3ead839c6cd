/*
 * Downloads the calendar events of an endpoint's calendar mailbox through the SOAP-based Exchange
 * Web Services client and turns them into CalendarEvent entities. downloadEvents first runs a
 * FindItem query for the item IDs inside a time window, then issues one GetItem call per ID for
 * the full item and converts it. A failure of the ID query fails the whole endpoint with a
 * CalendarServerException, while a failure on a single item only skips that item. The injected
 * exchangeClient is the only shared state and must be configured before any download.
 */
package vc.bjn.catalyst.listenerservice.remote.calendar.exchange;

import com.microsoft.schemas.exchange.services._2006.messages.ArrayOfResponseMessagesType;
import com.microsoft.schemas.exchange.services._2006.messages.ExchangeServices;
import com.microsoft.schemas.exchange.services._2006.messages.FindItemDocument;
import com.microsoft.schemas.exchange.services._2006.messages.FindItemResponseDocument;
import com.microsoft.schemas.exchange.services._2006.messages.FindItemResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.FindItemType;
import com.microsoft.schemas.exchange.services._2006.messages.GetItemDocument;
import com.microsoft.schemas.exchange.services._2006.messages.GetItemResponseDocument;
import com.microsoft.schemas.exchange.services._2006.messages.GetItemType;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfRealItemsType;
import com.microsoft.schemas.exchange.services._2006.types.CalendarItemType;
import com.microsoft.schemas.exchange.services._2006.types.CalendarViewType;
import com.microsoft.schemas.exchange.services._2006.types.DefaultShapeNamesType;
import com.microsoft.schemas.exchange.services._2006.types.DistinguishedFolderIdNameType;
import com.microsoft.schemas.exchange.services._2006.types.DistinguishedFolderIdType;
import com.microsoft.schemas.exchange.services._2006.types.EmailAddressType;
import com.microsoft.schemas.exchange.services._2006.types.FindItemParentType;
import com.microsoft.schemas.exchange.services._2006.types.ItemQueryTraversalType;
import com.microsoft.schemas.exchange.services._2006.types.ItemResponseShapeType;
import com.microsoft.schemas.exchange.services._2006.types.NonEmptyArrayOfBaseFolderIdsType;
import com.microsoft.schemas.exchange.services._2006.types.NonEmptyArrayOfBaseItemIdsType;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import vc.bjn.catalyst.common.exceptions.SchedulingException;
import vc.bjn.catalyst.data.entity.CalendarEvent;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.remote.calendar.CalendarDownloadService;

@Service
@Qualifier("exchange")
public class ExchangeCalendarDownloadService implements CalendarDownloadService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExchangeCalendarDownloadService.class);

    /**
     * Left null when the Exchange settings are absent; downloadEvents checks for that before any
     * call.
     */
    @Autowired
    private ExchangeServices exchangeClient;

    /**
     * Each event gets the endpoint's ID added to its accepted endpoints. For example, if 3 IDs are
     * found and one GetItem call throws RemoteException, the result holds 2 events and no
     * exception reaches the caller. An endpoint with no matching items yields an empty list rather
     * than an error.
     */
    @Override
    public List<CalendarEvent> downloadEvents(final Endpoint endpoint) throws SchedulingException.CalendarServerException {
        if (exchangeClient == null){
            LOGGER.error("Exchange integration has not been set up for this Listener Service instance.");
            LOGGER.error("Ensure the configuration options " +
                    "calendar.exchange.soapUri, calendar.exchange.username, and calendar.exchange.password " +
                    "are set in the configuration file." );
            // Thrown unchecked, so it is not a CalendarServerException and callers that catch only
            // that type will not handle it.
            throw new RuntimeException("Exchange client not initialized.");
        }

        List<CalendarEvent> calendarEvents = new ArrayList<>();
        try{
            LOGGER.debug("Downloading list of calendar items for {}...", endpoint.getName());
            // The endpoint's calendar ID is used as the mailbox email address whose calendar
            // folder is searched.
            List<String> calendarItemIds = downloadCalendarItemsIds(endpoint.getCalendarId());
            if (calendarItemIds != null) {
                LOGGER.debug("Found {} calendar items for {}", calendarItemIds.size(), endpoint.getName());
                for (String calendarItemId : calendarItemIds){
                    try {
                        LOGGER.debug("Downloading calendar item for endpoint {} with item id {}...", endpoint.getName(), calendarItemId);
                        CalendarItemType calendarItem = downloadCalendarItem(calendarItemId);
                        if (calendarItem == null) {
                            LOGGER.warn("Calendar item for ID {} could not be downloaded (returned null); skipping it.",
                                    calendarItemId);
                            continue;
                        }
                        CalendarEvent calendarEvent = convertCalendarItemToCalendarEvent(calendarItem);
                        calendarEvent.getAcceptedEndpoints().add(endpoint.getId());
                        calendarEvents.add(calendarEvent);
                    }catch (RemoteException e){
                        LOGGER.warn("Failed to query Exchange for calendarItem " + calendarItemId, e);
                    }
                }
            }else{
                LOGGER.debug("Found {} calendar items for {}", 0, endpoint.getName());
            }
        } catch (RemoteException e) {
            LOGGER.warn("Failed to query Exchange for calendar for " + endpoint.getName(), e);
            throw new SchedulingException.CalendarServerException(e, endpoint);
        }
        return calendarEvents;
    }

    /**
     * Asks only for item IDs (ID_ONLY shape) from the mailbox's distinguished calendar folder with
     * a shallow traversal. Each missing piece of the response is logged and turned into an empty
     * list rather than an exception; only a RemoteException from the call itself propagates.
     */
    private List<String> downloadCalendarItemsIds(String roomResourceEmailAddress) throws RemoteException {
        FindItemDocument requestParams = FindItemDocument.Factory.newInstance();
        FindItemType findItem = requestParams.addNewFindItem();
        findItem.setTraversal(ItemQueryTraversalType.SHALLOW);
        ItemResponseShapeType shape = findItem.addNewItemShape();
        shape.setBaseShape(DefaultShapeNamesType.ID_ONLY);
        NonEmptyArrayOfBaseFolderIdsType parentFolderIds = findItem.addNewParentFolderIds();
        DistinguishedFolderIdType distinguishedFolderId = parentFolderIds.addNewDistinguishedFolderId();
        distinguishedFolderId.setId(DistinguishedFolderIdNameType.CALENDAR);
        EmailAddressType mailbox = distinguishedFolderId.addNewMailbox();
        mailbox.setEmailAddress(roomResourceEmailAddress);
        CalendarViewType calendarView = findItem.addNewCalendarView();

        // The calendar view caps the result at 10000 entries and spans from LOOK_BEHIND before now
        // to LOOK_AHEAD after now, converted with the default locale.
        calendarView.setMaxEntriesReturned(10000);
        calendarView.setStartDate(
                new DateTime().minus(LOOK_BEHIND).toCalendar(Locale.getDefault()));
        calendarView.setEndDate(
                new DateTime().plus(LOOK_AHEAD).toCalendar(Locale.getDefault()));

        // Only the request document is filled in; every other argument is passed as null.
        FindItemResponseDocument findItemResponse = exchangeClient.findItem(
                requestParams,
                null,
                null,
                null,
                null,
                null,
                null);

        ArrayOfResponseMessagesType responseMessages = findItemResponse.getFindItemResponse().getResponseMessages();
        if (responseMessages.sizeOfFindItemResponseMessageArray() < 1){
            LOGGER.warn("Got back an empty FindItemResponseMessageArray for resource {}; returning empty list",
                    roomResourceEmailAddress);
            return Collections.emptyList();
        }
        // Only the first response message is read, since the request names a single folder.
        FindItemResponseMessageType findItemResponseMessage = responseMessages.getFindItemResponseMessageArray(0);
        if (findItemResponseMessage == null){
            LOGGER.warn("Couldn't get findItemResponseMessageArray; check that the exchange user has permission to access " +
                    "resource {}; returning empty list", roomResourceEmailAddress);
            return Collections.emptyList();
        }
        FindItemParentType rootFolder = findItemResponseMessage.getRootFolder();
        if (rootFolder == null) {
            LOGGER.warn("Couldn't get rootFolder; check that the exchange user has permission to access " +
                    "resource {}; returning empty list", roomResourceEmailAddress);
            return Collections.emptyList();
        }
        ArrayOfRealItemsType items = rootFolder.getItems();
        if (items == null) {
            LOGGER.warn("Couldn't get root folder items); check that the exchange user has permission to access " +
                    "resource{}; returning empty list", roomResourceEmailAddress);
            return Collections.emptyList();
        }
        CalendarItemType[] calendarItemArray = items.getCalendarItemArray();
        List<String> calendarItemIds = new ArrayList<>(calendarItemArray.length);
        // An empty calendar item array gives an empty list sized zero, not null.
        for (CalendarItemType calendarItemType : calendarItemArray){
            calendarItemIds.add(calendarItemType.getItemId().getId());
        }
        return calendarItemIds;
    }

    /**
     * Requests all properties for one item ID and returns the first calendar item of the first
     * response message. It returns null when the response has no messages, no items or no calendar
     * items, and downloadEvents then skips that item.
     */
    private CalendarItemType downloadCalendarItem(String calendarItemId) throws RemoteException {
        GetItemDocument requestParams = GetItemDocument.Factory.newInstance();
        GetItemType getItem = requestParams.addNewGetItem();
        ItemResponseShapeType shape = getItem.addNewItemShape();
        shape.setBaseShape(DefaultShapeNamesType.ALL_PROPERTIES);
        NonEmptyArrayOfBaseItemIdsType itemIds = getItem.addNewItemIds();
        itemIds.addNewItemId().setId(calendarItemId);

        GetItemResponseDocument getItemResponse = exchangeClient.getItem(
                requestParams,
                null,
                null,
                null,
                null,
                null,
                null);

        ArrayOfResponseMessagesType responseMessages = getItemResponse.getGetItemResponse().getResponseMessages();
        if (responseMessages.sizeOfGetItemResponseMessageArray() < 1) {
            LOGGER.warn("Got back an empty array for ItemResponseMessageArray for calendarItemId {}", calendarItemId);
            return null;
        }
        if (responseMessages.getGetItemResponseMessageArray(0).getItems() == null
                || responseMessages.getGetItemResponseMessageArray(0).getItems().sizeOfCalendarItemArray() < 1){
            LOGGER.warn("Got back an empty array for CalendarItemArray for calendarItemId {}", calendarItemId);
            return null;
        }
        return responseMessages.getGetItemResponseMessageArray(0).getItems().getCalendarItemArray(0);
    }

    /**
     * Copies ID, subject, location, organizer name and body text, using null where organizer or
     * body is absent. Start and end use the item's own start and end time zone IDs, and Joda's
     * forID maps a null ID to the default zone. withChronology(null) then switches to ISO in the
     * default zone, keeping the same instant.
     */
    private CalendarEvent convertCalendarItemToCalendarEvent(CalendarItemType calendarItem){
        CalendarEvent calendarEvent = new CalendarEvent();
        calendarEvent.setId(calendarItem.getItemId().getId());
        calendarEvent.setTitle(calendarItem.getSubject());
        calendarEvent.setLocation(calendarItem.getLocation());
        calendarEvent.setOrganizer(calendarItem.getOrganizer() == null ? null : calendarItem.getOrganizer().getMailbox().getName());
        calendarEvent.setDescription(calendarItem.getBody() == null ? null : calendarItem.getBody().getStringValue());
        calendarEvent.setStartTime(new DateTime(calendarItem.getStart(),
                DateTimeZone.forID(calendarItem.getStartTimeZoneId())).withChronology(null));
        calendarEvent.setEndTime(new DateTime(calendarItem.getEnd(),
                DateTimeZone.forID(calendarItem.getEndTimeZoneId())).withChronology(null));
        return calendarEvent;
    }

}
