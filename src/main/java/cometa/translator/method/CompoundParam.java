package cometa.translator.method;

import cometa.combine.CompoundParamActions;

import java.util.StringTokenizer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for compoundParam complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="compoundParam">
 *   &lt;complexContent>
 *     &lt;extension base="{}param">
 *       &lt;attribute name="arguments" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="action" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "compoundParam")
public class CompoundParam
    extends Param
{
    @XmlAttribute(required = true)
    protected String arguments;
    /**
     * The required flag only shapes the schema. JAXB unmarshalling does not reject a missing
     * attribute, so these fields can still be null.
     */
    @XmlAttribute(required = true)
    protected String action;
    @XmlAttribute(required = true)
    protected String name;

    /**
     * Gets the value of the arguments property.
     * 
     */
    public String getArguments() {
        return arguments;
    }

    /**
     * Sets the value of the arguments property.
     *
     */
    public void setArguments(String value) {
        this.arguments = value;
    }

    /**
     * Gets the value of the action property.
     *
     */
    public String getAction() {
        return action;
    }

    /**
     * Sets the value of the action property.
     *
     */
    public void setAction(String action) {
        this.action = action;
    }

    /**
     * Gets the value of the name property.
     *
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     *
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Computes the value of the compound parameter 
     *
     * @param combinationMethod method the compound parameter is evaluated against
     * @return the String representation of this computed parameter
     */
    public String computeValue(Method combinationMethod){
        // Arguments are split on commas without trimming, and StringTokenizer skips empty tokens.
        // For example, "a,,b" gives [a, b] and "a, b" gives [a, " b"].
        StringTokenizer argumentTokens = new StringTokenizer(getArguments(), ",");
        // The count is taken before the loop because each nextToken call lowers it.
        int countTokens = argumentTokens.countTokens();
        String[] args = new String[countTokens];
        for(int i = 0;i < countTokens;i++){
              args[i] = argumentTokens.nextToken();
        }


        //pass method and arguments to CompoundParamActions to get the compound value
        String value = CompoundParamActions.evaluate(combinationMethod, getAction(), args);

        // Storing the result means getValue returns the last computed value. It stays null until
        // this method has run at least once.
        setValue(value);
        return value;
    }

}
