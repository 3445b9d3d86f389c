/*
 * Holds one mutable string that may contain variables. replace stores the strategy's substituted
 * text, and constructValue returns the current string.
 */
package com.linkedin.cfg.model;

import java.util.Map;
import java.util.Set;

public class ValueString extends Value {
    private String _value;

    public ValueString(String value) {
        super(Type.SIMPLE);
        // This check runs only when assertions are enabled. Otherwise a null gets through, and
        // equals and hashCode later throw NullPointerException.
        assert (value != null);
        _value = value;
    }

    @Override
    public String getConfiguration() {
        return _value;
    }

    @Override
    public String constructValue(ClassLoader classLoader, Map<String, Object> objects) throws Exception {
        return _value;
    }

    @Override
    public Set<String> getVariables(VariableStrategy strategy) {
        return strategy.obtainVariables(_value);
    }

    @Override
    public void replace(VariableStrategy strategy, String variable, Object value) {
        // equals and hashCode read _value, so this changes the instance's hash.
        _value = strategy.replace(_value, variable, value);
    }

    @Override
    public Value deepCopy() {
        return new ValueString(_value);
    }

    @Override
    public String toString() {
        return _value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ValueString)) return false;

        ValueString that = (ValueString) o;

        return _value.equals(that._value);
    }

    @Override
    public int hashCode() {
        return _value.hashCode();
    }
}
