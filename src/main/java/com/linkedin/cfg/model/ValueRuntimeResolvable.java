/*
 * Shared singleton with no variables that ignores replacement, copies to itself and equals any
 * instance of its class. Calling constructValue always throws, so this marker must not reach
 * object construction.
 */
package com.linkedin.cfg.model;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/* A marker value indicating that the actual value is resolved at runtime */
public class ValueRuntimeResolvable extends Value {
    public static final ValueRuntimeResolvable INSTANCE = new ValueRuntimeResolvable();

    /**
     * The constructor is private so that INSTANCE stays the only object, which lets deepCopy and
     * getConfiguration return it.
     */
    private ValueRuntimeResolvable() {
        super(Type.NULL);
    }

    @Override
    public ValueRuntimeResolvable getConfiguration() {
        return INSTANCE;
    }

    @Override
    public Object constructValue(ClassLoader classLoader, Map<String, Object> objects) throws Exception {
        throw new RuntimeException("Should not be created");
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
        return "<RuntimeResolvable>";
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ValueRuntimeResolvable;
    }

    @Override
    public int hashCode() {
        return ValueRuntimeResolvable.class.hashCode();
    }
}
