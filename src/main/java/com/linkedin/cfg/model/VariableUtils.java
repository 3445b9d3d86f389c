/*
 * Renames and resolves variables in configuration values. mapVariables renames each variable in a
 * string, or throughout a Value tree, via a Mapper, and builds new objects for the container types
 * it knows. resolve collects candidate values from seed property lists and required properties,
 * then substitutes variables in passes until no further progress is made. It returns one
 * ResolvedProperty per required property, or logs the unresolved variables and returns an empty
 * list. The copy, obtainSet and obtainList helpers do filtered deep copies and get-or-create
 * lookups.
 */
package com.linkedin.cfg.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xeril.log.Log;

public class VariableUtils {
    private static final Log _log = Log.getLog(VariableUtils.class.getName());
    /**
     * Default strategy, used by mapVariables and by the resolve overload that takes no strategy.
     */
    private static final BracketedVariableStrategy SPRING_PROPERTY_STRATEGY = BracketedVariableStrategy.SPRING_PROPERTY_STRATEGY;

    /**
     * Returns a new name for a variable; the result is wrapped back into variable syntax, so the
     * variable is renamed rather than substituted.
     */
    public static interface Mapper {
        String map(String variable);
    }

    public static String mapVariables(String value, Mapper mapper) {
        /*
         * Map variables like ${VAL} in the value.
         */
        int count = SPRING_PROPERTY_STRATEGY.getCount(value);
        // A string with no variables is returned unchanged, as is one the pattern fails to match.
        if (count > 0) {
            Pattern p = Pattern.compile(SPRING_PROPERTY_STRATEGY.getPattern(count));
            Matcher matcher = p.matcher(value);

            if (matcher.find()) {
                StringBuilder builder = new StringBuilder();

                // Groups alternate: odd groups hold the literal text before each variable, even
                // groups hold the names, and group count*2+1 holds the trailing text. For
                // a${X}b${Y}c with count 2, groups 1 to 5 are a, X, b, Y, c, which gives a +
                // wrap(map(X)) + b + wrap(map(Y)) + c.
                for (int i = 1; i <= count; i++) {
                    builder.append(matcher.group(i * 2 - 1));
                    //Map the variable (which would otherwise be left untouched)
                    builder.append(SPRING_PROPERTY_STRATEGY.wrap(mapper.map(matcher.group(i * 2))));
                }
                builder.append(matcher.group(count * 2 + 1));

                value = builder.toString();
            }
        }

        return value;
    }

    /**
     * Builds new values for strings, lists, sets, maps, properties and mapping refs. Any other
     * Value, and null, comes back as the same object.
     */
    public static Value mapVariables(Value value, Mapper mapper) {
        if (value instanceof ValueString) {
            return new ValueString(mapVariables(((ValueString) value).getConfiguration(), mapper));
        } else if (value instanceof ValueList) {
            ValueList list = new ValueList();
            for (Object object : ((ValueList) value).getConfiguration()) {
                // List and map entries can be strings, collections or bean values, so they go
                // through doMapVariables.
                list.getConfiguration().add(doMapVariables(object, mapper));
            }
            return list;
        } else if (value instanceof ValueSet) {
            ValueSet set = new ValueSet();
            for (String string : ((ValueSet) value).getConfiguration()) {
                set.getConfiguration().add(mapVariables(string, mapper));
            }
            return set;
        } else if (value instanceof ValueMap) {
            ValueMap map = new ValueMap();
            for (Map.Entry<String, Object> entry : ((ValueMap) value).getConfiguration().entrySet()) {
                map.getConfiguration().put(entry.getKey(), doMapVariables(entry.getValue(), mapper));
            }
            return map;
        } else if (value instanceof ValueProps) {
            ValueProps map = new ValueProps();
            for (Map.Entry<Object,Object> entry : ((ValueProps) value).getConfiguration().entrySet()) {
                map.getConfiguration().put(entry.getKey(), doMapVariables(entry.getValue(), mapper));
            }
            return map;
        } else if (value instanceof ValueMappingRef) {
            ValueMappingRef mappingRef = (ValueMappingRef) value;
            Value mapRef = mapVariables(mappingRef.getMapRef(), mapper);
            // A null default matches none of the branches above and comes back as null.
            Value defaultValue = mapVariables(mappingRef.getDefault(), mapper);
            return new ValueMappingRef(mapRef, mappingRef.getKey(), defaultValue);
        } else {
            return value;
        }
    }

    /**
     * Recursive helper for raw entries. Strings are mapped, lists and sets are rebuilt as String
     * elements, and map values are mapped recursively with their keys kept. Bean-style values are
     * deep-copied before being edited, and anything else is returned as is.
     */
    private static Object doMapVariables(Object value, Mapper mapper) {
        if (value instanceof String) {
            return mapVariables((String)value, mapper);
        } else if (value instanceof List) {
            List<String> list = new ArrayList<String>();
            for (String string : (List<String>)value) {
                list.add(mapVariables(string, mapper));
            }
            return list;
        } else if (value instanceof Set) {
            Set<String> set = new HashSet<String>();
            for (String string : (Set<String>)value) {
                set.add(mapVariables(string, mapper));
            }
            return set;
        } else if (value instanceof Map) {
            Map<String,Object> map = new HashMap<String,Object>();
            for (Map.Entry<String,Object> entry : ((Set<Map.Entry<String,Object>>)((Map)value).entrySet())) {
                map.put(entry.getKey(), doMapVariables(entry.getValue(), mapper));
            }
            return map;

        } else if (value instanceof ValueBean) {
            // Edits the properties of the copy returned by deepCopy, through setValue, rather than
            // those of the argument.
            ValueBean result = (ValueBean) ((ValueBean)value).deepCopy();
            for (Map.Entry<String,Object> entry : result.getProperties().entrySet()) {
                entry.setValue(doMapVariables(entry.getValue(), mapper));
            }
            return result;
        } else if (value instanceof ValueFactoryBean) {
            ValueFactoryBean result = (ValueFactoryBean) ((ValueFactoryBean)value).deepCopy();
            List<String> list = new ArrayList<String>();
            for (String entry : result.getArguments()) {
                list.add(mapVariables(entry, mapper));
            }
            // The mapped arguments are built in a separate list, then swapped into the copy's own
            // argument list.
            result.getArguments().clear();
            result.getArguments().addAll(list);
            return result;
        } else if (value instanceof ValueFactoryBeanReference) {
            ValueFactoryBeanReference result = (ValueFactoryBeanReference) ((ValueFactoryBeanReference)value).deepCopy();
            List<String> list = new ArrayList<String>();
            for (String entry : result.getArguments()) {
                list.add(mapVariables(entry, mapper));
            }
            result.getArguments().clear();
            result.getArguments().addAll(list);
            return result;
        }

        return value;
    }

    public static List<ResolvedProperty> resolve(Set<RequiredProperty> requiredSet, Set<String> metadata, List<? extends ConfigProperty>...seeds) {
        return resolve(requiredSet, SPRING_PROPERTY_STRATEGY, metadata, seeds);
    }

    /**
     * Works in four stages. It collects candidates in available, sets up entries to solve in
     * toBeResolved, and substitutes in passes. Then it either reports unresolved variables and
     * returns an empty list, or builds one result per required property. Variable names listed in
     * metadata are never substituted and never count as unresolved.
     */
    public static List<ResolvedProperty> resolve(Set<RequiredProperty> requiredSet, VariableStrategy strategy, Set<String> metadata, List<? extends ConfigProperty>...seeds) {
        //
        // Create list of all defined properties, including implied properties.
        //
        Map<String, List<Resolvable>> toBeResolved = new HashMap<String, List<Resolvable>>();
        Map<String, List<Resolvable>> available = new HashMap<String, List<Resolvable>>();
        int counter = 0;

        //Map from the real required property name to its pseudo-variable name
        //(e.g. com.linkedin.cfg.model.placeholder_1).
        Map<String,String> placeholders = new HashMap<String, String>();
        // Maps each toBeResolved key back to its required property name, for the error report.
        Map<String,String> debug = new HashMap<String, String>();

        for (List<? extends ConfigProperty> l : seeds) {
            List<AvailableProperty> availableProperties = copy(l, AvailableProperty.class);
            for (AvailableProperty property : availableProperties) {
                String name = property.getName();
                Value value = property.getValue();

                // A value that mentions its own name, such as a=x${a}, is left out entirely
                // instead of becoming a candidate.
                boolean skip = false;
                for (String variable : value.getVariables(strategy)) {
                    if (variable.equals(name)) {
                        skip = true;
                        if (value instanceof ValueString) {
                            _log.warn("Circular variable reference for " + name + "=" + value + " is skipped");
                        } else {
                            _log.warn("Circular variable reference for " + name + " is skipped");
                        }
                    }
                }

                if (!skip) {
                    // Candidates for a name keep seed order, and substitution takes the first one
                    // with a non-null value, so an earlier seed list wins over a later one.
                    List<Resolvable> list = obtainList(available, name);
                    list.add(new Resolvable(name, property.getValue().deepCopy(), property.getValue().deepCopy(), property.getSource(), strategy));
                }
            }

            // Each wildcard becomes a candidate under the name of every required property it
            // matches, after the plain properties of the same seed list.
            List<WildcardProperty> wildcardProperties = copy(l, WildcardProperty.class);
            for (WildcardProperty property : wildcardProperties) {
                for (RequiredProperty rp : requiredSet) {
                    if (property.match(rp)) {
                        String name = rp.getName();
                        Value value = property.getValue();

                        List<Resolvable> list = obtainList(available, name);
                        list.add(new ResolvableWildcard(name, value.deepCopy(), value.deepCopy(), property.getSource(), strategy));
                    }
                }
            }
        }

        for (RequiredProperty rp : requiredSet) {
            String name = rp.getName();
            Value value = rp.getValue();

            // A mapping ref is added as a single SubkeyResolvable to both maps, so it is solved
            // itself and also acts as the candidate for its own name.
            if (value instanceof ValueMappingRef) {
                ValueMappingRef mappingRef = (ValueMappingRef) value;
                Value defaultValue = mappingRef.getDefault();
                if (defaultValue != null) {
                    defaultValue = defaultValue.deepCopy();
                }

                Resolvable subkey = new SubkeyResolvable(name, mappingRef.getMapRef(), mappingRef.getKey(), defaultValue, value.deepCopy(), rp.getSource(), strategy);
                obtainList(toBeResolved, name).add(subkey);
                obtainList(available, name).add(subkey);

                debug.put(name, name);
            } else {
                // Other required properties are solved through a placeholder entry whose value is
                // just wrap(name), e.g. placeholder_0 = wrap(db.url). A separate name is needed
                // because the pass loop ignores a variable equal to the entry's own name, which
                // would otherwise skip db.url.
                String placeholderName = "com.linkedin.cfg.model.placeholder_" + counter++;
                ValueString placeholderValue = new ValueString(strategy.wrap(name));
                List<Resolvable> list = obtainList(toBeResolved, placeholderName);
                list.add(new Resolvable(placeholderName, placeholderValue.deepCopy(), placeholderValue.deepCopy(), rp.getSource(), strategy, rp.getContributors().toArray(new Resolvable[0])));
                placeholders.put(name, placeholderName);

                debug.put(placeholderName, name);

                // The required property's own value is only a fallback candidate: it is added
                // after all seed candidates, so any seed value for the same name comes first.
                if (value != null) {
                    list = obtainList(available, name);
                    list.add(new Resolvable(name, value.deepCopy(), value.deepCopy(), rp.getSource(), strategy));
                }
            }
        }

        // Keep track of all of the unresolved variables that are waiting for a specific value.
        Map<String,Set<Resolvable>> variables = new HashMap<String, Set<Resolvable>>();
        // The outstanding variables of every pass so far.
        Set<Map<String,Set<Resolvable>>> passes = new HashSet<Map<String,Set<Resolvable>>>();

        boolean done = false;
        // Each pass gathers the outstanding variables, then substitutes the first available value
        // for each one. The loop ends after a pass where every substituted value still contains
        // its own variable, or where nothing was substituted, or when the outstanding variables
        // are those of an earlier pass: values that refer to each other, such as a=${b} and
        // b=${a}, only go round and stay unresolved.
        while (!done) {
            done = true;
            // Outstanding variables are gathered again on each pass from the current values,
            // leaving out any variable equal to the entry's own name.
            variables.clear();
            for (List<Resolvable> list : toBeResolved.values()) {
                for (Resolvable resolvable : list) {
                    for (String variable : resolvable.getVariables()) {
                        if (!variable.equals(resolvable.getName())) {
                            Set<Resolvable> set = obtainSet(variables, variable);
                            set.add(resolvable);
                        }
                    }
                }
            }

            // Metadata variables are dropped here, so they are never substituted and never make
            // the call fail.
            for (String key : metadata) {
                variables.remove(key);
            }
            // The snapshot is copied because variables is cleared at the start of the next pass.
            // Meeting an equal snapshot ends the loop with variables still holding the outstanding
            // set.
            if (!passes.add(new HashMap<String, Set<Resolvable>>(variables))) {
                break;
            }

            for (String variable : variables.keySet()) {
                if (available.containsKey(variable)) {
                    // Only the first candidate with a non-null value is used, because of the
                    // break; candidates whose value is null are passed over.
                    for (Resolvable value : available.get(variable)) {
                        if (value.getValue() != null) {
                            done = done && value.getVariables().contains(variable);

                            for (Resolvable ap : variables.get(variable)) {
                                // Every entry that uses the variable gets the same candidate, and
                                // any variables that candidate brings in appear as outstanding on
                                // the next pass.
                                ap.replace(value);
                            }

                            break;
                        }
                    }
                }
            }
        }

        // Any variable still outstanding fails the whole call: the causes are logged and no
        // properties are returned.
        if (!variables.isEmpty()) {
            _log.error(variables.size() + " variables are unresolved");
            Map<String, String> missingInstanceDescriptor = new HashMap<String, String>();
            Map<String,Set<String>> useInstanceDescriptor = new HashMap<String,Set<String>>();
            Set<String> isInstanceDescriptor = new HashSet<String>();

            // This first loop classifies the failures. A variable used by a required property
            // whose name ends in __descriptors__ is marked as a descriptor. Variables in the name
            // value of a SubkeyResolvable contributor are linked to the failing variable in both
            // directions.
            for (String var : variables.keySet()) {
                for (Resolvable resolvable : variables.get(var)) {
                    if (!resolvable.getContributors().isEmpty()) {
                        if (debug.get(resolvable.getName()).endsWith("__descriptors__")) {
                            isInstanceDescriptor.add(var);
                        }

                        for (Resolvable contributor : resolvable.getContributors()) {
                            if (contributor instanceof SubkeyResolvable) {
                                for (String v : ((SubkeyResolvable)contributor).getNameValue().getVariables()) {
                                    missingInstanceDescriptor.put(var, v);
                                    Set<String> idUsers = useInstanceDescriptor.get(v);
                                    if (idUsers == null) {
                                        useInstanceDescriptor.put(v, idUsers = new HashSet<String>());
                                    }
                                    idUsers.add(var);
                                }
                            }
                        }
                    }
                }
            }

            // This second loop logs each variable with its users and their contributors, then one
            // hint. The hint is a missing descriptor if a subkey contributor fed its users, the
            // users of the descriptor if the variable is one, and otherwise the types of the
            // values found under that name.
            for (String var : variables.keySet()) {
                _log.error("  variable " + var);
                for (Resolvable resolvable : variables.get(var)) {
                    if (!resolvable.getContributors().isEmpty() && !isInstanceDescriptor.contains(var)) {
                        _log.error("    used by " + debug.get(resolvable.getName()) + " with intermediate value " + resolvable.getValue());
                        for (Resolvable contributor : resolvable.getContributors()) {
                            _log.error("        " + contributor.getName() + "=" + contributor.getValue() + " from " + contributor.getSource().getFilename());
                        }
                    }
                }

                if (missingInstanceDescriptor.containsKey(var)) {
                    _log.error("    ***** most likely MISSING instance descriptor from " + missingInstanceDescriptor.get(var));
                } else if (isInstanceDescriptor.contains(var) && useInstanceDescriptor.containsKey(var)) {
                    for (String idUser : useInstanceDescriptor.get(var)) {
                        _log.error("    ***** most likely AN instance descriptor for " + idUser);
                    }
                } else {
                    // Only variables that are themselves toBeResolved keys, such as mapping-ref
                    // names, have values to report here.
                    if (toBeResolved.containsKey(var)) {
                        for (Resolvable resolvable : toBeResolved.get(var)) {
                            Value value = resolvable.getValue();
                            if (value == null) {
                                _log.error("    value found is null");
                            } else {
                                _log.error("    value found with type " + value.getType());
                            }
                        }
                    }
                }
            }


            return Collections.emptyList();
        }

        // record result
        List<ResolvedProperty> result = new ArrayList<ResolvedProperty>();
        // Results follow the iteration order of requiredSet, one per required property.
        for (RequiredProperty required : requiredSet) {
            String name = required.getName();

            List<Resolvable> availableProperties;

            // Mapping refs are stored under their own name and other required properties under
            // their placeholder, whose first entry now holds the substituted value.
            if (toBeResolved.containsKey(name)) {
                availableProperties = toBeResolved.get(name);
            } else if (placeholders.containsKey(name)) {
                String key = placeholders.get(name);
                availableProperties = toBeResolved.get(key);
            } else if (available.containsKey(name)) {
                availableProperties = available.get(name);
            } else {
                availableProperties = Collections.<Resolvable>emptyList();
            }

            // With no entries, the required property's own value is used. If that is null too, the
            // whole call fails and returns an empty list rather than a partial one.
            Value value = availableProperties.isEmpty() ? required.getValue() : availableProperties.get(0).getValue();

            if (value == null) {
                _log.error("No available property for " + name);
                return Collections.emptyList();
            }

            ResolvedProperty resp;
            if (availableProperties.isEmpty()) {
                resp = new ResolvedProperty(name, value, required.getValue(), required.getSource(), new Resolvable(name, value, required.getValue(), required.getSource(), strategy));
            } else {
                resp = new ResolvedProperty(name, value, required.getValue(), required.getSource(), availableProperties.get(0));
            }
            result.add(resp);
        }

        return result;
    }

    /**
     * Object.class matches every property, so the whole list is deep-copied.
     */
    public static <T extends ConfigProperty> List<T> copy(List<? extends ConfigProperty> list) {
        return copy(list, Object.class);
    }

    /**
     * Keeps only instances of clazz and deep-copies each one; the cast to T is unchecked.
     */
    public static <T extends ConfigProperty> List<T> copy(List<? extends ConfigProperty> list, Class clazz) {
         List<T> result = new ArrayList<T>();
         for (ConfigProperty property : list) {
             if (!clazz.isAssignableFrom(property.getClass())) {
                 continue;
             }
             result.add((T)property.deepCopy());
         }

         return result;
    }

    /**
     * Get-or-create: an absent key gets a new empty set stored in the map, so callers can add to
     * the returned set directly.
     */
    private static <T> Set<T> obtainSet(Map<String, Set<T>> map, String key) {
        Set<T> set = map.get(key);
        if (set == null) {
            map.put(key, set = new HashSet<T>());
        }
        return set;
    }

    /**
     * List version of obtainSet. Insertion order matters here because resolve takes the first
     * usable candidate.
     */
    private static <T> List<T> obtainList(Map<String, List<T>> map, String key) {
        List<T> list = map.get(key);
        if (list == null) {
            map.put(key, list = new ArrayList<T>());
        }
        return list;
    }
}
