package in.lorrorio.buddybuzzer.BusEvents;

/**
 * Event when DataList is changed.
 */
public class DataListChangeEvent {
}
