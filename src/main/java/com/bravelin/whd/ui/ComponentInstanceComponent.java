/*
 * Wraps another component taken from the "componentInstance" binding and makes it take part in the
 * request as if it stood in the template itself. Around each phase, it makes the inner component
 * the context's current component and then switches back, so that key paths in the inner template
 * resolve against the inner component. The instance is cached in _component and cleared at the
 * start of each render, so a changed binding takes effect on the next response. Lifecycle calls,
 * binding queries and key-value coding are all routed to the inner instance.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOElement;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSValidation;

import org.apache.log4j.Logger;

// Delegates rendering, request handling and key-value coding to the component
// instance bound as "componentInstance".
public class ComponentInstanceComponent extends WOComponent
{
    /**
     * Each ComponentInstanceComponent gets its own logger reference. It is used only for debug
     * tracing of the forwarded calls below.
     */
    private Logger _logger = LoggerUtils.getLogger(ComponentInstanceComponent.class);

    private final String _COMPONENT_INSTANCE_KEY = "componentInstance";

    private WOComponent _component;

    public ComponentInstanceComponent(WOContext context) { super(context); }
    
    public boolean synchronizesVariablesWithBindings() { return false; }

    /**
     * The inner component gets awake and sleep in place of this wrapper. super.awake and
     * super.sleep are never called.
     */
    @Override public void awake() { componentInstance().awake(); }
    @Override public void sleep() { componentInstance().sleep(); }
    
    public WOComponent componentInstance()
    {
        if(_component==null)
        {
            // Calls super.valueForBinding because this class overrides valueForBinding to forward
            // to the inner component, which has not been found yet.
            _component = (WOComponent) super.valueForBinding(_COMPONENT_INSTANCE_KEY);
        }
        return _component;
    }

    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext)
    {
        // Dropping the cache makes componentInstance() read the binding again. The instance found
        // here is reused by takeValuesFromRequest and invokeAction until the next render.
        _component = null;
        // The inner component must be current while it renders so that its own bindings and
        // dynamic elements resolve against it. The wrapper is made current again afterwards for
        // the elements that follow.
        aContext._setCurrentComponent(componentInstance());
        // Ensures that the inner instance is awake in this context before any phase touches it.
        // The same step is repeated in each phase.
        componentInstance().ensureAwakeInContext(aContext);
        componentInstance().appendToResponse(aResponse, aContext);
        aContext._setCurrentComponent(this);
    }

    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext)
    {
        aContext._setCurrentComponent(componentInstance());
        componentInstance().ensureAwakeInContext(aContext);
        componentInstance().takeValuesFromRequest(aRequest, aContext);
        aContext._setCurrentComponent(this);
    }

    @Override
    public WOActionResults invokeAction(WORequest aRequest, WOContext aContext)
    {
        aContext._setCurrentComponent(componentInstance());
        componentInstance().ensureAwakeInContext(aContext);
        // The result is held while the current component is set back to the wrapper, and then
        // returned unchanged.
        WOActionResults results = componentInstance().invokeAction(aRequest, aContext);
        aContext._setCurrentComponent(this);
        return results;
    }

    /**
     * Returns the inner component's template, so the wrapper renders with no template of its own.
     */
    @Override public WOElement template() { _logger.debug("ComponentInstanceComponent: template()"); return componentInstance().template(); }
    @Override public boolean canGetValueForBinding(String binding) { _logger.debug("ComponentInstanceComponent: canGetValueForBinding( "+ binding +" )"); return componentInstance().canGetValueForBinding(binding); }
    @Override public boolean canSetValueForBinding(String binding) { _logger.debug("ComponentInstanceComponent: canSetValueForBinding( "+ binding +" )"); return componentInstance().canSetValueForBinding(binding); }
    /**
     * Returns a clone of the inner component, not a copy of this wrapper.
     */
    @Override public Object clone() throws java.lang.CloneNotSupportedException { _logger.debug("ComponentInstanceComponent: clone()"); return componentInstance().clone(); }
    @Override public void ensureAwakeInContext(WOContext aContext) { _logger.debug("ComponentInstanceComponent: ensureAwakeInContext()"); componentInstance().ensureAwakeInContext(aContext); }
    @Override public boolean hasBinding(String aBindingName) { _logger.debug("ComponentInstanceComponent: hasBinding( "+ aBindingName +" )"); return componentInstance().hasBinding(aBindingName); }
    @Override public String name() { _logger.debug("ComponentInstanceComponent: name()"); return componentInstance().name(); }
    @Override public void setValueForBinding(Object value, String binding) { _logger.debug("ComponentInstanceComponent: setValueForBinding( "+ value +", "+ binding +" )"); componentInstance().setValueForBinding(value, binding); }
    /**
     * Binding lookups made on the wrapper read the inner component's bindings, not the ones
     * declared on the wrapper in its parent.
     */
    @Override public Object valueForBinding(String binding) { _logger.debug("ComponentInstanceComponent: valueForBinding( "+ binding +" )"); return componentInstance().valueForBinding(binding); }

    @Override public void takeValueForKey(Object value, String key) { _logger.debug("ComponentInstanceComponent: takeValueForKey( "+ value +", "+ key +" )"); componentInstance().takeValueForKey(value, key); }
    @Override public void takeValueForKeyPath(Object value, String keyPath) { componentInstance().takeValueForKeyPath(value, keyPath); }
    @Override public String toString() { return "Instance of ComponentInstanceComponent: "+ componentInstance().toString(); }
    @Override public Object validateTakeValueForKeyPath(Object value, String keyPath) throws NSValidation.ValidationException { _logger.debug("ComponentInstanceComponent: validateTakeValueForKeyPath( "+ value +", "+ keyPath +" )"); return componentInstance().validateTakeValueForKeyPath(value, keyPath); }
    @Override public Object validateValueForKey(Object value, String key) throws NSValidation.ValidationException { _logger.debug("ComponentInstanceComponent: validateValueForKey( "+ value +", "+ key +" )"); return componentInstance().validateValueForKey(value, key); }
    /**
     * Key-value coding on the wrapper reads and writes the inner component's keys, so the wrapper
     * has no values of its own.
     */
    @Override public Object valueForKey(String key) { _logger.debug("ComponentInstanceComponent: valueForKey( "+ key +" )"); return componentInstance().valueForKey(key); }
    @Override public Object valueForKeyPath(String keyPath) { _logger.debug("ComponentInstanceComponent: valueForKeyPath( "+ keyPath +" )"); return componentInstance().valueForKeyPath(keyPath); }
}
