package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class ChannelCoroutine extends g0 implements c30, b63 {
    public final ns delegate;

    public ChannelCoroutine(gf0 parentContext, ns delegate) {
        super(parentContext, true);
        this.delegate = delegate;
    }

    @Override
    public final Object a(be0 target, Object value) {
        return this.delegate.a(target, value);
    }

    @Override
    public final void c0(Throwable cause, boolean handled) {
        // The failure is passed to ps4.d with context U only if the delegate rejects it and no one
        // handled it.
        if (!this.delegate.f(cause, false) && !handled) {
            ps4.d(this.U, cause);
        }
    }

    @Override
    public final void d0(Object result) {
        // The result value is ignored; only the delegate is passed on.
        wr4.a(this.delegate);
    }

    public final void registerHandler(s handler) {
        ns channel = this.delegate;
        AtomicReferenceFieldUpdater handlerUpdater = ns.b0;
        // Install the handler if no handler is set yet
        do {
            if (handlerUpdater.compareAndSet(channel, null, handler)) {
                return;
            }
        } while (handlerUpdater.get(channel) == null);
        Object current;
        while (true) {
            current = handlerUpdater.get(channel);
            xr0 closedMarker = ps.q;
            // Any value other than the closed marker means a handler is already registered.
            if (current != closedMarker) {
                break;
            }
            xr0 invokedMarker = ps.r;
            // Already closed: mark the handler slot as invoked and run the handler now
            do {
                // The CAS lets only one caller swap closed to invoked, so the handler runs at most
                // once.
                if (handlerUpdater.compareAndSet(channel, closedMarker, invokedMarker)) {
                    handler.invoke(channel.p());
                    return;
                }
            } while (handlerUpdater.get(channel) == closedMarker);
        }
        // A second registration is always rejected. The message shows whether the first handler
        // has already run.
        if (current == ps.r) {
            h.s("Another handler was already registered and successfully invoked");
            return;
        }
        h.r(current, "Another handler is already registered: ");
    }

    @Override
    public final void g(CancellationException cause) {
        Object state = nk1.S.get(this);
        // Skipped when the state is e80 or an mk1 whose e() is true. A null cause is replaced by
        // an fk1 built from s().
        if (!(state instanceof e80)) {
            if (!(state instanceof mk1) || !((mk1) state).e()) {
                q(cause == null ? new fk1(s(), null, this) : cause);
            }
        }
    }

    @Override
    public final Object h(kg3 clause) {
        return this.delegate.h(clause);
    }

    @Override
    public final Object i() {
        return this.delegate.i();
    }

    @Override
    public final ks iterator() {
        ns channel = this.delegate;
        channel.getClass();
        return new ks(channel);
    }

    @Override
    public final Object j(Object value) {
        return this.delegate.j(value);
    }

    @Override
    public final Object k(o70 callback) {
        ns channel = this.delegate;
        channel.getClass();
        return ns.B(channel, callback);
    }

    @Override
    public final void q(CancellationException cause) {
        // The channel is closed with the cause before the coroutine itself is cancelled.
        this.delegate.f(cause, true);
        p(cause);
    }
}
