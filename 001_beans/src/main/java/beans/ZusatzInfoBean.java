/*
 * View-scoped bean, named "zusInfo", holding one extra-info string that starts empty.
 */
package beans;

import java.io.Serializable;

import javax.faces.view.ViewScoped;
import javax.inject.Named;

import lombok.Data;

@Named("zusInfo")
@Data
@ViewScoped
public class ZusatzInfoBean extends EditBase implements Serializable {
    private static final long serialVersionUID = -1L;

    private String zusatzInfo = "";
}
