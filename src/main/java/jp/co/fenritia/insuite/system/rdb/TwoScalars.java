/*
 * Mutable generic pair of two values of independent types, set by constructor or setters; the
 * no-argument constructor leaves both null.
 */
package jp.co.fenritia.insuite.system.rdb;

public class TwoScalars<T1, T2> {

    private T1 scalar1;
    private T2 scalar2;


    public TwoScalars() {
    }


    public TwoScalars( T1 scalar1, T2 scalar2 ) {
        this.scalar1 = scalar1;
        this.scalar2 = scalar2;
    }


    public T1 getScalar1() {
        return scalar1;
    }


    public void setScalar1( T1 scalar1 ) {
        this.scalar1 = scalar1;
    }


    public T2 getScalar2() {
        return scalar2;
    }


    public void setScalar2( T2 scalar2 ) {
        this.scalar2 = scalar2;
    }
}
