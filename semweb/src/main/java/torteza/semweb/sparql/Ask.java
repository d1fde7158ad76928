/*
 * Runs a SPARQL ASK query against each RDF model that arrives on the input pin and sends the true
 * or false answer out as a Boolean. The query text comes from the "Query" configuration entry and
 * is parsed once in init. Then execute loops, reading models until a read or a write fails.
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

public class Ask extends Node
{
    private static final long serialVersionUID = -312245241235330346L;
    /**
     * Parsed form of the configured query. It is transient, so init rebuilds it, and execute
     * relies on init having run first.
     */
    private transient Query query;
    private InputPin inputModel;
    private OutputPin outputResult;

    public Ask()
    {
        // The "Query" entry starts with empty text here, and init parses whatever text the entry
        // holds by then.
        configuration.put("Query", "");
        inputModel = new InputPin("Model", Model.class);
        outputResult = new OutputPin("Result", Boolean.class);
        addPin(inputModel);
        addPin(outputResult);
    }

    public void init() throws NodeInitException
    {
        try
        {
            query = QueryFactory.create(configuration.getString("Query"));
        } catch (QueryException ex) {
            // Only a parse failure becomes NodeInitException, and the parser's own message is not
            // passed on.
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
                // A failed read ends the loop, and with it execute.
                break;
            } catch (ConverterException ex) {
                // Data that cannot be converted to a Model is reported and skipped, and the loop
                // waits for the next input.
                temporaryException("Invalid data (" + ex.getMessage() + ").");
                continue;
            }
            QueryExecution queryExec = QueryExecutionFactory.create(query, model);

            boolean result = queryExec.execAsk();
            // The execution is closed before writing, so it is released even when the write below
            // fails and execute returns.
            queryExec.close();

            try {
                outputResult.writeObject(new DataObject(new Boolean(result)));
            } catch (PinWriteException ex) {
                return;
            }
        }
    }

    public void shutdown() throws NodeShutdownException
    {
    }
}
