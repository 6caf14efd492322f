package unnamed;

public final class SubscriberSlot {
    public final aj2 observer;
    public final gl3 state;

    public SubscriberSlot(gl3 state, aj2 observer) {
        this.state = state;
        this.observer = observer;
    }

    public final void notifyChanged(al3 value, al3 overwrittenState) {
        // Delivers only if ci1.a accepts this slot against the one now held in state.b.
        if (ci1.a((SubscriberSlot) this.state.b.get(), this)) {
            this.observer.c(value, overwrittenState);
        }
    }
}
