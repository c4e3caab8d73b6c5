package io.github.fendalor.anarch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds one result map per match of the base expression. Every call returns the builder, so the
 * rules chain.
 */
public class RegexValueMatchBuilder extends MatchBuilder {

    private static final Pattern GROUP_REFERENCE = Pattern.compile("\\$(\\d+)");

    private Pattern base;
    private boolean once = false;
    private final HashMap<String, String> preFills = new HashMap<String, String>();
    private final ArrayList<Fill> fills = new ArrayList<Fill>();
    private final ArrayList<Fill> onceFills = new ArrayList<Fill>();

    /**
     * Each match of expr in the text gives one result.
     */
    public RegexValueMatchBuilder base_exp(String expr) {
        base = Pattern.compile(expr);
        return this;
    }

    /**
     * Every result starts with key set to value.
     */
    public RegexValueMatchBuilder pre_fill(String key, String value) {
        preFills.put(key, value);
        return this;
    }

    /**
     * key takes this group of the base match; 0 is the whole match.
     */
    public RegexValueMatchBuilder fill(String key, int group) {
        fills.add(new Fill(key, group, null, null));
        return this;
    }

    /**
     * key takes group 1 of expr searched in the whole text, or def when it does not match. $N in
     * expr stands for group N of the base match, taken literally.
     */
    public RegexValueMatchBuilder fill(String key, String expr, String def) {
        fills.add(new Fill(key, 0, expr, def));
        return this;
    }

    /**
     * key takes group 1 of expr matched once in the whole text, or def, in every result.
     */
    public RegexValueMatchBuilder fill_once(String key, String expr, String def) {
        onceFills.add(new Fill(key, 0, expr, def));
        return this;
    }

    /**
     * Keeps only the first match.
     */
    public RegexValueMatchBuilder once() {
        once = true;
        return this;
    }

    @Override
    protected ArrayList<HashMap<String, String>> processResultText(String resultText) {
        HashMap<String, String> common = new HashMap<String, String>(preFills);
        for (Fill fill : onceFills)
            common.put(fill.key, fill.search(fill.expr, resultText));

        ArrayList<HashMap<String, String>> results = new ArrayList<HashMap<String, String>>();
        Matcher match = base.matcher(resultText);
        while (match.find()) {
            HashMap<String, String> result = new HashMap<String, String>(common);
            for (Fill fill : fills)
                result.put(fill.key, fill.value(match, resultText));
            results.add(result);
            if (once)
                break;
        }
        return results;
    }

    private static class Fill {
        final String key;
        final int group;
        final String expr;
        final String def;

        Fill(String key, int group, String expr, String def) {
            this.key = key;
            this.group = group;
            this.expr = expr;
            this.def = def;
        }

        String value(Matcher match, String text) {
            if (expr == null)
                return match.group(group);
            StringBuffer resolved = new StringBuffer();
            Matcher reference = GROUP_REFERENCE.matcher(expr);
            while (reference.find()) {
                String part = match.group(Integer.parseInt(reference.group(1)));
                reference.appendReplacement(resolved,
                        Matcher.quoteReplacement(Pattern.quote(part == null ? "" : part)));
            }
            reference.appendTail(resolved);
            return search(resolved.toString(), text);
        }

        String search(String pattern, String text) {
            Matcher found = Pattern.compile(pattern).matcher(text);
            return found.find() ? found.group(1) : def;
        }
    }
}
