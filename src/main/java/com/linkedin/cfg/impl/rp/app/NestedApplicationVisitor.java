/*
 * Wraps another ApplicationVisitor and rewrites what it forwards so that property names and
 * variables reflect where they sit in the component tree. Visiting a component pushes an entry on
 * the shared _components stack, which records the component's name and the wires set on it.
 * Definitions are renamed to the '#'-joined path of that stack, wired values replace declared
 * defaults, and the hierarchical-name variable is expanded to a '-'-joined path. The configurable
 * visitor and the nested component visitor both read this stack, so a component's definitions must
 * arrive between its visit and its visitEnd.
 */
package com.linkedin.cfg.impl.rp.app;

import com.linkedin.cfg.model.BracketedVariableStrategy;
import com.linkedin.cfg.model.Value;
import com.linkedin.cfg.model.ValueMappingRef;
import com.linkedin.cfg.model.ValueString;
import com.linkedin.cfg.model.VariableUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xeril.log.Log;

/**
 * Implementation of {@link com.linkedin.cfg.impl.rp.app.ApplicationVisitor} that keeps track of the visited components
 * <b>AND</b> tries to qualify the variable (with an alias) derived from the component hierarchy so as to be able
 * to resolve the correct property value set up by the resolved required property set.<br/>
 */
public class NestedApplicationVisitor implements ApplicationVisitor
{
  private static final Log _log = Log.getLog(NestedApplicationVisitor.class.getName());

  /**
   * Receives every callback after names and values have been rewritten; each sub-visitor returned
   * here wraps the matching visitor obtained from this delegate.
   */
  private final ApplicationVisitor _delegate;
  /**
   * Stack of all components visited to this point.
   * - Important during walking to disambiguate requests from two children nodes of the same parent
   * - used in resolving variable values, while we find out about variables at a certain point as part of a configuration...
   */
  protected final Stack<ComponentEntry> _components = new Stack<ComponentEntry>();
  /**
   * Copied at construction, so later changes to the caller's set do not change which names pass
   * through unqualified.
   */
  private final Set<String> _metadata;

  /**
   * @param delegate        - {@link ApplicationVisitor} delegate to process field callbacks
   * @param metadata        - {@code set} of metadata names that are skipped and never qualified
   */
  public NestedApplicationVisitor(final ApplicationVisitor delegate,
                                  final Set<String> metadata)
  {
    _delegate = delegate;
    _metadata = Collections.unmodifiableSet(new HashSet<String>(metadata));
  }

  @Override
  public final void visit(final String name, final String version)
  {
    _delegate.visit(name, version);
  }

  @Override
  public final ConfigurableVisitor visitConfigurable()
  {
    return new DefaultConfigurableVisitor()
    {
      // Definitions at this level are qualified by whatever components are on the stack when they
      // arrive; with an empty stack the name passes through unchanged.
      final ConfigurableVisitor _d = _delegate.visitConfigurable();

      @Override
      public void visit()
      {
        _d.visit();
      }

      @Override
      public void visitEnd()
      {
        _d.visitEnd();
      }

      @Override
      public void visitDefinition(String name, //
                                  final String type, //
                                  Value defaultValue)
      {
        // A null name is logged and treated as an empty name, so it is still forwarded, qualified
        // by the component path; metadata names are dropped and never reach the delegate.
        if (name == null)
        {
          _log.warn("Name is null");
          name = "";
        }
        else if (_metadata.contains(name)) //elide metadata
        {
          return;
        }

        // A wire set on the innermost open component overrides the declared default, and its
        // hierarchical-name variable is expanded without that component itself.
        if (!_components.empty() &&
                _components.peek()._wires.containsKey(name))
        {
          defaultValue = new ValueString(_components.peek()._wires.get(name));
          // expand the hierarchical name tag here
          defaultValue = expandHierarchicalNameVariable(defaultValue, true);
        }
        else
        {
          defaultValue = expandHierarchicalNameVariable(defaultValue, false);
        }
        _d.visitDefinition(generateName(name), type, defaultValue);
      }
    };
  }

  @Override
  public final ComponentVisitor visitComponent()
  {
    return new NestedComponentVisitor(_delegate.visitComponent());
  }

  @Override
  public final void visitEnd()
  {
    _delegate.visitEnd();
  }

  /**
   * Joins the names of all open components, outermost first, and the given name with '#'; e.g.
   * stack [app, db] and name 'url' give 'app#db#url', an empty stack gives 'url', and metadata
   * names are returned as they are.
   */
  private String generateName(final String name)
  {
    if (_metadata.contains(name))
    {
      return name;
    }

    final StringBuilder builder = new StringBuilder();
    for (final ComponentEntry component : _components)
    {
      if (builder.length() > 0)
      {
        builder.append("#");
      }
      builder.append(component._name);
    }
    if (builder.length() > 0)
    {
      builder.append("#");
    }
    builder.append(name);
    return builder.toString();
  }


  /**
   * Joins component names innermost first with '-', leaving out the innermost (current) component
   * for a wire; e.g. stack [app, db, pool] gives 'pool-db-app', or 'db-app' when forWire is true.
   */
  private String generateHierarchicalName(final boolean forWire)
  {
    final StringBuilder builder = new StringBuilder();
    for (int i=0; i < _components.size() - (forWire ? 1 : 0); i++)
    {
      if (builder.length() > 0)
      {
        builder.insert(0,"-");
      }
      builder.insert(0, _components.get(i)._name);
    }
    return builder.toString();
  }

  /**
   * Only ValueString values whose text contains the wrapped hierarchical-name variable are
   * rewritten; anything else, including null, is returned unchanged.
   */
  private Value expandHierarchicalNameVariable(Value value, boolean forWire)
  {
    if (value == null || !(value instanceof ValueString))
    {
      return value;
    }

    if (!((ValueString)value).getConfiguration().contains(BracketedVariableStrategy.SPRING_PROPERTY_STRATEGY.wrap(ComponentConstants.COMPONENT_HIERARCHICAL_NAME_PROPERTY_NAME)))
      return value;

    String valueString = (String) value.getConfiguration();

    final int count = BracketedVariableStrategy.SPRING_PROPERTY_STRATEGY.getCount(valueString);
    if (count > 0)
    {
      // The pattern has 2*count+1 groups, odd ones for the literal text around variables and even
      // ones for variable names; for 'x-${a}-${b}' group 1 is 'x-', 2 is 'a', 3 is '-', 4 is 'b'
      // and 5 is empty.
      final Pattern p = Pattern.compile(BracketedVariableStrategy.SPRING_PROPERTY_STRATEGY.getPattern(count));
      final Matcher matcher = p.matcher(valueString);
      if (matcher.find())
      {
        final StringBuilder builder = new StringBuilder();
        for (int i = 1; i <= count; i++)
        {
          builder.append(matcher.group(2 * i - 1));
          final String variableName = matcher.group(2 * i);
          if (variableName.equals(ComponentConstants.COMPONENT_HIERARCHICAL_NAME_PROPERTY_NAME))
          {
            builder.append(generateHierarchicalName(forWire));
          }
          else
          {
            // Any other variable is written back in '${...}' form, unchanged.
            builder.append("${").append(variableName).append("}");
          }
        }

        builder.append(matcher.group(2 * count + 1));
        valueString = builder.toString();
      }
    }

    // A new ValueString is returned even when the pattern finds no match.
    return new ValueString(valueString);
  }

  /**
   * Like generateName but without the innermost component, so a wire's variables are qualified by
   * the enclosing components only; e.g. stack [app, db] and 'host' give 'app#host'. Names with the
   * com.linkedin.component prefix and metadata names are left alone.
   */
  private String generateVariableName(final String name)
  {
    // skip com.linkedin.component* variables
    if (name.startsWith("com.linkedin.component"))
      return name;

    if (_metadata.contains(name))
    {
      return name;
    }

    final StringBuilder  builder = new StringBuilder();
    for (int i=0; i < _components.size() - 1; i++)
    {
      if (builder.length() > 0)
      {
        builder.append("#");
      }
      builder.append(_components.get(i)._name);
    }
    if (builder.length() > 0)
    {
      builder.append("#");
    }
    builder.append(name);
    return builder.toString();
  }


  /**
   * Tracks nesting with two parallel stacks: each visit pushes a ComponentEntry on the shared
   * _components and the current delegate on _visitors, and visitEnd pops both, so every visit
   * needs a matching visitEnd. _d holds the delegate that the next visit will use.
   */
  private class NestedComponentVisitor extends DefaultComponentVisitor
  {
    final Stack<ComponentVisitor> _visitors = new Stack<ComponentVisitor>();
    ComponentVisitor _d;

    private NestedComponentVisitor(final ComponentVisitor d)
    {
      assert d != null;
      _d = d;
    }

    @Override
    public void visit(final String name, final String location)
    {
      _components.push(new ComponentEntry(name, location));
      _visitors.push(_d);
      _visitors.peek().visit(name, location);
    }

    @Override
    public void visitWire(final String name, final String value)
    {
      // Variables inside the wire value are qualified by the enclosing path, not including the
      // current component, before the value is stored and forwarded.
      final String mappedValue = VariableUtils.mapVariables(value, new VariableUtils.Mapper()
      {
        @Override
        public String map(final String original)
        {
          return generateVariableName(original);
        }
      });

      // Stored on the current entry so that a later definition of the same name in this component
      // picks up the wired value.
      _components.peek()._wires.put(name, mappedValue);
      _visitors.peek().visitWire(name, mappedValue);
    }

    @Override
    public void visitDefinition(String name, final String path, Value defaultValue)
    {
      if (name == null)
      {
        _log.warn("Name is null");
        name = "";
      }
      else if (_metadata.contains(name)) //elide metadata
      {
        return;
      }
      // Variables referenced by the default are qualified with the full path, including the
      // current component.
      defaultValue = VariableUtils.mapVariables(defaultValue, new VariableUtils.Mapper()
      {
        @Override
        public String map(final String original)
        {
          return generateName(original);
        }
      });

      if (!_components.empty() &&
              _components.peek()._wires.containsKey(name))
      {
        Value wiredValue = new ValueString(_components.peek()._wires.get(name));
        wiredValue = expandHierarchicalNameVariable(wiredValue, true);

        // A mapping reference keeps its map reference and key and takes the wired value as its
        // third argument; any other default is replaced outright by the wired value.
        if (defaultValue instanceof ValueMappingRef)
        {
          ValueMappingRef mappingRef = (ValueMappingRef) defaultValue;
          defaultValue = new ValueMappingRef(mappingRef.getMapRef(), mappingRef.getKey(), wiredValue);
        }
        else
          {
            defaultValue = wiredValue;
          }
      }
      else
      {
        defaultValue = expandHierarchicalNameVariable(defaultValue, false);
      }
      _visitors.peek().visitDefinition(generateName(name), path, defaultValue);
    }

    @Override
    public ComponentVisitor visitSubComponent()
    {
      // Descends into the sub-component visitor of the current component's delegate, so siblings
      // share their parent; the same instance is returned, so nesting is tracked on the stacks.
      _d = _visitors.peek().visitSubComponent();
      return this;
    }

    @Override
    public void visitEnd()
    {
      // The component is popped before its delegate's visitEnd, and restoring _d from _visitors
      // makes the next sibling's visit reuse the same sub-visitor obtained from the parent.
      _components.pop();
      _visitors.peek().visitEnd();
      _d = _visitors.pop();
    }
  }

  /**
   * Record of one open component: its name, the location passed to visit (stored as _type), and
   * the wires seen so far, keyed by wire name.
   */
  private static class ComponentEntry
  {
    public String _name;
    @SuppressWarnings("UnusedDeclaration")
    public String _type;
    public final Map<String, String> _wires = new HashMap<String, String>();

    private ComponentEntry(final String name, final String type)
    {
      _name = name;
      _type = type;
    }
  }
}
