package cometa.translator.method;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for simpleParam complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="simpleParam">
 *   &lt;complexContent>
 *     &lt;extension base="{}param">
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="type" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="default" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="perturbable" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 * The perturbation range is set from the GUI only, never read from XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "simpleParam")
public class SimpleParam
    extends Param
{
    @XmlAttribute(required = true)
    protected String name;
    @XmlAttribute(required = true)
    protected String type;
    @XmlAttribute(name = "default")
    protected String _default;
    @XmlAttribute
    protected Boolean perturbable;
    @XmlTransient
    private Double rangeFrom;
    @XmlTransient
    private Double rangeTo;
    @XmlTransient
    private Double step;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getType() {
        return type;
    }

    public String getDefault() {
        return _default;
    }

    /**
     * False when the attribute is absent.
     */
    public boolean isPerturbable() {
        return perturbable != null && perturbable;
    }

    /**
     * True once a range with a positive step is set; a step of 0 means not perturbated.
     */
    public boolean isPerturbated() {
        return rangeFrom != null && rangeTo != null && step != null && step > 0;
    }

    public Double getRangeFrom() {
        return rangeFrom;
    }

    public void setRangeFrom(Double rangeFrom) {
        this.rangeFrom = rangeFrom;
    }

    public Double getRangeTo() {
        return rangeTo;
    }

    public void setRangeTo(Double rangeTo) {
        this.rangeTo = rangeTo;
    }

    public Double getStep() {
        return step;
    }

    public void setStep(Double step) {
        this.step = step;
    }

}
