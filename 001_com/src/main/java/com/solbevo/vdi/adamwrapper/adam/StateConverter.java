package com.solbevo.vdi.adamwrapper.adam;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps the values of an enum to the strings stored for them in ADAM and back. The strings run in
 * step with the values array; without strings, the enum names are stored. A string that matches
 * no value reads back as the default state (null when none was given).
 */
public class StateConverter<E extends Enum<E>> {

    private final E[] states;
    private final String[] strings;
    private final E defaultState;

    public StateConverter(E[] states, String[] strings, E defaultState) {
        if (strings.length != states.length) {
            throw new IllegalArgumentException("StateConverter needs one string per state: " + states.length
                    + " states, " + strings.length + " strings");
        }
        this.states = states.clone();
        this.strings = strings.clone();
        this.defaultState = defaultState;
    }

    public StateConverter(E[] states, E defaultState) {
        this(states, names(states), defaultState);
    }

    public StateConverter(E[] states) {
        this(states, names(states), null);
    }

    private static String[] names(Enum<?>[] states) {
        String[] names = new String[states.length];
        for (int i = 0; i < states.length; i++) {
            names[i] = states[i].name();
        }
        return names;
    }

    /**
     * @return the state stored as the given string; the default state for null or an unknown
     *         string. An exact match wins over one that ignores case.
     */
    public E getState(String value) {
        if (value == null) {
            return defaultState;
        }
        String trimmed = value.trim();
        for (int i = 0; i < strings.length; i++) {
            if (strings[i].equals(trimmed)) {
                return states[i];
            }
        }
        for (int i = 0; i < strings.length; i++) {
            if (strings[i].equalsIgnoreCase(trimmed)) {
                return states[i];
            }
        }
        return defaultState;
    }

    /**
     * @return the string stored for the state; null for a null state
     */
    public String getString(E state) {
        if (state == null) {
            return null;
        }
        // The first position holding the state wins, so two states sharing a string both map
        // back to the first of them.
        for (int i = 0; i < states.length; i++) {
            if (states[i] == state) {
                return strings[i];
            }
        }
        return null;
    }

    public List<E> getStates(List<String> values) {
        List<E> result = new ArrayList<E>();
        if (values != null) {
            for (String value : values) {
                E state = getState(value);
                if (state != null) {
                    result.add(state);
                }
            }
        }
        return result;
    }

    public List<String> getStrings(List<E> values) {
        List<String> result = new ArrayList<String>();
        if (values != null) {
            for (E value : values) {
                String s = getString(value);
                if (s != null) {
                    result.add(s);
                }
            }
        }
        return result;
    }

    public E getDefaultState() {
        return defaultState;
    }
}
