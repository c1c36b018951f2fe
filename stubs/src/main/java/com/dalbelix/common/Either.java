// Stand-in for the maker's common library: a value of one of two types.
package com.dalbelix.common;

public class Either<L, R>
{
    private final L _left;
    private final R _right;
    private final boolean _isLeft;

    private Either(L left, R right, boolean isLeft)
    {
        _left = left;
        _right = right;
        _isLeft = isLeft;
    }

    public static <L, R> Either<L, R> left(L value)
    {
        return new Either<L, R>(value, null, true);
    }

    public static <L, R> Either<L, R> right(R value)
    {
        return new Either<L, R>(null, value, false);
    }

    public boolean isLeft()
    {
        return _isLeft;
    }

    public L projLeft()
    {
        return _left;
    }

    public R projRight()
    {
        return _right;
    }
}
