package com.torletro.media.utility;

public final class Unchecked {
    /**
     * It throws the specified {@code t} unchecked.
     * @param t the {@link Throwable} to be rethrown unchecked
     * @return never returns, this return type is for facilitating: {@code throw}
     */
    public static RuntimeException of(Throwable t) {
        rethrow(t);
        // Unreachable; lets callers write "throw Unchecked.of(e)" so the compiler sees the method
        // end.
        return null; // throws above first
    }

    /**
     * @param t the {@link Throwable} to be rethrown unchecked
     */
    public static void rethrow(Throwable t) {
        Unchecked.<RuntimeException>thrownInsteadOf(t);
    }

    // The unchecked cast lets a checked exception escape undeclared.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable>
    void thrownInsteadOf(Throwable t) throws T {
        // Generics are erased, so this cast is never checked at runtime and the original checked
        // exception is thrown unchanged.
        throw (T) t;
    }

    private Unchecked() {}
}
