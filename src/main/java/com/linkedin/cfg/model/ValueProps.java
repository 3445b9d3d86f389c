/*
 * Wraps a java.util.Properties table whose values are strings that may hold variables. Variables
 * are found and substituted by passing each property value through the given VariableStrategy;
 * keys are never examined. Both getConfiguration and constructValue return the internal table
 * itself, so edits made through either change this value.
 */
package com.linkedin.cfg.model;

import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ValueProps extends Value {
    private final Properties _values = new Properties();

    public ValueProps() {
        super(Type.PROPS);
    }

    public ValueProps(Properties values) {
        super(Type.PROPS);
        // Copies the entries into this value's own table, so later changes to the argument do not
        // reach it; deepCopy relies on this.
        _values.putAll(values);
    }

    @Override
    public Properties getConfiguration() {
        return _values;
    }

    @Override
    public Properties constructValue(ClassLoader classLoader, Map<String, Object> objects) throws Exception {
        return _values;
    }

    @Override
    public Set<String> getVariables(VariableStrategy strategy) {
        Set<String> result = new HashSet<String>();
        for (Object v : _values.values()) {
            // Each value is cast to String, so a non-String entry fails here with
            // ClassCastException.
            result.addAll(strategy.obtainVariables((String)v));
        }
        return result;
    }

    @Override
    public void replace(VariableStrategy strategy, String variable, Object value) {
        // The table is rebuilt from a snapshot so that the loop never iterates the table it is
        // writing to.
        Properties snapshot = new Properties();
        snapshot.putAll(_values);
        _values.clear();
        for (Map.Entry<Object, Object> entry : snapshot.entrySet()) {
            _values.put(entry.getKey(), strategy.replace((String)entry.getValue(), variable, value));
        }
    }

    @Override
    public Value deepCopy() {
        return new ValueProps(_values);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        for (Map.Entry<Object, Object> entry : _values.entrySet()) {
            if (builder.length() != 1) {
                builder.append(", ");
            }
            builder.append(entry);
        }
        builder.append("]");
        return builder.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ValueProps)) return false;

        ValueProps valueProps = (ValueProps) o;

        return _values.equals(valueProps._values);
    }

    @Override
    public int hashCode() {
        return _values.hashCode();
    }
}
