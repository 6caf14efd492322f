package unnamed;

public final class LazyProviderLambda extends er1 implements b51 {
    public final int kind;
    public final po1 owner;

    public LazyProviderLambda(po1 owner, int kind) {
        super(0);
        this.kind = kind;
        this.owner = owner;
    }

    @Override // unnamed.b51
    public final Object invoke() {
        int selected = this.kind;
        po1 source = this.owner;
        // Kind 0 passes source.T through dn4.a. Any other kind builds a new no1 on each call.
        switch (selected) {
            case 0:
                return dn4.a(source.T);
            default:
                return new no1(source);
        }
    }
}
