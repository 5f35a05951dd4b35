/*
 * JAXB binding of the <combinationProcedure> element, holding two ordered string lists, info then
 * execute, which are filled from XML or by adding to the lists the getters return.
 */
package cometa.translator.procedure;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Implements &lt;combinationProcedure&gt;</p>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "info",
        "execute"
})
@XmlRootElement(name = "combinationProcedure")
public class CombProc {

    protected List<String> info;
    protected List<String> execute;

    // Creates the list on first call, so callers never get null and can add to it directly.
    public List<String> getInfo() {
        if (info == null) {
            info = new ArrayList<String>();
        }
        return this.info;
    }

    public List<String> getExecute() {
        if (execute == null) {
            execute = new ArrayList<String>();
        }
        return this.execute;
    }

}
