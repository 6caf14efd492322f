package unnamed;

public final class DisposableHolder implements zu2 {
    public ln0 disposable;
    public final d51 factory;

    public DisposableHolder(d51 factory) {
        this.factory = factory;
    }

    @Override
    public final void b() {
    }

    @Override
    public final void d() {
        ln0 current = this.disposable;
        if (current != null) {
            current.dispose();
        }
        // Cleared even when already null, so a second d() disposes nothing.
        this.disposable = null;
    }

    @Override
    public final void a() {
        this.disposable = (ln0) this.factory.invoke(m44.a);
    }
}
