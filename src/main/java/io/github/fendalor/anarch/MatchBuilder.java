package io.github.fendalor.anarch;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Turns result text into a list of key/value maps.
 */
public abstract class MatchBuilder {

    /**
     * Processes resultText as the entire dataset.
     * It is left to the implementation to define the parsing details.
     */
    protected abstract ArrayList<HashMap<String,String>> processResultText(String resultText );
}
