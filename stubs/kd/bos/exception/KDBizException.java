// Stand-in for the host platform's business exception: a KDException; a plain message gets an empty code.
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(ErrorCode errorCode, Object... args) { super(errorCode, args); }

    public KDBizException(String message) { super(new ErrorCode("", message)); }
}
