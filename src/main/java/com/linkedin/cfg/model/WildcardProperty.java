/*
 * Holds a configuration value keyed by two regular expressions, one for property names and one for
 * types, and tests whether a given property falls under it. match checks the name pattern and
 * checks the type pattern only when the property is a RequiredProperty. Instances sort by the
 * source text of the name pattern, then of the type pattern.
 */
package com.linkedin.cfg.model;

import java.util.regex.Pattern;

import org.xeril.util.io.resource.Resource;

public class WildcardProperty extends ConfigProperty implements Comparable<WildcardProperty> {
  public static final Pattern ALL =  Pattern.compile(".*");

  private final Pattern _namePattern;
  private final Pattern _typePattern;
  private final Value _value;
  private final Resource _source;

  public WildcardProperty(Pattern namePattern, Pattern typePattern, Value value, Resource source) {
    assert namePattern != null;
    assert typePattern != null;
    assert value != null;
    assert source != null;

    _namePattern = namePattern;
    _typePattern = typePattern;
    _value = value;
    _source = source;
  }

  @Override
  public String getName() {
    // Pattern.toString gives the source text, so a name pattern "db.*" with type pattern ".*"
    // yields "db.*:.*".
    return _namePattern + ":"+ _typePattern;
  }

  public Pattern getNamePattern() {
    return _namePattern;
  }

  public Pattern getTypePattern() {
    return _typePattern;
  }

  @Override
  public Value getValue() {
    return _value;
  }

  @Override
  public Resource getSource() {
    return _source;
  }

  @Override
  public WildcardProperty deepCopy() {
    // Only the value is deep-copied; the immutable patterns and the source resource are shared
    // with the copy.
    return new WildcardProperty(_namePattern, _typePattern, _value.deepCopy(), _source);
  }

  public boolean match(Property property) {

    // find() is unanchored, so pattern "db" matches the name "mydb.url"; anchor with ^ and $ to
    // require a whole-name match.
    if (!_namePattern.matcher(property.getName()).find()) {
      return false;
    }

    if (property instanceof RequiredProperty) {
      RequiredProperty rp = (RequiredProperty) property;
      return _typePattern.matcher(rp.getType()).find();
    }

    // Other property kinds carry no type here, so a name match alone is enough.
    return true;
  }

  @Override
  public String toString() {
    return getName() + (_value != null ? "=" + _value : "") + " source=" + _source;
  }

  public int compareTo(WildcardProperty o) {
    // Compares source strings lexicographically, ignoring pattern flags; "a.*" sorts before "b".
    int result = _namePattern.pattern().compareTo(o._namePattern.pattern());
    if (result != 0) {
      return result;
    }

    return _typePattern.pattern().compareTo(o._typePattern.pattern());
  }
}
