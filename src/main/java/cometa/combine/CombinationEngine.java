/*
 * Builds a combination procedure for a method and writes it to the method's outputFile as XML.
 * First, each input product's lineage is added as a text line to the procedure's info. Then each
 * combiner named in the method's steps is created in order. The procedure is passed through each
 * combiner in turn, and each combiner's persist is called with its working directory.
 * Cometa.restart runs after writing, whether or not writing succeeded.
 */
package cometa.combine;

import cometa.Cometa;
import cometa.exist.MetadataDB;
import cometa.translator.method.Method;
import cometa.translator.procedure.CombProc;
import cometa.translator.product.Product;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 *
 * Class to represent a CombinationEngine to generate a combination procedure given
 * a set of metadata input products and a parameterized combinationmethod.
 */
public class CombinationEngine {
    private MetadataDB metadataDB;

    public CombinationEngine(MetadataDB metadataDB) {
        this.metadataDB = metadataDB;
    }

    /**
     * Adds "P: base product." when there is no lineage or no parents; otherwise adds "P = A B
     * [method]".
     */
    private void productGeneration(Product product, CombProc combinationProcedure) {
        System.out.println("product generation: ");
        Product.Lineage lineage = product.getLineage();
        if (lineage == null) {
            String lineageText = product + ": base product.";
            combinationProcedure.getInfo().add(lineageText);
            System.out.println(lineageText);
            return;
        }
        Method generationMethod = lineage.getMethod();
        List<Product> parentsPrd = lineage.getProductsList();
        if (parentsPrd == null || parentsPrd.size() == 0) {
            String lineageText = product + ": base product.";
            combinationProcedure.getInfo().add(lineageText);
            System.out.println(lineageText);
            return;
        }

        String lineageText = product + " = ";
        System.out.print(product + " = ");
        Iterator<Product> pi = parentsPrd.iterator();
        while (pi.hasNext()) {
            Product parent = pi.next();
            lineageText += parent + " ";
            System.out.print(parent + " ");
        }
        lineageText += "[" + generationMethod + "]";
        System.out.print(lineageText);
        System.out.println();
        combinationProcedure.getInfo().add(lineageText);
    }

    public void combineMetadata(Method method) {

        CombProc combinationProcedure = new CombProc();

        // checks the generation of input products
        System.out.println("Checking data generation... ");
        List<Method.Parameters.Observation> observationList = method.getParameters().getObservation();
        Iterator<Method.Parameters.Observation> observationIterator = observationList.iterator();
        while (observationIterator.hasNext()) {
            Product product = observationIterator.next().getObservationType();
            productGeneration(product, combinationProcedure);
        }

        System.out.println("Checking combination procedure... ");

        Method.CombinationProcedure cp = method.getCombinationProcedure();
        List<Method.CombinationProcedure.Ref> steps = cp.getRef();
        Iterator<Method.CombinationProcedure.Ref> si = steps.iterator();
        while (si.hasNext()) {
            Method.CombinationProcedure.Ref thisRef = si.next();
            try {
                // The name is resolved inside cometa.combine; if any step cannot be built, the
                // whole run stops and no file is written.
                Combiner combiner = ObjectFactory.newInstanceOf(thisRef.getClazz());
                combinationProcedure = combiner.combineMetadata(method, combinationProcedure);
                combiner.persist(combiner.getWorkingDirectory());
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
                // no procedure is written without all of its steps
                throw new IllegalStateException("Combiner " + thisRef.getClazz() + " cannot be made", ex);
            }
        }

        /* Persist the combination procedure in the filesystem using JAXB */
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance("cometa.translator.procedure");
            Marshaller marshaller = jaxbContext.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            String filename = method.getSimpleParamValue("outputFile");
            try (FileOutputStream out = new FileOutputStream(filename)) {
                marshaller.marshal(combinationProcedure, out);
            }
        } catch (JAXBException ex) {
            throw new IllegalStateException("The procedure cannot be written", ex);
        } catch (IOException ioe) {
            throw new IllegalStateException("The procedure cannot be written", ioe);
        } finally {
            // Runs after a successful write and after a failed one alike.
            Cometa.restart();
        }
    }
}
