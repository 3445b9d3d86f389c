package com.linkedin.cfg.impl;

import com.linkedin.cfg.model.Property;
import com.linkedin.cfg.model.Resolvable;
import com.linkedin.cfg.model.ResolvedProperty;
import com.linkedin.cfg.model.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * static methods common to various implementations of ApplicationConfiguration
 *
 */
public class PropertyUtils {
    /**
     * give the list of valid properties based on the fact that some properties need to be removed
     * in a cascade fashion (i.e. since they depend upon something that is inherently invalid they
     * should be removed as well)
     * @param base the list of properties we are trying to decide upon
     * @param override the list of properties which always win
     * @return the final list of properties
     */
    public static List<Property> effective(List<? extends Property> base, List<? extends Property> override) {
        // Candidates still undecided; anything pulled into the result is removed so it is not
        // matched again.
        Set<? extends Property> candidates = new HashSet<Property>(base);
        List<Property> result = new ArrayList<Property>(override);
        // Caches each value's variable set, so getVariables runs once per distinct value across
        // all passes.
        Map<Value, Set<String>> map = new HashMap<Value, Set<String>>();
        boolean done = false;
        List<Property> added = new ArrayList<Property>(override);
        // Each pass finds base properties that reference a name added in the previous pass, and
        // stops when a pass adds nothing. For example, if override holds a, and base has b using
        // ${a} and c using ${b}, the first pass adds b and the second adds c.
        while (!done) {
            List<Property> dependents = new ArrayList<Property>();
            done = true;
            for (Property op : added) {
                String name = op.getName();

                for (Property bp : candidates) {
                    Value value = bp.getValue();

                    if (bp instanceof ResolvedProperty) {
                        // Dependencies are judged on the unresolved value, since a resolved value
                        // no longer names its variables.
                        value = ((ResolvedProperty)bp).getOriginal();
                    }

                    // Base properties without a value can never depend on anything and are
                    // skipped.
                    if (result.contains(bp) || value == null) {
                        continue;
                    }

                    Set<String> variables = map.get(value);
                    if (variables == null) {
                        map.put(value, variables = value.getVariables());
                    }
                    if (variables.contains(name)) {
                        dependents.add(bp);
                        done = false;
                    }
                }
            }
            added = dependents;
            candidates.removeAll(dependents);
            // Earlier entries win in merge, so a name already in the result is not replaced by a
            // dependent base property.
            result = merge(result, dependents);
        }

        return result;
    }

    /**
     * given a group of lists merge them, so the final list is the 
     * sum of all lists not containing common properties, which are only
     * represented once (ordering of input is important here with the first list
     * being of a higher priority)
     * @param lists
     * @return the merged list
     */
    @SuppressWarnings("unchecked")
    public static <T extends Property> List<T> merge(List<? extends Property>... lists) {
        // Only the first occurrence of each name is kept. Given lists [a1, b1] and [a2, c2], the
        // result is [a1, b1, c2].
        Set<String> keys = new HashSet<String>();
        List<T> result = new ArrayList();

        for (List<? extends Property> list : lists) {
            for (Property property : list) {
                if (!keys.contains(property.getName())) {
                    keys.add(property.getName());
                    result.add((T) property);
                }
            }
        }


        return result;
    }


    /**
     * create of deep copy of a list of properties
     * @param list the list to copy
     * @return the deep copied list of properties
     */
    public static List<Property> copy(List<? extends Property> list) {
        List<Property> result = new ArrayList<Property>();
        for (Property property : list) {
            result.add(property.deepCopy());
        }
        return result;
    }



    /**
     * remove all resolved properties whose value does not contribute(or is contributed to by)
     * with properties in the given list
     * @param base the list of resolved properties from which to trim
     * @param with the list of properties to trim with (usually the configuration's available properties)
     * @return a trimmed list of resolved properties
     */
    public static List<ResolvedProperty> trim(List<ResolvedProperty> base, List<? extends Property> with) {
        Set<String> keys = new HashSet<String>();
        // A set, because a property that matches both tests below would otherwise be added twice.
        // The returned order is not defined.
        Set<ResolvedProperty> result = new HashSet<ResolvedProperty>();

        for (Property property : with) {
            if (!keys.contains(property.getName())) {
                keys.add(property.getName());
            }
        }

        for (ResolvedProperty bp : base) {
            Value value = bp.getOriginal();

            // A property with no original value is kept if its own name is among the keys, and
            // like any other when its contributor touches them.
            if (value == null && keys.contains(bp.getName())) {
                result.add(bp);
            }
            if (contributes(bp.getContributor(), keys)) {
                result.add(bp);
            }
        }

        return new ArrayList<ResolvedProperty>(result);
    }

    /**
     * True if the contributor, any variable in its value, or any contributor below it recursively
     * touches one of the keys. The value must not be null.
     */
    static boolean contributes(Resolvable contributor, Set<String> keys) {
        if (keys.contains(contributor.getName())) {
            return true;
        }
        Value value = contributor.getValue();
        Set<String> variables = value.getVariables();
        for (String variable : variables) {
            if (keys.contains(variable)) {
                return true;
            }
        }
        for (Resolvable ap : contributor.getContributors()) {
            if (contributes(ap, keys)) {
                return true;
            }
        }
        return false;
    }

    private PropertyUtils() {
    }
}
