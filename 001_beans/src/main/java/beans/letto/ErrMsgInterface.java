/*
 * Gives access to a shared ErrMsg bean for showing error details.
 */
package beans.letto;

public interface ErrMsgInterface {
    ErrMsg getErrMsg();

}
