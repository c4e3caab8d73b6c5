package io.github.fendalor.anarch;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Callback for loaded values.
 */
public interface ValuesHandler {
    /**
     * Invoked with the loaded values.
     */
    public void onValuesLoaded(ArrayList<HashMap<String, String>> userProperties);
}
