/*
 * JAXB binding of the <product> element: a required set of named data parameters, an optional
 * lineage naming input products and a method, and optional extra name/value pairs. Parameters are
 * looked up by name through getDataParam and getDataParamValue. DataFeatures can name a base
 * product whose parameters inherit() merges in recursively, and Lineage turns its stored ids into
 * full objects. Both fetch those objects through a new MetadataDB on each call, so they depend on
 * the referenced records being present in that store.
 */
package cometa.translator.product;

import cometa.exist.MetadataDB;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type</p>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "dataFeatures",
        "lineage",
        "additionalInformation"
})
@XmlRootElement(name = "product")
public class Product {

    // Marked required in the schema, while lineage and additionalInformation may be null when
    // their elements are absent.
    @XmlElement(required = true)
    protected DataFeatures dataFeatures;
    protected Lineage lineage;
    protected AdditionalInformation additionalInformation;
    // Bound as the productID attribute; toString returns it unchanged, so a product without one
    // prints as null.
    @XmlAttribute
    protected String productID;

    @Override
    public String toString() {
        return getProductID();
    }

    // Linear search that returns the first parameter whose name matches. Returns null when
    // dataFeatures is absent or nothing matches. Parameters from a base product are only found
    // here after inherit() has merged them into this list.
    public DataFeatures.DataParam getDataParam(String paramName) {
        if (getDataFeatures() != null) {
            Iterator<DataFeatures.DataParam> dpi = getDataFeatures().getDataParam().iterator();
            while (dpi.hasNext()) {
                DataFeatures.DataParam thisParam = dpi.next();
                if (thisParam.getName().equals(paramName)) {
                    return thisParam;
                }
            }
        }
        return null;
    }

    // A null result means either no such parameter or a parameter whose value is null.
    public String getDataParamValue(String paramName) {
        DataFeatures.DataParam found = getDataParam(paramName);
        if (found != null) return found.getValue();
        else return null;
    }

    public DataFeatures getDataFeatures() {
        return dataFeatures;
    }

    public void setDataFeatures(DataFeatures value) {
        this.dataFeatures = value;
    }

    public Lineage getLineage() {
        return lineage;
    }

    public void setLineage(Lineage value) {
        this.lineage = value;
    }

    public AdditionalInformation getAdditionalInformation() {
        return additionalInformation;
    }

    public void setAdditionalInformation(AdditionalInformation value) {
        this.additionalInformation = value;
    }

    public String getProductID() {
        return productID;
    }

    public void setProductID(String value) {
        this.productID = value;
    }

    /**
     * <p>Java class for anonymous complex type</p>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "addInfoParam"
    })
    public static class AdditionalInformation {

        protected List<AddInfoParam> addInfoParam;

        // Created on first call, so callers never get null and can add to it directly.
        public List<AddInfoParam> getAddInfoParam() {
            if (addInfoParam == null) {
                addInfoParam = new ArrayList<AddInfoParam>();
            }
            return this.addInfoParam;
        }

        /**
         * <p>Java class for anonymous complex type</p>
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class AddInfoParam {

            @XmlAttribute
            protected String name;
            @XmlAttribute
            protected String value;

            public String getName() {
                return name;
            }

            public void setName(String value) {
                this.name = value;
            }

            public String getValue() {
                return value;
            }

            public void setValue(String value) {
                this.value = value;
            }




        }
    }

    /**
     * <p>Java class for anonymous complex type</p>
     */
    @XmlAccessorType(XmlAccessType.NONE)
    @XmlType(name = "", propOrder = {
            "dataParam"
    })
    public static class DataFeatures {

        // With access type NONE only annotated fields are bound, so this list and base are the
        // only fields that are read from or written to XML.
        @XmlElement(required = true)
        private List<DataParam> dataParam;
        @XmlAttribute
        protected String base;

        // Recursively gathers the base chain's parameters and appends any whose name is not
        // already in this list, mutating this list in place and returning it. Own values win over
        // base ones. Example: own [a=1], base [a=2, b=3] gives [a=1, b=3]. A null or empty base
        // skips the lookup and returns the own list.
        public List<DataParam> inherit() {
            MetadataDB comm = new MetadataDB();
            if (base != null && !base.equals("")) {
                Product baseProduct = comm.getProductObjectWithID(base, false);
                addAll(getDataParam(), baseProduct.getDataFeatures().inherit());
                return getDataParam();

            } else return getDataParam();

        }

        // contains relies on DataParam.equals, which compares names only, so a parameter is
        // skipped whenever the list already has one with the same name.
        private void addAll(List<DataParam> params, List<DataParam> toBeAdded) {
            Iterator<DataParam> pi = toBeAdded.iterator();
            while (pi.hasNext()) {
                DataParam next = pi.next();
                if (!params.contains(next)) params.add(next);

            }
        }

        public void setBase(String value) {
            base = value;
        }

        public List<DataParam> getDataParam() {
            if (dataParam == null) {
                dataParam = new ArrayList<DataParam>();
            }
            return this.dataParam;
        }

        /**
         * <p>Java class for anonymous complex type</p>
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class DataParam {

            @XmlAttribute
            protected String name;
            @XmlAttribute
            protected String value;

            /**
             * Equality depends on the name alone and ignores value, so name=x,value=1 equals
             * name=x,value=2. This is what lets addAll and inherit treat same-named parameters as
             * overrides.
             */
            @Override
            public boolean equals(Object o) {
                if (o instanceof DataParam) {
                    DataParam dp = (DataParam) o;
                    if (dp.getName().equals(getName())) return true;
                }
                return false;
            }

            public String getName() {
                return name;
            }

            public void setName(String value) {
                this.name = value;
            }

            public String getValue() {
                return value;
            }

            public void setValue(String value) {
                this.value = value;
            }

        }

        public void setDataParam(List<DataParam> dataParam) {
            this.dataParam = dataParam;
        }
    }

    /**
     * <p>Java class for anonymous complex type</p>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "product",
            "method"
    })
    public static class Lineage {


        // Bound to repeated <product> elements, each holding only an id reference; setProducts
        // replaces the whole list.
        @XmlElement(required = true)
        private List<Products> product;
        @XmlElement(required = true)
        protected Method method;

        // Returns the full method object from cometa.translator.method, resolved by the id of the
        // nested Method reference, not that reference itself, which is what setMethod stores.
        public cometa.translator.method.Method getMethod() {
            MetadataDB comm = new MetadataDB();
            return comm.getMethodObjectWithID(method.getId(), false);
        }

        public void setMethod(Method value) {
            this.method = value;
        }

        /**
         * <p>Java class for anonymous complex type</p>
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class Products {


            @XmlAttribute
            protected String id;

            public String getId() {
                return id;
            }

            public void setId(String value) {
                this.id = value;
            }

        }

        /**
         * <p>Java class for anonymous complex type</p>
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class Method {

            @XmlAttribute
            protected String id;

            public String getId() {
                return id;
            }

            public void setId(String value) {
                this.id = value;
            }

        }

        // Resolves each referenced id to a Product through MetadataDB, keeping the list order.
        // With no references, or a null list, the result is a new empty list.
        public ArrayList<Product> getProductsList() {
            ArrayList<Product> products = new ArrayList<Product>();
            MetadataDB comm = new MetadataDB();
            if (getProduct() != null && getProduct().size() > 0) {
                Iterator<Products> pi = getProduct().iterator();
                while (pi.hasNext()) {
                    Products thisPrd = pi.next();
                    Product prdObject = comm.getProductObjectWithID(thisPrd.getId(), false);
                    products.add(prdObject);
                }
            }
            return products;
        }


        // Unlike the other list getters, this one does not create a list, so it returns null when
        // none was set or read.
        public List<Products> getProduct() {

            return this.product;
        }

        public void setProducts(List<Products> product) {
            this.product = product;
        }
    }


}
