/*
 * Runs a SPARQL SELECT query against each RDF model read from the input pin and streams every
 * solution out, with one output pin per result variable. Editing the "Query" configuration entry
 * rebuilds those pins through nodeConfigurationChanged, while init parses the same text into the
 * field that execute uses. Pins and solution values are matched by position, so the pin order must
 * follow the variable order of the query.
 */
package torteza.semweb.sparql;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryException;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;

import java.io.ObjectStreamException;
import java.util.List;

import torteza.core.DataObject;
import torteza.core.InputPin;
import torteza.core.Node;
import torteza.core.OutputPin;
import torteza.core.events.NodeConfigurationEvent;
import torteza.core.exceptions.ConverterException;
import torteza.core.exceptions.NodeInitException;
import torteza.core.exceptions.NodeRuntimeException;
import torteza.core.exceptions.NodeShutdownException;
import torteza.core.exceptions.PinReadException;
import torteza.core.exceptions.PinWriteException;
import torteza.core.listeners.NodeConfigurationListener;

public class Select extends Node implements NodeConfigurationListener
{
    private static final long serialVersionUID = 4391252887962441567L;
    private transient Query query;
    private InputPin inputModel;
    /**
     * One pin per result variable, in the order of Query.getResultVars; execute writes variable i
     * to outputNode[i].
     */
    private OutputPin[] outputNode;

    public Select()
    {
        // Registered before the default query is put, so that put already reaches
        // nodeConfigurationChanged and creates the output pins.
        configuration.addListener(this);
        configuration.put("Query", "PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\nPREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\nPREFIX owl: <http://www.w3.org/2002/07/owl#>\nPREFIX foaf: <http://xmlns.com/foaf/0.1/>\n\nSELECT ?seealso\n\nWHERE { ?x rdfs:seeAlso ?seealso }");
        inputModel = new InputPin("Model", Model.class);
        addPin(inputModel);
    }

    @Override
    protected Object readResolve() throws ObjectStreamException
    {
        super.readResolve();
        // Registers this node again on the restored configuration, so edits to the query after
        // loading still rebuild the output pins.
        configuration.addListener(this);
        return this;
    }

    // Rebuilds the output pins so there is one per result variable of the query.
    public void nodeConfigurationChanged(NodeConfigurationEvent e)
    {
        // Only a change of the query touches the pins.
        if (e.getSource() != configuration || !e.getKey().equals("Query"))
            return;

        // A local parse that leaves the query field alone; only init sets the field.
        Query query = null;

        try
        {
            query = QueryFactory.create(configuration.getString("Query"));
        } catch (QueryException ex) {
            // Text that does not parse leaves the existing pins as they are, so pins are rebuilt
            // only for a valid query.
            return;
        }

        List resultVars = query.getResultVars();

        // Old pins are removed first, so pins for variables dropped from the query do not linger.
        removeOutputPins();
        // For example, SELECT ?s ?o gives two pins named s and o, at indexes 0 and 1.
        outputNode = new OutputPin[resultVars.size()];
        for (int i = 0; i < resultVars.size(); i++) {
            // Jena's graph Node is written in full because Node here names the torteza base
            // class.
            outputNode[i] = new OutputPin(resultVars.get(i).toString(), com.hp.hpl.jena.graph.Node.class);
            addPin(outputNode[i]);
        }
    }

    public void init() throws NodeInitException
    {
        try
        {
            query = QueryFactory.create(configuration.getString("Query"));
        } catch (QueryException ex) {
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
                // A failed read ends the outer loop and execute returns.
                break;
            } catch (ConverterException ex) {
                temporaryException("Invalid data (" + ex.getMessage() + ").");
                continue;
            }

            QueryExecution queryExec = QueryExecutionFactory.create(query, model);

            ResultSet results = queryExec.execSelect();

            // Taken from the result set of the same parsed query, so index i lines up with pin i.
            List resultVars = results.getResultVars();

            while (results.hasNext()) {
                // ok turns true if any pin accepts its value for this solution; a pin that refuses
                // is skipped for this row only.
                boolean ok = false;
                QuerySolution solution = results.nextSolution();
                for (int i = 0; i < resultVars.size(); i++) {
                    // Example: with pins s and o and a row binding only s, pin 0 gets the node of
                    // s and pin 1 gets null.
                    RDFNode value = solution.get((String)resultVars.get(i));
                    try {
                        // A variable the solution leaves unbound (OPTIONAL) gives a null object.
                        outputNode[i].writeObject(new DataObject(value == null ? null : value.asNode()));
                        ok = true;
                    } catch (PinWriteException ex) {}
                }
                // Stop once no output pin accepts data any more.
                if (!ok) {
                    queryExec.close();
                    return;
                }
            }

            // Closed once every solution of this model has been sent, before the next model is
            // read.
            queryExec.close();
        }
    }

    public void shutdown() throws NodeShutdownException
    {
    }
}
