package com.inet.error;

/**
 * Stand-in for the host program's error helper.
 */
public class ErrorCode
{
    /**
     * Throw a throwable, checked or not, without declaring it.
     *
     * @param th the throwable
     */
    public static void throwAny( Throwable th )
    {
        ErrorCode.<RuntimeException> throwUnchecked( th );
    }

    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> void throwUnchecked( Throwable th ) throws T
    {
        throw (T)th;
    }
}
