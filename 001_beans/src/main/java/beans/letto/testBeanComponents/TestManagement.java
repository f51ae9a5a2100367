/*
 * Only stores the given test bean; it has no other behaviour.
 */
package beans.letto.testBeanComponents;

import beans.letto.TestBean;

public class TestManagement {
    private TestBean testBean;
    public TestManagement(TestBean testBean) {
        this.testBean=testBean;
    }
}
