package com.linkedin.cfg.model;

import java.util.Set;

/**
 * Defines how variables are found in, substituted into, and wrapped for a value.
 */
public interface VariableStrategy {

    Set<String> obtainVariables(Object value);

    <T> T replace(T value, String variable, Object replacement);

    String wrap(String variable);

    String getBefore();

    String getAfter();

    /**
     * The number of variables in the string.
     */
    int getCount(String str);

    /**
     * The regular expression that matches a string holding count variables.
     */
    String getPattern(int count);
}
