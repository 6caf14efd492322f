package unnamed;

public final class ExceptionRethrowerChain implements w92 {
    public static final ExceptionRethrowerChain INSTANCE = new ExceptionRethrowerChain();

    static {
        // The x74 mapping is nested three times, with 2 and 3 passed to the outer wrappers.
        u92.s(u92.k(x74.class, u92.n(u92.k(x74.class, u92.n(u92.k(x74.class, new p74(1)), 2)), 3)));
    }

    @Override
    public final void a(Object error, Object context) {
        throw u92.h(error);
    }
}
