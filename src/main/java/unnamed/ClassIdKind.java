package unnamed;

/**
 * a() returns the stored code rather than the ordinal, though here the two match.
 */
public enum ClassIdKind implements rh1 {
    NONE(0),
    INTERNAL_TO_CLASS_ID(1),
    DESC_TO_CLASS_ID(2);

    public final int code;

    private ClassIdKind(int code) {
        this.code = code;
    }

    @Override // unnamed.rh1
    public final int a() {
        return this.code;
    }
}
