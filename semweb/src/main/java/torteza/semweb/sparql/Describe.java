/*
 * Runs a SPARQL DESCRIBE query on each RDF model taken from the input pin and writes the resulting
 * description model to the output pin. init parses the text of the "Query" configuration entry
 * into a query that execute reuses for every input. The loop ends when reading the input or
 * writing the output fails.
 */
package torteza.semweb.sparql;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryException;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.rdf.model.Model;

import torteza.core.DataObject;
import torteza.core.InputPin;
import torteza.core.Node;
import torteza.core.OutputPin;
import torteza.core.exceptions.ConverterException;
import torteza.core.exceptions.NodeInitException;
import torteza.core.exceptions.NodeRuntimeException;
import torteza.core.exceptions.NodeShutdownException;
import torteza.core.exceptions.PinReadException;
import torteza.core.exceptions.PinWriteException;

public class Describe extends Node
{
    private static final long serialVersionUID = -312245241235330346L;
    /**
     * Rebuilt by init from the configuration, since as a transient field it does not survive
     * serialization.
     */
    private transient Query query;
    private InputPin inputModel;
    private OutputPin outputModel;

    public Describe()
    {
        // Creates the "Query" entry with empty text; whatever text it holds when init runs is what
        // gets parsed.
        configuration.put("Query", "");
        inputModel = new InputPin("Model", Model.class);
        outputModel = new OutputPin("Model", Model.class);
        addPin(inputModel);
        addPin(outputModel);
    }

    public void init() throws NodeInitException
    {
        try
        {
            query = QueryFactory.create(configuration.getString("Query"));
        } catch (QueryException ex) {
            // A query that does not parse stops the node at init, before execute could use a
            // missing query.
            throw new NodeInitException("Invalid query.");
        }
    }

    public void execute() throws NodeRuntimeException
    {
        while (true) {
            Model model;
            try {
                model = inputModel.readObject().as(Model.class);
            } catch (PinReadException ex) {
                // Once a read fails no further input is taken and execute returns.
                break;
            } catch (ConverterException ex) {
                // Unconvertible input is reported and dropped, and the next value is read.
                temporaryException("Invalid data (" + ex.getMessage() + ").");
                continue;
            }
            QueryExecution queryExec = QueryExecutionFactory.create(query, model);
            // The described resources come back as a separate model that becomes the output value.
            Model result = queryExec.execDescribe();
            // The execution is closed before the write, so a failed write still leaves it
            // released.
            queryExec.close();

            try {
                outputModel.writeObject(new DataObject(result));
            } catch (PinWriteException ex) {
                return;
            }
        }
    }

    public void shutdown() throws NodeShutdownException
    {
    }
}
