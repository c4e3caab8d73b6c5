package in.lorrorio.buddybuzzer.BusEvents;

/**
 * Event when uid fetching is complete.
 */
public class UidFetchComplete {
}
