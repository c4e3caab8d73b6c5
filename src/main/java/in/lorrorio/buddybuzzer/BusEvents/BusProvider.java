package in.lorrorio.buddybuzzer.BusEvents;

import com.squareup.otto.Bus;

/**
 * The one event bus that all components post to and subscribe on.
 */
public final class BusProvider {
    private static final Bus BUS = new Bus();

    private BusProvider() {
    }

    public static Bus getInstance() {
        return BUS;
    }
}
