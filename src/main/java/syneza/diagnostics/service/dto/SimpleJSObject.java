/*
 * A read-only JSObject base in which every operation overridden here throws IllegalAccessError
 * naming the concrete class, so a subclass supplies only getMember.
 */
package syneza.diagnostics.service.dto;

import netscape.javascript.JSObject;

/**
 * Only implements getMember method. Use {@link SimpleJSObjectFactory} to create such an object.
 */
public abstract class SimpleJSObject extends JSObject {

    @Override
    public void setSlot(int index, Object value) {
        // IllegalAccessError is an Error, not an Exception, so callers' catch (Exception) blocks
        // will not intercept it.
        throw new IllegalAccessError("Invoking [setSlot] is not allowed for " + getClass());
    }

    @Override
    public void setMember(String name, Object value) {
        throw new IllegalAccessError("Invoking [setMember] is not allowed for " + getClass());
    }

    @Override
    public void removeMember(String name) {
        throw new IllegalAccessError("Invoking [removeMember] is not allowed for " + getClass());
    }

    @Override
    public Object getSlot(int index) {
        throw new IllegalAccessError("Invoking [getSlot] is not allowed for " + getClass());
    }

    @Override
    public Object eval(String script) {
        throw new IllegalAccessError("Invoking [eval] is not allowed for " + getClass());
    }

    @Override
    public Object call(String methodName, Object[] args) {
        throw new IllegalAccessError("Invoking [call] is not allowed for " + getClass());
    }
}
