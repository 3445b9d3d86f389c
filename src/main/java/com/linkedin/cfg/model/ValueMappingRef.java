/*
 * Describes a lookup of one key in a map-valued Value, with an optional default. Only the
 * accessors, getVariables and deepCopy take part in processing. constructValue and replace throw
 * UnsupportedOperationException. VariableUtils.resolve turns a required property carrying this
 * value into a SubkeyResolvable built from its three parts.
 */
package com.linkedin.cfg.model;

import java.util.Map;
import java.util.Set;

public class ValueMappingRef extends Value {
    private final Value _mapRef;
    private final String _key;
    /**
     * May be null; deepCopy passes a null default through as null.
     */
    private final Value _default;

    public ValueMappingRef(Value mapRef, String key, Value defaultValue) {
        super(Type.NULL);
        _mapRef = mapRef;
        _key = key;
        _default = defaultValue;
    }

    @Override
    public ValueMappingRef getConfiguration() {
        return this;
    }

    public Value getMapRef() {
        return _mapRef;
    }

    public String getKey() {
        return _key;
    }

    public Value getDefault() {
        return _default;
    }

    @Override
    public Object constructValue(ClassLoader classLoader, Map<String, Object> objects) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<String> getVariables(VariableStrategy strategy) {
        // Only the map reference's variables count; the key and the default add none.
        return _mapRef.getVariables(strategy);
    }

    @Override
    public void replace(VariableStrategy strategy, String variable, Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Value deepCopy() {
        Value defaultValue = _default;
        if (defaultValue != null) {
            defaultValue = defaultValue.deepCopy();
        }
        return new ValueMappingRef(_mapRef.deepCopy(), _key, defaultValue);
    }

    @Override
    public String toString() {
        return "<MappingRef map=" + _mapRef + ", key=" + _key + ">";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ValueMappingRef)) return false;

        ValueMappingRef valueMappingRef = (ValueMappingRef) o;

        // The default is not compared, and hashCode leaves it out as well, so two refs that differ
        // only in their default are equal.
        return _mapRef.equals(valueMappingRef._mapRef) && _key.equals(valueMappingRef._key);
    }

    @Override
    public int hashCode() {
        return ValueRuntimeResolvable.class.hashCode() + _mapRef.hashCode() + _key.hashCode();
    }
}
