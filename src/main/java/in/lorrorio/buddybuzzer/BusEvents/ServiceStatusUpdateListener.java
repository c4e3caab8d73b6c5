package in.lorrorio.buddybuzzer.BusEvents;

/**
 * Event carrying a status code and message for the top message bar.
 */
public class ServiceStatusUpdateListener {
    private final int id;
    private final String msg;

    public ServiceStatusUpdateListener(int id, String msg) {
        this.id = id;
        this.msg = msg;
    }

    public int getId() {
        return id;
    }

    public String getMsg() {
        return msg;
    }
}
