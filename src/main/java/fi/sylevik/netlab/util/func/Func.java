/*
 * Declares the callback shapes used across the code: interfaces with one invoke method taking
 * zero, one or two arguments and returning nothing. Each can be written as a lambda.
 */
package fi.sylevik.netlab.util.func;

/**
 * <p>Function types for callbacks: the name tells the argument count, and the trailing
 * <code>v</code> that nothing is returned.</p>
 */
public final class Func {

    /**
     * Private, so the holder class cannot be instantiated from outside.
     */
    private Func() {}

    /** <p>A callback without arguments.</p> */
    public interface fv {
        void invoke();
    }

    /** <p>A callback with one argument.</p> */
    public interface f1v<A> {
        void invoke(A a);
    }

    /** <p>A callback with two arguments.</p> */
    public interface f2v<A, B> {
        void invoke(A a, B b);
    }
}
