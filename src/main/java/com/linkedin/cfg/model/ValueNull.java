/*
 * Represents an explicit null as one shared instance: it builds to null, has no variables, ignores
 * replacement, and deepCopy and getConfiguration return that same NULL object.
 */
package com.linkedin.cfg.model;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class ValueNull extends Value {
    public static final ValueNull NULL = new ValueNull();

    /**
     * The constructor is private, so NULL is the only instance, yet equals still accepts any
     * ValueNull.
     */
    private ValueNull() {
        super(Type.NULL);
    }

    @Override
    public ValueNull getConfiguration() {
        return NULL;
    }

    @Override
    public Object constructValue(ClassLoader classLoader, Map<String, Object> objects) throws Exception {
        return null;
    }

    @Override
    public Set<String> getVariables(VariableStrategy strategy) {
        return Collections.emptySet();
    }

    @Override
    public void replace(VariableStrategy strategy, String variable, Object value) {
    }

    @Override
    public Value deepCopy() {
        return this;
    }

    @Override
    public String toString() {
        return "null";
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ValueNull;
    }

    @Override
    public int hashCode() {
        return ValueNull.class.hashCode();
    }
}
