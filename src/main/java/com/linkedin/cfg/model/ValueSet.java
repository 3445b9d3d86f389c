/*
 * Stores an unordered set of strings that may contain variables. getVariables unions each
 * element's variables from the VariableStrategy, and replace rewrites every element.
 * constructValue returns a new set, separate from the stored strings. getConfiguration hands out
 * the internal set, which VariableUtils.mapVariables fills directly.
 */
package com.linkedin.cfg.model;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ValueSet extends Value {
    private final Set<String> _values = new HashSet<String>();

    public ValueSet() {
        super(Type.SET);
    }

    public ValueSet(Set<String> values) {
        super(Type.SET);
        // The elements are copied, so the new value never shares its set with the argument;
        // deepCopy depends on this.
        _values.addAll(values);
    }

    @Override
    public Set<String> getConfiguration() {
        return _values;
    }

    @Override
    public Set<Object> constructValue(ClassLoader classLoader, Map<String, Object> objects) throws Exception {
        Set<Object> set = new HashSet<Object>();
        for (Object v : _values) {
            if (Value.class.isAssignableFrom(v.getClass())) {
                set.add(constructValue(classLoader, v, objects));
            } else {
                set.add(v);
            }
        }
        return set;
    }

    @Override
    public Set<String> getVariables(VariableStrategy strategy) {
        Set<String> result = new HashSet<String>();
        for (String value : _values) {
            result.addAll(strategy.obtainVariables(value));
        }
        return result;
    }

    @Override
    public void replace(VariableStrategy strategy, String variable, Object value) {
        // Results are collected in a new set first, so elements that become equal collapse. For
        // example, a-${v} and a-1 with v replaced by 1 leave a single element, a-1.
        Set<String> result = new HashSet<String>();
        for (String v : _values) {
            result.add(strategy.replace(v, variable, value));
        }
        _values.clear();
        _values.addAll(result);
    }

    @Override
    public Value deepCopy() {
        return new ValueSet(_values);
    }

    @Override
    public String toString() {
        // There are no brackets: elements are quoted and comma-joined in set order, so {x, y}
        // prints as "x","y" and an empty set prints as an empty string.
        StringBuilder builder = new StringBuilder();
        for (String value : _values) {
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append("\"").append(value).append("\"");
        }
        return builder.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ValueSet)) return false;

        ValueSet valueSet = (ValueSet) o;

        return _values.equals(valueSet._values);
    }

    @Override
    public int hashCode() {
        return _values.hashCode();
    }
}
