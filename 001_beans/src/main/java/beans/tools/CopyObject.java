/*
 * Holds one clipboard entry for a copy or cut: the source tree node, the copied object, its
 * CopyType and a cut flag, with accessors generated by Lombok @Data.
 */
package beans.tools;

import lombok.Data;
import org.primefaces.model.TreeNode;

@Data
public class CopyObject {
    private TreeNode from;
    private boolean  cut=false;

    private Object   copyObject;
    private CopyType typ;

    private String   fremdserver = "";

    public CopyObject(TreeNode from, Object copyObject, CopyType typ, boolean cut) {
        this.from=from;
        this.typ=typ;
        this.copyObject=copyObject;
        this.cut=cut;
    }

}
