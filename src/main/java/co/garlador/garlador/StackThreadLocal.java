/*
 * ThreadLocal giving each thread its own empty Stack of InstrumentedAction on first get, built by
 * createStack, which subclasses can override.
 */
package co.garlador.garlador;

import java.util.Stack;

/**
 * A thread-local stack of instrumented actions.
 */
class StackThreadLocal extends ThreadLocal<Stack<InstrumentedAction>> {

    final GarladorLog owner;

    StackThreadLocal(GarladorLog owner) {
        this.owner = owner;
    }

    @Override
    protected Stack<InstrumentedAction> initialValue() {
        return createStack();
    }

    protected Stack<InstrumentedAction> createStack() {
        return new Stack<>();
    }
}
