package in.lorrorio.buddybuzzer.BusEvents;

/**
 * Event when a friends list page is done.
 */
public class FriendsListPageDoneEvent {
}
