package unnamed;

public final class ExceptionRethrower implements w92 {
    public static final ExceptionRethrower INSTANCE = new ExceptionRethrower();

    static {
        u92.s(u92.k(x74.class, new p74(1)));
    }

    @Override
    public final void a(Object error, Object context) {
        // Never returns normally; every call throws what u92.h builds from error.
        throw u92.h(error);
    }
}
