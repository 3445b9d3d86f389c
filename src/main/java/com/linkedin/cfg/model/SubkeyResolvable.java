/*
 * Resolves a subkey reference such as foo[bar] in two phases. First, replace calls fill in the
 * variables of nameValue. Once none are left, the subkey is looked up on the resolved name value,
 * and the result (or the default when the subkey does not apply) becomes the value. After that,
 * further replace calls go to the inherited value handling.
 */
package com.linkedin.cfg.model;

import java.util.Collections;
import java.util.Set;

import org.xeril.log.Log;
import org.xeril.util.io.resource.Resource;

public class SubkeyResolvable extends Resolvable
{
  private static final Log _log = Log.getLog(SubkeyResolvable.class.getName());

  /**
   * Subkey name, e.g. foo[bar].
   */
  private Value nameValue;

  /**
   * Subkey, e.g. bar.
   */
  private final String subkey;

  /**
   * Default value.
   */

  private final Value defaultValue;

  public SubkeyResolvable(String name, Value nameValue, String subkey, Value defaultValue, Value original, Resource source, VariableStrategy strategy, Resolvable...contributors)
  {
    // The starting value is a variable reference to this property's own name, built with the
    // default bracketing delimiters.
    super(name, new ValueString(BracketedVariableStrategy.getDefaultBracketingStrategy().getBefore() + name + BracketedVariableStrategy.getDefaultBracketingStrategy().getAfter()), original, source, strategy, contributors);
    this.nameValue = nameValue;
    this.subkey = subkey;
    this.defaultValue = defaultValue;
  }

  public Value getNameValue()
  {
    return nameValue;
  }

  @Override
  public Set<String> getVariables()
  {
    // While the name is unresolved, only its variables are reported.
    if (!isNameResolved())
    {
      return nameValue.getVariables(strategy);
    }

    // Reached when the subkey did not apply and the default value was null.
    if (value == null)
    {
      return Collections.emptySet();
    }

    return super.getVariables();
  }

  protected boolean isNameResolved()
  {
    // A name that is not a ValueString counts as resolved immediately, whatever variables it has.
    return !(nameValue instanceof ValueString) || nameValue.getVariables(strategy).isEmpty();
  }

  @Override
  public void replace(Resolvable property)
  {
    if (isNameResolved())
    {
      super.replace(property);
      return;
    }

    // replaceIn may return the property's own Value instead of a changed nameValue, for example
    // when the name was just a single reference.
    nameValue = replaceIn(nameValue, property);
    if (isNameResolved())
    {
      // A null result means the subkey does not apply to this kind of value, so the default is
      // used, and the default may itself be null.
      Value subkeyValue = nameValue.getSubkey(subkey);
      if (subkeyValue != null)
      {
        value = subkeyValue;
      }
      else
      {
        value = defaultValue;
      }
    }
  }
}
