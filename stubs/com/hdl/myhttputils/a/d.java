package com.hdl.myhttputils.a;

/**
 * Stand-in for the callback type of the myhttputils library, which no registry serves:
 * a(Object) takes the body of an answer, a(Throwable) a failure.
 */
public interface d {
    void a(Object o);

    void a(Throwable e);
}
