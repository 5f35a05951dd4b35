package cometa.translator.product;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * <p>This object contains factory methods for each
 * Java content interface and Java element interface
 * generated in the cometa.translator.product package.
 * </p>
 * <p>An ObjectFactory allows you to programatically
 * construct new instances of the Java representation
 * for XML content. The Java representation of XML
 * content can consist of schema derived interfaces
 * and classes representing the binding of schema
 * type definitions, element declarations and model
 * groups.  Factory methods for each of these are
 * provided in this class. </p>
 */
@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public Product.Lineage.Method createProductLineageMethod() {
        return new Product.Lineage.Method();
    }

    /**
     * Returns a plain Product, exactly as createProduct does; lineage entries reuse the same
     * product class.
     */
    public Product createProductLineageProduct() {
        return new Product();
    }

    /**
     * Every factory method returns a fresh, empty instance; nested lists are created lazily by
     * their own getters.
     */
    public Product.Lineage createProductLineage() {
        return new Product.Lineage();
    }

    public Product.DataFeatures.DataParam createProductDataFeaturesDataParam() {
        return new Product.DataFeatures.DataParam();
    }

    public Product.DataFeatures createProductDataFeatures() {
        return new Product.DataFeatures();
    }

    public Product createProduct() {
        return new Product();
    }

    public Product.AdditionalInformation createProductAdditionalInformation() {
        return new Product.AdditionalInformation();
    }

    /**
     * Nested types are built directly because they are static classes inside Product.
     */
    public Product.AdditionalInformation.AddInfoParam createProductAdditionalInformationAddInfoParam() {
        return new Product.AdditionalInformation.AddInfoParam();
    }

}
